package com.valvaro.wink.util;

import android.graphics.Typeface;

/**
 * The typeface that the app's Font* widgets and swipe menus share.
 */
public class FontManager {

    private static final FontManager instance = new FontManager();

    public static FontManager getInstance() {
        return instance;
    }

    public Typeface getTypeface() {
        return Typeface.SANS_SERIF;
    }
}
