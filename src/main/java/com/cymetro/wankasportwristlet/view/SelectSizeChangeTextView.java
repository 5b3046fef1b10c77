/*
 * A tab-title TextView that switches between two text sizes as its selected state changes. The
 * constructor records the size the layout produced. Every change of selection or of the selected
 * size then goes through updateTextSize, which applies either the selected size in sp or the
 * recorded unselected size in px.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 选中时换用较大字号的 TextView（用作标签页标题）；未选中时用布局中给出的字号。
 */
public class SelectSizeChangeTextView extends TextView {

    /**
     * 默认的选中字号（sp）
     */
    private static final float DEFAULT_SELECT_SIZE_SP = 17;

    /**
     * 未选中字号（px），取自布局
     */
    private float normalSizePx;
    /**
     * Selected size in sp; it stays at the default until setSelectSizeSP is called.
     */
    private float selectSizeSp = DEFAULT_SELECT_SIZE_SP;

    public SelectSizeChangeTextView(Context context) {
        this(context, null);
    }

    public SelectSizeChangeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SelectSizeChangeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read only here, after super has applied the layout's attributes, so later setTextSize
        // calls by other code are not recorded as the unselected size.
        normalSizePx = getTextSize();
        updateTextSize();
    }

    /**
     * 设置选中时的字号（sp），立即生效。
     */
    public void setSelectSizeSP(float sizeSp) {
        this.selectSizeSp = sizeSp;
        updateTextSize();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateTextSize();
    }

    private void updateTextSize() {
        // 构造父类时 setSelected 可能先被调用，此时尚未取得未选中字号
        if (normalSizePx == 0) {
            return;
        }
        if (isSelected()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectSizeSp);
        } else {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSizePx);
        }
    }
}
