/*
 * Stores timed step records in the sportinfo table and turns them into day summaries, ranged
 * totals and upload batches. Writes go through toContentValues and reads go through fromCursor, so
 * the two must change together when a column is added. merge and upsert call findByTimestamp
 * before choosing update or insert, because the composite key rejects a second insert.
 * summaryForDate loads a day with loadDay, deletes rows that break the order of step counts,
 * reloads the day and converts totals into increments. Uploads run listUnuploaded, then
 * toJsonArray, then markUploaded.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user sport records, one row per timestamp string. Every query and write here filters on or
 * stores App.getLoginUserId(), so rows of other users are never read or changed.
 */
public class SportInfoDao {
    public static String TABLE_NAME = "sportinfo";
    private static String COLUMN_SPORT = "type";
    public static String COLUMN_TIMESTAMP = "timestamp";
    public static String COLUMN_STEPS = "steps";
    public static String COLUMN_CALORIES = "calories";
    public static String COLUMN_DISTANCE = "distance";
    public static String COLUMN_SUSTAINMINS = "sustainmins";
    public static String COLUMN_ALLSECONDS = "allseconds";
    private static String COLUMN_USERNAME = "username";
    private static String COLUMN_ISUPLOAD = "isupload";
    private static String COLUMN_SPARE = "spare";

    /**
     * The composite key allows one row per (timestamp, username). A second insert for the same
     * pair fails instead of overwriting, so merge and upsert look the row up first.
     */
    private static String PK = " timestamp, username";
    /**
     * Timestamps are varchar, so every range filter and order by here compares them as text.
     * Because of if not exists, a table that already exists keeps its old columns.
     */
    public static String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "( "
            + COLUMN_SPORT + " integer, "
            + COLUMN_TIMESTAMP + " varchar(50), "
            + COLUMN_STEPS + " integer, "
            + COLUMN_CALORIES + " integer, "
            + COLUMN_DISTANCE + " integer, "
            + COLUMN_SUSTAINMINS+" integer, "
            + COLUMN_ALLSECONDS+" double, "
            + COLUMN_USERNAME + " varchar(50) not null, "
            + COLUMN_ISUPLOAD + " integer, "
            + COLUMN_SPARE + " varchar, "
            + "PRIMARY KEY ("
            + PK + ") )";

    /**
     * SQLiteDatabase.insert reports failure as -1 instead of throwing. A second row for the same
     * timestamp and user therefore returns -1 and leaves the stored row as it was.
     */
    public static int insert(SportRecord record) {
        ContentValues values = toContentValues(record);
        long rowId = DeliverDatabase.getDb().insert(
                TABLE_NAME, null, values);
        Log.e("addSport", "存入数据库：rowid = " + rowId);
        return (int)rowId;
    }

    /**
     * Returns null when the current user has no row with exactly this timestamp text.
     */
    public static SportRecord findByTimestamp(String timestamp) {
        Cursor c = DeliverDatabase.getDb().rawQuery(
                "select * from " + SportInfoDao.TABLE_NAME
                        + " where " + COLUMN_USERNAME + " = ?"
                 + " and " + COLUMN_TIMESTAMP + " = ?",
                new String[] { App.getLoginUserId(), timestamp  });

        SportRecord ret = null;
        if (c.moveToNext()) {
            ret = fromCursor(c);
        }
        c.close();
        return ret;
    }

    /**
     * Overwrites every column that toContentValues fills, isupload included, on the current user's
     * row with this timestamp. If there is no such row, nothing changes and nothing is reported.
     */
    public static void update(SportRecord record) {
        ContentValues values = toContentValues(record);
        long rowid = DeliverDatabase.getDb()
                .update(TABLE_NAME,
                        values,
                        COLUMN_TIMESTAMP + "=?" + " and " + COLUMN_USERNAME + " = ?",
                        new String[] { record.getTimestamp(), App.getLoginUserId() });
    }

