/*
 * Models a family group member in two kinds: ProfileMember, type 0, backed by a UserInfo, and
 * RecordMember, type 1, backed by a UserProfile. RecordMember also serves as the fallback for
 * unknown types. Shared fields sit in a GpsPoint entity, and each subclass maps the other getters
 * and setters onto its own target object. create picks the subclass from a type code and parses
 * server JSON. toJson and toMemberPacket turn a member back into JSON or a SendUserInfo packet,
 * and identity is the pair of user type and user id.
 */
package com.cymetro.wankasportwristlet.model;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint;
import com.cymetro.wankasportwristlet.sql.greendao.UserProfile;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a family member. Type, family id, nickname, sync flag and weight range live in the
 * shared GpsPoint entity; the other fields live in the subclass's own target object.
 */
public abstract class FamilyMember {

    /**
     * Stays null after the base constructor when null is passed; ProfileMember's JSON constructor
     * assigns it afterwards.
     */
    protected GpsPoint entity;

    /**
     * Members are equal only when they are the same class with the same user type and user id, so
     * a ProfileMember never equals a RecordMember.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FamilyMember that = (FamilyMember) o;

        if (getUserType() != that.getUserType())
            return false;
        return getUserId() == that.getUserId();

    }

    @Override
    public int hashCode() {
        // Combines type and id as 31*type + id, e.g. type 1 with id 5 gives 36, which stays
        // consistent with equals.
        int result = getUserType();
        result = 31 * result + (getUserId());
        return result;
    }

    /**
     * Type 0 yields a ProfileMember; type 1 and every other value yield a RecordMember, unknown
     * ones after a log line. A JSONException from a missing or mistyped field reaches the caller.
     */
    public static FamilyMember create(int userType, int familyId, JSONObject json) throws JSONException {
        FamilyMember familyMember;
        switch (userType) {
            case 0:
                //profile
                familyMember = new ProfileMember(json, familyId);
                break;
            default:
                LogHelper.pp("未知成员类型，试图当成普通成员处理");
                // unknown types fall through and are handled as ordinary members
            case 1:
                familyMember = new RecordMember(json, familyId);
                break;
        }
        return familyMember;
    }

    /**
     * Writes the member under the server field names using the effective getters, so defaults
     * apply; icon is always the literal ".jpeg", not getIcon(). A JSONException is caught and the
     * object filled so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("birthday", this.getBirthday());
            json.put("gender", this.getGender());
            json.put("height", this.getHeight());
            json.put("icon", ".jpeg");
            json.put("nick", this.getNick());
            json.put("signature", this.getSignature());
            json.put("user_id", this.getUserId());
            json.put("weight", this.getWeight());
            json.put("weight_h", this.getWeightMax());
            json.put("weight_l", this.getWeightMin());
            json.put("user_type", this.getUserType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getNick() {
        // A visitor shows the localized visitor label instead of the stored nickname.
        return this.isVisitor() ? App.getInstance().getString(R.string.visitor) : entity.getNickname();
    }

    /**
     * weightH holds the upper weight limit. A stored value of 0 or less means unset and falls
     * back to weight + 1, e.g. weight 50 gives 51.
     */
    public float getWeightMax() {
        float weightH = entity.getWeightH();
        return weightH <= 0 ? this.getWeight() + 1.0f : weightH;
    }

    public void setWeightMax(float weightMax) {
        entity.setWeightH(weightMax);
    }

    public void setWeightMin(float weightMin) {
        entity.setWeightL(weightMin);
    }

    /**
     * weightL holds the lower weight limit. A stored value of 0 or less falls back to weight -
     * 1, e.g. weight 50 gives 49.
     */
    public float getWeightMin() {
        float weightL = entity.getWeightL();
        return weightL <= 0 ? this.getWeight() - 1.0f : weightL;
    }

    public void setNick(String nickName) {
        this.entity.setNickname(nickName);
    }

    public int getUserType() {
        return entity.getMemberType();
    }

    /**
     * Attaches the entity and reconciles its member type: a null type is filled in with userType,
     * a different type throws RuntimeException. With a null entity nothing is set.
     */
    protected FamilyMember(int userType, GpsPoint entity) {

        if (entity != null) {
            if (entity.getMemberType() == null) {
                entity.setMemberType(userType);
            } else if (!entity.getMemberType().equals(userType)) {
                throw new RuntimeException("FamilyMemberMap的type和当前对象的type不相等：" + entity.getMemberType() + ":" + userType);
            }
            this.entity = entity;
        }
    }

    public GpsPoint getEntity() {
        return entity;
    }

    /**
     * The sync flag is kept in the entity's needObtainHistoryData field.
     */
    public boolean isSynced() {
        return entity.getNeedObtainHistoryData();
    }

