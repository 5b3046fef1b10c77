/*
 * Models a user or contact, holding profile fields, ranking data, goals, a JSON device-setting
 * string and a free attribute map. Instances come from the profile constructor, the phone-contact
 * constructor or server JSON, either singly or through fromJsonArray. The goal getters read
 * AppSettings rather than the instance fields. getSetting and setSetting act on the app's current
 * user, not on this instance, and setSetting saves through UserInfoDao and then clears the app's
 * cached user. Equality and hashing use only userId, while sorting orders by nickname.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.view.SearchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements SearchView.Searchable,Serializable,Comparable {

	private String modifiedTime = "2014-01-01 00:00:00.0";
	private String deviceSetting = "";
	private String recentSport;
	private int rank;/**	 * 排名	 */
	private int points;/**	 * 积分	 */
	private String signature;/**	 * 心情	 */
	private int type;	
	private double weight;
	private int height;
	private String headpath;
	private int gender;
	private String phone;
	private String mail;
	private String nick;
	private String userId;
	private String blueAddress = "";
	private String scaleAddress = "";
	/**
	 * Copies defaultSleepGoal, 28800, when the object is created; getSleepGoal never returns this
	 * field, so it shows up only in toString.
	 */
	private int sleepGoal = defaultSleepGoal;
	public static int defaultSleepGoal = 8 * 60 * 60;
	private int sportGoal = defaultSportGoal;
	/**
	 * A mutable static default that DaySportData also reads when deciding whether the day's step
	 * goal has been reached.
	 */
	public static int defaultSportGoal = 10000;

	private int relationStatus = 0;
	private String contactsName;
	private String birthDate;
	private String content;
	// 是否已经完成自测
	private boolean havacheck = false;

	public String getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getDeviceSetting() {
		return deviceSetting;
	}

	public void setDeviceSetting(String deviceSetting) {
		this.deviceSetting = deviceSetting;
	}

	public String getRecentSport() {
		return recentSport;
	}

	public void setRecentSport(String recentSport) {
		this.recentSport = recentSport;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getHeadpath() {
		return headpath;
	}

	public void setHeadpath(String headpath) {
		this.headpath = headpath;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBlueAddress() {
		return blueAddress;
	}

	public void setBlueAddress(String blueAddress) {
		this.blueAddress = blueAddress;
		// Unlike the other setters, this one writes the whole object to the database at once.
		UserInfoDao.update(this);
	}

	public void setScaleAddress(String scaleAddress) {
		this.scaleAddress = scaleAddress;
	}

	public int getSleepGoal() {
		// Reads the app-wide value from AppSettings. setSleepGoal changes only the local field, so
		// a value set there is not returned here.
		return AppSettings.getInstance().getSleepGoal();
	}

	public void setSleepGoal(int sleepGoal) {
		this.sleepGoal = sleepGoal;
	}

	public int getSportGoal() {
		// As with getSleepGoal, the value comes from AppSettings, not from sportGoal.
		return AppSettings.getInstance().getSportGoal();
	}

	public void setSportGoal(int sportGoal) {
		this.sportGoal = sportGoal;
	}

	public int getRelationStatus() {
		return relationStatus;
	}

	public void setRelationStatus(int relationStatus) {
		this.relationStatus = relationStatus;
	}

	public String getContactsName()
	{
		return contactsName;
	}

	public void setContactsName(String contactsName)
	{
		this.contactsName = contactsName;
	}

	public String getBirthDate() {
		return birthDate;
	}

    public int getAge(){
        int age = 30;
        try{
            // If yearsBetween throws, for instance when no birth date is set, the age stays at 30
            // and the failure is only logged.
            age = DateUtils.yearsBetween(getBirthDate());
        }catch (Exception e){
            Log.e(getClass().getSimpleName(),"没设置生日");
        }
        return age;
    }
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public boolean isHaveCheck()
	{
		return havacheck;
	}

	public void setHaveCheck(boolean haveCheck)
	{
		this.havacheck = haveCheck;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	private String loginTime;

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	private Map<String,Object> attributes;

	public void setAttribute(String key,Object value){
		// The map is created on the first write, so getAttribute returns null for every key until
		// then.
		if(attributes == null){
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key,value);
	}
	public Object getAttribute(String key){
		return attributes == null ? null : attributes.get(key);
	}

    /**
     * 读取当前用户设备设置中指定序号的值, 设置为空时先写入默认的空设置
     */
    public String getSetting(int i) {
        String sleepGoalFlag = "";
        try {
            // An absent or blank setting on the current user is first replaced with six
            // empty-string keys, "1" to "6", so the parse below has an object to read.
            if (App.getInstance().getUserInfo().getDeviceSetting() == null || App.getInstance().getUserInfo().getDeviceSetting().trim().equals("")) {
                JSONObject setHome = new JSONObject();
                setHome.put("1", "");
                setHome.put("2", "");
                setHome.put("3", "");
                setHome.put("4", "");
                setHome.put("5", "");
                setHome.put("6", "");
                App.getInstance().getUserInfo().setDeviceSetting(setHome.toString());
            }
            JSONObject setHome = new JSONObject(App.getInstance().getUserInfo().getDeviceSetting());
            // Builds the key from i, so 4 gives "4". A missing key throws, the exception is
            // caught, and the method returns an empty string.
            sleepGoalFlag = setHome.getString("" + i + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sleepGoalFlag;
    }

	public void setSetting(int index,String value)
	{
		// Rebuilds the object from scratch: the key matching index takes value, and keys 1 to 5
		// otherwise keep their current value through getSetting. Key "6" is not copied.
		JSONObject setHome = new JSONObject();

		try
		{
			if(index == 1)
			{
				setHome.put("1",value);
			} else {
				setHome.put("1", getSetting(1));
			}
			if(index == 2)
			{
				setHome.put("2",value);
			} else {
				setHome.put("2", getSetting(2));
			}
			if(index == 3)
			{
				setHome.put("3",value);
			} else {
				setHome.put("3", getSetting(3));
			}
			if(index == 4)
			{
				// Index 4 is parsed as a JSON array. If value is not one, the JSONException skips
				// keys 4 and 5, and the object holding only keys 1 to 3 is still saved below.
				setHome.put("4",new JSONArray(value));
			} else {
				setHome.put("4", getSetting(4));
			}
			if(index == 5)
			{
				setHome.put("5",value);
			} else {
				setHome.put("5", getSetting(5));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Writes to the app's current user whatever instance this is called on, then clears the
		// cache so the next read reloads the user.
		UserInfo modifyUser = App.getInstance().getUserInfo();
		modifyUser.setDeviceSetting(setHome.toString());
		UserInfoDao.update(modifyUser);
		LogHelper.pp("更新用户设置到数据库:" + setHome.toString());
		App.getInstance().clearCachedUser();
	}

	@Override
	public boolean matches(String uncapitalizedQuery) {
		// Matches the query against nickname, user id, contact name, mail and phone.
		return SearchView.matchesAny(uncapitalizedQuery,nick,userId,contactsName,mail,phone);
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a UserInfo; the ordering is by
		// nickname through comparePhone.
		return comparePhone((UserInfo) another);
	}

	public UserInfo(){}

	public UserInfo(String signature, double weight, int height, int gender, String nick, String user_id, String birthDate, String headpath)
	{
		// Stamps the creation time to the millisecond and sets both goals to the default values
		// 28800 and 10000.
		modifiedTime = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
		rank = 0;
		points = 0;
		this.signature = signature;
		type = 0;
		this.weight = weight;
		this.height = height;
		this.headpath = headpath;
		this.gender = gender;
		this.nick = nick;
		this.userId = user_id;
		this.sleepGoal = 8 * 60 * 60;
		this.sportGoal = 10000;
		this.birthDate = birthDate;
	}

	public UserInfo(String phone,int relationStatus,String contactsName)
	{
		// Contact entries carry no userId, so any two of them are equal under equals and share a
		// hash.
		this.phone = phone;
		this.relationStatus = relationStatus;
		this.contactsName = contactsName;
	}

	public UserInfo(JSONObject jsonObject)
	{
		// Each key is read in its own try block, so a missing or mistyped key leaves only that
		// field at its default while the rest still load.
		try {
			this.headpath = jsonObject.getString("icon");
		}catch(Exception e){}
		try {
			this.userId = jsonObject.getString("username");
		}catch(Exception e){}
		try {
			this.modifiedTime = jsonObject.getString("updateTime");
		}catch(Exception e){}
		try {
			// loginTime and phone fall back to an empty string when their key is absent; the other
			// fields stay null or 0.
			this.loginTime = jsonObject.has("loginTime") ? jsonObject.getString("loginTime") : "";
		}catch(Exception e){}
		try {
			this.nick = jsonObject.getString("nickname");
		}catch(Exception e){}
		try {
			this.weight = jsonObject.getDouble("weight");
		}catch(Exception e){}
		try {
			this.height = jsonObject.getInt("height");
		}catch(Exception e){}
		try {
			this.phone = jsonObject.has("phoneNumber") ? jsonObject.getString("phoneNumber") : "";
		}catch(Exception e){}
		try {
			this.gender = jsonObject.getInt("gender");
		}catch(Exception e){}
		try {
			this.points = jsonObject.getInt("points");
		}catch(Exception e){}
		try {
			this.signature = jsonObject.getString("signature");
		}catch(Exception e){}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only userId is hashed, matching equals; a null id hashes as 0, which gives 31.
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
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
		UserInfo other = (UserInfo) obj;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	public static ArrayList<UserInfo> fromJsonArray(JSONArray jsonArray,Object...args)
	{
		ArrayList<UserInfo> infos = new ArrayList<UserInfo>();

		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				// An element that is not a JSON object throws here and is skipped, so the result
				// can be shorter than the array.
				JSONObject jObj = jsonArray.getJSONObject(i);
				UserInfo info = new UserInfo(jObj);
				// The optional first argument must be an Integer relation status, and it is
				// applied to every entry. Any other type throws ClassCastException, which the
				// JSONException handler does not catch.
				if(args.length > 0){
					int status = (Integer) args[0];
					info.setRelationStatus(status);
				}
				infos.add(info);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return infos;
	}

	@Override
	public String toString() {
		return "UserInfo{" +
				"modifiedTime='" + modifiedTime + '\'' +
				", deviceSetting='" + deviceSetting + '\'' +
				", recentSport='" + recentSport + '\'' +
				", rank=" + rank +
				", points=" + points +
				", signature='" + signature + '\'' +
				", type=" + type +
				", weight=" + weight +
				", height=" + height +
				", headpath='" + headpath + '\'' +
				", gender=" + gender +
				", phone='" + phone + '\'' +
				", mail='" + mail + '\'' +
				", nick='" + nick + '\'' +
				", user_id='" + userId + '\'' +
				", blue_address='" + blueAddress + '\'' +
				", sleep_goal=" + sleepGoal +
				", Sport_goal=" + sportGoal +
				", relationStatus=" + relationStatus +
				", contactsName='" + contactsName + '\'' +
				", birthDate='" + birthDate + '\'' +
				", content='" + content + '\'' +
				", havacheck=" + havacheck +
				'}';
	}

	/**
	 * 按昵称比较
	 *
	 * @return 本身昵称为空返回-1, 传进来的昵称为空返回1, 否则为昵称的比较结果
	 */
	public int comparePhone(UserInfo userInfo) {
		// Starts at -1, so a null own nickname returns -1. With a nickname present, a null
		// argument or a null argument nickname returns 1. Otherwise the result is String order, so
		// "Ann" against "Bob" is negative. Two null nicknames give -1 in both directions.
		int result = -1;
		try {
			if (this == null || this.getNick() == null) {
			} else {
				result = 1;
				if (userInfo == null || userInfo.getNick() == null) {
				} else {
					result = 0;
					result = this.getNick().compareTo(userInfo.getNick());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

}
