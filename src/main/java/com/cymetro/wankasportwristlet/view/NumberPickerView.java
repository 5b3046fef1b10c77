/*
 * A vertical wheel picker that draws a list of strings with the selected one centred, scaling and
 * fading each row by its distance from the centre. It never moves the selection index; it rotates
 * the list itself so the chosen item sits at the middle index. Touch moves add to scrollOffset and
 * rotate the list each time it passes half a row. On release a Timer task posts to a Handler every
 * 10 ms, which eases the offset back to zero on the UI thread and then reports the centred item to
 * the SelectListener.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NumberPickerView extends View {

    /**
     * Pixel font sizes for the centre row and for distant rows; minTextSize times 1.8 is the row
     * height used throughout.
     */
    private float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
    private float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
    private float maxAlpha = 255;
    private float minAlpha = 120;

    private Paint textPaint;
    private Paint unitPaint;
    private Paint measurePaint;
    private int textColor = 0x333333;

    /**
     * Vertical drag in pixels, positive when content moves down; while dragging it stays within
     * half a row either way.
     */
    private float scrollOffset = 0;

    private SelectListener listener;

    private List<String> items;
    /**
     * Set to size / 2 by setDataAtIndex; rotating the list, not changing this index, changes which
     * item is shown here.
     */
    private int selectedIndex;

    private int viewWidth;
    private int viewHeight;
    private boolean measured = false;
    private Timer timer;
    private float lastTouchY;
    private ScrollTask scrollTask;

    /**
     * Width of the longest item at maxTextSize, used to place the unit just right of the centred
     * number.
     */
    private float unitTextWidth;

    // Eases the scroll offset back to zero after the finger is lifted.
    Handler scrollHandler = new Handler() {
        // Runs on the looper of the thread that built the view. Each tick moves the offset 2 px
        // toward zero; under 2 px it snaps to 0, stops the task and reports the selection. E.g. an
        // offset of -41.8 settles on the 21st tick, about 210 ms.
        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(scrollOffset) < 2.0f) {
                scrollOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                scrollOffset = scrollOffset - (scrollOffset / Math.abs(scrollOffset)) * 2.0f;
            }
            invalidate();
        }
    };

    private Shader edgeShader;
    private boolean edgeFade = false;
    private String unitStr = "";

    public void setMaxTextSize(float maxTextSize) {
        // The value goes through DensityUtil.spToPx before storage, like the sp-based defaults.
        this.maxTextSize = DensityUtil.spToPx(maxTextSize);
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = DensityUtil.spToPx(minTextSize);
    }

    public NumberPickerView(Context context) {
        super(context);
        initView();
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOnSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    private void notifySelected() {
        if (listener != null) {
            listener.onSelect(items.get(selectedIndex));
        }
    }

    public String getCurrentSelectedStr() {
        return (items.get(selectedIndex));
    }

    public void setData(List<String> items) {
        // An index of -1 selects the middle item of the list as given.
        setDataAtIndex(items, -1);
    }

    public void setDataAtIndex(List<String> items, int index) {
        // Keeps the caller's list and rotates it in place, so the caller sees its order change.
        this.items = items;
        measureLongestItem();
        selectedIndex = items.size() / 2;
        if (index < 0)  index = items.size()/2;
        if (index > (items.size() - 1)) index = items.size() - 1;
        // Rotates until the requested item reaches the middle index. E.g. [a,b,c,d,e] with index
        // 4: selectedIndex is 2, two scrollNext calls give [c,d,e,a,b], and e is centred.
        if (index > selectedIndex) {
            for (int i = 0; i < index-selectedIndex; i++) {
                scrollNext();
            }
        } else if (index < selectedIndex) {
            for (int i = 0; i < selectedIndex - index; i++) {
                scrollPrevious();
            }
        }
        invalidate();
    }

    public void setDataAtValue(List<String> items, Object value) {
        // indexOf gives -1 for an absent value, which setDataAtIndex turns into the middle item.
        int index = items.indexOf(value);
        setDataAtIndex(items, index);
    }

    public <T> void setObjectData(List<T> items, final T value) {
        List<String> list = new ArrayList<String>();
        for (T item : items) {
            list.add(item.toString());
        }
        // Matching is by toString text, so value must print exactly like its entry in items.
        setDataAtValue(list, value.toString());
    }

    public void setSelected(int selected) {
        selectedIndex = selected;
    }

    private void scrollNext() {
        // First item moves to the end, so the item after the centre becomes the centre.
        String raw = items.get(0);
        items.remove(0);
        items.add(raw);
    }

    private void scrollPrevious() {
        // Last item moves to the front, so the item before the centre becomes the centre.
        String raw = items.get(items.size() - 1);
        items.remove(items.size()-1);
        items.add(0, raw);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled Timer cannot schedule again, so a new one is made after detach cancelled the
        // old one.
        if (timer == null) {
            timer = new Timer();
            // Resumes easing that was running when the view was detached.
            if (scrollTask != null) {
                scrollTask = new ScrollTask(scrollHandler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            // Cancelling drops the scheduled ScrollTask, but scrollTask keeps its reference so
            // reattaching resumes easing.
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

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
        textPaint.setColor(textColor);
        if (isInEditMode()) {
            items.add("2000");
            items.add("3000");
            items.add("4000");
            items.add("5000");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (edgeFade) {
            if (edgeShader == null) {
                // Built once from the first drawn height: white at top and bottom, black from 25%
                // to 75%, and it replaces textColor while set.
                edgeShader = new LinearGradient(0f, 0f, 0f, getHeight(), new int[]{0xffffffff, 0xff000000, 0xff000000, 0xffffffff}, new float[]{0f, 0.25f, 0.75f, 1f}, Shader.TileMode.CLAMP);
            }
            textPaint.setShader(edgeShader);
        }
        if (measured) {
            drawItems(canvas);
        }

        // Divider lines half a row above and below the centre, drawn with textPaint, so they take
        // the size, alpha and shader drawItems last set.
        canvas.drawLine(0, viewHeight / 2 + minTextSize * 1.8f / 2, viewWidth, viewHeight / 2 + minTextSize * 1.8f / 2, textPaint);
        canvas.drawLine(0, viewHeight / 2 - minTextSize * 1.8f / 2, viewWidth, viewHeight / 2 - minTextSize * 1.8f / 2, textPaint);
        if (!TextUtils.isEmpty(unitStr)) {
            if (unitPaint == null) {
                unitPaint = new Paint();
                unitPaint.setAntiAlias(true);
                unitPaint.setColor(getResources().getColor(R.color.red));
                unitPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, getResources().getDisplayMetrics()));
            }
            Paint.FontMetrics fontMetrics = unitPaint.getFontMetrics();
            // Puts the unit 15 dp right of where the centred longest item ends; subtracting the
            // average of top and bottom metrics centres it vertically.
            canvas.drawText(unitStr, ((float) viewWidth + unitTextWidth) / 2f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())
                    , viewHeight / 2 - (fontMetrics.top + fontMetrics.bottom) / 2f, unitPaint);
        }
    }

    private void measureLongestItem() {
        // unitTextWidth only places the unit, so nothing is measured without one.
        if (TextUtils.isEmpty(unitStr) || items == null || items.size() == 0) {
            return;
        }
        int index = 0;
        for (int i=0;i<items.size();i++) {
            // Strict less-than keeps the first of equally long items; length counts characters,
            // not drawn width.
            if (items.get(index).length() < items.get(i).length()) {
                index = i;
            }
        }
        if (measurePaint == null) {
            measurePaint = new Paint();
            measurePaint.setTextSize(maxTextSize);
        }
        unitTextWidth = measurePaint.measureText(items.get(index));
    }

    public void setUnitStr (String unitStr) {
        this.unitStr = unitStr;
        measureLongestItem();
    }

    private void drawItems(Canvas canvas) {
        // At offset 0 the factor is 1, giving maxTextSize and full alpha. E.g. sizes 60 and 51 px
        // with offset 30: factor 0.75, size 57.75, alpha 221.
        float scale = scaleFactor(maxTextSize, scrollOffset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        textPaint.setTextSize(size);
        textPaint.setAlpha((int) (((maxAlpha - minAlpha) * scale + minAlpha)));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        // Subtracting the midpoint of top and bottom metrics puts the text's vertical centre on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(items.get(selectedIndex), x, baseline, textPaint);
        // Every item above and below the centre is drawn, not only the rows that fit in the view.
        for (int i = 1; (selectedIndex - i >= 0); i++) {
            drawItem(canvas, i, -1);
        }
        for (int i = 1; (selectedIndex + i < items.size()); i++) {
            drawItem(canvas, i, 1);
        }

    }

    private void drawItem(Canvas canvas, int rowNumber, int type) {
        // Signed distance from the centre. E.g. with row 91.8 and scrollOffset 10, the row above
        // sits 81.8 px up and the row below 101.8 px down, so both shift down 10.
        float offset = rowNumber * minTextSize * 1.8f + (type * scrollOffset);
        float scale = scaleFactor(maxTextSize, offset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        textPaint.setTextSize(size);
        textPaint.setAlpha((int) (((maxAlpha - minAlpha) * scale + minAlpha)));
        float y = (float) (viewHeight / 2.0 + type * offset);
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(items.get(selectedIndex + type * rowNumber), (float) (viewWidth / 2.0), baseline, textPaint);
    }

    private float scaleFactor(float textSize, float dragSize) {
        // Falls with the square of distance over textSize, clamped at 0. E.g. with the default
        // sizes one row is 1.53 times maxTextSize, giving 1 - 2.34, so 0: resting non-centre rows
        // use minTextSize and minAlpha.
        float factor = (float) (1 - Math.pow(dragSize / textSize, 2));
        if (factor < 0) {
            factor = 0;
        }
        return factor;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming here.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // Stops easing so the finger takes over from the current offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        scrollOffset += event.getY() - lastTouchY;
        // Past half a row the list rotates and a full row is subtracted, so content looks
        // continuous. E.g. with row 91.8 a drag to 50 calls scrollPrevious and leaves -41.8.
        if (scrollOffset > minTextSize * 1.8f / 2) {
            while (Math.abs(scrollOffset) > minTextSize * 1.8f / 2) {
                scrollPrevious();
                scrollOffset -= minTextSize * 1.8f;
            }
        } else if (scrollOffset < -1.8f*minTextSize / 2) {
            while (Math.abs(scrollOffset) > minTextSize * 1.8f / 2) {
                scrollNext();
                scrollOffset += minTextSize * 1.8f;
            }
        }
        lastTouchY = event.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // A release exactly on a row ends here with no selection callback; otherwise easing starts
        // now and repeats every 10 ms.
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
        } else {
            if (scrollTask != null) {
                scrollTask.cancel();
                scrollTask = null;
            }
            scrollTask = new ScrollTask(scrollHandler);
            timer.schedule(scrollTask, 0, 10);
        }
    }

    public void setEdgeFade(boolean fade) {
        this.edgeFade = fade;
    }

    public interface SelectListener {
        void onSelect(String text);
    }

    /**
     * Runs on the Timer thread and only posts an empty message, so offset changes and drawing
     * happen in the Handler.
     */
    class ScrollTask extends TimerTask {
        Handler handler;
        public ScrollTask(Handler handler) {
            this.handler = handler;
        }
        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

}
