/*
 * Shows one circle, either a group or a timed activity, with its icon, name, member count, slogan
 * and a strip of members, and offers invite, edit and photo actions according to the user's
 * rights. The circle arrives as an intent extra and is bound once. Each onResume reloads it from
 * the local store by groupId, then asks the server for the member uid list and for a first page of
 * member details sized to the screen width. Server replies and the
 * ACTION_INTENT_CHANGE_GROUPPASSWORD broadcast reach the handler, which fills the member strip,
 * keeps memberUids current and updates the saved member count.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.GetImgFragment;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.GroupInfoIQ;
import com.cymetro.wankasportwristlet.adapter.HorizontalMemberAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;
import com.cymetro.wankasportwristlet.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailActivity extends BaseActivity implements View.OnClickListener,
		GetImgFragment.OnImageSelectedListener {
	GroupOrActivity circle;
	CircleImageView headImage;
	ImageView bigPhotoView;
	TextView titleText;
	TextView creatorText;
	TextView tabMemberText;
	TextView memberNumText;
	TextView sloganText;
	Button inviteButton;
	Button addPhotoButton;
	Button editButton;

	HorizontalListView memberListView;
	HorizontalMemberAdapter memberAdapter;
	/**
	 * Shared with memberAdapter and replaced by each getMember reply.
	 */
	ArrayList<UserInfo> members = new ArrayList<>();
	/**
	 * Uids of all current members, filled by the getGroupOrActivityUsers reply. The invite button
	 * uses this list to drop existing members from the friend list, and it stays empty until that
	 * reply arrives.
	 */
	List<String> memberUids = new ArrayList<>();
	UserInfo firstMember;
	RelativeLayout memberLayout;
	ActionBroadcastReceiver receiver;
	/**
	 * Taken from the circle in bindCircleInfo and used as the key for reloads, member requests and
	 * the photo update.
	 */
	String groupId = "";
	private String tag=CircleDetailActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_detail);
		// Views are looked up first because bindCircleInfo writes to tabMemberText and
		// inviteButton.
		initViews();
		circle = (GroupOrActivity) getIntent().getSerializableExtra("circle");
		bindCircleInfo();
	}

	private void bindCircleInfo() {
		if (circle.isGroup()) {
			setTitle(getString(R.string.wanka_198));
		} else {
			setTitle(getString(R.string.wanka_199));
			tabMemberText.setText(getString(R.string.wanka_203));
			findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
			// Times arrive as yyyy-MM-dd HH:mm:ss and are shown without seconds. For Russian the
			// time comes first, followed by day.month.year.
			String s1 = DateUtils.convertFormat(((CircleActivity) circle).getStartTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
			String s2= DateUtils.convertFormat(((CircleActivity) circle).getEndTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
			Log.d(tag, "init: 开始时间:"+s1);
			Log.d(tag, "init: 结束时间:"+s2);



			if (App.getLanguage().equals("ru")){
				s1 = DateUtils.convertFormat(((CircleActivity) circle).getStartTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm dd.MM.yyyy");
				s2= DateUtils.convertFormat(((CircleActivity) circle).getEndTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm dd.MM.yyyy");
			}

			((TextView)findViewById(R.id.acticity_start_time)).setText(s1);
			((TextView)findViewById(R.id.acticity_end_time)).setText(s2);


		}
		// Hiding the invite button also gives loadMembers one more member slot.
		if (!circle.hasPermission()){
			inviteButton.setVisibility(View.GONE);
		}
		groupId = circle.getId();
	}

	private void refreshCircle(){

		if (circle.isGroup()){
			// A circle missing from the local store keeps the copy from the intent or from the
			// previous refresh.
			GroupInfo groupInfo = CircleHelper.loadGroup(groupId);
			if (groupInfo != null){
				circle = groupInfo;
			}
		} else {

			CircleActivity activity = ActivityDao.findByUid(groupId);
			if (activity != null){
				circle = activity;
			}
		}
		try {
			ImageLoaderHelper.displayGroupAvatar(circle.getIcon(), headImage);
			ImageLoaderHelper.displayGroupAvatar(circle.getIcon(), bigPhotoView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		titleText.setText(circle.getName());
		memberNumText.setText(circle.getUserCount() + getString(R.string.wanka_201));
		sloganText.setText(circle.getContent());
		// A new adapter over the current members list is built and attached on every refresh.
		memberAdapter = new HorizontalMemberAdapter(this,members);
		memberListView= (HorizontalListView) findViewById(R.id.lvh_member);
		memberListView.setAdapter(memberAdapter);
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping any member opens the full member screen, the same as the member row
				// does.
				onClick(memberLayout);
			}
		});

		if (!circle.isOwner()) {
			addPhotoButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		tabMemberText = (TextView) findViewById(R.id.tv_tab_member);
		inviteButton = (Button) findViewById(R.id.btn_invite_friend);
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Groups invite through AddFriendsActivity as type 2. Activities use a separate
				// screen as type 3 and also pass the start time and the parent group id.
				if (circle.isGroup()){
					intent.setClass(CircleDetailActivity.this, AddFriendsActivity.class);
					intent.putExtra("type", 2);
				}else {
					//进入活动

					intent.setClass(CircleDetailActivity.this, InviteCircleAddFriendForMovementActicity.class);
					intent.putExtra("type", 3);
					intent.putExtra("startTime", ((CircleActivity) circle).getStartTime());
					intent.putExtra("group_Id", ((CircleActivity) circle).getGroupId());
				}
				intent.putExtra("title", circle.getName());
				intent.putExtra("groupid", groupId);
				intent.putExtra("nickname",App.getInstance().getUserInfo().getNick());
				//加载待添加的好友列表
				ArrayList<UserInfo> contacts = UserRelationStore.loadFriendList();
				// After a removal i steps back so the element that slid into slot i is checked
				// too. With A, B, C where A and B are members: A goes at i=0, B moves to slot 0
				// and goes, and C stays.
				for (int i = 0;i < contacts.size(); i++){
					if (memberUids.contains(contacts.get(i).getUserId())){
						contacts.remove(i);
						i--;
					}
				}
				intent.putExtra("contacts",contacts);
				startActivity(intent);
			}
		});
		headImage = (CircleImageView) findViewById(R.id.iv_head);
		creatorText = (TextView) findViewById(R.id.tv_creater_and_manager);
		titleText = (TextView) findViewById(R.id.tv_circle_title);
		memberNumText = (TextView) findViewById(R.id.tv_cicle_detail_num_people);
		sloganText = (TextView) findViewById(R.id.tv_groupSlogan);
		editButton = (Button) findViewById(R.id.btn_edit_circle_info);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CircleDetailActivity.this, ModifyCircleInfoActivity.class);
				intent.putExtra("circle",circle);
				startActivity(intent);
			}
		});

		creatorText = (TextView) findViewById(R.id.tv_creater_and_manager);
		bigPhotoView = (ImageView) findViewById(R.id.iv_photo_big);
		addPhotoButton = (Button) findViewById(R.id.btn_add_photo);
		addPhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetImgFragment.show2(CircleDetailActivity.this,true);
			}
		});
		memberLayout = (RelativeLayout) findViewById(R.id.rl_circle_member);
	}


	@Override
	public void onImageSelected(File imgFile) {
		// The chosen image is shown at once, then its path and the circle type name go to the
		// server in a GroupInfoIQ.
		bigPhotoView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
		GroupInfoIQ iq = new GroupInfoIQ(groupId,imgFile.getPath(),circle.getTypeName());
		XmppManager.getInstance().connect(this).sendPacket(iq);
	}


	@Override
	protected Handler createHandler() {
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Each branch matches the hash code of a key string: one of the two request
					// keys given to RequestTask.execute below, or the broadcast action registered
					// in registerRefreshReceiver.
					if(msg.what == "getMember".hashCode()){
						JSONArray arr = new JSONArray((String) msg.obj);
						members = UserInfo.fromJsonArray(arr);
						// The first entry is shown as creator; an empty reply leaves the strip and
						// the creator text unchanged.
						if (members != null && members.size() > 0) {
							firstMember = members.get(0);
							creatorText.setText(firstMember.getNick());
							memberAdapter.setMembers(members);
						}
					} else if(msg.what == "ACTION_INTENT_CHANGE_GROUPPASSWORD".hashCode()){
						refreshCircle();
						loadMembers(groupId);
					} else if(msg.what == "getGroupOrActivityUsers".hashCode()) {
						JSONArray arr = new JSONArray(msg.obj.toString());
						List<String> uidArr = new ArrayList<String>();
						for (int i = 0; i < arr.length(); i++){
							String uid = arr.getString(i);
							uidArr.add(uid);
						}
						// Only the totals are compared, so a swap of members with the same count
						// skips the save. Because memberUids starts empty, the first non-empty
						// reply always writes the count.
						if (memberUids.size() != uidArr.size()){
							//成员数量有变化
							circle.setUserCount(uidArr.size());
							circle.save();
                            memberNumText.setText(circle.getUserCount() + getString(R.string.wanka_201));
						}
						memberUids.clear();
						memberUids.addAll(uidArr);

					}
				} catch (JSONException e) {
                    e.printStackTrace();
				}
			}
		};
	}

	private void loadMembers(String groupId) {
		// The uid list request goes out first and is separate from the paged detail request below.
		loadMemberUids(groupId);
		int margins = DensityUtil.dpToPx(12) * 2;
		// number of 80dp member cells that fit in the screen width
		int allMargins = (getResources().getDisplayMetrics().widthPixels - margins) / getResources().getDimensionPixelOffset(R.dimen.common_measure_80dp);
		// Example: on a 1080 px screen with 72 px of margins and 240 px cells, (1080 - 72) / 240 =
		// 4 by integer division. The result drops to 3 while the invite button is visible.
		int maxNumber = allMargins - (inviteButton.getVisibility() == View.VISIBLE ? 1 : 0);
		try {
			JSONObject all = new JSONObject();
			all.put("uid", groupId);
			// Only the first page is requested, with as many rows as fit in the strip.
			all.put("pageNum", 1);
			all.put("pageRow", maxNumber);
			RequestTask async = new RequestTask();
			async.execute(all.toString(),"getMember");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadMemberUids(String groupId) {
		RequestTask async;
		try {
			JSONObject all = new JSONObject();
			all.put("uid", groupId);
			async = new RequestTask();
			async.execute(all.toString(),"getGroupOrActivityUsers");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reloads run on every resume so that edits made on other screens show up here.
		refreshCircle();
		loadMembers(groupId);
		// The receiver is active only while resumed; onPause removes it, so broadcasts sent while
		// another screen is on top are not handled.
		registerRefreshReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}



	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_INTENT_CHANGE_GROUPPASSWORD");
		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_circle_member:
				Intent intent = new Intent(this, CircleMemberActivity.class);
				intent.putExtra("circle",circle);
				startActivity(intent);
				break;
		}
	}
}
