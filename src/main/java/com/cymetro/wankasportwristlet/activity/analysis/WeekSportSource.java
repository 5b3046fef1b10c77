/*
 * Supplies the week view of the sport and sleep analysis. The superclass takes two row label
 * arrays and calls fillSportRow and fillSleepRow with a day summary and a row index. Each call
 * writes a single value into row[0]. Sleep figures are divided by getDayCount() to give per-day
 * averages.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

/**
 * 以周为单位显示运动时的数据源
 */
class WeekSportSource extends SportPage {

    WeekSportSource() {
        super(1, 1, WIDTH_DAY, new WeekDateFormatter(), R.array.analysis_week_sport_data, R.array.analysis_week_sleep_data);
    }

    @Override
    protected void fillSportRow(Object[] row, DaySummary summary, int rowIndex) {
        // Only rows 0 to 4 are handled; any other index leaves row[0] as it was.
        switch (rowIndex) {
            case 0:
                row[0] = formatDistance(summary.getDistance().intValue());
                break;
            case 1:
                row[0] = summary.getSportTimes();
                break;
            case 2:
                row[0] = HtmlFormatter.formatBigSmallText(summary.getSportDuration(), 3, "black", 0, null);
                break;
            case 3:
                // The calorie goes through the kilometre formatter, so 2345 reads as "2.3".
                row[0] = DistanceFormatter.formatKmOneDecimal(summary.getCalorie());
                break;
            case 4:
                // Integer arithmetic from left to right: 6 sport times, a goal of 2 and 7 days
                // give 600/2 = 300, then 300/7 = 42. The sport goal and getDayCount() must both be
                // non-zero.
                row[0] = summary.getSportTimes() * 100 / App.getInstance().getUserInfo().getSportGoal() / getDayCount();
                break;
        }
    }

    @Override
    protected void fillSleepRow(Object[] row, DaySummary summary, int rowIndex) {
        switch (rowIndex) {
            case 0:
                row[0] = HtmlFormatter.formatBigSmallText(summary.getSleepTotal() / getDayCount(), 3, "black", 0, null);
                break;
            case 1:
                row[0] = HtmlFormatter.formatBigSmallText(summary.getSleepDeepDuration() / getDayCount(), 3, "black", 0, null);
                break;
            case 2:
                // Wake-up and shallow sleep are added together before the per-day average is
                // taken.
                row[0] = HtmlFormatter.formatBigSmallText((summary.getSleepWakeupDuration() + summary.getSleepShallowDuration()) / getDayCount(), 3, "black", 0, null);
                break;
        }
    }
}
