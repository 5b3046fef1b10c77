/*
 * A ruler-style picker in which each entry of items is a tick. Every 10th index gets a long tick
 * with a text label, every 5th a medium one and the rest short ones, and the selected tick is
 * drawn red in the middle. With isHorizontal true, ticks run along x and x drags are read; with
 * false, ticks run along y from the right edge and y drags are read. Dragging shifts scrollOffset
 * and steps selectedIndex each time the offset passes half a tick spacing, calling
 * OnChangeListener. On release, a Timer posts to scrollHandler every 10 ms, easing the offset to
 * zero on the UI thread before OnSelectListener fires.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {
    private OnSelectListener selectListener;
    private OnChangeListener changeListener;
    private Timer timer;
    private ScrollTask scrollTask;

    private List<String> items;

    /**
     * Converted to px in initView; neighbouring ticks sit 2.8 times this apart, e.g. density 3
     * gives 6 px and a 16.8 px spacing.
     */
    private float itemSpacing = 2f; //字间距 单位:dp
    private int color = 0x00333333;
    private int selectedIndex;
    /**
     * Pixels the tick strip is shifted from rest; drag handlers keep it near plus or minus half a
     * spacing by stepping the index, and the settle brings it back to 0.
     */
    private float scrollOffset = 0f;
    private Paint textPaint;
    private int viewHeight;
    private int viewWidth;
    private float lastY;

    private float lastX;
    private int downY;

    private int downX;
    private int pressIndex;
    private float moveDistance = 0f;
    private boolean measured = false;
    /**
     * Index change per step; selectNext and selectPrevious clamp to the list bounds after adding
     * it.
     */
    private int step = 1;
    /**
     * Tick lengths in dp, turned into px in initView: long for every 10th index, mid for every
     * 5th, short otherwise.
     */
    private int longLineLength = 30;
    private int midLineLength = 20;
    private int shortLineLength = 10;
    private float lineX;
    private int lineStartOffset = 1;
    private int startGap = 1;
    float baseY;
    /**
     * Distance in px (60 dp after conversion) from the top of a tick to its label's baseline when
     * ticks run along x; textOffsetX is how far left of the ticks labels start when they run along
     * y.
     */
    private int textOffsetY = 60;
    private int textOffsetX = 70;
    /**
     * Left shift of a label chosen by its length in characters; initView replaces these with 10,
     * 10 and 15 dp in px.
     */
    private int oneCharOffset = 2;
    private int twoCharOffset = 9;
    private int threeCharOffset = 17;
    private int horizontalTextOffset = 6;
    /**
     * True puts ticks along x and reads horizontal drags; see onDraw and onTouchEvent.
     */
    private boolean isHorizontal = true;

    public PickerView(Context context) {
        super(context);
        initView();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Reports the settled entry; items must hold selectedIndex.
     */
    private void notifySelect() {
        if (selectListener != null)
            selectListener.onSelected(items.get(selectedIndex));
        Log.d("liu", "mDataList=" + items.indexOf(items.get(selectedIndex)));
    }

    private void notifyChange() {
        if (changeListener != null)
            changeListener.onChanged(items.get(selectedIndex));
        Log.d("liu", "mDataList=" + items.indexOf(items.get(selectedIndex)));
    }

    /**
     * No listener is called; selIndex must be a valid index of a non-empty list, because drawing
     * reads items.get(selectedIndex).
     */
    public void setData(List<String> datas, int selIndex) {
        items = datas;
        selectedIndex = selIndex;
        invalidate();
    }

    /**
     * Doesn't redraw; the new index shows on the next invalidate.
     */
    public void setSelected(int selected) {
        selectedIndex = selected;
    }

    /**
     * Steps forward by step and clamps to the last index; the change listener is called even when
     * clamping leaves the index unchanged, as the release loops can do at an end.
     */
    private void selectNext() {

        if (selectedIndex < items.size() - 1)
            selectedIndex += step;
        if (selectedIndex > items.size() - 1)
            selectedIndex = items.size() - 1;
        notifyChange();
    }

    private void selectPrevious() {

        if (selectedIndex > 0)
            selectedIndex -= step;
        if (selectedIndex < 0)
            selectedIndex = 0;

        notifyChange();
    }

    /**
     * Stores the measured size for drawing; onDraw draws nothing until this has run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        measured = true;
        invalidate();
    }

    private void initView() {
        timer = new Timer();
        items = new ArrayList<String>();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(color);

        itemSpacing = dpToPx(itemSpacing);
        midLineLength = dpToPx(midLineLength);
        longLineLength = dpToPx(longLineLength);
        shortLineLength = dpToPx(shortLineLength);
        textOffsetY = dpToPx(textOffsetY);
        textOffsetX = dpToPx(textOffsetX);
        oneCharOffset = dpToPx(10);
        twoCharOffset = dpToPx(10);
        threeCharOffset = dpToPx(15);
        horizontalTextOffset = dpToPx(horizontalTextOffset);
    }

    // 松手后每次把偏移量向0靠拢2个像素，归零后通知选中
    Handler scrollHandler = new Handler() {
        // The Handler was made without a Looper, so this runs on the thread that built the view
        // and the Timer thread never touches the view. Example: offset 7 goes to 5, 3 and 1, then
        // is set to 0 and the selection is reported: four ticks, about 40 ms.
        public void handleMessage(android.os.Message msg) {
            if (Math.abs(scrollOffset) < 2) {
                scrollOffset = 0;
                // Messages queued before the task was cancelled still arrive; the null check keeps
                // notifySelect to one call per settle.
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelect();
                }
            } else
                scrollOffset -= scrollOffset / Math.abs(scrollOffset) * 2;

            invalidate();
        }

        ;
    };
    /**
     * Shared by every tick and label; each neighbour tick sets its own colour, so the selected
     * tick resets it to red before drawing.
     */
    Paint linePaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Labels are drawn with this paint at 17 dp, not with textPaint.
        linePaint.setColor(App.getInstance().getResources().getColor(R.color.red));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);
        linePaint.setTextSize(dpToPx(17));
        // isHorizontal true uses drawVertical, which spreads vertical ticks along x; false uses
        // drawHorizontal, which stacks horizontal ticks along y.
        if (measured) {
            if (isHorizontal) {
                drawVertical(canvas);
            } else {
                drawHorizontal(canvas);
            }
        }
    }

    public void setIshorizontal(boolean ishorizontal) {
        isHorizontal = ishorizontal;
    }

    /**
     * Draws the selected tick at the horizontal centre plus scrollOffset, then every other entry
     * on both sides, including entries beyond the view's edges.
     */
    private void drawVertical(Canvas canvas) {

        textPaint.setAlpha(1000);
        linePaint.setColor(App.getInstance().getResources().getColor(R.color.red));
        // lineX is the centre shifted by half the font's top plus bottom; baseY ends as 0, so
        // ticks hang down from the top edge.
        float centerX = (float) (viewWidth / 2d + scrollOffset);
        Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        lineX = (float) (centerX - (metricsInt.bottom / 2d + metricsInt.top / 2d));
        baseY = (float) (viewHeight / 2d) - 75 - 18;
        baseY = 0;

        // A label is shifted left by an amount chosen from its character count.
        if (selectedIndex % 10 == 0) {
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + longLineLength, linePaint);
            if (items.get(selectedIndex).length() == 1) {
                canvas.drawText(items.get(selectedIndex), lineX - (oneCharOffset), baseY + textOffsetY, linePaint);
            } else if (items.get(selectedIndex).length() == 2) {
                canvas.drawText(items.get(selectedIndex), lineX - (twoCharOffset), baseY + textOffsetY, linePaint);
            } else {
                canvas.drawText(items.get(selectedIndex), lineX - (threeCharOffset), baseY + textOffsetY, linePaint);
            }
        } else if (selectedIndex % 5 == 0) {
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + midLineLength, linePaint);
        } else {
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + shortLineLength, linePaint);
        }

        // Entries before the selection are drawn to the left (mul -1), later entries to the right.
        for (int k = 1; (selectedIndex - k) >= 0; k++) {
            if (selectedIndex != 0)
                drawVerticalItem(canvas, k, -1);
        }
        for (int k = 1; (selectedIndex + k) < items.size(); k++) {
            if (selectedIndex != (items.size() - 1))
                drawVerticalItem(canvas, k, 1);
        }
    }

    /**
     * i is the entry's distance from the selection and mul its side; x works out to centre + mul ×
     * 2.8 × itemSpacing × i + scrollOffset, so the whole strip moves with the offset. Example:
     * spacing 6 px, i 2, mul -1 and offset 3 give centre − 30.6 px.
     */
    private void drawVerticalItem(Canvas canvas, int i, int mul) {
        float itemOffset = 2.8f * itemSpacing * i + mul * scrollOffset;
        textPaint.setAlpha(1000);
        float centerX = (float) (itemOffset * mul + viewWidth / 2d);
        Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        lineX = (float) (centerX - (metricsInt.bottom / 2d + metricsInt.top / 2d));
        baseY = (float) (viewHeight / 2d) - 75 - 18;
        baseY = 0;
        // The tick kind follows the entry's own index, not its distance, so marks stay fixed to
        // their values as the selection moves.
        if ((selectedIndex + mul * i) % 10 == 0) {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.text_frist2));
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + longLineLength, linePaint);
            if (items.get(selectedIndex + mul * i).length() == 1) {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - (oneCharOffset), baseY + textOffsetY, linePaint);
            } else if (items.get(selectedIndex + mul * i).length() == 2) {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - (twoCharOffset), baseY + textOffsetY, linePaint);
            } else {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - (threeCharOffset), baseY + textOffsetY, linePaint);
            }

        } else if ((selectedIndex + mul * i) % 5 == 0) {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.text_frist2));
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + midLineLength, linePaint);
        } else {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.gray_cc));
            canvas.drawLine(lineX, baseY - lineStartOffset, lineX, baseY + shortLineLength, linePaint);
        }

    }

    /**
     * The selected tick sits at mid-height minus scrollOffset; ticks run left from the right edge
     * (lineX ends as viewWidth), and labels start textOffsetX left of it.
     */
    private void drawHorizontal(Canvas canvas) {
        textPaint.setAlpha(1000);
        linePaint.setColor(App.getInstance().getResources().getColor(R.color.red));
        float lineY = (float) (viewHeight / 2d - scrollOffset);
        Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        // Shifts the tick line from lineY by half the font's top plus bottom.
        baseY = (float) (lineY - (metricsInt.bottom / 2d + metricsInt.top / 2d));

        lineX = (float) (viewWidth / 2d) + 110 - 20;
        lineX = viewWidth;
        if (selectedIndex % 10 == 0) {

            canvas.drawLine(startGap + lineX, baseY, lineX - longLineLength, baseY, linePaint);
            if (items.get(selectedIndex).length() == 1) {
                canvas.drawText(items.get(selectedIndex), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            } else if (items.get(selectedIndex).length() == 2) {
                canvas.drawText(items.get(selectedIndex), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            } else {
                canvas.drawText(items.get(selectedIndex), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            }
        } else if (selectedIndex % 5 == 0) {
            canvas.drawLine(startGap + lineX, baseY, lineX - midLineLength, baseY, linePaint);
        } else {
            canvas.drawLine(startGap + lineX, baseY, lineX - shortLineLength, baseY, linePaint);
        }
        for (int k = 1; (selectedIndex - k) >= 0; k++) {
            if (selectedIndex != 0)
                drawHorizontalItem(canvas, k, -1);
        }
        // Later entries are drawn higher (smaller y), earlier ones lower.
        for (int k = 1; (selectedIndex + k) < items.size(); k++) {
            if (selectedIndex != (items.size() - 1))
                drawHorizontalItem(canvas, k, 1);
        }

    }

    /**
     * y works out to mid-height − mul × 2.8 × itemSpacing × i − scrollOffset, since mul squared is
     * 1.
     */
    private void drawHorizontalItem(Canvas canvas, int i, int mul) {

        float itemOffset = 2.8f * itemSpacing * i + mul * scrollOffset;
        textPaint.setAlpha(1000);
        float lineY = (float) (viewHeight / 2d - itemOffset * mul);
        Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        baseY = (float) (lineY - (metricsInt.bottom / 2d + metricsInt.top / 2d));
        lineX = (float) (viewWidth / 2d) + 110 - 20;
        lineX = viewWidth;
        if ((selectedIndex + mul * i) % 10 == 0) {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.text_frist2));
            canvas.drawLine(startGap + lineX, baseY, lineX - longLineLength, baseY, linePaint);
            if (items.get(selectedIndex).length() == 1) {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            } else if (items.get(selectedIndex).length() == 2) {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            } else {
                canvas.drawText(items.get(selectedIndex + mul * i), lineX - textOffsetX, baseY + horizontalTextOffset, linePaint);
            }
        } else if ((selectedIndex + mul * i) % 5 == 0) {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.text_frist2));
            canvas.drawLine(startGap + lineX, baseY, lineX - midLineLength, baseY, linePaint);
        } else {
            linePaint.setColor(App.getInstance().getResources().getColor(R.color.gray_cc));
            canvas.drawLine(startGap + lineX, baseY, lineX - shortLineLength, baseY, linePaint);
        }

    }

    /**
     * Returning true for every event keeps the gesture's later MOVE and UP events coming to this
     * view; CANCEL settles like a release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isHorizontal) {
                    onDownHorizontal(event);
                } else {
                    onDownVertical(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isHorizontal) {
                    onMoveHorizontal(event);
                } else {
                    onMoveVertical(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isHorizontal) {
                    onUpHorizontal(event);
                } else {
                    onUpVertical(event);
                }
                break;
        }
        return true;
    }

    /**
     * Stops a running settle so the finger takes over from the current offset.
     */
    private void onDownHorizontal(MotionEvent event) {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastX = event.getX();
        downX = (int) event.getX();
        pressIndex = selectedIndex;
    }

    private void onMoveHorizontal(MotionEvent event) {
        // Dragging right raises the offset. Past half a spacing the index steps back and one
        // spacing is taken off, so the strip looks continuous, e.g. spacing 16.8 and offset 9
        // become -7.8 at the previous index. There is at most one step per event, and at index 0
        // the offset keeps growing.
        scrollOffset += (event.getX() - lastX);
        if (scrollOffset > (2.8f * itemSpacing / 2)) {
            if (selectedIndex > 0) {
                selectPrevious();
                scrollOffset -= 2.8f * itemSpacing;
            }
        } else if (scrollOffset < (-2.8f * itemSpacing / 2)) {
            if (selectedIndex < items.size() - 1) {
                selectNext();
                scrollOffset += 2.8f * itemSpacing;
            }
        }
        lastX = event.getX();
        invalidate();
    }

    private void onUpVertical(MotionEvent event) {
        // A release without any drag ends here: no settle runs and OnSelectListener isn't called.
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        moveDistance = event.getY() - downY;
        // Whole spacings beyond one are used up as steps; this matters at the ends, where dragging
        // didn't step. Example: at index 0 with offset 50 and spacing 16.8, two clamped steps
        // leave 16.4 for the settle.
        if (scrollOffset > (2.8f * itemSpacing / 2)) {
            while (Math.abs(scrollOffset) > 2.8f * itemSpacing) {
                selectPrevious();
                scrollOffset -= 2.8f * itemSpacing;
            }
        } else if (scrollOffset < (-2.8f * itemSpacing / 2)) {
            while (Math.abs(scrollOffset) > 2.8f * itemSpacing) {
                selectNext();
                scrollOffset += 2.8f * itemSpacing;
            }
        }
        // A TimerTask can be scheduled only once, so each release gets a new one; it fires at once
        // and then every 10 ms.
        scrollTask = new ScrollTask(scrollHandler);
        timer.schedule(scrollTask, 0, 10);
    }

    private void onDownVertical(MotionEvent event) {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastY = event.getY();
        downY = (int) event.getY();
        pressIndex = selectedIndex;
    }

    private void onMoveVertical(MotionEvent event) {
        // The offset moves against the y delta: dragging down lowers it, and past minus half a
        // spacing the next entry is selected.
        scrollOffset -= (event.getY() - lastY);
        if (scrollOffset > (2.8f * itemSpacing / 2)) {
            if (selectedIndex > 0) {
                selectPrevious();
                scrollOffset -= 2.8f * itemSpacing;
            }
        } else if (scrollOffset < (-2.8f * itemSpacing / 2)) {
            if (selectedIndex < items.size() - 1) {
                selectNext();
                scrollOffset += 2.8f * itemSpacing;
            }
        }
        lastY = event.getY();
        invalidate();
    }

    private void onUpHorizontal(MotionEvent event) {
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        moveDistance = event.getX() - downX;
        // Same stepping as onUpVertical, along x.
        if (scrollOffset > (2.8f * itemSpacing / 2)) {
            while (Math.abs(scrollOffset) > 2.8f * itemSpacing) {
                selectPrevious();
                scrollOffset -= 2.8f * itemSpacing;
            }
        } else if (scrollOffset < (-2.8f * itemSpacing / 2)) {
            while (Math.abs(scrollOffset) > 2.8f * itemSpacing) {
                selectNext();
                scrollOffset += 2.8f * itemSpacing;
            }
        }
        scrollTask = new ScrollTask(scrollHandler);
        timer.schedule(scrollTask, 0, 10);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // timer is null only after onDetachedFromWindow, because initView creates the first one.
        if (timer == null) {
            timer = new Timer();
            // Resumes a settle that was running when the view was detached.
            if (scrollTask != null) {
                // A cancelled TimerTask can't be scheduled again, so a new one continues from the
                // offset that was kept.
                scrollTask = new ScrollTask(scrollHandler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            // Cancelling the timer stops its tasks but keeps scrollTask, which onAttachedToWindow
            // checks to resume.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5 + 0.5, giving 6 px.
     */
    public int dpToPx(float values) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (values * density + 0.5f);
    }

    /**
     * Only posts a message; the work runs in scrollHandler on the view's thread.
     */
    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Called once a settle finishes, with the entry then selected.
     */
    public interface OnSelectListener {
        void onSelected(String text);
    }

    /**
     * Called on each index step during a drag or release, including steps clamped at an end.
     */
    public interface OnChangeListener {
        void onChanged(String text);
    }
}