    public void setSynced(boolean isSynced) {
        entity.setNeedObtainHistoryData(isSynced);
    }

    @Override
    public String toString() {
        return "类型：" + this.getUserType() + ", 成员id：" + this.getUserId()
                + ", 昵称：" + this.getNick() + ", 家庭id：" + this.getFamilyId()
                + ", " + "体重：" + this.getWeight() + ", 体重上限：" + this.getWeightMax()
                + ", 体重下限：" + this.getWeightMin() + ", " + "生日：" + this.getBirthday()
                + ", 身高：" + this.getHeight() + ", 头像：" + this.getIcon()
                + ", 性别：" + this.getGender() + ", 口号：" + this.getSignature() + ", ";
    }

    /**
     * Age in whole years from getBirthday(); if DateUtils.yearsBetween throws for any reason, it
     * logs and falls back to the same fixed date the subclasses use for an empty birthday.
     */
    public int getAge() {
        int age;
        try {
            age = DateUtils.yearsBetween(getBirthday());
        } catch (Exception e) {
            LogHelper.wBug("获取到生日为空？", getBirthday());
            age = DateUtils.yearsBetween("1991-11-24");
        }
        return age;
    }

    /**
     * Inverse of getAge, through DateUtils.formatYearsAgo.
     */
    public void setAge(int age) {
        setBirthday(DateUtils.formatYearsAgo(age));
    }

    /**
     * A visitor is a record member (type 1) whose user id is 0.
     */
    public boolean isVisitor() {
        return getUserType() == 1 && getUserId() == 0;
    }

    public boolean isCurrentUser() {
        // App.getLoginUserId() is parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        return getUserType() == 0 && getUserId() == Integer.parseInt(App.getLoginUserId());
    }

    /**
     * Built from the effective values, so defaults such as weight 50 and the weight plus or minus
     * 1 limits apply. Gender, age and height are narrowed to byte; a float height goes through int
     * first, so 170.9 becomes 170, and values above 127 come out negative.
     */
    public SendUserInfo toMemberPacket() {
        return new SendUserInfo(isVisitor() ? 1 : 0, getUserType(), "" + getUserId(), getWeightMin(), getWeightMax(),
                16, 0, (byte) getGender(), (byte) getAge(), (byte) getHeight());
    }

    public int getFamilyId() {
        return entity.getFamilyId();
    }

    public abstract void setGender(int gender);

    public abstract void setIcon(String head);

    public abstract void setHeight(float height);

    public abstract void setBirthday(String birthday);

    public abstract String getIcon();

    public abstract void setWeight(float weight);

    public abstract String getBirthday();

    public abstract float getHeight();

    public abstract float getWeight();

    public abstract int getGender();

    public abstract String getSignature();

    public abstract int getUserId();

    /**
     * Returns the subclass's backing object: the UserInfo for a profile member, the UserProfile
     * for a record member.
     */
    public abstract Object getTarget();

    /**
     * Member of type 0 whose personal fields live in a UserInfo.
     */
    public static class ProfileMember extends FamilyMember {
        private UserInfo profile;

        @Override
        public Object getTarget() {
            return this.getProfile();
        }

        public ProfileMember(UserInfo profile, GpsPoint member) {
            super(0, member);
            this.profile = profile;
        }

        /**
         * Builds the entity with type 0, the logged-in user id as owner and the current date, then
         * reuses a stored UserInfo for the user id if one exists. A new UserInfo needs signature,
         * weight, height, gender, birthday and icon, with nickname falling back to a fixed label.
         * An existing one gets those fields overwritten, except nickname, and birthday falls back
         * to today's date in yyyy-MM-dd when absent.
         */
        public ProfileMember(JSONObject json, int familyId) throws JSONException {
            // Passing null skips the base type check, so the entity is created and assigned just
            // below.
            this(null, null);
            int userId = json.getInt("username");
            entity = new GpsPoint(null, App.getLoginUserId(), 0, userId,
                    familyId, new Date(), json.getString("nick_in_group"),
                    (float) json.getDouble("weight_h"), (float) json.getDouble("weight_l"));
            profile = UserInfoDao.findById("" + userId);
            if (profile == null) {
                profile = new UserInfo(json.getString("signature"),
                        (float) json.getDouble("weight"), (int) json.getDouble("height"), json.getInt("gender"),
                        json.has("nickname") ? json.getString("nickname") : "未知", "" + userId,
                        json.getString("birthday"), json.getString("icon"));
            } else {
                profile.setSignature(json.getString("signature"));
                profile.setWeight((float) json.getDouble("weight"));
                profile.setHeight((int) json.getDouble("height"));
                profile.setGender(json.getInt("gender"));
                profile.setBirthDate(json.has("birthday") ? json.getString("birthday") : DateUtils.formatDate(new Date(), "yyyy-MM-dd"));
                profile.setHeadpath(json.getString("icon"));
            }

        }


