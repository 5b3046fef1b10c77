/*
 * Stores body-fat readings in weight_info and keeps day and month index rows in the report tables
 * through DayCountDao and MonthCountDao. Rows with flag 0 belong to an owner, given by the
 * user_type and user_id pair, and are added to the reports. Rows with flag 1 are pending: they are
 * listed by findAllFlagged, findFlaggedRecords and countFlaggedDays. commitRecord settles one
 * time-and-weight group onto a single owner. Upload tracking covers only flag 0 rows:
 * findUnuploaded selects them, and markUploaded sets is_upload by _id. None of these queries are
 * filtered by the logged-in account.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.AnalysisRecord;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.DayCountDao;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.MonthCount;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.MonthCountDao;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DbUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class WeightDao {

    public static void clearAll() {
        // Every reading for all owners and flags is removed. Report rows are left in place.
        getDatabase().delete("weight_info",null,null);
    }

    /**
     * 插入一条体脂信息并加入报表，如果重复会插入失败
     */
    public static boolean insertIfAbsent(BodyFatRecord record) {

        // The duplicate check compares only time and weight among flag 0 rows. The owner is
        // ignored, and a flag 1 row with the same values does not block the insert.
        Cursor cursor = getDatabase().rawQuery("select time from weight_info where time = ? and weight = ? and flag = 0",
                DbUtils.toStringArray(record.getTime(), record.getWeight()));
        boolean duplicate = cursor.moveToNext();
        cursor.close();

        if (!duplicate) {
            boolean inserted = true;
            ContentValues values = toContentValues(record);
            // insert returns -1 on error, and then no report rows are added.
            if (getDatabase().insert("weight_info", "_id", values) == -1) {
                LogHelper.pp("插入体脂信息失败：", record);
                inserted = false;
            }
            // Flag 1 rows get their report rows later, in commitRecord, once an owner is chosen.
            if (inserted && record.getFlag() == 0) {
                addToAnalysis(record.getTime(), record.getOwnerType(), record.getOwner());
            }
            return inserted;
        } else {
            return false;
        }
    }

    /**
     * Field names differ from column names, for example owner maps to user_id and bones to
     * skeleton; fromCursor must mirror this. _id is not put, so the database supplies it.
     */
    private static ContentValues toContentValues(BodyFatRecord record) {
        ContentValues values = new ContentValues();
        values.put("user_id", record.owner);
        values.put("user_type", record.ownerType);
        values.put("weight", record.weight);
        values.put("fat", record.fat);
        values.put("wet", record.wet);
        values.put("skeleton", record.bones);
        values.put("muscle", record.muscle);
        values.put("entrails_fat", record.entrailsFat);
        values.put("calorie", record.calorie);
        values.put("bmi", record.bmi);
        values.put("time", record.time);
        values.put("is_upload", record.uploaded);
        values.put("flag", record.flag);
        return values;
    }

    /**
     * 在报表表中插入该时间所在日和所在月的记录
     */
    private static void addToAnalysis(long time, int userType, int userId) {

        // Both index rows are keyed on the start of the day and the start of the month that
        // contain time. For example, a reading taken at 15:30 gives a day key at that day's 00:00
        // and a month key at the 1st of that month.
        AnalysisRecord dayRecord = new AnalysisRecord(userId, userType, DateUtils.startOfDay(time).getTime(), 0);
        MonthCount monthRecord = new MonthCount(userId, userType, DateUtils.startOfMonth(time).getTime(), 0);

        MonthCountDao monthCountDao = new MonthCountDao();
        DayCountDao dayCountDao = new DayCountDao();

        // Because of the existence check, many readings on one day leave one day row and one month
        // row. The check and the insert are separate calls.
        if (!dayCountDao.exists(dayRecord)) {
            dayCountDao.insert(dayRecord);
        }
        if (!monthCountDao.exists(monthRecord)) {
            monthCountDao.insert(monthRecord);
        }
    }


    public static List<BodyFatRecord> findTodayRecords(int userType, int userId) {
        List<BodyFatRecord> todayWeightInfos = new ArrayList<>();

        // The window runs from the start of today up to 86,400,000 ms (24 × 60 × 60 × 1000) later,
        // excluding the end, sorted by time ascending. Only flag 0 rows of the given owner are
        // included.
        long millisStartOfDay = DateUtils.today().getTime();
        Cursor cursor = getDatabase().query("weight_info", null,
                "time >= ? and time < ? and flag = 0 and user_type = ? and user_id = ?",
                DbUtils.toStringArray(millisStartOfDay, millisStartOfDay + 86400000L, userType, userId),
                null, null, "time");
        while (cursor.moveToNext()) {
            todayWeightInfos.add(fromCursor(cursor));
        }
        cursor.close();

        return todayWeightInfos;
    }

    public static List<BodyFatRecord> findFlaggedRecords(long time, double weight) {
        List<BodyFatRecord> weightInfos = new ArrayList<>();
        // Only flag 1 rows with exactly this time and weight are matched. Since they all share one
        // time, the descending sort does not fix their order relative to each other.
        Cursor cursor = getDatabase().query("weight_info", null,
                "flag = ? and time = ? and weight = ?", DbUtils.toStringArray(1, time, weight), null, null,
                "time desc");
        while (cursor.moveToNext()) {
            weightInfos.add(fromCursor(cursor));
        }
        cursor.close();
        return weightInfos;
    }

    /**
     * 查询待分配记录有多少个不同的时间
     */
    public static int countFlaggedDays() {

        // The inner GROUP BY yields one row per distinct time, and the outer count counts those
        // rows. Flagged rows at times t1, t1 and t2 give 2. Two readings a minute apart on the
        // same day also count as 2, so this counts distinct timestamps, not calendar days.
        Cursor cursor = getDatabase().rawQuery("select count(time) from (select time from weight_info where flag = 1 group by time)", DbUtils.toStringArray());
        int days = 0;
        if (cursor.moveToNext()) {
            days = cursor.getInt(0);
        }
        cursor.close();
        return days;
    }

    /**
     * 删除数据
     */
    public static int deleteBefore(long time) {
        // Only pending flag 1 rows strictly older than time are removed. The return value is the
        // number of rows deleted.
        return getDatabase().delete("weight_info", "time < ? and " +
                "flag" + " = ?", DbUtils.toStringArray(time, 1));
    }

    /**
     * 删除数据
     *
     * @param time 记录时间
     * @param weight 体重
     * @return 删除的记录数量
     */
    public static int deleteByTimeAndWeight(long time, double weight) {
        // No flag or owner filter is applied, so every row with this time and weight is removed.
        return getDatabase().delete("weight_info", "time = ? and weight = ?",
                DbUtils.toStringArray(time, weight));
    }

    public static List<BodyFatRecord> findAllFlagged() {
        List<BodyFatRecord> flaggedRecords = new ArrayList<>();
        // Returns all pending rows for all owners, newest first.
        Cursor cursor = getDatabase().query("weight_info", null, "flag = ?", new String[]{"1"},
                null, null, "time desc");
        while (cursor.moveToNext()) {
            flaggedRecords.add(fromCursor(cursor));
        }
        cursor.close();
        return flaggedRecords;
    }

    /**
     * 将同一标记的记录归属到同一个用户
     *
     * @param time     体重记录的时间
     * @param weight   体重记录的体重
     * @return 分配好后的第一条记录
     */
    public static BodyFatRecord commitRecord(long time, double weight, int userType, int newOwner) {
        // The update, the delete and the report insert run in one transaction, and only reaching
        // setTransactionSuccessful commits them. The update sets flag 0 on the chosen owner's
        // copy, and the delete removes the copies of every other owner, whatever their flag. An
        // exception is printed and swallowed, which rolls back all three. If the owner had no
        // copy, the update changes nothing, every copy is still deleted, the report rows are still
        // added, and the method returns null.
        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("flag", 0);
            getDatabase().update("weight_info", values, "time = ? and weight = ? and user_type = ? and user_id = ?",
                    DbUtils.toStringArray(time, weight, userType, newOwner));

            getDatabase().delete("weight_info", "time = ? and weight = ? and (user_type != ? or user_id != ?)",
                    DbUtils.toStringArray(time, weight, userType, newOwner));

            addToAnalysis(time, userType, newOwner);
            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDatabase().endTransaction();
        }
        // The row is read back after the transaction ends. After a rollback it still has flag 1;
        // if no copy exists, the result is null.
        Cursor cursor = getDatabase().query("weight_info", null, "time = ? and weight = ? and user_type = ? and user_id = ?",
                DbUtils.toStringArray(time, weight, userType, newOwner), null, null, null);
        BodyFatRecord assigned = null;
        if (cursor.moveToNext()) {
            assigned = fromCursor(cursor);
        }
        cursor.close();

        return assigned;
    }

    /**
     * Column names map back to fields here, for example skeleton becomes bones and is_upload
     * becomes uploaded.
     */
    private static BodyFatRecord fromCursor(Cursor cursor) {
        BodyFatRecord bodyFatRecord = new BodyFatRecord();
        bodyFatRecord.id = cursor.getInt(cursor.getColumnIndex("_id"));
        bodyFatRecord.owner = cursor.getInt(cursor.getColumnIndex("user_id"));
        bodyFatRecord.ownerType = cursor.getInt(cursor.getColumnIndex("user_type"));
        bodyFatRecord.weight = cursor.getDouble(cursor.getColumnIndex("weight"));
        bodyFatRecord.fat = cursor.getDouble(cursor.getColumnIndex("fat"));
        bodyFatRecord.wet = cursor.getDouble(cursor.getColumnIndex("wet"));
        bodyFatRecord.bones = cursor.getDouble(cursor.getColumnIndex("skeleton"));
        bodyFatRecord.muscle = cursor.getDouble(cursor.getColumnIndex("muscle"));
        bodyFatRecord.entrailsFat = cursor.getDouble(cursor.getColumnIndex("entrails_fat"));
        bodyFatRecord.calorie = cursor.getDouble(cursor.getColumnIndex("calorie"));
        bodyFatRecord.bmi = cursor.getDouble(cursor.getColumnIndex("bmi"));
        bodyFatRecord.time = cursor.getLong(cursor.getColumnIndex("time"));
        bodyFatRecord.uploaded = cursor.getInt(cursor.getColumnIndex("is_upload"));
        bodyFatRecord.flag = cursor.getInt(cursor.getColumnIndex("flag"));
        return bodyFatRecord;
    }

    public static ArrayList<BodyFatRecord> findUnuploaded() {
        ArrayList<BodyFatRecord> weightDatasInDb = new ArrayList<BodyFatRecord>();
        // Flag 1 rows are never returned here until commitRecord has set their flag to 0.
        Cursor cursor = getDatabase().query("weight_info", null,
                "flag = ? and is_upload = ?",
                DbUtils.toStringArray(0, 0), null, null, null);
        while (cursor.moveToNext()) {
            weightDatasInDb.add(fromCursor(cursor));
        }
        cursor.close();
        return weightDatasInDb;
    }

    public static void markUploaded(List<BodyFatRecord> uploadedRecord) {
        ContentValues values = new ContentValues();
        values.put("is_upload", 1);
        // One update per record by _id, reusing the same values, with no transaction. An empty
        // list writes nothing.
        for (BodyFatRecord record : uploadedRecord) {
            getDatabase().update("weight_info", values, "_id = ?",
                    DbUtils.toStringArray(record.getId()));
        }
    }

    public static SQLiteDatabase getDatabase() {
        // Each method calls this again instead of holding a handle, so all of them share whatever
        // database DeliverDatabase currently returns.
        return DeliverDatabase.getDb();
    }

    public static void deleteByUser(int userType, int userId) {
        // Rows of both flags are removed for this owner. Its day and month report rows are left in
        // place.
        getDatabase().delete("weight_info","user_type = ? and user_id = ?",DbUtils.toStringArray(userType,userId));
    }
}
