/*
 * Declares a nested enum naming two protocol versions, VERSION_1 and VERSION_2.
 */
package com.pridador.jsonrpclibrary;

public class JSONRPCParams {

    public static enum Versions {
        VERSION_1, VERSION_2
    }

}
