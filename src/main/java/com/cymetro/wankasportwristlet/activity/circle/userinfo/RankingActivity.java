/*
 * Shows a points leaderboard in a pinned-header list with two groups: the logged-in user's own row
 * and the ranking list. On creation it requests the user's ranking and the first page of 10
 * rankings; the handler tells the replies apart by the hashCode of the request name. The
 * own-ranking reply updates myRanking, the stored user's points and the database, and each
 * rankings page is appended to rankings. Tapping another user's ranking row opens that user's
 * profile.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.pinnedheader.BottomLoadPinnedHeaderListView;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderAdapter;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends BaseActivity implements BottomLoadPinnedHeaderListView.LoadCallback {

    private BottomLoadPinnedHeaderListView listView;
    /**
     * Seeded from the logged-in user, then overwritten by the getMyPointRanking reply.
     */
    private RankingEntry myRanking;
    private RankingListAdapter adapter;

    private List<RankingEntry> rankings = new ArrayList<RankingEntry>();
    /**
     * Stays -1 until the own-ranking reply arrives; the remark text stays hidden until then.
     */
    private int myRank = -1;
    /**
     * Next page to request, starting at 1.
     */
    private int pageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        initViews();
    }

    private void initViews() {
        setTitle(getString(R.string.wanka_257));

        myRanking = new RankingEntry(App.getInstance().getUserInfo());
        listView = (BottomLoadPinnedHeaderListView) ViewUtils.findView(this,R.id.listview);
        listView.setLoadCallback(this);
        adapter = new RankingListAdapter();
        // Bottom loading is off, and onLoadMore does nothing.
        listView.setLoadMode(BottomLoadPinnedHeaderListView.LoadMode.NONE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long l) {
                // Only rows in the ranking group open a profile; the size check guards against
                // taps on rows not yet backed by data.
                if(section == 1 && rankings.size()>position){
                    RankingEntry ranking = rankings.get(position);
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserId(ranking.username);
                    userInfo.setNick(ranking.nickname);
                    // Ranking entries carry no signature, so the profile gets an empty one.
                    userInfo.setSignature("");
                    userInfo.setHeadpath(ranking.icon);
                    userInfo.setRank(ranking.level);
                    userInfo.setPoints(ranking.points);
                    // Tapping your own entry does nothing.
                    if(!userInfo.getUserId().equals(App.getLoginUserId())){
                        Intent intent =  new Intent(RankingActivity.this,UserInfoActivity.class);
                        intent.putExtra("userinfo",userInfo);
                        startActivity(intent);
                    }
                }
            }
        });
        requestMyRanking();
        requestRankings();
    }

    private void requestMyRanking() {
        try {
            JSONObject object = new JSONObject();
            object.put("username", App.getLoginUserId());
            new BaseActivity.RequestTask().execute(object.toString(),"getMyPointRanking");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestRankings() {
        try {
            JSONObject object = new JSONObject();
            // Post-increment: the first request sends 1 and leaves pageNum at 2.
            object.put("pageNum",pageNum++);
            // Page size 10; the handler treats a shorter page as the last one.
            object.put("pageRow",10);
            new BaseActivity.RequestTask().execute(object.toString(),"getPointRanking");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Handler createHandler() {
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                LogHelper.p(msg.obj);
                try {
                    if(msg.what=="getMyPointRanking".hashCode()){
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // The "ranking" value is stored in level, which the own row uses to pick
                        // its medal icon.
                        myRanking.level = object.getInt("ranking");
                        myRanking.points = object.getInt("points");
                        myRank = myRanking.level;
                        adapter.notifyDataSetChanged();

                        // Points from the reply are copied to the app's user object and saved
                        // through UserInfoDao.
                        App.getInstance().getUserInfo().setPoints(myRanking.points);
                        UserInfoDao.update(App.getInstance().getUserInfo());

                        LogHelper.p(myRanking);
                    }else if(msg.what=="getPointRanking".hashCode()){
                        JSONArray array =  new JSONArray(msg.obj.toString());
                        List<RankingEntry> rankingEntries = new ArrayList<RankingEntry>();
                            // Entries are built into a separate list first, so one malformed entry
                            // discards the whole page and leaves rankings unchanged.
                            for(int i=0;i<array.length();i++){
                                RankingEntry ranking = new RankingEntry(array.getJSONObject(i));
                                rankingEntries.add(ranking);
                            }
                            // 7 entries call onNoMoreData; exactly 10 call onLoadComplete.
                            if(rankingEntries.size() < 10){
                                listView.onNoMoreData();
                            }else{
                                listView.onLoadComplete();
                            }
                        // Pages are appended in arrival order.
                        rankings.addAll(rankingEntries);

                        adapter.notifyDataSetChanged();
                        LogHelper.p(rankingEntries);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Maps a 0-based rank index to an icon: indexes 0, 1 and 2 get their own icons and any other
     * value, including negatives, gets the dark icon.
     */
    private int rankingIcon(int rank){
        int rankingIcon;
        switch (rank){
            case 0:
                rankingIcon=R.drawable.ranking_1_icon;
                break;
            case 1:
                rankingIcon=R.drawable.ranking_2_icon;
                break;
            case 2:
                rankingIcon=R.drawable.ranking_3_icon;
                break;
            default:
                rankingIcon=R.drawable.ranking_dark_icon;
        }
        return rankingIcon;
    }

    class RankingEntry {
        String icon;
        String username;    //system的userid
        int level;
        String nickname;
        int points;

        /**
         * The icon is optional and defaults to an empty string; a missing username, level,
         * nickname or points throws JSONException.
         */
        RankingEntry(JSONObject jsonObject)throws JSONException {
                if(jsonObject.has("icon"))
                    this.icon = jsonObject.getString("icon");
                else
                    this.icon = "";
                this.username = jsonObject.getString("username");
                this.level = jsonObject.getInt("level");
                this.nickname = jsonObject.getString("nickname");
                this.points = jsonObject.getInt("points");
        }

        /**
         * Builds the own row from the stored user, used until the ranking reply arrives.
         */
        RankingEntry(UserInfo userInfo){
            this.icon = userInfo.getHeadpath();
            this.username = userInfo.getUserId();
            this.level = userInfo.getRank();
            this.nickname = userInfo.getNick();
            this.points = userInfo.getPoints();
        }

        @Override
        public String toString() {
            return "Ranking{" +
                    "icon='" + icon + '\'' +
                    ", username='" + username + '\'' +
                    ", level=" + level +
                    ", nickname='" + nickname + '\'' +
                    ", points=" + points +
                    '}';
        }
    }

    /**
     * Stores itself as the row view's tag, which getChildView reads back on reuse.
     */
    private class RankingHolder{
         TextView nicknameView;
         TextView remarkView;
         TextView pointsView;
         ImageView rankIcon;
         ImageView headView;

        private RankingHolder(View convertView) {
            nicknameView = (TextView)ViewUtils.findView(convertView, R.id.tv_nickname);
            remarkView = (TextView)ViewUtils.findView(convertView, R.id.tv_remark);
            pointsView = (TextView)ViewUtils.findView(convertView, R.id.tv_points);
            rankIcon = (ImageView)ViewUtils.findView(convertView, R.id.iv_ranking);
            headView = (ImageView)ViewUtils.findView(convertView, R.id.iv_head);

            convertView.setTag(this);
        }
    }

    /**
     * Group 0 has the single own row and group 1 one row per loaded ranking; rows are bound from
     * fields, not through getChild.
     */
    class RankingListAdapter extends PinnedHeaderAdapter {


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            switch (groupPosition) {
                case 0:
                    return 1;
                case 1:
                    return rankings.size();
            }
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking,null);
                new RankingHolder(convertView);
            }
            RankingHolder holder = (RankingHolder)convertView.getTag();
            if(groupPosition==0){
                // level is 1-based here, so rank 1 gets index 0 and the first icon.
                holder.rankIcon.setImageResource(rankingIcon(myRanking.level-1));
                holder.remarkView.setVisibility(View.GONE);
                // getString formats the resource with the literal "%d", leaving a placeholder that
                // String.format then fills with myRank.
                if(myRank!=-1) {
                    if (1 != myRank && 2 != myRank && 3 != myRank) {
                        holder.remarkView.setText(String.format(getString(R.string.wanka_258, "%d"), myRank));
                    } else {
                        holder.remarkView.setText(String.format(getString(R.string.wanka_258, "%d"), myRank));
                    }
                    holder.remarkView.setVisibility(View.VISIBLE);
                }
                ImageLoaderHelper.displayAvatar(myRanking.icon,holder.headView);
                holder.nicknameView.setText(myRanking.nickname);
                holder.pointsView.setText(myRanking.points+"");
            }else if(groupPosition==1){
                RankingEntry ranking = rankings.get(childPosition);
                // The row's position in the list picks the icon, so the first three rows get the
                // top icons.
                holder.rankIcon.setImageResource(rankingIcon(childPosition));
                holder.remarkView.setVisibility(View.GONE);
                ImageLoaderHelper.displayAvatar(ranking.icon,holder.headView);
                holder.nicknameView.setText(ranking.nickname);
                holder.pointsView.setText(ranking.points+"");
            }



            return convertView;
        }

        @Override
        public View getGroupView(int i, View convertView, ViewGroup viewGroup) {
            if(convertView==null){
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_ranking_list,null);
            }
            String group;
            switch (i){
                // Group 0 heads the own row, group 1 the ranking list.
                case 0:group=getString(R.string.wanka_96);break;
                case 1:group=getString(R.string.wanka_260);break;
                default:group="";

            }
            ((TextView)ViewUtils.findView(convertView,R.id.tv)).setText(group);
            return convertView;

        }
    }
}
