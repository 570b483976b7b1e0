/* Stand-in for the swipe-back part of the fragment library me.yokeyword.fragmentation (not
 * served by any registry): a SupportFragment that stores whether swiping back is allowed. The
 * swipe gesture itself is not rebuilt, so the flag changes nothing on screen. */
package me.yokeyword.fragmentation_swipeback;

import me.yokeyword.fragmentation.SupportFragment;

public class SwipeBackFragment extends SupportFragment {

    private boolean swipeBackEnable = true;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }
}
