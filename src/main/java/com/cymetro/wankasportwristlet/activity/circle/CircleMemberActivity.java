/*
 * Shows the members of a circle or activity (the serializable "circle" extra) in a pull-to-refresh
 * list that is filled page by page. Member pages and ranking info are requested through
 * RequestTask under the names "getMemberSortByPoint" and "getRankingGA". The handler from
 * createHandler picks a branch by comparing msg.what with the hashCode of those names and of the
 * broadcast actions registered in onResume. Tapping a row opens a user profile. A long press lets
 * the owner remove a member with an XMPP UserServiceIQ. selectedMember links each sent IQ to the
 * handler branch that later applies its result.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoActivity;
import com.cymetro.wankasportwristlet.adapter.ActionCallback;
import com.cymetro.wankasportwristlet.adapter.RankingAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleMemberActivity extends BaseActivity {

	private PullToRefreshListView refreshListView;
	RankingAdapter memberAdapter;
	GroupOrActivity circle;

	/**
	 * Set by the adapter callback or the remove dialog just before an IQ is sent; the handler
	 * later updates or removes this member, so a second action before the reply changes which
	 * member is affected.
	 */
	private UserInfo selectedMember;

	/**
	 * One list shared with the adapter and both click listeners; pages are appended to it, so list
	 * positions minus 4 index into it.
	 */
	ArrayList<UserInfo> members = new ArrayList<UserInfo>();
	/**
	 * Next page to request; starts at 1 and rises only after a page's JSON parses, so a page that
	 * fails to parse is asked for again on the next pull.
	 */
	int pageNum = 1;
	private ActionBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_member);

		// The extra must be present, since isGroup is called on it at once.
		circle = (GroupOrActivity) getIntent().getSerializableExtra("circle");
		setTitle(circle.isGroup() ? getString(R.string.wanka_202)
				: getString(R.string.wanka_203));

		// Views and the adapter are built before either request, because the handler branches use
		// refreshListView and memberAdapter; the two requests may be answered in either order.
		initViews();
		loadRanking();
		loadMembers();
	}

	private void initViews() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Pulling at the bottom of the list triggers loadMembers for the next page.
		refreshListView.setMode(Mode.PULL_FROM_END);
		refreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						loadMembers();
					}
				});

		// Picks one of two string resources by group versus activity; the string is passed into
		// RankingAdapter.
		String l;
		if (circle != null && circle.isGroup()) {
			l = getString(R.string.wanka_320);
		} else {
			l = getString(R.string.wanka_22);
		}

		memberAdapter = new RankingAdapter(this, l, members);
		memberAdapter.setListener(new ActionCallback() {

			@Override
			public void onAction(Object... args) {
				// args[0] is the row's UserInfo; it is kept in selectedMember so the
				// "com.lvtech.userservice" branch can update UserRelationStore for it.
				UserInfo user = (UserInfo) args[0];
				selectedMember = user;

				UserServiceIQ packet = new UserServiceIQ(user.getUserId(), App
						.getInstance().getUserInfo().getNick(), App.getLoginUserId());
				Log.d("rd62", "send message" + packet.toXML());
				XmppManager.getInstance().connect(CircleMemberActivity.this)
						.sendPacket(packet);

			}
		});
		refreshListView.setAdapter(memberAdapter);

		refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Same guards as the long-click listener: rows do nothing for ranking type 0, or
				// type 1 with a single member.
				if (memberAdapter.getRankingType() == 0) {
					return;
				}
				if (memberAdapter.getRankingType() == 1
						&& memberAdapter.getMemberCount() == 1) {
					return;
				}

				// rows before index 4 are not entries of the member list
				if (position < 4) {
					return;
				}

				// Example: position 4 maps to members[0], position 10 to members[6].
				final UserInfo user = members.get(position - 4);

				// The logged-in user's own row opens nothing.
				if (!user.getUserId().equals(App.getLoginUserId())) {
					Intent intent = new Intent(CircleMemberActivity.this,
							UserInfoActivity.class);
					intent.putExtra("userinfo", user);
					startActivity(intent);
				}

			}
		});

		// Long clicks are set on the inner ListView from getRefreshableView, while item clicks go
		// through the wrapper.
		refreshListView.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						if (memberAdapter.getRankingType() == 0) {
							return false;
						}
						if (memberAdapter.getRankingType() == 1
								&& memberAdapter.getMemberCount() == 1) {
							return false;
						}

						if (position < 4) {
							return false;
						}
						final UserInfo member = members.get(position - 4);

						// Only the owner gets the dialog, and not for their own row; returning
						// true consumes the long press, false lets it pass on.
						if (circle.isOwner()
								&& !member.getUserId()
										.equals(App.getLoginUserId())) {
							DialogHelper.buildDialog(
									CircleMemberActivity.this,
									getString(R.string.wanka_204),
									getString(R.string.wanka_205)
											+ member.getNick()
											+ getString(R.string.wanka_206),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case DialogInterface.BUTTON_POSITIVE:

												selectedMember = member;

												// Action code 11 for a group, 12 otherwise, sent
												// with the circle id and the member's id.
												int actionType = circle
														.isGroup() ? 11
														: 12;

												// 群主踢掉会员
												UserServiceIQ userServiceIQ = new UserServiceIQ(
														actionType,
														circle.getId(),
														member.getUserId());
												XmppManager
														.getInstance()
														.connect(
																CircleMemberActivity.this)
														.sendPacket(
																userServiceIQ);

												break;
											default:
												break;
											}
										}
									},
									new String[] {
											getString(R.string.wanka_207),
											getString(R.string.wanka_70), })
									.show();

							return true;
						}

						return false;
					}

				});
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Each branch is chosen only by the int in msg.what, compared with the hashCode of
				// the request or action name.
				if (msg.what == "com.lvtech.userservice".hashCode()) {
					if (selectedMember != null) {
						UserRelationStore.updateContent2(
								selectedMember.getNick(),
								selectedMember.getUserId());
					}
				} else if (msg.what == "getMemberSortByPoint".hashCode()) {

					// Stops the spinner when the page came from a pull; the first load in onCreate
					// is not a refresh.
					if (refreshListView.isRefreshing()) {
						refreshListView.onRefreshComplete();
					}

					try {
						JSONArray jsonArray = new JSONArray((String) msg.obj);
						// New users are appended with nothing removing duplicates, so receiving
						// the same page twice would repeat rows.
						members.addAll(UserInfo.fromJsonArray(jsonArray,
								circle.getTypeCode()));

						// Clears unread flags across the whole accumulated list, not only the new
						// page.
						UserRelationStore.clearUnreadFlags(members);

						pageNum++;

						// An empty page leaves the adapter as it was, but pageNum has already
						// advanced.
						if (members != null && members.size() > 0) {

							memberAdapter.setMembers(members);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (msg.what == "USER_SERVICE_DELETE_CIRCLE_MEMBER"
						.hashCode()) {
					// 删除圈子成员
					LogHelper.p("删除了圈子成员"+msg.obj);
					// Acts only when the broadcast's obj equals this circle's id; List.remove
					// drops the first entry equal to selectedMember.
					if (circle.getId().equals(msg.obj.toString())) {
						if (selectedMember != null) {
							members.remove(selectedMember);
							memberAdapter.setMembers(members);
						}
					}

				} else if (msg.what == "USER_SERVICE_DELETE_ACTIVITY_MEMBER"
						.hashCode()) {
					// 删除活动成员
					LogHelper.p("删除了活动成员"+msg.obj);
					// Same handling as the circle branch, for the activity-member action.
					if (circle.getId().equals(msg.obj.toString())) {
						if (selectedMember != null) {
							members.remove(selectedMember);
							memberAdapter.setMembers(members);
						}
					}
				} else if (msg.what == "getRankingGA".hashCode()) {
					try {
						JSONObject userRankInfo = new JSONObject(
								msg.obj.toString());

						// A missing or null "ranking" keeps the current type; any parse exception
						// resets it to 0.
						if (userRankInfo.has("ranking")
								&& !userRankInfo.isNull("ranking")) {
							memberAdapter.setRankingType(userRankInfo
									.getInt("ranking"));

							// 刷新适配器
							if (memberAdapter.getMemberCount() > 0) {
								memberAdapter.notifyDataSetChanged();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						memberAdapter.setRankingType(0);
					}
				}
			}

		};
	}

	/**
	 * Asks for page pageNum of 25 rows for the circle id sent as "uid"; the reply reaches the
	 * "getMemberSortByPoint" branch.
	 */
	private void loadMembers() {

		try {
			JSONObject object = new JSONObject();
			object.put("uid", circle.getId());
			object.put("pageNum", pageNum);
			object.put("pageRow", 25);
			new RequestTask().execute(object.toString(), "getMemberSortByPoint");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the login user id as "username" with the circle id; the "ranking" field of the reply
	 * sets the adapter's ranking type.
	 */
	public void loadRanking() {

		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", App.getLoginUserId());
			jsonObject.put("uid", circle.getId());

			new RequestTask().execute(jsonObject.toString(), "getRankingGA");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 注册广播接收器
		receiver = new ActionBroadcastReceiver(mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("USER_SERVICE_DELETE_ACTIVITY_MEMBER");
		filter.addAction("USER_SERVICE_DELETE_CIRCLE_MEMBER");
		filter.addAction("com.lvtech.userservice");

		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts sent while paused are not
		// received here.
		unregisterReceiver(receiver);
	}
}
