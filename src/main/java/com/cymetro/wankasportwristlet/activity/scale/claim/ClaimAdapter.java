/*
 * Backs a pinned-header list of measurements grouped by day, with each `times` entry as a section
 * header and the matching `groups` entry as its rows. The adapter holds the owner's lists by
 * reference, so the owner refills them in place and calls notifyDataSetChanged. Edit mode swaps
 * each row's icon for a checkbox that shows the item's checked flag. Both row kinds cache their
 * child views in a holder stored on the view tag.
 */
package com.cymetro.wankasportwristlet.activity.scale.claim;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 待认领组件
 *
 */
class ClaimAdapter  extends PinnedHeaderAdapter {
	/**
	 * times and groups are parallel: times.get(i) is the header for groups.get(i), and both must
	 * be mutated in place by their owner.
	 */
	List<Long> times;
	List<List<ClaimItem>> groups;
	private boolean inEditMode = false;
	
	public ClaimAdapter(List<Long> times, List<List<ClaimItem>> groups) {
		this.times = times;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		// The group count comes from times alone, so groups needs a matching entry for every index
		// or the child lookups throw IndexOutOfBoundsException.
		return times.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// getChild always returns null and getChildId always returns 0; the activity's click
		// handler reads items from groups directly.
		return null;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	/**
	 * Pairs the owner type and owner id copied from one flagged record.
	 */
	static class MemberTypeId{
		int type;
		int id;
		MemberTypeId(int type, int id) {
			this.type = type;
			this.id = id;
		}
		@Override
		public String toString() {
			return "MemberTypeId{"
			+"type="+type
			+", id="+id
			+"}";
		}
	}
	
	/**
	 * One list row: all records that share the same timestamp collapse into one item, and typeIds
	 * collects each record's owner.
	 */
	static class ClaimItem{
		private long time;
		private double weight;
		/**
		 * checked lives on the item rather than the view, so it survives row recycling.
		 */
		List<MemberTypeId> typeIds = new ArrayList<>();
		private boolean checked;
		
		ClaimItem(long time, double weight){
			this.time = time;
			this.weight = weight;
		}

		/**
		 * Returns this so an item can be built and given its first owner in one expression.
		 */
		ClaimItem addTypeId(int type,int id){
			typeIds.add(new MemberTypeId(type, id));
			return this;
		}
		
		public long getTime() {
			return time;
		}

		public double getWeight() {
			return weight;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		@Override
		public String toString() {
			return "ClaimItem{"
			+"time="+time
			+", weight="+weight
			+", typeIdList="+typeIds
			+", checked="+checked
			+"}";
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, View convertView,
			ViewGroup parent) {
		ItemHolder holder;
		// A new view is inflated only when there is no recycled one; a recycled view already
		// carries its holder in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_claim_data_item, parent,false);
			holder = new ItemHolder(convertView);
		}else{
			holder = (ItemHolder)convertView.getTag();
		}
		ClaimItem item = groups.get(groupPosition).get(childPosition);
		// 数据分拣格式化
		holder.timeText.setText(DateUtils.formatDate(item.time, "HH:mm"));
		holder.weightText.setText(WeightFormatter.formatWeight(item.weight));
		holder.unitText.setText(WeightFormatter.getUnitLabel());
		// 处理选择框是否显示时，导致的布局发生变化
		holder.imageView.setVisibility(inEditMode?View.GONE:View.VISIBLE);
		holder.checkBox.setVisibility(inEditMode?View.VISIBLE:View.GONE);
		if (inEditMode) {
			holder.checkBox.setChecked(item.isChecked());
		}
		return convertView;
	}
	
	public boolean isInEditMode() {
		return inEditMode;
	}

	/**
	 * notifyDataSetChanged rebinds every visible row so the icon/checkbox swap applies at once.
	 */
	public void setInEditMode(boolean inEditMode) {
		this.inEditMode = inEditMode;
		notifyDataSetChanged();
	}

	static class ItemHolder{
		private final TextView timeText;
		private final TextView weightText;
		private final TextView unitText;
		private final ImageView imageView;
		private final CheckBox checkBox;
		ItemHolder(View view) {
			timeText = (TextView) view.findViewById(R.id.tv_time);
			weightText = (TextView) view.findViewById(R.id.tv_weight);
			unitText = (TextView) view.findViewById(R.id.tv_unit);
			imageView = (ImageView) view.findViewById(R.id.add_imageView);
			checkBox = (CheckBox) view.findViewById(R.id.agree_agerrment_chb);
			view.setTag(this);
		}
	}

	static class SectionHolder{
		private final TextView dateText;
		SectionHolder(View view) {
			// The section layout reuses the tv_time id for its date.
			dateText = (TextView) view.findViewById(R.id.tv_time);
			view.setTag(this);
		}
	}
	
	@Override
	public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
		SectionHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_claim_data_section, parent,false);
			holder = new SectionHolder(convertView);
		}else{
			holder = (SectionHolder)convertView.getTag();
		}
		long l = times.get(groupPosition);
		// The header format comes from a string resource, so it can differ per locale.
		holder.dateText.setText(DateUtils.formatDate(l, parent.getContext().getString(R.string.date_format)));
		return convertView;
	}
}
