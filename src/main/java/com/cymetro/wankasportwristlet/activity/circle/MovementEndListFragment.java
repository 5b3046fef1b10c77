/*
 * Shows circle activities in a pull-to-refresh list, keeping only those with a nonzero user count,
 * with search and a tap-to-open conversation. It must be hosted by MovementListActivity: the
 * refresh callbacks and onResume cast getActivity() to it to fetch, classify and page data.
 * onResume asks the host for data via onLeftBtnClick and passes it to onEvent, which refills
 * movementList and pushes it to the adapter. A SearchView bound to the same list swaps adapter
 * contents while searching, and onEvent ignores updates until the search ends.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.CircleListAdapter;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MovementEndListFragment extends Fragment implements EventListener {
	private PullToRefreshListView refreshList;
	private ListView endListView;
	private SearchView searchView;
	/**
	 * One list instance, shared with the adapter and the SearchView; onEvent clears and refills it
	 * rather than replacing it, so those references stay valid.
	 */
	private ArrayList<CircleActivity> movementList = new ArrayList<CircleActivity>();

	CircleListAdapter endListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.fragment_movement_end_list, container, false);
		bindViews(contextView);
		endListAdapter = new CircleListAdapter(inflater, movementList);
		endListView.setDividerHeight(0);
		endListView.setSelector(R.color.color_touming);
		endListView.setVerticalScrollBarEnabled(false);
		endListView.setAdapter(endListAdapter);
		endListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting one maps the list row to the adapter index, treating position 0 as a
				// row that is not one of the adapter's items; tapping the first activity gives
				// position 1 and item 0.
				CircleActivity cell = (CircleActivity) endListAdapter.getItem(position-1);
				Intent intent = new Intent(getActivity(), ConversationActivity.class);
				intent.putExtra("title", App.getInstance().getString(R.string.TITLE_ACTIVITY));
				intent.putExtra("circle", cell);
				MovementEndListFragment.this.getActivity().startActivity(intent);
			}
		});

		return contextView;
	}

	private void bindViews(View contextView) {
		refreshList = (PullToRefreshListView) contextView.findViewById(R.id.end_refresh_list);

		endListView = refreshList.getRefreshableView();

		// BOTH enables pull-down and pull-up; LoadMoreTask later narrows it to PULL_FROM_END.
		refreshList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
		refreshList.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				// When the host reports page 1 as the last page, only the delayed LoadMoreTask
				// runs; otherwise the host fetches page 1 and the indicator stops when its data
				// reaches onEvent.
				if (((MovementListActivity) getActivity()).isLastPage(1)) {
					new LoadMoreTask().execute();
				} else {
					((MovementListActivity) getActivity()).fetchActivities(1);
				}
			}

			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				((MovementListActivity) getActivity()).classifyActivities();
				new RefreshTask().execute();
			}
		});

		refreshList.setOnLastItemVisibleListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		registerForContextMenu(endListView);
	}

	private class RefreshTask extends MyAsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// The one-second sleep only delays onPostExecute; the returned array is never read.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return new String[] { " " };
		}

		@Override
		protected void onPostExecute(String[] result) {
			endListAdapter.notifyDataSetChanged();
			refreshList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	private class LoadMoreTask extends MyAsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return new String[] { " " };
		}

		@Override
		protected void onPostExecute(String[] result) {
			refreshList.onRefreshComplete();
			// After this, pull-down no longer triggers refresh for the rest of this view's life,
			// since nothing sets the mode back.
			refreshList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
			endListAdapter.notifyDataSetChanged();
			refreshList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onEvent(int whatType, Object... args) {
		// While a search is active, incoming data is skipped so it does not overwrite the search
		// results shown.
		if (searchView != null && searchView.isSearching())
			return;
		
		if (args == null) {
			Log.d("tracer", "Data is null");
		}
		// args[0] must be an ArrayList of CircleActivity; the host's onLeftBtnClick supplies it in
		// onResume and at search end.
		ArrayList<CircleActivity> originData = (ArrayList<CircleActivity>) args[0];
		
		if (movementList == null) {
			Log.d("tracer", "endActivityListData is null");
		}
		movementList.clear();
		for (CircleActivity activity : originData) {
			// Activities with zero users are dropped; user counts 3, 0, 5 give two rows.
			if (activity.getUserCount() != 0) {
				movementList.add(activity);
			}
		}

		endListAdapter.setCircles(movementList);
		// Fresh data ends any refresh indicator still running.
		refreshList.onRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("tracer", "EndActivityFragment");
		onEvent(0, ((MovementListActivity) getActivity()).onLeftBtnClick());
		// Rebound on every resume over movementList; ending the search reloads from the host
		// through onEvent.
		searchView = SearchView.bind(getView(), movementList, new SearchView.SearchCallback<CircleActivity>(null) {
			@Override
			public void onSearchResult(List<CircleActivity> data, String text) {
				super.onSearchResult(data, text);
				endListAdapter.setCircles((ArrayList<CircleActivity>) data);
			}

			@Override
			public void onSearchEnd(SearchView sv) {
				super.onSearchEnd(sv);
				onEvent(0, ((MovementListActivity) getActivity()).onLeftBtnClick());
			}
		});
	}
}
