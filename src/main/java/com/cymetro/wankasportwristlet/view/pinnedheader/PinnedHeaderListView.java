/*
 * Draws a copy of the current group's header over the top of the list. The list listens to its own
 * scrolling. Each onScroll is forwarded to any external listener, and then updatePinnedHeader
 * finds the group of the first visible adapter row, fetches or reuses its header view, measures
 * it, and works out how far the next group's header pushes it up. dispatchDraw paints that view
 * after the rows. The data observer and setAdapter clear the cached section so the header is
 * fetched again.
 */
package com.cymetro.wankasportwristlet.view.pinnedheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表：顶部固定显示第一个可见行所在组的组头，下一组的组头到达时把它顶上去。
 * 适配器须为 {@link PinnedHeaderAdapter}。
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * 按组与组内位置分发的点击监听。组头被点击时调用 onSectionClick。
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            // The raw position counts list header views, and the adapter is a
            // HeaderViewListAdapter when the list has headers or footers, so both are undone
            // first. Example: with one list header and two groups of 2, raw 4 becomes 3, the
            // header of group 1, so onSectionClick gets section 1.
            int position = rawPosition;
            Adapter adapter = parent.getAdapter();
            if (parent instanceof ListView) {
                position -= ((ListView) parent).getHeaderViewsCount();
            }
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof PinnedHeaderAdapter)) {
                return;
            }
            PinnedHeaderAdapter pinnedAdapter = (PinnedHeaderAdapter) adapter;
            // 列表头、列表尾（如加载更多）不分发
            if (position < 0 || position >= pinnedAdapter.getCount()) {
                return;
            }
            int section = pinnedAdapter.getSectionForPosition(position);
            if (pinnedAdapter.isSectionHeader(position)) {
                onSectionClick(parent, view, section, id);
            } else {
                onItemClick(parent, view, section, pinnedAdapter.getPositionInSectionForPosition(position), id);
            }
        }

        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }

    private PinnedHeaderAdapter adapter;
    private OnScrollListener scrollListener;
    /**
     * 当前固定的组头及其组号
     */
    private View pinnedHeader;
    private int pinnedSection = -1;
    /**
     * 组头被顶上去的偏移（&lt;= 0）
     */
    private float headerOffset;

    /**
     * Only the section is cleared; the view is kept so the next fetch can reuse it as convertView.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 组头内容可能已变，重新取
            pinnedSection = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedSection = -1;
        }
    };

    public PinnedHeaderListView(Context context) {
        super(context);
        // Goes through super because the override below only stores an external listener.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        // ListView wraps the adapter internally when it has headers or footers, but this method
        // receives the caller's adapter, so the instanceof test still works. Any other adapter
        // type turns pinning off.
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }
        pinnedHeader = null;
        pinnedSection = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // 本控件占用列表自己的监听，外部监听由这里转发
        this.scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Subtracts the list header views to get an adapter position. While a list header is the
        // first visible row, this is negative and clears the pinned header.
        updatePinnedHeader(firstVisibleItem - getHeaderViewsCount());
    }

    private void updatePinnedHeader(int firstPosition) {
        if (adapter == null || firstPosition < 0 || firstPosition >= adapter.getCount()) {
            pinnedHeader = null;
            pinnedSection = -1;
            return;
        }
        int section = adapter.getSectionForPosition(firstPosition);
        if (section != pinnedSection || pinnedHeader == null) {
            // Passing the old pinned view as convertView lets the adapter reuse it for the new
            // group.
            pinnedHeader = adapter.getGroupView(section, pinnedHeader, this);
            pinnedSection = section;
            measureHeader();
        }
        headerOffset = 0;
        // 下一行是下一组的组头且已碰到固定组头时，把固定组头顶上去
        int next = firstPosition + 1;
        if (next < adapter.getCount() && adapter.isSectionHeader(next) && getChildCount() > 1) {
            View nextView = getChildAt(1);
            int headerHeight = pinnedHeader.getMeasuredHeight();
            if (nextView != null && nextView.getTop() < headerHeight) {
                // Child 1 is the row at firstPosition + 1. Example: a header 40 px tall with the
                // next group's header top at 25 gives an offset of -15, so the pinned copy slides
                // up as the next header arrives.
                headerOffset = nextView.getTop() - headerHeight;
            }
        }
        // dispatchDraw reads the offset, so a redraw is needed after every scroll.
        invalidate();
    }

    private void measureHeader() {
        if (pinnedHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec;
        ViewGroup.LayoutParams params = pinnedHeader.getLayoutParams();
        // A fixed layout height is honoured; otherwise the header takes its natural height.
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        pinnedHeader.measure(widthSpec, heightSpec);
        // Laid out at the origin; dispatchDraw places it by translating the canvas.
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header width depends on the list width, which is 0 before the first layout, so the
        // header is measured again here.
        measureHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super so it sits on top of the rows. The clip keeps drawing within the
        // header's measured height.
        if (pinnedHeader == null || adapter == null || getFirstVisiblePosition() < getHeaderViewsCount()) {
            return;
        }
        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + headerOffset);
        canvas.clipRect(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
        pinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
