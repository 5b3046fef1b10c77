/*
 * Month granularity: units are differences in calendar months, and both chart labels and titles
 * are the two-digit month number.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import java.util.Date;

class MonthDateHelper extends DateHelper {

    @Override
    public int countUnits(Date start, Date selectedDate) {
        return countMonths(start, selectedDate);
    }

    @Override
    public String formatLabel(Date date) {
        return formatMonth(date);
    }

    @Override
    public String formatTitle(Date date) {
        return formatMonth(date);
    }
}
