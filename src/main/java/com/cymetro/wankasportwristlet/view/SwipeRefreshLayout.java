/*
 * Wraps the support SwipeRefreshLayout and tells one listener when the layout leaves or returns to
 * rest. Touch interception, touch release and setRefreshing each compute a new rest state and pass
 * it to notifyIdle. notifyIdle keeps the last value in idle and calls the listener only when that
 * value changes.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 下拉刷新布局（支持库 SwipeRefreshLayout），另外告诉 OnTouchRefreshListener 刷新圈是否让出了位置：
 * 手指开始下拉或正在刷新时为 false，手势结束且未刷新、或刷新结束/复位后为 true。
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface OnTouchRefreshListener {
        /**
         * @param enabled true 表示布局回到静止状态，可以再次下拉刷新
         */
        void onRefreshEnabled(boolean enabled);
    }

    private OnTouchRefreshListener touchRefreshListener;
    /**
     * 最近一次通知的状态，只在变化时通知
     */
    private boolean idle = true;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchRefreshListener(OnTouchRefreshListener listener) {
        this.touchRefreshListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (intercept) {
            // 开始下拉
            notifyIdle(false);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // A release while refreshing sends nothing, so idle stays false until setRefreshing(false)
        // or reset is called.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !isRefreshing()) {
            // 未拉到触发距离就松手
            notifyIdle(true);
        }
        return handled;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // Programmatic changes are routed here too: setRefreshing(true) reports not idle and false
        // reports idle, with duplicates dropped by notifyIdle.
        notifyIdle(!refreshing);
    }

    /**
     * 停止刷新并回到静止状态。
     */
    public void reset() {
        setRefreshing(false);
    }

    private void notifyIdle(boolean idle) {
        if (this.idle == idle) {
            return;
        }
        this.idle = idle;
        // The state is stored even when no listener is set, so a listener added later hears only
        // changes made after that point.
        if (touchRefreshListener != null) {
            touchRefreshListener.onRefreshEnabled(idle);
        }
    }
}
