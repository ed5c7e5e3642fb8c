package com.oblenix.oblenix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. While paging is disabled the pager ignores the
 * user's touches, so swipes do not change the page, but setCurrentItem still moves it: the explore
 * page jumps to its first page and then locks it outside Hong Kong.
 */
public class CanDisableSwipeViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CanDisableSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