    /**
     * Folds the incoming record into the stored one and mutates the argument before writing it.
     * The step count never goes down: stored 300 and incoming 200 writes 300. When the incoming
     * count is higher, its sustain minutes are added as an increment: stored 300 steps and 10
     * minutes, incoming 500 and 4, writes 500 and 14. When the counts end up equal, the incoming
     * minutes replace the stored ones.
     */
    public static void merge(SportRecord s2) {
        SportRecord s1 = findByTimestamp(s2.getTimestamp());
        if(s1 != null) {
            if(s1.getSteps() > s2.getSteps()) {
                s2.setSteps(s1.getSteps());
            }
            // This is compared after the raise above, so it is true only when the incoming count
            // exceeded the stored one.
            if(s1.getSteps() != s2.getSteps()) {
                // 看做是差值更新
                s2.setSustainMins(s1.getSustainMins() + s2.getSustainMins());
            }
            update(s2);
        } else {
            insert(s2);
        }
    }

    /**
     * Works like merge, except that the incoming sustain minutes are always kept. Only the step
     * count is raised to the stored one when that is larger.
     */
    public static void upsert(SportRecord s2) {
        SportRecord s1 = findByTimestamp(s2.getTimestamp());
        if(s1 != null) {
            if(s1.getSteps() > s2.getSteps()) {
                s2.setSteps(s1.getSteps());
            }
            update(s2);
        } else {
            insert(s2);
        }
    }

    /**
     * Trace with stored counts 0, 100, 100, 250, 40, 90. The leading 0 and the second 100 are
     * duplicates, and the fall to 40 sets dropIndex to 4. The first four rows and both duplicates
     * are deleted, the reload gives 40 and 90, and the result holds increments 40 and 50. With no
     * rows, a DaySportData built from the date alone is returned.
     */
    public static DaySportData summaryForDate(byte yearByte, byte monthByte, byte dayByte) {
        ArrayList<SportRecord> records = new ArrayList<SportRecord>();
        Calendar c2 = com.cymetro.common.util.DateUtils.makeCalendar(yearByte, monthByte, dayByte);
        loadDay(c2, records);

        // records repeating the previous step count, or a leading record with no steps
        ArrayList<SportRecord> duplicates = new ArrayList<SportRecord>();
        // index of the last record whose step count is lower than the one before it
        int dropIndex = 0;
        for (int i = 0; i < records.size(); i++) {
            SportRecord record = records.get(i);
            int steps = record.getSteps();
            if (i > 0) {
                int prevSteps = records.get(i - 1).getSteps();
                if (prevSteps > steps) {
                    dropIndex = i;
                } else if (prevSteps == steps) {
                    duplicates.add(record);
                }
            } else if (steps == 0) {
                duplicates.add(record);
            }
        }

        // The day is reloaded and DaySummaryHelper.updateFlags is called only when something is
        // deleted. The duplicates pass may repeat deletes of rows the first pass already removed;
        // those deletes match nothing.
        if (dropIndex > 0 || duplicates.size() > 0) {
            if (dropIndex > 0) {
                deleteFirst(records, dropIndex);
            }
            if (duplicates.size() > 0) {
                deleteFirst(duplicates, duplicates.size());
            }
            records.clear();
            loadDay(c2, records);
            DaySummaryHelper.updateFlags(DateUtils.parseDate(
                    com.cymetro.common.util.DateUtils.formatDateWithPattern(c2.getTime(), "yyyy-MM-dd"), "yyyy-MM-dd"), true, false);
        }

        // turn the stored step counts into differences from the previous record
        for (int i = records.size() - 1; i > 0; i--) {
            // The loop walks from the end so that each subtraction still sees the previous
            // record's stored total. Walking forward would subtract a value already converted. The
            // first record keeps its total.
            records.get(i).setSteps(records.get(i).getSteps() - records.get(i - 1).getSteps());
        }

        return records.size() > 0 ? new DaySportData(records)
                : new DaySportData(yearByte, monthByte, dayByte);
    }

    /**
     * The month gets one added, so toYmd's month is taken as zero-based, as Calendar's is. The
     * year is sent as an offset from 2000: year 2016, month 4, day 9 becomes bytes 16, 5, 9.
     */
    public static DaySportData summaryForTimestamp(long timestamp) {
        int[] ymd = DateUtils.toYmd(timestamp);
        return summaryForDate((byte)(ymd[0] - 2000), (byte)(ymd[1] + 1), (byte)(ymd[2]));
    }

