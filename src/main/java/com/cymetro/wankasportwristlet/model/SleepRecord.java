/*
 * Builds one night's sleep record from time-stamped SleepInfo samples and derives durations from
 * them. Each constructor sets the record's date from device-style bytes and runs loadItems, which
 * takes start and end times from the first and last samples and sums per-stage seconds. The
 * duration getters recompute from the sample list on every call, crediting each gap between
 * consecutive samples to the earlier sample's type, and formatDuration turns seconds into
 * localized hour and minute text. Records order by date, newest first, with a tie rule against
 * DaySportData.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

public class SleepRecord extends SortableItem implements Serializable {
    /**
     * Delegates to compareByDate; an argument that is not a SortableItem fails the cast.
     */
    @Override
    public int compareTo(Object o) {
        return compareByDate((SortableItem) o);
    }
    /**
     * The list-taking constructor stores the caller's list itself after sorting it in place.
     */
    private ArrayList<SleepInfo> items = new ArrayList<SleepInfo>();
    /**
     * Both stay null when there are no samples, and the getters below then return 0.
     */
    private Calendar startTime;
    private Calendar endTime;
    /**
     * Only year, month and day are set on this calendar, so its time of day is the clock time at
     * construction.
     */
    private Calendar date;

    /**
     * Hold the last values the duration getters computed; each getter recomputes before returning.
     */
    private int totalSleepTime;
    private int lightSleepTime;
    private int deepSleepTime;
    private int awakeTime;
    private HashSet<String> tags;
    /**
     * Filled by loadItems, which adds to the current values rather than resetting them.
     */
    private int stage2Total = 0, stage3Total = 0, stage4Total = 0;


    //构造函数 没有任何睡眠数据的记录
    public SleepRecord(byte year, byte month, byte day) {
        // Calendar months start at 0, hence month - 1; the year byte is an offset from 2000.
        this.date = Calendar.getInstance();
        date.set(Calendar.YEAR, 2000 + year);
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);
        setTags(new HashSet<String>());
        // With an empty list loadItems sets nothing, so start and end stay null and items keeps
        // its initial empty list.
        loadItems(new ArrayList<SleepInfo>());
    }

    public SleepRecord(ArrayList<SleepInfo> items, byte year, byte month, byte day) {
        // Sorting changes the caller's list; loadItems needs ascending order because start comes
        // from index 0 and end from the last index.
        Collections.sort(items);
        setItems(items);
        this.date = Calendar.getInstance();
        date.set(Calendar.YEAR, 2000 + year);
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);

        loadItems(items);
    }

    /**
     * Each sample after the first adds the seconds since the previous sample to the stage of its
     * own type: type 1 to stage4Total, 2 to stage2Total, 3 to stage3Total, other types nothing.
     * Samples at 100, 400 and 1000 seconds with types 0, 2 and 3 add 300 to stage2Total and 600 to
     * stage3Total. End time is set on the last pass, so an empty list leaves it null.
     */
    public void loadItems(ArrayList<SleepInfo> items) {
        if (items.size() > 0)
            startTime = items.get(0).getCalendar();
        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {
                if (items.get(i).getSleepType() == 1) {
                    stage4Total += items.get(i).getEpochSeconds() - items.get(i - 1).getEpochSeconds();
                }
                if (items.get(i).getSleepType() == 2) {
                    stage2Total += items.get(i).getEpochSeconds() - items.get(i - 1).getEpochSeconds();
                }
                if (items.get(i).getSleepType() == 3) {
                    stage3Total += items.get(i).getEpochSeconds() - items.get(i - 1).getEpochSeconds();
                }
            }
            if (i == items.size() - 1) {
                setStage4Total(stage4Total);
                setStage2Total(stage2Total);
                setStage3Total(stage3Total);
                endTime = items.get(i).getCalendar();
            }
        }
    }


    /**
     * Credits each gap to the earlier sample's type, counting types 0 to 3; samples at 100, 400
     * and 1000 seconds give 300 + 600 = 900. The last sample only closes the final gap, so fewer
     * than two samples give 0.
     */
    public int getTotalSleepTime() {

        int total = 0;
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i).getSleepType() == 0 || items.get(i).getSleepType() == 2 || items.get(i).getSleepType() == 3 || items.get(i).getSleepType() == 1) {
                total += items.get(i + 1).getEpochSeconds() - items.get(i).getEpochSeconds();
            }
        }
        totalSleepTime = total;
        return totalSleepTime;
    }

    /**
     * Types 0 and 2 count as light sleep.
     */
    public int getLightSleepTime() {
        int total = 0;
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i).getSleepType() == 0 || items.get(i).getSleepType() == 2) {
                total += items.get(i + 1).getEpochSeconds() - items.get(i).getEpochSeconds();
            }
        }
        lightSleepTime = total;
        return lightSleepTime;
    }


    /**
     * Only gaps that start at a type 3 sample count.
     */
    public int getDeepSleepTime() {
        int total = 0;
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i).getSleepType() == 3) {
                total += items.get(i + 1).getEpochSeconds() - items.get(i).getEpochSeconds();
            }
        }
        deepSleepTime = total;
        return deepSleepTime;
    }

    /**
     * Only gaps that start at a type 1 sample count.
     */
    public int getAwakeTime() {
        int total = 0;
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i).getSleepType() == 1) {
                total += items.get(i + 1).getEpochSeconds() - items.get(i).getEpochSeconds();
            }
        }
        awakeTime = total;
        return awakeTime;
    }

    /**
     * Counts type 1 samples, not stretches, so two consecutive type 1 samples count twice.
     */
    public int countAwakeEvents() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSleepType() == 1) {
                count++;
            }
        }
        return count;
    }


    /**
     * Reverses the constructors' offset from 2000; 0 when no date is set.
     */
    public byte getYear() {
        if (date == null) return 0;
        return (byte) (date.get(Calendar.YEAR) - 2000);
    }

    public byte getMonth() {
        return date == null ? 0 : (byte) (date.get(Calendar.MONTH) + 1);
    }

    /**
     * Reads the date field's hour, which is the clock hour at construction, not a sleep time.
     */
    public byte getHour() {
        return (byte) (date == null ? 0 : date.get(Calendar.HOUR_OF_DAY));
    }

    public byte getStartHour() {
        return (byte) (startTime == null ? 0 : startTime.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Epoch seconds of the first sample, cast to int; 0 without samples.
     */
    public int getStartSeconds() {
        return (int) (startTime == null ? 0 : startTime.getTimeInMillis() / 1000);
    }

    public int getEndSeconds() {
        return (int) (endTime == null ? 0 : endTime.getTimeInMillis() / 1000);
    }


    public byte getStartMinute() {
        return (byte) (startTime == null ? 0 : startTime.get(Calendar.MINUTE));
    }

    public byte getEndHour() {
        return (byte) (endTime == null ? 0 : endTime.get(Calendar.HOUR_OF_DAY));
    }

    public byte getEndMinute() {
        return (byte) (endTime == null ? 0 : endTime.get(Calendar.MINUTE));
    }


    public void setStage4Total(int stage1Total) {
        this.stage4Total = stage1Total;
    }

    public void setStage2Total(int stage2Total) {
        this.stage2Total = stage2Total;
    }

    public void setStage3Total(int stage3Total) {
        this.stage3Total = stage3Total;
    }


    public ArrayList<SleepInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<SleepInfo> items) {
        this.items = items;
    }


    public void setTags(HashSet<String> tags) {
        this.tags = tags;
    }

    public String getDeepSleepText() {

        return formatDuration(getDeepSleepTime());
    }

    /**
     * Seconds to text: 5400 gives 1 hour and 5400 / 60 % 60 = 30 minutes; below 3600, 1500 gives
     * 25 minutes, and leftover seconds are dropped. Unit labels come from string resources, so the
     * App instance must exist.
     */
    public static String formatDuration(int time) {
        StringBuilder sb = new StringBuilder();
        if (time >= 3600) {
            sb.append(time / 60 / 60).append(App.getInstance().getResources().getString(R.string.dev_hour))
                    .append(time / 60 % 60).append(App.getInstance().getResources().getString(R.string.dev_min));
        } else {
            sb.append((time / 60)).append(App.getInstance().getResources().getString(R.string.dev_min));
        }
        return sb.toString();
    }

    /**
     * Compares year, month and day with the first three bytes of SportUtils.getDateBytes(); date
     * must be set, which both constructors ensure.
     */
    public boolean isDateMatchingDevice() {
        byte[] datearr = SportUtils.getDateBytes();
        return getYear() == datearr[0]
                && getMonth() == datearr[1]
                && date.get(Calendar.DAY_OF_MONTH) == datearr[2];
    }

    @Override
    protected Calendar getCalendar() {
        return date;
    }

    /**
     * Sorts by descending date, since another is compared with this; on an exact Calendar tie with
     * a DaySportData this record sorts first.
     */
    @Override
    public int compareByDate(SortableItem another) {
        if (getCalendar().compareTo(another.getCalendar()) == 0
                && another instanceof DaySportData) {
            return -1;
        }
        return another.getCalendar().compareTo(getCalendar());
    }

    /**
     * 就寝时间
     */
    public String getStartTimeText() {
        // Without a start time this formats 0 milliseconds instead of returning an empty string.
        return DateUtils.formatDateTime(startTime == null ? 0 : startTime.getTimeInMillis());
    }

    public String getEndTimeText() {
        return DateUtils.formatDateTime(endTime == null ? 0 : endTime.getTimeInMillis());
    }

    /**
     * Packs the login user, start and end text and total sleep seconds into a SportSection; the
     * remaining arguments are fixed values.
     */
    public SportSection toSyncRecord() {
        return new SportSection(
                App.getLoginUserId(),
                "",
                getStartTimeText(),
                getEndTimeText(),
                5,
                0,
                1,
                getTotalSleepTime(),
                0,
                ""
        );
    }
}
