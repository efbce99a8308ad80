// Stand-in for the Digits SDK's DigitsAuthButton: a plain button (the app attaches no Digits callback to it).
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DigitsAuthButton extends Button {
    public DigitsAuthButton(Context context) {
        super(context);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
