/*
 * Static helpers for sport data. They pack eight flags into one byte, encode today's date as three
 * bytes, read the app's version code, and merge a day's sport records into longer blocks.
 * mergeSportRecords returns a new list of new SportRecord copies, except when the day's record
 * start times lie within an hour of each other; then it hands back the input list itself.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SportRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SportUtils {

    /**
     * Bit i of the result is set when bools[i] is true, and at least eight elements are required.
     * Adding 1 << 7 wraps the byte negative: all true gives -1 (0xFF), while only bools[0] and
     * bools[2] give 5.
     */
    public static byte packBits(boolean[] bools) {
        byte b = 0;
        if (bools[0])
            b = 1;
        if (bools[1])
            b += 1 << 1;
        if (bools[2])
            b += 1 << 2;
        if (bools[3])
            b += 1 << 3;
        if (bools[4])
            b += 1 << 4;
        if (bools[5])
            b += 1 << 5;
        if (bools[6])
            b += 1 << 6;
        if (bools[7])
            b += 1 << 7;
        return b;
    }

    /**
     * 获取年月日字节数组：3个byte分别代表年月日（20150309-->[0xf,0x3,0x9]
     */
    public static byte[] getDateBytes() {
        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from zero, hence the + 1; all three values use the device's
        // default time zone.
        return new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (calendar.get(Calendar.DAY_OF_MONTH))};
    }

    public static List<SportRecord> mergeSportRecords(DaySportData daySportData) {
        List<SportRecord> newSportInfoList = new ArrayList<SportRecord>();

        try {
            List<SportRecord> sportInfoList = daySportData.getSportInfoList();
            if(sportInfoList.size() == 0) return newSportInfoList;

            SportRecord firstSportInfo = sportInfoList.get(0);
            SportRecord lastSportInfo = sportInfoList.get(sportInfoList.size() - 1);
            // Span in minutes from the first record's start to the last record's end, with the
            // last record's sustainMins divided by 60 in integer arithmetic; e.g. first at 480 and
            // last at 600 with sustainMins 120 gives 600 + 2 - 480 = 122.
            int totalSustainMins = lastSportInfo.getMinuteOfDay() + lastSportInfo.getSustainMins()/60
                    - firstSportInfo.getMinuteOfDay();
            // Only start times are compared here, so a day whose records all start within 59
            // minutes of the first one is returned unmerged, as the same list object.
            if (lastSportInfo.getMinuteOfDay() - firstSportInfo.getMinuteOfDay()< 60) {
                // 1.运动时间少于1小时不合并
                newSportInfoList = sportInfoList;
            } else {
                // The integer division runs before Math.ceil, so the value is floored; a span of
                // 122 gives a window of 2 minutes.
                int duration = (int) Math.ceil(totalSustainMins/60);//运动一小时返回1，小于一小时返回0

                SportRecord nextRecord = null;
                SportRecord oldRecord = null;

                // oldRecord is the input record that opened the current block, and nextRecord is
                // its copy in the output. Each later record that starts less than duration minutes
                // after oldRecord is added into nextRecord; any other record opens a new block.
                // With duration 2, records at 480 and 481 merge, and 482 starts a new block.
                for (int i = 0; i < sportInfoList.size(); i++) {
                    if (oldRecord == null) {
                        oldRecord = sportInfoList.get(0);
                        nextRecord = new SportRecord(oldRecord);
                        newSportInfoList.add(nextRecord);
                    } else {
                        SportRecord nextRecord0 = sportInfoList.get(i);
                        if(nextRecord0.getHour()==14&&nextRecord0.getMinute()>=30){
                            Log.d("hana","aaa");
                        }
                        if (nextRecord0.getMinuteOfDay() - oldRecord.getMinuteOfDay() < duration) {
                            // 夹杂:2.给前一个数据加上nextRecord0里的信息(merge)
                            nextRecord.setCalories(nextRecord.getCalories() + nextRecord0.getCalories());
                            nextRecord.setDistance(nextRecord.getDistance() + nextRecord0.getDistance());
                            nextRecord.setSteps(nextRecord.getSteps() + nextRecord0.getSteps());
                            // The merged block takes the sport type of the latest record folded
                            // into it.
                            nextRecord.setSportType(nextRecord0.getSportType());
                            int sustainMins = nextRecord.getSustainMins() + nextRecord0.getSustainMins();
                            nextRecord.setSustainMins(sustainMins);

                        } else {
                            // 3.换一个Record,当前值记这个record的时间
                            nextRecord = new SportRecord(nextRecord0);
                            newSportInfoList.add(nextRecord);
                            oldRecord = nextRecord0;
                        }
                    }

                }
            }

        } catch (Exception e) {
            // Any exception, such as a null record list, returns whatever blocks were built so
            // far.
            e.printStackTrace();
        }
        return newSportInfoList;
    }
    //获取版本号
    public static int getVersionCode(Context context){
        // Stays 0 when the package manager cannot find this app's own package.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }
}
