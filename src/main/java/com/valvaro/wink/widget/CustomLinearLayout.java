package com.valvaro.wink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.view.View;

/**
 * LinearLayout that draws the child given to setView last, so an enlarged child lies over its
 * neighbours.
 */
public class CustomLinearLayout extends LinearLayout {

    private View topView;

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setView(View view) {
        this.topView = view;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int top = indexOfChild(topView);
        if (top < 0) {
            return i;
        }
        // The top child moves to the last slot and the ones after it move up by one.
        if (i == childCount - 1) {
            return top;
        }
        return i < top ? i : i + 1;
    }
}
