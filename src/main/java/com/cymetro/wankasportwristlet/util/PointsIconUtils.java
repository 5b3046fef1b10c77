/*
 * Maps a points total to one of five badge drawables by fixed thresholds.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.R;

/**
 * 积分徽章工具类
 */
public class PointsIconUtils {
    /**
     * 根据积分获取徽章资源
     */
    public static int getPointsIcon(int points) {
        // The bands are below 500, 500–1999, 2000–9999, 10000–39999 and 40000 up. Negatives get
        // the first badge, and 2000 gets points_03.
        if (points < 500) {
            return R.drawable.points_01;
        } else if (points >= 500 && points < 2000) {
            return R.drawable.points_02;
        } else if (points >= 2000 && points < 10000) {
            return R.drawable.points_03;
        } else if (points >= 10000 && points < 40000) {
            return R.drawable.points_04;
        } else {
            return R.drawable.points_05;
        }
    }
}
