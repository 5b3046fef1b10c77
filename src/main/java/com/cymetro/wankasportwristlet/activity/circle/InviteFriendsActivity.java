/*
 * Shows the phone's contacts in pages of 20 so the user can invite them, either by phone or, for
 * those with an account, over XMPP. The numbers of each page are posted to the server through
 * RequestTask; the reply drops contacts who are already friends and attaches account ids and
 * nicknames to the rest. Pulling up at the end of the list loads the next page. Replies and the
 * "com.lvtech.userservice" broadcast reach the Handler from createHandler, which tells them apart
 * by the hash of a tag string; every edit to pagedContacts is passed to the adapter through
 * setInvitees. A non-empty search key opens SearchFriendResultActivity.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.InviteFriendAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.FriendUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsActivity extends BaseActivity {

	private PullToRefreshListView listView;
	InviteFriendAdapter friendAdapter;
	/**
	 * Every phone contact, loaded once in onCreate; pagedContacts holds only the pages loaded so
	 * far and is what the adapter shows.
	 */
	ArrayList<UserInfo> allContacts;
	private SearchView searchView;

	/**
	 * Index of the last page whose reply came back during a pull; onRefresh asks for pageIndex +
	 * 1.
	 */
	int pageIndex = 0;
	ArrayList<UserInfo> pagedContacts = new ArrayList<UserInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		setTitle(getString(R.string.wanka_231));

		allContacts = FriendUtils.loadPhoneContacts(this);

		initViews();

		// Without the domestic feature, page 0 is loaded and fetched now, and pageIndex stays 0
		// because this fetch is not a pull; otherwise nothing loads yet, and -1 makes the first
		// pull ask for page 0.
		if (!App.hasDomesticFeature())
			fetchFriendsByPhone(loadPage(pageIndex));
		else
			pageIndex = -1;
	}

	private void initViews() {
		friendAdapter = new InviteFriendAdapter(this, pagedContacts);

		listView = (PullToRefreshListView) findViewById(R.id.listView);

		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("rd62", refreshView.getState() + "");
				// The next page's contacts are appended before the reply comes; pageIndex advances
				// in the handler only once the reply arrives.
				String phones = loadPage(pageIndex + 1);
				fetchFriendsByPhone(phones);
			}
		});

		listView.setAdapter(friendAdapter);
		friendAdapter.setListener(new InviteFriendAdapter.InviteClickListener() {
			@Override
			public void onInvite(UserInfo contact) {
				selectedContact = contact;

				// contacts without an account are invited by phone
				if (TextUtils.isEmpty(contact.getUserId())) {
					sendInviteByPhone(contact.getPhone());
				} else {
					sendInviteMessage();
				}
			}
		});

		searchView = (SearchView) ViewUtils.findView(this, R.id.search_view);
		searchView
				.setSearchCallback(new SearchView.SearchCallback<SearchView.Searchable>(null) {
					@Override
					public void onSearch(String key) {
						super.onSearch(key);

						// An empty box shows a toast; searchStarted stops repeated callbacks from
						// opening more than one result screen until onResume clears it.
						if ("".equals(searchView.getText().toString())) {
							Toast.makeText(InviteFriendsActivity.this, getString(R.string.wanka_232),
									Toast.LENGTH_SHORT).show();
						} else {
							if (!searchStarted) {
								Intent intent = new Intent(
										InviteFriendsActivity.this,
										SearchFriendResultActivity.class);
								intent.putExtra("key", key.trim());
								startActivity(intent);
								searchStarted = true;
							}
						}
					}
				});
		searchView.setSearchHint(getString(R.string.wanka_233));
	}

	/**
	 * Both helpers get the same arguments, 20 and 20 × index (index 2 gives 20 and 40), so the
	 * contacts appended and the numbers returned describe the same page.
	 */
	public String loadPage(int index) {
		pagedContacts.addAll(FriendUtils.sliceFriends(allContacts,
				20,
				20 * index));
		return FriendUtils.joinNumbers(allContacts,
				20,
				20 * index);
	}

	UserInfo selectedContact;
	ActionBroadcastReceiver receiver;

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				LogHelper.p("返回：", msg.obj);
				if (msg.what == "getFriendByPhone".hashCode()) {

					try {

						// A reply that arrives during a pull ends the pull and counts that page as
						// loaded.
						if (listView.isRefreshing()) {
							listView.onRefreshComplete();
							pageIndex++;
						}

						JSONArray jsonArray = new JSONArray(((String) msg.obj));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = (JSONObject) jsonArray.get(i);
							String username = object.getString("username");
							String phone = object.getString("phoneNumber");
							int isFriend = object.getInt("isFriend");
							String nickname = object.getString("nickname");
							// Only contacts already in pagedContacts can match, so numbers from
							// pages not yet loaded are ignored.
							UserInfo contact = findContactByPhone(phone);
							// A phone not on the list is skipped, and the remaining entries are
							// still applied.
							if (contact == null)
							{
								Log.d("rd62", "cc");
								continue;
							}
							// Existing friends are dropped from the list; other matches get the
							// account id and nickname, which makes onInvite take the XMPP path for
							// them.
							if (isFriend == 1) {
								int before = pagedContacts.size();
								pagedContacts.remove(contact);
								
							} else {

								if (!TextUtils.isEmpty(nickname))
									Log.d("rd62", "nickname" + nickname);

								contact.setUserId(username);
								contact.setNick(nickname);
							}
						}
					} catch (JSONException e) {
						// A malformed entry stops the loop, but changes made before it are kept
						// and the adapter is still refreshed below.
						e.printStackTrace();
					}
					friendAdapter.setInvitees(pagedContacts);
				} else if (msg.what == "sendInvite".hashCode()) {
					Log.d("rd62", msg.obj + "");

					// The listed status replies only show a toast; any other reply is taken as the
					// invited phone number.
					if ("0".equals(msg.obj)) {
						Toast.makeText(InviteFriendsActivity.this, getString(R.string.wanka_234),
								Toast.LENGTH_SHORT).show();
					} else if ("31".equals(msg.obj)) {
						Toast.makeText(InviteFriendsActivity.this, getString(R.string.wanka_235),
								Toast.LENGTH_SHORT).show();
					} else if ("500".equals(msg.obj) || "300".equals(msg.obj)) {
						Toast.makeText(InviteFriendsActivity.this, getString(R.string.wanka_236),
								Toast.LENGTH_SHORT).show();
					} else {
						String phone = (String) msg.obj;
						// removeContactByPhone swaps in a new list, so setInvitees must follow to
						// hand that list to the adapter.
						removeContactByPhone(phone);
						friendAdapter.setInvitees(pagedContacts);

						// Records the phone taken from the reply.
						UserRelationStore.insertRelation(
								phone,
								1);
					}
				}
				else if (msg.what == "com.lvtech.userservice"
						.hashCode()) {
					// The broadcast carries a user id; the loop has no break, so with several
					// matches the last one is removed and its nickname and id are stored.
					String id = (String) msg.obj;
					UserInfo delFriend = null;
					for (UserInfo f : pagedContacts) {
						if (id.equals(f.getUserId()))
							delFriend = f;
					}
					if (delFriend != null)
						pagedContacts.remove(delFriend);

					friendAdapter.setInvitees(pagedContacts);

					if (delFriend != null)
						UserRelationStore.updateContent2(delFriend.getNick(),
								delFriend.getUserId());
				}

			};
		};
	}

	/**
	 * Keeps every contact whose phone differs, so all entries with that phone are removed; a
	 * contact with a null phone is kept.
	 */
	private void removeContactByPhone(String phone) {
		ArrayList<UserInfo> copy = new ArrayList<UserInfo>();
		for (UserInfo c : pagedContacts) {
			if (!phone.equals(c.getPhone())) {
				copy.add(c);
			}
		}

		pagedContacts = copy;
	}

	/**
	 * Returns the first paged contact with an equal phone, or null when none matches.
	 */
	private UserInfo findContactByPhone(String phone) {
		
		UserInfo found = null;
		for (UserInfo c : pagedContacts) {
			if (phone.equals(c.getPhone())) {
				found = c;
				break;
			}
		}

		return found;
	}

	/**
	 * Depends on onInvite having set selectedContact; it sends that contact's user id, the user's
	 * own nickname and the login id.
	 */
	private void sendInviteMessage() {
		UserServiceIQ userService = new UserServiceIQ(
				selectedContact.getUserId(), App.getInstance().getUserInfo()
						.getNick(), App.getLoginUserId());
		Log.d("rd62", "send message" + userService.toXML());
		XmppManager.getInstance().connect(this).sendPacket(userService);
	}

	/**
	 * Posts the phone and the login id under the "sendInvite" tag; the reply is handled in the
	 * sendInvite branch of the handler.
	 */
	private void sendInviteByPhone(String phone) {
		JSONObject object = new JSONObject();
		try {
			object.put("phone", phone);
			object.put("username", App.getLoginUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new RequestTask().execute(object.toString(), "sendInvite");
	}

	private void fetchFriendsByPhone(String phones) {

		// An empty number list means the page held no contacts: nothing is posted, and a running
		// pull is ended after one second with a toast.
		if (TextUtils.isEmpty(phones)) {

			if (listView.isRefreshing()) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						listView.onRefreshComplete();
						Toast.makeText(InviteFriendsActivity.this, 
								getString(R.string.wanka_237),
								Toast.LENGTH_SHORT).show();
					}
				}, 1000);

			}
			return;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("phone", phones);
			object.put("username", App.getLoginUserId());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogHelper.p("上传的联系人列表：", object.toString());
		new RequestTask().execute(object.toString(), "getFriendByPhone");
	}

	boolean searchStarted = false;

	@Override
	protected void onResume() {
		super.onResume();

		registerInviteReceiver();

		// Cleared on each resume so that a search can open the result screen again after the user
		// comes back.
		searchStarted = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Registered on each resume and unregistered on each pause, so the broadcast is handled only
	 * while this screen is in front.
	 */
	private void registerInviteReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lvtech.userservice");

		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}

}
