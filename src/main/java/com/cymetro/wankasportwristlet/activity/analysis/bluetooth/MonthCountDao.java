/*
 * Follows the same flow as DayCountDao but per calendar month, using the month_count_info table.
 * recalculateAll re-averages each open (is_count 0) month row from RecordQuery readings and writes
 * it back. getFilled pads the current member's months up to the start of the current month with
 * zero-valued MonthCount entries. This class also owns average, the zero-safe division that
 * DayCountDao shares.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MonthCountDao {
    private DeliverDatabase dbHelper;
    private RecordQuery recordQuery;

    public MonthCountDao() {
        dbHelper = DeliverDatabase.getInstance();
        recordQuery = new RecordQuery();
    }


    /**
     * Uses the same column mapping as DayCountDao.insert: user_type comes from getDeviceId.
     * rangeValue1 to rangeValue8 hold weight, calorie, skeleton, fat, wet, muscle, entrails fat
     * and BMI.
     */
    public void insert(MonthCount monthCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("user_id", monthCount.getUserId());
            values.put("user_type", monthCount.getDeviceId());
            values.put("time", monthCount.getTimestamp());
            values.put("is_count", monthCount.getFlag());
            values.put("average_bmi", monthCount.getRangeValue8());
            values.put("average_calorie", monthCount.getRangeValue2());
            values.put("average_entrails_fat", monthCount.getRangeValue7());
            values.put("average_fat", monthCount.getRangeValue4());
            values.put("average_muscle", monthCount.getRangeValue6());
            values.put("average_skeleton", monthCount.getRangeValue3());
            values.put("average_weight", monthCount.getRangeValue1());
            values.put("average_wet", monthCount.getRangeValue5());

            db.insert("month_count_info", "_id", values);
        }
    }

    /**
     * Returns the count of deleted rows. The where-arguments are ordered userId then userType to
     * match the clause.
     */
    public int deleteByUser(int userType, int userId) {
        return dbHelper.getWritableDatabase().delete("month_count_info",
                "user_id=? and user_type=? ",
                new String[]{String.valueOf(userId), String.valueOf(userType)});
    }

    /**
     * Rows with is_count 0 are months still open for recalculation. Both the id and the type of
     * the current member are read from MemberStore.
     */
    public List<MonthCount> getUnsynced() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MonthCount> list = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query("month_count_info",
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
     * getFilled walks this list, which is in ascending time order with future rows excluded, to
     * find missing months.
     */
    public List<MonthCount> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MonthCount> list = new ArrayList<>();

        if (db.isOpen()) {
            Cursor cursor = db.query("month_count_info",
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
     * Keyed on user id, time and user type, the same triple that update matches on.
     */
    public boolean exists(MonthCount dayCount) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("month_count_info",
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
     * Needs a full-column query, which both callers here make, because every column is looked up
     * by name.
     */
    private MonthCount fromCursor(Cursor cursor) {
        MonthCount record = new MonthCount();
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
     * Months that began before DateUtils.startOfMonth() are averaged over their full length and
     * closed; the current month runs to now and stays open. For a 31-day month the window is 31 *
     * 86,400,000 = 2,678,400,000 ms. days is a long, so that product is computed in long
     * arithmetic.
     */
    public void recalculateAll() {
        List<MonthCount> unsyncDayList = getUnsynced();
        for (MonthCount record : unsyncDayList) {
            long now = System.currentTimeMillis();
            long days = ChartUtils.daysInMonth(record.getTimestamp());
            if (DateUtils.startOfMonth().getTime() > record.getTimestamp()) {
                computeAverages(record, record.getTimestamp(), record.getTimestamp() + days * 24 * 60 * 60 * 1000, true);
            } else {
                computeAverages(record, record.getTimestamp(), now, false);
            }
        }

    }

    /**
     * Each measure averages only its nonzero readings: fat values 20, 0 and 22 sum to 42 over 3 -
     * 1 = 2, giving 21. The Log lines record the window and how many readings fell in it.
     */
    private void computeAverages(MonthCount out, long start, long end, boolean del) {
        Log.i("month", "start=" + start + "  end=" + end);
        List<ChartRecord> recordList = recordQuery.queryByTime(start, end);
        Log.i("month", "size=" + recordList.size());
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
        out.setRangeValue8(average(bmi, sum - bmiCount));
        out.setRangeValue2(average(calorie, sum - calorieCount));
        out.setRangeValue7(average(entrails_fat, sum - entrailsCount));
        out.setRangeValue4(average(fat, sum - fatCount));
        out.setRangeValue6(average(muscle, sum - muscleCount));
        out.setRangeValue3(average(skeleton, sum - skeletonCount));
        out.setRangeValue1(average(weight, sum - weightCount));
        out.setRangeValue5(average(wet, sum - wetCount));
        if (del) {
            out.setFlag(1);
        } else {
            out.setFlag(0);
        }
        update(out);
    }


    /**
     * Returns 0 when there is no nonzero reading instead of dividing by zero. It is
     * package-private so DayCountDao can call it.
     */
    static double average(double total, int count) {
        return count == 0 ? 0 : total / count;
    }

    /**
     * Writes the averages and is_count to the row matching user id, time and user type. If no row
     * matches, nothing changes, so the row must be inserted first.
     */
    private void update(MonthCount monthCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("average_bmi", monthCount.getRangeValue8());
            values.put("average_calorie", monthCount.getRangeValue2());
            values.put("average_entrails_fat", monthCount.getRangeValue7());
            values.put("average_fat", monthCount.getRangeValue4());
            values.put("average_muscle", monthCount.getRangeValue6());
            values.put("average_skeleton", monthCount.getRangeValue3());
            values.put("average_weight", monthCount.getRangeValue1());
            values.put("average_wet", monthCount.getRangeValue5());
            values.put("is_count", monthCount.getFlag());

            db.update("month_count_info",
                    values,
                    "user_id=? and time=? and user_type=?",
                    new String[]{String.valueOf(monthCount.getUserId()), String.valueOf(monthCount.getTimestamp()), String.valueOf(monthCount.getDeviceId())}
            );
        }
    }

    public List<MonthCount> getFilled() {
        List<MonthCount> list = getAll();
        List<MonthCount> result = new ArrayList<>();

        // If there are no rows, or the latest row is older than this month's start, a placeholder
        // for the current month is appended to the returned list only.
        if (list.size() == 0 || list.get(list.size() - 1).getTimestamp() < DateUtils.startOfMonth().getTime()) {
            // The four-argument constructor takes user id, user type, time and is_count in that
            // order.
            list.add(new MonthCount(
                    MemberStore.getCurrentMember().getUserId(),
                    MemberStore.getCurrentMember().getUserType(),
                    DateUtils.startOfMonth().getTime(),
                    0));
        }

        long prefix = 0;
        for (MonthCount t : list) {
            long current = t.getTimestamp();
            // A prefix of 0 means no earlier row exists yet, so the first row never fills gaps.
            int monthDay = ChartUtils.daysInMonth(prefix);
            if (prefix != 0 && (current > monthDay * 24 * 60 * 60 * 1000L)) {
                fillGaps(current, prefix, result);
            }

            result.add(t);

            prefix = current;
        }

        return result;
    }

    /**
     * monthsBetween gives the month distance, and one fewer placeholder than that is added: from a
     * January row to an April row, diff is 3, so entries for February and March are created. Each
     * step advances prefix by its own month's day count, for example 31 days from a January
     * timestamp.
     */
    private void fillGaps(long current, long prefix, List<MonthCount> result) {
        int diff = ChartUtils.monthsBetween(prefix, current);

        for (int i = 1; i <= (diff - 1); i++) {
            // The L suffix makes the multiplication long, because 31 * 86,400,000 = 2,678,400,000
            // would overflow an int.
            prefix = prefix + ChartUtils.daysInMonth(prefix) * 24 * 60 * 60 * 1000L;
            result.add(new MonthCount(
                    MemberStore.getCurrentMember().getUserId(),
                    MemberStore.getCurrentMember().getUserType(),
                    prefix,
                    0));
        }
    }
}
