/*
 * Parses one body-composition record from device bytes and converts it to a BodyFatRecord for
 * upload. parse reads fixed offsets: flag at 0, a device timestamp at 1 to 4, type at 5, a
 * little-endian user id at 6 to 9, sex, age and height at 12 to 14, a unit-tagged weight at 15 and
 * 16, big-endian two-byte values in tenths for fat, water, bone and muscle, a one-byte visceral
 * fat at 25, and calorie and BMI at 26 to 29. toUploadRecord then turns the all-ones "no value"
 * readings into 0.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.UnitUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * 锻炼记录实体类
 */
public class SportInfo implements Serializable {

    private int flag; //标志
    private long time; //记录时间
    private int type; //记录类型
    private int userId; //设备绑定的用户ID

    private int tYear; //记录内的年
    private int tMonth; //记录内的月
    private int tDay; //记录内的日
    private int tHour; //记录内的时
    private int tMin; //记录内的分
    private int tSecond; //记录内的秒

    //以下为体脂记录信息
    private int sex; //性别

    private int age; //年龄

    private int height; //身高
    private float weight; //体重
    private float fat; //体脂
    private float water; //水分
    private float bone; //骨骼
    private float muscle; //肌肉
    private int visFat; //内脏脂肪

    private int calorie; //热量
    private float bmi; //BMI

