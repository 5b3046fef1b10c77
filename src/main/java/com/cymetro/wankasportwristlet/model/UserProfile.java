/*
 * Holds a user's account profile for serialization and comparison. sportsType takes its default
 * from the App resources whenever an instance is created, and the no-argument constructor keeps
 * the default city and province ids, which the other constructors overwrite. equals and hashCode
 * cover the same eighteen fields, the password fields included, and toString masks those two
 * passwords.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.io.Serializable;
import java.util.Arrays;

public class UserProfile implements Serializable{

    private String userId;

    private String userName;
    /**用户的名字*/
    private String nickName;
    /**订阅号*/
    private String subscription;

    private double height;

    private double weight;

    private String cityId = "20001";

    private String provinceId = "10001";

    private String icon;

    private String birthday;

    private String phoneNumber;

    /**
     * Field initializers run before every constructor body, so App must be initialized even when
     * the full constructor then overwrites this value.
     */
    private String sportsType = App.getInstance().getResources().getString(R.string.Sports_enthusiasts);

    private String email;
    /***
     * 性别
     */
    private int gender;

    private String registrationDate;

    private int points;
    /***
     * 用户密码
     */
    private String psd;

    /***
     * 蓝牙通信密码
     */
    private String btpwd;

    /**
     * Keeps the field defaults, including the city and province ids and the resource-based
     * sportsType.
     */
    public UserProfile() {

    }

    public UserProfile(String userId, String userName, String nickName,
                       String subscription, double height, double weight, String cityId, String icon,
                       String birthday, String phoneNumber, String sportsType, String psd, String email,
                       int gender, String registrationDate, String provinceId, String btpwd, int points) {
        super();
        this.userId = userId;
        this.userName = userName;
        this.nickName = nickName;
        this.subscription = subscription;
        this.height = height;
        this.weight = weight;
        this.cityId = cityId;
        this.icon = icon;
        this.birthday = birthday;
        this.phoneNumber = phoneNumber;
        this.sportsType = sportsType;
        this.psd = psd;
        this.email = email;
        this.gender = gender;
        this.registrationDate = registrationDate;
        this.provinceId = provinceId;
        this.btpwd = btpwd;
        this.points = points;
    }

    /***
     * .@Description: 默认用户
     * 返回结果: id为"demo-account", name为"MOVEBAND", nickName为"demo-account",
     * subscription为"demo-account", 身高170 体重 50 性别1
     */
    public UserProfile(int ignored) {
        // Passes "" for cityId and provinceId, replacing their defaults; the int argument only
        // selects this overload.
        this("demo-account", "MOVEBAND", "demo-account",
                "demo-account", 170, 50, "", "",
                "", "", "", "", "", 1,
                "", "", "", 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserProfile other = (UserProfile) obj;
        // Each string field is compared null-safely: two nulls match, and a null never matches a
        // non-null value.
        if (birthday == null) {
            if (other.birthday != null)
                return false;
        } else if (!birthday.equals(other.birthday))
            return false;
        if (btpwd == null) {
            if (other.btpwd != null)
                return false;
        } else if (!btpwd.equals(other.btpwd))
            return false;
        if (cityId == null) {
            if (other.cityId != null)
                return false;
        } else if (!cityId.equals(other.cityId))
            return false;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (gender != other.gender)
            return false;
        // Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 apart.
        if (Double.doubleToLongBits(height) != Double
                .doubleToLongBits(other.height))
            return false;
        if (icon == null) {
            if (other.icon != null)
                return false;
        } else if (!icon.equals(other.icon))
            return false;
        if (nickName == null) {
            if (other.nickName != null)
                return false;
        } else if (!nickName.equals(other.nickName))
            return false;
        if (phoneNumber == null) {
            if (other.phoneNumber != null)
                return false;
        } else if (!phoneNumber.equals(other.phoneNumber))
            return false;
        if (points != other.points)
            return false;
        if (provinceId == null) {
            if (other.provinceId != null)
                return false;
        } else if (!provinceId.equals(other.provinceId))
            return false;
        if (psd == null) {
            if (other.psd != null)
                return false;
        } else if (!psd.equals(other.psd))
            return false;
        if (registrationDate == null) {
            if (other.registrationDate != null)
                return false;
        } else if (!registrationDate.equals(other.registrationDate))
            return false;
        if (sportsType == null) {
            if (other.sportsType != null)
                return false;
        } else if (!sportsType.equals(other.sportsType))
            return false;
        if (subscription == null) {
            if (other.subscription != null)
                return false;
        } else if (!subscription.equals(other.subscription))
            return false;
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        if (userName == null) {
            if (other.userName != null)
                return false;
        } else if (!userName.equals(other.userName))
            return false;
        return Double.doubleToLongBits(weight) == Double
                .doubleToLongBits(other.weight);
    }

    @Override
    public int hashCode() {
        // Boxed Double hashing uses the same bit pattern as equals, so equal profiles always hash
        // alike.
        return Arrays.hashCode(new Object[]{birthday, btpwd, cityId, email, gender, height, icon,
                nickName, phoneNumber, points, provinceId, psd, registrationDate, sportsType,
                subscription, userId, userName, weight});
    }

    /**
     * Returns the stored value unmasked, unlike toString.
     */
    public String getBtpwd() {
        return btpwd;
    }

    @Override
    public String toString() {
        // Passwords show as "***" when set and as null when absent, so a log shows whether one
        // exists without its value.
        return "FriendEntity [userId=" + userId + ", userName=" + userName
                + ", nickName=" + nickName + ", subscription=" + subscription
                + ", height=" + height + ", weight=" + weight
                + ", points=" + points + ", cityId=" + cityId + ", provinceId="
                + provinceId + ", icon=" + icon + ", birthday=" + birthday
                + ", phoneNumber=" + phoneNumber + ", sportsType="
                + sportsType + ", email=" + email
                + ", psd=" + (psd == null ? null : "***") + ", gender=" + gender + ", registrationDate=" + registrationDate + ", btpwd=" + (btpwd == null ? null : "***") + "]";
    }


}
