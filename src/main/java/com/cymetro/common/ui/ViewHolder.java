/*
 * Stores itself as itemView's tag so recycled views return it.
 */
package com.cymetro.common.ui;

import android.view.View;

public class ViewHolder {

    public View itemView;
    public ViewHolder(View itemView) {
        this.itemView = itemView;
        this.itemView.setTag(this);
    }
}
