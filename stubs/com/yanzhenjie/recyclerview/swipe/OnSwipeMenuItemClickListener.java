// Stand-in for recyclerview-swipe 1.0's OnSwipeMenuItemClickListener (1.1.4 lacks it): a 1.1.4
// SwipeMenuItemClickListener that hands each click on as (menu closer, adapter position, menu position, direction),
// where the direction is 1 for the left menu and -1 for the right one.
package com.yanzhenjie.recyclerview.swipe;

public interface OnSwipeMenuItemClickListener extends SwipeMenuItemClickListener {

    void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction);

    @Override
    default void onItemClick(SwipeMenuBridge bridge) {
        onItemClick(bridge::closeMenu, bridge.getAdapterPosition(), bridge.getPosition(), bridge.getDirection());
    }
}
