package ru.dalsanix.customer;

import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Spanned;

import ru.dalsanix.api.StdUtils;

/**
 * Input filter that accepts an edit only when the text it would produce parses as a number within
 * [mMin, mMax]; commas are accepted as decimal separators.
 */
class EditFilterMinMax implements InputFilter {
    private int mMin;
    private int mMax;

    EditFilterMinMax(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The candidate text is dest with its dstart..dend part replaced by the typed part of
        // source. With dest "1" and "5" typed after it, the value tested is "15".
        String r = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        Double value = null;
        try {
            value = Double.valueOf(r.replace(',', '.'));
        } catch (Exception x) {
            x.printStackTrace();
            // Text that does not parse, such as a lone "-" or an empty result, is let through
            // unchanged rather than rejected.
            return null;
        }

        // Returning null keeps the typed characters, and returning "" drops them. Range bounds are
        // whatever StdUtils.isInRange applies to the two ints.
        return !r.isEmpty() && StdUtils.isInRange(value, mMin, mMax)
                ? null
                : "";
    }
}
