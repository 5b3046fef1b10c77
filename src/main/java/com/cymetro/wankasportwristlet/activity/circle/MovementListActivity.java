/*
 * Shows a group's activities, or a friend's when a User_id extra is given, in two tabs: ongoing
 * (with upcoming) and ended. fetchActivities sends one paged request per tab. The handler parses
 * each reply, saves the records through ActivityDao, records their uids in activityIds and
 * advances that tab's page number. classifyActivities then reloads every recorded uid from the DAO
 * and splits the records by server time, and the refresh methods push the lists to the tab
 * fragments through EventListener. The two refresh broadcasts rerun the same classify-and-push
 * path while the screen is resumed.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementListActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TextView tabOngoingLabel;
    private TextView tabEndedLabel;
    private ActionBroadcastReceiver actionReceiver;
    private String currentTab = "A";
    private String groupId = "";
    /**
     * Used as both the tab id and the fragment tag, so refreshOngoingTab and refreshEndedTab find
     * the fragments by these strings.
     */
    private String ongoingTag = "ongoing";
    private String endedTag = "end";

    /**
     * Hands the ended list to callers; classifyActivities clears and refills the same list object,
     * so a held reference sees later updates.
     */
    public ArrayList<CircleActivity> onLeftBtnClick() {
        return endedActivities;
    }

    public ArrayList<CircleActivity> getUpcomingActivities() {
        return upcomingActivities;
    }

    public ArrayList<CircleActivity> getOngoingActivities() {
        return ongoingActivities;
    }

    /**
     * Next page to request per tab; each reply sets it to that reply's pageNum plus one, e.g. a
     * reply for page 2 makes the next request ask for page 3.
     */
    private int endedPageNum = 1;
    private int ongoingPageNum = 1;
    private int pageSize = 10;
    /**
     * Item count of the last reply per tab, read by isLastPage; starting at pageSize means no end
     * is reported before the first reply arrives.
     */
    private int endedItemCount = 10;
    private int ongoingItemCount = 10;
    private String User_id = "";
    /**
     * Server clock from the latest reply; while it is empty, classifyActivities falls back to the
     * device time.
     */
    private String systemTime = "";

    private void initTitleBar() {
        setTitleText(getResources().getString(R.string.movement));
        // The add button appears only for one's own list, where no friend id was passed.
        if (isOwnList()) {
            showRightImageButton();
        }
        setRightImageBtnBg(R.drawable.add);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_list);

        // The receiver must exist before onResume registers it.
        actionReceiver = new ActionBroadcastReceiver(messageHandler);
        this.groupId = getIntent().getStringExtra("groupid");
        this.User_id = getIntent().getStringExtra("User_id");
        setupTabs();
        initTitleBar();

        // Requests page 1 of the ended list (isend 1), then page 1 of the ongoing list (isend 0).
        fetchActivities(1);
        fetchActivities(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reclassifies before listening again, so an id added while away, such as one returned
        // through onActivityResult, is sorted into the lists.
        classifyActivities();
        registerActionReceiver();
        Log.d("liu", "movement_acticity_onResume");
    }

    private void registerActionReceiver() {
        IntentFilter i = new IntentFilter();
        i.addAction("ACTION_REFRESH_INTERFACE");
        i.addAction("ACTION_MESSAGE_COME_REFRESH_INTERFACE");
        // Registered here and unregistered in onPause, so refresh broadcasts are handled only
        // while the screen is in the foreground.
        registerReceiver(actionReceiver, i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("liu", "msg=" + msg.toString());
                try {
                    // A message whose obj equals this string resource only pushes the current
                    // lists to both tabs again, without reclassifying.
                    if (getString(R.string.wanka_244).equals(msg.obj)) {
                        refreshEndedTab();
                        refreshOngoingTab();
                    } else if (msg.what == "getActivityByGroupId".hashCode() || msg.what == "getFriendActivity".hashCode()) {
                        if (msg.what == "getActivityByGroupId".hashCode()) {
                        }
                        // The reply must hold activity, systemTime, isend and pageNum; a missing
                        // key throws JSONException, caught below, and the remaining steps for that
                        // reply are skipped.
                        JSONObject j = new JSONObject(msg.obj.toString());
                        JSONArray a = j.getJSONArray("activity");
                        // Stored before classifying so the split uses the server's clock rather
                        // than the device's.
                        systemTime = j.getString("systemTime");
                        Log.d("liu", a.length() + "chang0");
                        ArrayList<CircleActivity> list = new ArrayList<>();
                        for (int i = 0; i < a.length(); i++) {

                            list.add(new CircleActivity(a.getJSONObject(i)));
                        }
                        // isend "0" marks an ongoing-page reply; any other value is treated as an
                        // ended page.
                        if (j.get("isend").toString().equals("0")) {
                            ongoingPageNum = Integer.parseInt(j.getString("pageNum")) + 1;
                            ongoingItemCount = a.length();
                            // Saving must come before classifyActivities, because classification
                            // reloads each record from ActivityDao by uid.
                            ActivityDao.saveAll(list);
                            addActivityIds(list);
                            classifyActivities();
                            refreshOngoingTab();
                        } else {
                            endedPageNum = Integer.parseInt(j.getString("pageNum")) + 1;
                            endedItemCount = a.length();
                            ActivityDao.saveAll(list);
                            addActivityIds(list);
                            classifyActivities();
                            refreshEndedTab();
                        }
                    } else if (msg.what == "ACTION_REFRESH_INTERFACE".hashCode()) {
                        // Both broadcast actions rebuild the lists from stored records and push
                        // them to both tabs.
                        classifyActivities();
                        refreshEndedTab();
                        refreshOngoingTab();
                    } else if (msg.what == "ACTION_MESSAGE_COME_REFRESH_INTERFACE".hashCode()) {
                        classifyActivities();
                        refreshEndedTab();
                        refreshOngoingTab();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private List<CircleActivity> activities = new ArrayList<>();
    private List<String> activityIds = new ArrayList<>();
    public ArrayList<CircleActivity> endedActivities = new ArrayList<>();
    public ArrayList<CircleActivity> upcomingActivities = new ArrayList<>();
    public ArrayList<CircleActivity> ongoingActivities = new ArrayList<>();

    /**
     * Keeps uids unique and in first-seen order; classifyActivities walks this list, so it fixes
     * the display order.
     */
    private void addActivityIds(List<CircleActivity> activities) {
        for (CircleActivity a : activities) {
            if (!activityIds.contains(a.getUid())) {
                activityIds.add(a.getUid());
            }
        }
    }

    private void refreshOngoingTab() {
        // The ongoing fragment gets two lists as event 1, ongoing then upcoming; the ended
        // fragment gets only the ended list.
        dispatchToFragment(getSupportFragmentManager().findFragmentByTag(ongoingTag), 1, ongoingActivities, upcomingActivities);
    }

    private void refreshEndedTab() {
        dispatchToFragment(getSupportFragmentManager().findFragmentByTag(endedTag), 1, endedActivities);
    }

    /**
     * True when no friend id was passed, that is when User_id is null, empty or only whitespace.
     */
    public boolean isOwnList() {
        return User_id == null || User_id.trim().equals("");
    }

    /**
     * Reports whether the last reply for the tab (0 ongoing, 1 ended) was short, showing a toast
     * if so. With pageSize 10, a reply of 7 items returns true and one of 10 returns false. Other
     * isend values return false.
     */
    public boolean isLastPage(int isend) {
        if (isend == 0) {
            if (ongoingItemCount < pageSize) {
                ToastHelper.showToast(getString(R.string.wanka_245));
                return true;
            } else {
                return false;
            }
        } else if (isend == 1) {
            if (endedItemCount < pageSize) {
                ToastHelper.showToast(getString(R.string.wanka_245));
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void classifyActivities() {
        activities.clear();
        // When the shown user is the logged-in user, only records found through findManagedByUid
        // are kept; otherwise every findByUid result is added, and null ones are skipped in the
        // loop below.
        if (App.getLoginUserId().equals(User_id)) {
            for (String id : activityIds) {
                CircleActivity a = ActivityDao.findManagedByUid(id);
                if (a != null) {
                    activities.add(a);
                }
            }
        } else {
            for (String id : activityIds) {
                activities.add(ActivityDao.findByUid(id));
            }
        }
        upcomingActivities.clear();
        endedActivities.clear();
        ongoingActivities.clear();
        Date serverTime = new Date();
        if (!TextUtils.isEmpty(systemTime)) {
            serverTime = DateUtils.parseDateTime(systemTime);
        }
        for (CircleActivity activity : activities) {
            LogHelper.wBug("加载的活动：", activity);
            if (activity != null) {
                Date endTime = DateUtils.parseDateTime(activity.getEndTime());
                Date startTime = DateUtils.parseDateTime(activity.getStartTime());
                // With server time 12:00, a start of 13:00 is upcoming; 10:00 to 11:00 is ended;
                // 10:00 to 14:00 is ongoing. A start exactly at the server time is not upcoming,
                // and an end exactly at it is not ended.
                if (startTime.after(serverTime)) {
                    // upcoming activities
                    upcomingActivities.add(activity);
                } else {
                    if (endTime.before(serverTime)) {
                        endedActivities.add(activity);
                    } else {
                        ongoingActivities.add(activity);
                    }
                }
            }
        }
    }

    @Override
    protected void onRightImageBtnClick() {
        Intent intent = new Intent(this, CreateMovementActivity.class);
        intent.putExtra("groupId", groupId);
        // Request code 1001 is matched in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 1001) {
            // The new id is appended without a duplicate check; onResume, which follows on return,
            // reclassifies it into the lists when ActivityDao holds a record for it.
            activityIds.add(data.getStringExtra("id"));
        }
    }

    private void setupTabs() {
        FragmentTabHost mTabHost = (FragmentTabHost) ViewUtils.findView(this, android.R.id.tabhost);
        // Both tab fragments live in fl_real_content under the support fragment manager, which is
        // where findFragmentByTag later looks for them.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.fl_real_content);

        View view = getLayoutInflater().inflate(R.layout.circle_tab, null);
        tabOngoingLabel = (TextView) view.findViewById(R.id.textView1);
        tabOngoingLabel.setText(R.string.movement_ongoing);
        View view2 = getLayoutInflater().inflate(R.layout.circle_tab, null);
        tabEndedLabel = (TextView) view2.findViewById(R.id.textView1);
        tabEndedLabel.setText(R.string.movement_end);

        // The ongoing tab is added first, so it is the tab shown initially.
        mTabHost.addTab(mTabHost.newTabSpec(ongoingTag).setIndicator(view), MovementOngoingFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(endedTag).setIndicator(view2), MovementEndListFragment.class, null);

        mTabHost.getTabWidget().setDividerDrawable(getResources().getDrawable(R.drawable.line_01));
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                currentTab = tabId;
                if (ongoingTag.equals(tabId)) {
                } else if (endedTag.equals(tabId)) {
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 获取圈子活动列表
     */
    public void fetchActivities(int isend) {
        JSONObject json = new JSONObject();
        try {
            // Both tabs send the same groupId, pageRow and username; only isend and the matching
            // page number differ.
            json.put("groupId", groupId);
            json.put("pageRow", pageSize);
            json.put("updateTime", "");
            json.put("username", App.getLoginUserId());
            if (isend == 0) {
                json.put("isend", isend);
                json.put("pageNum", ongoingPageNum);
            } else {
                json.put("isend", isend);
                json.put("pageNum", endedPageNum);
            }
            Log.d("liu", "json=" + json.toString());
            // A friend's list adds friendname and uses getFriendActivity; the handler accepts
            // replies for either request name.
            if (isOwnList()) {
                new FragmentRequestTask().execute(json.toString(), "getActivityByGroupId");
            } else {
                json.put("friendname", User_id);
                new FragmentRequestTask().execute(json.toString(), "getFriendActivity");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when findFragmentByTag found nothing, e.g. before that tab's fragment has been
     * added. Any fragment found must implement EventListener, or the cast throws
     * ClassCastException.
     */
    private void dispatchToFragment(Fragment fragment, int eventType, Object... params) {
        if (fragment != null) {
            ((EventListener) fragment).onEvent(eventType, params);
        }
    }
}
