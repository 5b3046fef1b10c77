/*
 * Shows hot circles from the host activity and lets the user search them, switching one list
 * between the hot list and search results. Pulls go through the host. With an empty search box
 * they page the hot group list; with any text they page the host's search group list for that
 * text. The host answers through onEvent with type 1, 2 or 4. Typing is debounced: each local
 * search result restarts a one-second timer in delayHandler, after which searchHandler keeps those
 * local matches and starts a server search from page 1. The server results are then merged with
 * the local matches by group id before display.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.CircleAdapter;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotCircleFragment extends Fragment implements EventListener {

	private PullToRefreshListView listView;
	private SearchView searchView;
	private ArrayList<GroupInfo> circleList;
	private TextView emptyTextView;
	CircleAdapter adapter;
	/**
	 * Message code that searchHandler acts on; any other code falls to the default branch.
	 */
	private final int searchWhat = 0X100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_circle_for_hot_circle,
				container, false);// 加载布局
		setupListView(view);

		emptyTextView = (TextView) view
				.findViewById(R.id.none_member_warnning_tv);
		circleList = getHostActivity().getHotGroupList();

		showEmptyState(circleList,getResources().getString(R.string.warnning_none_hot_circle));

		adapter = new CircleAdapter(inflater, circleList);

		listView.setAdapter(adapter);
		return view;
	}

	/**
	 * 设定listview的refresh 以及监听
	 *
	 * @param view
	 */
	private void setupListView(View view) {

		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setMode(Mode.BOTH);

		listView.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				refreshing = true;
				Log.d("ardo", "onPullDownToRefresh");
				// Only a truly empty box means browse mode. Any text, even a single space, routes
				// the pull to a server search for that exact text.
				if("".equals(searchView.getText().toString())){
					getHostActivity().getHotGroupList().clear();
					getHostActivity().setCirclePage(1);
					getHostActivity().requestHotGroups();
				}else {
					getHostActivity().getSearchGroupList().clear();
					getHostActivity().setSearchPage(1);
					getHostActivity().searchGroups(searchView.getText().toString());
				}

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.d("ardo", "onPullUpToRefresh");
				refreshing = true;
				// Unlike pull-down, this branch clears no list and does not reset the page.
				if("".equals(searchView.getText().toString())){
					getHostActivity().requestHotGroups();
				}else {
					getHostActivity().searchGroups(searchView.getText().toString());
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				Intent mainIntent = new Intent(HotCircleFragment.this
						.getActivity(), ConversationActivity.class);

				// position - 1 removes the header row offset, so position 1 maps to adapter item
				// 0.
				mainIntent.putExtra("circle",
						(GroupInfo) adapter.getItem(position - 1));
				mainIntent.putExtra("title",App.getInstance().getString(R.string.TITLE_CIRCLE));
				// 1008 is also the request code below, so the result returns to the host
				// activity's onActivityResult.
				mainIntent
						.putExtra(
								"requestCode",
								1008);

				HotCircleFragment.this
						.getActivity()
						.startActivityForResult(
								mainIntent,
								1008);
			}
		});

		// The local search runs over the host's hot group list. Its results are not shown
		// directly; they are saved as the base for the debounced server search.
		searchView = SearchView.attach(view, getHostActivity().getHotGroupList(),
				new SearchView.SearchCallback<GroupInfo>((SearchView.SearchListener) getActivity()) {

					@Override
					public void onSearchResult(List<GroupInfo> result, String query) {
						super.onSearchResult(result, query);

					  if(!"".equals(searchView.getText().toString())){
					  	searchResults = (ArrayList<GroupInfo>) result;
						  // Each new result restarts the 1000 ms wait, so a burst of typing
						  // triggers a single server search one second after the last change.
						  postSearch(1000);
					  }
					}

					@Override
					public void onSearchEnd(SearchView view) {
						super.onSearchEnd(view);
						// Ending a search goes through the type-1 branch of onEvent, which puts
						// the hot list back on screen.
						onEvent(1);
					}

					@Override
					public void onSearchStart(SearchView view) {
						super.onSearchStart(view);
						view.setSearchList(null);
					}

				});
		searchView.setSearchHint(getHostActivity().getString(R.string.wanka_230));
	}

	private ArrayList<GroupInfo> searchResults = new ArrayList<GroupInfo>();

	private void postSearch(int time) {
		// Dropping every pending runnable before posting the new one is what turns the delay into
		// a debounce.
		delayHandler.removeCallbacksAndMessages(null);
		delayHandler.postDelayed(new Runnable() {
			public void run() {
				searchHandler.sendEmptyMessage(searchWhat);
			}
		}, time);
	}
	Handler searchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case searchWhat:
					// The box was cleared during the wait, so the hot list is shown instead of
					// searching.
					if("".equals(searchView.getText().toString())){
						showEmptyState(getHostActivity().getHotGroupList(),getResources().getString(R.string.warnning_none_hot_circle));
						adapter.setCircles(getHostActivity().getHotGroupList());
					}else {
						// These results become the base that type 2 in onEvent merges with
						// the host's search list.
						circleList =searchResults;
						// Only pull-down is allowed while the server search is running; onEvent
						// restores BOTH when any answer arrives.
						listView.setMode(Mode.PULL_FROM_START);
						listView.setRefreshing();
						// setRefreshing only shows the header here; the pull-down search is started as a pull starts it
						getHostActivity().getSearchGroupList().clear();
						getHostActivity().setSearchPage(1);
						getHostActivity().searchGroups(searchView.getText().toString());
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

		;
	};
	Handler delayHandler = new Handler();
	private boolean refreshing = false;
	/**
	 * Every answer ends the refresh and re-enables both pull directions, including the failure
	 * case.
	 */
	@Override
	public void onEvent(int type, Object... data) {
		listView.onRefreshComplete();
		listView.setMode(Mode.BOTH);
		// type 4 signals a failed request, 1 hot circle data, 2 search results
		if (type == 4) {
			showEmptyState(null,getResources().getString(R.string.warnning_search_error));
			adapter.setCircles(new ArrayList<GroupInfo>());
		} else {
			if (type == 1) {
				circleList = getHostActivity()
						.getHotGroupList();
				showEmptyState(circleList,getResources().getString(R.string.warnning_none_hot_circle));
				adapter.setCircles(circleList);
			} else if (type == 2) {// 搜索的结果要跟之前的数据合并
				// Type 2 needs the local matches as a base; without them the adapter keeps its
				// current data.
				if (circleList == null) {
					return;
				}
				ArrayList<GroupInfo> searchResult = mergeCircles(
						circleList,
						getHostActivity()
								.getSearchGroupList());
				adapter.setCircles(searchResult);
				showEmptyState(searchResult,getResources().getString(R.string.warnning_none_search_result));
			}
			// Logs the field, which type 1 sets to the hot group list.
			Log.d("rd62", "CricleList oncreate cricle.size() = " + circleList.size());
		}

	}

	/**
	 * Unites two lists by group id, and the first occurrence of an id wins. For local [A, B] and
	 * server [B', C], the result holds A, B and C in HashMap iteration order, not in input order,
	 * and B comes from the local list. Entries without a group id collapse into one under the null
	 * key.
	 */
	private ArrayList<GroupInfo> mergeCircles(ArrayList<GroupInfo> circles1,
											  ArrayList<GroupInfo> circle2) {
		ArrayList<GroupInfo> doubleCircle = new ArrayList<GroupInfo>();
		HashMap<String, GroupInfo> circleMap = new HashMap<String, GroupInfo>();
		int i = 0;
		for (i = 0; i < circles1.size(); i++) {
			final GroupInfo circle = circles1.get(i);
			if (!circleMap.containsKey(circle.getGroupId())) {
				circleMap.put(circle.getGroupId(), circle);
			}
		}

		for (i = 0; i < circle2.size(); i++) {
			final GroupInfo circle = circle2.get(i);
			if (!circleMap.containsKey(circle.getGroupId())) {
				circleMap.put(circle.getGroupId(), circle);
			}
		}

		for (GroupInfo circle : circleMap.values()) {
			doubleCircle.add(circle);
		}

		return doubleCircle;
	}

	private CircleofFriendsActivity getHostActivity() {
		return (CircleofFriendsActivity) getActivity();
	}

	/**
	 * A non-empty list hides the text and drops the touch listener. A null or empty list shows the
	 * text and installs a listener that returns false, so pulls still reach the list.
	 */
	private void showEmptyState(ArrayList<GroupInfo> list,final String text){
		if(list != null && list.size() != 0 ){
			emptyTextView.setVisibility(View.GONE);
			listView.setOnTouchListener(null);
		}else {
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(text);
			listView.setOnTouchListener(new View.OnTouchListener() {
				private float lastY = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							lastY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							// Measured from the y of the last ACTION_DOWN. For example, 100 to 112
							// exceeds 10, which hides the text and clears refreshing.
							if(Math.abs(lastY - event.getY())>10){
								emptyTextView.setVisibility(View.GONE);
								refreshing = false;
							}else {
								emptyTextView.setVisibility(View.VISIBLE);
							}
							break;
						case MotionEvent.ACTION_UP:
							Log.d("ardo","ACTION_UP");
							// The check is posted through emptyHandler so it runs on the main
							// thread.
							emptyHandler.sendEmptyMessageDelayed(10, 500);
							break;
					}
					return false;
				}
			});
		}


	}

	/**
	 * Runs 500 ms after each finger lift. It shows the text when idle with an empty list, and
	 * hides it when circleList has items.
	 */
	Handler emptyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!refreshing && (circleList == null || circleList.size() == 0)){
				emptyTextView.setVisibility(View.VISIBLE);
			}
			if(circleList != null && circleList.size() > 0){
				emptyTextView.setVisibility(View.GONE);
			}
		};
	};

}
