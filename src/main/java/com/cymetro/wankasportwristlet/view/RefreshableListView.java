/*
 * Adapts the pull-to-refresh list so callers see this class rather than the library types. Refresh
 * callbacks are wrapped to pass this view. Item clicks are wrapped to shift positions past the
 * header rows the inner ListView holds, so positions index the adapter's own rows.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 下拉刷新的列表（PullToRefresh 的 PullToRefreshListView），刷新回调直接给出本控件；
 * 刷新结束时调用 onRefreshComplete。点击的位置按适配器的行计（不计列表加在前面的刷新头）。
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
            // The cast chooses the single-callback setOnRefreshListener overload for the null
            // argument, which clears any wrapped listener.
            super.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
            return;
        }
        // Each call makes a new wrapper that forwards to the given listener and hands over this
        // view instead of the library's refreshView argument.
        super.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listener.onRefresh(RefreshableListView.this);
            }
        });
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the inner ListView's header count. For example, with one header, list
                // position 1 reaches the listener as 0, and a click on the header itself would
                // arrive as -1.
                listener.onItemClick(parent, view, position - getRefreshableView().getHeaderViewsCount(), id);
            }
        });
    }
}
