/*
 * Lets the user edit an idle reminder (idle duration, start and end time, on/off flag) and send it
 * to the connected device over Bluetooth. onCreateView builds the picker, dialog and views.
 * loadSettings then fills the three text views from the JSON in user setting slot 5, or writes
 * defaults, and copies them into the int fields; refreshView passes those fields to the picker.
 * Editing only toggles the flag or opens picker dialogs. Clicking the save area, or any onEvent
 * call, runs sendRemindCommand, which stores new JSON, keeps the old JSON in savedJson and sends
 * the command; a dialog timeout writes the old JSON back.
 */
package com.cymetro.wankasportwristlet.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.httphessian.Http_FileUtils;
import com.cymetro.wankasportwristlet.model.RemindCommand;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.SleepTimePicker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSpaceRemindFragment extends Fragment
        implements View.OnClickListener, MessageListener, EventListener {

    private View spaceLayout;
    /**
     * Appended to the parsed minutes to turn them into a string; it is also what remindTime keeps
     * when parsing fails, which toTimeOption maps to option 1.
     */
    private String emptyText = "";
    /**
     * The settings JSON that was stored before the last saveSettings call;
     * handleDialogResult(false) writes it back, and returns early when it is null or empty.
     */
    private String savedJson;

    TextView unsportTimeView;
    TextView startTimeView;
    TextView overTimeView;

    Button remindButton;
    SleepTimePicker timePicker;
    boolean remindOn = true;
    /**
     * Start and end of the reminder window, parsed from the HH:mm view texts by loadSettings and
     * saveSettings.
     */
    int startHour = 0;
    int startMinute = 0;
    int endHour = 0;
    int endMinute = 0;
    /**
     * Idle duration in minutes, read from unsportTimeView; refreshView turns it into picker index
     * totalMinutes / 15 - 1, so 30 becomes 1.
     */
    int totalMinutes = 0;

    private WaitingDialog loadingDialog;

    private Http_FileUtils httpUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_space_remind, container, false);

        Log.d("liu", "UserSpaceRemindFragment.create");
        // The host activity is cast to ClockAndSpaceActivity, so this fragment only works inside
        // that activity; the picker also gets this fragment as its event listener, and those
        // events arrive in onEvent.
        timePicker = new SleepTimePicker((ClockAndSpaceActivity) getActivity(), this);

        httpUtils = new Http_FileUtils(this);
        loadingDialog = new WaitingDialog(getActivity(), true,
                getString(R.string.wanka_169),
                new WaitingDialog.Callback() {

                    @Override
                    public void onCancel(WaitingDialog dialog) {
                    }

                    @Override
                    public void onTimeout() {
                        if (loadingDialog.isShowing()) {
                            Toast.makeText(getActivity(), getString(R.string.wanka_162),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Restores the settings JSON that was stored before the send.
                        handleDialogResult(false);
                    }
                }
        );

        // Order matters: loadSettings writes into the views found by initViews, and refreshView
        // reads the fields that loadSettings fills.
        initViews(view);

        loadSettings();

        refreshView();

        return view;
    }

    private void sendRemindCommand() {
        // The waiting dialog opens before anything is stored or sent; if nothing dismisses it
        // first, its timeout rolls storage back to savedJson.
        loadingDialog.showWithTimeout(30);
        saveSettings();
        /** 调用save方法，动态赋值totalMinutes,startHour,startMinute,endHour,endMinute */
        RemindCommand remindCommand = buildRemindCommand();
        // Only remindOn and totalMinutes come from the fields; buildRemindCommand reads the window
        // times back from the picker.
        BleManager.getInstance().getDeviceSender().sendIdleReminder(remindCommand);
    }

    private void initViews(View view) {
        remindButton = (Button) view.findViewById(R.id.btn_start_remind);
        unsportTimeView = (TextView) view.findViewById(R.id.tv_unsport_time);
        startTimeView = (TextView) view.findViewById(R.id.tv_start_time);
        overTimeView = (TextView) view.findViewById(R.id.tv_over_time);

        view.findViewById(R.id.rl_unsport_time).setOnClickListener(this);
        view.findViewById(R.id.rl_start_time).setOnClickListener(this);
        view.findViewById(R.id.rl_over_time).setOnClickListener(this);
        view.findViewById(R.id.btn_start_remind).setOnClickListener(this);
        // The save area is itself a click target; setSpaceLayoutVisible shows or hides it.
        spaceLayout = ViewUtils.findView(view, R.id.sava_space_layout);
        spaceLayout.setOnClickListener(this);
    }

    public void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

    }

    private void refreshView() {
        if (remindOn) {
            remindButton.setBackgroundResource(R.drawable.open_icon);
        } else {
            remindButton.setBackgroundResource(R.drawable.close_icon);
        }
        // Minutes map to a picker index in 15-minute steps: 30 minutes gives 30 / 15 - 1 = 1, and
        // 15 gives 0.
        timePicker.setSelectedIndex(totalMinutes / 15 - 1);
        timePicker.setStartHour(startHour);
        timePicker.setStartMinute(startMinute);
        timePicker.setEndHour(endHour);
        timePicker.setEndMinute(endMinute);
    }

    /**
     * Packs the flag (1 or 0), the idle minutes and the picker's start and end hour and minute
     * into a RemindCommand, narrowing each value to a byte; for example, on, 30 minutes and 08:00
     * to 18:00 give 1, 30, 8, 0, 18, 0.
     */
    private RemindCommand buildRemindCommand() {
        byte remindFlag = (byte) boolToInt(remindOn);
        byte remindMinutes = (byte) totalMinutes;
        byte startH = (byte) timePicker.getStartHour();
        byte startM = (byte) timePicker.getStartMinute();
        byte endH = (byte) timePicker.getEndHour();
        byte endM = (byte) timePicker.getEndMinute();
        RemindCommand remindCommand = new RemindCommand(remindFlag, remindMinutes, startH, startM, endH, endM);

        return remindCommand;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_remind:
                // Toggling only flips the icon and flag and shows the save area; nothing is stored
                // or sent until that area is clicked.
                setSpaceLayoutVisible(true);

                if (remindOn) {
                    remindButton.setBackgroundResource(R.drawable.close_icon);
                } else {
                    remindButton.setBackgroundResource(R.drawable.open_icon);
                }
                remindOn = !remindOn;
                break;

            case R.id.sava_space_layout:// 保存
                // Sending requires the Bluetooth proxy at index 1 to be connected; otherwise a
                // toast is shown and nothing is stored.
                if (BleConnectionManager.getProxy(1).isConnected()) {
                    sendRemindCommand();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.wanka_160),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_start_time:
                // The start picker gets the current end time in minutes of the day (18:00 gives
                // 1080), the current start text and the idle duration.
                int overTotalMinutes = timePicker.getEndHour() * 60 + timePicker.getEndMinute();
                String startTimeStr = startTimeView.getText().toString().trim();// 14:30
                /* 未运动时长 */
                int unsportTotalMinutes = timePicker
                        .getMinutesOf(unsportTimeView.getText().toString());
                timePicker.showStartTimePicker(getActivity(), startTimeView, overTotalMinutes,
                        startTimeStr, unsportTotalMinutes);

                break;
            case R.id.rl_over_time:
                // This mirrors the start case: the start time in minutes of the day (08:00 gives
                // 480) is passed while the end time is picked.
                int startTotalMinutes = timePicker.getStartHour() * 60 + timePicker.getStartMinute();
                String overTimeStr = overTimeView.getText().toString().trim();// 14:30
                int unsportTotalMinutes1 = timePicker
                        .getMinutesOf(unsportTimeView.getText().toString());
                timePicker.showEndTimePicker(getActivity(), overTimeView, startTotalMinutes,
                        overTimeStr, unsportTotalMinutes1);

                break;
            case R.id.rl_unsport_time:
                // The duration picker receives both the duration view and the end-time view.
                timePicker.showDurationPicker(getActivity(), unsportTimeView, overTimeView);

                break;
            default:
                break;
        }
    }

    /**
     * Re-reads the three text views into the fields and writes them as JSON under keys 51 to 56.
     * It copies the old value of slot 5 into savedJson before replacing it. Both time texts must
     * be HH:mm, because Integer.parseInt throws on anything else.
     */
    public void saveSettings() {
        System.out.println(getString(R.string.wanka_163) + remindOn);
        totalMinutes = timePicker.getMinutesOf(unsportTimeView.getText().toString());
        String TimeStr = startTimeView.getText().toString();// 14:30
        // Splitting "14:30" on ":" gives ["14", "30"], which are read as hour 14 and minute 30.
        String[] times = TimeStr.split(":");
        for (int i = 0; i < times.length; i++) {
            startHour = Integer.parseInt(times[0]);
            startMinute = Integer.parseInt(times[1]);
        }
        String TimeStr1 = overTimeView.getText().toString();// 14:30
        String[] times1 = TimeStr1.split(":");
        for (int i = 0; i < times1.length; i++) {
            endHour = Integer.parseInt(times1[0]);
            endMinute = Integer.parseInt(times1[1]);
        }
        System.out.println("sh" + startHour + "sm" + startMinute + "et" + endHour + "em" + endMinute
                + "totalMin" + totalMinutes + getString(R.string.wanka_164) + remindOn);
        // This key map is shared with loadSettings: 51 holds the idle minutes, 52 and 53 the start
        // hour and minute, 54 and 55 the end hour and minute, and 56 the flag as 1 or 0.
        JSONObject object = new JSONObject();
        try {
            object.put("54", endHour);
            object.put("55", endMinute);
            object.put("52", startHour);
            object.put("53", startMinute);
            object.put("56", boolToInt(remindOn));
            object.put("51", totalMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The old value has to be read before setSetting overwrites it, or a timeout would have
        // nothing to roll back to.
        savedJson = App.getInstance().getUserInfo().getSetting(5);
        App.getInstance().getUserInfo().setSetting(5,
                object.toString());
    }

    public void setSpaceLayoutVisible(boolean visible) {
        spaceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMessage(Message msg) {
    }

    public boolean isSpaceVisible() {
        return spaceLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * With cancel true, it shows a toast only if the dialog was still open, then hides the save
     * area. With cancel false, it writes savedJson back to slot 5 and keeps the save area visible;
     * if nothing had been stored before, it returns right after dismissing the dialog.
     */
    public void handleDialogResult(boolean cancel) {

        if (loadingDialog.isShowing() && cancel) {
            Toast.makeText(getActivity(), getString(R.string.wanka_161),
                    Toast.LENGTH_SHORT).show();
        }

        loadingDialog.dismiss();
        if (cancel) {
            setSpaceLayoutVisible(false);
        } else {
            if (TextUtils.isEmpty(savedJson))
                return;
            setSpaceLayoutVisible(true);

            App.getInstance().getUserInfo().setSetting(5, savedJson);
        }
    }

    /**
     * Load remind settings from local storage
     */
    public void loadSettings() {

        String json = App.getInstance().getUserInfo().getSetting(5);
        String remindTime = emptyText;
        // Null, blank or "{}" all count as no settings: the defaults are shown and also written
        // back as JSON so that later reads find them.
        if (json == null || json.trim().equals("") || json.equals("{}")) {
            remindOn = true;
            // Defaults are reminder on, 30 minutes, 08:00 to 18:00.
            remindTime = "30";
            startTimeView.setText("08:00");
            overTimeView.setText("18:00");
            JSONObject object = new JSONObject();
            try {

                object.put("54", 18);
                object.put("55", 0);
                object.put("52", 8);
                object.put("53", 0);
                object.put("56", boolToInt(true));
                object.put("51", 30);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            App.getInstance().getUserInfo().setSetting(5,
                    object.toString());
        } else {
            // If a key is missing, getInt throws and remindTime stays empty. Views set before the
            // failing key keep their new text and the rest keep what they showed; toTimeOption
            // then falls back to option 1.
            try {
                JSONObject object = new JSONObject(json);
                remindOn = intToBool(object.getInt("56"));
                remindTime = object.getInt("51") + emptyText;
                // These locals shadow the fields; the fields are set further down from the view
                // text.
                int startHour = object.getInt("52");
                int startMinute = object.getInt("53");
                startTimeView.setText(TimeUtils.padTwoDigits(startHour) + ":" + TimeUtils.padTwoDigits(startMinute));
                int endHour = object.getInt("54");
                int endMinute = object.getInt("55");
                overTimeView.setText(TimeUtils.padTwoDigits(endHour) + ":" + TimeUtils.padTwoDigits(endMinute));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The stored minutes go through toTimeOption and then back through getMinutesOf, so
        // totalMinutes comes from the option text that is actually shown.
        unsportTimeView.setText(toTimeOption(remindTime));
        totalMinutes = timePicker.getMinutesOf(unsportTimeView.getText().toString());
        String TimeStr = startTimeView.getText().toString();// 14:30
        String[] times = TimeStr.split(":");
        for (int i = 0; i < times.length; i++) {
            startHour = Integer.parseInt(times[0]);
            startMinute = Integer.parseInt(times[1]);
        }
        String TimeStr1 = overTimeView.getText().toString();// 14:30
        String[] times1 = TimeStr1.split(":");
        for (int i = 0; i < times1.length; i++) {
            endHour = Integer.parseInt(times1[0]);
            endMinute = Integer.parseInt(times1[1]);
        }
        System.out.println("sh" + startHour + "sm" + startMinute + "et" + endHour + "em" + endMinute
                + "totalMin" + totalMinutes + getString(R.string.wanka_164) + remindOn);
    }

    /**
     * Maps a minute string to one of SleepTimePicker's options at index minutes / 15 - 1, so "45"
     * gives index 2. Input that is out of range or can't be parsed, such as "" or "10" (index -1),
     * falls back to option 1.
     */
    private String toTimeOption(String remindTime) {
        ArrayList<String> options = SleepTimePicker.buildTimeOptions();
        String time;
        try {
            int index = Integer.parseInt(remindTime) / 15 - 1;

            if (index >= 0 && index <= options.size() - 1) {
                time = options.get(index);
            } else {
                time = options.get(1);
            }
        } catch (Exception e) {
            time = options.get(1);
        }
        return time;
    }

    private int boolToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    private boolean intToBool(int intValue) {
        return intValue != 0;
    }

    /**
     * Any event, whatever its id or arguments, triggers a full store and send.
     */
    @Override
    public void onEvent(int eventId, Object... args) {
        // 发送空间提醒
        sendRemindCommand();
    }
}
