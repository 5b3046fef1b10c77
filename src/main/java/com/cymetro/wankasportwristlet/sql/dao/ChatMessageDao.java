/*
 * Persists ChatMessage objects in the chatMessages table. Every query is filtered on the logged-in
 * userid except deleteByGroup. save performs an upsert: it checks exists and then calls update or
 * insert. Reads split on from_type: findByGroup and both unread counts leave out from_type 2,
 * while findLatestReceived and findReceivedByGroup return only from_type 2, newest first. Read and
 * failed states are changed through single-column updates. countUnreadByGroup also supplies
 * ActivityDao with the unread number for each activity.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

import java.util.ArrayList;

/**
 * Messages are scoped by the logged-in userid and identified by message_id, which is held in
 * getMessageId(). Model fields map to columns under other names, e.g. userId holds fromwho, so
 * fromCursor and toContentValues must stay paired.
 */
public class ChatMessageDao {

    /**
     * IS NOT 2 also keeps rows whose from_type is NULL, which != would drop. There is no ORDER BY,
     * so the list order is whatever SQLite returns.
     */
    public static ArrayList<ChatMessage> findByGroup(String groupId) {
        Cursor cursor = DeliverDatabase.getDb().rawQuery(
                "select * from chatMessages where userid = ? and groupId = ? and from_type is not 2",
                new String[]{App.getLoginUserId(),groupId});
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        while (cursor.moveToNext()) {
            chatMessages.add(fromCursor(cursor));
        }
        cursor.close();
        return chatMessages;
    }

    /**
     * The existence check and the write are two separate statements, with no transaction around
     * them. A null message id makes exists return false, so such a message is always inserted.
     */
    public static void save(ChatMessage chatMessage) {
        if (exists(chatMessage.getMessageId())) {
            update(chatMessage);
        } else {
            insert(chatMessage);
        }
    }

    /**
     * 插入数据
     */
    public static void insert(ChatMessage chatMessage) {
        ContentValues cv = toContentValues(chatMessage);
        // insert returns -1 on failure, and that result is dropped here.
        DeliverDatabase.getDb().insert("chatMessages", null, cv);
    }

    /**
     * 更新消息
     */
    public static void update(ChatMessage chatMessage) {
        ContentValues cv = toContentValues(chatMessage);
        // All columns are rewritten from the model, including userid from the current login. The
        // match is on this account's row with the same message_id.
        DeliverDatabase.getDb().update("chatMessages", cv, "userid = ? and message_id = ?", new String[]{App.getLoginUserId(), chatMessage.getMessageId()});
    }

    public static boolean exists(String messageId) {
        boolean result = false;
        // A null id returns false without querying at all.
        if (messageId != null) {
            Cursor cursor = DeliverDatabase.getDb().rawQuery("select count(*) from chatMessages where" +
                    " message_id=? and userid=?", new String[]{messageId, App.getLoginUserId()});
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            result = count != 0;
        }
        return result;
    }

    /**
     * 修改指定消息的状态为：发送失败
     *
     * @param msgid 消息id
     */
    public static void markFailed(String msgid) {
        ContentValues cv = new ContentValues();
        cv.put("is_success", 2);//发送失败
        // If no row for this account has that id, nothing changes.
        DeliverDatabase.getDb().update("chatMessages", cv, "userid = ? and message_id = ?", new String[]{App.getLoginUserId(), msgid});
    }

    /**
     * 修改所有消息的状态为已读
     */
    public static void markListRead(ArrayList<ChatMessage> datas) {
        for (ChatMessage chatMessage : datas) {
            // Messages already at read state 1 are skipped. The others get one update each by
            // message_id.
            if (chatMessage.getReadState() != 1) {
                markRead(chatMessage.getMessageId());
            }
        }
    }

    /**
     * 修改指定消息的状态为已读
     */
    public static void markRead(String messageId) {
        ContentValues cv = new ContentValues();
        cv.put("isread", 1);//已读
        DeliverDatabase.getDb().update("chatMessages", cv, "userid = ? and message_id = ?", new String[]{App.getLoginUserId(), messageId});
    }

    public static ChatMessage findLatestReceived(String groupId) {
         // Ordered by time descending, so the first row is the newest. time is written from a
         // String getter; if it is stored as text, the order is character order rather than
         // numeric order.
         Cursor cursor = DeliverDatabase.getDb().rawQuery(
                "select * from chatMessages where userid = ? and groupId = ? and from_type = 2 Order By time Desc",
                new String[]{App.getLoginUserId(),groupId});

        ChatMessage message = null;
        if (cursor.moveToNext()) {
            message = fromCursor(cursor);
        }
        cursor.close();
        return message;
    }

