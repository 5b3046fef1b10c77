/*
 * Builds ready-made hour:minute and duration pickers on top of PickerFragment. Each show method
 * prepares the string lists and opens the fragment. Its ConfirmListener turns the selected strings
 * into numbers for the caller's listener, whose boolean result decides whether the picker closes.
 * The list builders and two-digit formatter make zero-padded labels, which Integer.valueOf parses
 * back in the time picker.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.support.v4.app.FragmentActivity;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PickerUtils {
    /**
     * Receives the time as "HH:mm" text plus the hours, the minutes and their total in minutes.
     */
    public static interface TimeSelectListener {
        /**
         * @return true：小时转分钟后正确 false：否则返回，不退出。
         */
        public boolean onTimeSelected(String value, int hours, int minutes, int totalMinutes);
    }

    public static void showTimePicker(FragmentActivity activity, String defaultTime, final TimeSelectListener listener) {
        // defaultTime must contain a colon, as in "07:30"; time[0] and time[1] become the hour and
        // minute defaults, and a string without one makes time[1] throw.
        String[] time = defaultTime.split(":");

        ArrayList<String> hours = buildHourList();
        ArrayList<String> mins = buildMinuteList();
        // Uses the compact layout with two columns; the null third list hides pickerC.
        PickerFragment.showCompact(activity, time[0], time[1], null, hours, mins, null,
            new PickerFragment.ConfirmListener() {

                @Override
                public boolean validate(String selectedA, String selectedB,
                                        String selectedC) {
                    // Example: "07" and "30" give 7 and 30, value "07:30" and 7 * 60 + 30 = 450
                    // total minutes.
                    Integer hours = Integer.valueOf(selectedA);
                    Integer minutes = Integer.valueOf(selectedB);
                    return listener.onTimeSelected(selectedA + ":" + selectedB, hours, minutes, hours * 60 + minutes);
                }
            });
    }

    public static ArrayList<String> buildMinuteList() {
        ArrayList<String> mins = new ArrayList<String>();
        // Sixty entries, "00" through "59".
        for (int i = 0; i < 60; i++) {
            mins.add(formatTwoDigits(i));
        }
        return mins;
    }

    public static ArrayList<String> buildHourList() {
        ArrayList<String> hours = new ArrayList<String>();
        // Twenty-four entries, "00" through "23".
        for (int i = 0; i < 24; i++) {
            hours.add(formatTwoDigits(i));
        }
        return hours;
    }

    public interface DurationSelectListener {
        /**
         * @return true：分钟数正确 false：否则返回，不退出。
         */
        public boolean onDurationSelected(String value, int minutes);
    }

    public static void showDurationPicker(FragmentActivity activity, String defaultValue, final DurationSelectListener listener) {
        ArrayList<String> hours;
        // Both branches build the same eight options in 15-minute steps; only the last label
        // differs, a fixed "2 hours" for English instead of the formatted string.
        if(App.getLanguage().equals("en"))
        {
            hours= new ArrayList<String>(Arrays.asList(
                activity.getString(R.string.wanka_261, 15),
                activity.getString(R.string.wanka_261, 30),
                activity.getString(R.string.wanka_261, 45),
                activity.getString(R.string.wanka_262, 1),
                activity.getString(R.string.wanka_263, 1, 15),
                activity.getString(R.string.wanka_263, 1, 30),
                activity.getString(R.string.wanka_263, 1, 45),
                "2 hours"
            ));
        }
        else {
             hours = new ArrayList<String>(Arrays.asList(
                activity.getString(R.string.wanka_261, 15),
                activity.getString(R.string.wanka_261, 30),
                activity.getString(R.string.wanka_261, 45),
                activity.getString(R.string.wanka_262, 1),
                activity.getString(R.string.wanka_263, 1, 15),
                activity.getString(R.string.wanka_263, 1, 30),
                activity.getString(R.string.wanka_263, 1, 45),
                 activity.getString(R.string.wanka_262, 2)
            ));
        }
        // The clone is a separate list used only for the index lookup in validate; the original
        // goes into the fragment's arguments.
        final ArrayList<String> options = (ArrayList<String>) hours.clone();
        // defaultValue is matched against these labels as the initial selection, and it is also
        // what validate receives if the user never scrolls.
        PickerFragment.show(activity, defaultValue, null, null,
            hours, null, null,
            new PickerFragment.ConfirmListener() {

                @Override
                public boolean validate(String selectedA, String selectedB,
                                        String selectedC) {
                    // Minutes come from the option's position: index 0 gives 15, index 3 gives 60,
                    // index 7 gives 120. A label not in the list gives indexOf -1 and so 0
                    // minutes.
                    return listener.onDurationSelected(selectedA, (options.indexOf(selectedA) + 1) * 15);
                }
            });
    }

    public static String formatTwoDigits(int value) {
        // Only values below 10 are padded, so 7 becomes "07" and 12 stays "12"; negatives also get
        // the prefix, e.g. -3 becomes "0-3".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
