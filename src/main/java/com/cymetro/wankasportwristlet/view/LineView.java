/*
 * Draws two straight segments that meet near the horizontal centre, with heights measured upward
 * from the bottom edge. setPoints stores the heights and a gap, then invalidates. onDraw joins the
 * midpoint of the left and centre heights to the centre, and the centre to the midpoint of the
 * centre and right heights. It leaves a horizontal gap of offset pixels around the centre.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class LineView extends View {

    private float leftY;
    private float midY;
    private float rightY;
    private Paint paint;
    private float offset;

    public LineView(Context context) {
        super(context);
        initPaint();
    }

    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(0xFFF3BDA9);

        if (isInEditMode()) {
            // Sample heights so the layout editor preview shows both segments.
            setPoints(181, 300, 305, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / 2f;
        float mid = getHeight() - midY;

        // setPoints adds offset to every height, so this test means left >= 0. E.g. setPoints(-5,
        // 20, 30, 4) gives leftY -1, which is below 4, so only the right segment is drawn.
        if (leftY >= offset) {
            canvas.drawLine(0, getHeight() - (leftY + midY) / 2f, width - offset / 2f, mid, paint);
        }

        if (rightY >= offset) {
            canvas.drawLine(width + offset / 2f, mid, getWidth(), getHeight() - (midY + rightY) / 2f, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setPoints(float left, float mid, float right , float offset) {
        this.leftY = left + offset;
        this.midY = mid + offset;
        this.rightY = right + offset;
        this.offset = offset;
        invalidate();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
