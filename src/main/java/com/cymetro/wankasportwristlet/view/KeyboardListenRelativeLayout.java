/*
 * Infers whether the soft keyboard is showing from this layout's own height changes. onSizeChanged
 * keeps the tallest height seen so far and compares each new height with three quarters of that
 * height. It reports only changes of state to the listener set through
 * setOnKeyboardStateChangedListener, and stays silent on a first layout that finds the keyboard
 * closed.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘弹出/收起的根布局（窗口需 adjustResize）：高度明显变小视为键盘弹出，
 * 恢复到原高度视为键盘收起。
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

    /**
     * The three state values are negative bytes passed as int; the listener only ever receives
     * SHOW or HIDE, and INIT exists only before the first size change.
     */
    public static final byte KEYBOARD_STATE_INIT = -1;
    public static final byte KEYBOARD_STATE_HIDE = -2;
    public static final byte KEYBOARD_STATE_SHOW = -3;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    private OnKeyboardStateChangedListener listener;
    /**
     * 键盘收起时布局的最大高度
     */
    private int maxHeight;
    private int keyboardState = KEYBOARD_STATE_INIT;

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // maxHeight only grows, so it ends up as the full height. For example, with maxHeight 1920
        // the cut-off is 1440, so h = 1000 gives SHOW and h = 1900 gives HIDE.
        if (h > maxHeight) {
            maxHeight = h;
        }
        // 高度少于最大高度的 3/4 才算键盘弹出，避免状态栏等小变化误判
        int state = h < maxHeight * 3 / 4 ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE;
        // An oldh of 0 marks the first layout pass, which records HIDE silently. A first layout
        // that is already short still counts as a change and notifies SHOW.
        if (oldh == 0 && state == KEYBOARD_STATE_HIDE) {
            // 首次布局，键盘未弹出，不通知
            keyboardState = state;
            return;
        }
        // Repeated sizes in the same state are dropped, so the listener fires once per transition.
        if (state != keyboardState) {
            keyboardState = state;
            if (listener != null) {
                listener.onKeyboardStateChanged(state);
            }
        }
    }
}
