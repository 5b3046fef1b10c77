/*
 * Shows the host activity's friend list in a pull-to-refresh list with a search box; a tap opens a
 * profile or the new-friends page, and a long press offers deletion. Pull-to-refresh only asks
 * CircleofFriendsActivity to request login info, and the host's later onEvent call rereads
 * getFriendList into the adapter. Deletion has two phases: the long-press dialog sends a
 * UserServiceIQ and remembers the friend in pendingDeleteFriend, and only a
 * USER_SERVICE_DELETE_FRIEND broadcast makes deleteHandler remove it locally. The receiver is
 * registered in onResume and unregistered in onPause, so broadcasts sent while paused never reach
 * this fragment.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.FriendListAdapter2;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoActivity;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FriendListFragment extends Fragment implements EventListener {

	private PullToRefreshListView listView;
	private ListView friendListView;
	/**
	 * List last read from the host's getFriendList; onEvent replaces it, and deleteHandler removes
	 * entries from it directly.
	 */
	private ArrayList<UserInfo> friendList;
	FriendListAdapter2 adapter;

	/**
	 * Friend whose delete request was sent but not yet confirmed. Only one is held, so a second
	 * request sent before the first confirmation overwrites it.
	 */
	private UserInfo pendingDeleteFriend;

	private boolean headerEnabled = true;

	private SearchView searchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_circle_for_friendlist,
				container, false);// 加载布局
		setupListView(view);

		friendList = getHostActivity().getFriendList();
		
		// headerEnabled is always true here and is passed through to the adapter unchanged.
		adapter = new FriendListAdapter2(inflater, friendList, headerEnabled);
		friendListView.setAdapter(adapter);

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh reloads login info, and the list is replaced later in onEvent.
				getHostActivity().requestLoginInfo();
			}
		});

        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // position counts one header row in the pull-to-refresh list, so the adapter index is
            // position - 1. For example, the first row reports position 1 and maps to item 0.
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view,
                    int position, long id) {
                // entries without a user id open the new-friends page
                if(((UserInfo) adapter.getItem(position - 1)).getUserId() == null){
                	Intent mainIntent = new Intent(FriendListFragment.this.getActivity(),
                            NewFriendsActivity.class);
                	FriendListFragment.this.getActivity().startActivity(mainIntent);
                }else{
                	 Intent mainIntent = new Intent(FriendListFragment.this.getActivity(),
                             UserInfoActivity.class);
                     // The whole UserInfo object travels as the "userinfo" extra, which putExtra
                     // accepts only for Serializable or Parcelable types.
                     mainIntent.putExtra("userinfo", (UserInfo) adapter.getItem(position - 1));
                     FriendListFragment.this.getActivity().startActivity(mainIntent);
                }
                		
            }
        });

		friendListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
			    // This uses the same header offset as the tap handler. Entries with a null user id
			    // get no dialog, but the method still returns true, so the long press is consumed
			    // either way.
			    final UserInfo friend = (UserInfo) adapter.getItem(position - 1);
			    if(friend.getUserId() != null){
			    	// The positive button (wanka_70) has no listener and only closes the dialog;
			    	// the negative button (wanka_207) performs the delete.
			    	new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.wanka_247))
					.setPositiveButton(getString(R.string.wanka_70), null)
					.setNegativeButton(getString(R.string.wanka_207), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Builds the request from 10, an empty string and the friend's id,
							// then sends it on the connection that XmppManager returns. The list
							// itself stays unchanged at this point.
							UserServiceIQ iq = new UserServiceIQ(10, "", friend.getUserId());
							XmppManager.getInstance().connect(getActivity())
									.sendPacket(iq);
							// Remembered after sending, so deleteHandler knows which entry the
							// next confirmation refers to.
							pendingDeleteFriend = friend;
						}
					}).create().show();
			    }
			    
				return true;
			}
		});
		return view;
	}

	private void setupListView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setMode(Mode.PULL_FROM_START);

		friendListView = listView.getRefreshableView();
		// Searches the host's friend list. Results replace the adapter data directly, and ending a
		// search calls onEvent(0) to reload the full list. The host activity must implement
		// SearchView.SearchListener or this cast fails.
		searchView = SearchView.attach(view, getHostActivity().getFriendList(),
				new SearchView.SearchCallback<UserInfo>((SearchView.SearchListener) getActivity()) {

					@Override
					public void onSearchResult(List<UserInfo> result, String query) {
						super.onSearchResult(result, query);
						adapter.setFriends(result);
					}
					
					@Override
					public void onSearchEnd(SearchView view) {
						super.onSearchEnd(view);
						onEvent(0);
					}

					@Override
					public void onSearchStart(SearchView view) {
						super.onSearchStart(view);
						view.setSearchList(null);
					}

				});

	}

	private CircleofFriendsActivity getHostActivity() {
		return (CircleofFriendsActivity) getActivity();
	}

	/**
	 * Stops the refresh indicator on every call, whatever the type or data. While a search is
	 * showing results the list is left alone; otherwise the host's list is reread into the
	 * adapter.
	 */
	@Override
	public void onEvent(int type, Object... data) {
		listView.onRefreshComplete();
		if (friendList != null) {
			Log.d("rd62", "friendslist oncreate friends.size() = " + friendList.size());
			if (searchView.isSearching()) {
				// don't update invisible data
				return;
			}

			Log.d("rd62", "refresh");
			friendList = getHostActivity().getFriendList();
			adapter.setFriends(friendList);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates a fresh receiver on every resume; it is paired with the unregister in onPause.
		this.registerFriendReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(this.receiver);
	}

	/**
	 * Reacts only to messages whose what equals the hash code of the action string that the
	 * receiver filter listens for.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == "USER_SERVICE_DELETE_FRIEND"
					.hashCode()) {// 删除好友
				if(pendingDeleteFriend != null) {
					friendList.remove(pendingDeleteFriend);
					// Removes the stored relation as well as the in-memory entry, then pushes the
					// shortened list to the adapter.
					UserRelationStore.deleteRelation(pendingDeleteFriend.getUserId(),
							2);
					adapter.setFriends(friendList);
					// Cleared so that a repeated confirmation finds nothing to remove.
					pendingDeleteFriend = null;
				}
			}
		};
	};

	ActionBroadcastReceiver receiver;
	private void registerFriendReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("USER_SERVICE_DELETE_FRIEND");
		receiver = new ActionBroadcastReceiver(deleteHandler);
		getActivity().registerReceiver(receiver,filter );
	}

}
