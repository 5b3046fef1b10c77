/*
 * Converts dp and sp to pixels using the system display metrics, rounds numbers, and builds a hint
 * drawn in smaller text. Every method is static and works independently of the others.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;

import java.math.BigDecimal;

/**
 * 尺寸换算工具：dp/sp 转像素按系统显示密度计算，另有数值取整与输入框提示的格式化。
 */
public class DensityUtil {

    /**
     * 输入框提示文字的字号（sp），比输入文字小一号
     */
    private static final int HINT_TEXT_SIZE_SP = 14;

    /**
     * dp 转像素，四舍五入。例如密度 2 时 40dp 为 80px。
     */
    public static int dpToPx(float dp) {
        // Resources.getSystem() needs no Context, so the density comes from the system display
        // rather than from a caller's resources.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * sp 转像素，随系统字体缩放，四舍五入。
     */
    public static int spToPx(float sp) {
        // COMPLEX_UNIT_SP multiplies by the scaled density, which includes the user's font scale.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * 像素值取整（四舍五入），例如 149.6 为 150。
     */
    public static int toInt(double value) {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(value);
    }

    /**
     * 保留一位小数（四舍五入）。float 读数放宽为 double 后的尾差一并去掉，例如 62.3f 得 62.3。
     */
    public static double formatValue(double value) {
        // Going through Double.toString matters here. The double 1.45 lies slightly below 1.45, so
        // new BigDecimal(1.45) would round to 1.4, while the string "1.45" rounds to 1.5.
        return new BigDecimal(Double.toString(value)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提示文字以较小的字号显示，输入的文字仍用输入框自己的字号。
     */
    public static CharSequence formatHint(String hint) {
        SpannableString text = new SpannableString(hint);
        // The span covers the whole hint. INCLUSIVE_INCLUSIVE makes it also cover text inserted at
        // either end.
        text.setSpan(new AbsoluteSizeSpan(HINT_TEXT_SIZE_SP, true), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }

    /**
     * 状态栏高度（像素），系统未定义时为 0。
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the framework has no such dimen, which selects the 0
        // result.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
