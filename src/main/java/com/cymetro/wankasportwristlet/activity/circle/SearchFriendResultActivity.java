/*
 * Shows user search results in sections and sends either a friend request or a family invite when
 * a user row is tapped. Intent extras pick the mode: in join mode three sections hold filtered
 * local friends, phone contacts checked by the server, and network users, while otherwise only the
 * network section is filled once from the passed key. Typed keywords are debounced through the
 * activity handler before runSearch fills the sections the current mode uses. Network replies and
 * broadcasts both arrive on that same handler, told apart by hash codes of their names, and
 * rewrite the shared section lists before the adapter redraws.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.util.FriendUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.view.EmptyRecyclerView;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendResultActivity extends BaseActivity {

    /**
     * Maps each section key used by SectionList to the string resource id for its label; the keys
     * must match the strings passed to findSection exactly.
     */
    public static final Map<String, Integer> searchTypes = new HashMap<>();

    static {
        searchTypes.put("My Friends", R.string.search_type_friend);
        searchTypes.put("My Contacts", R.string.search_type_contacts);
        searchTypes.put("The whole network search results", R.string.search_type_all);
    }

    private boolean joinMode;
    private EmptyRecyclerView listView;
    private TextView emptyView;
    private EditText searchEditText;
    private View searchLayout;

    private ArrayList<UserInfo> friends;
    private ArrayList<UserInfo> contacts;
    /**
     * Read from the FAMILY_SHOW extra: 0 shows the search box and runs all three searches, 1 lists
     * friends only, 2 lists contacts only; any other value shows the title bar but runSearch fills
     * no section.
     */
    private int familyShowMode;

    /**
     * Shared by the adapter and every search method; outside join mode it holds only the network
     * section, so the friend and contact searches must run only in join mode.
     */
    InviteListAdapter.SectionList resultGroups;
    String key = "";
    /**
     * Reads pendingKeyword when it fires rather than capturing a key, so the most recently
     * scheduled keyword is the one searched.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            runSearch(pendingKeyword);
        }
    };
    private String pendingKeyword = "";
    InviteListAdapter adapter;
    ActionBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend_result);

        key = getIntent().getStringExtra("key");
        joinMode = getIntent().getBooleanExtra("isJoinFamilyOrAddFriend", false);
        familyShowMode = getIntent().getIntExtra("FAMILY_SHOW", 0);//仅在关联亲人模式时有效

        if (joinMode) {
            resultGroups = new InviteListAdapter.SectionList(
                    "My Friends",
                    "My Contacts",
                    "The whole network search results");
        } else {
            resultGroups = new InviteListAdapter.SectionList("The whole network search results");
        }
        // Order matters: resultGroups must exist before initViews builds the adapter from it, and
        // initViews must run before updateView, which uses the searchLayout and emptyView fields
        // it assigns.
        initViews();
        updateView();
        registerSearchReceiver();
    }

    /**
     * Chooses the title, the empty-list text and whether the search box or the title bar shows.
     * Join mode 0 shows only the search box and opens the soft keyboard, modes 1 and 2 show a
     * title with mode-specific empty text, and outside join mode the search result title is used
     * with the default empty message.
     */
    private void updateView() {
        View titleView = findViewById(R.id.titleView);
        String title = "";
        String emptyMessage = getString(R.string.warnning_none_search_result);
        boolean showSearchLayout, showTitleLayout;
        if (joinMode) {
            setTitleBgColor(getResources().getColor(R.color.red_scale));
            switch (familyShowMode) {
                case 0://search box (默认模式)
                    showSearchLayout = true;
                    showTitleLayout = false;
                    break;
                case 1://friends
                    title = getString(R.string.add_wanka_friend);
                    emptyMessage = getString(R.string.no_wanka_friend);
                    showSearchLayout = false;
                    showTitleLayout = true;
                    break;
                case 2://contacts
                    title = getString(R.string.add_contacts);
                    emptyMessage = getString(R.string.contacts_have_not_wanka_user);
                    showSearchLayout = false;
                    showTitleLayout = true;
                    break;
                default:
                    showSearchLayout = false;
                    showTitleLayout = true;
            }
        } else {
            title = getString(R.string.search_result);
            showSearchLayout = false;
            showTitleLayout = true;
        }

        searchLayout.setVisibility(showSearchLayout ? View.VISIBLE : View.GONE);
        titleView.setVisibility(showTitleLayout ? View.VISIBLE : View.GONE);
        setTitle(title);
        emptyView.setText(emptyMessage);
        if (showSearchLayout) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerSearchReceiver called from onCreate, which assigns the receiver
        // field.
        unregisterReceiver(receiver);
    }

    private void initViews() {
        adapter = new InviteListAdapter(resultGroups);
        listView = (EmptyRecyclerView) findViewById(R.id.listView);
        emptyView = (TextView) findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is resolved through the section list, and the instanceof check
                // ignores any row that is not a UserInfo.
                Object data = resultGroups.getItem(i);
                if (data instanceof UserInfo) {
                    UserInfo user = ((UserInfo) data);
                    if (joinMode) {
                        sendFamilyInvite(user.getUserId());
                    } else {
                        sendAddFriendRequest(user);
                    }
                }
            }
        });

        searchEditText = (EditText) findViewById(R.id.et_search);
        searchLayout = findViewById(R.id.search_layout);

        if (joinMode) {//关联模式
            needShowLoading = false;
            //从本地数据库获取好友列表
            friends = UserRelationStore.loadFriendList();
            // One matcher tags every loaded friend with isFamilyMember so rows can tell current
            // family members apart.
            FamilyHelper.FamilyMemberMatcher matcher = new FamilyHelper.FamilyMemberMatcher();
            for (UserInfo user : friends) {
                user.setAttribute("isFamilyMember", matcher.containsMember(user.getUserId()));
            }
            //获取本地联系人
            contacts = FriendUtils.loadPhoneContacts(SearchFriendResultActivity.this);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    boolean havedHandle = false;
                    if (i == EditorInfo.IME_ACTION_SEARCH) {//按下搜索按钮
                        String key = textView.getText().toString().trim();
                        if (!TextUtils.isEmpty(key)) {
                            // A zero delay still goes through scheduleSearch, so pressing search
                            // also cancels any typed search still waiting.
                            scheduleSearch(key, 0);
                            // 隐藏软键盘
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        }
                        havedHandle = true;
                    }
                    return havedHandle;
                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String key = editable.toString().trim();
                    if (!TextUtils.isEmpty(key)) {
                        // Each edit restarts the one-second timer: typing "a" then "ab" within a
                        // second runs a single search, for "ab". Clearing the field schedules
                        // nothing, so the last results stay on screen.
                        scheduleSearch(key, 1000L);
                    }
                }
            });
            // friend-only and contacts-only modes list all entries right away
            if (familyShowMode != 0) {
                runSearch("");
            }
        } else {
            // Outside join mode the key from the intent is searched once; forFamily is false, so
            // the footer count is not raised here.
            searchNetwork(key, false);
        }
    }

    /**
     * Debounces searches: the runnable is removed before it is posted again, so at most one search
     * is pending on mHandler.
     */
    private void scheduleSearch(String key, long delay) {
        pendingKeyword = key;
        mHandler.removeCallbacks(searchRunnable);
        mHandler.postDelayed(searchRunnable, delay);
    }

    /**
     * Each branch refills its sections in place; the asynchronous parts (network users and
     * server-checked contacts) refresh the adapter again when they finish.
     */
    private void runSearch(String key) {
        switch (familyShowMode) {
            case 0:
                //search
                searchNetwork(key, true);
                filterFriends(key);
                if (!App.isContactSearchDisabled()) {
                    searchContacts(key);
                }
                break;

            case 1:
                //friends
                filterFriends(key);
                break;

            case 2:
                //contacts
                searchContacts(key);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    //搜索网络用户（其他好友）
    private void searchNetwork(String key, boolean forFamily) {
        if (forFamily) {
            // Raises the footer count for the pending request; the getUsers branch of the handler
            // lowers it by one on both success and parse failure.
            adapter.changeFooterCount(1);
        }

        // Cleared at once so old network results never show alongside those of the new key.
        resultGroups.findSection("The whole network search results").getItems().clear();

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("value", key);
            // Always asks for page 1 with 10 rows; no later page is requested here.
            object.put("pageNum", 1);
            object.put("pageRow", 10);
            object.put("username", App.getUsername());
            // The action name passed here is the one whose hash code the handler compares against
            // to pick up the reply.
            new RequestTask().execute(object.toString(), "getUsers");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void filterFriends(String key) {
        List<UserInfo> newFriendItems = resultGroups.findSection("My Friends").getItems();
        newFriendItems.clear();
        // Matches against the friend list loaded in initViews; only the section list is refilled,
        // the source list stays whole for the next keyword.
        for (UserInfo friend : friends) {
            if (friend.matches(key)) {
                newFriendItems.add(friend);
            }
        }
    }

    private void searchContacts(String key) {
        // Cleared now and again in onSuccess; when the joined number string is empty no request is
        // sent and the section stays empty.
        resultGroups.findSection("My Contacts").getItems().clear();

        final List<UserInfo> result = new ArrayList<>();
        UserInfo user;
        for (int i = 0; i < contacts.size(); i++) {
            user = contacts.get(i);
            if (user.matches(key)) {
                result.add(user);
            }
        }

        final String phones = FriendUtils.joinNumbers(result, Integer.MAX_VALUE, 0);
        if (!TextUtils.isEmpty(phones)) {
            // The footer is raised only when a request is actually sent; onSuccess and onFail each
            // lower it by one.
            adapter.changeFooterCount(1);
            HessianThreadHelper.run(new HessianThreadHelper.Callback() {
                @Override
                public String method() throws JSONException {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("phone", phones);
                    obj1.put("username", App.getUsername());
                    LogHelper.p("\u4e0a\u4f20\u7684\u8054\u7cfb\u4eba\u5217\u8868\uff1a", obj1.toString());
                    return HessianUtil.getUService().getFriendByPhone(obj1.toString());
                }

                @Override
                public void onSuccess(HessianThreadHelper.Callback callback, String result) throws JSONException {
                    List<UserInfo> contactItems = resultGroups.findSection("My Contacts").getItems();
                    contactItems.clear();
                    List<UserInfo> items = FriendUtils.parseFriends(result);
                    FamilyHelper.FamilyMemberMatcher matcher = new FamilyHelper.FamilyMemberMatcher();
                    UserInfo fromServer, fromPhone;

                    // For each server user, the first phone contact with an equal number renames
                    // the row: the contact name becomes the nick and the server nick moves into
                    // the signature behind the wanka_xx prefix.
                    for (int j = 0, size = items.size(); j < size; j++) {
                        fromServer = items.get(j);
                        fromServer.setAttribute("isFamilyMember", matcher.containsMember(fromServer.getUserId()));
                        for (int k = 0, size2 = contacts.size(); k < size2; k++) {
                            fromPhone = contacts.get(k);
                            if (fromPhone.getPhone().equals(fromServer.getPhone())) {
                                fromServer.setSignature(getString(R.string.wanka_xx) + fromServer.getNick());
                                fromServer.setNick(fromPhone.getContactsName());
                                break;
                            }
                        }
                    }
                    contactItems.addAll(items);
                    adapter.changeFooterCount(-1);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public boolean onFail(HessianThreadHelper.Callback callback, String result) {
                    adapter.changeFooterCount(-1);
                    adapter.notifyDataSetChanged();
                    // Returns false after restoring the footer, leaving the contacts section
                    // empty.
                    return false;
                }
            });
        }
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Message codes are hash codes of the request or broadcast action strings, the
                    // same strings used in searchNetwork and registerSearchReceiver.
                    if (msg.what == "getUsers".hashCode()) {
                        List<UserInfo> items = new ArrayList<>();
                        JSONArray array = new JSONArray((String) msg.obj);
                        JSONObject obj;
                        FamilyHelper.FamilyMemberMatcher matcher = new FamilyHelper.FamilyMemberMatcher();
                        for (int i = 0; i < array.length(); i++) {
                            UserInfo user = new UserInfo();
                            obj = array.getJSONObject(i);
                            // username is required: getString throws when it is missing, which
                            // jumps to the catch below, while the other fields fall back to
                            // defaults such as 0 for gender and points.
                            user.setUserId(obj.getString("username"));
                            user.setNick(obj.has("nickname") ? obj.getString("nickname") : App.getInstance().getString(R.string.unknown));
                            user.setHeadpath(obj.has("icon") ? obj.getString("icon") : "");
                            user.setGender(obj.has("gender") ? obj.getInt("gender") : 0);
                            user.setPoints(obj.has("points") ? obj.getInt("points") : 0);
                            user.setSignature(obj.has("signature") ? obj.getString("signature") : "");
                            // The family tag is set only in join mode, where a tap sends a family
                            // invite.
                            if (joinMode) {
                                user.setAttribute("isFamilyMember", matcher.containsMember(user.getUserId()));
                            }
                            items.add(user);
                        }

                        List<UserInfo> allItems = resultGroups.findSection("The whole network search results").getItems();
                        allItems.clear();
                        allItems.addAll(items);
                        adapter.changeFooterCount(-1);
                        adapter.notifyDataSetChanged();
                    } else if (msg.what == "com.lvtech.userservice".hashCode()) {
                        // A userservice broadcast carries a user id; the matching network result
                        // is removed, saved locally and its nick written to the relation store.
                        UserInfo user = findAndRemoveResult((String) msg.obj);
                        if (user != null) {
                            UserRelationStore.updateContent2(user.getNick(), user.getUserId());
                        }
                    } else if (msg.what == "ACTION_REFRESH_INTERFACE".hashCode()) {
                        Bundle bundle = msg.getData();
                        int type = bundle.getInt("type", -1);
                        // Type 30 is the type sendFamilyInvite puts in its request. A uid of "6"
                        // only shows a toast; any other uid is removed from every section.
                        if (type == 30) {//家庭成员邀请后回复的在线消息通知
                            String uid = bundle.getString("userId");
                            if ("6".equals(uid)) {
                                ToastHelper.showToast(R.string.is_family_member);
                            } else {
                                //清除对应好友
                                for (InviteListAdapter.Section group : resultGroups.getSections()) {
                                    UserInfo user;
                                    List<UserInfo> items = group.getItems();
                                    for (int i = 0; i < items.size(); i++) {
                                        user = items.get(i);
                                        if (user.getUserId().equals(uid)) {
                                            items.remove(i);
                                            // Stepping back after a removal keeps the element that
                                            // slid into index i from being skipped; with ids [a,
                                            // b, b] and uid b, both b entries are removed.
                                            i--;
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only the getUsers reply needs cleanup on a parse error, so the network
                    // section is emptied and the footer raised by searchNetwork is lowered.
                    if (msg.what == "getUsers".hashCode()) {
                        resultGroups.findSection("The whole network search results").getItems().clear();
                        adapter.changeFooterCount(-1);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            private UserInfo findAndRemoveResult(String userId) {
                List<UserInfo> allItems = resultGroups.findSection("The whole network search results").getItems();
                UserInfo found = null;
                // The loop has no break, so with duplicate ids the last match is the one returned
                // and saved.
                for (UserInfo item : allItems) {
                    if (item.getUserId().equals(userId)) {
                        found = item;
                    }
                }
                if (found != null) {
                    allItems.remove(found);
                    UserInfoDao.save(found);
                }
                // The adapter is refreshed even when no user matched.
                adapter.notifyDataSetChanged();
                return found;
            }
        };
    }

    //添加好友（发送添加好友请求）
    private void sendAddFriendRequest(UserInfo uInfo) {
        // The request carries the target id, the current user's nick and the username, and goes
        // out over the XMPP connection returned by connect.
        UserServiceIQ m = new UserServiceIQ(uInfo.getUserId(), App.getInstance().getUserInfo().getNick(), App.getUsername());
        Log.d("rd62", "send message" + m.toXML());
        XmppManager.getInstance().connect(SearchFriendResultActivity.this).sendPacket(m);
    }

    private void sendFamilyInvite(String userId) {
        GroupInfo group = FamilyHelper.getCurrentFamily();
        // Uses the current family's name and uid with type 30, the type the handler later checks
        // in ACTION_REFRESH_INTERFACE broadcasts.
        UserServiceIQ iq = new UserServiceIQ(group.getName(), userId, 30, group.getUid() + "", App.getInstance().getUserInfo().getNick());
        XmppManager.getInstance().connect(SearchFriendResultActivity.this).sendPacket(iq);
    }

    private void registerSearchReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.lvtech.userservice");
        filter.addAction("ACTION_REFRESH_INTERFACE");
        // The receiver is built around mHandler, which tells the two actions apart by the hash
        // codes of these same strings.
        receiver = new ActionBroadcastReceiver(mHandler);
        registerReceiver(receiver, filter);
    }

    @Override
    public void finish() {
        // The zoom-out exit animation is applied only in join mode, right after super.finish.
        super.finish();
        if (joinMode) {
            overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);
        }
    }
}
