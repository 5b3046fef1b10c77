package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;

/**
 * Settings of one number wheel in the date pickers: the inclusive range min..max, the value shown
 * first and the step between entries (1 unless given, e.g. 5 for minutes).
 */
public class PickerConfig implements Serializable {
    private int min;
    private int max;
    private boolean wrap; // whether the wheel wraps around past its ends
    private int value;
    private int step;

    public PickerConfig(int min, int max, boolean wrap, int value) {
        this(min, max, wrap, value, 1);
    }

    public PickerConfig(int min, int max, boolean wrap, int value, int step) {
        this.min = min;
        this.max = max;
        this.wrap = wrap;
        this.value = value;
        this.step = step;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public int getStep() {
        return step;
    }
}
