/*
 * Adds a load-more footer to the pinned-header list. The footer is inflated and attached during
 * construction. setFooterState is the one place that maps the IDLE, LOADING and NO_MORE states
 * onto the visibility of the footer, progress bar and text. In AUTO mode, scrolling to the end
 * moves the state to LOADING and asks the callback for the next page. The caller must then call
 * onLoadComplete to allow another load, or onNoMoreData to stop loading.
 */
package com.cymetro.wankasportwristlet.view.pinnedheader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;

/**
 * 滚动到底部时加载更多的分组列表：底部显示“加载中”或“没有更多”。
 * LoadMode.AUTO 时滚到底部回调 {@link LoadCallback#onLoadMore()}，LoadMode.NONE 时不加载更多。
 */
public class BottomLoadPinnedHeaderListView extends PinnedHeaderListView {

    public interface LoadCallback {
        void onLoadMore();
    }

    public enum LoadMode {
        /**
         * 不加载更多，不显示底部
         */
        NONE,
        /**
         * 滚到底部自动加载
         */
        AUTO
    }

    private static final int FOOTER_IDLE = 0;
    private static final int FOOTER_LOADING = 1;
    private static final int FOOTER_NO_MORE = 2;

    private View footerView;
    private TextView loadingText;
    private ProgressBar progressBar;
    private LoadCallback loadCallback;
    private LoadMode loadMode = LoadMode.AUTO;
    private int footerState = FOOTER_IDLE;

    public BottomLoadPinnedHeaderListView(Context context) {
        super(context);
        init(context);
    }

    public BottomLoadPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomLoadPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.history_list_footer, null);
        progressBar = (ProgressBar) footerView.findViewById(R.id.progress);
        loadingText = (TextView) footerView.findViewById(R.id.tv_loading);
        // Added during construction, with no data and as unselectable, so the footer exists before
        // any setAdapter call.
        addFooterView(footerView, null, false);
        setFooterState(FOOTER_IDLE);
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
        if (loadMode == LoadMode.NONE) {
            // Leaving AUTO also clears a NO_MORE state, so switching back to AUTO later allows
            // loading again.
            setFooterState(FOOTER_IDLE);
        }
    }

    /**
     * 本页加载完毕，还可以继续加载。
     */
    public void onLoadComplete() {
        setFooterState(FOOTER_IDLE);
    }

    /**
     * 已没有更多数据，不再加载。
     */
    public void onNoMoreData() {
        setFooterState(FOOTER_NO_MORE);
    }

    private void setFooterState(int state) {
        footerState = state;
        switch (state) {
            case FOOTER_LOADING:
                footerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loadingText.setText(getContext().getString(R.string.wanka_97));
                break;
            case FOOTER_NO_MORE:
                // In NONE mode the no-more text stays hidden, in keeping with that mode's rule of
                // showing no footer.
                footerView.setVisibility(loadMode == LoadMode.NONE ? View.GONE : View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingText.setText(getContext().getString(R.string.wanka_285));
                break;
            default:
                footerView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // 底部（含列表尾）可见，且不在加载中、未到末页时加载下一页
        boolean atBottom = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // Example: first visible 10, 5 visible and 15 in total gives 15 >= 15, so atBottom is
        // true. The total counts list headers and footers, so the last check needs at least one
        // adapter row; an empty list never triggers a load.
        if (atBottom && loadMode == LoadMode.AUTO && footerState == FOOTER_IDLE
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
            // The state is set before the callback, so a scroll during onLoadMore sees LOADING and
            // starts no second load. It becomes LOADING even when no callback is set.
            setFooterState(FOOTER_LOADING);
            if (loadCallback != null) {
                loadCallback.onLoadMore();
            }
        }
    }
}
