/*
 * A day-granularity DateHelper: it counts units with the inherited countDays, labels axis points
 * as "MM/dd" and builds titles with AnalysisPage.DATE_TEMPLATE.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.AnalysisPage;
import com.cymetro.wankasportwristlet.activity.analysis.DateHelper;

import java.util.Date;

public class DayAxisFormatter extends DateHelper {
    
    @Override
    public int countUnits(Date start, Date end) {
        return countDays(start, end);
    }
    
    @Override
    public String formatLabel(Date labelDate) {
        return formatDate(labelDate, "MM/dd", false);
    }

    @Override
    public String formatTitle(Date labelDate) {
        return formatDate(labelDate, AnalysisPage.DATE_TEMPLATE, false);
    }
}
