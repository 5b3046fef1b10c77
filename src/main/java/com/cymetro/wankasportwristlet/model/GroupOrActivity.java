/*
 * Common base for group and activity objects. Each accessor checks whether this instance is a
 * GroupInfo; if it is not, the accessor casts it to CircleActivity and forwards the call to the
 * matching subclass method. An instance of neither type throws ClassCastException on any non-group
 * branch. The class also routes saving to CircleHelper or ActivityDao, and decides edit and delete
 * rights from the logged-in user id or the activity role.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

import java.io.Serializable;

public class GroupOrActivity implements Serializable {

    public String getName() {
        return isGroup() ? ((GroupInfo) this).getGroupName() : ((CircleActivity) this).getTitle();
    }

    public String getContent() {
        return isGroup() ? ((GroupInfo) this).getSlogan() : ((CircleActivity) this).getContent();
    }

    public String getId() {
        return isGroup() ? ((GroupInfo) this).getGroupId() : ((CircleActivity) this).getUid();
    }

    public int getUserCount() {
        return isGroup() ? ((GroupInfo) this).getUserCount() : ((CircleActivity) this).getUserCount();
    }

    public void setUserCount(int userCount) {
        if (isGroup()) {
            ((GroupInfo) this).setUserCount(userCount);
        } else {
            ((CircleActivity) this).setUserCount(userCount);
        }

    }

    public void save() {
        // Groups are written through CircleHelper.updateGroup; anything else is cast and passed to
        // ActivityDao.save.
        if (isGroup()) {
            CircleHelper.updateGroup(((GroupInfo) this));
        } else {
            ActivityDao.save(((CircleActivity) this));
        }
    }

    public int getTypeCode() {
        // Returns 4 for a group and 7 for an activity; getTypeName gives the matching text label.
        return isGroup() ? 4 : 7;
    }

    public String getTypeName() {
        return isGroup() ? "group" : "activity";
    }

    /**
     * 圈子和活动不一样
     */
    public String getIcon() {
        return isGroup() ? ((GroupInfo) this).getGroupIcon() : ((CircleActivity) this).getActivityIcon();
    }

    public boolean isGroup() {
        return this instanceof GroupInfo;
    }

    /**
     * 圈子是否有权限发布、 活动是否有权限修改
     */
    public boolean hasPermission() {
        // For a group, the right comes from a relation-store lookup of this id and the logged-in
        // user. For an activity, it is any role among 1, 2 and 3.
        if (isGroup()) {
            return UserRelationStore.hasRelationOfTypes(getId(), App.getLoginUserId());
        } else {
            // ==1|==2|==3
            return ((CircleActivity) this).getRole() == 1 || ((CircleActivity) this).getRole() == 2 || ((CircleActivity) this).getRole() == 3;
        }
    }

    /**
     * 圈子或者活动的拥有者 是否有删除圈子或者活动的权限
     */
    public boolean isOwner() {
        // A group owner is found by comparing the login user id with the group's owner, so a null
        // login id would throw here. An activity counts as owned only at role 1, which is also one
        // of the roles hasPermission accepts.
        if (this instanceof GroupInfo) {
            GroupInfo gi = (GroupInfo) this;
            return App.getLoginUserId().equals(gi.getOwner());
        } else {
            CircleActivity ca = (CircleActivity) this;
            return ca.getRole() == 1;
        }
    }

}
