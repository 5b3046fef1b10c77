/*
 * Day granularity for the pages: units are whole days, and chart labels show day and month in the
 * order App.isDayFirstDateFormat() selects. Titles use AnalysisPage.DATE_TEMPLATE.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;

import java.util.Date;

class DayDateHelper extends DateHelper {

    @Override
    public int countUnits(Date start, Date selectedDate) {
        return countDays(start, selectedDate);
    }

    @Override
    public String formatLabel(Date date) {
        if (App.isDayFirstDateFormat()) {
            return formatDate(date, "dd/MM", true);
        } else {
            return formatDate(date, "MM/dd", true);
        }
    }

    @Override
    public String formatTitle(Date date) {
        return formatDate(date, AnalysisPage.DATE_TEMPLATE, false);
    }

}