    public static int sumSteps(long beginTimestamp, long endTimestamp) {
        int total = 0;
        // The arguments are seconds, scaled by 1000 for Date. The bounds are bare yyyy-MM-dd text,
        // and a stored timestamp that starts with a date sorts after that bare date. As a result,
        // rows of the begin day are counted and rows of the end day are not.
        Date beginTime = new Date(beginTimestamp * 1000L);
        Date endTime = new Date(endTimestamp * 1000L);
        // Each row holds the day's running total, so only the last row of each day is summed.
        Cursor c = DeliverDatabase.getDb().rawQuery("select sum(" + COLUMN_STEPS + ") from "
                        + TABLE_NAME + " t"
                        + " where "
                        + COLUMN_TIMESTAMP + ">?" + " and "
                        + COLUMN_TIMESTAMP + "<?"
                        + " and " + COLUMN_USERNAME + " = ?"
                        + " and " + COLUMN_TIMESTAMP + " = (select max(" + COLUMN_TIMESTAMP + ") from " + TABLE_NAME
                        + " where " + COLUMN_USERNAME + " = t." + COLUMN_USERNAME
                        + " and substr(" + COLUMN_TIMESTAMP + ", 1, 10) = substr(t." + COLUMN_TIMESTAMP + ", 1, 10))",
                new String[]{
                        "" + com.cymetro.common.util.DateUtils.formatDateWithPattern(beginTime, "yyyy-MM-dd"),
                        "" + com.cymetro.common.util.DateUtils.formatDateWithPattern(endTime, "yyyy-MM-dd"),
                        App.getLoginUserId()});
        if (c.moveToFirst()) {
            total = c.getInt(0);
        }
        c.close();
        return total;
    }

    /**
     * Appends to the given list without clearing it and returns that same list. The upper bound
     * comes from the common DateUtils.formatDate of the next day, not from the pattern used for
     * the lower bound.
     */
    private static ArrayList<SportRecord> loadDay(Calendar c2, ArrayList<SportRecord> records) {
        // The text order of timestamps from order by is what summaryForDate relies on when it
        // compares each record with the one before it.
        Cursor c = DeliverDatabase.getDb().rawQuery(
                "select * from " + TABLE_NAME
                        + " where "
                        + COLUMN_TIMESTAMP + ">?" + " and "
                        + COLUMN_TIMESTAMP + "<?"
                        + " and " + COLUMN_USERNAME + " = ?"
                        + " order by " + COLUMN_TIMESTAMP ,
                new String[]{
                        "" + com.cymetro.common.util.DateUtils.formatDateWithPattern(c2.getTime(), "yyyy-MM-dd"),
                        com.cymetro.common.util.DateUtils.formatDate(com.cymetro.common.util.DateUtils.addDays(c2.getTime(), 1)),
                        App.getLoginUserId()});

        while(c.moveToNext()) {
            SportRecord r = fromCursor(c);
            records.add(r);
        }

        if(c != null && !c.isClosed())
        {
            c.close();
        }

        return records;
    }

