package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.DateHelper;

import java.util.Date;

/**
 * Chart axis for month buckets: units are counted in months, and labels and titles share one month
 * format.
 */
public class MonthAxisFormatter extends DateHelper {
    
    @Override
    public int countUnits(Date start, Date end) {
        return countMonths(start, end);
    }
    
    @Override
    public String formatLabel(Date labelDate) {
        return formatMonth(labelDate);
    }

    @Override
    public String formatTitle(Date labelDate) {
        return formatMonth(labelDate);
    }
}
