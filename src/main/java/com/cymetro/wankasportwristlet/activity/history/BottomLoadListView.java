/*
 * A ListView that asks for more data when the user scrolls to its end. It installs itself as its
 * own scroll listener and forwards every event to any listener given through setOnScrollListener.
 * After each event it checks whether the last row is visible. A footer row shows the loading
 * state. A load is requested only while the footer state is FINISHED, and the request switches it
 * to LOADING_MORE. setLoadCallback is the shown way back to FINISHED, so it must be called again
 * before another load can fire.
 */
package com.cymetro.wankasportwristlet.activity.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;

public class BottomLoadListView extends ListView implements AbsListView.OnScrollListener {

	private static final int LOADING_MORE = 1;
	private static final int NO_MORE_CONTENT = 2;
	private static final int FINISHED = 0;

	private View footerView;
	private TextView loadingText;
	private ProgressBar progressBar;

	private int scrollState;

	private AbsListView.OnScrollListener scrollListener;
	private OnLoadMoreListener loadCallback;

	/**
	 * Starts as LOADING_MORE, so no load fires until setLoadCallback switches to FINISHED.
	 */
	private int footerState = LOADING_MORE;

	private boolean atBottom;

	public BottomLoadListView(Context context) {
		this(context, null);
	}

	public BottomLoadListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// inflate footer view
		footerView = LayoutInflater.from(context).inflate(
				R.layout.history_list_footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progress);
		loadingText = (TextView) footerView.findViewById(R.id.tv_loading);

		// The footer is added in the constructor, so it is in place before any adapter is set.
		addFooterView(footerView);
		// Calls super directly because the overridden setOnScrollListener only stores an outside
		// listener.
		super.setOnScrollListener(this);
	}

	private void setFooterState(int state) {
		this.footerState = state;
		switch (state) {
		case FINISHED:
			footerView.setVisibility(View.GONE);
			break;

		case LOADING_MORE:
			footerView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			loadingText.setText(getContext().getString(R.string.wanka_97));
			break;

		case NO_MORE_CONTENT:
			footerView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			loadingText.setText(getContext().getString(R.string.wanka_285));
			break;

		default:
			break;
		}
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		scrollListener = l;
	}

	public void setLoadCallback(OnLoadMoreListener loadCallback) {
		this.loadCallback = loadCallback;
		// Hides the footer and re-arms checkLoadMore; this also ends a previous LOADING_MORE
		// state.
		setFooterState(FINISHED);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}

		// Stored before checkLoadMore, which reads it.
		this.scrollState = scrollState;

		checkLoadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		// For example, first 5 plus 10 visible equals total 15, so the end is reached; the total
		// includes the footer row.
		atBottom = firstVisibleItem + visibleItemCount == totalItemCount;

		checkLoadMore();
	}

	private void checkLoadMore() {
		if (atBottom && scrollState != 10086 && footerState == FINISHED) {
			// Switching the footer first blocks repeated loads from later scroll events until the
			// state returns to FINISHED.
			setFooterState(LOADING_MORE);
			if (loadCallback != null) {
				loadCallback.onLoadMore();
			}
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
}
