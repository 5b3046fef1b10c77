/*
 * Holds one chat message as mutable fields: sender and receiver ids, text, send time as a string,
 * source type, send and read states, group and message ids, plus playing and pinned flags. Every
 * field is a String, an int or a boolean, so the whole object can go through Java serialization.
 * The only method that derives a value is getSendTimeMillis, which turns the stored send-time
 * string into a long through DateUtils.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.util.DateUtils;

import java.io.Serializable;

/**
 * A chat message. destType, icon, contentType, thumbnailUrl and the flags are set only through setters.
 */
public class ChatMessage implements Serializable {

    int destType;
    String icon;

    int contentType;

    String userId;//用户id
    String toWho;//接收者

    String content;//消息内容
    String thumbnailUrl;//缩略图地址

    String sendTime;//发送时间
    int fromType;//来源类型

    /**
     * sendState and readState are plain ints. No codes are defined in this class, so their meaning
     * comes from the code that sets them.
     */
    int sendState;

    int readState;//已读状态

    /**
     * Both flags start false on every construction path. playing changes only through setPlaying.
     */
    boolean playing = false;
    boolean pinned = false;

    String groupId;
    String messageId;

    /**
     * Leaves every reference null and every number 0, for code that fills the object through
     * setters.
     */
    public ChatMessage() {
    }

    /**
     * Leaves thumbnailUrl, icon, destType and contentType at null or 0 and both flags false.
     */
    public ChatMessage(String userId, String toWho, String content,
                       String sendTime, int fromType, int sendState, int readState,
                       String groupId, String messageId) {
        super();
        this.userId = userId;
        this.toWho = toWho;
        this.content = content;
        this.sendTime = sendTime;
        this.fromType = fromType;
        this.sendState = sendState;
        this.readState = readState;
        this.groupId = groupId;
        this.messageId = messageId;
    }


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToWho() {
        return toWho;
    }

    public void setToWho(String toWho) {
        this.toWho = toWho;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public long getSendTimeMillis() {
        // Parses sendTime with a fixed pattern of year-month-day, 24-hour time and three-digit
        // milliseconds. A string stored without the millisecond part therefore does not match, and
        // how that mismatch is reported depends on DateUtils.parseMillis.
        return DateUtils.parseMillis(getSendTime(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getDestType() {
        return destType;
    }

    public void setDestType(int destType) {
        this.destType = destType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
