/*
 * A two-way slide control: the user drags a slider toward a left or right label, and letting go
 * far enough selects that side and notifies a SlideListener. ViewDragHelper drives the gesture,
 * the touch overrides feed it events, and computeScroll advances its settle animation. The
 * geometry it clamps and scales against comes from the first onLayout. While dragging, the slider
 * grows, fades and marks the nearer side selected, and those selected states decide on release
 * which callback fires and where the slider settles.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.LogHelper;

public class LeftRightSlideView extends RelativeLayout{

    private ViewDragHelper dragHelper;

    private TextView leftText;

    private ImageView slider;

    private TextView rightText;

    private ImageView line;

    /**
     * Slider's left edge and top at rest, read on the first layout; every clamp, scale and settle
     * is measured from sliderCenterX.
     */
    private int sliderTop, sliderCenterX;

    /**
     * How far the slider may travel either way from rest: half the width not covered by the right
     * label.
     */
    private int slideRange;

    /**
     * Scale reached at full travel, where the slider's width matches the right label's.
     */
    private float scaleRatio;

    private Handler handler = new Handler();

    /**
     * The default listener only logs; setCallback replaces it, and a null listener suppresses the
     * callbacks.
     */
    private SlideListener listener = new SlideListener() {
        @Override
        public void onRightComplete() {
            LogHelper.pp("右边>>>>>完成");
        }

        @Override
        public void onLeftSelected() {
            LogHelper.pp("左边>>>xxx");
        }
    };

    public LeftRightSlideView(Context context) {
        super(context);
        initViews();
    }

    public LeftRightSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public LeftRightSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.left_right_slide_view, this);
        leftText = (TextView) findViewById(R.id.lrsv_left);
        slider = (ImageView) findViewById(R.id.lrsv_slider);
        rightText = (TextView) findViewById(R.id.lrsv_right);
        line = (ImageView) findViewById(R.id.lrsv_line);
        rightText.setText(Html.fromHtml(getContext().getString(R.string.wanka_75)));

        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {


            // True when the current grab began with a side already selected; such a release fires
            // no callback.
            private boolean dragging = false;
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == slider;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the slider within slideRange of rest; for example, rest 300 and range 200
                // allow left edges from 100 to 500.
                return Math.min(Math.max(sliderCenterX - slideRange, left), sliderCenterX + slideRange);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // Nonzero so the helper will capture horizontal drags; ViewDragHelper also sizes
                // settle durations from it.
                return getWidth() / 2;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                int distance = Math.abs(left - sliderCenterX);
                // Scale grows linearly from 1 at rest to scaleRatio at full travel: range 200,
                // ratio 2 and distance 100 give 1.5.
                float scale = distance * 1.0f / slideRange * (scaleRatio - 1.0f) + 1.0f;
                slider.setScaleX(scale);
                slider.setScaleY(scale);
                int threshold = slideRange - (rightText.getWidth() + slider.getWidth()) / 2;
                // fraction stays negative until the slider passes threshold and reaches 1 at full
                // travel. For example, range 200, label 120 and slider 80 give threshold 100, so
                // distance 150 yields 0.5: that side is selected and alpha drops to 0.5.
                float fraction = (distance - threshold) * 1.0f / (slideRange - threshold);
                if (left > sliderCenterX) {
                    rightText.setSelected(fraction > 0.0f);
                    leftText.setSelected(false);
                } else {
                    leftText.setSelected(fraction > 0.0f);
                    rightText.setSelected(false);
                }
                if (fraction > 0.0f) {
                    slider.setAlpha(1.0f - fraction);
                } else {
                    slider.setAlpha(1.0f);
                }
            }

            @Override
            public void onViewCaptured(View releasedChild, int pointerId) {
                // Cancels a pending delayed reset so it cannot move the slider mid-drag.
                handler.removeCallbacksAndMessages(null);

                this.dragging = leftText.isSelected() || rightText.isSelected();

            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Callbacks fire only for a side selected during this drag, not one still selected
                // from before.
                if (!dragging) {
                    if (rightText.isSelected()) {
                        if (listener != null) {
                            listener.onRightComplete();
                        }
                    } else if (leftText.isSelected()) {
                        if (listener != null) {
                            listener.onLeftSelected();
                        }
                    }
                }
                boolean settle;
                // A left selection parks the slider at the left end. Anything else, including a
                // right selection, returns it to rest, and the position callbacks during that
                // settle clear the right label's selection.
                if (leftText.isSelected()) {
                    settle = dragHelper.settleCapturedViewAt(sliderCenterX - slideRange, sliderTop);
                } else {
                    settle = dragHelper.settleCapturedViewAt(sliderCenterX, sliderTop);
                }
                if (leftText.isSelected()) {
                    // Put the slider back to its resting position after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Moving the view with layout bypasses the drag helper, so no position
                            // callback runs; selection and scale are reset by hand below.
                            slider.layout(sliderCenterX, sliderTop, sliderCenterX + slider.getWidth(), sliderTop + slider.getHeight());
                            leftText.setSelected(false);
                            slider.setScaleX(1.0f);
                            slider.setScaleY(1.0f);

                            ObjectAnimator.ofFloat(slider, "alpha", 0.0f, 1.0f).start();
                        }
                    }, 1000);
                }
                if (settle) {
                    ViewCompat.postInvalidateOnAnimation(LeftRightSlideView.this);
                }
            }
        });
    }

    public void setCallback(SlideListener listener) {
        this.listener = listener;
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
        // Always claims the event so the rest of the gesture keeps reaching the drag helper.
        return true;
    }

    private boolean firstLayout = true;
    // Lays out only once and remembers the slider's resting position
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (firstLayout) {
            super.onLayout(changed, l, t, r, b);
            sliderCenterX = slider.getLeft();
            sliderTop = slider.getTop();
            // Widths measured in this first pass fix the drag geometry; later size changes are not
            // picked up.
            slideRange = (getWidth() - rightText.getWidth()) / 2;
            scaleRatio = rightText.getWidth() * 1.0f / slider.getWidth();
            firstLayout = false;
        }
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation a frame and requests another until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void showPauseState() {
        leftText.setBackgroundResource(R.drawable.lrsv_left_pause_select_selector);
        leftText.setText(getContext().getString(R.string.wanka_82));
    }

    public void showContinueState() {
        leftText.setBackgroundResource(R.drawable.lrsv_left_continue_select_selector);
        leftText.setText(Html.fromHtml(getContext().getString(R.string.wanka_276)));
    }

    public interface SlideListener {
        void onRightComplete();

        void onLeftSelected();
    }
}
