/*
 * Monthly sport and sleep tables for one merged DaySummary. Some rows divide month totals by
 * getDayCount(), the number of days the selected month covers, which ends at today for the latest
 * month.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

class MonthSportPage extends SportPage {
    MonthSportPage() {
        super(0, 1, WIDTH_MONTH, new MonthDateHelper(),
                R.array.analysis_month_sport_data, R.array.analysis_month_sleep_data);
    }

    @Override
    protected void fillSportRow(Object[] vals, DaySummary item, int row) {
        switch (row) {
            case 0:
                vals[0] = formatDistance(item.getDistance());
                break;
            case 1:
                //次数
                vals[0] = item.getSportTimes();
                break;
            case 2:
                vals[0] = HtmlFormatter.formatBigSmallText(item.getSportDuration(), 3, "black", 0, null);
                break;
            case 3:
                vals[0] = DistanceFormatter.formatKmOneDecimal(item.getCalorie());
                break;
            case 4:
                // Evaluated left to right in ints: 90000 times 100 over a goal of 6000 is 1500,
                // then over 30 days is 50, the average daily percentage.
                vals[0] = item.getSportTimes() * 100 / App.getInstance().getUserInfo().getSportGoal() / getDayCount();
                break;
        }
    }

    @Override
    protected void fillSleepRow(Object[] vals, DaySummary item, int row) {
        switch (row) {
            case 0:
                // Sleep rows are per-day averages of the month totals, e.g. 864000 over 30 days
                // gives 28800.
                vals[0] = HtmlFormatter.formatBigSmallText((item.getSleepTotal() / getDayCount()), 3, "black", 0, null);
                break;
            case 1:
                vals[0] = HtmlFormatter.formatBigSmallText(item.getSleepDeepDuration() / getDayCount(), 3, "black", 0, null);
                break;
            case 2:
                vals[0] = HtmlFormatter.formatBigSmallText(
                        (item.getSleepWakeupDuration() + item.getSleepShallowDuration()) / getDayCount(),
                        3, "black", 0, null);
                break;
        }
    }

}
