/*
 * Screen for creating a timed activity in a circle. The user enters a name and description, picks
 * an icon, sets a start and end time, and chooses other circles and friends to invite. Start and
 * end default to the current time rounded up to a multiple of five minutes, and that time three
 * days later. Several picker dialogs report back through the listener callbacks, and the shared
 * flag startPickerActive tells the date and time callbacks whether to write the start or the end
 * fields. The invitation button checks the text, asks the server for the user's activity quota,
 * and sends a JSON request through XmppManager only while quota remains. Replies arrive as
 * broadcasts, registered only while the screen is resumed, and the Handler saves the activity
 * locally on success and finishes with its id.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.GetImgFragment;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionHolder;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DateRangePickerFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DatePickerFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DatePickerFragment2;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.HeightOrWeightFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.IntegralRulesActivity;
import com.cymetro.wankasportwristlet.adapter.CreateMovementAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.PickerConfig;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.ToastUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建活动
 */
public class CreateMovementActivity extends BaseActivity implements View.OnClickListener, GetImgFragment.OnImageSelectedListener,
        MemberPickerFragment.SelectionListener, DateRangePickerFragment.OnDateSelectListener, DatePickerFragment2.OnDateSelectListener,
        DatePickerFragment.OnDateSelectedListener, HeightOrWeightFragment.OnValueSelectedListener {

    /**
     * Circles that can be invited, loaded in onCreate without the circle named by groupId. Grid
     * clicks and onSelected change each GroupInfo's selected flag in place, so this list also
     * holds the selection state.
     */
    private ArrayList<GroupInfo> circles = new ArrayList<GroupInfo>();
    /**
     * Friends that can be invited; the checked flag on each UserInfo is its selection state, as
     * with circles.
     */
    private ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();

    // 已经选择了的对象
    private ArrayList<Object> selectedItems = new ArrayList<Object>();

    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * replies are received only while the screen is in the foreground.
     */
    ActionBroadcastReceiver broadcastReceiver;
    // 选择人员界面添加好友适配器
    CreateMovementAdapter personAdapter;
    // 选择人员界面添加圈子适配器
    CreateMovementAdapter circleAdapter;

    private LinearLayout headLayout, addFriendLayout, startTimeLayout, endTimeLayout;
    private RelativeLayout gridviewLayout;
    private CircleImageView headImage;
    private GridView friendGrid, circleGrid;
    private Button openCirclesBtn, openFriendsBtn;
    private Button invitationBtn;
    private Button addMemberOkBtn;
    private Button startDateBtn;
    private EditText nameEdit;
    private EditText infoEdit;
    private ImageView lineImage;
    private Button startTimeBtn;
    private Button endDateBtn;
    private Button endTimeBtn;

    private TextView infoCountTv;
    private TextView nameCountTv;
    private TextView startTimeTv;
    private TextView endTimeTv;

    /**
     * Circle the activity is created in, read from the launching Intent; submitActivity always
     * puts it first in the groupId value it sends.
     */
    private String groupId;
    /**
     * Path of the chosen icon; null until onImageSelected runs, and passed unchanged to the
     * request.
     */
    private String imagePath;
    private int selectedCount = 0;
    private boolean imageChosen = false;

    /**
     * Picker bounds, rebuilt from the current rounded time on each click of the start or end time
     * layout.
     */
    PickerConfig yearRange;
    PickerConfig monthRange;
    PickerConfig dayRange;
    PickerConfig hourRange;
    PickerConfig minuteRange;

    /**
     * Chosen start and end, with dates as "yyyy-MM-dd" and times as "HH:mm", the formats
     * submitActivity parses and sends. The Ru fields hold "dd.MM.yyyy" for display only, and only
     * when the app language is Russian.
     */
    private String startTime;
    private String startDate;
    private String endDate;
    private String endTime;
    private String startDateRu;
    private String endDateRu;

    /**
     * Decides whether onDateSelected and onValueSelected write the start or the end fields. Each
     * button sets it when it opens its picker, so a callback updates the field of the picker
     * opened last.
     */
    private boolean startPickerActive = true;
    private boolean endPickerActive = true;
    /**
     * Earliest start that onDateRangeSelected accepts: the rounded current time, set in onCreate
     * and reset on each click of the start time layout.
     */
    Calendar calendar;
    /**
     * Shown when the create request is sent, and dismissed by the Handler on any message.
     */
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_movement);

        progressDialog = new LoadingDialog(this);

        groupId = getIntent().getStringExtra("groupId");
        calendar = Calendar.getInstance();
        // Rounds the minute up to the next multiple of five, always strictly later: 12 becomes 15,
        // 10 becomes 15, and 57 becomes 60, which the lenient Calendar rolls into minute 0 of the
        // next hour.
        calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 5) / 5 * 5);
        String language = App.getLanguage();
        // For Russian the date is also kept as day.month.year for display; startDate stays in the
        // ISO order that is sent.
        if (language.equals("ru")) {
            startDateRu = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "."
                    + padTwoDigits(calendar.get(Calendar.YEAR));
        }
        startDate = padTwoDigits(calendar.get(Calendar.YEAR)) + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        startTime = padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));
        // The default end is three days after the start at the same time. The lenient Calendar
        // carries overflow into the next month, so day 30 of a 30-day month becomes day 3 of the
        // next month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);
        if (language.equals("ru")) {
            endDateRu = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "."
                    + padTwoDigits(calendar.get(Calendar.YEAR));
        }
        endDate = padTwoDigits(calendar.get(Calendar.YEAR)) + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        endTime = padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));
        // Takes back the three days added above, so calendar again holds the rounded start.
        // onDateRangeSelected uses it as the earliest allowed start.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 3);
        initViews();

        ArrayList<GroupInfo> allCircles = CircleHelper.loadAll(0);
        // 去掉该圈子
        circles = new ArrayList<GroupInfo>();
        // The current circle is left out here because submitActivity adds it to every request
        // anyway.
        for (GroupInfo g : allCircles)
            if (!g.getGroupId().equals(groupId))
                circles.add(g);
        userInfos = UserRelationStore.loadFriendList();
        // Each adapter shares its list instance with the field, so the click handlers' in-place
        // changes show after notifyDataSetChanged.
        personAdapter = new CreateMovementAdapter(this, userInfos, true);
        circleAdapter = new CreateMovementAdapter(this, circles, true);
        friendGrid.setAdapter(personAdapter);
        circleGrid.setAdapter(circleAdapter);

        // Without a logged-in connection nothing could be sent. Back and outside touches cannot
        // dismiss the dialog, and its positive button finishes the screen.
        if (!XmppConnectionHolder.getInstance().isLoggedIn()) {
            AlertDialog dialog = DialogHelper.buildDialog(this, getString(R.string.MainActivity_tishi), getString(R.string.wanka_226),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    finish();
                                    break;
                            }
                        }
                    }, new String[]{getString(R.string.wanka_16)});
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void initViews() {
        setTitle(getResources().getString(R.string.create_movement));

        infoCountTv = (TextView) findViewById(R.id.text_activity_info);
        nameCountTv = (TextView) findViewById(R.id.text_activity_name);
        startTimeTv = (TextView) findViewById(R.id.start_time_tv);
        endTimeTv = (TextView) findViewById(R.id.end_time_tv);
        // Russian shows the time before the date; other languages show date then time.
        if (App.getLanguage().equals("ru")) {
            startTimeTv.setText(startTime + " " + startDateRu);
            endTimeTv.setText(endTime + " " + endDateRu);
        } else {
            startTimeTv.setText(startDate + " " + startTime);
            endTimeTv.setText(endDate + " " + endTime);
        }
        startTimeLayout = (LinearLayout) findViewById(R.id.strattimeLayout);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout = (LinearLayout) findViewById(R.id.endtimeLayout);
        endTimeLayout.setOnClickListener(this);
        headLayout = (LinearLayout) findViewById(R.id.head_layout);
        headLayout.setOnClickListener(this);
        lineImage = (ImageView) findViewById(R.id.line_imageView);
        addFriendLayout = (LinearLayout) findViewById(R.id.add_circle_add_friend_layout);
        gridviewLayout = (RelativeLayout) ViewUtils.findView(this, R.id.gridview_linearlayout);
        headImage = (CircleImageView) findViewById(R.id.imageView);
        openCirclesBtn = (Button) findViewById(R.id.open_circles_btn);
        openCirclesBtn.setOnClickListener(this);
        addMemberOkBtn = (Button) findViewById(R.id.add_member_ok);
        addMemberOkBtn.setOnClickListener(this);
        openFriendsBtn = (Button) findViewById(R.id.open_friends_btn);
        openFriendsBtn.setOnClickListener(this);
        invitationBtn = (Button) findViewById(R.id.invitation_btn);
        invitationBtn.setOnClickListener(this);
        startDateBtn = (Button) findViewById(R.id.button_1);
        startDateBtn.setOnClickListener(this);
        startDateBtn.setText(startDate);
        startTimeBtn = (Button) findViewById(R.id.button_2);
        startTimeBtn.setOnClickListener(this);
        startTimeBtn.setText(startTime);
        endDateBtn = (Button) findViewById(R.id.button_3);
        endDateBtn.setOnClickListener(this);
        endDateBtn.setText(endDate);
        endTimeBtn = (Button) findViewById(R.id.button_4);
        endTimeBtn.setOnClickListener(this);
        endTimeBtn.setText(endTime);

        nameEdit = (EditText) findViewById(R.id.activity_name_edt);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters remain out of 20, so "Run" shows 17. Only the
                // invitation button enforces the two-character minimum.
                nameCountTv.setText("" + (20 - s.toString().length()));
            }
        });
        infoEdit = (EditText) findViewById(R.id.activity_info_edt);
        infoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining characters out of 60 for the description, counted the same way as the
                // name.
                infoCountTv.setText("" + (60 - s.toString().length()));
            }
        });
        friendGrid = (GridView) findViewById(R.id.gridview_add_friend);
        friendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is removed and put back at the same position, so the order does not
                // change and only the checked flag flips. A newly checked friend goes to the front
                // of selectedItems, and an unchecked one is removed from it by equality.
                Object obj = userInfos.get(position);
                userInfos.remove(obj);
                UserInfo userInfo = (UserInfo) obj;
                if (userInfo.isHaveCheck()) {
                    userInfo.setHaveCheck(false);
                    selectedItems.remove(obj);
                } else {
                    userInfo.setHaveCheck(true);
                    selectedItems.add(0, obj);
                }

                userInfos.add(position, userInfo);
                personAdapter.notifyDataSetChanged();
            }
        });
        circleGrid = (GridView) findViewById(R.id.gridview_add_circle);
        circleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same toggle for circles, using the selected flag: the order is kept, and the
                // circle is added to the front of selectedItems or removed from it.
                Object obj = circles.get(position);
                circles.remove(obj);
                GroupInfo circle = (GroupInfo) obj;
                if (circle.isSelected() == true) {
                    circle.setSelected(false);
                    selectedItems.remove(obj);
                } else {
                    circle.setSelected(true);
                    selectedItems.add(0, obj);
                }

                circles.add(position, circle);
                circleAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_layout:
                // The keyboard is hidden before a dialog opens so it does not cover the picker.
                hideKeyboard();
                GetImgFragment.show2(CreateMovementActivity.this, true);

                break;
            case R.id.strattimeLayout:
                hideKeyboard();
                // Resets this.calendar, the floor that onDateRangeSelected checks, to now rounded
                // up to five minutes. The floor moves forward each time this picker opens.
                calendar = Calendar.getInstance();
                calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 5) / 5 * 5);
                // Years run from the current year to twenty years later, and months are one-based.
                // Each range is seeded with the matching field of the rounded current time.
                yearRange = new PickerConfig(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 20, true, calendar.get(Calendar.YEAR));
                monthRange = new PickerConfig(1, 12, true, calendar.get(Calendar.MONTH) + 1);
                dayRange = new PickerConfig(0, 12, true, calendar.get(Calendar.DAY_OF_MONTH));
                hourRange = new PickerConfig(0, 23, true, calendar.get(Calendar.HOUR_OF_DAY));
                Log.d("jona", "calendar.get(Calendar.HOUR_OF_DAY)=" + calendar.get(Calendar.HOUR_OF_DAY));
                minuteRange = new PickerConfig(0, 55, true, calendar.get(Calendar.MINUTE), 5);
                DateRangePickerFragment.show(this, 3, yearRange, monthRange, dayRange, hourRange, minuteRange);
                startPickerActive = true;
                break;
            case R.id.endtimeLayout:
                hideKeyboard();
                // Uses a local calendar, so the start floor in this.calendar is left as it is; the
                // chosen end arrives in onDatesSelected.
                Calendar calendar3 = Calendar.getInstance();
                calendar3.set(Calendar.MINUTE, (calendar3.get(Calendar.MINUTE) + 5) / 5 * 5);
                yearRange = new PickerConfig(calendar3.get(Calendar.YEAR), calendar3.get(Calendar.YEAR) + 20, true, calendar3.get(Calendar.YEAR));
                monthRange = new PickerConfig(1, 12, true, calendar3.get(Calendar.MONTH) + 1);
                dayRange = new PickerConfig(0, 12, true, calendar3.get(Calendar.DAY_OF_MONTH));
                hourRange = new PickerConfig(0, 23, true, calendar3.get(Calendar.HOUR_OF_DAY));
                Log.d("jona", "calendar.get(Calendar.HOUR_OF_DAY)=" + calendar3.get(Calendar.HOUR_OF_DAY));
                minuteRange = new PickerConfig(0, 55, true, calendar3.get(Calendar.MINUTE), 5);
                DatePickerFragment2.show(this, 3, yearRange, monthRange, dayRange, hourRange, minuteRange);
                endPickerActive = true;
                break;
            case R.id.button_1:
                // The result arrives later in onDateSelected, so setting the flag after show still
                // routes that result to the start date.
                DatePickerFragment.show(CreateMovementActivity.this, startDate, 0);
                startPickerActive = true;
                break;
            case R.id.button_2:
                // The time is passed as "HH.mm", so "09:15" becomes "09.15"; onValueSelected turns
                // the reply back into "HH:mm".
                HeightOrWeightFragment.showDecimal(CreateMovementActivity.this, 0, 25, startTime.replace(":", "."));
                startPickerActive = true;
                break;
            case R.id.button_3:
                DatePickerFragment.show(CreateMovementActivity.this, endDate, 0);
                // False routes the coming onDateSelected result to the end date.
                startPickerActive = false;
                break;
            case R.id.button_4:
                HeightOrWeightFragment.showDecimal(CreateMovementActivity.this, 0, 25, endTime.replace(":", "."));
                startPickerActive = false;
                break;
            case R.id.add_member_ok:
                // Hides the member grid and shows the add-friend layout again.
                addFriendLayout.setVisibility(View.VISIBLE);
                gridviewLayout.setVisibility(View.GONE);
                break;
            case R.id.open_circles_btn:
                hideKeyboard();
                // The picker gets the circle list and the height below lineImage; the edited list
                // comes back through onSelected.
                MemberPickerFragment.show(this, false, circles, getCircleListHeight(), 1);
                break;

            case R.id.open_friends_btn:
                hideKeyboard();
                MemberPickerFragment.show(this, false, userInfos, getCircleListHeight(), 2);
                break;

            case R.id.invitation_btn:
                // Name and description must each have at least two characters after trimming, or a
                // toast is shown and nothing is sent. If both pass, the quota check starts, and
                // the Handler calls submitActivity from its reply.
                if (nameEdit.getText().toString().trim().length() < 2) {
                    ToastHelper.showToast(R.string.max_lenght_tow_name);
                    break;
                }
                if (infoEdit.getText().toString().trim().length() < 2) {
                    ToastHelper.showToast(R.string.max_lenght_tow_info);
                    break;
                }
                getActivityCount(App.getLoginUserId());
                break;
            default:
                break;
        }
    }

    /**
     * Distance from the top of lineImage to the bottom of the display, used as the picker height.
     * For example, a 1920-pixel display with the line at y 600 gives 1320.
     */
    private int getCircleListHeight() {
        int[] location = new int[2];
        lineImage.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        return getWindowManager().getDefaultDisplay().getHeight() - y;
    }

    /**
     * 当图片被选中时回调
     */
    @Override
    public void onImageSelected(File image) {
        // The path is kept for the request, and the whole file is decoded to show the preview.
        imagePath = image.getPath();
        headImage.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        imageChosen = true;
    }

    @Override
    public void onSelected(ArrayList list) {

        // An empty list leaves the lists and the selection unchanged.
        if (list.size() >= 1) {
            // selectedItems is rebuilt from the flags in both lists, so the order left by grid
            // clicks is replaced by all selected circles first, then friends.
            selectedItems = new ArrayList<Object>();
            Log.d("jona", "datas.size()" + list.size());
            Object obj = list.get(0);
            Log.d("jona", "datas.size()" + list.size());
            // 当选择的对象是圈子
            if (obj instanceof GroupInfo) {
                circles = new ArrayList<GroupInfo>();
                for (int i = 0; i < list.size(); i++) {
                    GroupInfo circle = (GroupInfo) list.get(i);

                    if (circle.isSelected() == true) {
                        // Selected items move to the front in reverse order of arrival: [A
                        // selected, B, C selected] becomes [C, A, B].
                        circles.add(0, circle);
                    } else {
                        circles.add(circle);
                    }

                }
                Log.d("jona", "circles,size=" + circles.size());
                // setItems points the adapter at the new list. It must be the same list as the
                // field, because the click handlers index the field by grid position.
                circleAdapter.setItems(circles);
                circleAdapter.notifyDataSetChanged();

                // 当选择的对象是人员
            } else if (obj instanceof UserInfo) {
                userInfos = new ArrayList<UserInfo>();
                for (int i = 0; i < list.size(); i++) {
                    UserInfo userInfo = (UserInfo) list.get(i);
                    if (userInfo.isHaveCheck() == true) {
                        userInfos.add(0, userInfo);
                    } else {
                        userInfos.add(userInfo);
                    }

                }

                personAdapter.setItems(userInfos);
                Log.d("jona", "userInfos.size()" + userInfos.size());
                personAdapter.notifyDataSetChanged();
            }
            // Both lists are scanned, so selections in the list not returned by this picker are
            // kept.
            for (int i = 0; i < circles.size(); i++) {
                GroupInfo circle = circles.get(i);
                if (circle.isSelected() == true) {
                    selectedItems.add(circle);
                    Log.d("jona", "circle=" + circle.getGroupId());
                }
            }

            for (int i = 0; i < userInfos.size(); i++) {
                UserInfo user = userInfos.get(i);
                if (user.isHaveCheck() == true) {
                    selectedItems.add(user);
                    Log.d("jona", "userInfo=" + user.getUserId());
                }
            }

            Log.d("jona", "userInfos.size()" + userInfos.size());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStatusReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume registers a new receiver object.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * 注册广播接收器
     */
    private void registerStatusReceiver() {

        IntentFilter filter = new IntentFilter();
        // Only this action is filtered. The receiver is built around mHandler, and its messages
        // are told apart in handleMessage below.
        filter.addAction("ACTION_INTENT_CREATE_ACTIVITY");
        broadcastReceiver = new ActionBroadcastReceiver(mHandler);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message dismisses the loading dialog, whichever request it answers.
                progressDialog.dismiss();
                // Messages are matched by what against the hashCode of a name: the create reply
                // uses the broadcast action, and the quota reply uses the name given to
                // RequestTask.
                if (msg.what == "ACTION_INTENT_CREATE_ACTIVITY".hashCode()) {
                    // The reply strings "", "time_out", "0", "300" and "500" all count as failure.
                    // They only show an error toast, and the screen stays open so the user can try
                    // again.
                    if (("").equals(msg.obj.toString()) || ("time_out").equals(msg.obj.toString()) || ("0").equals(msg.obj.toString())
                            || ("300").equals(msg.obj.toString()) || ("500").equals(msg.obj.toString())) {
                        ToastUtils.showToast(CreateMovementActivity.this, R.string.wanka_227, Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.showToast(R.string.activity_create_succeed);
                        Log.d("jona", msg.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            // The reply JSON becomes a CircleActivity with role 1, which is saved
                            // through ActivityDao, and its uid goes back to the caller as "id"
                            // with RESULT_OK. If parsing fails, the screen still finishes, without
                            // that result.
                            CircleActivity act = new CircleActivity(jsonObject);
                            act.setRole(1);
                            ActivityDao.save(act);
                            setResult(RESULT_OK, new Intent().putExtra("id", act.getUid()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }

                } else if (msg.what == "getActivityCount".hashCode()) {
                    if (("").equals(msg.obj.toString()) || ("time_out").equals(msg.obj.toString()) || ("0").equals(msg.obj.toString())
                            || ("300").equals(msg.obj.toString()) || ("500").equals(msg.obj.toString())) {
                        ToastUtils.showToast(CreateMovementActivity.this, R.string.wanka_227, Toast.LENGTH_SHORT);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            // -1 marks a missing field. If either count is missing, the handler
                            // returns with no toast and no request.
                            int allCount = -1;
                            if (jsonObject.has("allActivity")) {
                                allCount = jsonObject.getInt("allActivity");
                            }
                            int usedCount = -1;
                            if (jsonObject.has("haveActivity")) {
                                usedCount = jsonObject.getInt("haveActivity");
                            }
                            if (allCount == -1 || usedCount == -1) {
                                return;
                            }
                            // With a full quota, for example haveActivity 5 and allActivity 5, a
                            // dialog shows "5/5", its positive button opens IntegralRulesActivity,
                            // and nothing is sent. With 4 of 5, submitActivity runs.
                            if (usedCount >= allCount) {
                                // getString puts the literal "%d/%d" into the resource's
                                // placeholder, and String.format then fills in the used and total
                                // counts.
                                DialogHelper.buildDialog(CreateMovementActivity.this, getString(R.string.MainActivity_tishi),
                                        String.format(getString(R.string.wanka_228, "%d/%d"), usedCount, allCount), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        Intent intent = new Intent(CreateMovementActivity.this, IntegralRulesActivity.class);
                                                        startActivity(intent);
                                                        break;
                                                }

                                            }
                                        }, new String[]{getString(R.string.wanka_221), getString(R.string.wanka_70)}).show();
                            } else if (usedCount < allCount) {
                                submitActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        };
    }

    private void submitActivity() {
        // The pattern matches the fields' "yyyy-MM-dd" date and "HH:mm" time joined by a space, as
        // built below.
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", DateUtils.LOCALE);
        try {
            // These locals hide the String fields of the same name, so the fields are read through
            // this.
            Date startTime = format2.parse(startDate + " " + this.startTime);
            Date endTime = format2.parse(endDate + " " + this.endTime);
            Log.d("xqp", "startDate=" + startDate + " " + this.startTime);
            Log.d("xqp", "endDate=" + endDate + " " + this.endTime);
            // The end must be strictly after the start, so equal times are rejected like earlier
            // ones. If parsing fails, the check is skipped and the request is still sent.
            if (!endTime.after(startTime)) {
                ToastHelper.showToast(R.string.end_can_not_beform_start);
                return;
            }
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("title", nameEdit.getText().toString());
            jo.put("content", infoEdit.getText().toString());
            // Outside the try block startTime is the field again; seconds are added, so "09:15" is
            // sent as "09:15:00".
            jo.put("startTime", startDate + " " + startTime + ":00");
            jo.put("endTime", endDate + " " + endTime + ":00");
            jo.put("icon", ".jpg");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // receiver starts with the logged-in user, followed by ",id" for each selected friend,
        // e.g. "u0,u1,u2". Selected circles are added to groupId after the current circle instead,
        // e.g. "g0,g2".
        StringBuffer receiver = new StringBuffer();
        receiver.append(App.getLoginUserId());
        StringBuilder groupIds = new StringBuilder();
        for (int i = 0; i < selectedItems.size(); i++) {
            Object obj = selectedItems.get(i);
            if (obj instanceof GroupInfo) {
                groupIds.append("," + ((GroupInfo) obj).getGroupId());
            } else if (obj instanceof UserInfo) {
                receiver.append("," + ((UserInfo) obj).getUserId());
            }
        }
        try {
            jo.put("groupId", groupId + groupIds.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The loading dialog stays up until the Handler receives a message.
        XmppManager.getInstance().sendRequest(jo.toString(), receiver.toString(), imagePath);
        progressDialog.show();

        Log.d("jona", "qingqiu le ");
    }

    String padTwoDigits(int number) {
        // Pads single digits only: 7 gives "07", while 12 and a year are left unchanged.
        return number < 10 ? "0" + number : number + "";
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // nameEdit's window token names the activity window, so the keyboard is hidden whichever
        // field has focus.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    public void getActivityCount(String userName) {
        // The username is sent as JSON to RequestTask under the name "getActivityCount"; the
        // Handler matches the reply by that name's hash.
        JSONObject jo = new JSONObject();
        try {
            jo.put("username", userName);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        new RequestTask().execute(jo.toString(), "getActivityCount");
    }

    @Override
    public void onDatesSelected(String[] date) {
        // date holds year, one-based month, day, hour and minute as strings; the month is lowered
        // by one for Calendar's zero-based months.
        Log.d("jona", date.toString());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), Integer.parseInt(date[3]),
                Integer.parseInt(date[4]));

        // The end is not compared with the start here; submitActivity checks the order when
        // sending.
        String language = App.getLanguage();
        if (language.equals("ru")) {
            endDateRu = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "."
                    + padTwoDigits(calendar.get(Calendar.YEAR));
        }
        endDate = padTwoDigits(calendar.get(Calendar.YEAR)) + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        endTime = padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));

        if (language.equals("ru")) {
            endTimeTv.setText(endTime + " " + endDateRu);
        } else {
            endTimeTv.setText(endDate + " " + endTime);
        }
    }

    /**
     * The date picked with button_3: the part before the "dafecdf" delimiter, "yyyy-MM-dd".
     */
    @Override
    public void onDateSelected(String value) {
        String date = value.split("dafecdf")[0];
        // button_1 sets the flag to true, so a date picked there updates the start date and its
        // button label.
        if (startPickerActive) {
            startDate = date;
            startDateBtn.setText(startDate);
        } else {
            endDate = date;
            endDateBtn.setText(endDate);
        }
    }

    /**
     * The time picked with button_2 (start) or button_4 (end), as "hour.minute", e.g. "9.15".
     */
    @Override
    public void onValueSelected(String value, int state) {
        // "9.15" splits into "9" and "15" and becomes "09:15", the format submitActivity parses.
        String[] parts = value.split("\\.");
        String time = padTwoDigits(Integer.parseInt(parts[0])) + ":" + padTwoDigits(Integer.parseInt(parts[1]));
        if (startPickerActive) {
            startTime = time;
            startTimeBtn.setText(startTime);
        } else {
            endTime = time;
            endTimeBtn.setText(endTime);
        }
    }

    @Override
    public void onDateRangeSelected(String[] date) {
        Log.d("jona", date.toString());
        Calendar calendar = Calendar.getInstance();
        // The date array has the same layout as in onDatesSelected, with the month lowered by one.
        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), Integer.parseInt(date[3]),
                Integer.parseInt(date[4]));
        // this.calendar is the floor. A pick before it, such as 10:05 against a 10:15 floor on the
        // same day, shows a toast and leaves the start unchanged. The end is not compared here.
        if (this.calendar.after(calendar)) {
            ToastHelper.showToast(getString(R.string.wanka_229));
        } else {
            String language = App.getLanguage();
            if (language.equals("ru")) {
                startDateRu = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "."
                        + padTwoDigits(calendar.get(Calendar.YEAR));
            }
            startDate = padTwoDigits(calendar.get(Calendar.YEAR)) + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                    + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
            startTime = padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));
            if (language.equals("ru")) {
                startTimeTv.setText(startTime + " " + startDateRu);
            } else {
                startTimeTv.setText(startDate + " " + startTime);
            }
        }
    }
}
