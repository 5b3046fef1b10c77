/*
 * Holds one group's details: server uid, name, owner, signature, icon, an update count, creation
 * and last-update times, and the id of the logged-in user it belongs to. It can be filled field by
 * field, through the full constructor, or from a JSONObject. The JSON constructor reads each key
 * and parses both timestamps with the same millisecond pattern.
 */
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
    private Integer updateN;
    private Date createTime;
    private String signature;
    private String icon;

    public GroupInfo() {
    }

    /**
     * Sets all ten fields, id and lastUpdateTime included.
     */
    public GroupInfo(Long id, String userId, Integer uid, String name, String owner, Integer updateN, Date createTime, String signature, String icon, Date lastUpdateTime) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.name = name;
        this.owner = owner;
        this.updateN = updateN;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Integer getUpdateN() {
        return updateN;
    }

    public void setUpdateN(Integer updateN) {
        this.updateN = updateN;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Declared after the accessors, which has no effect on behaviour; both non-empty constructors
     * set it.
     */
    private Date lastUpdateTime;

    /**
     * Any missing or unconvertible key makes getString or getInt throw JSONException, and the
     * object is not built. id stays null, userId comes from the current login rather than from the
     * JSON, and the "n" key fills updateN.
     */
    public GroupInfo(JSONObject object) throws JSONException {
        createTime = DateUtils.parseDate(object.getString("create_time"),"yyyy-MM-dd HH:mm:ss.SSS");
        icon = object.getString("icon");
        lastUpdateTime = DateUtils.parseDate(object.getString("last_update_time"),"yyyy-MM-dd HH:mm:ss.SSS");
        updateN = object.getInt("n");
        name = object.getString("name");
        owner = object.getString("owner");
        signature = object.getString("signature");
        uid = object.getInt("uid");
        userId = App.getLoginUserId();
    }
}
