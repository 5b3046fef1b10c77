/*
 * Base for sport-and-sleep pages over DaySummary: two chart lines with baselines 100000 and 28800,
 * a blank summary for today as the starting record, and distances formatted in sport mode.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.DateUtils;

public abstract class SportPage extends DistancePage<DaySummary> {
    protected SportPage(int type, int titleRes, int iconRes,
                        DateHelper dateHelper, int... gpsSportLabelResIds) {
        super(true, type, titleRes,iconRes,
                new int[]{100000, 28800},
                DaySummaryHelper.newSummary(DateUtils.today()), dateHelper,
                gpsSportLabelResIds);
    }

    @Override
    protected Object[] buildRow(int tableIndex, int row) {
        DaySummary item = items.get(clampIndex());
        // All three columns start as "-", and subclasses set only the first. Table indexes other
        // than 0 and 1 return all dashes.
        Object[] vals = {"-", "-", "-"};
        if (tableIndex == 0) {
            fillSportRow(vals, item, row);
        } else if (tableIndex == 1) {
            fillSleepRow(vals, item, row);
        }
        return vals;
    }

    protected abstract void fillSportRow(Object[] vals, DaySummary item, int row);

    protected abstract void fillSleepRow(Object[] vals, DaySummary item, int row);

}
