/*
 * Shows a float in a TextView through a DecimalFormat, and can animate from the value on screen to
 * a target. The text is the only place the value is kept. getFloat parses it back and setFloat
 * formats into it, so the animator reads its start value from the text and rewrites the text on
 * each frame through these two methods. A new animateTo stops any running one, and unless a
 * duration is given, longer distances get longer animations.
 */
package com.cymetro.wankasportwristlet.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * 根据上一个数与下一个数的距离调节时长进行动画插补,在内部进行格式化，使得setFloat会反射到设定值.
 */
public class NumberTextView extends TextView {

    /**
     * Keeps the latest animation so the next animateTo can stop it; each call builds a fresh
     * animator.
     */
    private ObjectAnimator animator;
    private Animator.AnimatorListener animatorListener;
    //设定的格式用于进行转化显示
    private DecimalFormat format = new DecimalFormat("0.0");

    public NumberTextView(Context context) {
        super(context);
        initText();
    }


    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    private void initText() {
        // Reformats the text set from the layout; text that doesn't parse becomes 0 formatted,
        // e.g. "0.0".
        setFloat(getFloat());//格式化
    }

    /**
     * Parses with whichever format is current; on a ParseException the trace is printed and 0 is
     * returned.
     */
    public float getFloat() {
        Number number = 0f;
        try {
            number = format.parse(getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return number.floatValue();
    }


    /**
     * 使用格式化的数值文本
     */
    public void setFloat(float f) {
        setText(format.format(f));
    }


    /**
     * 以默认时间长度,根据距离自动调速执行动画。
     *
     * @param numberTo 数字表示到哪个地方，具体还会根据文字格式化类型来表示
     */
    public void animateTo(float numberTo) {
        this.animateTo(numberTo, -1);
    }


    /**
     * 根据{@link #format}进行转换动画.根据距离调节时长.
     */
    public void animateTo(float numberTo, long duration) {
        // Listeners are removed before cancel so the shared listener gets no cancel or end
        // callback for the animation being replaced.
        if (animator != null && animator.isRunning()) {
            animator.removeAllListeners();
            animator.cancel();
        }

        // With one value given, ObjectAnimator takes the start from getFloat and calls setFloat on
        // every frame.
        animator = ObjectAnimator.ofFloat(this, "Float", numberTo);
        animator.setInterpolator(new DecelerateInterpolator());
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }

        //调节一下时长，500到2000

        if (duration < 0) {
            // 40 ms per unit of distance, clamped to 500–2000 ms: 10 to 30 gives 800 ms, 0 to 5
            // gives 500, and 0 to 100 gives 2000.
            duration = Math.min(Math.max(500, (long) (40 * Math.abs(numberTo - getFloat()))), 2000);
        }

        animator
                .setDuration(duration)
                .start();
    }

    /**
     * 监听 [start,end,cancel,repeate]事件
     * 请用{@link NoOpAnimatorListener}重写自己要的事件监听即可。
     */
    public void setAnimatorListener(Animator.AnimatorListener listener) {
        this.animatorListener = listener;
    }


    /**
     * 设定文本格式化的格式
     */
    public void setDecimalFormat(DecimalFormat f) {
        // Only later formatting and parsing use the new format; the current text is not
        // reformatted.
        this.format = f;
    }


    /**
     * 动画监听适配器
     */
    public static class NoOpAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
