package com.cymetro.wankasportwristlet.sql.greendao;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo {
    private Long id;
    private String userId;
    private Integer uid;
    private String name;
    private String owner;
    private Integer memberCount;
    private Date createTime;
    private String signature;
    private String icon;

    public GroupInfo() {
    }

    public GroupInfo(Long id, String userId, Integer uid, String name, String owner, Integer memberCount, Date createTime, String signature, String icon, Date lastUpdateTime) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.name = name;
        this.owner = owner;
        this.memberCount = memberCount;
        this.createTime = createTime;
        this.signature = signature;
        this.icon = icon;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getSignature() {
        return signature;
    }

    public String getIcon() {
        return icon;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    private Date lastUpdateTime;

    public GroupInfo(JSONObject object) throws JSONException {
        createTime = DateUtils.parseDate(object.getString("create_time"),"yyyy-MM-dd HH:mm:ss.SSS");
        icon = object.getString("icon");
        lastUpdateTime = DateUtils.parseDate(object.getString("last_update_time"),"yyyy-MM-dd HH:mm:ss.SSS");
        memberCount = object.getInt("n");
        name = object.getString("name");
        owner = object.getString("owner");
        signature = object.getString("signature");
        uid = object.getInt("uid");
        userId = App.getUserId();
    }
}
