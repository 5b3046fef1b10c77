/*
 * Monthly GPS table with the same cells as the daily page. Each record here is a month total built
 * by merging day summaries, and units and labels come from MonthDateHelper.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

class MonthGpsPage extends GpsPage {

    protected MonthGpsPage() {
        super(0, 1, WIDTH_MONTH, new MonthDateHelper(), R.array.analysis_day_month_data);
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
                // The month calorie total is divided by 1000, e.g. 45000 gives 45.0; other rows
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
