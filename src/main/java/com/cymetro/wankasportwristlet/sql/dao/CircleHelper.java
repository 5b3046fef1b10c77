/*
 * Stores circle (group) rows for the logged-in user in the raw SQLite table "circle", converting
 * between GroupInfo objects and rows with toValues and fromCursor. saveGroup and saveAll decide
 * between insert and update by first calling exists. Reads and writes take the user id from
 * App.getLoginUserId() at call time, so they act on whoever is logged in at that moment.
 * loadGroup, addUserCount and clearAll do not filter by user.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the circle table. Rows carry the logged-in user id, and exists, loadAll,
 * getMaxUpdateTime, updateGroup and deleteGroup filter on it.
 */
public class CircleHelper {
    /**
     * Returns 0 only for a null group or a null group id. Otherwise it returns 1 whether the
     * insert or update succeeded or not, so callers cannot use the result to detect a failed
     * write.
     */
    public static long saveGroup(GroupInfo groupInfo) {
        if (groupInfo == null || groupInfo.getGroupId() == null) {
            return 0L;
        }
        // A row counts as present only when it belongs to the current user. The same group id
        // saved under another login gets its own row.
        if (exists(groupInfo.getGroupId())) {
            updateGroup(groupInfo);
        } else {
            insertGroup(groupInfo);
        }
        return 1L;
    }

    public static boolean exists(String groupId) {
        boolean result = false;
        // A null id skips the query and reports false.
        if (groupId != null) {
            String sql = "select count(*) from circle where groupid=? and userid=?";
            Cursor cursor = DeliverDatabase.getDb().rawQuery(sql, new String[]{groupId, App.getLoginUserId()});
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            result = (count != 0);
        }

        return result;
    }

    public static long insertGroup(GroupInfo circle) {
        ContentValues values = toValues(circle);
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return DeliverDatabase.getDb().insert("circle", null, values);
    }

    public static int updateGroup(GroupInfo circle) {
        ContentValues values = toValues(circle);
        String whereClause = "groupid=? and userid=?";
        String[] whereArgs = new String[]{circle.getGroupId(), App.getLoginUserId()};
        // Returns the number of rows changed, which is 0 when no row matches this group for the
        // current user.
        return DeliverDatabase.getDb().update("circle", values, whereClause, whereArgs);
    }

    public static void saveAll(List<GroupInfo> circleInfos) {
        for (GroupInfo info : circleInfos) {
            // An exception from one item is dropped and the loop continues with the next one. A
            // null list still throws before the loop starts.
            try {
                saveGroup(info);
            } catch (Exception e) {
            }
        }
    }

    public static ArrayList<GroupInfo> loadAll(int pageNum) {
        String sql = "select * from circle where userid = ?";

        // Returns every circle of the current user in one list, with no limit applied.
        Cursor cursor = DeliverDatabase.getDb().rawQuery(sql,
                new String[]{App.getLoginUserId()});

        ArrayList<GroupInfo> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }
        cursor.close();

        return result;
    }

    public static String getMaxUpdateTime() {
        String sql = "select Max(updateTime) from circle where userid = ?";
        Cursor cursor = DeliverDatabase.getDb().rawQuery(sql, new String[]{App.getLoginUserId()});
        String result = null;
        // MAX over no rows yields a single NULL row. That NULL and a missing row both end up as
        // "", so callers never receive null.
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        if (result == null) {
            result = "";
        }
        cursor.close();
        return result;
    }

    public static GroupInfo fromCursor(Cursor cursor) {
        GroupInfo circle = new GroupInfo();

        circle.setGroupId(cursor.getString(cursor.getColumnIndex("groupid")));
        circle.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
        circle.setOwner(cursor.getString(cursor.getColumnIndex("groupOwner")));
        circle.setCreationDate(cursor.getString(cursor.getColumnIndex("createtime")));
        circle.setSlogan(cursor.getString(cursor.getColumnIndex("groupSlogan")));
        circle.setUserCount(cursor.getInt(cursor.getColumnIndex("userCount")));
        circle.setGroupType(cursor.getInt(cursor.getColumnIndex("groupType")));
        circle.setIcon(cursor.getString(cursor.getColumnIndex("groupIcon")));
        circle.setClassify(cursor.getString(cursor.getColumnIndex("groupClassify")));
        circle.setLabel(cursor.getString(cursor.getColumnIndex("groupLabel")));
        circle.setPlace(cursor.getString(cursor.getColumnIndex("groupPlace")));
        circle.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
        circle.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
        circle.setIsHot(cursor.getString(cursor.getColumnIndex("isHot")));
        circle.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));

        // Status is not a stored column. It is recomputed from the chat message table for each
        // row, so loadAll issues one extra query per circle.
        circle.setStatus(ChatMessageDao.countUnreadByGroup(circle.getGroupId()));
        return circle;
    }

    public static ContentValues toValues(GroupInfo circle) {
        ContentValues values = new ContentValues();

        values.put("groupid", circle.getGroupId());
        // The owner id is always the logged-in user, whatever user the GroupInfo came from.
        values.put("userid", App.getLoginUserId());
        values.put("groupName", circle.getGroupName());
        values.put("groupOwner", circle.getOwner());
        values.put("createtime", circle.getCreationDate());
        values.put("groupSlogan", circle.getSlogan());
        values.put("userCount", circle.getUserCount());
        values.put("groupType", circle.getGroupType());
        values.put("groupIcon", circle.getGroupIcon());
        values.put("groupClassify", circle.getClassify());
        values.put("groupLabel", circle.getLabel());
        values.put("groupPlace", circle.getPlace());
        values.put("lat", circle.getLat());
        values.put("lng", circle.getLng());
        values.put("isHot", circle.getIsHot());
        values.put("updateTime", circle.getUpdateTime());
        return values;
    }

    public static void deleteGroup(String groupId) {
        String whereClause = "userid=? and groupid=?";
        DeliverDatabase.getDb().delete("circle",
                whereClause, new String[]{App.getLoginUserId(), groupId});
    }

    public static GroupInfo loadGroup(String gid) {
        // Unlike exists and loadAll, this lookup ignores the user id. When several users hold the
        // same group, it returns the first matching row, and it returns null when none exists.
        String sql = "select * from circle where groupid = ?";
        Cursor cursor = DeliverDatabase.getDb().rawQuery(sql,
                new String[]{gid});
        GroupInfo result = null;
        if (cursor.moveToNext()) {
            result = fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    public static void clearAll() {
        // Passing a null where clause deletes the rows of every user, not only the current one.
        DeliverDatabase.getDb().delete("circle", null, new String[0]);
    }

    public static void addUserCount(int offset, String groupId) {
        // Read-modify-write of the stored count. For example, a stored 5 with offset -1 becomes 4.
        // Nothing happens when the group has no row. The update is keyed only on groupid, so it
        // changes that group's rows for every user.
        String sql = "select userCount from circle where groupid = ?";
        Cursor cursor = DeliverDatabase.getDb().rawQuery(sql, new String[]{groupId});
        if (cursor.moveToNext()) {
            int userCount = cursor.getInt(0);
            userCount += offset;
            sql = "update circle set userCount = ? where groupid = ?";
            DeliverDatabase.getDb().execSQL(sql, new String[]{String.valueOf(userCount), groupId});
            LogHelper.pp(groupId, "人数改变：" + userCount);
        }
        cursor.close();
    }
}
