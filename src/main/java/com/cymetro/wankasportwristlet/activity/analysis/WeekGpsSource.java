/*
 * Fills the week view of the GPS analysis. The superclass is given a week date formatter and the
 * row label array, and it asks getGpsCell for one cell per row of a day summary.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

/**
 * 以周为单位显示的GPS数据源
 */
class WeekGpsSource extends GpsPage {

    protected WeekGpsSource() {
        super(1, 1, AnalysisPage.WIDTH_DAY, new WeekDateFormatter(), R.array.analysis_week_gps_data);
    }

    @Override
    protected Object getGpsCell(GpsDaySummary summary, int rowIndex) {
        Object cell;
        // Row 0 is the formatted distance and row 1 the sport duration as big/small HTML text. Row
        // 2 is the calorie divided by 1000.0, so 2500 gives 2.5. Any other row shows "-".
        switch (rowIndex) {
            case 0:
                cell = formatDistance(summary.getDistance().intValue());
                break;
            case 1:
                cell = HtmlFormatter.formatBigSmallText(summary.getSportDuration(), 3, "black", 0, null);
                break;
            case 2:
                cell = summary.getCalorie() / 1000.0;
                break;
            default:
                cell = "-";
                break;
        }
        return cell;
    }
}
