/*
 * Stores chart series as one label per x position and one list of ints per line. Each line's
 * maximum is computed on first request and is never below that line's baseline;
 * AnalysisPage.getChartData adds all series before handing the object out.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import java.util.ArrayList;
import java.util.List;

public class ChartData {
    List<String> labels = new ArrayList<>();
    //values.get(0) 表示第一类。
    List<List<Integer>> values = new ArrayList<>();
    //values.get(0).get(0) 表示第一类第一个值。
    int[] maxCache;
    //基准值
    int[] baseline;

    public ChartData(int... baseline) {
        int yValCount = baseline.length;
        //生成yValCount个List
        maxCache = new int[yValCount];
        this.baseline = new int[yValCount];
        for (int i = 0; i < yValCount; i++) {
            values.add(new ArrayList<Integer>());
            maxCache[i] = -1;
            this.baseline[i] = baseline[i];
        }
    }

    public void addSeries(String label, int... yVals) {
        labels.add(label);
        // Each call must give one value per line passed to the constructor; any other count throws
        // a RuntimeException.
        if (yVals.length != values.size()) {
            throw new RuntimeException("设置的y值个数应该和添加的y值个数一致：yVals.size = " + values.size() + " 不等于：ys.lenght = " + yVals.length);
        }
        for (int i = 0; i < yVals.length; i++) {
            values.get(i).add(yVals[i]);
        }
    }

    public int getLabelCount() {
        return labels.size();
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    /**
     * @param piece 数据的序号
     * @param kind  分类编号
     */

    public int getValue(int piece, int kind) {
        return values.get(kind).get(piece);
    }

    public float getMaxValue(int kind) {
        // -1 marks a maximum not yet computed, and once set it is not recomputed. With baseline
        // 28800, values 20000 and 30000 give 30000, while 20000 alone gives 28800.
        if (maxCache[kind] == -1) {
            maxCache[kind] = baseline[kind];
            for (int i : values.get(kind)) {
                maxCache[kind] = i > maxCache[kind] ? i : maxCache[kind];
            }
        }
        return maxCache[kind];
    }
}
