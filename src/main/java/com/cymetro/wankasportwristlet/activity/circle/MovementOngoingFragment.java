/*
 * Fills a pull-to-refresh list with activities taken from the host MovementListActivity and opens
 * a conversation screen when a row is tapped. onResume rebuilds the list through onEvent and then
 * attaches a SearchView over the same list; while a search runs, results replace the adapter's
 * data, and ending the search rebuilds from the host. Pulling down either asks the host for page 0
 * or, on the last page, runs LoadMoreTask; pulling up reclassifies the host's activities and runs
 * RefreshTask. Both tasks wait one second off the main thread, then redraw the list and end the
 * refresh indicator.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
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

import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.CircleListAdapter;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.view.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the host activity's ongoing and upcoming activities. The list is rebuilt through
 * onEvent, and that method does nothing while the search view is searching.
 */
public class MovementOngoingFragment extends Fragment implements EventListener{

    CircleListAdapter adapter;
    private ArrayList<CircleActivity> movementItems;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private SearchView searchView;
    private boolean initialLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This single list is given to the adapter here and to SearchView.attach in onResume.
        // onEvent clears and refills this same instance rather than assigning a new one.
        movementItems = new ArrayList<CircleActivity>();
        View view = inflater.inflate(R.layout.fragment_movement_ongoing_list, container, false);
        initViews(view);

        // The adapter starts with the same list instance that onEvent refills.
        adapter = new CircleListAdapter(inflater,movementItems);
        listView.setDividerHeight(0);
        listView.setSelector(R.color.color_touming);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);


        return view;
    }

    private void initViews(View view) {
        refreshListView = (PullToRefreshListView)view.findViewById(R.id.ongoing_refreshi_listview);

        listView = refreshListView.getRefreshableView();

        // Both pull directions are enabled until LoadMoreTask limits it to pulling from the end.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is shifted down by one before the adapter lookup, so the
                // first list row is not treated as an adapter item.
                CircleActivity circle = (CircleActivity) adapter.getItem(position - 1);

                Intent intent = new Intent(getActivity(), ConversationActivity.class);
                intent.putExtra("title", App.getInstance().getString(R.string.TITLE_ACTIVITY));
                // The whole CircleActivity is passed as an extra, so the model must be Parcelable
                // or Serializable.
                intent.putExtra("circle", circle);
                getActivity().startActivity(intent);
            }
        });
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                Log.d("liu", "11112222222222222222222222");
                // On the last page no fetch is made; LoadMoreTask only ends the refresh and turns
                // off pulling down.
                if(((MovementListActivity)getActivity()).isLastPage(0)){
                    new LoadMoreTask().execute();
                }else{
                    ((MovementListActivity)getActivity()).fetchActivities(0);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.d("liu", "111111111111111111111111");
                ((MovementListActivity)getActivity()).classifyActivities();
                new RefreshTask().execute();
            }
        });

        registerForContextMenu(listView);
    }

    /**
     * Any message, whatever its what value, ends the refresh indicator.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            refreshListView.onRefreshComplete();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("liu", "OngoingActivitiesFragment");
        // Rebuilt on every resume; on later resumes the previous SearchView is still set, so an
        // active search makes this call do nothing before a new SearchView is attached.
        onEvent(1,((MovementListActivity)getActivity()).getOngoingActivities(), ((MovementListActivity)getActivity()).getUpcomingActivities());
        // The search runs over movementItems, the full list that onEvent keeps filled.
        searchView = SearchView.attach(getView(), movementItems, new SearchView.SearchCallback<CircleActivity>(null) {
            @Override
            public void onSearchResult(List<CircleActivity> searchResult, String keyword) {
                super.onSearchResult(searchResult, keyword);
                // The adapter shows the result list; movementItems is not changed here.
                adapter.setCircles((ArrayList<CircleActivity>) searchResult);
            }

            @Override
            public void onSearchEnd(SearchView view) {
                super.onSearchEnd(view);
                // Ending a search restores the full list from the host's current data.
                onEvent(1,((MovementListActivity)getActivity()).getOngoingActivities(), ((MovementListActivity)getActivity()).getUpcomingActivities());

            }
        });


    }

    /**
     * Waits one second, then ends the refresh and switches to PULL_FROM_END so no further
     * pull-down is offered.
     */
    private class LoadMoreTask extends MyAsyncTask<Void, Void, String[]>{

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore
            }

            // The returned array is not read by onPostExecute.
            return new String[] {" "};
        }

        @Override
        protected void onPostExecute(String[] result) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            adapter.notifyDataSetChanged();
            refreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    /**
     * Waits one second, then redraws the list so changes made by classifyActivities show.
     */
    private class RefreshTask extends MyAsyncTask<Void, Void, String[]>{

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore
            }
            return new String[] {" "};
        }

        @Override
        protected void onPostExecute(String[] result){
            adapter.notifyDataSetChanged();
            refreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }


    /**
     * The action value is not read. Each argument is a collection of activities or null; nulls are
     * skipped and activities with a user count of 0 are dropped, so ongoing [A with 3 users, B
     * with 0] and upcoming null give [A].
     */
    @Override
    public void onEvent(int action,Object... movements) {
        //如果开启搜索，则不进行操作
        if (searchView == null || !searchView.isSearching()) {
            movementItems.clear();
            for (Object circle : movements) {
                if (circle == null)
                    continue;
                // An argument that is not a collection throws ClassCastException here.
                for (CircleActivity circle1 : (Collection<CircleActivity>) circle) {
                    if(circle1.getUserCount()!=0){
                        movementItems.add(circle1);
                    }
                }
            }
            // The same list instance is handed back to the adapter, and any running refresh
            // indicator is ended.
            adapter.setCircles(movementItems);
            refreshListView.onRefreshComplete();
        }
    }
}