        @Override
        public int getUserId() {
            // The profile stores the id as a string; a non-numeric value throws
            // NumberFormatException.
            return Integer.valueOf(profile.getUserId());
        }

        @Override
        public String getIcon() {
            return profile.getHeadpath();
        }

        @Override
        public String getBirthday() {
            // A null or empty birth date reads as a fixed default date, which getAge also relies
            // on.
            return TextUtils.isEmpty(profile.getBirthDate()) ? "1991-11-24" : profile.getBirthDate();
        }

        @Override
        public float getHeight() {
            // A height of 0 or less means unset and reads as 170.
            return profile.getHeight() <= 0 ? 170 : profile.getHeight();
        }

        @Override
        public float getWeight() {
            // A weight of 0 or less means unset and reads as 50, which also drives the weight
            // limit fallbacks.
            return (float) (profile.getWeight() <= 0 ? 50 : profile.getWeight());
        }

        @Override
        public int getGender() {
            return profile.getGender();
        }

        @Override
        public String getSignature() {
            return profile.getSignature();
        }

        @Override
        public void setIcon(String head) {
            profile.setHeadpath(head);
        }

        @Override
        public void setBirthday(String birthday) {
            profile.setBirthDate(birthday);
        }

        @Override
        public void setHeight(float height) {
            // UserInfo stores height as int, so the fraction is dropped, e.g. 172.8 becomes 172.
            profile.setHeight((int) height);
        }

        @Override
        public void setWeight(float weight) {
            profile.setWeight(weight);
        }

        @Override
        public void setGender(int gender) {
            profile.setGender(gender);
        }

        public UserInfo getProfile() {
            return profile;
        }
    }

    /**
     * Member of type 1 whose personal fields live in a UserProfile; create also uses it for
     * unknown type codes.
     */
    public static class RecordMember extends FamilyMember {
        private UserProfile record;

        @Override
        public Object getTarget() {
            return this.getRecord();
        }

        public UserProfile getRecord() {
            return record;
        }


        public RecordMember(UserProfile record, GpsPoint member) {
            super(1, member);
            this.record = record;
        }

        /**
         * Builds the UserProfile and GpsPoint together with the same owner and user id, and type 1
         * in the entity so the base type check passes.
         */
        public RecordMember(String owner, int familyId,
                            int userId, String nickname, int gender, float height,
                            String birthday, float weight, float weightH, float weightL, String icon,
                            String signature) {
            this(new UserProfile(null, owner,
                            userId, icon, birthday, height, weight, gender, signature),
                    new GpsPoint(null, owner,
                            1, userId, familyId, new Date(),
                            nickname, weightH, weightL));
        }

        /**
         * Reads keys uid and nick, among others; every field is required, so a missing one throws
         * JSONException. The owner is the logged-in user id.
         */
        public RecordMember(JSONObject json, int familyId) throws JSONException {
            this(App.getLoginUserId(), familyId, json.getInt("uid"),
                    json.getString("nick"), json.getInt("gender"), (float) json.getDouble("height"),
                    json.getString("birthday"), (float) json.getDouble("weight"), (float) json.getDouble("weight_h"),
                    (float) json.getDouble("weight_l"), json.getString("icon"), json.getString("signature"));
        }

        @Override
        public int getUserId() {
            return record.getMemberId();
        }

        @Override
        public String getIcon() {
            return record.getIcon();
        }

        @Override
        public String getBirthday() {
            // Uses the same defaults as ProfileMember: an empty birthday, a non-positive height or
            // a non-positive weight reads as a fixed value.
            return TextUtils.isEmpty(record.getBirthday()) ? "1991-11-24" : record.getBirthday();
        }

        @Override
        public float getHeight() {
            return record.getHeight() <= 0 ? 170 : record.getHeight();
        }

        @Override
        public float getWeight() {
            return record.getWeight() <= 0 ? 50 : record.getWeight();
        }

        @Override
        public int getGender() {
            return record.getGender();
        }

        @Override
        public String getSignature() {
            return record.getSignature();
        }

        @Override
        public void setIcon(String head) {
            record.setIcon(head);
        }

        @Override
        public void setBirthday(String birthday) {
            record.setBirthday(birthday);
        }

        @Override
        public void setHeight(float height) {
            record.setHeight(height);
        }

        @Override
        public void setWeight(float weight) {
            record.setWeight(weight);
        }

        @Override
        public void setGender(int gender) {
            record.setGender(gender);
        }

    }
}
