/*
 * Wraps a touch-handling container that, while a finger is down on it, tells one chosen outer
 * ViewGroup not to intercept touches. DOWN and MOVE set that request, and UP or CANCEL lift it.
 * Without setInterceptView it behaves as a plain AbsoluteLayout.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * 图表容器：手指按在上面时，禁止外层滚动容器（setInterceptView）拦截触摸，
 * 使图表上的横向拖动不被外层的纵向滚动抢走；手指抬起或取消后恢复。
 */
@SuppressWarnings("deprecation")
public class RequestDisallowInterceptAbsoluteLayout extends AbsoluteLayout {

    /**
     * The ancestor whose interception is blocked. It stays null until set, and nothing is
     * requested while it is null.
     */
    private ViewGroup interceptView;

    public RequestDisallowInterceptAbsoluteLayout(Context context) {
        super(context);
    }

    public RequestDisallowInterceptAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestDisallowInterceptAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptView(ViewGroup interceptView) {
        this.interceptView = interceptView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (interceptView != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Sending the request again on every MOVE keeps the flag set for the whole
                    // gesture, even if it was cleared after DOWN.
                    interceptView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    interceptView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Children receive every event as usual; this method only changes the outer view's
        // interception.
        return super.dispatchTouchEvent(ev);
    }
}
