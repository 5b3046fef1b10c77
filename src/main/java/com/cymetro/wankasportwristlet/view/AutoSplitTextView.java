/*
 * Breaks a TextView's text into lines by itself on the first draw after each setText. It inserts a
 * newline where the measured run of characters grows wider than the view, or a hyphen and newline
 * when the last two measured characters are Latin letters. It acts only when the text is held as
 * an Editable, since getEditableText returns null otherwise.
 */
package com.cymetro.wankasportwristlet.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Editable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoSplitTextView extends TextView {


    /**
     * Set by setText and cleared on the first draw, so the insertions made in onDraw happen once
     * per text.
     */
    private boolean needsSplit = true;

    public AutoSplitTextView(Context context) {
        super(context);
        init();
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }

    private void init() {

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        needsSplit = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsSplit && getEditableText() != null) {
            needsSplit = false;
            TextPaint paint = getPaint();
            int width = getWidth();
            Editable editable = getEditableText();
            int from = 0, end = 0;
            // Example: if measuring from 0 to 10 is wider than the view and characters 8 and 9 are
            // letters, "-\n" goes in before character 8 and from becomes 10. end is not advanced
            // on that pass.
            while (end <= editable.length()) {
                //简单算法，空格分隔单词处理有问题
                if (paint.measureText(editable, from, end) > width) {
                    CharSequence prev2 = editable.subSequence(end - 2, end);
                    if (prev2.toString().matches("[a-zA-Z]{2}")) {
                        //分隔2个英文字符
                        editable.insert(end - 2, "-\n");
                    } else {
                        //分隔1个字符
                        editable.insert(end - 1, "\n");
                    }
                    from = end;
                } else {
                    end++;
                }
            }
        }
        super.onDraw(canvas);
    }


}
