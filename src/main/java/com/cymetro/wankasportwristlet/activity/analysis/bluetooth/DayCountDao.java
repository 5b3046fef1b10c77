/*
 * Stores per-day averages of the current member's readings in the day_count_info table and keeps
 * them current. recalculateAll takes rows whose is_count is 0 and averages the ChartRecords that
 * RecordQuery returns for each day. It writes the averages and a new is_count back, matched by
 * user id, time and user type. getFilled reads the member's rows in time order and adds
 * zero-valued placeholders so every day up to today has an entry. The current member is fetched
 * from MemberStore on each call rather than kept in a field.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class DayCountDao {

    private DeliverDatabase dbHelper;
    /**
     * Supplies the raw readings that computeAverages averages over a time window.
     */
    private RecordQuery recordQuery;

    public DayCountDao() {
        dbHelper = DeliverDatabase.getInstance();
        recordQuery = new RecordQuery();
    }


    /**
     * The user_type column is filled from getDeviceId, and the eight average columns from
     * rangeValue1 to rangeValue8. fromCursor and update use the same mapping, so all three must
     * change together.
     */
    public void insert(AnalysisRecord dayCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("user_id", dayCount.getUserId());
            values.put("user_type", dayCount.getDeviceId());
            values.put("time", dayCount.getTimestamp());
            values.put("is_count", dayCount.getFlag());
            values.put("average_bmi", dayCount.getRangeValue8());
            values.put("average_calorie", dayCount.getRangeValue2());
            values.put("average_entrails_fat", dayCount.getRangeValue7());
            values.put("average_fat", dayCount.getRangeValue4());
            values.put("average_muscle", dayCount.getRangeValue6());
            values.put("average_skeleton", dayCount.getRangeValue3());
            values.put("average_weight", dayCount.getRangeValue1());
            values.put("average_wet", dayCount.getRangeValue5());

            db.insert("day_count_info", "_id", values);
        }
    }

    /**
     * Matches on the same user id, time and user type triple that update uses. A caller can check
     * this before insert to avoid a second row for the same day.
     */
    public boolean exists(AnalysisRecord dayCount) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("day_count_info",
                    null,
                    "user_id=? and time=? and user_type=?",
                    new String[]{String.valueOf(dayCount.getUserId()), String.valueOf(dayCount.getTimestamp()), String.valueOf(dayCount.getDeviceId())},
                    null, null, null);
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return false;
    }

    /**
     * is_count 0 marks a day whose averages can still change. computeAverages sets it to 1 once
     * the day is closed, after which this query stops returning that row.
     */
    public List<AnalysisRecord> getUnsynced() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<AnalysisRecord> list = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query("day_count_info",
                    null,
                    "is_count=? and user_id=? and user_type=?",
                    new String[]{"0", String.valueOf(MemberStore.getCurrentMember().getUserId()), String.valueOf(MemberStore.getCurrentMember().getUserType())},
                    null, null, null);

            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the number of rows removed. The where-arguments put userId first to match the
     * clause, the opposite of the parameter order.
     */
    public int deleteByUser(int userType, int userId) {
        return dbHelper.getWritableDatabase().delete("day_count_info",
                "user_id=? and user_type=?",
                new String[]{String.valueOf(userId), String.valueOf(userType)});
    }


    /**
     * Excludes rows timestamped after the current time and sorts ascending; getFilled depends on
     * that order to find gaps between neighbouring rows.
     */
    public List<AnalysisRecord> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<AnalysisRecord> list = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query("day_count_info",
                    null,
                    "user_id=? and user_type=? and time<=?",
                    new String[]{String.valueOf(MemberStore.getCurrentMember().getUserId()), String.valueOf(MemberStore.getCurrentMember().getUserType()), String.valueOf(System.currentTimeMillis())},
                    null, null, "time asc");
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Each column is looked up by name, so the query must select all columns (a null projection),
     * as both callers here do.
     */
    private AnalysisRecord fromCursor(Cursor cursor) {
        AnalysisRecord record = new AnalysisRecord();
        record.setFlag(cursor.getInt(cursor.getColumnIndex("is_count")));
        record.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        record.setDeviceId(cursor.getInt(cursor.getColumnIndex("user_type")));
        record.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        record.setRangeValue8(cursor.getDouble(cursor.getColumnIndex("average_bmi")));
        record.setRangeValue2(cursor.getDouble(cursor.getColumnIndex("average_calorie")));
        record.setRangeValue7(cursor.getDouble(cursor.getColumnIndex("average_entrails_fat")));
        record.setRangeValue4(cursor.getDouble(cursor.getColumnIndex("average_fat")));
        record.setRangeValue6(cursor.getDouble(cursor.getColumnIndex("average_muscle")));
        record.setRangeValue3(cursor.getDouble(cursor.getColumnIndex("average_skeleton")));
        record.setRangeValue1(cursor.getDouble(cursor.getColumnIndex("average_weight")));
        record.setRangeValue5(cursor.getDouble(cursor.getColumnIndex("average_wet")));
        return record;
    }


    /**
     * Days before DateUtils.today() are averaged over a full 24-hour window (86,400,000 ms) and
     * marked closed. Today's row is averaged only up to now and left open, so a later call
     * refreshes it.
     */
    public void recalculateAll() {
        List<AnalysisRecord> unsyncDayList = getUnsynced();
        for (AnalysisRecord record : unsyncDayList) {
            long now = System.currentTimeMillis();
            if (DateUtils.today().getTime() > record.getTimestamp()) {
                computeAverages(record, record.getTimestamp(), record.getTimestamp() + 24 * 60 * 60 * 1000, true);
            } else {
                computeAverages(record, record.getTimestamp(), now, false);
            }
        }

    }

    /**
     * Zero readings are left out of the count; adding them to the sum changes nothing. Weights 70,
     * 0 and 72 give a total of 142 over 3 - 1 = 2 readings, an average of 71. An empty window or
     * an all-zero measure yields 0 through MonthCountDao.average instead of dividing by zero. The
     * result is written only through update, so the row must already exist.
     */
    private void computeAverages(AnalysisRecord out, long start, long end, boolean del) {
        List<ChartRecord> recordList = recordQuery.queryByTime(start, end);
        int sum = recordList.size();
        double weight = 0;
        double calorie = 0;
        double skeleton = 0;
        double fat = 0;
        double wet = 0;
        double muscle = 0;
        double entrails_fat = 0;
        double bmi = 0;
        int weightCount = 0;
        int calorieCount = 0;
        int skeletonCount = 0;
        int fatCount = 0;
        int wetCount = 0;
        int muscleCount = 0;
        int entrailsCount = 0;
        int bmiCount = 0;

        for (ChartRecord record : recordList) {
            if (record.getWeight() == 0) {
                weightCount++;
            }
            if (record.getCalorie() == 0) {
                calorieCount++;
            }
            if (record.getSkeleton() == 0) {
                skeletonCount++;
            }
            if (record.getFat() == 0) {
                fatCount++;
            }
            if (record.getWet() == 0) {
                wetCount++;
            }
            if (record.getMuscle() == 0) {
                muscleCount++;
            }
            if (record.getEntrailsFat() == 0) {
                entrailsCount++;
            }
            if (record.getBmi() == 0) {
                bmiCount++;
            }
            weight += record.getWeight();
            calorie += record.getCalorie();
            skeleton += record.getSkeleton();
            fat += record.getFat();
            wet += record.getWet();
            muscle += record.getMuscle();
            entrails_fat += record.getEntrailsFat();
            bmi += record.getBmi();
        }
        out.setRangeValue8(MonthCountDao.average(bmi, sum - bmiCount));
        out.setRangeValue2(MonthCountDao.average(calorie, sum - calorieCount));
        out.setRangeValue7(MonthCountDao.average(entrails_fat, sum - entrailsCount));
        out.setRangeValue4(MonthCountDao.average(fat, sum - fatCount));
        out.setRangeValue6(MonthCountDao.average(muscle, sum - muscleCount));
        out.setRangeValue3(MonthCountDao.average(skeleton, sum - skeletonCount));
        out.setRangeValue1(MonthCountDao.average(weight, sum - weightCount));
        out.setRangeValue5(MonthCountDao.average(wet, sum - wetCount));
        // del picks the is_count value: 1 removes the row from later getUnsynced results, and 0
        // keeps it there for the next recalculation.
        if (del) {
            out.setFlag(1);
        } else {
            out.setFlag(0);
        }
        update(out);
    }


    /**
     * Rewrites only the averages and is_count. The row is found by user id, time and user type; if
     * none matches, SQLite updates nothing.
     */
    public void update(AnalysisRecord dayCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("average_bmi", dayCount.getRangeValue8());
            values.put("average_calorie", dayCount.getRangeValue2());
            values.put("average_entrails_fat", dayCount.getRangeValue7());
            values.put("average_fat", dayCount.getRangeValue4());
            values.put("average_muscle", dayCount.getRangeValue6());
            values.put("average_skeleton", dayCount.getRangeValue3());
            values.put("average_weight", dayCount.getRangeValue1());
            values.put("average_wet", dayCount.getRangeValue5());
            values.put("is_count", dayCount.getFlag());

            db.update("day_count_info",
                    values,
                    "user_id=? and time=? and user_type=?",
                    new String[]{String.valueOf(dayCount.getUserId()), String.valueOf(dayCount.getTimestamp()), String.valueOf(dayCount.getDeviceId())}
            );
        }
    }

    /**
     * Builds a zero-average, open (is_count 0) record for the current member at the given time.
     * getFilled returns these as placeholders without inserting them.
     */
    public AnalysisRecord createEmpty(long date) {
        return new AnalysisRecord(MemberStore.getCurrentMember().getUserId(),
                date, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0, MemberStore.getCurrentMember().getUserType());
    }

    public List<AnalysisRecord> getFilled() {
        List<AnalysisRecord> list = getAll();
        List<AnalysisRecord> result = new ArrayList<>();

        //补齐最后一段不足以填满一个DAY的空缺
        if (list.size() == 0 || list.get(list.size() - 1).getTimestamp() < DateUtils.today().getTime()) {
            // The placeholder goes only into the returned list, so the chart ends at today even
            // before any row exists for today.
            list.add(createEmpty(DateUtils.today().getTime()));
        }

        // prefix 0 means no earlier row has been seen yet, so the first row never triggers gap
        // filling.
        long prefix = 0;
        for (AnalysisRecord t : list) {
            long current = t.getTimestamp();

            // A gap of more than one day means at least one whole day is missing between the two
            // rows.
            if (prefix != 0 && ((current - prefix) > 24 * 60 * 60 * 1000)) {
                fillGaps(current, prefix, result);
            }

            result.add(t);

            prefix = current;
        }

        return result;
    }

    /**
     * Fills in the whole days between the two timestamps, minus one. With prefix at day 1 and
     * current at day 4, diff is 3, so placeholders are added for days 2 and 3.
     */
    private void fillGaps(long current, long prefix, List<AnalysisRecord> result) {
        long diff = (current - prefix) / (24 * 60 * 60 * 1000);

        for (long i = 1; i <= (diff - 1); i++) {
            result.add(createEmpty(prefix + i * 24 * 60 * 60 * 1000));
        }
    }
}
