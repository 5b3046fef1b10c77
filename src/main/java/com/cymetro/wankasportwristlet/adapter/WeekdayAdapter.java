/*
 * Lists the week names from the week array resource and shows a check icon beside each day whose
 * flag in checked is true.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.ResourceUtils;

public class WeekdayAdapter extends BaseAdapter{
	public WeekdayAdapter(Context context,boolean[] checked){
		this.weekstr = ResourceUtils.getStringArray(R.array.week, context);
		this.context = context;
		// Keeps the all-false default unless the given array is non-null with at least seven
		// entries; the field initializer runs before this body, so this assignment is not
		// overwritten.
		if (checked != null && checked.length>=7) {
			this.checked = checked;
		}
	}
	private boolean[] checked = new boolean[]{false,false,false,false,false,false,false};
    String[] weekstr;
	Context context;
	@Override
	public int getCount() {
		// The row count comes from the week names, so checked needs at least that many entries or
		// getView throws.
		return weekstr.length;
	}

	@Override
	public Object getItem(int position) {
		return weekstr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeekdayViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.user_my_clock_item, null);
			holder = new WeekdayViewHolder();
			holder.dayView = (TextView) convertView.findViewById(R.id.tv_weekday);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_choose_icon);

			convertView.setTag(holder);
		} else {
			holder = (WeekdayViewHolder)convertView.getTag();
		}
		holder.dayView.setText(weekstr[position]);
		if (checked[position]) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	/**
	 * Stores the array as given, without the constructor's length check, and does not redraw; rows
	 * change only after notifyDataSetChanged or the next redraw.
	 */
	public void setChecked(boolean[] checked) {
		this.checked = checked;
	}
	public class WeekdayViewHolder {
		TextView dayView;
		ImageView checkIcon;
	}

}
