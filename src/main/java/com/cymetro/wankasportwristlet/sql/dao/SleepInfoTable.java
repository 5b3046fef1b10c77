/*
 * Stores sleep segments for each user in a raw SQLite table keyed by timestamp and username.
 * Segments are grouped by sleep day, a window from 16:00:00 on the previous day to 16:00:00 on the
 * day itself. Rows arrive through insertSleepInfo or saveSleepInfo. getUnuploadedSleepInfo selects
 * pending rows, toUploadJson builds the upload body together with the day windows to replace, and
 * markUploaded then sets isupload and updateTime on those rows. Range filters compare timestamp
 * strings against bounds written as yyyy-MM-dd HH:mm:ss, so they rely on stored timestamps using
 * that layout, whose text order matches time order.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepInfoTable {
	public static  String TABLE_NAME = "sleepinfo";

	/**
	 * One row per user per timestamp. The allseconds column holds the record's flag value, written
	 * by toContentValues and read back by cursorToSleepInfo.
	 */
	public static  String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME +
			"( " +
			"type integer, " +
			"timestamp varchar(50), " +
            "updateTime long, " +
            "dayString varchar(50), " +
			"allseconds double, " +
			"username varchar(50) not null, " + "isupload integer," +
			"spare varchar, " +
			"PRIMARY KEY ( timestamp, username))";
	
	/**
	 * Returns the new row id, -1 when SQLite rejects the row (for example a timestamp already
	 * stored for this user), or 0 if an exception escapes. The row is filed under the logged-in
	 * user.
	 */
	public static  int insertSleepInfo(SleepInfo s){
		long resLong = 0;
		try {
			ContentValues cv = toContentValues(s);
			resLong = DeliverDatabase.getDb().insert(TABLE_NAME, null, cv);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return (int) resLong;
	}

    /**
     * Updates the row with the same user and timestamp, or inserts a new one; the check and the
     * write are separate statements, not a transaction. The username put here replaces the login
     * id set by toContentValues, so rows can be saved for another user. The result is the updated
     * row count or the new row id.
     */
    public static  int saveSleepInfo(SleepInfo s, String userid){
        Cursor cursor = null;
        long resLong = 0;
        try {
            ContentValues cv = toContentValues(s);
            cv.put("username",userid);
            cursor = DeliverDatabase.getDb().rawQuery(
                    "select * from sleepinfo where username = ? and  timestamp = ?  ", new String[]{userid, s.getTimestamp()});
            String whereClause = " username = ? and timestamp = ? ";
            String[] whereArgs = {userid,s.getTimestamp()};
            if (cursor.moveToNext()) {
                resLong = DeliverDatabase.getDb()
                        .update(TABLE_NAME, cv, whereClause, whereArgs);
            } else {
                resLong = DeliverDatabase.getDb().insert(TABLE_NAME, null, cv);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return (int) resLong;
    }

	public static  List<SleepInfo> getUnuploadedSleepInfo(int size) {
		List<SleepInfo> result = new ArrayList<SleepInfo>();
		// A negative size removes the limit; size 5 appends " limit 0, 5" and returns at most the
		// first five rows.
		String limit = size < 0 ? "" : " limit 0, " + size;
        // A row is pending when isupload is 0 or updateTime is 0. Rows of type 6 are never
        // returned, and only the logged-in user's rows are read.
        String sql = "select * from sleepinfo where (isupload = 0 or updateTime = 0 ) and type is not 6 and username = ?" + limit;
		Cursor cursor = DeliverDatabase
				.getDb()
				.rawQuery(
						sql,
						new String[] { App.getLoginUserId() });
		while (cursor.moveToNext()) {
			result.add(cursorToSleepInfo(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Converts to the byte form getDaySleep takes: the year becomes an offset from 2000 and the
	 * month from toYmd is raised by one. Years up to 2127 fit the byte.
	 */
	public static  synchronized SleepRecord getDaySleepByTime(long timeInMillis) {
        int[] ymd = DateUtils.toYmd(timeInMillis);
        return getDaySleep((byte) (ymd[0] - 2000), (byte) (ymd[1] + 1), (byte) ymd[2]);
    }

	/**
	 * Both window ends are inclusive, so a segment stamped exactly 16:00:00 matches both this
	 * day's end bound and the next day's start bound. With no rows, the SleepRecord is built from
	 * the date alone.
	 */
	public static  synchronized SleepRecord getDaySleep(byte year, byte month, byte day) {
		ArrayList<SleepInfo> resultList = new ArrayList<SleepInfo>();
		Calendar selectCalendar = com.cymetro.common.util.DateUtils.makeCalendar(year, month, day);
		Date selectDate = selectCalendar.getTime();
		Date dateBefore = com.cymetro.common.util.DateUtils.addDays(selectDate, -1);
		// For day D the window is D-1 16:00:00 to D 16:00:00, each written as yyyy-MM-dd plus a
		// fixed clock time.
		String startTimeStr = "" + com.cymetro.common.util.DateUtils.formatDateWithPattern(dateBefore, "yyyy-MM-dd") + " 16:00:00";
		String endTimeStr = "" + com.cymetro.common.util.DateUtils.formatDateWithPattern(selectDate, "yyyy-MM-dd") + " 16:00:00";

		String sql = "select * from sleepinfo where username = ? and  timestamp >=?   and  timestamp <= ?";
		Cursor cu = DeliverDatabase.getDb().rawQuery(sql,new String[]{App.getLoginUserId(),startTimeStr,endTimeStr});
		while (cu.moveToNext()) {
			resultList.add(cursorToSleepInfo(cu));
		}

		if(cu != null && !cu.isClosed()){
			cu.close();
		}

		return resultList.size()>0?new SleepRecord(resultList,year,month,day):new SleepRecord(year,month,day);
	}
	
	private static SleepInfo cursorToSleepInfo(Cursor cursor) {
		SleepInfo record = new  SleepInfo();
		// Reads columns by name, so the names must match CREATE_TABLE_SQL; type, isupload and
		// allseconds are narrowed to bytes.
		record.setSleepType((byte)cursor.getInt(cursor.getColumnIndex("type")));
		record.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
        record.setIsUpload((byte) cursor.getInt(cursor.getColumnIndex("isupload")));
		record.setFlag((byte)cursor.getInt(cursor.getColumnIndex("allseconds")));
        record.setUpdateTime(cursor.getLong(cursor.getColumnIndex("updateTime")));
        record.setDayString(cursor.getString(cursor.getColumnIndex("dayString")));
		return record;
	}
	
	
	public static  int deleteAllSleepInfo() {
		// Deletes only the logged-in user's rows and returns how many were removed.
		long ret = DeliverDatabase.getDb().delete(TABLE_NAME, " username = ?", new String[]{App.getLoginUserId()});
		return (int) ret;
	}

    public static  int deleteSleepInfoOfDay(String dayString) {
        Date dayDate = com.cymetro.common.util.DateUtils.parseDate(dayString);

        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(dayDate);
        String endTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarA.getTime()) + " 16:00:00";
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(dayDate);
        calendarB.add(Calendar.DATE, -1);
        String startTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarB.getTime()) + " 16:00:00";

        // Uses the sleep-day window with exclusive ends, so rows at exactly 16:00:00 survive,
        // whereas getDaySleep reads them.
        long ret = DeliverDatabase.getDb().delete(
                TABLE_NAME,
                " username = ? and timestamp > ? and timestamp < ?",
                new String[]{App.getLoginUserId(), startTimeStr, endTimeStr});
        return (int) ret;
    }

    /**
     * The epoch bounds are formatted in the default time zone and compared inclusively. When no
     * row matches, max() yields NULL, which reads as 0.
     */
    public static  long getLatestUpdateTime(long startTime, long endTime,String userId) {
        long result = 0;
        Date tmpDate = new Date();
        tmpDate.setTime(startTime);
        String startTimeStr =  com.cymetro.common.util.DateUtils.formatDateWithPattern(tmpDate,"yyyy-MM-dd HH:mm:ss");
        tmpDate.setTime(endTime);
        String endTimeStr = com.cymetro.common.util.DateUtils.formatDateWithPattern(tmpDate, "yyyy-MM-dd HH:mm:ss");


        Cursor cu = DeliverDatabase.getDb().rawQuery("select max(updateTime) from sleepinfo where username = ? and  timestamp >=?   and  timestamp <= ?",new String[]{userId,startTimeStr,endTimeStr});
        while (cu.moveToNext()) {
            result = cu.getLong(0);
        }

        if(cu != null && !cu.isClosed()){
            cu.close();
        }

        return result;
    }

    public static  int deleteUploadedSleepInfoOfDay(String dayString) {
        Date dayDate = com.cymetro.common.util.DateUtils.parseDate(dayString);

        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(dayDate);
        String endTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarA.getTime()) + " 16:00:00";
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(dayDate);
        calendarB.add(Calendar.DATE, -1);
        String startTimeStr = "" + com.cymetro.common.util.DateUtils.formatDate(calendarB.getTime()) + " 16:00:00";

        // Same exclusive window, restricted to rows already marked uploaded (isupload = 1).
        long ret = DeliverDatabase.getDb()
                .delete(
                        TABLE_NAME,
                        " username = ? and timestamp > ? and timestamp < ? and isupload = ?",
                        new String[]{App.getLoginUserId(), startTimeStr, endTimeStr,"1"});
        return (int) ret;
    }

    /**
     * Each row is updated on its own, matched by timestamp and the logged-in user; an exception on
     * one row is printed and the remaining rows are still updated.
     */
    public static  void  markUploaded(List<SleepInfo> sleepInfos,long updateTime) {
        for(SleepInfo item : sleepInfos){
            try{
                ContentValues cv = new ContentValues();
                cv.put("isupload", 1);
                cv.put("updateTime",updateTime);

                String whereClause = "timestamp = ? and username = ?";
                String[] whereArgs = {item.getTimestamp(), App.getLoginUserId()};
                long ret = DeliverDatabase.getDb()
                        .update(TABLE_NAME, cv, whereClause, whereArgs);
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }


	// to contentValues
	private static  ContentValues toContentValues(SleepInfo s) {
		// username here is always the logged-in user; saveSleepInfo overwrites it when saving for
		// someone else.
		ContentValues cv = new ContentValues();
		cv.put("type", s.getSleepType());
		cv.put("timestamp", s.getTimestamp());
		cv.put("allseconds", s.getFlag());
        cv.put("username", App.getLoginUserId());
        cv.put("isupload", s.getIsUpload());
        cv.put("dayString",s.getDayString());
        cv.put("updateTime",s.getUpdateTime());

		return cv;
	}

	/**
	 * Produces {"removeTime": [...], "data": [...]}, where each data item carries type and
	 * startTime and removeTime holds one start/end window per distinct day. Items without a
	 * dayString get the first ten characters of their timestamp (the yyyy-MM-dd part), which
	 * changes the passed objects.
	 */
	public static  JSONObject toUploadJson(List<SleepInfo> list) throws JSONException {
		JSONArray array = new JSONArray();
        StringBuilder dayStringBuilder = new StringBuilder();// 记录日期
		for (SleepInfo item : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", item.getSleepType());
			jsonObject.put("startTime", item.getTimestamp());

			array.put(jsonObject);

            if (item.getDayString() == null){
                item.setDayString(item.getTimestamp().substring(0,10));
            }
            // Days are deduplicated by substring search in the builder and separated by "GxG", so
            // several segments on the same day add only one window.
            if ((dayStringBuilder.indexOf(item.getDayString())) == -1) {
                dayStringBuilder.append(item.getDayString() + "GxG");
            }
		}

        // 当前上传的时间
        String[] dayArray = dayStringBuilder.toString().split("GxG");
        JSONArray removeJsonArray = new JSONArray();
        for (int i = 0; i < dayArray.length; i++) {
            // Each distinct day becomes an epoch-millisecond start/end pair via
            // buildRemoveTimeJson.
            JSONObject jsonObject = buildRemoveTimeJson(dayArray[i]);
            removeJsonArray.put(jsonObject);
        }

		JSONObject result = new JSONObject();
        result.put("removeTime", removeJsonArray);

		result.put("data", array);

		return result;
	}

    /**
     * The range runs from 16:00:00 on the day before to 16:00:00 on the given day, in the device's
     * default time zone, as epoch milliseconds.
     */
    private static JSONObject buildRemoveTimeJson(String dayString){
        Date dayDate = com.cymetro.common.util.DateUtils.parseDate(dayString);

        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(dayDate);
        calendarA.set(Calendar.HOUR_OF_DAY, 16);
        calendarA.set(Calendar.MINUTE, 0);
        calendarA.set(Calendar.SECOND, 0);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(dayDate);
        calendarB.add(Calendar.DATE, -1);
        calendarB.set(Calendar.HOUR_OF_DAY, 16);
        calendarB.set(Calendar.MINUTE, 0);
        calendarB.set(Calendar.SECOND, 0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("startTime", calendarB.getTimeInMillis());
            jsonObject.put("endTime", calendarA.getTimeInMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
