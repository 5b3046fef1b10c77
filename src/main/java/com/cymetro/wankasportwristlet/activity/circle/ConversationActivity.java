/*
 * Shows the chat for one circle or activity, taken from the intent's "circle" extra, whose id is
 * the group id used by every message and request. The "title" extra is compared with the circle
 * and activity title strings, and that comparison picks the database rows, the message destType,
 * the join and quit codes and the action button label. onCreate wires views and reads extras,
 * while refreshView runs on each onResume to reload messages and group data and set the member or
 * non-member controls. New messages, invites, refresh notices and the photo upload reply all reach
 * one Handler, fed by a receiver registered in onResume and removed in onPause.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.adapter.ActionCallback;
import com.cymetro.wankasportwristlet.adapter.ChatRecordAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.CircleImageView;
import com.cymetro.wankasportwristlet.view.KeyboardListenRelativeLayout;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ConversationActivity extends RegisterXmppServiceActivity {
    Button sendButton;
    EditText inputEditText;
    ListView listView;
    ChatRecordAdapter messageAdapter;
    /**
     * Holds the rows shown by messageAdapter. refreshView replaces it with a fresh list from the
     * database, and sent and incoming messages are appended to it before the adapter is given it
     * again.
     */
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    String groupId;
    /**
     * Latest received message for the group, shown as the notice. bindActivityInfo and the
     * keyboard handler reload it, and an accepted-invite message replaces it directly.
     */
    ChatMessage invite;
    RelativeLayout estopLayout;

    CircleImageView headImage;
    TextView titleText;
    TextView peopleCountText;
    TextView sloganText;
    RelativeLayout noticeLayout;
    TextView noticeText;
    RelativeLayout topInfoLayout;
    KeyboardListenRelativeLayout rootLayout;
    /**
     * Starts as the intent extra and is replaced by the database row when refreshView finds one,
     * so the detail screen, finish and the share text all see the stored copy.
     */
    GroupOrActivity circle;
    Button activityButton;
    Button quitButton;
    Button joinButton;
    private WaitingDialog loadingDialog;
    private ShareDialog shareDialog;
    /**
     * Path of the captured top info image; showShareDialog writes it, and both the upload and the
     * share read it.
     */
    private String sharePhotoPath;
    private TextView joinHintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_layout);
        needShowLoading = false;
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);
        title = getIntent().getStringExtra("title");
        setTitle(title);
        setRightImageBtnBg(R.drawable.list);
        showRightImageButton();
        // Views are bound before circle and groupId are set. The listeners read those fields when
        // clicked, not here, so they see the values set below.
        initViews();
        circle = (GroupOrActivity) getIntent().getSerializableExtra("circle");
        // A missing "circle" extra makes this line throw, so every caller must pass one.
        groupId = circle.getId();
    }

    /**
     * Reloads state from the database and resets the member-dependent controls. With the circle
     * title it loads the GroupInfo row and binds it with the invite notice; otherwise it loads the
     * CircleActivity row and binds it with the notice hidden. If no row is found, the previous
     * circle is kept.
     */
    private void refreshView() {
        if (App.getInstance().getString(R.string.TITLE_CIRCLE).equals(title)) {
            messages = ChatMessageDao.findByGroup(groupId);
            GroupInfo newCircle = CircleHelper.loadGroup(groupId);
            if (newCircle != null) {
                //可能数据库不存在
                circle = newCircle;
            }
            bindActivityInfo();
        } else {
            messages = ChatMessageDao.findByGroup(groupId);
            CircleActivity activity = ActivityDao.findByUid(groupId);
            if (activity != null) {
                circle = activity;
            }
            bindCircleInfo();
        }
        // All loaded messages are marked read because the user is now viewing them.
        ChatMessageDao.markListRead(messages);
        messageAdapter.setItems(messages);
        // Members get the quit button and an action label that depends on the mode. The activity
        // button's click handler dispatches on this label text, so the labels set here are the
        // state it reads.
        if (circle.hasPermission()) {
            //已经是成员
            estopLayout.setVisibility(View.GONE);

            if (title.equals(App.getInstance().getString(R.string.TITLE_CIRCLE))) {
                activityButton.setText(App.getInstance().getString(R.string.BTN_TEXT_ACTIVITY));
            } else {
                activityButton.setText(App.getInstance().getString(R.string.BTN_TEXT_SHARE));
            }
            quitButton.setVisibility(View.VISIBLE);
            // For an owner, the quit button shows only when the owner is the sole member, and then
            // it is relabelled as delete. A count of 1 shows it; a count of 3 hides it.
            if (circle.isOwner()) {
                if (circle.getUserCount() == 1) {
                    quitButton.setText(getResources().getString(R.string.nao_zhong_delete));
                    quitButton.setVisibility(View.VISIBLE);
                } else {
                    quitButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Non-members see the overlay layout with a join hint chosen by circle.isGroup(), and
            // the action button becomes JOIN.
            estopLayout.setVisibility(View.VISIBLE);
            joinHintText.setText(circle.isGroup() ? R.string.please_join_this_circle
                    : R.string.please_join_this_activity);
            activityButton.setText(App.getInstance().getString(R.string.BTN_TEXT_JOIN));
            quitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from circle and keeps the notice hidden; refreshView uses it for the
     * non-circle title.
     */
    private void bindCircleInfo() {
        ImageLoaderHelper.displayGroupAvatar(circle.getIcon(), headImage);
        titleText.setText(circle.getName());
        peopleCountText.setText(circle.getUserCount() + getString(R.string.wanka_201));
        sloganText.setText(circle.getContent());
        noticeLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the same header and, unlike bindCircleInfo, fetches the latest received message for
     * the group to show as the notice with its join button.
     */
    private void bindActivityInfo() {
        ImageLoaderHelper.displayGroupAvatar(circle.getIcon(), headImage);
        titleText.setText(circle.getName());
        peopleCountText.setText(circle.getUserCount() + getString(R.string.wanka_201));
        sloganText.setText(circle.getContent());
        invite = ChatMessageDao.findLatestReceived(groupId);
        if (invite != null) {
            // The join button is hidden when the invite's send state is 2 or when the invite came from
            // the current user.
            if (invite.getSendState() == 2 || App.getLoginUserId().equals(invite.getUserId())) {
                joinButton.setVisibility(View.GONE);
            } else {
                joinButton.setVisibility(View.VISIBLE);
            }
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(invite.getContent());
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();

        // Opens the detail screen with the current circle, which may be the database copy loaded
        // by refreshView.
        Intent intent1 = new Intent(ConversationActivity.this,
                CircleDetailActivity.class);
        intent1.putExtra("circle", circle);
        startActivity(intent1);
    }

    private void initViews() {
        headImage = (CircleImageView) findViewById(R.id.iv_head);
        listView = (ListView) findViewById(R.id.listview);
        inputEditText = (EditText) findViewById(R.id.et_send_content);
        // Only for the overseas build with Russian language, the hint is shrunk to 13
        // density-independent pixels (AbsoluteSizeSpan with dip true) across its full length.
        if (App.isOverseasVersion() && App.getLanguage().equals("ru")) {
            SpannableString ss = new SpannableString(getResources().getString(R.string.hint_ed)); // 定义hint的值
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
            ss.setSpan(ass, 0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            inputEditText.setHint(new SpannedString(ss));
        }

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is ignored, but the untrimmed text is what gets sent.
                if (!inputEditText.getText().toString().trim().equals("")) {
                    // The message id is the login user id followed by DateUtils.nowWithMillis(),
                    // and the timestamp keeps milliseconds.
                    ChatMessage message = new ChatMessage(App.getLoginUserId(), groupId, inputEditText.getText().toString(), DateUtils.formatDateWithPattern(new Date(),
                            "yyyy-MM-dd HH:mm:ss.SSS"), 0, 2, 1, groupId, App.getLoginUserId() + DateUtils.nowWithMillis());
                    message.setContentType(1);
                    message.setIcon(App.getInstance().getUserInfo().getHeadpath());
                    // destType is 1 for the circle title and 2 for any other title.
                    if (App.getInstance().getString(R.string.TITLE_CIRCLE).equals(title)) {
                        message.setDestType(1);
                    } else {
                        message.setDestType(2);
                    }
                    // The message is sent first, then appended and shown, then saved, and only
                    // then is the input cleared.
                    xmppService.sendMessage(message, groupId);
                    messages.add(message);
                    messageAdapter.setItems(messages);
                    ChatMessageDao.save(message);
                    inputEditText.setText("");
                }
            }
        });
        // The adapter starts with the empty list; refreshView loads the messages on resume.
        messageAdapter = new ChatRecordAdapter(this, messages);
        messageAdapter.setListener(new ActionCallback() {

            @Override
            public void onAction(Object... objects) {
                // objects[0] is the action tag from the adapter; for a send failure, objects[1] is
                // the failed message.
                String tmp = (String) objects[0];
                if ("iv_send_failure".equals(tmp)) {//消息发送失败
                    ChatMessage message = (ChatMessage) objects[1];
                    // The failed message is resent and saved again as it is. It is already in
                    // messages, so only the adapter is refreshed.
                    xmppService.sendMessage(message, groupId);
                    messageAdapter.setItems(messages);
                    ChatMessageDao.save(message);
                }
            }
        });
        listView.setAdapter(messageAdapter);
        noticeLayout = (RelativeLayout) findViewById(R.id.rl_notice);
        noticeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, CircleNoticeActivity.class);
                intent.putExtra("groupid", groupId);
                startActivity(intent);
            }
        });
        topInfoLayout = (RelativeLayout) findViewById(R.id.rl_top_info);
        rootLayout = (KeyboardListenRelativeLayout) ViewUtils.findView(this, R.id.root_view);
        rootLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {

            @Override
            public void onKeyboardStateChanged(int key) {
                // State -3 hides the notice and top info. State -2 restores them, re-reading the
                // latest received message into invite and showing the notice only if one exists.
                // Other values do nothing.
                switch (key) {
                    case -3:
                        //隐藏公告和顶部信息
                        noticeLayout.setVisibility(View.GONE);
                        topInfoLayout.setVisibility(View.GONE);
                        invalidateOptionsMenu();
                        break;
                    case -2:
                        //恢复公告和顶部信息
                        invite = ChatMessageDao.findLatestReceived(groupId);
                        if (invite != null) {
                            noticeLayout.setVisibility(View.VISIBLE);
                        } else {
                            noticeLayout.setVisibility(View.GONE);
                        }
                        topInfoLayout.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                        break;
                }
            }
        });
        titleText = (TextView) findViewById(R.id.tv_circle_title);
        peopleCountText = (TextView) findViewById(R.id.tv_num_people);
        sloganText = (TextView) findViewById(R.id.tv_groupSlogan);
        noticeText = (TextView) findViewById(R.id.tv_notice_content);
        activityButton = (Button) findViewById(R.id.btn_activity);
        activityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dispatches on the label text set by refreshView. JOIN sends join code 14 for the
                // activity title or 13 for the circle title, SHARE opens the share dialog, and
                // ACTIVITY opens the activity list for this group.
                if (App.getInstance().getString(R.string.BTN_TEXT_JOIN).equals(activityButton.getText().toString())) {
                    if (App.getInstance().getString(R.string.TITLE_ACTIVITY).equals(title)) {
                        //加入活动
                        sendJoinRequest(groupId, 14);
                    } else if (App.getInstance().getString(R.string.TITLE_CIRCLE).equals(title)) {
                        //加入圈子
                        sendJoinRequest(groupId, 13);
                    }
                } else if (App.getInstance().getString(R.string.BTN_TEXT_SHARE).equals(activityButton.getText().toString())) {
                    //分享
                    showShareDialog();
                } else if (App.getInstance().getString(R.string.BTN_TEXT_ACTIVITY).equals(activityButton.getText().toString())) {
                    //发起活动
                    Intent intent1 = new Intent(ConversationActivity.this,
                            MovementListActivity.class);
                    intent1.putExtra("groupid", circle.getId());
                    startActivity(intent1);
                }
            }
        });
        quitButton = (Button) findViewById(R.id.btn_quit);
        quitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity title sends code 16. Any other title first decrements circle's
                // local user count and then sends 15. Both use the three-argument UserServiceIQ
                // with 0 last, and the handler leaves the screen when a refresh broadcast carries
                // 15 or 16.
                if (App.getInstance().getString(R.string.TITLE_ACTIVITY).equals(title)) {
                    UserServiceIQ iq = new UserServiceIQ(
                            groupId,
                            16, 0);

                    XmppManager.getInstance().connect(ConversationActivity.this)
                            .sendPacket(iq);
                } else {
                    circle.setUserCount(circle.getUserCount() - 1);
                    UserServiceIQ iq = new UserServiceIQ(
                            groupId,
                            15, 0);

                    XmppManager.getInstance().connect(ConversationActivity.this)
                            .sendPacket(iq);
                }
            }
        });
        joinButton = (Button) findViewById(R.id.btn_join);
        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Joins the group whose id the latest invite carries in getMessageId, always with mode
                // 14. invite must already have been loaded by bindActivityInfo or by the keyboard
                // handler, or this call throws on null.
                sendJoinRequest(invite.getMessageId(), 14);
            }
        });
        estopLayout = (RelativeLayout) findViewById(R.id.rl_estop);
        joinHintText = (TextView) ViewUtils.findView(this, R.id.tv_please_join_this_group);
    }

    /**
     * Builds the two-argument UserServiceIQ and sends it over the connection from
     * XmppManager.connect. The groupId parameter shadows the field, so the join button can pass
     * the invite's id instead.
     */
    public void sendJoinRequest(String groupId, int mode) {
        UserServiceIQ iq = new UserServiceIQ(
                groupId,
                mode);

        XmppManager.getInstance().connect(ConversationActivity.this).sendPacket(iq);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so changes made on other screens show when the user
        // returns. The receiver registered next delivers later updates.
        refreshView();
        registerMessageReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        listView.smoothScrollToPosition(listView.getCount() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerMessageReceiver in onResume; each resume creates a new receiver,
        // which this call removes.
        unregisterReceiver(receiver);
    }

    @Override
    protected Handler createHandler() {
        // Each what code is matched against the hashCode of a string: the three broadcast actions
        // registered in registerMessageReceiver and the upload tag passed to RequestTask in
        // uploadSharePhoto.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == "ACTION_INTENT_GET_NEW_MSG".hashCode()) {
                    ChatMessage message = (ChatMessage) msg.obj;
                    // New messages carry their group id in getGroupId, and only this group's messages
                    // are appended. Each one is marked read by its message id, since the user is
                    // viewing it.
                    if (groupId.equals(message.getGroupId())) {//过滤掉其他聊天的消息
                        messages.add(message);
                        ChatMessageDao.markRead(message.getMessageId());
                        messageAdapter.setItems(messages);
                    }
                } else if (msg.what == "ACTION_ACCEPT_ACTIVITY_INVITE".hashCode()) {
                    // An accepted invite for this group replaces invite, then bindActivityInfo
                    // rebinds the header and re-reads the latest received message into invite.
                    ChatMessage received = (ChatMessage) msg.obj;
                    Log.e("dev", "msg.obj=" + msg.obj);

                    if (groupId.equals(received.getGroupId())) {//过滤掉其他聊天的消息
                        invite = received;
                        bindActivityInfo();
                    }
                } else if (msg.what == "ACTION_REFRESH_INTERFACE".hashCode()) {
                    Log.d("rd62", "接收刷新界面广播");
                    Log.d("rd62", "msg.obj:" + msg.obj);
                    // msg.obj must be an Integer here. The values 15 and 16, the same codes the
                    // quit button sends, leave the screen, and refreshView still runs afterwards.
                    if (((Integer) msg.obj) == 15) {
                        onBackPressed();
                    }
                    if (((Integer) msg.obj) == 16) {
                        onBackPressed();
                    }
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // A data bundle with type "5" shows the member-limit toast before the
                        // refresh.
                        if ("5".equals(bundle.getString("type"))) {
                            Toast.makeText(ConversationActivity.this,
                                    R.string.join_circle_people_ceiling, Toast.LENGTH_SHORT).show();
                        }
                    }
                    refreshView();
                } else if (msg.what == "uploadSharePhotoByte".hashCode()) {
                    // Replies are handled only while the loading dialog shown by uploadSharePhoto
                    // is still open; otherwise the message is dropped.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        // A null reply or "500" counts as failure, and "time_out" is dropped with
                        // no toast. A reply containing "http" (an http: or https: link) is taken as the uploaded photo's
                        // URL and passed to the share; anything else counts as failure.
                        if (msg.obj == null || msg.obj.toString().equals("500")) {
                            Toast.makeText(ConversationActivity.this,
                                    R.string.time_out, Toast.LENGTH_SHORT).show();
                        } else if (!msg.obj.toString().equals("time_out")) {
                            if (msg.obj.toString().indexOf("http") != -1) {
                                // 上传成功
                                shareDialog.cancel();
                                Log.i("dev", msg.toString());
                                String content = "";
                                // Share text depends on the user's role: role 1 (owner) uses wanka_216,
                                // any other role uses wanka_217. The cast needs circle to be a
                                // CircleActivity, and the share label is only set when the title
                                // is not the circle title.
                                if (((CircleActivity) circle).getRole() == 1) {
                                    content = getString(R.string.wanka_216,
                                            ((CircleActivity) circle).getName());
                                } else {
                                    content = getString(R.string.wanka_217,
                                            ((CircleActivity) circle).getName());
                                }
                                shareDialog.shareContent(content, msg.obj.toString(), sharePhotoPath);
                            } else {
                                Toast.makeText(ConversationActivity.this,
                                        R.string.time_out, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * A new receiver is created on each registerMessageReceiver call, and it posts to mHandler.
     */
    ActionBroadcastReceiver receiver;

    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTENT_GET_NEW_MSG");
        filter.addAction("ACTION_ACCEPT_ACTIVITY_INVITE");
        filter.addAction("ACTION_REFRESH_INTERFACE");
        receiver = new ActionBroadcastReceiver(mHandler);
        registerReceiver(receiver, filter);
    }

    /**
     * Needs mounted external storage; without it, the method toasts and stops. It snapshots the
     * top info layout's drawing cache and compresses it to a file path kept in sharePhotoPath.
     * Then it shows the share dialog, which is created once and reused.
     */
    private void showShareDialog() {
        if (!ShareDialog.isExternalStorageMounted()) {
            Toast.makeText(ConversationActivity.this,
                    R.string.not_sd_card, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = ViewUtils.findView(this, R.id.rl_top_info);
        view.setDrawingCacheEnabled(true);
        Bitmap bm = view.getDrawingCache();
        sharePhotoPath = ImageUtils.compressToPath(bm);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
            shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {
                @Override
                public void onShare() {
                    // Guests share at once with an empty URL. Others upload first, and the handler
                    // finishes the share when the URL comes back. Both paths cast circle to
                    // CircleActivity.
                    if (App.isGuest()) {
                        String content = "";
                        if (((CircleActivity) circle).getRole() == 1) {
                            content = getString(R.string.wanka_216,
                                    ((CircleActivity) circle).getName());
                        } else {
                            content = getString(R.string.wanka_217,
                                    ((CircleActivity) circle).getName());
                        }
                        shareDialog.shareContent(content, "", sharePhotoPath);
                    } else {
                        uploadSharePhoto();
                    }
                    shareDialog.cancel();
                }
            });
        }
        shareDialog.show();
        // The cache is turned off only after the bitmap has been written to sharePhotoPath.
        view.setDrawingCacheEnabled(false);
        System.gc();
    }

    @Override
    public void finish() {
        // Only when the launching intent carried requestCode 1008 is the current circle stored on
        // App. That circle may be the refreshed database copy.
        int code = getIntent().getIntExtra("requestCode", 0);
        if (code == 1008) {
            App.getInstance().setGroupOrActivity(circle);
        }
        super.finish();
    }

    /**
     * Shows the loading dialog and builds the JSON description from circle, which must be a
     * CircleActivity. It then starts a RequestTask with the JSON, the saved photo as PNG bytes and
     * the tag whose hashCode the handler matches.
     */
    public void uploadSharePhoto() {
        JSONObject jsonobj = new JSONObject();
        loadingDialog.show();
        try {
            jsonobj.put("type", 3);
            jsonobj.put("suffix", ".jpg");
            jsonobj.put("nickname", App.getInstance().getUserInfo().getNick());
            jsonobj.put("username", App.getLoginUserId());
            jsonobj.put("name", ((CircleActivity) circle).getName());
            jsonobj.put("time", ((CircleActivity) circle).getStartTime());
            jsonobj.put("userCount", ((CircleActivity) circle).getUserCount());
            jsonobj.put("content", ((CircleActivity) circle).getContent());

            Bitmap bm = BitmapFactory.decodeFile(sharePhotoPath);
            BaseActivity.RequestTask task = new BaseActivity.RequestTask();
            task.execute(jsonobj.toString(), BitmapUtils.toPngBytes(bm), "uploadSharePhotoByte");
            // The PNG bytes are produced before execute is called, so recycling the bitmap here
            // leaves the task's data intact.
            bm.recycle();
        } catch (Exception e1) {
            e1.printStackTrace();
            loadingDialog.dismiss();
            Toast.makeText(ConversationActivity.this,
                    R.string.time_out, Toast.LENGTH_SHORT).show();
        }
    }
}
