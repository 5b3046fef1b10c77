/*
 * Persists SleepRecord2 records for the logged-in user in a raw SQLite table keyed by user id and
 * startSecs. Records are read back either for one sleep day or all at once, newest first.
 * toContentValues and cursorToSourceSleep map the same columns one to one, so a column added to
 * CREATE_TABLE_SQL must also be added to both. Day windows run from 16:00:00 on the previous day
 * to 16:00:00 on the day itself.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SourceSleepTable {
    public static String TABLE_NAME = "sourcesleepdata ";

    /**
     * One row per user per startSecs value.
     */
    public  static   String CREATE_TABLE_SQL =  "create table if not exists " + TABLE_NAME+"( "  +
            "userid varchar(50) not null, " +
            "timeMili integer," +
            "startSecs varchar(20), " +
            "stepsTotalNum integer, " +
            "walkTimes integer, " +
            "walkOnceMaxSteps integer, " +
            "slopeTotalNum integer," +
            "slopeOnceMaxNum integer," +
            "noMotionTotalNum integer," +
            "xAxisSameTotalNum integer," +
            "xAxisSameOnceMaxNum integer," +
            "xAxisSameAvgData integer," +
            "devStatus integer," +
            "reserveChars integer, " +
            "PRIMARY KEY ( userid, startSecs))";

        /**
         * Returns the new row id, or -1 when SQLite rejects the row, for example a startSecs
         * already stored for this user.
         */
        public static int insertSourceSleep(SleepRecord2 sourceSleep){
            ContentValues cv = toContentValues(sourceSleep);
            return  (int) DeliverDatabase.getDb().insert(TABLE_NAME, null, cv);
        }

    private static ContentValues toContentValues(SleepRecord2 record){
            ContentValues cv = new ContentValues();
            // The stored userid is always the logged-in user, whatever userId the record itself
            // holds.
            cv.put("userid", App.getLoginUserId());
            cv.put("startSecs",record.getStartSecs());
            cv.put("timeMili",record.getTimeMili());
            cv.put("stepsTotalNum",record.getStepsTotalNum());
            cv.put("walkTimes",record.getWalkTimes());
            cv.put("walkOnceMaxSteps",record.getWalkOnceMaxSteps());
            cv.put("slopeTotalNum",record.getSlopeTotalNum());
            cv.put("slopeOnceMaxNum",record.getSlopeOnceMaxNum());
            cv.put("noMotionTotalNum",record.getNoMotionTotalNum());
            cv.put("xAxisSameTotalNum",record.getXAxisSameTotalNum());
            cv.put("xAxisSameOnceMaxNum", record.getXAxisSameOnceMaxNum());
            cv.put("xAxisSameAvgData", record.getXAxisSameAvgData());
            cv.put("devStatus",record.getDevStatus());
            cv.put("reserveChars",record.getReserveChars());
            return cv;
        }

        /**
         * Both window ends are exclusive. startSecs is compared as text against yyyy-MM-dd
         * HH:mm:ss bounds, so the filter and the descending order follow time only when startSecs
         * uses that layout.
         */
        public static List<SleepRecord2> getSourceSleepOfDay(String dayString) {
            List<SleepRecord2> result = new ArrayList<SleepRecord2>();

            Date dayDate = com.cymetro.common.util.DateUtils.parseDate(dayString);

            Calendar calendarA = Calendar.getInstance();
            calendarA.setTime(dayDate);
            // For day D the bounds are D-1 16:00:00 and D 16:00:00.
            String endTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarA.getTime()) + " 16:00:00";
            Calendar calendarB = Calendar.getInstance();
            calendarB.setTime(dayDate);
            calendarB.add(Calendar.DATE, -1);
            String startTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarB.getTime()) + " 16:00:00";

            String sql = "select * from sourcesleepdata where userid = ? and startSecs < ? and startSecs >?  Order By startSecs Desc";
            Cursor cursor = DeliverDatabase
                    .getDb()
                    .rawQuery(
                            sql,
                            new String[] { App.getLoginUserId(), endTimeStr,startTimeStr });
            while (cursor.moveToNext()) {
                result.add(cursorToSourceSleep(cursor));
            }
            cursor.close();
            return result;
        }

    public static List<SleepRecord2> getAllSourceSleep() {
        List<SleepRecord2> result = new ArrayList<SleepRecord2>();

        // Returns all of the logged-in user's rows, newest startSecs first, or an empty list when
        // there are none.
        String sql = "select * from sourcesleepdata where userid = ? Order By startSecs Desc";
        Cursor cursor = DeliverDatabase
                .getDb()
                .rawQuery(
                        sql,
                        new String[] { App.getLoginUserId() });
        while (cursor.moveToNext()) {
            result.add(cursorToSourceSleep(cursor));
        }
        cursor.close();
        return result;
    }

        public static  int deleteAllSourceSleep() {
            // Removes only the logged-in user's rows and returns how many were deleted.
            long ret = DeliverDatabase.getDb().delete(TABLE_NAME, " userid = ?", new String[]{App.getLoginUserId()});
            return (int) ret;
        }

        /**
         * Columns are read by name, so they must match CREATE_TABLE_SQL; the stored userid is
         * restored into the record.
         */
        private static SleepRecord2 cursorToSourceSleep(Cursor cursor){
            SleepRecord2 sourceSleep = new SleepRecord2();
            sourceSleep.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
            sourceSleep.setTimeMili(cursor.getLong(cursor.getColumnIndex("timeMili")));
            sourceSleep.setStartSecs(cursor.getString(cursor.getColumnIndex("startSecs")));
            sourceSleep.setStepsTotalNum(cursor.getInt(cursor.getColumnIndex("stepsTotalNum")));
            sourceSleep.setWalkTimes(cursor.getInt(cursor.getColumnIndex("walkTimes")));
            sourceSleep.setWalkOnceMaxSteps(cursor.getInt(cursor.getColumnIndex("walkOnceMaxSteps")));
            sourceSleep.setSlopeTotalNum(cursor.getInt(cursor.getColumnIndex("slopeTotalNum")));
            sourceSleep.setSlopeOnceMaxNum(cursor.getInt(cursor.getColumnIndex("slopeOnceMaxNum")));
            sourceSleep.setNoMotionTotalNum(cursor.getInt(cursor.getColumnIndex("noMotionTotalNum")));
            sourceSleep.setXAxisSameTotalNum(cursor.getInt(cursor.getColumnIndex("xAxisSameTotalNum")));
            sourceSleep.setXAxisSameOnceMaxNum(cursor.getInt(cursor.getColumnIndex("xAxisSameOnceMaxNum")));
            sourceSleep.setXAxisSameAvgData(cursor.getInt(cursor.getColumnIndex("xAxisSameAvgData")));
            sourceSleep.setDevStatus(cursor.getInt(cursor.getColumnIndex("devStatus")));
            sourceSleep.setReserveChars(cursor.getInt(cursor.getColumnIndex("reserveChars")));
            return sourceSleep;
        }


    }
