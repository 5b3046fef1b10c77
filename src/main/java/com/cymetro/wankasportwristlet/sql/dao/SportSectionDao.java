/*
 * Maps SportSection objects to rows of the sportsections table and back, and builds their upload
 * JSON together with each section's GPS points. save and the upload flag update key on sportId.
 * The list queries also filter on App.getLoginUserId() and pass through typeFilterClause, which
 * expands a lone 0 to types 3, 2 and 1. Uploads run listUnuploaded, then toJsonArray, then
 * markUploaded.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint2;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportSectionDao {
    /**
     * getColumnIndexOrThrow fails with IllegalArgumentException on a missing column instead of
     * returning -1. Every query feeding this must therefore return all ten columns.
     */
    public static SportSection fromCursor(Cursor c) {
        SportSection dto = new SportSection();
        dto.setUserId(c.getString(c.getColumnIndexOrThrow("userId")));
        dto.setSportId(c.getString(c.getColumnIndexOrThrow("sportId")));
        dto.setStartTime(c.getString(c.getColumnIndexOrThrow("startTime")));
        dto.setEndTime(c.getString(c.getColumnIndexOrThrow("endTime")));
        dto.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        dto.setCalorie(c.getInt(c.getColumnIndexOrThrow("calorie")));
        dto.setIsUpload(c.getInt(c.getColumnIndexOrThrow("isUpload")));
        dto.setData1(c.getInt(c.getColumnIndexOrThrow("data1")));
        dto.setData2(c.getInt(c.getColumnIndexOrThrow("data2")));
        dto.setData3(c.getString(c.getColumnIndexOrThrow("data3")));
        return dto;
    }

    public static ContentValues toContentValues(SportSection dto) {
        ContentValues values = new ContentValues();
        values.put("userId", dto.getUserId());
        values.put("sportId", dto.getSportId());
        values.put("startTime", dto.getStartTime());
        values.put("endTime", dto.getEndTime());
        values.put("type", dto.getType());
        values.put("calorie", dto.getCalorie());
        values.put("isUpload", dto.getIsUpload());
        values.put("data1", dto.getData1());
        values.put("data2", dto.getData2());
        values.put("data3", dto.getData3());
        return values;
    }

    /**
     * replace inserts the row, or, when the row conflicts with a uniqueness constraint of the
     * table, removes the conflicting row and inserts this one. It returns the new row id, or -1 on
     * failure. userId is written as the object holds it, not taken from the login.
     */
    public static long save(SportSection dto) {
        ContentValues values = toContentValues(dto);
        return DeliverDatabase.getDb().replace("sportsections", "sportId", values);
    }

    /**
     * Matches on sportId alone, not on the user, and returns the number of rows changed, which is
     * 0 when the id is unknown.
     */
    public static int updateUploadFlag(String sportId, boolean status) {
        ContentValues values = new ContentValues();
        values.put("isUpload", status ? 1 : 0);
        return DeliverDatabase.getDb().update("sportsections", values, "sportId=?", new String[]{sportId});
    }

    public static void markUploaded(List<SportSection> sportDtos) {
        for(SportSection dto : sportDtos) {
            updateUploadFlag(dto.getSportId(), true);
        }
    }

    /**
     * between includes both bounds and compares endTime as text. The sections go through
     * typeFilterClause: passing none means any type, a lone 0 means 3, 2 or 1, and 1, 4 gives "
     * and type in (1, 4)".
     */
    public static List<SportSection> findByEndTimeRange(String startTime, String endTime, int... sections) {
        List<SportSection> ret = new ArrayList<SportSection>();
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery(
                "select * from sportsections where endTime between ? and ? and userId == ?"
                        + typeFilterClause(sections),
                new String[]{startTime, endTime, App.getLoginUserId()});
        while(c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    private static String typeFilterClause(int... sections) {
        // a single 0 stands for the default set of types
        if(sections.length == 1 && sections[0] == 0) {
            sections = new int[]{3, 2, 1};
        }
        StringBuilder sb = new StringBuilder();
        for (int section : sections) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(section);
        }
        return sb.length() == 0 ? "" : " and type in (" + sb.toString() + ")";
    }

    public static List<SportSection> listUnuploaded(int maxCount) {
        List<SportSection> ret = new ArrayList<SportSection>();
        String limit = maxCount < 0 ? "" : " limit 0, " + maxCount;
        SQLiteDatabase db = DeliverDatabase.getDb();
        // userid matches the userId column because SQLite column names ignore case. A negative
        // maxCount drops the limit.
        Cursor c = db.rawQuery(
                "select * from sportsections where userid = ? and isUpload = 0" + typeFilterClause(new int[]{0}) + limit,
                new String[]{App.getLoginUserId()});
        while(c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * The values from parseYmd go straight to findByDate, so both must number the month the same
     * way.
     */
    public static List<SportSection> findByDateString(String date) {
        int[] ymd = DateUtils.parseYmd(date, "yyyy-MM-dd");
        return findByDate(ymd[0], ymd[1], ymd[2]);
    }

    /**
     * Leaves any rollover of day + 1 to DateUtils.formatDate. If endTime text starts with its
     * date, sections ending on the given day are included, and sections ending on the next day
     * after its bare date are not.
     */
    public static List<SportSection> findByDate(int year, int month, int day) {
        String beginDate = DateUtils.formatDate(year, month, day, "yyyy-MM-dd");
        String endDate = DateUtils.formatDate(year, month, day + 1, "yyyy-MM-dd");
        return findByEndTimeRange(beginDate, endDate, new int[]{0});
    }

    /**
     * Runs one GpsPointHelper.loadPoints lookup per section. data1 is sent as distance and data2
     * as sportLen, and point times are formatted by DateUtils.formatDateTime. A JSONException from
     * any put aborts the whole array.
     */
    public static JSONArray toJsonArray(List<SportSection> sportSections) throws JSONException {
        JSONArray array = new JSONArray();
        for(SportSection s : sportSections) {
            LogHelper.pp(s);
            JSONObject jobj = new JSONObject();
            jobj.put("sportID", s.getSportId());
            jobj.put("sportstarttime", s.getStartTime());
            jobj.put("sportendtime", s.getEndTime());
            jobj.put("sporttype", s.getType());
            jobj.put("distance", s.getData1());
            jobj.put("sportcalorie", s.getCalorie());
            jobj.put("sportLen", s.getData2());

            JSONArray points = new JSONArray();
            for(GpsPoint2 gp2 : GpsPointHelper.loadPoints(s.getSportId())) {
                JSONObject jgp = new JSONObject();
                jgp.put("runtime",DateUtils.formatDateTime(gp2.getTime()));
                jgp.put("runlongitude", gp2.getLongitude());
                jgp.put("runlatitude", gp2.getLatitude());
                jgp.put("runspeed", gp2.getSpeed());
                jgp.put("runheight", gp2.getHeight());
                jgp.put("route", gp2.getRoute());

                points.put(jgp);
            }

            jobj.put("points", points);

            array.put(jobj);
        }
        return array;
    }
}
