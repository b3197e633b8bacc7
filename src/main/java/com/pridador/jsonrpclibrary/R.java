package com.pridador.jsonrpclibrary;

public final class R {
    public static final class string {
        public static final int lib_url = 2131230866;
    }
}
