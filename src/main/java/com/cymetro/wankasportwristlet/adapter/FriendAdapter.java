/*
 * Shows a list of users as rows whose label, status text and action button depend on each user's
 * relation status, and loads avatars through ImageLoaderHelper. The adapter keeps its own copy of
 * the list, which changes only through replaceItems. The action button hands the row's UserInfo to
 * the ActionCallback set with setCallback.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The constructor and replaceItems copy the caller's entries into this list, so later changes
	 * to the caller's list are not shown until replaceItems is called.
	 */
	private ArrayList<UserInfo> items = new ArrayList<UserInfo>();
	Context context;
	ActionCallback callback;

	public FriendAdapter(Context context, ArrayList<UserInfo> items) {
		inflater = LayoutInflater.from(context);
		this.items.addAll(items);
		this.context = context;
	}

	/**
	 * Clears before adding so the contents match the given list exactly, then redraws.
	 */
	public void replaceItems(ArrayList<UserInfo> items) {
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_new_friends, null);
			holder = new FriendViewHolder();

			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.user_touxiang_imageView);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.user_name_tv);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.actionButton = (Button) convertView
					.findViewById(R.id.ib_sure);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}

		final UserInfo friend = items.get(position);
		// Status 1 shows the wanka_331 text and labels the row as the contacts name followed by
		// the phone in parentheses, in the form name(phone), or the phone alone when the contacts
		// name is empty.
		if (friend.getRelationStatus() == 1) {
			holder.actionButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(context.getString(R.string.wanka_331));
			holder.nameView.setText(TextUtils.isEmpty(friend.getContactsName()) ? friend.getPhone() : String.format("%s(%s)", friend.getContactsName(), friend.getPhone()));
		} else if (friend.getRelationStatus() == 2) {
			holder.actionButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(context.getString(R.string.wanka_106));
			holder.nameView.setText(TextUtils.isEmpty(friend.getNick()) ? friend.getUserId() : friend.getNick());
		} else if (friend.getRelationStatus() == 3) {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.GONE);
			holder.nameView.setText(friend.getNick());
			holder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The callback is read at click time, so a callback set after binding still
					// receives the click.
					if (callback != null) {
						callback.onAction(friend);
					}
				}
			});
		}
		ImageLoaderHelper.displayAvatar(friend.getHeadpath(),
				holder.avatarView);
		return convertView;
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}

	class FriendViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView statusView;
		Button actionButton;

	}
}
