/*
 * Lets the user pick friends and circles to invite to an activity, and sends the invitation over
 * XMPP. onCreate reads the contacts, group id, title and start time from the intent, and loads the
 * user's circles minus one excluded id. Two grids show these lists through CreateMovementAdapter.
 * Each tap flips an item's selection flag and updates selectedIds, a comma-joined display string;
 * onClick gathers the flagged ids into one ActivityInviteIQ. When the invite action arrives
 * through the receiver registered in onResume, the handler stores the invites locally and closes
 * the screen.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.ActivityInviteIQ;
import com.cymetro.wankasportwristlet.adapter.CreateMovementAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

import java.util.ArrayList;
import java.util.Arrays;

public class InviteCircleAddFriendForMovementActicity extends
		RegisterXmppServiceActivity implements View.OnClickListener {

	CreateMovementAdapter friendAdapter, circleAdapter;

	private GridView friendGridView;
	private GridView circleGridView;

	private Button inviteButton;
	private ArrayList<UserInfo> contacts = new ArrayList<UserInfo>();
	private ArrayList<GroupInfo> circles = new ArrayList<GroupInfo>();
	private TextView selectedCountText;

	/**
	 * Names shown in the selection text, joined by commas in tap order; it holds display names,
	 * not ids, so onClick reads the selection from the item flags instead.
	 */
	private String selectedIds = "";

	/**
	 * Group the activity belongs to, read from the "groupid" extra; it is sent in the invite and
	 * keys the local records written in the handler.
	 */
	private String groupId = "";
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_circle_and_friend_for_movement);

		setTitle(getResources().getString(R.string.invite_chengyuan));

		ArrayList<GroupInfo> list = CircleHelper.loadAll(0);

		circles = new ArrayList<GroupInfo>();

		// The circle whose id matches the "group_Id" extra is left out of the grid; if the extra
		// is absent, equals(null) is false and every circle is kept.
		String selectedGroupId = getIntent().getStringExtra("group_Id");
		for (GroupInfo group : list) {
			if (!group.getGroupId().equals(selectedGroupId))
				circles.add(group);
		}

		// Contacts come from the caller as a serialized list; the friend grid shows these same
		// objects, and the click handler flips their flags.
		contacts = (ArrayList<UserInfo>) this.getIntent().getSerializableExtra(
				"contacts");

		groupId = this.getIntent().getStringExtra("groupid");
		title = this.getIntent().getStringExtra("title");
		nickname = this.getIntent().getStringExtra("nickname");
		startTime = this.getIntent().getStringExtra("startTime");
		// The adapters wrap the very lists the click handlers edit, so notifyDataSetChanged is
		// enough to redraw after a tap.
		circleAdapter = new CreateMovementAdapter(this, circles);
		friendAdapter = new CreateMovementAdapter(this, contacts);

		initViews();
		bindListeners();

	}

	private void initViews() {
		inviteButton = (Button) findViewById(R.id.invitation_btn);
		inviteButton.setOnClickListener(this);

		selectedCountText = (TextView) findViewById(R.id.hava_check_tv);

		friendGridView = (GridView) findViewById(R.id.gridview_friend);
		circleGridView = (GridView) findViewById(R.id.gridview_circle);

		circleGridView.setAdapter(circleAdapter);
		friendGridView.setAdapter(friendAdapter);
	}

	private String nickname;
	private String startTime;

	private void bindListeners() {

		friendGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item is taken out and put back at the same index after its flag
						// flips, so the grid order does not change.
						Object o = contacts.get(position);
						contacts.remove(o);

						if (o instanceof UserInfo) {
							UserInfo user = (UserInfo) o;
							if (user.isHaveCheck()) {

								user.setHaveCheck(false);
								// Removes the one entry equal to the name. Example: "Ann,Bob,Cy"
								// minus Bob gives "Ann,Cy"; "Ann,Bob" minus Ann gives "Bob".
								selectedIds = removeName(selectedIds, user.getNick());

							} else {
								user.setHaveCheck(true);
								// The first pick sets the string and later picks append with a
								// comma, e.g. picking Ann then Bob gives "Ann,Bob".
								if (selectedIds.equals("")) {
									selectedIds = user.getNick();
								} else {
									selectedIds += "," + user.getNick();
								}
							}

							contacts.add(position, user);
						}
						friendAdapter.notifyDataSetChanged();
						// toHalfWidth turns full-width characters in the names into ASCII before
						// the text is parsed as HTML.
						selectedCountText.setText(Html
								.fromHtml(toHalfWidth(selectedIds)));
					}
				});

		circleGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Circles use the same toggle as friends, with the group name in the
						// display string and isSelected as the flag.
						Object o = circles.get(position);
						circles.remove(o);

						if (o instanceof GroupInfo) {
							GroupInfo groupInfo = (GroupInfo) o;
							if (groupInfo.isSelected()) {

								groupInfo.setSelected(false);
								selectedIds = removeName(selectedIds,
										groupInfo.getGroupName());

							} else {
								groupInfo.setSelected(true);
								if (selectedIds.equals("")) {
									selectedIds = groupInfo.getGroupName();
								} else {
									selectedIds += ","
											+ groupInfo.getGroupName();
								}
							}

							circles.add(position, groupInfo);
						}
						circleAdapter.notifyDataSetChanged();
						selectedCountText.setText(Html
								.fromHtml(toHalfWidth(selectedIds)));
					}
				});

	}

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
		case R.id.invitation_btn:
			// Each id is appended with a trailing comma that is trimmed below, e.g. users 5 and 9
			// give "5,9," and then "5,9".
			StringBuilder userIds_sb = new StringBuilder();
			for (UserInfo user : contacts) {
				if (user.isHaveCheck()) {
					userIds_sb.append(user.getUserId()).append(',');
				}
			}

			StringBuilder groupIds_sb = new StringBuilder();
			for (GroupInfo group : circles) {
				if (group.isSelected()) {
					groupIds_sb.append(group.getGroupId()).append(',');
				}
			}

			// With nothing flagged in either grid, no packet is sent and a toast is shown instead.
			if (userIds_sb.length() <= 0 && groupIds_sb.length() <= 0) {
				Toast.makeText(this, R.string.invite_not_check,
						Toast.LENGTH_SHORT).show();
			} else {

				if (userIds_sb.length() > 0) {
					userIds_sb.setLength(userIds_sb.length() - 1);
				}

				if (groupIds_sb.length() > 0) {
					groupIds_sb.setLength(groupIds_sb.length() - 1);
				}

				// One packet carries both id lists; either may be empty when only the other grid
				// has picks.
				ActivityInviteIQ userService = new ActivityInviteIQ(
						groupIds_sb.toString(), groupId, title, startTime,
						App.getInstance().getUserInfo().getNick(),
						userIds_sb.toString());
				XmppManager.getInstance().connect(this)
						.sendPacket(userService);
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on each resume and unregistered on each pause, so the invite
		// reply is handled only while this screen is in front.
		registerInviteReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private void registerInviteReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_INTENT_INVITE_FOR_MOVEMENT");
		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}

	ActionBroadcastReceiver receiver;

	/**
	 * split with limit -1 keeps empty pieces, and List.remove drops only the first equal entry, so
	 * one copy of a duplicate name stays; a name that is not present leaves the string unchanged.
	 */
	private static String removeName(String names, String name) {
		ArrayList<String> parts = new ArrayList<String>(Arrays.asList(names
				.split(",", -1)));
		parts.remove(name);
		return TextUtils.join(",", parts);
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Reacts only to messages whose what equals the hash of the action registered in
				// registerInviteReceiver.
				if (msg.what == "ACTION_INTENT_INVITE_FOR_MOVEMENT"
						.hashCode()) {
					Toast.makeText(
							InviteCircleAddFriendForMovementActicity.this,
							getString(R.string.wanka_195),
							3000).show();

					// Each selected circle gets a local invite record under groupId, and each
					// checked contact gets relation status 8 before it is stored.
					for (GroupInfo group : circles) {
						if (group.isSelected())
							UserRelationStore.insertGroupInvite(groupId, group.getId());
					}
					for (UserInfo user : contacts) {
						if (user.isHaveCheck()) {
							user.setRelationStatus(8);
							UserRelationStore.handleMessage(user, groupId);
						}
					}

					// The screen closes only on this reply; without it, the screen stays open with
					// the picks intact.
					finish();
				}
			}
		};
	}

	/**
	 * Maps the ideographic space U+3000 (12288) to an ASCII space, and full-width forms U+FF01 to
	 * U+FF5E (65281 to 65374) to ASCII 33 to 126 by subtracting 65248, e.g. full-width 'A' 65313
	 * becomes 65; all other characters pass through unchanged.
	 */
	public static String toHalfWidth(String string) {
		char[] stringArray = string.toCharArray();
		for (int i = 0; i < stringArray.length; i++) {
			if (stringArray[i] == 12288) {
				stringArray[i] = (char) 32;
			} else if (stringArray[i] > 65280 && stringArray[i] < 65375) {
				stringArray[i] = (char) (stringArray[i] - 65248);

			}
		}
		return new String(stringArray);
	}

}
