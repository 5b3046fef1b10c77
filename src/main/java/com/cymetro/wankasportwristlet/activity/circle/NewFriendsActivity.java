/*
 * Lists stored friend-request messages and lets the user act on one. Phone contacts are read into
 * a map keyed by normalized number, and pending entries whose phone matches get the contact's
 * name. Tapping an entry sends a UserServiceIQ over XMPP, built from that request's stored message
 * id. When a com.lvtech.userservice broadcast arrives while the screen is resumed, the handler
 * drops the entry, clears its system notice and count, and deletes the stored relations.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.ActionCallback;
import com.cymetro.wankasportwristlet.adapter.FriendAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewFriendsActivity extends BaseActivity {

	private PullToRefreshListView listView;
	private ArrayList<UserInfo> friends;
	FriendAdapter adapter;
	LoadingDialog progressDialog;

	UserInfo selectedFriend;

	ActionBroadcastReceiver actionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		setTitle(getString(R.string.wanka_248));
		progressDialog = new LoadingDialog(this);
		progressDialog.show();

		// Contact loading failures are caught so the list still opens, only without contact names.
		try {
			loadPhoneContacts();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Entries with status 3 are marked read by friend id; entries with status 1 whose phone
		// matches a contact take that contact's name.
		friends = UserRelationStore.loadMessages();
		for (UserInfo u : friends) {
			if (u.getRelationStatus() == 3) {
				UserRelationStore.markReadByFriend(1, u.getUserId());
			} else if (u.getRelationStatus() == 1) {
				// contactsByPhone is keyed by the normalized number.
				if (contactsByPhone.containsKey(u.getPhone())) {
					u.setContactsName(contactsByPhone.get(u.getPhone()).getContactsName());
				}
			}
		}

		initListView();
		progressDialog.dismiss();
	}

	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setMode(Mode.DISABLED);
		adapter = new FriendAdapter(this, friends);
		listView.setAdapter(adapter);
		adapter.setCallback(new ActionCallback() {
			@Override
			public void onAction(Object... params) {
				// Kept for the handler, which removes this entry when the reply broadcast arrives.
				selectedFriend = (UserInfo) params[0];
				sendFriendRequest(selectedFriend);
			}
		});
	}

	String requestId = "";

	private void sendFriendRequest(UserInfo friend) {
		// requestId holds the id of the last request sent; the handler uses it to update and
		// delete the matching system notice.
		requestId = UserRelationStore.findMessageId(friend.getUserId());
		UserServiceIQ iq = new UserServiceIQ(requestId);
		Log.d("rd62", "send message" + iq.toXML());
		XmppManager.getInstance().connect(this).sendPacket(iq);

	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Ignored until a friend has been tapped.
				if (msg.what == "com.lvtech.userservice".hashCode() && selectedFriend != null) {
					for (int i = 0; i < friends.size(); i++) {
						if (friends.get(i).equals(selectedFriend)) {
							friends.remove(i);
							// Stepping back after a removal re-checks the index that now holds the
							// next element, so adjacent equal entries are all removed.
							i--;
						}
					}

					adapter.replaceItems(friends);


					//更新系统通知并减少通知数

					SystemNoticeDao.updateSpare(SystemNoticeDao.findByMsgId(requestId),
							App.getContext().getString(R.string.OPERATION_TYPE_PROCESS_OK));
					SystemNoticeDao.deleteByMsgId(requestId);
					AppSettings.getInstance().decrementNoticeNum();

					// Removes relations of types 2 and 3 for that friend from the store.
					UserRelationStore.deleteRelation(selectedFriend.getUserId(), 2);
					UserRelationStore.deleteRelation(selectedFriend.getUserId(), 3);


				}
			}
		};
	}

	private HashMap<String, UserInfo> contactsByPhone = new HashMap<String, UserInfo>();

	/**
	 * Reads the name and number of each phone entry; rows with an empty name or number are
	 * skipped.
	 */
	private void loadPhoneContacts() {
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phone = cursor.getString(2);
				String name = cursor.getString(1);
				if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)) {
					String phoneNumber = normalizePhoneNumber(phone);
					UserInfo contact = new UserInfo(phoneNumber, 0, name);
					contact.setRelationStatus(10);
					// Keyed by the normalized number, as the stored requests hold it. A later
					// contact with the same number overwrites an earlier one.
					contactsByPhone.put(phoneNumber, contact);
				}
			}

			cursor.close();
		}
	}

	/**
	 * Drops the first three characters when the number starts with a plus, then keeps only digits,
	 * e.g. "+12 345-678" becomes "345678".
	 */
	private String normalizePhoneNumber(String phoneNum){
		if(phoneNum.startsWith("+"))
			phoneNum=phoneNum.substring(3);

		StringBuilder sb=new StringBuilder();
		for(char c:phoneNum.toCharArray()){
			if(c>='0' && c<='9')
				sb.append(c);
		}

		return sb.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerUserServiceReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(actionReceiver);
	}

	/**
	 * A new receiver wrapping mHandler is created on each resume, so the one onPause unregisters
	 * is always the one registered last.
	 */
	private void registerUserServiceReceiver() {
		IntentFilter i = new IntentFilter();
		i.addAction("com.lvtech.userservice");
		actionReceiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(actionReceiver, i);
	}

}
