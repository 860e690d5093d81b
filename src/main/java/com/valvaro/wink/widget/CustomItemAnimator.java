/*
 * DefaultItemAnimator with nothing overridden, so it animates the same way.
 */
package com.valvaro.wink.widget;

import android.support.v7.widget.DefaultItemAnimator;

public class CustomItemAnimator extends DefaultItemAnimator {
}
