/*
 * Daily sport and sleep tables for one DaySummary: rows of table 0 come from fillSportRow and rows
 * of table 1 from fillSleepRow. Each fills only the first column.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

class DaySportPage extends SportPage {
    DaySportPage() {
        super(1, 1, WIDTH_SMALL, new DayDateHelper(),
                R.array.analysis_day_sport_data, R.array.analysis_day_sleep_data);
    }

    @Override
    protected void fillSportRow(Object[] vals, DaySummary item, int row) {
        // Rows not handled here keep the "-" set by SportPage.buildRow.
        switch (row) {
            case 0:
                vals[0] = formatDistance(item.getDistance());
                break;
            case 1:
                vals[0] = item.getSportTimes();
                break;
            case 2:
                vals[0] = HtmlFormatter.formatBigSmallText(item.getSportDuration(), 3, "black", 0, null);
                break;
            case 3:
                vals[0] = DistanceFormatter.formatKmOneDecimal(item.getCalorie());
                break;
            case 4:
                // Integer percentage of the goal, e.g. 45 against a goal of 60 gives 75; the user
                // info must hold a non-zero goal.
                vals[0] = item.getSportTimes() * 100 / App.getInstance().getUserInfo().getSportGoal();
                break;
        }
    }

    @Override
    protected void fillSleepRow(Object[] vals, DaySummary item, int row) {
        switch (row) {
            case 0:
                vals[0] = HtmlFormatter.formatBigSmallText(item.getSleepTotal(), 3, "black", 0, null);
                break;
            case 1:
                vals[0] = HtmlFormatter.formatBigSmallText(item.getSleepDeepDuration(), 3, "black", 0, null);
                break;
            case 2:
                // getDayCount() is always 1 on this page, so this is the plain sum of the wake-up
                // and shallow durations.
                vals[0] = HtmlFormatter.formatBigSmallText(
                        (item.getSleepWakeupDuration() + item.getSleepShallowDuration()) / getDayCount(),
                        3, "black", 0, null);
                break;
        }
    }

}
