/*
 * A panel the user swipes right to dismiss; it also implements SlideController, so other code can
 * slide it out, back in, or hide it. A ViewDragHelper moves the inflated content horizontally
 * between 0 and the view's width. Release, slideOut and slideIn animate it, computeScroll carries
 * each animation, and the visible flag records which end it belongs at. Only a user swipe notifies
 * the SlideCallback.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cymetro.wankasportwristlet.R;

public class RightSlideButton extends FrameLayout implements SlideContracts.SlideController {

    private ViewDragHelper dragHelper;
    private SlideContracts.SlideCallback callback;
    private RelativeLayout contentLayout;

    private boolean firstLayout = true;
    private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any touched child can be captured.
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Content can slide right as far as the full width, fully off the right edge, but
            // never left of its origin.
            return Math.min(Math.max(0, left), getWidth());
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {

        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Past a quarter of the width and not flung back: slide out completely
            if (releasedChild.getLeft() > getWidth() / 4 && xvel >= 0) {
                visible = false;
                // Min and max left both equal the width, so the fling always ends fully off to the
                // right; for example, width 400 needs a release past 100 to get here.
                dragHelper.flingCapturedView(getWidth(), 0, getWidth(), 0);
                if (callback != null) {
                    callback.onSlideComplete(RightSlideButton.this);
                }
            } else {
                visible = true;
                dragHelper.settleCapturedViewAt(0, 0);
            }
            // Starts the redraw cycle so computeScroll drives the fling or settle.
            postInvalidate();
        }
    };

    /**
     * False once the content has slid out; it gates slideOut and slideIn and decides whether
     * touches are consumed.
     */
    private boolean visible = true;

    public RightSlideButton(Context context) {
        super(context);
        initView(context);
    }

    public RightSlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RightSlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.right_slide_button, this);
        contentLayout = (RelativeLayout) findViewById(R.id.layout);
        dragHelper = ViewDragHelper.create(this, dragCallback);
    }

    // Lays out only once so the dragged position is not reset
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (firstLayout) {
            super.onLayout(changed, l, t, r, b);
            firstLayout = false;
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            dragHelper.processTouchEvent(event);
        } catch (Exception e) {
        }
        // After sliding out, the view stops consuming touches, so they fall through to whatever
        // lies beneath.
        return visible;
    }

    @Override
    public void slideOut(boolean isIn) {
        // The isIn argument is not read; nothing happens unless the content is currently shown,
        // and no callback fires.
        if (visible) {
            visible = false;
            if (dragHelper.smoothSlideViewTo(contentLayout, getWidth(), 0)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    public void slideIn() {
        if (!visible) {
            visible = true;
            // Undoes hideContent before sliding back, otherwise the content would return
            // invisible.
            if (contentLayout.getVisibility() == View.INVISIBLE) {
                contentLayout.setVisibility(VISIBLE);
            }
            if (dragHelper.smoothSlideViewTo(contentLayout, 0, 0)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    public void setCallback(SlideContracts.SlideCallback callback) {
        this.callback = callback;
    }

    @Override
    public void hideContent() {
        // Hides without moving; the content keeps its slid position, and slideIn makes it visible
        // again.
        contentLayout.setVisibility(INVISIBLE);
    }
}
