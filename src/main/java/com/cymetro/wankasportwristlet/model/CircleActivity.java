package com.cymetro.wankasportwristlet.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.view.SearchView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity parsed from server JSON. Identity is uid only, and the natural order puts the newest
 * createTime first.
 */
public class CircleActivity extends GroupOrActivity implements Serializable, SearchView.Searchable, Comparable {

    private String uid;// 活动表id
    private String groupId;// 活动id
    private String username;//用户id
    private String createTime;//创建时间
    private String title;// 活动标题
    private String content;// 活动内容
    private String startTime;// 开始日期
    private String endTime;// 结束日期
    private String icon;// 活动图标
    private String place;// 地点
    private int status;// 活动状态
    private String isHot;// 是否热门
    private int userCount;// 活动人数

    private String updateTime;// 活动修改时间
    private int role;// 用户角色
    private int unreadNum;// 未读数量

    public CircleActivity() {
    }

    /**
     * A missing key throws JSONException, which is caught here, so every field after the failing
     * key keeps its default (null or 0).
     */
    public CircleActivity(JSONObject ja) {
        try {
            uid = ja.getString("uid");
            groupId = ja.getString("groupId");
            username = ja.getString("username");
            createTime = ja.getString("createTime");
            title = ja.getString("title");
            content = ja.getString("content");
            startTime = ja.getString("startTime");
            endTime = ja.getString("endTime");
            icon = ja.getString("icon");
            place = ja.getString("place");
            status = ja.getInt("status");
            isHot = ja.getString("isHot");
            userCount = ja.getInt("userCount");
            // The unread count comes from the local message store keyed by uid, not from the JSON,
            // so uid must already be assigned.
            unreadNum = ChatMessageDao.countUnreadByGroup(uid);

            // An empty isCreator gives role 0; otherwise it is read as an int. GroupOrActivity
            // treats 1 as owner and 1 to 3 as allowed to modify.
            String r = ja.getString("isCreator");
            role = TextUtils.isEmpty(r) ? 0 : ja.getInt("isCreator");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean matches(String s) {
        // The keyword is checked against groupId, username, title, content and place; uid is not
        // searched.
        return SearchView.matchKeyword(s, groupId, username, title, content, place);
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getActivityIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIsHot() {
        return isHot;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    @Override
    public int getUserCount() {
        return userCount;
    }

    @Override
    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(int unreadNum) {
        this.unreadNum = unreadNum;
    }

    /**
     * Hash and equality use uid alone, so two records with the same uid are equal even if every
     * other field differs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CircleActivity other = (CircleActivity) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    /**
     * 按创建时间倒序比较，时间相同时按名称比较
     */
    @SuppressLint("SimpleDateFormat")
    public int compareByTime(CircleActivity ca) {
        // Starts at -1, so -1 is returned if parsing throws, or if the times tie and the other
        // name is null or empty.
        int res = -1;

        try {
            long time = DateUtils.parseMillis(this.getCreateTime());
            long t = DateUtils.parseMillis(ca.getCreateTime());

            // A later createTime sorts first: 10:00 against 09:00 gives -1, so newer activities
            // lead.
            if (time > t) {
                res = -1;
            } else if (time < t) {
                res = 1;
            } else {
                // Only on equal times does getName (the title here) break the tie, by
                // String.compareTo.
                if (ca.getName() != null && !"".equals(ca.getName()))
                    res = this.getName().compareTo(ca.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    @Override
    public int compareTo(Object obj) {
        // Casts without a check, so comparing with anything that is not a CircleActivity throws
        // ClassCastException.
        return compareByTime((CircleActivity) obj);
    }

    @Override
    public String toString() {
        return "ActivityForCircle{" +
                "uid='" + uid + '\'' +
                ", groupId='" + groupId + '\'' +
                ", userId='" + username + '\'' +
                ", createTime='" + createTime + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", icon='" + icon + '\'' +
                ", place='" + place + '\'' +
                ", status=" + status +
                ", isHot='" + isHot + '\'' +
                ", userCount=" + userCount +
                ", updateTime='" + updateTime + '\'' +
                ", role=" + role +
                ", unreadNum=" + unreadNum +
                '}';
    }

    /**
     * Elements that are not JSON objects are skipped. An empty array gives an empty list, never
     * null.
     */
    public static ArrayList<CircleActivity> fromJsonArray(JSONArray ja) {
        ArrayList<CircleActivity> a = new ArrayList<CircleActivity>();
        for (int i = 0; i < ja.length(); i++) {
            try {
                JSONObject json = ja.getJSONObject(i);
                a.add(new CircleActivity(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return a;
    }

}
