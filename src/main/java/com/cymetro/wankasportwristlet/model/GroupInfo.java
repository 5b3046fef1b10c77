package com.cymetro.wankasportwristlet.model;

import android.annotation.SuppressLint;

import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.view.SearchView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group (circle) parsed from server JSON. Identity is groupId only, and the natural order puts
 * the newest creationDate first.
 */
public class GroupInfo extends GroupOrActivity implements Serializable, SearchView.Searchable, Comparable {

    /**
     * Selection state for the UI. It is not read from JSON and plays no part in equality.
     */
    private boolean selected = false;

    private String groupId;// 群id
    private String groupName;// 圈子名称
    private String owner;// 圈子拥有者
    private String creationDate;// 创建日期
    private String slogan;// 圈子口号
    private int userCount;// 圈子里用户数量
    private int groupType;// 圈子公开私有
    private String icon;// 圈子图标
    private String classify;// 分类标签
    private String label;// 个人标签
    private String place;// 地点
    private double lat;// 纬度
    private double lng;// 经度
    private String isHot;// 是否热门
    private String updateTime;// 最后一次修改时间
    private int status;// 未读消息数

    public GroupInfo() {
    }

    /**
     * The server keys carry a "group" prefix. A missing key throws JSONException, which is caught,
     * so the fields after it keep their defaults.
     */
    public GroupInfo(JSONObject json) {
        try {
            groupId = json.getString("groupId");
            groupName = json.getString("groupName");
            owner = json.getString("groupOwner");
            creationDate = json.getString("groupCreationDate");
            slogan = json.getString("groupSlogan");
            userCount = json.getInt("userCount");
            groupType = json.getInt("groupType");
            icon = json.getString("groupIcon");
            classify = json.getString("groupClassify");
            label = json.getString("groupLabel");
            place = json.getString("groupPlace");
            lat = json.getDouble("lat");
            lng = json.getDouble("lng");
            isHot = json.getString("isHot");
            updateTime = json.getString("updateTime");
            // status holds the local unread-message count for groupId, not a JSON field, so it
            // must come after groupId is assigned.
            status = ChatMessageDao.countUnreadByGroup(groupId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroupIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    @Override
    public int getUserCount() {
        return userCount;
    }

    @Override
    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getIsHot() {
        return isHot;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static ArrayList<GroupInfo> fromJsonArray(JSONArray ja) {
        ArrayList<GroupInfo> a = new ArrayList<GroupInfo>();
        for (int i = 0; i < ja.length(); i++) {
            try {
                JSONObject json = ja.getJSONObject(i);
                // A groupStatus of 3 ends the whole loop, so that element and every element after
                // it are left out. An element without groupStatus throws and is skipped on its
                // own.
                if (json.getInt("groupStatus") == 3) {
                    break;
                }
                a.add(new GroupInfo(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return a;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality use groupId alone; name, counts and selection are ignored.
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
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
        GroupInfo other = (GroupInfo) obj;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!groupId.equals(other.groupId))
            return false;
        return true;
    }

    @Override
    public boolean matches(String s) {
        // The keyword is checked against groupId, groupName, slogan and label; place and classify
        // are not searched.
        return SearchView.matchKeyword(s, groupId, groupName, slogan, label);
    }

    @Override
    public int compareTo(Object obj) {
        return compareByTime((GroupInfo) obj);
    }

    /**
     * 按创建时间倒序比较，时间相同时按名称比较
     */
    @SuppressLint("SimpleDateFormat")
    public int compareByTime(GroupInfo gi) {
        // Starts at -1, so -1 is returned if parsing throws, or if the dates tie and the other
        // name is null or empty.
        int res = -1;

        try {
            long time = DateUtils.parseMillis(this.getCreationDate());
            long t = DateUtils.parseMillis(gi.getCreationDate());

            // A later creationDate sorts first: 10:00 against 09:00 gives -1, so newer groups
            // lead.
            if (time > t) {
                res = -1;
            } else if (time < t) {
                res = 1;
            } else {
                // Only on equal dates does groupName break the tie, by String.compareTo.
                if (gi.getGroupName() != null && !"".equals(gi.getGroupName()))
                    res = this.getGroupName().compareTo(gi.getGroupName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

}
