// Stands in for SmartRefreshLayout (com.scwang.smart:refresh-layout-kernel 2): a layout whose content follows a
// downward pull scaled by its drag rate and springs back when released.
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SmartRefreshLayout extends FrameLayout {

    private float dragRate = 0.5f;
    private float downY;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRefreshLayout setDragRate(float rate) {
        this.dragRate = rate;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && dragRate > 0) {
            View content = getChildAt(0);
            return content != null && ev.getY() > downY && !content.canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getChildAt(0);
        if (content == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(Math.max(0, event.getY() - downY) * dragRate);
                return true;
            default:
                // Release only springs the content back, with no header and no refresh started, as
                // the library would do when pulled far enough.
                content.animate().translationY(0).start();
                return true;
        }
    }
}
