/*
 * Base for GPS summary pages: one chart line with baseline 100000, a blank summary for today as
 * the starting record, and distances formatted with sport mode off.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.sql.dao.GpsDaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.util.DateUtils;

public abstract class GpsPage extends DistancePage<GpsDaySummary> {

    protected GpsPage(int type, int titleRes, int iconRes, DateHelper dateHelper, int... labelResIds) {
        super(false, type, titleRes, iconRes, new int[]{100000},
                GpsDaySummaryHelper.newSummary(DateUtils.today()), dateHelper,
                labelResIds);
    }

    @Override
    protected Object[] buildRow(int tableIndex, int row) {
        // The table index is not used; each row is a single cell taken from the selected record.
        Object[] vals = new Object[1];
        vals[0] = getGpsCell(items.get(clampIndex()), row);
        return vals;
    }

    protected abstract Object getGpsCell(GpsDaySummary item, int index);

}
