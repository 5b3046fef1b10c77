package com.cymetro.wankasportwristlet.util;

public class UnitUtils {
    /**
     * 单位转换lb->kg
     *
     * @param lb 整数，以0.1磅为单位
     * @return 单位kg，带一位小数
     */
    public static float lbToKg(int lb) {
        // Input is tenths of a pound. 1000 (100.0 lb) gives 454, i.e. 45.4 kg.
        return ((int) (lb / 2.204 + 0.5)) / 10F;
    }

    /**
     * 单位转换kg->lb
     *
     * @param kg 带一位小数的浮点数
     * @return 单位磅，保留一位小数（截断）
     */
    public static float kgToLb(float kg) {
        // 45.4 kg gives 454 * 2.204 = 1000.6, truncated to 100.0 lb.
        return (int) ((int) (kg * 10) * 2.204) / 10F;
    }
}
