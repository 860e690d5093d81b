// Stand-in for recyclerview-swipe 1.0's Closeable (1.1.4 lacks it): closes the swipe menu it came from.
package com.yanzhenjie.recyclerview.swipe;

public interface Closeable {

    void smoothCloseMenu();
}
