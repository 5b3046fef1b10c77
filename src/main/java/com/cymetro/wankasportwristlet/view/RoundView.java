/*
 * Draws a ring with a weight value and its unit label in the centre. setWeight either sets the
 * displayed value at once or runs an animator that updates shownWeight and redraws each frame.
 * showConnected and showConnectError only change the ring colour. onDraw derives every size from
 * the view's current dimensions.
 */
package com.cymetro.wankasportwristlet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cymetro.wankasportwristlet.util.WeightFormatter;

import java.util.Locale;

/**
 * 体脂秤首页的圆环：中间显示体重（当前单位，一位小数）和单位，圆环表示秤的连接状态：
 * 已连接为完整的亮环，连接失败为暗环。
 */
public class RoundView extends View {

    private static final int COLOR_CONNECTED = Color.WHITE;
    /**
     * White at partial alpha, so the error ring looks dimmer than the connected one. It is also
     * the starting colour.
     */
    private static final int COLOR_ERROR = 0x66FFFFFF;
    private static final long ANIMATION_DURATION = 800;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint weightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    /**
     * 显示中的体重（动画过程中为中间值）
     */
    private float shownWeight;
    private ValueAnimator animator;

    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 4dp converted to pixels, and onDraw subtracts it from the radius.
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(COLOR_ERROR);
        weightPaint.setColor(Color.WHITE);
        weightPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 显示体重。animate 为 true 时从 0 增长到该值。
     */
    public void setWeight(float weight, boolean animate) {
        // Any running animation is stopped first, so two animators never write shownWeight at the
        // same time.
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            // Each animated call starts again from 0, not from the value currently shown.
            animator = ValueAnimator.ofFloat(0f, weight);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownWeight = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownWeight = weight;
            invalidate();
        }
    }

    public void showConnected() {
        ringPaint.setColor(COLOR_CONNECTED);
        invalidate();
    }

    public void showConnectError() {
        ringPaint.setColor(COLOR_ERROR);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates the view after detach.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side minus the stroke width. For example, a 300x400 view
        // at density 2 gets 150 - 8 = 142.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        // Skips drawing when the view is too small to fit the ring.
        if (radius <= 0) {
            return;
        }
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(ringRect, 0, 360, false, ringPaint);

        // Text sizes follow the radius. With radius 142 the weight is drawn at 71px and the unit
        // at about 25.6px.
        weightPaint.setTextSize(radius * 0.5f);
        unitPaint.setTextSize(radius * 0.18f);
        // Locale.US keeps a dot as the decimal separator whatever the device language is.
        String weightText = String.format(Locale.US, "%.1f", shownWeight);
        // Moving the baseline down by a third of the text size roughly centres the digits on cy.
        canvas.drawText(weightText, cx, cy + weightPaint.getTextSize() / 3f, weightPaint);
        // The unit label sits 1.6 unit-text heights below the weight baseline.
        canvas.drawText(WeightFormatter.getUnitLabel(), cx,
                cy + weightPaint.getTextSize() / 3f + unitPaint.getTextSize() * 1.6f, unitPaint);
    }
}
