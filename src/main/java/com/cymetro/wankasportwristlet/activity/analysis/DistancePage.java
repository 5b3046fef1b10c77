package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

/**
 * 提供距离的单位转换
 */
public abstract class DistancePage<T extends Record> extends AnalysisPage<T> {
    /**
     * true for sport pages and false for GPS pages; passed to DistanceFormatter.
     */
    private boolean sportMode;

    protected DistancePage(boolean sportMode, int type, int titleRes, int iconRes,
                           int[] maxValues, T initialItem, DateHelper dateHelper, int... labelResIds) {
        super(type, titleRes, iconRes, maxValues, initialItem, dateHelper, labelResIds);
        this.sportMode = sportMode;
    }

    private boolean isSportMode() {
        return sportMode;
    }

    protected String formatDistance(int distanceInMeter) {
        return DistanceFormatter.getInstance().formatDistance(distanceInMeter, isSportMode());
    }

    @Override
    public String getLabel(int tableIndex, int row) {
        // The first row of the first table gets a mile or km label under the same unit setting
        // that HistoryGpsAdapter uses for its unit.
        if (tableIndex == 0 && row == 0) {
            return App.getInstance().getString(
                    App.isImperialUnit() ? R.string.analysis_distance_format_mile : R.string.analysis_distance_format_km
            );
        }
        return super.getLabel(tableIndex, row);
    }

}
