// Stand-in for the IntlPhoneInput widget: a phone field that gives the number in E.164 form ("+7…") when it is plausible.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Validity rule: spaces, dashes, dots and brackets are ignored; "+" with 11 to 15 digits is taken
 * as it is; without "+", 10 digits are a Russian national number (+7 added), 11 digits starting
 * with the trunk prefix 8 become +7 and the last 10, and 11 to 15 other digits get a "+".
 * Anything else is not valid.
 */
public class IntlPhoneInput extends LinearLayout {

    public interface IntlPhoneInputListener {
        void done(View view, boolean isValid);
    }

    private static final String DEFAULT_CODE = "+7";

    private final TextView mCode;
    private final EditText mNumber;
    private IntlPhoneInputListener mListener;
    private boolean mValid;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mCode = new TextView(context);
        mCode.setText(DEFAULT_CODE);
        addView(mCode, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNumber = new EditText(context);
        mNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        mNumber.setSingleLine(true);
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean valid = e164(s.toString()) != null;
                if (valid != mValid) {
                    mValid = valid;
                    if (mListener != null)
                        mListener.done(IntlPhoneInput.this, valid);
                }
            }
        });
        addView(mNumber, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** The number in E.164 form, or null when it is not valid. */
    public String getText() {
        return e164(mNumber.getText().toString());
    }

    public void setNumber(String number) {
        mNumber.setText(number);
    }

    /** Hides or shows the default country code label (+7, used for national numbers). */
    public void hideInternationalCodes(boolean hide) {
        mCode.setVisibility(hide ? GONE : VISIBLE);
    }

    /** Told each time the entered number turns valid or not valid. */
    public void setOnValidityChange(IntlPhoneInputListener listener) {
        mListener = listener;
    }

    private static String e164(String text) {
        String digits = text.replaceAll("[\\s\\-.()]", "");
        boolean plus = digits.startsWith("+");
        if (plus)
            digits = digits.substring(1);
        if (!digits.matches("[0-9]+"))
            return null;
        int n = digits.length();
        if (plus)
            return n >= 11 && n <= 15 ? "+" + digits : null;
        if (n == 10)
            return DEFAULT_CODE + digits;
        if (n == 11 && digits.charAt(0) == '8')
            return DEFAULT_CODE + digits.substring(1);
        return n >= 11 && n <= 15 ? "+" + digits : null;
    }
}
