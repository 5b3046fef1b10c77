/*
 * Caches user profiles in the user_info table, keyed by the user id in _id. save keeps one row per
 * id by checking existsById before it updates or inserts, and it stores nothing for a record
 * without an id. toContentValues writes _id too, so an update rewrites it with the same value.
 * fromCursor reads back the same twenty columns, mapping sex to gender. getLastModifiedTime finds
 * the newest modifiedTime among rows of users other than the one logged in.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

public class UserInfoDao {
    /**
     * is not treats NULL as a value, so when App.getLoginUserId() is null, every row with a
     * non-null _id takes part. max without group by always yields one row, so moveToFirst succeeds
     * even when nothing matches, and getString then gives null. max compares modifiedTime values
     * as they are stored.
     */
    public static String getLastModifiedTime() {
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery(
                "select Max(modifiedTime) from user_info where _id is not ?", new String[]{App.getLoginUserId()});
        String lastModifiedTime = null;
        if (c.moveToFirst()) {
            lastModifiedTime = c.getString(0);
        }
        if(lastModifiedTime == null) {
            lastModifiedTime = "";
        }
        c.close();
        // the queried value is returned, or an empty string when there is none
        return lastModifiedTime;
    }

    /**
     * A null phone returns false without querying. Any number of matching rows gives true.
     */
    public static boolean existsByPhone(String phone) {
        boolean ret = false;
        if(phone != null) {
            SQLiteDatabase db = DeliverDatabase.getDb();
            Cursor c = db.rawQuery(
                    "select count(*) from user_info where phone=?", new String[]{phone});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            ret = count != 0;
        }
        return ret;
    }

    /**
     * Same counting check as existsByPhone, keyed on _id; save relies on it to choose between
     * update and insert.
     */
    public static boolean existsById(String id) {
        boolean ret = false;
        if(id != null) {
            SQLiteDatabase db = DeliverDatabase.getDb();
            Cursor c = db.rawQuery(
                    "select count(*) from user_info where _id=?", new String[]{id});
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            ret = count != 0;
        }
        return ret;
    }

    /**
     * A null userInfo throws NullPointerException inside the try, which is printed and swallowed
     * like any database error.
     */
    public static void save(UserInfo userInfo)
    {
        try {
            if(userInfo.getUserId() != null) {
                if (existsById(userInfo.getUserId()))
                    update(userInfo);
                else
                    insert(userInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void insert(UserInfo userInfo) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = toContentValues(userInfo);
        db.insert("user_info",null, values);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this _id.
     */
    public static long update(UserInfo userInfo) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = toContentValues(userInfo);
        long rowid = db.update("user_info",values,"_id=?", new String []{userInfo.getUserId()});
        return rowid;
    }

    /**
     * String.valueOf turns a null id into the text "null", so the query then looks for that
     * literal. Only the first match is returned.
     */
    public static UserInfo findById(String userId) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        UserInfo ret = null;
        Cursor c = db.rawQuery("select * from user_info where _id=?", new String []{String.valueOf(userId)});
        if(c.moveToFirst())
        {
            ret = fromCursor(c);
        }
        c.close();
        return ret;
    }

    /**
     * Deletes by _id whichever user is logged in.
     */
    public static void deleteById(String userId)
    {
        SQLiteDatabase db = DeliverDatabase.getDb();
        db.delete("user_info","_id=?", new String []{userId});
    }

    /**
     * Column names must match those that fromCursor reads: sex takes getGender and Sport_goal
     * takes getSportGoal.
     */
    private static ContentValues toContentValues(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put("_id", userInfo.getUserId());
        values.put("modifiedTime", userInfo.getModifiedTime());
        values.put("deviceSetting", userInfo.getDeviceSetting());
        values.put("recentSport", userInfo.getRecentSport());
        values.put("rank", userInfo.getRank());
        values.put("points", userInfo.getPoints());
        values.put("signature", userInfo.getSignature());
        values.put("type", userInfo.getType());
        values.put("weight", userInfo.getWeight());
        values.put("height", userInfo.getHeight());
        values.put("sex", userInfo.getGender());
        values.put("headpath", userInfo.getHeadpath());
        values.put("phone", userInfo.getPhone());
        values.put("mail", userInfo.getMail());
        values.put("nick", userInfo.getNick());
        values.put("blue_address", userInfo.getBlueAddress());
        values.put("sleep_goal", userInfo.getSleepGoal());
        values.put("Sport_goal", userInfo.getSportGoal());
        values.put("birthDate", userInfo.getBirthDate());
        values.put("loginTime", userInfo.getLoginTime());
        return values;
    }

    /**
     * weight is read as a double, and height, points, rank, sex, type and both goals as ints.
     * getColumnIndex gives -1 for a missing column, so the cursor must come from a select * on
     * user_info.
     */
    public static UserInfo fromCursor(Cursor c) {
        UserInfo userInfo = new UserInfo();
        userInfo.setBlueAddress(c.getString(c.getColumnIndex("blue_address")));
        userInfo.setDeviceSetting(c.getString(c.getColumnIndex("deviceSetting")));
        userInfo.setHeadpath(c.getString(c.getColumnIndex("headpath")));
        userInfo.setHeight(c.getInt(c.getColumnIndex("height")));
        userInfo.setMail(c.getString(c.getColumnIndex("mail")));
        userInfo.setModifiedTime(c.getString(c.getColumnIndex("modifiedTime")));
        userInfo.setNick(c.getString(c.getColumnIndex("nick")));
        userInfo.setPhone(c.getString(c.getColumnIndex("phone")));
        userInfo.setPoints(c.getInt(c.getColumnIndex("points")));
        userInfo.setRank(c.getInt(c.getColumnIndex("rank")));
        userInfo.setRecentSport(c.getString(c.getColumnIndex("recentSport")));
        userInfo.setGender(c.getInt(c.getColumnIndex("sex")));
        userInfo.setSignature(c.getString(c.getColumnIndex("signature")));
        userInfo.setSleepGoal(c.getInt(c.getColumnIndex("sleep_goal")));
        userInfo.setSportGoal(c.getInt(c.getColumnIndex("Sport_goal")));
        userInfo.setType(c.getInt(c.getColumnIndex("type")));
        userInfo.setUserId(c.getString(c.getColumnIndex("_id")));
        userInfo.setWeight(c.getDouble(c.getColumnIndex("weight")));
        userInfo.setBirthDate(c.getString(c.getColumnIndex("birthDate")));
        userInfo.setLoginTime(c.getString(c.getColumnIndex("loginTime")));
        return userInfo;
    }
}