    public static ArrayList<ChatMessage> findReceivedByGroup(String groupId) {
        // The query is the same as in findLatestReceived, but it returns every matching row
        // instead of only the first.
        Cursor cursor = DeliverDatabase.getDb().rawQuery(
                "select * from chatMessages where userid = ? and groupId = ? and from_type = 2 Order By time Desc",
                new String[]{App.getLoginUserId(),groupId});
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        while (cursor.moveToNext()) {
            chatMessages.add(fromCursor(cursor));
        }
        cursor.close();
        return chatMessages;
    }

    /**
     * 查询指定的未读消息为多少
     */
    public static int countUnreadByDestType(int destType) {
        // destType and desttype name the same column, because SQLite identifiers are not
        // case-sensitive. Only rows with isread 0 and from_type other than 2 are counted, and a
        // missing group gives 0.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select count(*) from " +
                        "chatMessages where" +
                        " userid = ? and destType = ? and isread = ? and from_type is not ?",
                new String[]{App.getLoginUserId(), "" + destType, "0", "2"});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    public static void deleteByGroup(String groupId) {
        // No userid filter is applied here, so messages in that group are removed for every stored
        // account.
        DeliverDatabase.getDb().delete("chatMessages", "groupId=?",new String[]{groupId});
    }

    /**
     * This is called from ActivityDao.fromCursor with an activity uid, applying the same unread
     * rules as countUnreadByDestType.
     */
    public static int countUnreadByGroup(String groupId) {

        Cursor cursor = DeliverDatabase.getDb().rawQuery("select count(*) from " +
                        "chatMessages where" +
                        " userid = ? and groupId = ? and isread = ? and from_type is not ?",
                new String[]{App.getLoginUserId(), groupId, "0", "2"});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Column names differ from field names: userId comes from fromwho, sendTime from time,
     * contentType from chatmsgtype and thumbnailUrl from bitmappath.
     */
    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
        chatMessage.setUserId(cursor.getString(cursor.getColumnIndex("fromwho")));
        chatMessage.setToWho(cursor.getString(cursor.getColumnIndex("towho")));
        chatMessage.setContent(cursor.getString(cursor.getColumnIndex("content")));
        chatMessage.setSendTime(cursor.getString(cursor.getColumnIndex("time")));
        chatMessage.setFromType(cursor.getInt(cursor.getColumnIndex("from_type")));
        chatMessage.setSendState(cursor.getInt(cursor.getColumnIndex("is_success")));
        chatMessage.setReadState(cursor.getInt(cursor.getColumnIndex("isread")));
        chatMessage.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
        chatMessage.setContentType(cursor.getInt(cursor.getColumnIndex("chatmsgtype")));
        chatMessage.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("bitmappath")));
        // A stored isplaying of 1 is read as playing true, as toContentValues stores it.
        chatMessage.setPlaying(cursor.getInt(cursor.getColumnIndex("isplaying")) == 1);
        chatMessage.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        chatMessage.setDestType(cursor.getInt(cursor.getColumnIndex("desttype")));
        return chatMessage;
    }

    public static ContentValues toContentValues(ChatMessage chatMessage) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", chatMessage.getMessageId());
        cv.put("fromwho", chatMessage.getUserId());
        cv.put("towho", chatMessage.getToWho());
        cv.put("content", chatMessage.getContent());
        cv.put("time", chatMessage.getSendTime());
        cv.put("from_type", chatMessage.getFromType());
        cv.put("is_success", chatMessage.getSendState());//是否发送成功，2 发送失败
        cv.put("isread", chatMessage.getReadState());//是否已读 1已读 0未读
        cv.put("groupId", chatMessage.getGroupId());
        cv.put("chatmsgtype", chatMessage.getContentType());//聊天消息内容类型
        cv.put("bitmappath", chatMessage.getThumbnailUrl());//图片路径
        // The boolean is bound by Android as 1 or 0, which fromCursor turns back into true only
        // for 1.
        cv.put("isplaying", chatMessage.isPlaying());
        // Ownership is taken from the login at write time, so a message saved under one account is
        // invisible to the others.
        cv.put("userid", App.getLoginUserId());//登录用户id
        cv.put("icon", chatMessage.getIcon());//头像图标
        cv.put("desttype", chatMessage.getDestType());
        return cv;
    }
}
