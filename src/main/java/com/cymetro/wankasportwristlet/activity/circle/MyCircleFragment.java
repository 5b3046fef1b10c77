/*
 * Shows the user's own circles from the host activity with a local search box, and opens a
 * conversation for a tapped circle. Pull-to-refresh asks the host to reload login info, and the
 * host then calls onEvent. onEvent rereads getMyGroupList unless the event is a failure (type 4),
 * the adapter is not built yet, or a search is active. Search results go straight to the adapter,
 * and ending a search calls onEvent(0) to restore the full list. While the list is empty, a touch
 * listener and refreshHandler share the refreshing flag to decide whether the empty-state text
 * stays visible.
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
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.CircleAdapter;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 我的圈子Fragment
 * 
 */
public class MyCircleFragment extends Fragment implements EventListener {

	private PullToRefreshListView listView;
	private ArrayList<GroupInfo> circleList;
	private TextView emptyTextView;

	private SearchView searchView;
	CircleAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_circle_for_my_circle,
				container, false);// 加载布局

		setupListView(view);

		emptyTextView = (TextView) view
				.findViewById(R.id.none_member_warnning_tv);
		
		 // getMyGroupList must return a non-null list here, because its size is read in the log
		 // call below.
		 circleList = getHostActivity().getMyGroupList();
		 
		 showEmptyState(circleList,getResources().getString(R.string.warnning_none_my_circle));
		 Log.d("rd62", "myCricledata oncreate myCricledata.size() = " + circleList.size());
		 adapter = new CircleAdapter(inflater, circleList);
		 listView.setAdapter(adapter);
		 
		return view;
		
	}

	private void setupListView(View view) {

		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		// Only pull-down is enabled; this list has no paging.
		listView.setMode(Mode.PULL_FROM_START);

			listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refreshing reloads login info rather than the list directly. New data arrives
				// through onEvent.
				getHostActivity().requestLoginInfo();
				// Set after the request starts. A drag longer than 10 pixels in the empty-state
				// listener clears it again.
				refreshing = true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				Intent mainIntent = new Intent(MyCircleFragment.this
						.getActivity(), ConversationActivity.class);
				// position - 1 skips the header row. Unlike the hot lists, this uses startActivity
				// without a request code, so no result returns to the host.
				mainIntent.putExtra("circle",
						(GroupInfo) adapter.getItem(position - 1));
				mainIntent.putExtra("title",App.getInstance().getString(R.string.TITLE_CIRCLE));
				MyCircleFragment.this.getActivity().startActivity(mainIntent);
			}
		});
		searchView = SearchView.attach(view, getHostActivity().getMyGroupList(),
				new SearchView.SearchCallback<GroupInfo>((SearchView.SearchListener) getActivity()) {
					

					@Override
					public void onSearchResult(List<GroupInfo> result, String query) {
						super.onSearchResult(result, query);
						// When the search matches nothing, the no-search-result text replaces the
						// usual empty text. The casts assume SearchView delivers an ArrayList.
						showEmptyState((ArrayList<GroupInfo>) result,getResources().getString(R.string.warnning_none_search_result));
						adapter.setCircles((ArrayList<GroupInfo>) result);
					}

					@Override
					public void onSearchEnd(SearchView view) {
						super.onSearchEnd(view);
						// Restores the full list once search ends. Type 0 takes the default branch
						// of onEvent.
						onEvent(0);
					};

				});	

		searchView.setSearchHint(getHostActivity().getString(R.string.wanka_246));	
	}

	private CircleofFriendsActivity getHostActivity() {

		return (CircleofFriendsActivity) getActivity();
	}

	@Override
	public void onEvent(int type, Object... data) {

		// The null check lets events that arrive before onCreateView return without touching
		// views.
		if (listView != null) {
			listView.onRefreshComplete();
		}
		// type 4 signals a failed request
		if (type == 4) {
			// A failed request leaves the list and the empty state exactly as they were.
			return;
		} else if (adapter == null || searchView.isSearching()) {

			// A null adapter means no view exists yet. An active search keeps its filtered results
			// on screen.
			return;
		} else {
			
			 circleList = getHostActivity().getMyGroupList();
			 showEmptyState(circleList,getResources().getString(R.string.warnning_none_my_circle));
			 adapter.setCircles(circleList);
			 
		}

	}
	
	/**
	 * A non-empty list hides the text and removes the touch listener. A null or empty list shows
	 * the text with a listener that returns false, so the list can still be pulled.
	 */
	private void showEmptyState(ArrayList<GroupInfo> list,final String text){
		if(list != null && list.size() != 0){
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
						// Distance is taken from the y of the last ACTION_DOWN. A move from 200 to
						// 189 (11 > 10) hides the text and clears refreshing.
						if(Math.abs(lastY - event.getY())>10){
							emptyTextView.setVisibility(View.GONE);
							refreshing = false;
						}else {
							emptyTextView.setVisibility(View.VISIBLE);
						}
						break;
					case MotionEvent.ACTION_UP:
						// The check is posted through refreshHandler so it runs on the main
						// thread.
						refreshHandler.sendEmptyMessageDelayed(10, 500);
						break;
					}
					return false;
				}
			});
		}
		
		
	}

	private boolean refreshing = false;
	/**
	 * Runs 500 ms after a finger lift. It shows the text if no refresh is running and circleList
	 * is empty, and hides it whenever circleList has items.
	 */
	Handler refreshHandler = new Handler(){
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
