/*
 * Supplies week granularity for the analysis date axis: it counts weeks, labels each week with its
 * day/month range and builds a one-line title.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import java.util.Date;

/**
 * 此类用来格式化周日期
 */
class WeekDateFormatter extends DateHelper {

    @Override
    public int countUnits(Date start, Date end) {
        return countWeeks(start, end);
    }

    @Override
    public String formatLabel(Date date) {
        return formatDateRange(date, "dd/MM");
    }

    @Override
    public String formatTitle(Date weekStart) {
        // Any newline in the range text becomes '~', which joins start and end on a single line.
        String dateRange = formatDateRange(weekStart, AnalysisPage.DATE_TEMPLATE);
        return dateRange.replace('\n', '~');
    }
}
