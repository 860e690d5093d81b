/*
 * RadioButton that applies FontManager's shared typeface in both constructors: the one called from
 * code and the one that layout inflation calls with attributes.
 */
package com.valvaro.wink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.valvaro.wink.util.FontManager;

/**
 * RadioButton in the app's typeface.
 */
public class FontRadioButton extends RadioButton {

    public FontRadioButton(Context context) {
        super(context);
        setTypeface(FontManager.getInstance().getTypeface());
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getInstance().getTypeface());
    }
}
