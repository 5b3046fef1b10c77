/*
 * Shows a list of official service phone numbers grouped by region and lets the user dial one.
 * initView parses two string-array resources into a sorted list of top-level region entries and a
 * map from country name to its sub-entries, then hands both to PhoneListAdapter, which reads them
 * for every group and child it draws. The side bar gets the distinct initials of the sorted
 * regions and scrolls the list through the adapter's getPositionForLetter. Taps on a child, on a
 * group with no children, or on the number of a group with children all end in dialPhone, which
 * opens the dialer with the number filled in.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.PhoneEntry;
import com.cymetro.wankasportwristlet.util.PinyinUtils;
import com.cymetro.wankasportwristlet.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfficialPhoneActivity extends BaseActivity {
    /**
     * Sub-entries keyed by the exact country text from the second array; a group shows children
     * only when its region string equals one of these keys.
     */
    private Map<String, List<PhoneEntry>> phonesByCountry;
    /**
     * Top-level groups, one per element of regionNumbers, sorted by PhoneComparator before the
     * adapter is attached.
     */
    private List<PhoneEntry> phones;
    /**
     * Each element must read region:number, since initView reads index 1 of the split and an
     * element without a colon throws ArrayIndexOutOfBoundsException. Resolved through
     * App.getInstance() when the activity object is built, so the application instance must exist
     * by then.
     */
    private String[] regionNumbers = App.getInstance().getResources().getStringArray(R.array.tcl_phone_parent);
    /**
     * Each element reads country;name:number or country;number; with no colon after the semicolon
     * the entry gets an empty region and the whole text as its number.
     */
    private String[] countryNumbers = App.getInstance().getResources().getStringArray(R.array.tcl_phone_son);
    private SideBar sideBar;
    private ExpandableListView phoneList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_phone) ;
        setTitle(getResources().getString(R.string.official_phone));
        initView();
    }
    private void initView(){
        phoneList= (ExpandableListView)findViewById(R.id.list_phone);
        sideBar= (SideBar) findViewById( R.id.side_bar);
        // For Russian the side bar is hidden, but as INVISIBLE rather than GONE it still keeps its
        // space in the layout.
        if(App.getLanguage().equals("ru")){
            sideBar.setVisibility(View.INVISIBLE);
        }
        TextView dialog= (TextView) findViewById( R.id.tv_model);
        phonesByCountry = new HashMap<String, List<PhoneEntry>>();
        phones = new ArrayList<PhoneEntry>();

        //保存List<PhoneEntry> 的导入国phones列表 （按字母A——Z排列）
        for (int i = 0; i < regionNumbers.length; i++) {
            String[] entry = regionNumbers[i].split(":");
            PhoneEntry phone = new PhoneEntry(entry[0], entry[1]);
            phones.add(phone);
        }
        // Only these three country buckets are filled; a row whose country text matches none of
        // the names below is not added to the map.
        List<PhoneEntry> brasils = new ArrayList<PhoneEntry>();
        List<PhoneEntry> indonesias = new ArrayList<PhoneEntry>();
        List<PhoneEntry> malaysias = new ArrayList<PhoneEntry>();
        List<PhoneEntry> others = new ArrayList<PhoneEntry>();
        //根据国别分别保存List<PhoneEntry>到Map<String, List<PhoneEntry>>
        for (int i = 0; i < countryNumbers.length; i++) {
            String countryPhone = countryNumbers[i];
            String[] regionPhone = countryPhone.split(";");
            String[] entry=regionPhone[1].split(":");
            PhoneEntry phone;
            if(entry.length == 1){
                phone = new PhoneEntry("",entry[0]);
            }else{
                phone = new PhoneEntry(	entry[0], entry[1]);
            }
            // The names matched depend on the UI language, so the second array must hold Russian
            // country names when the language is ru and English names otherwise, or the rows are
            // dropped.
            if(App.getLanguage().equals("ru")) {

                if (regionPhone[0].equals("Бразилия")) {
                    brasils.add(phone);
                    // put runs again for each matching row but always stores the same list object,
                    // so the map ends with one list per country holding all its rows in array
                    // order.
                    phonesByCountry.put(regionPhone[0], brasils);
                }
                if (regionPhone[0].equals("Индонезия")) {
                    indonesias.add(phone);
                    phonesByCountry.put(regionPhone[0], indonesias);
                }
                if (regionPhone[0].equals("Малайзия")) {
                    malaysias.add(phone);
                    phonesByCountry.put(regionPhone[0], malaysias);
                }
            }else{
                if ( regionPhone[0].equals("Brazil") ){
                    brasils.add(phone);
                    phonesByCountry.put(regionPhone[0], brasils);
                }
                if ( regionPhone[0].equals("Indonesia") ){
                    indonesias.add(phone);
                    phonesByCountry.put(regionPhone[0], indonesias);
                }
                if ( regionPhone[0].equals("Malaysia") ){
                    malaysias.add(phone);
                    phonesByCountry.put(regionPhone[0], malaysias);
                }
            }
        }
        // Sorting compares initials only; Collections.sort is stable, so regions sharing an
        // initial keep their order from the resource array.
        Collections.sort(phones, new PhoneComparator());
        sideBar.setTextView(dialog);
		/*
		 * 右边A-Z命令条字母索引集合
		 */
        String initials = "";
        for (int i = 0; i < phones.size(); i++) {
            String countryLetter = phones.get(i).getRegion();
            String initial = PinyinUtils.getPinyinInitial(countryLetter);
            // The contains test on the joined string skips initials already added, so each letter
            // appears once.
            if (PinyinUtils.isAlphabetic(initial) && !initials.contains(initial)) {
                initials = initials + "," + initial;
            }
        }
        // The star is always appended last, matching the label getPositionForLetter gives
        // non-alphabetic groups, which PhoneComparator places after all alphabetic ones.
        initials = initials + ",\u2606";
        String[] initialArr = initials.split(",");
        sideBar.setLetterArray(initialArr);

        final PhoneListAdapter adapter=new PhoneListAdapter();
        phoneList.setAdapter(adapter);
		/*
		 * 拨出电话
		 */
        phoneList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child entries come from the map bucket of the group's region; returning true
                // marks the click as handled.
                String number = ((PhoneEntry)adapter.getChild(groupPosition, childPosition)).getNumber();
                dialPhone(number);
                return true;
            }
        });
		/*
		 * 拨出电话（国内）
		 */
        phoneList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only groups without children dial on a row tap; returning false lets the list
                // still expand or collapse groups that have children.
                if(adapter.getChildrenCount(groupPosition) == 0){
                    String number = ((PhoneEntry)adapter.getGroup(groupPosition)).getNumber();
                    dialPhone(number);
                }
                return false;
            }
        });
		/*
		 * 右边A-Z命令条字母索引事件处理
		 */
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onLetterChanged(String s) {
                // The leading empty element of the letter array and a # label are ignored; any
                // other label jumps to the first group whose initial equals its first character,
                // and -1 means no group has it, so the list stays where it is.
                if(!s.equals("#") && !s.isEmpty()){
                    int position = adapter.getPositionForLetter(s.charAt(0));
                    if(position != -1){
                        phoneList.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
     * resolveActivity check skips startActivity when no app handles the intent, which would
     * otherwise throw ActivityNotFoundException.
     */
    public void dialPhone(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+ number));
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
    }

    /**
     * Groups are the sorted phones list and children are looked up in phonesByCountry by each
     * group's region text, so both collections must be filled before the adapter is attached.
     */
    class PhoneListAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return phones == null ? 0 : phones.size();
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            // A region with no bucket yields zero children, which hides the group's arrow and
            // makes a row tap dial the group's own number.
            String groupName = phones.get(groupPosition).getRegion();
            if(groupName != null && phonesByCountry.get(groupName) != null)
                return phonesByCountry.get(groupName).size();
            return 0;
        }
        @Override
        public Object getGroup(int groupPosition) {
            return phones.get(groupPosition);
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String groupName = phones.get(groupPosition).getRegion();
            // Relies on getChildrenCount being nonzero for this group; a region without a bucket
            // would throw NullPointerException here.
            return phonesByCountry.get(groupName).get(childPosition);
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /*
		 * Group 视图
		 */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View view, ViewGroup parent) {
            PhoneItemHolder holder;
            // The holder is cached in the view tag so a recycled row skips the findViewById
            // lookups.
            if(view == null){
                holder = new PhoneItemHolder();
                view = LayoutInflater.from(OfficialPhoneActivity.this).inflate(R.layout.item_tcl_phone, parent, false);
                holder.arrowView = (ImageView) view.findViewById(R.id.iv_selector);
                holder.paddingView = view.findViewById(R.id.view_to_padding);

                holder.letterView = (TextView) view.findViewById(R.id.tv_first_letter);
                holder.regionView = (TextView) view.findViewById(R.id.tv_region_name);
                holder.numberView = (TextView) view.findViewById(R.id.tv_phone_num);

                view.setTag(holder);
            }else{
                holder = (PhoneItemHolder)view.getTag();
            }
            // Group rows hide the indent view that child rows show, and show the arrow only when
            // there is something to expand; its drawable and selected state follow isExpanded.
            holder.paddingView.setVisibility(View.GONE);
            if(getChildrenCount(groupPosition) > 0){
                holder.arrowView.setVisibility(View.VISIBLE);
            }else{
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            holder.arrowView.setSelected(isExpanded);
            if(isExpanded){
                holder.arrowView.setImageResource(R.drawable.tcl_arrow_bottom);
            }else{
                holder.arrowView.setImageResource(R.drawable.tcl_arrow_right);
            }
            final PhoneEntry entry = phones.get(groupPosition);
            String letter = PinyinUtils.getPinyinInitial(entry.getRegion());
            // Non-alphabetic initials take the star label, the same mapping getPositionForLetter
            // applies, so the header check below compares like with like.
            if(!PinyinUtils.isAlphabetic(letter)){
                letter = "☆";
            }

            // Letter headers appear only for English, on the first group of each initial. Example:
            // with regions at positions 0 and 1 both starting with A, getPositionForLetter returns
            // 0, so only row 0 shows the A header.
            if(!App.getLanguage().equals("en")){
                holder.letterView.setVisibility(View.GONE);
            }else {
                //处理首字母显示
                if(groupPosition == getPositionForLetter(toLetterCode(letter))){
                    holder.letterView.setVisibility(View.VISIBLE);
                    holder.letterView.setText(letter);
                }else{
                    holder.letterView.setVisibility(View.GONE);
                }
            }
            holder.regionView.setText(entry.getRegion());
            holder.numberView.setText(entry.getNumber());
            // Rows are recycled, so the listener is set on every bind to capture this row's entry.
            // Tapping the number of a group with children dials the group's own number while the
            // rest of the row only toggles expansion; groups without children are dialed by the
            // group click listener instead.
            holder.numberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getChildrenCount(groupPosition) != 0){
                        dialPhone(entry.getNumber());
                    }
                }
            });

            return view;
        }

		/*
		 * Child 视图
		 */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            PhoneEntry entry;
            PhoneItemHolder holder;
            String groupName = phones.get(groupPosition).getRegion();
            if(view == null){
                view = LayoutInflater.from(OfficialPhoneActivity.this).inflate(R.layout.item_tcl_phone, parent, false);
                holder = new PhoneItemHolder();
                holder.paddingView = view.findViewById(R.id.view_to_padding);

                holder.arrowView = (ImageView) view.findViewById(R.id.iv_selector);
                holder.regionView = (TextView) view.findViewById(R.id.tv_region_name);
                holder.numberView = (TextView) view.findViewById(R.id.tv_phone_num);
                view.setTag(holder);
            }else{
                holder = (PhoneItemHolder)view.getTag();
            }
            // Child rows always show the indent and never the arrow; their holder never looks up
            // letterView.
            holder.arrowView.setVisibility(View.INVISIBLE);
            holder.paddingView.setVisibility(View.VISIBLE);
            entry = phonesByCountry.get(groupName).get(childPosition);
            holder.regionView.setText(entry.getRegion());
            holder.numberView.setText(entry.getNumber());
            return view;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns the UTF-16 code of the first character, which getPositionForLetter compares with
         * group initials; an empty string throws StringIndexOutOfBoundsException.
         */
        public int toLetterCode(String number){
            return number.charAt(0);
        }

		/**
		 * 根据首字母的Char ascii值获取第一个该首字母分组的位置，没有则返回-1
		 */
        public int getPositionForLetter(int letterInt) {
            // Scans from the top, so the first group in sorted order wins. Each group's initial is
            // upper-cased before comparing, so the argument must be an upper-case code: 'B' (66)
            // matches the first region whose initial is B.
            for (int i = 0; i < getGroupCount(); i++) {
                String letter = PinyinUtils.getPinyinInitial(phones.get(i).getRegion());
                if(!PinyinUtils.isAlphabetic(letter)){
                    letter = "☆";
                }
                char firstChar = letter.toUpperCase().charAt(0);
                if (firstChar == letterInt) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * letterView is filled only for group rows.
         */
        class PhoneItemHolder {
            View paddingView;
            TextView regionView;
            TextView numberView;
            ImageView arrowView;
            TextView letterView;
        }
    }

    public class PhoneComparator implements Comparator{
        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePhones((PhoneEntry)lhs, (PhoneEntry)rhs);
        }

        /**
         * Regions with an alphabetic initial come before those without; otherwise only the
         * initials are compared, so two regions with the same initial compare equal. Example:
         * initials B and A give a positive result, placing A first.
         */
        public int comparePhones(PhoneEntry phone1, PhoneEntry phone2) {
            String letter1 = PinyinUtils.getPinyinInitial(phone1.getRegion());
            String letter2 = PinyinUtils.getPinyinInitial(phone2.getRegion());
            if(PinyinUtils.isAlphabetic(letter1) && !PinyinUtils.isAlphabetic(letter2)){
                return -1;
            }else if(!PinyinUtils.isAlphabetic(letter1) && PinyinUtils.isAlphabetic(letter2)){
                return 1;
            }
            return letter1.compareTo(letter2);
        }
    }
}
