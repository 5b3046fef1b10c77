/*
 * Shows users grouped into titled sections in a RecyclerView, with an optional loading row at the
 * end. SectionList flattens its sections into one row sequence: each non-empty section gives a
 * title row followed by its users, and with a single section the titles are dropped.
 * getItemViewType and SectionList.getItem walk that sequence the same way, so onBindViewHolder can
 * cast each row to a String title or a UserInfo. The footer row is added after all data rows while
 * changeFooterCount has left a positive count. Invite button taps go to the listener set by
 * setOnItemClickListener.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.PointsIconUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TITLE_ITEM  = 1;
    public static final int TYPE_LOADING = 2;

    private SectionList data;

    /**
     * Net count of pending loads; the footer row is shown while it is above zero.
     */
    private int footerCount=0;



    /**
     * Receives invite button taps; the parent argument is always null, the position is the
     * holder's layout position and the id is the button's view id.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public InviteListAdapter(SectionList data) {
        this.data = data;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than title or loading falls through to a user row.
        switch (viewType){
            case TITLE_ITEM:
                return createTitleHolder(parent);
            case TYPE_LOADING:
                return createLoadingHolder(parent);
            default:
                return createItemHolder(parent);
        }
    }

    private RecyclerView.ViewHolder createLoadingHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo_loading,parent,false);
        LoadingHolder loadingHolder = new LoadingHolder(view);
        return loadingHolder;
    }

    private TitleHolder createTitleHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo_title,parent,false);
        TitleHolder titleHolder = new TitleHolder(view);
        return titleHolder;
    }

    private ItemHolder createItemHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo,parent,false);
        final ItemHolder holder = new ItemHolder(view);
        // The listener is attached once per holder and reads getLayoutPosition at tap time, so a
        // recycled holder reports the row it currently shows.
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position counts title rows, so a receiver should resolve it through
                    // SectionList.getItem rather than indexing a single section.
                    itemClickListener.onItemClick(null, v, holder.getLayoutPosition(), v.getId());
                }
            }
        });
        return holder;
    }


    /**
     * Callers add and remove pending loads; the count is clamped at zero, so +1, -1, -1 leaves 0
     * and the next +1 shows the footer again.
     */
    public void changeFooterCount(int change){
        footerCount += change;
        if(footerCount<0)
            footerCount = 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is checked first so its position, one past the data, is never looked up in
        // the sections.
        if(footerCount>0&&getItemCount()-1==position){
            return TYPE_LOADING;
        }

        List<Section> sections = data.getSections();
        // A single section has no title rows, so every non-footer position is a user.
        switch (sections.size()) {
            case 1:
                return TYPE_ITEM;
            default:
                // Example with sections of 2, 0 and 1 users: position 3 drops to 2 after the first
                // title, is not below 2, becomes 0, skips the empty section and hits the third
                // section's title.
                for (int i = 0; i < sections.size(); i++) {
                    Section section = sections.get(i);
                    int size = section.size();
                    if (size == 0)
                        continue;
                    if (position == 0)
                        return TITLE_ITEM;
                    position--;
                    if (position < size) {
                        return TYPE_ITEM;
                    }
                    position -= size;
                }
                // Reached only when the position lies past every section's rows, including when
                // the list has no sections.
                return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, however high footerCount is.
        int count = data.getCount();
        if(footerCount>0){
            count++;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type must agree with getItemViewType, since getItem returns a String at title
        // positions and a UserInfo elsewhere; the footer holder is never looked up because its
        // position has no data.
        if(holder instanceof  ItemHolder){
            UserInfo item = (UserInfo)data.getItem(position);
            bindItem((ItemHolder)holder,item);
        }else if(holder instanceof  TitleHolder){
            String title = (String)data.getItem(position);
            bindTitle((TitleHolder)holder,title);
        }else if(holder instanceof  LoadingHolder){
           //nothing to do
        }else{
            LogHelper.p("未知类型");
        }
    }

    private void bindTitle(TitleHolder holder, String item) {
        // The section title is a key into SearchFriendResultActivity.searchTypes, whose value is
        // the text shown.
        holder.titleView.setText(SearchFriendResultActivity.searchTypes.get(item));
    }

    private void bindItem(ItemHolder holder, UserInfo userInfo) {

        ImageLoaderHelper.displayAvatar(userInfo.getHeadpath(), holder.headView);
        // The gender value is used as the drawable level, so the sex icon switches images by
        // level.
        holder.sexView.getDrawable().setLevel(userInfo.getGender());
        holder.rankView.setImageResource(PointsIconUtils.getPointsIcon(userInfo.getPoints()));
        holder.nameView.setText(userInfo.getNick());
        holder.signatureView.setText(userInfo.getSignature());
        // A missing or false isFamilyMember attribute enables the button with the invite text;
        // true disables it with the added text, so after this block the local means the button is
        // enabled.
        Boolean added = (Boolean)userInfo.getAttribute("isFamilyMember");
        if(added == null || !added){
            added = true;
        } else {
            added = false;
        }
        holder.inviteButton.setText(added ? App.getInstance().getString(R.string.wanka_231) : App.getInstance().getString(R.string.added));
        holder.inviteButton.setEnabled(added);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    /**
     * Holder for the footer row; it binds nothing.
     */
    static class LoadingHolder extends RecyclerView.ViewHolder {

        public LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    static class TitleHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tv_title);
        }
    }
    /**
     * Holds the user row's views, looked up once when the row is inflated.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {

        private final ImageView headView;
        private final ImageView sexView;
        private final ImageView rankView;
        private final TextView nameView;
        private final TextView signatureView;
        private final Button inviteButton;

        public ItemHolder(View itemView) {
            super(itemView);
            headView =  (ImageView)itemView.findViewById(R.id.iv_head);
            sexView =(ImageView)itemView.findViewById(R.id.iv_sex);
            rankView =  (ImageView)itemView.findViewById(R.id.iv_rank);
            nameView =  (TextView)itemView.findViewById(R.id.tv_name);
            signatureView =  (TextView)itemView.findViewById(R.id.tv_signature);
            inviteButton = (Button)itemView.findViewById(R.id.btn_invite);
        }
    }

    /**
     * Ordered list of sections that defines the adapter's row sequence.
     */
    static class SectionList{
        List<Section> sections;

        SectionList() {
            sections = new ArrayList<Section>();
        }

        /**
         * Creates one empty section per name, in the order given.
         */
        SectionList(String... name) {
            this();
            for (String s : name) {
                sections.add(new Section(s));
            }
        }

        /**
         * Each non-empty section counts its users plus one title row. Sections of 2, 0 and 1 users
         * give 3 + 0 + 2 = 5. With exactly one section, no title is shown, so one is subtracted: 3
         * users give 3, and an empty one gives 0.
         */
        public int getCount(){
            int count = 0;
            for (Section section:sections){
                int size = section.size();
                if(size != 0)
                    count += 1;
                count += size;
            }
            if(sections.size()==1&&count>0){
                count--;
            }
            return count;
        }

        public Object getItem(int position ){
            //数据以0为开头
            switch (sections.size()){
                // With one section the position indexes its users directly; a position past the
                // end throws rather than returning null.
                case 1:return sections.get(0).getItems().get(position);
                default:
                    // Same walk as getItemViewType: a title String at a section's first row, a
                    // UserInfo after it, null once past every section.
                    for(int i=0;i<sections.size();i++) {
                        Section section = sections.get(i);
                        int size = section.size();
                        if(size == 0)
                            continue;
                        if(position == 0)
                            return section.getTitle();
                        position--;
                        if(position < size){
                            return section.getItems().get(position);
                        }
                        position -= size;
                    }
                    return null;
            }
        }

        public List<Section> getSections() {
            return sections;
        }

        /**
         * Returns the first section whose title equals the name, or null; every section title must
         * be non-null since equals is called on it.
         */
        public Section findSection(String name) {
            for (Section section : sections) {
                if (section.getTitle().equals(name)) {
                    return section;
                }
            }
            return null;
        }
    }

    /**
     * A titled group of users; getItems returns the section's own list, so users are added to it
     * directly.
     */
    static class Section{
        String title;
        List<UserInfo> items;

        Section(String title) {
            this.title = title;
            items = new ArrayList<UserInfo>();
        }

        public int size(){
            return items.size();
        }

        public String getTitle() {
            return title;
        }

        public List<UserInfo> getItems() {
            return items;
        }
    }

}
