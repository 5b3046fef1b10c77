/*
 * Keeps SocialMessage objects in the systemNotice table. save never adds a second row for a
 * non-null msgid, because it counts rows with that msgid and then updates or inserts. It catches
 * any exception, so callers never see a failed write. Lists, counts and markAllRead cover only
 * rows whose username is App.getLoginUserId(), while the msgid lookups and updateSpare do not
 * filter by user. toContentValues and fromCursor must stay in step, because isRead carries the
 * message status and spare carries its process result.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SocialMessage;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

import java.util.ArrayList;

public class SystemNoticeDao {
    /**
     * A null id returns false without querying, so save inserts a new row every time for a message
     * without an id.
     */
    public static boolean existsByMsgId(String msgId) {
        boolean ret = false;
        if(msgId != null) {
            SQLiteDatabase db = DeliverDatabase.getDb();
            Cursor c = db.rawQuery(
                    "select count(*) from systemNotice where msgid=?", new String[]{msgId});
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
     * A null message is skipped by save and a failing one is only printed, so the loop reaches the
     * end of the list. A null list throws NullPointerException.
     */
    public static void saveAll(ArrayList<SocialMessage> messages) {
        for(SocialMessage msg : messages) {
            SystemNoticeDao.save(msg);
        }
    }

    /**
     * Sets isRead to 1 on every row of the current user, so countUnread counts 0 until a new
     * unread row is saved.
     */
    public static void markAllRead() {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        long rowid = db.update("systemNotice", values, "username = ?",
                new String []{App.getLoginUserId()});
    }

    /**
     * Exceptions from the lookup or the write are printed and swallowed.
     */
    public static void save(SocialMessage socialMessage)
    {
        if(socialMessage != null){
            try {
                if(existsByMsgId(socialMessage.getMessageId()))
                    update(socialMessage);
                else
                    insert(socialMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, and the result
     * is dropped here.
     */
    private static void insert(SocialMessage socialMessage) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = toContentValues(socialMessage);
        db.insert("systemNotice",null, values);
    }

    /**
     * Uses only the message's createUsername. Every type 1 row with that creator gets spare set to
     * factor, across all users' rows, and the number of changed rows is logged.
     */
    public static void updateSpare(SocialMessage socialMessage, String factor) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = new ContentValues();
        values.put("spare", factor);
        long rowid = db.update("systemNotice", values, " type = 1 and createUsername = ?",
                new String []{socialMessage.getCreateUsername()});
        Log.d("rd62","rowid = " + rowid);
    }

    /**
     * Rewrites every mapped column on rows with this msgid and returns how many rows changed,
     * which is 0 when none match.
     */
    public static long update(SocialMessage socialMessage) {
        SQLiteDatabase db = DeliverDatabase.getDb();
        ContentValues values = toContentValues(socialMessage);
        long rowid = db.update("systemNotice",values,"msgid=?", new String []{socialMessage.getMessageId()});
        return rowid;
    }

    public static ArrayList<SocialMessage> findAll() {
        ArrayList<SocialMessage> ret = new ArrayList<SocialMessage>();
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery("select * from systemNotice where username = ?", new String []{App.getLoginUserId()});
        while(c.moveToNext())
        {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static int countAll(){
        int count = 0 ;
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery("select count(*) from systemNotice where username = ? ", new String []{App.getLoginUserId()});
        if(c.moveToNext())
        {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * isRead is bound as the text "0", and rows whose isRead is NULL are not counted.
     */
    public static int countUnread() {
        int count = 0 ;
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery("select count(*) from systemNotice where username = ? and isRead = ?", new String []{App.getLoginUserId(), "0"});
        if(c.moveToNext())
        {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * Looks up by msgid for any user and returns the first row, or null when none matches.
     */
    public static SocialMessage findByMsgId(String msgid) {
        SocialMessage ret = null;
        SQLiteDatabase db = DeliverDatabase.getDb();
        Cursor c = db.rawQuery("select * from systemNotice where msgid=?", new String []{msgid});
        if(c.moveToFirst())
        {
            ret = fromCursor(c);
        }
        c.close();
        return ret;
    }

    /**
     * Errors are printed, not thrown, so a failed delete is invisible to the caller. The delete is
     * not limited to the current user.
     */
    public static void deleteByMsgId(String msgId) {
        try {
            SQLiteDatabase db = DeliverDatabase.getDb();
            db.delete("systemNotice","msgid=?", new String []{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * username is taken from the message, not from App.getLoginUserId(). isRead is written from
     * getStatus, and spare from getProcessResult.
     */
    private static ContentValues toContentValues(SocialMessage socialMessage) {
        ContentValues values = new ContentValues();
        values.put("msgid",socialMessage.getMessageId());
        values.put("content", socialMessage.getContent());
        values.put("contentDisplay", socialMessage.getDisplayText());
        values.put("createTime", socialMessage.getCreateTime());
        values.put("createNickname", socialMessage.getCreateNickname());
        values.put("createUsername", socialMessage.getCreateUsername());
        values.put("isRead", socialMessage.getStatus());
        values.put("title", socialMessage.getTitle());
        values.put("type", socialMessage.getType());
        values.put("uid", socialMessage.getUid());
        values.put("username", socialMessage.getUsername());
        values.put("spare", socialMessage.getProcessResult());
        return values;
    }

    /**
     * Reads every column that toContentValues writes. getColumnIndex yields -1 for a column the
     * cursor lacks, so callers pass select * cursors.
     */
    public static SocialMessage fromCursor(Cursor c) {
        SocialMessage socialMessage = new SocialMessage();
        socialMessage.setMessageId(c.getString(c.getColumnIndex("msgid")));
        socialMessage.setContent(c.getString(c.getColumnIndex("content")));
        socialMessage.setDisplayText(c.getString(c.getColumnIndex("contentDisplay")));
        socialMessage.setCreateNickname(c.getString(c.getColumnIndex("createNickname")));
        socialMessage.setCreateTime(c.getString(c.getColumnIndex("createTime")));
        socialMessage.setCreateUsername(c.getString(c.getColumnIndex("createUsername")));
        socialMessage.setStatus(c.getInt(c.getColumnIndex("isRead")));
        socialMessage.setTitle(c.getString(c.getColumnIndex("title")));
        socialMessage.setType(c.getInt(c.getColumnIndex("type")));
        socialMessage.setUid(c.getString(c.getColumnIndex("uid")));
        socialMessage.setUsername(c.getString(c.getColumnIndex("username")));
        socialMessage.setProcessResult(c.getString(c.getColumnIndex("spare")));
        return socialMessage;
    }
}
