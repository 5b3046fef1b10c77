/*
 * Lets the user pick contacts from a passed-in list and send them to the server as one XMPP
 * request that adds them to a group or activity, then closes when a refresh broadcast comes back.
 * The intent supplies the request type, title, group id, nickname and the candidate contacts. Taps
 * on the main list toggle entries in selectedContacts, which the horizontal strip mirrors. The
 * confirm button turns the selection into a UserServiceIQ. The ACTION_REFRESH_INTERFACE broadcast
 * is caught only between onResume and onPause and goes to the handler, which updates relation data
 * and finishes.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.AddFriendsAdapter;
import com.cymetro.wankasportwristlet.adapter.FriendListAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.view.HorizontalListView;
import com.cymetro.wankasportwristlet.view.SearchView;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsActivity extends BaseActivity {

	ListView listView;
	FriendListAdapter contactAdapter;
	Button sureButton;
	HorizontalListView selectedListView;
	AddFriendsAdapter selectedAdapter;
	ArrayList<UserInfo> contacts;
	ArrayList<UserInfo> selectedContacts;
	ActionBroadcastReceiver receiver;
	String groupId;
	/**
	 * Replaced in onCreate by the "type" extra, which defaults to 2; the value 30 gives a red
	 * title bar and a zoom-out exit animation.
	 */
	int type = 3;
	String title;
	String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.wanka_194));
		setContentView(R.layout.activity_add_friends_layout);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 2);
		title = intent.getStringExtra("title");
		groupId = intent.getStringExtra("groupid");
		nickname = intent.getStringExtra("nickname");
		contacts = (ArrayList<UserInfo>) intent.getSerializableExtra("contacts");
		selectedContacts = new ArrayList<UserInfo>();
		if (type == 30) {
			setTitleBgColor(getResources().getColor(R.color.red_scale));
		}

		initViews();

	}
	@Override
	protected Handler createHandler() {
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Compared against the hash code of the same action name that
				// registerRefreshReceiver listens for.
				if(msg.what == "ACTION_REFRESH_INTERFACE".hashCode()){
					Toast.makeText(AddFriendsActivity.this,getString(R.string.wanka_195),Toast.LENGTH_SHORT).show();
					int selectType = msg.getData().getInt("type",-1);
					// A message without a type gets the default -1, so only an explicit 30 skips
					// the relation update.
					if (selectType != 30){
						// The status goes on every passed-in contact, not only the selected ones:
						// 5 for type 2, 8 for type 3, and unchanged for any other type.
						for (UserInfo userInfo : contacts) {
							if (type == 2){
								userInfo.setRelationStatus(5);
							} else if (type == 3){
								userInfo.setRelationStatus(8);
							}
						}
						//添加成员，更新数据库的人物群组关系
						if (contacts.size() > 0){
							UserRelationStore.processMessages(selectedContacts, new Object[]{groupId});
						}
					}
					finish();
				}
			}
		};
	}

	@Override
	public void finish() {
		super.finish();
		if(type == 30){
			overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);

		}
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_allpeople);
		contactAdapter = new FriendListAdapter(this, contacts);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInfo userInfo = (UserInfo) contactAdapter.getItem(position);
				// The lookup relies on UserInfo.equals, so a second tap on the same contact
				// removes it and clears the haveCheck flag set by the first tap.
				int index = selectedContacts.indexOf(userInfo);
				if (index != -1) {
					selectedContacts.remove(userInfo);
					userInfo.setHaveCheck(false);
				} else {
					selectedContacts.add(userInfo);
					userInfo.setHaveCheck(true);
				}
				contactAdapter.notifyDataSetChanged();
				selectedAdapter.replaceFriends(selectedContacts);
			}
		});

		selectedListView = (HorizontalListView) findViewById(R.id.lv_selected_people);
		selectedAdapter = new AddFriendsAdapter(this, selectedContacts);
		selectedListView.setAdapter(selectedAdapter);
		sureButton = (Button) findViewById(R.id.btn_sure);
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitSelection();
			}
		});
		SearchView.SearchCallback<UserInfo> searchCallback = new SearchView.SearchCallback<UserInfo>(null) {

			@Override
			public void onSearchResult(List<UserInfo> result, String searchText) {
				super.onSearchResult(result, searchText);
				contactAdapter.setFriends(result);
			}
		};
		SearchView searchView = SearchView.attach(this, contacts, searchCallback);
		searchView.setSearchHint(getString(R.string.wanka_196));
	}


	private void submitSelection(){
		StringBuilder stringBuilder = new StringBuilder();

		for (UserInfo userInfo : selectedContacts) {
			stringBuilder.append(userInfo.getUserId()).append(',');
		}
		// The trailing comma is cut, so ids a and b become "a,b". With nothing selected no request
		// is sent and a toast is shown instead.
		if (stringBuilder.length() > 0) {
			stringBuilder.setLength(stringBuilder.length() - 1);
			UserServiceIQ addFriendsIQ = new UserServiceIQ(title,stringBuilder.toString(), type,
					groupId,nickname);
			XmppManager.getInstance().connect(this).sendPacket(addFriendsIQ);
		} else {
			ToastHelper.showToast(getString(R.string.wanka_197));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerRefreshReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, which builds a new receiver each time, so the
		// one removed here is the latest.
		unregisterReceiver(receiver);
	}
	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_REFRESH_INTERFACE");
		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}
}
