/*
 * GridLayoutManager with no behaviour of its own; the constructor passes span count, orientation
 * and reverse flag straight through.
 */
package com.valvaro.wink.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
