/*
 * Daily table for one GPS day summary, using a day-based DateHelper and a single chart line.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

class DayGpsPage extends GpsPage {
    protected DayGpsPage() {
        super(1, 0, WIDTH_SMALL, new DayDateHelper(), R.array.analysis_day_gps_data);
    }

    @Override
    protected Object getGpsCell(GpsDaySummary item, int row) {
        Object cell;
        switch (row) {
            case 0:
                cell = formatDistance(item.getDistance());
                break;
            case 1:
                cell = HtmlFormatter.formatBigSmallText(item.getSportDuration(), 3, "black", 0, null);
                break;
            case 2:
                // Calorie is shown divided by 1000 as a double, e.g. 2500 gives 2.5; rows past 2
                // show "-".
                cell = item.getCalorie() / 1000d;
                break;
            default:
                cell = "-";
                break;
        }
        return cell;
    }

}
