/*
 * Hosts four tabbed fragments (my groups, hot groups, friends and hot activities) and holds the
 * lists they show, which fragments read through the getters and are told to redraw through
 * EventListener events. On creation it reads friends and groups from local storage on a worker
 * thread after a 200 ms delay. Message 1001 on the handler then notifies the two local tabs and
 * sends three network requests. The handler matches each reply by comparing msg.what with the
 * hashCode of the key string given to FragmentRequestTask, then parses it, merges it into the
 * matching list and passes that list to its fragment. The bound XmppConnectionService and several
 * message codes decide the title text, and refresh messages or a restart reload the local lists.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.util.ListUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.cymetro.wankasportwristlet.view.SelectSizeChangeTextView;
import com.cymetro.wankasportwristlet.view.ViewSizeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子
 */

public class CircleofFriendsActivity extends BaseFragmentActivity implements SearchView.SearchListener {
    private ActionBroadcastReceiver refreshReceiver;
    private SelectSizeChangeTextView friendTabView;
    private SelectSizeChangeTextView myCircleTabView;
    private SelectSizeChangeTextView hotCircleTabView;
    private SelectSizeChangeTextView hotActivityTabView;
    private TabWidget tabWidget;
    /**
     * Starts as "circle" because that is the first tab added in initTabs, so onRightImageBtnClick
     * opens the create-circle screen before any tab change is reported.
     */
    private String currentTab = "circle";
    private LinearLayout linearLayout;
    /**
     * All five lists are handed out live by the getters below, so fragments see every clear, add
     * and remove made here without receiving a copy.
     */
    ArrayList<UserInfo> friendList = new ArrayList<>();
    ArrayList<GroupInfo> myGroupList = new ArrayList<>();
    ArrayList<GroupInfo> hotGroupList = new ArrayList<>();
    ArrayList<GroupInfo> searchGroupList = new ArrayList<>();
    ArrayList<CircleActivity> hotActivityList = new ArrayList<>();
    /**
     * Each page counter starts at 1 and is increased only when a reply for that list holds at
     * least one item; the setters let callers reset it, for example back to 1 before reloading
     * from the start.
     */
    int circlePage = 1;
    int searchPage = 1;
    int activityPage = 1;
    private SearchView searchView;
    private XmppConnectionService xmppService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before initTitle and initTabs, since both look up views by id in it.
        setContentView(R.layout.activity_circle_of_friends);
        Log.d("liu","circleOfFriendsOcreate");
        initTitle();
        initTabs();
        showTimeoutToast = false;
        setRightImageBtnBg(R.drawable.circle_add);
        showRightImageButton();
        //清空好友列表
        UserRelationStore.removeAllFriends();
        //异步加载从网上加载的内容
        loadDataDelayed();
        Intent intent = new Intent(this, XmppConnectionService.class);
        // Bound here and unbound in onDestroy so the binding spans the whole activity lifetime;
        // serviceConnection is a field initializer, so it already exists when this runs.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    protected boolean shouldShowLoading() {
        // Whatever the App reports decides whether the base class shows a loading indicator for
        // this screen.
        return App.getInstance().consumeFirstRunFlag();
    }


    /**
     * Counts onStart calls so that only the first one, which follows onCreate, skips the
     * synchronous reload; onCreate has already scheduled loadDataDelayed for that.
     */
    private int startCount = 0;


    /**
     * 切换至当前界面重新加载
     */
    @Override
    protected void onStart() {
        // Post-increment compares the old value: the first call sees 0 and skips, every later
        // return to the screen (for example from a detail screen) reloads friends and groups from
        // local storage on the main thread and notifies both local tabs.
        if (startCount++ > 0) {
            onLeftBtnClick();
            refreshGroups();
            refreshTabs();
        }
        super.onStart();
    }

    /**
     * Rebuilds friendList from local storage with an empty UserInfo kept at index 0 ahead of the
     * stored friends, the same layout loadDataDelayed produces.
     */
    public void onLeftBtnClick() {
        friendList.clear();
        friendList.add(new UserInfo());
        friendList.addAll(UserRelationStore.loadFriendList());
    }

    public void refreshGroups() {
        //重新加载圈子列表
        myGroupList.clear();
        // CircleHelper.loadAll(0) is the same query loadDataDelayed uses, so both paths fill
        // myGroupList the same way.
        myGroupList.addAll(CircleHelper.loadAll(0));

    }

    public void refreshTabs() {
        // Event 0 only tells the fragment to redraw from the activity's lists; the fragments for
        // tabs not yet opened do not exist and are skipped by notifyFragment.
        notifyFragment(getSupportFragmentManager()
                .findFragmentByTag("circle"), 0);
        notifyFragment(getSupportFragmentManager()
                .findFragmentByTag("friends"), 0);

    }


    /**
     * 刷新好友和圈子
     */
    public void loadDataDelayed() {
        // Created on the calling thread (the main thread from onCreate), so the runnable below
        // runs on the main thread after 200 ms and only then starts the worker thread.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The local reads run off the main thread; the lists are then filled on the main
                // thread. Message 1001 then hands control back to messageHandler, which notifies
                // fragments and sends the network requests.
                new Thread() {
                    public void run() {
                        // Reads are copied into new lists on the worker thread, so the activity's
                        // own lists are touched only inside the runnable posted to messageHandler.
                        final ArrayList<UserInfo> friends = new ArrayList<>(UserRelationStore.loadFriendList());
                        final ArrayList<GroupInfo> groups = new ArrayList<>(CircleHelper.loadAll(0));
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                friendList.clear();
                                friendList.add(new UserInfo());
                                friendList.addAll(friends);
                                myGroupList.clear();
                                myGroupList.addAll(groups);
                                // Sent only after both lists are filled, so the 1001 branch
                                // notifies fragments with complete local data before the network
                                // replies start merging into them.
                                messageHandler.sendEmptyMessage(1001);
                            }
                        });

                    }
                }.start();


            }
        }, 200);
    }

    /**
     * FragmentTabHost uses the tab tag as the fragment tag and creates a tab's fragment only when
     * that tab is first shown, so findFragmentByTag can return null. Any non-null fragment must
     * implement EventListener or the cast throws.
     */
    private void notifyFragment(Fragment fragment, int event, Object... params) {
        if (fragment != null) // 可能为空
            ((EventListener) fragment).onEvent(event, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers a fresh receiver and onPause unregisters it, so broadcasts reach
        // messageHandler only while the screen is in the foreground.
        registerRefreshReceiver();
        Log.d("liu", "circleOfonResume");
    }

    private void registerRefreshReceiver() {
        // The receiver is given messageHandler; the handler below has branches for the hashCodes
        // of "ACTION_REFRESH_INTERFACE" and "ACTION_INTENT_GET_NEW_MSG".
        refreshReceiver = new ActionBroadcastReceiver(messageHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REFRESH_INTERFACE");
        intentFilter.addAction("ACTION_INTENT_GET_NEW_MSG");
        intentFilter.addAction("ACTION_LOGIN_MESSAGE");
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
    }


    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();
        // Only the friends and circle tabs act here; the tab listener hides the button on the
        // other two tabs.
        if ("friends".equals(currentTab)) {
            startActivity(new Intent(this, InviteFriendsActivity.class));
        } else if ("circle".equals(currentTab)) {
            startActivity(new Intent(this, CreateCircleForTypeActivity.class));
        }
    }

    @Override
    protected void onTitleClick() {

    }

    private void initTitle() {
        setTitleText(getResources().getString(R.string.item_friend_circle));
        linearLayout = (LinearLayout) ViewUtils.findView(this, R.id.linear_layout);
    }

    private void initTabs() {
        FragmentTabHost tabHost = (FragmentTabHost) ViewUtils.findView(this, android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.fl_real_content);
        tabWidget = tabHost.getTabWidget();
        //好友列表
        View indicatorCircle = getLayoutInflater().inflate(R.layout.circle_tab, null);
        friendTabView = (SelectSizeChangeTextView) indicatorCircle.findViewById(R.id.textView1);
        friendTabView.setText(R.string.friend_list);
        //我的圈子
        View myCircle = getLayoutInflater().inflate(R.layout.circle_tab, null);
        myCircleTabView = (SelectSizeChangeTextView) myCircle.findViewById(R.id.textView1);
        myCircleTabView.setText(R.string.my_circle);
        //热门圈子
        View hotCircle = getLayoutInflater().inflate(R.layout.circle_tab, null);
        hotCircleTabView = (SelectSizeChangeTextView) hotCircle.findViewById(R.id.textView1);
        hotCircleTabView.setText(R.string.hot_circle);
        //热门活动
        View hotActivity = getLayoutInflater().inflate(R.layout.circle_tab, null);
        hotActivityTabView = (SelectSizeChangeTextView) hotActivity.findViewById(R.id.textView1);
        hotActivityTabView.setText(R.string.hot_ancticity);
        // For Russian only, all four tab labels use a selected text size of 15 sp.
        if (App.getLanguage().equals("ru")) {
            friendTabView.setSelectSizeSP(15);
            myCircleTabView.setSelectSizeSP(15);
            hotCircleTabView.setSelectSizeSP(15);
            hotActivityTabView.setSelectSizeSP(15);
        }

        // These tag strings are the keys that findFragmentByTag uses elsewhere in this class, so
        // renaming one here requires changing every lookup with it.
        tabHost.addTab(tabHost.newTabSpec("circle")
                .setIndicator(myCircle), MyCircleFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("hot_circle")
                .setIndicator(hotCircle), HotCircleFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("friends")
                .setIndicator(indicatorCircle), FriendListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("hot_activity")
                .setIndicator(hotActivity), HotActivityFragment.class, null);
        tabHost.getTabWidget().setDividerDrawable(
                getResources().getDrawable(R.drawable.line_01));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Stored so onRightImageBtnClick can choose which screen to open for the current
                // tab.
                currentTab = tabId;
                LogHelper.p("切换到:", currentTab);
                if ("friends".equals(tabId)) {
                    showRightImageButton();
                } else if ("circle".equals(tabId)) {
                    showRightImageButton();
                } else if ("hot_circle".equals(tabId)) {
                    dismissRightImageButton();
                } else if ("hot_activity".equals(tabId)) {
                    dismissRightImageButton();
                }
            }
        });
    }

    /**
     * 根据连接状态设置标题(0、1、2)
     */
    private void showErrorToast(int errorCode) {
        // Values other than 0, 1 and 2 match no case and leave the title unchanged; the same
        // method is used for both the service's connection state and the handler's status codes.
        switch (errorCode) {
            case 0:
                setTitleText(getString(R.string.wanka_212));
                break;
            case 1:
                setTitleText(getString(R.string.wanka_211));
                break;
            case 2:
                setTitleText(getString(R.string.wanka_210));
                break;
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            XmppConnectionService.LocalBinder localBinder = (XmppConnectionService.LocalBinder) iBinder;
            // Binding is asynchronous, so xmppService is null until this runs; the 502401 branch
            // of the handler checks for that.
            xmppService = localBinder.getService();
            showErrorToast(xmppService.getConnectionState());

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected Handler createHandler() {
        // One handler serves connection status codes, the 1001 local-load signal, network replies
        // keyed by request-name hashCodes and broadcast actions keyed by action hashCodes; the
        // switch and the if-chain are independent, so both run for every message.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogHelper.p("msg.what", msg.what);
                // Status codes map to title variants: -47, 401 and 502 give 0, -3 gives 1, 0 gives
                // 2, and 502401 reads the live state from the service.
                switch (msg.what) {
                    case -47:
                    case 401:
                    case 502:
                        showErrorToast(0);
                        break;
                    case -3:
                        showErrorToast(1);
                        break;
                    case 0:
                        showErrorToast(2);
                        break;
                    case 502401:
                        if (xmppService != null)
                            showErrorToast(xmppService.getConnectionState());
                        break;
                }
                // Reached once per loadDataDelayed: the local tabs redraw from stored data first,
                // then the login, hot-activity and hot-group requests go out with the current page
                // counters.
                if (msg.what == 1001) {

                    try {
                        //通知刷新
                        notifyFragment(getSupportFragmentManager()
                                .findFragmentByTag("circle"), 0);
                        notifyFragment(getSupportFragmentManager()
                                .findFragmentByTag("friends"), 0);
                        requestLoginInfo();
                        //热门活动
                        requestHotActivities();
                        //热门圈子
                        requestHotGroups();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //如果是登录信息
                } else if (msg.what == "getLoginInfo".hashCode()) {
                    try {
                        String jsonStr = (String) msg.obj;
                        if ("time_out".equals(jsonStr)) {
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("circle"), 4);
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("friends"), 4);

                        } else {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            //把好友列表信息添加到好友列表管理类中
                            JSONArray friends = jsonObject.getJSONArray("friend");
                            LogHelper.p("friend list", friends);
                            ArrayList<UserInfo> userInfos = UserInfo.fromJsonArray(friends, 0);
                            for (UserInfo userInfo : userInfos) {
                                // Merge by equals: a matching entry is removed and the new one
                                // appended, so updated items move to the end. For example [blank,
                                // A, B] with reply [B2] where B2 equals B becomes [blank, A, B2].
                                if (friendList.contains(userInfo))
                                    friendList.remove(userInfo);
                                friendList.add(userInfo);
                            }
                            UserRelationStore.processMessages(friendList);

                            //我的圈子列表
                            JSONArray myGroupArray = jsonObject.getJSONArray("myGroup");
                            LogHelper.p("myGroup", myGroupArray);
                            ArrayList<GroupInfo> myGroupInfos = GroupInfo.fromJsonArray(myGroupArray);
                            //保存圈子
                            UserRelationStore.processRequests(new ArrayList<GroupOrActivity>(myGroupInfos), 4);
                            for (GroupInfo myGroup : myGroupInfos) {
                                if (myGroupList.contains(myGroup))
                                    myGroupList.remove(myGroup);
                                myGroupList.add(myGroup);
                            }
                            // Saves the whole merged list, not just the reply, so local storage
                            // matches what the circle tab shows.
                            CircleHelper.saveAll(myGroupList);
                            //通知刷新
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("circle"), 0);
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("friends"), 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //如果是热门活动
                } else if (msg.what == "getHotActivity".hashCode()) {
                    try {
                        String jsonStr = (String) msg.obj;
                        // On timeout the fragment gets event 4 and the method returns, skipping
                        // the event 3 notification below.
                        if ("time_out".equals(jsonStr)) {
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("hot_activity"), 4);
                            return;
                        }

                        JSONArray jsonArray = new JSONArray(jsonStr);
                        ArrayList<CircleActivity> circleActivities = CircleActivity.fromJsonArray(jsonArray);
                        if (circleActivities.size() > 0) {
                            // Pages accumulate: with activityPage 1 and a reply of 15 items, the
                            // list grows by 15 and the next request asks for page 2; an empty
                            // reply leaves both the list and the page unchanged.
                            hotActivityList.addAll(circleActivities);
                            activityPage++;
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged; the fragment is still notified below
                        // with the unchanged list.
                        e.printStackTrace();
                    }
                    //刷新界面
                    notifyFragment(getSupportFragmentManager()
                            .findFragmentByTag("hot_activity"), 3, hotActivityList);
                    //如果是热门圈子
                } else if (msg.what == "getHotGroup".hashCode()) {
                    try {
                        String jsonStr = (String) msg.obj;
                        if ("time_out".equals(jsonStr)) {
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("hot_circle"), 4);
                            return;
                        }
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        LogHelper.p("hotcicle", jsonArray);
                        ArrayList<GroupInfo> cicleinfos = GroupInfo.fromJsonArray(jsonArray);
                        if (cicleinfos.size() > 0) {
                            // Same paging rule as hot activities, using circlePage; the fragment
                            // then receives the full accumulated list with event 1.
                            hotGroupList.addAll(cicleinfos);
                            circlePage++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyFragment(getSupportFragmentManager()
                            .findFragmentByTag("hot_circle"), 1, hotGroupList);
                    //如果是搜索
                } else if (msg.what == "serachGroup".hashCode()) {
                    try {
                        String jsonStr = (String) msg.obj;
                        if ("time_out".equals(jsonStr)) {
                            notifyFragment(getSupportFragmentManager()
                                    .findFragmentByTag("hot_circle"), 4);
                            return;
                        }
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        ArrayList<GroupInfo> searchInfos = GroupInfo.fromJsonArray(jsonArray);
                        if (searchInfos.size() > 0) {
                            // searchGroupList is only appended to here, so a new query shows
                            // earlier results too unless the list is cleared elsewhere through
                            // getSearchGroupList.
                            searchGroupList.addAll(searchInfos);
                            searchPage++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyFragment(getSupportFragmentManager()
                            .findFragmentByTag("hot_circle"), 2, searchGroupList);

                } else if (msg.what == "ACTION_REFRESH_INTERFACE".hashCode()) {
                    // Reloads friends and groups from local storage and redraws both local tabs.
                    onLeftBtnClick();
                    refreshGroups();
                    refreshTabs();
                } else if (msg.what == "ACTION_INTENT_GET_NEW_MSG".hashCode()) {
                    // Reloads only groups, but still notifies both local tabs.
                    refreshGroups();
                    refreshTabs();
                }

            }
        };
    }

    //请求登录信息
    public void requestLoginInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", App.getLoginUserId());
            // Sends the newest group and user update times held locally, so the server can be
            // asked only for changes since then.
            jsonObject.put("groupUpdateTime", CircleHelper.getMaxUpdateTime());
            jsonObject.put("userUpdateTime", UserInfoDao.getLastModifiedTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The second argument is the key whose hashCode the handler compares msg.what against; the
        // same pairing holds for the other request methods.
        new FragmentRequestTask().execute(jsonObject.toString(), "getLoginInfo");
    }

    //设置热门圈子的页码
    public void setCirclePage(int page) {
        circlePage = page;
    }

    //请求热门圈子信息
    public void requestHotGroups() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Page size is fixed at 15 rows in all three paged requests; pageNum comes from the
            // counter the reply handler advances.
            jsonObject.put("pageNum", circlePage);
            jsonObject.put("pageRow", 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new FragmentRequestTask().execute(jsonObject.toString(), "getHotGroup");
    }

    //设置搜索的页码
    public void setSearchPage(int page) {
        searchPage = page;
    }


    //请求搜索圈子信息
    public void searchGroups(String condition) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Condition is sent as given, with no null or empty check here.
            jsonObject.put("condition", condition);
            jsonObject.put("pageNum", searchPage);
            jsonObject.put("pageRow", 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new FragmentRequestTask().execute(jsonObject.toString(), "serachGroup");
    }

    //设置热门活动的页码
    public void setActivityPage(int page) {
        activityPage = page;
    }

    //请求热门活动信息
    public void requestHotActivities() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", App.getLoginUserId());
            jsonObject.put("pageNum", activityPage);
            jsonObject.put("pageRow", 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new FragmentRequestTask().execute(jsonObject.toString(), "getHotActivity");
    }

    public ArrayList<UserInfo> getFriendList() {
        // Returns the live list, so callers that change it change what every fragment reading it
        // sees.
        return friendList;
    }

    public ArrayList<GroupInfo> getMyGroupList() {
        return myGroupList;
    }

    public ArrayList<GroupInfo> getHotGroupList() {
        return hotGroupList;
    }

    public ArrayList<GroupInfo> getSearchGroupList() {
        return searchGroupList;
    }

    public ArrayList<CircleActivity> getHotActivityList() {
        return hotActivityList;
    }

    public void onClick(View v) {

    }

    @Override
    public void onQueryChanged(String query) {

    }

    @Override
    public void onSearchResults(List results, String query) {

    }

    @Override
    public void onSearchClosed(SearchView searchView) {
        // Clearing the reference lets onBackPressed finish the activity instead of trying to close
        // a search.
        this.searchView = null;
        resetTopPadding(false);
    }

    @Override
    public void onSearchOpened(SearchView searchView) {
        this.searchView = searchView;
        // Pads the layout's top by the difference between its own getScreenY and the search view's
        // getScreenY, with no animation, for example 300 and 120 give 180.
        alignTopToView(searchView, false);
    }

    @Override
    public void onBackPressed() {
        // Result 1998 is set whether back closes the search or finishes the activity.
        setResult(1998);
        try {
            // While a search is open, back only closes it; any exception from closing is logged
            // and the activity stays.
            if (searchView != null && searchView.isSearching()) {
                searchView.close();
            } else {
                setResult(1998);
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetTopPadding(boolean animation) {
        if (animation) {
            ViewSizeHelper helper = new ViewSizeHelper(linearLayout);
            // Animates the "TopPadding" property of the helper to 0 over 500 ms; this class only
            // ever passes false, which sets it at once.
            ObjectAnimator.ofInt(helper, "TopPadding", 0).setDuration(500).start();
        } else {
            ViewSizeHelper helper = new ViewSizeHelper(linearLayout);
            helper.setPaddingTop(0);
        }
    }

    private void alignTopToView(View view, boolean animation) {
        ViewSizeHelper me = new ViewSizeHelper(linearLayout);
        ViewSizeHelper other = new ViewSizeHelper(view);

        if (animation) {
            ObjectAnimator.ofInt(me, "TopPadding", me.getScreenY() - other.getScreenY()).setDuration(500).start();
        } else {
            // Same offset as the animated path, applied in one step.
            me.setPaddingTop(me.getScreenY() - other.getScreenY());
        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Another screen can leave an updated group or activity in the App; it is applied here and
        // then set to null, so it is used at most once.
        GroupOrActivity groupOrActivity = App.getInstance().getGroupOrActivity();

        if (groupOrActivity != null) {
            if (groupOrActivity instanceof CircleActivity) {
                CircleActivity activity = (CircleActivity) groupOrActivity;
                // Redraws the hot activity tab with event 3 only when an item with the same id was
                // found and replaced.
                if (ListUtil.replaceById(hotActivityList, activity)) {
                    notifyFragment(getSupportFragmentManager()
                            .findFragmentByTag("hot_activity"), 3, hotActivityList);
                }
            } else if (groupOrActivity instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) groupOrActivity;
                // Only hotGroupList is checked; a GroupInfo listed only in myGroupList or
                // searchGroupList is not replaced here.
                if (ListUtil.replaceById(hotGroupList, groupInfo)) {
                    notifyFragment(getSupportFragmentManager()
                            .findFragmentByTag("hot_circle"), 1, hotGroupList);
                }
            }
            App.getInstance().setGroupOrActivity(null);
        }

    }
}
