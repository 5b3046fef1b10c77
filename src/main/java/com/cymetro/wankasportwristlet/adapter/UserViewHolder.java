/*
 * Caches the child views of a user row so they are looked up once for each inflated view.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.view.CircleImageView;

/**
 * 用户视图信息封装
 *
 */
class UserViewHolder {
    /**
     * The cast requires user_touxiang_imageView in the layout to be a CircleImageView, or it
     * throws.
     */
    CircleImageView avatarView;

    ImageView sexView;

    ImageView rankView;

    TextView nameView;

    TextView timeView;

    TextView signatureView;

    ImageView unreadView;

    /**
     * Stores itself as the view's tag, so an adapter can get it back with getTag when the row is
     * recycled instead of repeating the findViewById calls.
     */
    UserViewHolder(View convertView) {
        avatarView = (CircleImageView) convertView
                .findViewById(R.id.user_touxiang_imageView);

        sexView = (ImageView) convertView.findViewById(R.id.sex_imageView);
        rankView = (ImageView) convertView.findViewById(R.id.rank_imageView);
        nameView = (TextView) convertView.findViewById(R.id.user_name_tv);
        timeView = (TextView) convertView.findViewById(R.id.time_textView);
        signatureView = (TextView) convertView
                .findViewById(R.id.signature_textView);
        unreadView = (ImageView) convertView.findViewById(R.id.iv_noread);
        convertView.setTag(this);
    }
}
