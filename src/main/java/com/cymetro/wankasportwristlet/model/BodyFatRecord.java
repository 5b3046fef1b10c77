/*
 * Stores one body-composition measurement with its owner, its timestamp and its sync markers, and
 * converts it to and from a JSON object. The JSON constructor and toJson share key names, such as
 * visceral_fat for entrailsFat and gen_timestamp for the time. The time travels as a formatted
 * string and is held here as a long from DateUtils.parseMillis. Sex and age are neither read from
 * nor written to JSON.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.util.DateUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyFatRecord implements Serializable {

    /**
     * The isUpload argument is stored into uploaded. Every value is taken as given, with no range
     * checks.
     */
    public BodyFatRecord(int sex, int age, int id, int owner, int ownerType, double weight, double fat, double wet, double bones, double muscle
            , double entrailsFat, double calorie, double bmi, long time, int isUpload, int flag) {
        super();
        this.sex = sex;
        this.age = age;
        this.id = id;
        this.owner = owner;
        this.ownerType = ownerType;
        this.weight = weight;
        this.fat = fat;
        this.wet = wet;
        this.bones = bones;
        this.muscle = muscle;
        this.entrailsFat = entrailsFat;
        this.calorie = calorie;
        this.bmi = bmi;
        this.time = time;
        this.uploaded = isUpload;
        this.flag = flag;
    }

    /**
     * If a required key is missing or holds the wrong type, org.json throws JSONException. The id,
     * sex and age are not read and stay 0.
     */
    public BodyFatRecord(JSONObject json) throws JSONException {
        this.owner = json.getInt("owner");
        this.ownerType = json.getInt("owner_type");
        this.weight = json.getDouble("weight");
        this.fat = json.getDouble("fat");
        this.wet = json.getDouble("wet");
        this.bones = json.getDouble("bones");
        this.muscle = json.getDouble("muscle");
        this.entrailsFat = json.getDouble("visceral_fat");
        this.calorie = json.getDouble("calorie");
        // bmi is the only optional key: when it is absent the value falls back to 20, so payloads
        // without bmi still load.
        this.bmi = json.has("bmi") ? json.getDouble("bmi") : 20;
        this.time = DateUtils.parseMillis(json.getString("gen_timestamp"));
        // A record built from JSON is marked uploaded (1) with sync flag 0, whereas the full
        // constructor takes both from the caller.
        this.uploaded = 1;
        this.flag = 0;
    }

    /**
     * Writes id under uid, which the JSON constructor never reads, so a round trip through toJson
     * and back loses the id. Sex, age, uploaded and flag are not written at all.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", this.id);
        json.put("owner_type", this.ownerType);
        json.put("weight", this.weight);
        json.put("bones", this.bones);
        json.put("fat", this.fat);
        json.put("owner", this.owner);
        json.put("muscle", this.muscle);
        json.put("wet", this.wet);
        // The time goes out as a formatted date-time string, the same form the JSON constructor
        // passes back into DateUtils.parseMillis.
        json.put("gen_timestamp", DateUtils.formatDateTime(this.time));
        json.put("visceral_fat", this.entrailsFat);
        json.put("calorie", this.calorie);
        json.put("bmi", this.bmi);
        return json;
    }

    /**
     * toString labels id as _id and owner as user_id.
     */
    public int sex;
    public int age;
    public int id;
    public int owner;
    //    用户类型
    public int ownerType;
    //    体重
    public double weight;
    //    脂肪
    public double fat;
    //    水分
    public double wet;
    //    骨骼
    public double bones;
    //    肌肉
    public double muscle;
    //    内脏脂肪
    public double entrailsFat;
    //    卡路里
    public double calorie;
    //    bmi
    public double bmi;
    //    数据生成时间戳
    public long time;
    //    上传状态
    public int uploaded;

    //    同步标记
    public int flag;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getAge() {
        return age;
    }

    public int getId() {
        return id;
    }

    public int getOwner() {
        return owner;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public double getWeight() {
        return weight;
    }

    public double getFat() {
        return fat;
    }

    public double getWet() {
        return wet;
    }

    public double getBones() {
        return bones;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getCalorie() {
        return calorie;
    }

    public double getBmi() {
        return bmi;
    }

    public long getTime() {
        return time;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Leaves every field at zero, for callers that fill the public fields directly.
     */
    public BodyFatRecord() {
        super();
    }

    @Override
    public String toString() {
        // The labels here differ from both the field names and the JSON keys, for example skeleton
        // for bones and is_upload for uploaded.
        return "BodyFat{" +
                "sex=" + sex +
                ", age=" + age +
                ", _id=" + id +
                ", user_id=" + owner +
                ", user_type=" + ownerType +
                ", weight=" + weight +
                ", fat=" + fat +
                ", wet=" + wet +
                ", skeleton=" + bones +
                ", muscle=" + muscle +
                ", entrails_fat=" + entrailsFat +
                ", calorie=" + calorie +
                ", bmi=" + bmi +
                ", time=" + time +
                ", is_upload=" + uploaded +
                ", flag=" + flag +
                '}';
    }
}