    public static SportInfo parse(byte[] bytes) {
        long time = 0;
        byte[] timeBytes = new byte[4];
        System.arraycopy(bytes, 1, timeBytes, 0, timeBytes.length);
        // DateUtils turns the four time bytes into a Calendar; the record's millisecond time and
        // its date fields all come from it.
        Calendar calendar = DateUtils.parseDeviceTime(timeBytes);
        time = calendar.getTimeInMillis();

        // Stored as an offset from 2000, e.g. 2023 gives 23.
        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000); //年
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1); //月
        byte day = (byte) calendar.get(Calendar.DATE); //日
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY); //时
        byte minute = (byte) calendar.get(Calendar.MINUTE); //分

        Log.e("parseSportInfo", year + "-" + month + "-" + day + "-" + hour + "-" + minute);
        // Records dated before 2014, or in January 2014, are treated as invalid and give null, so
        // callers must handle a null result.
        if (year < 14 || (year == 14 && month == 1)) return null; //无效时间

        // The device time carries no seconds here, so tSecond is always 0.
        byte second = 0; //秒

        byte type = bytes[5]; //运动类型
        int userId = 0; //user_id
        byte[] array = new byte[4];
        System.arraycopy(bytes, 6, array, 0, 4);
        // Reads array from its last byte to its first, so bytes[9] ends up highest
        // (little-endian): 0x01,0,0,0 gives 1.
        for (int i = 0; i < array.length; i++) {
            userId <<= 8;
            userId |= (array[array.length - i - 1] & 0xff);
        }

        // The highest offset read is 29, so the array needs at least 30 bytes.
        byte sex = bytes[12]; //性别
        byte age = bytes[13]; //年龄
        int height = bytes[14] & 0xff; //身高

        byte[] bti = new byte[2];
        System.arraycopy(bytes, 15, bti, 0, bti.length);
        // The top two bits of byte 15 tag the unit and the remaining 14 bits plus byte 16 hold the
        // count; 0x02,0x58 gives tag 0 and count 600, which becomes 60.0.
        int tag = (bti[0] >> 6) & 0x03; //单位标识，高两位
        int weightI = ((bti[0] & 0x3f) << 8) | (bti[1] & 0xff);
        double weight1 = (new BigDecimal(weightI / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //体重
        // Tag 1 passes the raw 14-bit count to UnitUtils.lbToKg; any other tag uses the count as
        // tenths.
        float weight = tag == 1 ? UnitUtils.lbToKg(weightI) : (float) weight1; //体重

        bti = new byte[2];
        System.arraycopy(bytes, 17, bti, 0, bti.length);
        // Big-endian, first byte high, in tenths rounded half-up to one decimal: 0x00,0xFA gives
        // 250, which becomes 25.0. An all-ones 0xFFFF gives 6553.5, which toUploadRecord reads as
        // no value.
        int fati = 0;
        for (int i = 0; i < bti.length; i++) {
            fati <<= 8;
            fati |= (bti[i] & 0xff);
        }
        float fat = (new BigDecimal(fati / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //体脂

        bti = new byte[2];
        System.arraycopy(bytes, 19, bti, 0, bti.length);
        int watei = 0;
        for (int i = 0; i < bti.length; i++) {
            watei <<= 8;
            watei |= (bti[i] & 0xff);
        }
        float water = (new BigDecimal(watei / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //水分

        bti = new byte[2];
        System.arraycopy(bytes, 21, bti, 0, bti.length);
        int bonei = 0;
        for (int i = 0; i < bti.length; i++) {
            bonei <<= 8;
            bonei |= (bti[i] & 0xff);
        }
        float bone = (new BigDecimal(bonei / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //骨骼

        bti = new byte[2];
        System.arraycopy(bytes, 23, bti, 0, bti.length);
        int musslei = 0;
        for (int i = 0; i < bti.length; i++) {
            musslei <<= 8;
            musslei |= (bti[i] & 0xff);
        }
        float musscle = (new BigDecimal(musslei / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //肌肉

        // Read as a signed byte, so 0xFF becomes -1, the value toUploadRecord maps to 0.
        byte visFat = bytes[25]; //内脏

        bti = new byte[2];
        System.arraycopy(bytes, 26, bti, 0, bti.length);
        // Calories are kept as the raw 16-bit count with no scaling, so 0xFFFF stays 65535.
        int calorei = 0;
        for (int i = 0; i < bti.length; i++) {
            calorei <<= 8;
            calorei |= (bti[i] & 0xff);
        }

        bti = new byte[2];
        System.arraycopy(bytes, 28, bti, 0, bti.length);
        int bmii = 0;
        for (int i = 0; i < bti.length; i++) {
            bmii <<= 8;
            bmii |= (bti[i] & 0xff);
        }
        float bmi = (new BigDecimal(bmii / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(); //BMI

        SportInfo info = new SportInfo(
                bytes[0],
                type,
                userId,
                year,
                month,
                day,
                hour,
                minute,
                second,
                sex,
                age,
                height,
                weight,
                fat,
                water,
                bone,
                musscle,
                visFat,
                calorei,
                bmi,
                time);

        return info;
    }

    /**
     * Stores each value as given; parse passes the bytes widened to int, so sex and age keep their
     * sign.
     */
    public SportInfo(int flag, int type, int userId, int tYear, int tMonth, int tDay, int tHour,
                     int tMin, int tSecond, int sex, int age, int height, float weight, float fat,
                     float water, float bone, float muscle, int visFat,
                     int calorie, float bmi, long time) {

        this.flag = flag;
        this.time = time;
        this.type = type;
        this.userId = userId;
        this.tYear = tYear;
        this.tMonth = tMonth;
        this.tDay = tDay;
        this.tHour = tHour;
        this.tMin = tMin;
        this.tSecond = tSecond;
        this.sex = sex;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.fat = fat;
        this.water = water;
        this.bone = bone;
        this.muscle = muscle;
        this.visFat = visFat;
        this.calorie = calorie;
        this.bmi = bmi;
    }

    public int getFlag() {
        return flag;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    /**
     * Widens the stored float to double.
     */
    public double getWeight() {
        return weight;
    }

    public float getFat() {
        return fat;
    }

    public float getWater() {
        return water;
    }

    public float getBone() {
        return bone;
    }

    public float getMuscle() {
        return muscle;
    }

    public int getVisFat() {
        return visFat;
    }

    public int getCalorie() {
        return calorie;
    }

    public float getBmi() {
        return bmi;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("flag=").append(flag);
        builder.append(", time=").append(time);
        builder.append(", type=").append(type);
        builder.append(", user_id=").append(userId);
        builder.append(", tYear=").append(tYear);
        builder.append(", tMonth=").append(tMonth);
        builder.append(", tDay=").append(tDay);
        builder.append(", tHour=").append(tHour);
        builder.append(", tMin=").append(tMin);
        builder.append(", tSecond=").append(tSecond);

        builder.append(", sex=").append(sex);
        builder.append(", age=").append(age);
        builder.append(", height=").append(height);
        builder.append(", weight=").append(weight);
        builder.append(", fat=").append(fat);
        builder.append(", water=").append(water);
        builder.append(", bone=").append(bone);
        builder.append(", muscle=").append(muscle);
        builder.append(", vis_fat=").append(visFat);
        builder.append(", calorie=").append(calorie);
        builder.append(", BMI=").append(bmi).append("]");
        return builder.toString();
    }

    /**
     * 将同步到的记录解析成所需的上传格式的对象
     *
     * @return 上传用的记录
     */
    public BodyFatRecord toUploadRecord() {
        BodyFatRecord record = new BodyFatRecord();
        record.sex = getSex();
        record.age = getAge();
        record.owner = getUserId();
        record.ownerType = getType();
        record.weight = DensityUtil.formatValue(getWeight());
        // 6553.5 is exact in float, so comparing the float reading with the double 65535 / 10d
        // matches the all-ones value exactly.
        if (getFat() == 65535 / 10d) {
            record.fat = 0;
        } else {
            record.fat = DensityUtil.formatValue(getFat());
        }

        if (getWater() == 65535 / 10d) {
            record.wet = 0;
        } else {
            record.wet = DensityUtil.formatValue(getWater());
        }

        if (getBone() == 65535 / 10d) {
            record.bones = 0;
        } else {
            record.bones = DensityUtil.formatValue(getBone());
        }

        if (getMuscle() == 65535 / 10d) {
            record.muscle = 0;
        } else {
            record.muscle = DensityUtil.formatValue(getMuscle());
        }

        // -1 is the signed form of an all-ones visceral fat byte.
        if (getVisFat() == -1d) {
            record.entrailsFat = 0;
        } else {
            record.entrailsFat = DensityUtil.formatValue(getVisFat());
        }

        // Calories are unscaled, so the all-ones reading is 65535 itself, not a tenth of it.
        if (getCalorie() == 65535) {
            record.calorie = 0;
        } else {
            record.calorie = DensityUtil.formatValue(getCalorie());
        }

        if (getBmi() == 65535 / 10d) {
            record.bmi = 0;
        } else {
            record.bmi = DensityUtil.formatValue(getBmi());
        }

        record.time = getTime();
        record.uploaded = 0;
        record.flag = getFlag();
        return record;
    }
}
