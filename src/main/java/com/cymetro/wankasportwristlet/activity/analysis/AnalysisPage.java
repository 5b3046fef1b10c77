/*
 * Holds one page of dated records for the analysis screen: the record list, the selected position
 * in it, a ChartData built on demand, and row labels for each table loaded from string-array
 * resources. DateHelper.groupDataIntoPages fills the page through setItems. setItems keeps the
 * selection the same distance from the end of the list and drops the cached chart. Subclasses
 * build table cells in buildRow for the record at clampIndex(), and getDateRange and getDayCount
 * give the span of days that record covers.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AnalysisPage<T extends Record> {
    //图表列宽
    public final static int WIDTH_SMALL = DensityUtil.dpToPx(32f);
    public final static int WIDTH_DAY = DensityUtil.dpToPx(40f);
    public final static int WIDTH_MONTH = DensityUtil.dpToPx(40f);
    //每日日期的模板
    public final static String DATE_TEMPLATE = App.getInstance().getStringSafe(R.string.list_head_date_temlate);
    private int type;
    private int titleRes;
    private int iconRes;

    private DateHelper dateHelper;
    private int[] maxValues;
    protected String[][] labels;
    protected List<T> items = new ArrayList<>();
    protected int selectedIndex = -1;

    protected AnalysisPage(int type, int titleRes, int iconRes, int[] maxValues, T initialItem,
                           DateHelper dateHelper, int... labelResIds) {
        this.type = type;
        this.titleRes = titleRes;
        this.iconRes = iconRes;

        this.dateHelper = dateHelper;
        this.initialItem = initialItem;
        // The page starts with this one record, so clampIndex and buildRow have an item to use
        // before setItems is first called.
        this.items.add(initialItem);
        this.maxValues = maxValues;

        labels = new String[labelResIds.length][];
        for (int i = 0; i < labelResIds.length; i++) {
            labels[i] = App.getInstance().getResources().getStringArray(labelResIds[i]);
        }
    }

    public DateHelper getDateHelper() {
        return dateHelper;
    }

    ChartData chartData = null;
    private T initialItem;

    public ChartData getChartData() {
        // The chart is built once per items list, and setItems sets it back to null so the next
        // call rebuilds it. Each record adds one x position, labelled by the DateHelper.
        // getValues() must return exactly as many ints as maxValues has entries, or ChartData
        // throws.
        if (chartData == null) {
            //每个统计表的折线个数
            chartData = new ChartData(maxValues);
            for (T item : items) {
                if (chartData != null && dateHelper != null) {
                    chartData.addSeries(dateHelper.formatLabel(item.getDate()),
                            item.getValues());
                }
            }
        }
        return chartData;
    }

    //check selectedIndex is valid.
    public int clampIndex() {
        if (items.size() > 0) {
            // An unset selection (-1) or one past the end falls back to the last item, e.g. size 4
            // with selectedIndex 7 gives 3. Values below -1 become 0, and an empty list always
            // gives -1.
            if (selectedIndex == -1 || selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            } else if (selectedIndex < -1) {
                selectedIndex = 0;
            }
        } else {
            selectedIndex = -1;
        }
        return selectedIndex;
    }

    public void setSelectedIndex(int selection) {
        this.selectedIndex = selection;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int findIndex(Date date, Date reset) {
        int i;
        if (items.size() == 0) {
            //没有数据
            i = -1;
        } else if (DateHelper.isBetween(items.get(clampIndex()).getDate(), date, reset)) {
            i = clampIndex();
        } else {
            i = dateHelper.countUnits(items.get(0).getDate(), reset);
        }
        return i;
    }

    //获取所选的日期范围
    public Date[] getDateRange() {
        Date[] range = new Date[2];
        if (items.isEmpty()) {
            return range;
        }
        // A record that is not the last spans from its own date to one day before the next
        // record's date. The last record runs up to today.
        if (clampIndex() < items.size() - 1) {
            range[0] = items.get(clampIndex()).getDate();
            range[1] = new Date(items.get(clampIndex() + 1).getDate().getTime() - 1000 * 3600 * 24);
        } else if (clampIndex() == items.size() - 1) {
            range[0] = items.get(clampIndex()).getDate();
            range[1] = DateUtils.today();
        } else {
            range[0] = items.get(clampIndex()).getDate();
        }
        return range;
    }

    public int getDayCount() {
        if (this instanceof DaySportPage) {
            return 1;
        }
        Date[] dateRange = getDateRange();
        if (dateRange[0] == null || dateRange[1] == null) {
            return 0;
        }
        // Both ends count, so a range whose ends are six whole days apart gives 7.
        return DateHelper.countDays(dateRange[0], dateRange[1]) + 1;
    }


    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        //选中项距末尾的偏移
        int lastSelectionDelta = this.items.size() - clampIndex();
        this.items = items;
        //恢复上次选中的条目，即使发现了新数据
        this.selectedIndex = items.size() - lastSelectionDelta;
        //清空图表数据
        chartData = null;

        //回收旧的记录
        System.gc();
    }

    protected abstract Object[] buildRow(int tableIndex, int row);

    public String getLabel(int tableIndex, int row) {
        return this.labels[tableIndex][row];
    }

    public int getLabelCount(int tableIndex) {
        return labels[tableIndex].length;
    }

    public int getType() {
        return type;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

}
