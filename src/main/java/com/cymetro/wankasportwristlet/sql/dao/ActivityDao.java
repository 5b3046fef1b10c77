/*
 * Maps CircleActivity objects to and from rows of the activityforcicle table. toContentValues and
 * fromCursor must stay paired column for column. save and saveAll write rows through replace. The
 * finders, deleteByUid and updateUserCount work on one activity at a time, picked by its uid.
 * fromCursor also asks ChatMessageDao for the activity's unread count, using the activity uid as
 * the chat groupId, so each loaded activity costs one extra count query on chatMessages.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.List;

/**
 * Rows in activityforcicle are kept per logged-in account: every query filters on App.getLoginUserId()
 * and every write stores it as userId.
 */
public class ActivityDao {

    /**
     * replace inserts the row, and if a unique constraint on the table conflicts, it first removes
     * the conflicting row. Without such a constraint, saving the same activity twice adds a second
     * row. The "userId" argument is only the null-column hack, and it is never needed because
     * toContentValues always fills every column.
     */
    public static void save(CircleActivity circleActivity) {

        //修改
        DeliverDatabase.getDb().replace("activityforcicle", "userId", toContentValues(circleActivity));

    }

    /**
     * Each item is a separate replace with no enclosing transaction. An empty list does nothing,
     * and a null list throws NullPointerException.
     */
    public static void saveAll(List<CircleActivity> circleActivities) {
        for (CircleActivity circleActivity : circleActivities) {
            save(circleActivity);
        }
    }

    /**
     * Returns the number of rows removed, so 0 when no row for this account has that uid.
     */
    public static long deleteByUid(String activityUid) {
        return DeliverDatabase.getDb().delete("activityforcicle", "uid = ? and userId = ?", new String[]{activityUid, App.getLoginUserId()});
    }

    public static CircleActivity findByUid(String activityUid) {

        Cursor cursor = DeliverDatabase.getDb().rawQuery("select * from activityforcicle where uid = ? and userId = ?", new String[]{activityUid, App.getLoginUserId()});
        CircleActivity circleActivity = null;
        // Only the first matching row is read, and the result is null when none matches.
        if (cursor.moveToNext()) {
            circleActivity = fromCursor(cursor);
        }
        cursor.close();

        return circleActivity;
    }

    /**
     * 查询自己管理的活动
     */
    public static CircleActivity findManagedByUid(String activityId) {

        // Only roles 1, 2 and 3 count as managed. A row for this uid with any other role gives
        // null, just as a missing row does.
        Cursor cursor = DeliverDatabase.getDb().rawQuery(
                "select * from activityforcicle where userId = ? and uid = ? " +
                        "and (role in (?,?,?))",
                new String[]{
                        App.getLoginUserId(), activityId,
                        "1", "2", "3"});
        CircleActivity circleActivity = null;
        if (cursor.moveToNext()) {
            circleActivity = fromCursor(cursor);
        }
        cursor.close();

        return circleActivity;
    }

    /**
     * The createUserId column goes into username. The unread count is not stored in this table; it
     * is computed fresh from chatMessages on every load.
     */
    public static CircleActivity fromCursor(Cursor cursor) {
        CircleActivity circleActivity = new CircleActivity();
        circleActivity.setUid(cursor.getString(cursor.getColumnIndex("uid")));
        circleActivity.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
        circleActivity.setUsername(cursor.getString(cursor.getColumnIndex("createUserId")));
        circleActivity.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        circleActivity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        circleActivity.setContent(cursor.getString(cursor.getColumnIndex("content")));
        circleActivity.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
        circleActivity.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
        circleActivity.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        circleActivity.setPlace(cursor.getString(cursor.getColumnIndex("place")));
        circleActivity.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        circleActivity.setIsHot(cursor.getString(cursor.getColumnIndex("isHot")));
        circleActivity.setUserCount(cursor.getInt(cursor.getColumnIndex("userCount")));
        circleActivity.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
        circleActivity.setRole(cursor.getInt(cursor.getColumnIndex("role")));
        circleActivity.setUnreadNum(ChatMessageDao.countUnreadByGroup(circleActivity.getUid()));
        return circleActivity;
    }

    /**
     * The icon column is written from getActivityIcon but read back through setIcon. userId is
     * taken from the login at write time, not from the model.
     */
    public static ContentValues toContentValues(CircleActivity circleActivity) {

        ContentValues cv = new ContentValues();
        cv.put("userId", App.getLoginUserId());//用户id
        cv.put("uid", circleActivity.getUid());
        cv.put("groupId", circleActivity.getGroupId());
        cv.put("createUserId", circleActivity.getUsername());
        cv.put("createTime", circleActivity.getCreateTime());
        cv.put("title", circleActivity.getTitle());
        cv.put("content", circleActivity.getContent());
        cv.put("startTime", circleActivity.getStartTime());
        cv.put("endTime", circleActivity.getEndTime());
        cv.put("icon", circleActivity.getActivityIcon());
        cv.put("place", circleActivity.getPlace());
        cv.put("status", circleActivity.getStatus());
        cv.put("isHot", circleActivity.getIsHot());
        cv.put("userCount", circleActivity.getUserCount());
        cv.put("updateTime", circleActivity.getUpdateTime());
        cv.put("role", circleActivity.getRole());
        return cv;
    }

    /**
     * 修改活动参加数
     */
    public static void updateUserCount(int deltaUserCount, String groupId) {

        // This is a read-then-write in two statements, not one atomic update. For example, a
        // stored userCount of 5 with a delta of -1 is written back as 4. The result is not
        // clamped, so 0 with a delta of -1 becomes -1. The groupId argument is matched against the
        // uid column. If no row matches, nothing is written or logged.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select userCount from activityforcicle where uid = ? and userId = ?", new String[]{groupId, App.getLoginUserId()});
        if (cursor.moveToNext()) {
            int newUserCount = cursor.getInt(0) + deltaUserCount;
            DeliverDatabase.getDb().execSQL("update activityforcicle set userCount = ? where uid = ? and userId = ?",
                    new String[]{String.valueOf(newUserCount), groupId, App.getLoginUserId()});
            LogHelper.pp(groupId, "人数改变：" + newUserCount);
        }

        cursor.close();
    }
}
