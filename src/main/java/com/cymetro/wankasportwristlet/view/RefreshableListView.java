package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 下拉刷新的列表（PullToRefresh 的 PullToRefreshListView），刷新回调直接给出本控件；
 * 刷新结束时调用 onRefreshComplete。
 */
public class RefreshableListView extends PullToRefreshListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshableListView listView);
    }

    public RefreshableListView(Context context) {
        super(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        if (listener == null) {
            super.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
            return;
        }
        super.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listener.onRefresh(RefreshableListView.this);
            }
        });
    }
}
