/*
 * Edits a time window held as start and end hour/minute, using pickers from PickerUtils. Each
 * picker callback checks the chosen value against the other end and a minimum span. An accepted
 * choice is stored in the fields, written into the given TextView, and reported by calling
 * setSpaceLayoutVisible(true) on the fragment. The duration picker reads the same fields and may
 * push the end later. buildTimeOptions produces eight duration labels whose arguments step by 15
 * minutes, and getMinutesOf turns a label back into minutes by its position in that list.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.UserSpaceRemindFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.PickerUtils;
import com.cymetro.wankasportwristlet.util.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SleepTimePicker
{

    private Context context;
    private UserSpaceRemindFragment callback;
    LayoutInflater inflater;
    private String startTime = "", endTime = "";
    private List<String> hourList, timeList;
    private int selectedIndex = 0;

    /**
     * Times are kept as separate hour and minute values and compared as hour*60+minute, i.e.
     * minutes since midnight.
     */
    private int startHour = 0, startMinute = 0, endHour = 0, endMinute = 0;


    private int wheelWidth = 250, wheelItemHeight = 100, wheelHeight = 200, wheelMargin = 20;

    public boolean dirty = false;
    String[] thirtyOneDayMonths = {"1", "3", "5", "7", "8", "10", "12"};
    String[] thirtyDayMonths = {"4", "6", "9", "11"};
    final List<String> thirtyOneDayMonthList = Arrays.asList(thirtyOneDayMonths);
    final List<String> thirtyDayMonthList = Arrays.asList(thirtyDayMonths);


    /**
     * getMinutesOf reads timeList, so it works only after this has run, which happens only in the
     * two-argument constructor.
     */
    private void initLists()
    {
        hourList = new ArrayList<>();
        timeList = buildTimeOptions();
    }

    /* 时间列表 */
    public static ArrayList<String> buildTimeOptions()
    {
        // Both branches give eight labels in the same order. Only the last label differs: it is a
        // literal for English and a formatted resource otherwise. The index-to-minutes rule in
        // getMinutesOf therefore holds for both.
        if (App.getLanguage().equals("en"))
        {
            String[] arrays = {
                    App.getInstance().getString(R.string.wanka_261, 15),
                    App.getInstance().getString(R.string.wanka_261, 30),
                    App.getInstance().getString(R.string.wanka_261, 45),
                    App.getInstance().getString(R.string.wanka_262, 1),
                    App.getInstance().getString(R.string.wanka_263, 1, 15),
                    App.getInstance().getString(R.string.wanka_263, 1, 30),
                    App.getInstance().getString(R.string.wanka_263, 1, 45),
                    "2 hours"};
            return new ArrayList<String>(Arrays.asList(arrays));
        }
        else
        {
            String[] arrays = {
                    App.getInstance().getString(R.string.wanka_261, 15),
                    App.getInstance().getString(R.string.wanka_261, 30),
                    App.getInstance().getString(R.string.wanka_261, 45),
                    App.getInstance().getString(R.string.wanka_262, 1),
                    App.getInstance().getString(R.string.wanka_263, 1, 15),
                    App.getInstance().getString(R.string.wanka_263, 1, 30),
                    App.getInstance().getString(R.string.wanka_263, 1, 45),
                    App.getInstance().getString(R.string.wanka_262, 2)};
            return new ArrayList<String>(Arrays.asList(arrays));
        }
    }

    /**
     * This constructor leaves the context, callback and lists null. The pickers and getMinutesOf
     * need the other constructor, while the static list builder and the plain accessors work
     * either way.
     */
    public SleepTimePicker()
    {
    }

    public SleepTimePicker(Context context, UserSpaceRemindFragment callback)
    {
        this.context = context;
        this.callback = callback;
        this.inflater = LayoutInflater.from(this.context);
        initLists();
    }


    /**
     * The picker is preselected with the duration view's current text. On selection, the chosen
     * minutes are added to the stored start. The end is moved only if that sum passes it. For
     * example, start 08:00 (480) plus 90 is 570, which is past an end of 09:00 (540), so the end
     * becomes 09:30. An end already later than the sum is left unchanged. The listener always
     * returns true, so every duration is accepted.
     */
    public void showDurationPicker(FragmentActivity fragmentManager, final TextView durationView, final TextView endTimeView)
    {
        String selected = durationView.getText().toString();
        PickerUtils.showDurationPicker(fragmentManager, selected, new PickerUtils.DurationSelectListener()
        {
            @Override
            public boolean onDurationSelected(String text, int totalMinutes)
            {
                durationView.setText(text);
                int totalTime = startHour * 60 + startMinute + totalMinutes;
                if (totalTime > endHour * 60 + endMinute)
                {
                    endHour = totalTime / 60;
                    endMinute = totalTime % 60;
                    String endTime = TimeUtils.padTwoDigits(endHour) + ":" + TimeUtils.padTwoDigits(endMinute);
                    endTimeView.setText(endTime);
                }
                callback.setSpaceLayoutVisible(true);
                return true;
            }
        });
    }

    /**
     * The startTime and spareTime arguments are minutes since midnight and are separate from the
     * String field of the same name. A pick at or before the start is rejected. So is a pick
     * closer to the start than spareTime. For example, with start 480 and spare 60, a pick of 570
     * (gap 90) is accepted, while 525 (gap 45) is rejected with a toast. The fields and text
     * change only on acceptance, and false keeps the picker's choice from being taken.
     */
    public void showEndTimePicker(FragmentActivity fragmentManager, final TextView textView,
            final int startTime, String selected, final int spareTime)
    {
        PickerUtils.showTimePicker(fragmentManager, selected,
                new PickerUtils.TimeSelectListener()
                {
                    @Override
                    public boolean onTimeSelected(String text, int hour, int minute, int totalMinutes)
                    {
                        boolean accept;
                        if (totalMinutes <= startTime)
                        {
                            accept = false;
                            ToastHelper.showToast(R.string.MyWheelViewDialog_jiesushijian);
                        }
                        else if (totalMinutes - startTime < spareTime)
                        {
                            accept = false;
                            ToastHelper.showToast(R.string.space_remind_timepanduan);
                        }
                        else
                        {
                            accept = true;
                            endHour = hour;
                            endMinute = minute;

                            textView.setText(text);
                            callback.setSpaceLayoutVisible(true);
                        }
                        return accept;
                    }
                });
    }

    /**
     * This mirrors the end picker. The start must be strictly before endTime and at least
     * spareTime minutes earlier. For example, with end 1380 and spare 60, a pick of 1320 is
     * accepted and 1350 is rejected.
     */
    public void showStartTimePicker(FragmentActivity fragmentManager, final TextView textView,
            final int endTime, String selected, final int spareTime)
    {
        PickerUtils.showTimePicker(fragmentManager, selected,
                new PickerUtils.TimeSelectListener()
                {
                    @Override
                    public boolean onTimeSelected(String text, int hour, int minute, int totalMinutes)
                    {
                        Log.e("luo", "endTime=" + endTime + "totalTime=" + totalMinutes + "   spareTime= " + spareTime);
                        boolean accept;
                        if (totalMinutes >= endTime)
                        {
                            accept = false;
                            ToastHelper.showToast(R.string.MyWheelViewDialog_kaishishijian);
                        }
                        else if (endTime - totalMinutes < spareTime)
                        {
                            accept = false;
                            ToastHelper.showToast(R.string.space_remind_timepanduan);
                        }
                        else
                        {
                            accept = true;
                            startHour = hour;
                            startMinute = minute;
                            textView.setText(text);
                            callback.setSpaceLayoutVisible(true);
                        }
                        return accept;
                    }
                });
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    /**
     * These hour and minute values are what showDurationPicker adds to and compares against, so
     * setting them changes where a chosen duration moves the end.
     */
    public int getStartHour()
    {
        return startHour;
    }

    public void setStartHour(int startHour)
    {
        this.startHour = startHour;
    }

    public int getStartMinute()
    {
        return startMinute;
    }

    public void setStartMinute(int startMinute)
    {
        this.startMinute = startMinute;
    }

    public int getEndHour()
    {
        return endHour;
    }

    public void setEndHour(int endHour)
    {
        this.endHour = endHour;
    }

    public int getEndMinute()
    {
        return endMinute;
    }

    public void setEndMinute(int endMinute)
    {
        this.endMinute = endMinute;
    }

    /**
     * The result is the matching label's position plus one, times 15. The fourth label gives 60
     * and the eighth gives 120. A label not in the list gives 0.
     */
    public int getMinutesOf(String string)
    {
        int miu = 0;
        for (int i = 0; i < timeList.size(); i++)
        {
            Log.e("liu", "string=" + string + "     timeList.get(i)=" + timeList.get(i));
            // The loop does not break, so if a label appeared twice the later position would win.
            if (timeList.get(i).equals(string))
                miu = (i + 1) * 15;
        }
        return miu;
    }
}