    /**
     * A negative maxCount drops the limit, and zero gives an empty list. Rows whose isupload is
     * NULL do not match = 0, and with no order by the row order is left to SQLite.
     */
    public static List<SportRecord> listUnuploaded(int maxCount) {
        List<SportRecord> ret = new ArrayList<SportRecord>();
        String limit = maxCount < 0 ? "" : " limit 0, " + maxCount;
        Cursor c = DeliverDatabase.getDb().rawQuery(
                "select * from " + TABLE_NAME
                        + " where " + COLUMN_ISUPLOAD + " = 0"
                        + " and " + COLUMN_USERNAME + " = ?" + limit,
                new String[]{App.getLoginUserId()});
        while(c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    private static SportRecord fromCursor(Cursor c) {
        SportRecord r = new SportRecord();
        r.setSportType((byte)c.getInt(c.getColumnIndex(COLUMN_SPORT)));
        r.setTimestamp(c.getString(c.getColumnIndex(COLUMN_TIMESTAMP)));
        r.setSteps(c.getInt(c.getColumnIndex(COLUMN_STEPS)));
        r.setCalories(c.getInt(c.getColumnIndex(COLUMN_CALORIES)));
        r.setDistance(c.getInt(c.getColumnIndex(COLUMN_DISTANCE)));
        r.setIsUpload((byte)c.getInt(c.getColumnIndex(COLUMN_ISUPLOAD)));
        r.setSustainMins(c.getInt(c.getColumnIndex(COLUMN_SUSTAINMINS)));
        return r;
    }

    /**
     * Deletes, for the current user, the rows matching the timestamps of the first count records;
     * the list itself is not changed. A count larger than the list throws
     * IndexOutOfBoundsException from get.
     */
    public static void deleteFirst(ArrayList<SportRecord> records, int count) {
        for(int i = 0; i < count; i++) {
            SportRecord sportDto = records.get(i);
            DeliverDatabase.getDb().delete(TABLE_NAME,
                    COLUMN_USERNAME + " = ?"
                    + " and " + COLUMN_TIMESTAMP + " = ?",
                    new String[] { App.getLoginUserId(), sportDto.getTimestamp()});
        }
    }

    /**
     * Removes the current user's rows whose timestamp text lies strictly between common
     * DateUtils.formatDate of now and of now plus one day.
     */
    public static void deleteToday() {
        Date curdate = new Date(System.currentTimeMillis());
        String mqdate = com.cymetro.common.util.DateUtils.formatDate(curdate);
        long rowid = DeliverDatabase.getDb()
                .delete(TABLE_NAME,
                        " " + COLUMN_USERNAME + " = ?"
                        + " and " + COLUMN_TIMESTAMP + ">?"
                        + " and " + COLUMN_TIMESTAMP + "<?",
                        new String[] { App.getLoginUserId(), mqdate , com.cymetro.common.util.DateUtils.formatDate(com.cymetro.common.util.DateUtils.addDays(new Date(System.currentTimeMillis()), 1))});
    }

    /**
     * Updates one record at a time. An exception on one record is printed and the loop goes on, so
     * after a partial failure some rows still show up in listUnuploaded.
     */
    public static void markUploaded(List<SportRecord> es) {
        for (SportRecord sportDto : es) {
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ISUPLOAD, 1);
                long rowid = DeliverDatabase.getDb()
                        .update(TABLE_NAME,
                                values,
                                COLUMN_TIMESTAMP + " = ? and " + COLUMN_USERNAME + " = ?",
                                new String[] { sportDto.getTimestamp(), App.getLoginUserId() });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * username always comes from App.getLoginUserId(), so a record is written under whoever is
     * logged in at the time. allseconds is written as 0 on every insert and update.
     */
    private static ContentValues toContentValues(SportRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SPORT, record.getSportType());
        values.put(COLUMN_TIMESTAMP, record.getTimestamp());
        values.put(COLUMN_STEPS, record.getSteps());
        values.put(COLUMN_CALORIES, record.getCalories());
        values.put(COLUMN_DISTANCE, record.getDistance());
        values.put(COLUMN_SUSTAINMINS, record.getSustainMins());
        values.put(COLUMN_ALLSECONDS, 0);
        values.put(COLUMN_ISUPLOAD, record.getIsUpload());
        values.put(COLUMN_USERNAME, App.getLoginUserId());
        return values;
    }

    /**
     * The timestamp text goes out as startTime and sustain minutes as sustain_mins; isupload is
     * not sent. A JSONException from any put aborts the whole array.
     */
    public static JSONArray toJsonArray(List<SportRecord> es) throws JSONException {
        JSONArray array = new JSONArray();
        for (SportRecord e : es) {
            JSONObject jobj = new JSONObject();
            jobj.put("type", e.getSportType());

            jobj.put("startTime", e.getTimestamp());

            jobj.put("steps", e.getSteps());
            jobj.put("calories", e.getCalories());
            jobj.put("distance", e.getDistance());
            jobj.put("sustain_mins", e.getSustainMins());
            array.put(jobj);
        }
        return array;
    }
}
