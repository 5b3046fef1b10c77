/*
 * For each day in a date range passed by intent, shows a pinned-header list of recorded sport
 * sections, optionally with daily summary rows. onCreate reads the range and mode flags, starts
 * LoadDataTask, then builds the list over the activity's still-empty dates and recordsByDate. The
 * task fills its own copies in doInBackground. In onPostExecute it appends them to the activity's
 * collections, which the adapter shares by reference, and then refreshes the list. A click opens a
 * detail screen chosen by the section's type, and onDestroy cancels a running load.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySleepActivity;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySportActivity;
import com.cymetro.wankasportwristlet.activity.history.HistoryGpsDetailActivity;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisDetailActivity extends BaseActivity {
    private PinnedHeaderListView listView;
    private HistoryGpsAdapter adapter;
    private MyAsyncTask<Void, Void, Void> loadTask;
    private List<Date> dates = new ArrayList<Date>();
    private Map<Date, List<SportSection>> recordsByDate = new HashMap<Date, List<SportSection>>();
    private Date startDate;
    private Date endDate;

    private String timeRangeText;

    /**
     * Mode from isSportOrSleep, defaulting to 3. Mode 0 adds the recorded sections and the
     * SportInfoDao summary, mode 1 only the SleepInfoTable summary, and any other value all three.
     * It also picks the title suffix.
     */
    private int State;
    /**
     * When false, State is ignored and only the day's recorded sections are listed.
     */
    private boolean isShowDevOrGps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_detail);

        startDate = (Date) getIntent().getSerializableExtra("start");
        endDate = (Date) getIntent().getSerializableExtra("end");
        // The timeRangeStr extra is required here; its line breaks become '-' before it goes into
        // the title.
        timeRangeText = getIntent().getStringExtra("timeRangeStr").replace('\n', '-');
        State = getIntent().getIntExtra("isSportOrSleep", 3);
        isShowDevOrGps = getIntent().getBooleanExtra("isShowDevOrGps", false);

        LogHelper.pp(startDate, endDate);

        // The task starts before setupList creates the adapter, and onPostExecute needs the
        // adapter to exist by then.
        loadTask = new LoadDataTask().executeLocal();

        setupList();
    }

    /**
     * Collects into its own dates and recordsByDate, so the activity's collections, which the
     * adapter reads, change only in onPostExecute.
     */
    private class LoadDataTask extends MyAsyncTask<Void, Void, Void> {
        private List<Date> dates = new ArrayList<Date>();
        private Map<Date, List<SportSection>> recordsByDate = new HashMap<Date, List<SportSection>>();

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long s = System.currentTimeMillis();
            // Walks back one day (86400000 ms) at a time from endDate to startDate inclusive,
            // newest first. An end on day 3 and a start on day 1 at the same clock time give day
            // 3, day 2, day 1. If endDate is before startDate, the list stays empty.
            for (Date day = endDate; day.getTime() >= startDate.getTime(); day = new Date(day.getTime() - 86400000L)) {
                dates.add(day);
            }

            for (Date day : dates) {
                // Cancellation is checked once per day, so a cancel from onDestroy stops the loop
                // at the next day boundary.
                if (isCancelled()) {
                    return null;
                }
                List<SportSection> sportSectionList = new ArrayList<SportSection>();
                // Both summary helpers insert at index 0, so the last one added ends up first.
                // With recorded sections [r1, r2], addSportItem gives [sleepSummary, r1, r2] and
                // addSleepItem then gives [sportSummary, sleepSummary, r1, r2].
                if (isShowDevOrGps) {
                    if (State == 0) {
                        addDailyRecords(sportSectionList, day);// 显示当日数据
                        addSleepItem(sportSectionList, day);//显示当日总睡眠数据
                    } else if (State == 1) {
                        addSportItem(sportSectionList, day);//显示当日总运动数据
                    } else {
                        addDailyRecords(sportSectionList, day);
                        addSportItem(sportSectionList, day);
                        addSleepItem(sportSectionList, day);
                    }
                } else
                    addDailyRecords(sportSectionList, day);
                recordsByDate.put(day, sportSectionList);
            }

            LogHelper.pp("生成运动详细数据耗时", DateUtils.formatElapsed(s));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Appending into the activity's own collections keeps the adapter's references valid;
            // assigning new collections would leave the adapter on the old ones.
            AnalysisDetailActivity.this.recordsByDate.putAll(this.recordsByDate);
            AnalysisDetailActivity.this.dates.addAll(this.dates);
            adapter.notifyDataSetChanged();
            dismisLoading();
        }

        @Override
        protected void onCancelled() {
            LogHelper.pp("取消载入数据");
        }


    }

    /**
     * Inserts the day's summary from SleepInfoTable.getDaySleep, converted by toSyncRecord, at the
     * front. The year is passed as an offset from 2000 and the month with 1 added, each as a byte.
     */
    private void addSportItem(List<SportSection> sportSectionList, Date day) {
        int[] ymd = DateUtils.toYmd(day);
        SportSection sleepUnit = SleepInfoTable.getDaySleep((byte) (ymd[0] - 2000),
                (byte) (ymd[1] + 1),
                (byte) ymd[2]).toSyncRecord();
        sportSectionList.add(0, sleepUnit);
    }

    /**
     * Inserts the day's SportInfoDao summary, converted by toSportRecord, at the front, using the
     * same byte arguments: year minus 2000, month plus one.
     */
    private void addSleepItem(List<SportSection> sportSectionList, Date day) {
        int[] ymd = DateUtils.toYmd(day);
        SportSection sportUnit = SportInfoDao.summaryForDate(
                (byte) (ymd[0] - 2000),
                (byte) (ymd[1] + 1),
                (byte) ymd[2]
        ).toSportRecord();
        sportSectionList.add(0, sportUnit);
    }

    private void addDailyRecords(List<SportSection> sportSectionList, Date day) {
        // Recorded sections are looked up by the day formatted as yyyy-MM-dd and appended after
        // any summaries already in the list.
        List<SportSection> daySections = SportSectionDao.findByDateString(DateUtils.formatDate(day, "yyyy-MM-dd"));
        sportSectionList.addAll(daySections);
    }

    private void setupList() {
        StringBuilder sb = new StringBuilder();

        sb.append("(" + timeRangeText + ")");
        if (State == 0)
            sb.append(getString(R.string.wanka_186));
        else if (State == 1)
            sb.append(getString(R.string.wanka_187));
        else
            sb.append(getString(R.string.wanka_188));
        setTitle(sb.toString());

        listView = (PinnedHeaderListView) ViewUtils.findView(this, R.id.list);
        // The adapter holds the activity's dates and recordsByDate, which start empty and are
        // filled when LoadDataTask finishes.
        adapter = new HistoryGpsAdapter(dates, recordsByDate);
        listView.setAdapter(adapter);
        listView.setEmptyView(ViewUtils.findView(this, R.id.empty_view));
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, int section, long id) {
                // Here position is the day index and section is the item index within that day's
                // list.
                Date groupDate = dates.get(position);
                List<SportSection> sectionList = recordsByDate.get(groupDate);
                SportSection sportSection = sectionList.get(section);
                Intent intent = new Intent();

                // Types 1 to 3 pass the section itself to the GPS detail screen. Types 4 and 5
                // pass the day, formatted with R.string.date_format, to the daily sport or sleep
                // screen.
                switch (sportSection.getType()) {
                    case 1:
                    case 2:
                    case 3:
                        intent.putExtra("data", sportSection);
                        intent.setClass(AnalysisDetailActivity.this, HistoryGpsDetailActivity.class);
                        break;
                    case 4:
                        intent.putExtra("date", DateUtils.formatDate(groupDate,getString(R.string.date_format)));
                        intent.setClass(AnalysisDetailActivity.this, TodaySportActivity.class);
                        break;
                    case 5:
                        intent.putExtra("date", DateUtils.formatDate(groupDate,getString(R.string.date_format)));
                        intent.setClass(AnalysisDetailActivity.this, TodaySleepActivity.class);
                        break;
                }

                startActivity(intent);
            }

            @Override
            public void onSectionClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        loadComplete();
    }

    private void loadComplete() {

    }

    @Override
    protected void onDestroy() {
        // Only a running task is cancelled; doInBackground checks isCancelled before each day.
        if (loadTask.getStatus() == MyAsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }
}
