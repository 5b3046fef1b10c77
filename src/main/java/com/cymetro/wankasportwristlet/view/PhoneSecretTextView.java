/*
 * A TextView that replaces any text PhoneNumberMasker recognises as a phone number with its masked
 * form whenever text is set, until masking is turned off.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.util.PhoneNumberMasker;

public class PhoneSecretTextView extends TextView {
    private boolean secretEnabled = true;

    public PhoneSecretTextView(Context context) {
        super(context);
    }

    public PhoneSecretTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneSecretTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void disableSecret() {
        // Affects only later setText calls; the text already shown is not set again.
        this.secretEnabled = false;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text and text that isn't a phone number pass through unchanged.
        if (secretEnabled && text != null && PhoneNumberMasker.isPhoneNumber(text.toString())) {
            text = PhoneNumberMasker.maskPhoneNumber(text.toString());
        }
        super.setText(text, type);
    }
}
