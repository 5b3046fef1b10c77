/*
 * Lists the host's hot activities in a list that refreshes from both ends, and opens a
 * conversation screen for a tapped item. Pulling down clears the host's list, resets its page to 1
 * and requests again. Pulling up requests again without resetting anything. The host answers
 * through onEvent, which either rereads the list or shows an error. While the list is empty, a
 * touch listener hides the empty-state text during drags and re-checks it half a second after
 * release, using the refreshing flag to decide.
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
import com.cymetro.wankasportwristlet.adapter.CircleListAdapter;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;

public class HotActivityFragment extends Fragment implements EventListener{
	
	private PullToRefreshListView listView;
	private ArrayList<CircleActivity> activityList = new ArrayList<CircleActivity>();
	CircleListAdapter adapter;
	private TextView emptyTextView;
	/**
	 * Set when any pull starts and cleared by a drag longer than 10 pixels in the empty-state
	 * listener. refreshHandler re-shows the empty text only while it is false.
	 */
	private boolean refreshing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_circle_for_hot_activity,container, false);
		
		setupListView(view);

		emptyTextView = (TextView) view.findViewById(R.id.none_member_warnning_tv);
		
		activityList = getHostActivity().getHotActivityList();
		
		showEmptyState(activityList,getResources().getString(R.string.warnning_none_hot_activity));
		
		adapter = new CircleListAdapter(inflater, activityList);
		
		listView.setAdapter(adapter);

		return view;
	}

	private void setupListView(View view) {

		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setMode(Mode.BOTH);

		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshing = true;
				getHostActivity().getHotActivityList().clear();
				getHostActivity().setActivityPage(1);
				getHostActivity().requestHotActivities();
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshing = true;
				getHostActivity().requestHotActivities();
				
			}
		});
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long l) {
				Log.e("hotActivity", "position:"+position);
				Log.e("hotActivity", "hotActivitydata:"+activityList.size());
				// Returns early when the list is empty. Otherwise position - 1 skips the header
				// row, so the first row (position 1) opens item 0.
				if(activityList.size() == 0){
					return;
				}
				Intent mainIntent = new Intent(HotActivityFragment.this.getActivity(),
						ConversationActivity.class);
				mainIntent.putExtra("title",App.getInstance().getString(R.string.TITLE_ACTIVITY));
				mainIntent.putExtra("circle", (Serializable) activityList.get(position-1));
				// The same 1008 is passed as an extra and as the request code, so the result comes
				// back to the host activity's onActivityResult.
				mainIntent.putExtra("requestCode", 1008);
				HotActivityFragment.this.getActivity().startActivityForResult(mainIntent, 1008);
			}
		});
		
	}
	
	private CircleofFriendsActivity getHostActivity() {
		return (CircleofFriendsActivity) getActivity();
	}

	@Override
	public void onEvent(int type, Object... data) {
		// Every event ends the refresh indicator; types other than 3 and 4 change nothing else.
		listView.onRefreshComplete();
		// type 4 signals a failed request, type 3 fresh hot activity data
		if (type == 4) {
			showEmptyState(null,getResources().getString(R.string.warnning_search_error));
			// The adapter gets an empty list, but activityList keeps its previous reference.
			adapter.setCircles(new ArrayList<CircleActivity>());
		}else if (type == 3) {
			activityList = getHostActivity().getHotActivityList();
			showEmptyState(activityList,getResources().getString(R.string.warnning_none_hot_activity));
			adapter.setCircles(activityList);
		}

	}
	
	/**
	 * A non-empty list hides the text and removes the touch listener. A null or empty list shows
	 * the text and installs a listener that returns false, so the list still receives the touch
	 * and can be pulled.
	 */
	private void showEmptyState(ArrayList<CircleActivity> list,final String text){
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
						// Compares against the y of the last ACTION_DOWN. For example, moving from
						// y=100 to y=115 (15 > 10) hides the text and clears refreshing, while a
						// 5-pixel wobble keeps the text visible.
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
	
	/**
	 * Runs 500 ms after a finger lift, ignoring the message code 10. It shows the text if no
	 * refresh is running and the list is empty, and hides it if the list has items; in every other
	 * case visibility stays as it was.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!refreshing && (activityList == null || activityList.size() == 0)){
				emptyTextView.setVisibility(View.VISIBLE);
			}
			if(activityList != null && activityList.size() > 0){
				emptyTextView.setVisibility(View.GONE);
			}
		};
	};
	
	
}
