/*
 * Shows a user's profile: avatar, nickname, points with a grade icon, signature, and one day's
 * sport summary (date, distance, calorie figure, sleep). The profile comes from the "userinfo"
 * intent extra, or from the logged-in user when that extra is absent. For the logged-in user the
 * summary is built locally in a background task on every onResume. For anyone else a
 * "getFriendInfo" request is sent once in onCreate, and its reply fills in points and the summary.
 * Replies and "ACTION_MESSAGE_COME_REFRESH_INTERFACE" broadcasts both reach one handler, which
 * tells them apart by comparing msg.what with the hash code of each name.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity.RequestTask;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.DistanceFormatter;
import com.cymetro.wankasportwristlet.activity.circle.MovementListActivity;
import com.cymetro.wankasportwristlet.activity.circle.SystemNoticeActivity;
import com.cymetro.wankasportwristlet.activity.setting.TestActivity;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BurstCounter;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.PointsIconUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.CircleImageView;
import com.cymetro.wankasportwristlet.view.PhoneSecretTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserInfoActivity extends RegisterXmppServiceActivity implements
        View.OnClickListener {
    private CircleImageView avatarView;    // 头像
    /**
     * Masks the text unless disableSecret is called, which refreshUserInfo does only for the
     * logged-in user's own profile.
     */
    PhoneSecretTextView nicknameView;  // 昵称，可隐藏手机号的
    private TextView integralView;  // 积分
    private TextView signView;      // 签名
    private ImageView gradeImage;   // 等级图
    LinearLayout functionLayout;    // 功能区
    /**
     * The profile being shown. For the own profile it is replaced with App's copy on every
     * onResume, so edits made in UserInfoModifyActivity appear on return.
     */
    UserInfo userInfo;

    private TextView lastTimeView;  // 最后有效时间
    private TextView distanceView;  // 距离
    private TextView checkInView;   // 打卡
    private TextView sleepHourView, sleepHourUnit;
    private TextView sleepMinutesView, sleepMinutesUnit;

    private TextView rankingView, movementView, medalView, noticeView;
    ImageView activityUnreadIcon, noticeUnreadIcon;
    LinearLayout notifyLayout, rankingLayout, smsLayout, activityLayout, medalLayout, eventLayout;
    private TextView integralRulesView;

    /**
     * Recreated by each registerRefreshReceiver call in onResume and unregistered in onPause, so
     * each registration has one matching unregister.
     */
    ActionBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle(getResources().getString(R.string.gerenziliao));
        findViewById(R.id.titleView).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Without this extra the screen falls back to the logged-in user. isSelf and later code
        // call userInfo.getUserId(), so the fallback must supply an id.
        userInfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
        if (userInfo == null) {
            userInfo = App.getInstance().getUserInfo();
        }
        // Only other users' data comes from the server. The own profile's summary is computed
        // locally in refreshUserInfo instead.
        if (!isSelf()) {
            requestFriendInfo(userInfo.getUserId());
        }
        initViews();
    }

    private boolean isSelf() {
        // Compares user ids with equals on the shown profile's id, so that id must not be null.
        return userInfo.getUserId().equals(App.getLoginUserId());
    }

    private void requestFriendInfo(String username) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            // The handler recognises the reply by the hash code of this same method name,
            // "getFriendInfo".
            new RequestTask().execute(jsonObject.toString(), "getFriendInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Handler createHandler() {

        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    LogHelper.p("返回：", msg.obj);
                    // Ranking replies are matched so they fall into no other branch, but nothing
                    // is done with them.
                    if (msg.what == "getMyPointRanking".hashCode()) {
                        // ranking results are not shown here
                    } else if (msg.what == "getFriendInfo".hashCode()) {
                        // The reply text must parse as a JSON object holding "points" and
                        // "summary". A missing key throws, and the outer catch skips the rest of
                        // this message.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        userInfo.setPoints(object.getInt("points"));
                        // A value of -1 means the points are unknown; a placeholder string is
                        // shown instead of the number.
                        integralView.setText(userInfo.getPoints() == -1 ? getString(R.string.wanka_264) : userInfo.getPoints() + "");
                        // Has its own catch, so a failed icon lookup still leaves the points text
                        // and the summary handling in place.
                        try {
                            gradeImage.setBackgroundResource(PointsIconUtils.getPointsIcon(userInfo.getPoints()));
                            gradeImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An empty "summary" string skips the sport block entirely, and the
                        // summary section stays hidden.
                        if (!TextUtils.isEmpty(object.getString("summary"))) {
                            JSONObject summary = object.getJSONObject("summary");
                            // Keeps only the date part of the timestamp, so the value passed on is
                            // the start of that day parsed as "yyyy-MM-dd".
                            String daytime = DateUtils.convertFormat(summary.getString("daytime"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                            //sleeplen可能为空
                            String distance = summary.getString("distance");
                            int calorie = summary.getInt("calories");
                            // An empty sleeplen counts as 0 minutes. The value is in minutes,
                            // because showSportSummary splits it into hours and minutes.
                            int sleepTotal = TextUtils.isEmpty(summary.getString("sleeplen")) ? 0 : summary.getInt("sleeplen");
                            showSportSummary(DateUtils.parseMillis(daytime, "yyyy-MM-dd"), distance, calorie, sleepTotal);
                        }
                    } else if (msg.what == "ACTION_MESSAGE_COME_REFRESH_INTERFACE".hashCode()) {
                        refreshUnreadBadges();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * Reveals the sport section and fills it. It is shared by the friend reply path and the local
     * summary path, and both pass the distance as text and sleep in minutes.
     */
    private void showSportSummary(long daytimeMillis, String distance, int calorie, int sleepTotalTime) {
        ViewUtils.findView(this, R.id.sport_data_title).setVisibility(View.VISIBLE);
        ViewUtils.findView(this, R.id.sport_data_detail).setVisibility(View.VISIBLE);

        lastTimeView.setText(DateUtils.formatDate(daytimeMillis, getString(R.string.date_format)));
        if (App.isImperialUnit()) {
            // Takes distance as whole meters: "5000" becomes 5.0 km before conversion. Text that
            // is not an integer throws NumberFormatException here.
            double miles = DistanceFormatter.toMiles(Integer.parseInt(distance) / 1000.0d);
            distanceView.setText(String.format("%.2f", miles));
        } else {

            // In metric mode the distance text is shown unchanged, with no unit conversion or
            // formatting.
            distanceView.setText(distance + "");
        }
        // Divides by 1000 and keeps one decimal, so 12345 shows as "12.3". The decimal separator
        // follows the default locale.
        checkInView.setText(String.format("%.1f", ((double) calorie) / 1000.0));

        // Example: 130 minutes gives 2 h and 10 min. For 45 minutes, hours is 0, so the hour views
        // are hidden and the minute unit switches to the wanka_39 string.
        int hours = sleepTotalTime / 60;
        if (hours == 0) {
            sleepHourView.setVisibility(View.GONE);
            sleepHourUnit.setVisibility(View.GONE);
            sleepMinutesUnit.setText(getString(R.string.wanka_39));
        } else {
            sleepHourView.setVisibility(View.VISIBLE);
            sleepHourUnit.setVisibility(View.VISIBLE);
            sleepMinutesUnit.setText(getString(R.string.fen));
        }
        // The hour text is set even when its view is hidden, so it is correct if the view is shown
        // again later.
        sleepHourView.setText(hours + "");

        int minutes = sleepTotalTime % 60;
        sleepMinutesView.setText(minutes + "");
    }

    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();
        Intent intent = new Intent(this, UserInfoModifyActivity.class);
        intent.putExtra("userInfo", userInfo);
        startActivity(intent);
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.touxiang_imageView);
        functionLayout = (LinearLayout) findViewById(R.id.gongnengqu);
        notifyLayout = (LinearLayout) findViewById(R.id.tongzhi_layout);
        rankingLayout = (LinearLayout) findViewById(R.id.paiming_layout);
        medalLayout = (LinearLayout) findViewById(R.id.xunzhang_layout);
        eventLayout = (LinearLayout) findViewById(R.id.huodong_layout);

        // The medal entry is always hidden. The notice and ranking entries are hidden when viewing
        // someone else.
        medalLayout.setVisibility(View.GONE);
        if (!isSelf()) {
            notifyLayout.setVisibility(View.GONE);
            rankingLayout.setVisibility(View.GONE);
        }

        // Same test as isSelf: the edit pen appears only on the own profile.
        if (userInfo.getUserId().equals(App.getLoginUserId())) {
            showRightImageButton();
            setRightImageBtnBg(R.drawable.pen);
        }

        nicknameView = (PhoneSecretTextView) findViewById(R.id.user_nickname_tv);
        integralView = (TextView) findViewById(R.id.user_integral_tv);
        signView = (TextView) findViewById(R.id.user_sign_tv);

        lastTimeView = (TextView) findViewById(R.id.nin_zui_jin_time);
        distanceView = (TextView) findViewById(R.id.user_distance_tv);
        checkInView = (TextView) findViewById(R.id.daka_tv);
        sleepHourView = (TextView) findViewById(R.id.sleep_hour_tv);
        sleepHourUnit = (TextView) ViewUtils.findView(this, R.id.sleep_hour_unit);
        sleepMinutesView = (TextView) findViewById(R.id.sleep_minutes_tv);
        sleepMinutesUnit = (TextView) ViewUtils.findView(this, R.id.sleep_minutes_unit);
        rankingView = (TextView) findViewById(R.id.check_ranking_tv);
        movementView = (TextView) findViewById(R.id.check_movement_tv);
        medalView = (TextView) findViewById(R.id.check_medal_tv);
        noticeView = (TextView) findViewById(R.id.check_inform_tv);
        gradeImage = (ImageView) findViewById(R.id.user_grade_image);
        activityUnreadIcon = (ImageView) findViewById(R.id.iv_activity_noread);
        noticeUnreadIcon = (ImageView) findViewById(R.id.iv_notice_noread);

        activityLayout = (LinearLayout) findViewById(R.id.ll_activity);
        activityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this,
                        MovementListActivity.class);
                // The activity list is for the displayed user, not necessarily the logged-in one.
                intent.putExtra("User_id", userInfo.getUserId());
                startActivity(intent);
            }
        });
        smsLayout = (LinearLayout) findViewById(R.id.ll_sms);
        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this,
                        SystemNoticeActivity.class);
                startActivity(intent);
            }
        });

        integralRulesView = (TextView) findViewById(R.id.integral_rules_tv);
        integralRulesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserInfoActivity.this, IntegralRulesActivity.class));

            }
        });

        // With imperial units the distance label reads miles, matching the conversion in
        // showSportSummary.
        if (App.isImperialUnit()) {
            ((TextView) findViewById(R.id.danwei)).setText(getString(R.string.mile));
        }
    }

    /**
     * For the own profile, a background task builds the newest summary and displays it on
     * completion. The header fields then fill from userInfo straight away, for any profile.
     */
    private void refreshUserInfo() {
        if (isSelf()) {
            new MyAsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadDaySummary((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    showSummary((DaySummary) o);
                }

                protected DaySummary loadDaySummary(Void... args) {
                    // calculateAll runs on the background thread before the load, so the summary
                    // that follows reflects it.
                    DaySummaryHelper.calculateAll();
                    ArrayList<DaySummary> summaries = (ArrayList<DaySummary>) DaySummaryHelper.loadSummaries(1, false);
                    // An empty result yields null, and showSummary then shows today's date with
                    // zero distance, calorie and sleep.
                    return summaries.size() > 0 ? summaries.get(0) : null;
                }

                protected void showSummary(DaySummary summary) {
                    String dateStr, distance;
                    int calorie, sleepTotal = 0;
                    // Defaults for when no summary exists; they are overwritten below if one is
                    // found.
                    dateStr = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
                    distance = "0";
                    calorie = 0;
                    sleepTotal = 0;
                    if (summary != null) {
                        dateStr = DateUtils.formatDate(summary.getDate(), "yyyy-MM-dd");
                        distance = summary.getDistance() + "";
                        calorie = summary.getCalorie();
                        // Divided by 60 before the split into hours and minutes: a stored 7800 is
                        // passed as 130, which shows 2 h 10 min.
                        sleepTotal = summary.getSleepTotal() / 60;
                    }
                    showSportSummary(DateUtils.parseMillis(dateStr, "yyyy-MM-dd"), distance, calorie, sleepTotal);
                }
            }.executeLocal(new Void[0]);
        }

        Log.d("rd96", "ddddddddddddddddddd::::::" + userInfo.getHeadpath());
        ImageLoaderHelper.displayAvatar(userInfo.getHeadpath(),
                avatarView);
        if (App.getLoginUserId().equals(userInfo.getUserId())) {
            // Without this call the view keeps masking; only the logged-in user sees their own
            // full nickname.
            nicknameView.disableSecret();
        }
        nicknameView.setText(userInfo.getNick());
        // Leading space before the value. -1 means unknown points, and the grade icon is hidden in
        // that case.
        integralView.setText(userInfo.getPoints() == -1 ? " " + getString(R.string.wanka_264) : " " + userInfo.getPoints());
        if (userInfo.getPoints() != -1) {
            try {
                gradeImage.setImageResource(PointsIconUtils.getPointsIcon(userInfo.getPoints()));
                gradeImage.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            gradeImage.setVisibility(View.GONE);
        }
        signView.setText("" + userInfo.getSignature());
    }


    /**
     * The activity badge shows when any unread chat message has destination type 2. The notice
     * badge uses total notices from settings minus stored notices plus unread stored ones.
     * Example: 10 total, 8 stored, 1 unread gives 3, so the badge shows. 8 total, 8 stored, 0
     * unread gives 0, so it is hidden.
     */
    public void refreshUnreadBadges() {
        int count = ChatMessageDao.countUnreadByDestType(2);
        if (count > 0) {
            activityUnreadIcon.setVisibility(View.VISIBLE);
        } else {
            activityUnreadIcon.setVisibility(View.GONE);
        }

        int totalSystemNoticeCount = AppSettings.getInstance().getNoticeNum();
        int readNoticeCount = SystemNoticeDao.countAll();
        int unReadNoticeCount = SystemNoticeDao.countUnread();

        if (totalSystemNoticeCount - readNoticeCount + unReadNoticeCount > 0) {
            noticeUnreadIcon.setVisibility(View.VISIBLE);
        } else {
            noticeUnreadIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ranking_layout:
            // Both ranking ids open the same ranking screen.
            case R.id.check_ranking_tv:
                Intent intent = new Intent(this,
                        RankingActivity.class);
                startActivity(intent);
                break;

            case R.id.titleView:
                // A boolean resource decides whether repeated taps on the title count toward
                // opening the test screen.
                if (getResources().getBoolean(R.bool.call_dragon_by_7_click)) {
                    clickTimer.record();
                }
                break;
        }
    }

    /**
     * Each counted title tap calls record. When the counter reaches its threshold, onThreshold
     * opens TestActivity.
     */
    private BurstCounter clickTimer = new BurstCounter(500, 6) {
        @Override
        protected void onThreshold() {
            startActivity(new Intent(UserInfoActivity.this, TestActivity.class));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registers before the refresh, so a broadcast arriving during the refresh still reaches
        // the handler.
        registerRefreshReceiver();
        if (isSelf()) {
            userInfo = App.getInstance().getUserInfo();
        }
        refreshUserInfo();
        refreshUnreadBadges();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver created by the matching onResume.
        unregisterReceiver(receiver);
    }

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_MESSAGE_COME_REFRESH_INTERFACE");
        receiver = new ActionBroadcastReceiver(mHandler);
        registerReceiver(receiver, intentFilter);
    }

}
