/*
 * Draws a horizontal BMI bar over a fixed range from 10 to 40, split at the bmiRanges boundaries
 * into coloured segments, with a label under each boundary. setRecord stores the record and either
 * sets shownBmi at once or animates it. onDraw maps BMI values to x positions through xOf and
 * draws the bar, the labels and a downward triangle for shownBmi. onMeasure reserves a height
 * equal to three text sizes.
 */
package com.cymetro.wankasportwristlet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;

import java.util.Locale;

/**
 * BMI 标尺：按 {@link #bmiRanges} 分成六段（偏瘦两段、正常、超重三段），分别以偏低、正常、偏高的颜色画出，
 * 指针指向记录的 BMI；没有记录时不画指针。
 */
public class ScaleView extends View {

    /**
     * BMI 分段的界值（WHO）：&lt;16、16-18.5 偏瘦，18.5-25 正常，25-30、30-35、&ge;35 超重。
     * 六段依次对应 HealthAdviceDialog 的 bmiNames。
     */
    public static final Double[] bmiRanges = {16.0, 18.5, 25.0, 30.0, 35.0};

    /**
     * 标尺显示的 BMI 范围
     */
    private static final float MIN_BMI = 10f;
    /**
     * The bar runs from MIN_BMI to MAX_BMI. Values outside this range are clamped by xOf.
     */
    private static final float MAX_BMI = 40f;
    private static final long ANIMATION_DURATION = 600;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointerPath = new Path();
    /**
     * The array holds one colour per segment, bmiRanges.length + 1 = 6 entries, with indices
     * matching the segment loop in onDraw.
     */
    private final int[] segmentColors;

    private BodyFatRecord record;
    /**
     * 指针当前指向的 BMI（动画中为中间值）
     */
    private float shownBmi;
    private ValueAnimator animator;

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int low = getResources().getColor(R.color.weight_low);
        int normal = getResources().getColor(R.color.weight_normal);
        int high = getResources().getColor(R.color.weight_height);
        // Segment colours: the two segments below 18.5 are low, 18.5 to 25 is normal, and the
        // three segments from 25 up are high.
        segmentColors = new int[]{low, low, normal, high, high, high};
        barPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        pointerPaint.setColor(Color.DKGRAY);
        pointerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 显示记录的 BMI，record 为 null 时隐藏指针。animate 为 true 时指针从标尺起点移到该值。
     */
    public void setRecord(BodyFatRecord record, boolean animate) {
        // The record is stored before the null check, so a null record makes onDraw skip the
        // pointer.
        this.record = record;
        if (animator != null) {
            animator.cancel();
        }
        if (record == null) {
            invalidate();
            return;
        }
        float bmi = (float) record.getBmi();
        if (animate) {
            // The animation always starts at the left end of the bar (MIN_BMI), not at the
            // pointer's current spot.
            animator = ValueAnimator.ofFloat(MIN_BMI, bmi);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownBmi = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownBmi = bmi;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度只取指针、色条和刻度所需，不占满父布局给的高度
        int height = getPaddingTop() + getPaddingBottom() + (int) (textPaint.getTextSize() * 3);
        // For example, a text size of 30px gives a content height of 90px plus padding.
        // resolveSize keeps that height under AT_MOST unless the limit is smaller, and uses the
        // given size under EXACTLY.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Maps a BMI linearly onto the bar after clamping it. For example, left 0, width 300 and BMI
     * 22 give (22 - 10) / 30 * 300 = 120, while BMI 45 clamps to 40 and gives 300.
     */
    private float xOf(float bmi, float left, float width) {
        float clamped = Math.max(MIN_BMI, Math.min(MAX_BMI, bmi));
        return left + (clamped - MIN_BMI) / (MAX_BMI - MIN_BMI) * width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        // Vertical layout: the pointer takes one text height at the top, the bar lies below it at
        // half that height, and the labels sit under the bar.
        float pointerSize = textPaint.getTextSize();
        float barTop = getPaddingTop() + pointerSize;
        float barHeight = pointerSize / 2;

        // 六段色条
        float start = MIN_BMI;
        // The loop runs bmiRanges.length + 1 times. The last segment ends at MAX_BMI, and each
        // segment starts where the previous one ended.
        for (int i = 0; i <= bmiRanges.length; i++) {
            float end = i < bmiRanges.length ? bmiRanges[i].floatValue() : MAX_BMI;
            barPaint.setColor(segmentColors[i]);
            canvas.drawRect(xOf(start, left, width), barTop, xOf(end, left, width), barTop + barHeight, barPaint);
            start = end;
        }
        // 界值刻度
        for (Double range : bmiRanges) {
            // Each label is centred horizontally on its boundary's x position.
            canvas.drawText(String.format(Locale.US, "%.1f", range), xOf(range.floatValue(), left, width),
                    barTop + barHeight + textPaint.getTextSize() * 1.2f, textPaint);
        }
        // 指针（倒三角）
        if (record != null) {
            // shownBmi goes through xOf, so even an out-of-range BMI keeps the pointer on the bar.
            float x = xOf(shownBmi, left, width);
            pointerPath.reset();
            // The triangle's base is one text size wide, and its tip touches the bar's top edge at
            // x.
            pointerPath.moveTo(x - pointerSize / 2, barTop - pointerSize);
            pointerPath.lineTo(x + pointerSize / 2, barTop - pointerSize);
            pointerPath.lineTo(x, barTop);
            pointerPath.close();
            canvas.drawPath(pointerPath, pointerPaint);
        }
    }
}
