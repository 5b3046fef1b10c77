/*
 * Lays out adapter views side by side and scrolls them horizontally by moving a single scroll
 * value. Touch events feed a GestureDetector, which shifts nextX for drags or starts the Scroller
 * for flings, then calls requestLayout. onLayout clamps nextX to 0..maxX and turns the change from
 * currentX into a shift dx. It then recycles children that leave the view, asks the adapter for
 * views to fill new gaps on either side, and lays everything out from displayOffset. A running
 * fling keeps posting requestLayout, so each frame repeats this pass. The gesture callbacks, the
 * data observer, reset and onLayout change the fields under the view's own monitor.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 横向列表：子项从左到右排列，可左右拖动和快速滑动，只布局可见的子项并复用移出的子项。
 * 点击子项回调 OnItemClickListener，长按回调 OnItemLongClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * 第一个可见子项左侧、最后一个可见子项右侧的相邻项位置
     */
    private int leftViewIndex = -1;
    /**
     * Child i shows adapter position leftViewIndex + 1 + i. The start values -1 and 0 mean there
     * are no children and the next item to add on the right is position 0.
     */
    private int rightViewIndex = 0;
    /**
     * 当前与下一帧的横向滚动量
     */
    private int currentX;
    private int nextX;
    /**
     * Unbounded until the last item has been measured in fillListRight. That method then sets the
     * farthest scroll that still keeps the last item's right edge inside the view.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * 第一个可见子项相对滚动起点的偏移
     */
    private int displayOffset = 0;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Holds views removed from either end. adapter.getView receives one back as convertView, or
     * null when the queue is empty.
     */
    private final LinkedList<View> recycled = new LinkedList<View>();
    /**
     * Set by the observer and consumed by the next onLayout, so data changes are applied in the
     * layout pass rather than in the callback.
     */
    private boolean dataChanged = false;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, invalidation drops the scroll position and starts again from the
            // first item.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling on touch. Returning true makes the detector pass on the
                // rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                synchronized (HorizontalListView.this) {
                    // distanceX is the previous x minus the current x. Dragging the finger 30
                    // pixels left adds 30 and moves the content left.
                    nextX += (int) distanceX;
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                synchronized (HorizontalListView.this) {
                    // A leftward fling has a negative velocityX but must increase the scroll
                    // value, so the velocity is negated. The range 0..maxX bounds where the fling
                    // can end.
                    scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0 && getOnItemClickListener() != null) {
                    // Converts the child index to an adapter position by way of the left neighbour
                    // index.
                    int position = leftViewIndex + 1 + index;
                    getOnItemClickListener().onItemClick(HorizontalListView.this, getChildAt(index),
                            position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0 && getOnItemLongClickListener() != null) {
                    int position = leftViewIndex + 1 + index;
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(index),
                            position, adapter.getItemId(position));
                }
            }
        });
    }

    /**
     * Hit-tests in this view's coordinates against each child's laid-out bounds. Returns -1 when
     * the touch falls between or beyond the children.
     */
    private int childIndexAt(MotionEvent e) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                    && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        recycled.clear();
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering stops the old adapter's changes from relaying out this view.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // The list restarts from position 0 with the new adapter.
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // 横向列表无选中项
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, then every event also goes to the gesture detector. The
        // result is true if either consumed it.
        boolean handled = super.dispatchTouchEvent(ev);
        // 拖动时不让父容器拦截
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Asked on each ACTION_DOWN so that a scrolling parent does not take over the
            // horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // 数据变化后保持当前滚动位置，重新填充
            int oldX = currentX;
            reset();
            nextX = oldX;
            dataChanged = false;
        }
        if (scroller.computeScrollOffset()) {
            // While a fling is running, it supplies the scroll value for this frame.
            nextX = scroller.getCurrX();
        }
        // Reaching either end stops the fling so that it does not keep pushing past the limit.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // A positive dx moves the content right. Example: currentX 100 and nextX 130 give dx -30,
        // so each child is laid out 30 pixels further left.
        int dx = currentX - nextX;
        // Order matters. Removal and filling test the old child edges plus dx, and positionItems
        // applies dx only afterwards.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        // The next pass computes its shift from the value recorded here.
        currentX = nextX;

        if (!scroller.isFinished()) {
            // Posted rather than called directly, so the next fling frame is laid out in a new
            // pass after this one.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(int dx) {
        int edge = 0;
        // getChildAt returns null when there are no children, so both edges then start at 0.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            // The recycled view comes from the head of the queue, and the new child is appended at
            // the end.
            View child = adapter.getView(rightViewIndex, recycled.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // Example: with a width of 300 and three items of 120 from currentX 0, the last right
            // edge is at 360. So maxX = 60, and scrolling stops when the last item's right edge
            // reaches 300.
            if (rightViewIndex == adapter.getCount() - 1) {
                // 最后一项的右边贴住控件右边时滚动到头
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
        // When all items fit, for example two of 100 in a width of 300, the result max(0, -100) is
        // 0 and the list cannot scroll.
        if (rightViewIndex >= adapter.getCount() && rightEdge + dx < getWidth()) {
            // 子项总宽不足一屏
            maxX = Math.max(0, currentX + rightEdge - getWidth());
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Adds items on the left only while a gap remains after the shift and position
        // leftViewIndex exists. Each added item moves displayOffset left by its width, so the
        // first child starts at the right place.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, recycled.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void addAndMeasureChild(View child, int viewPos) {
        // Without layout params, the child defaults to its content width and the full height.
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // addViewInLayout adds the child without requesting a new layout, since this runs inside
        // onLayout.
        addViewInLayout(child, viewPos, params, true);
        // MATCH_PARENT and WRAP_CONTENT are both negative, so either gets AT_MOST this view's
        // size. Only an explicit size is measured exactly.
        int heightSpec = params.height >= 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge will be at or left of 0 is out of view. Its width moves into
        // displayOffset so the new first child keeps its position.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            recycled.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // The same rule applies on the right: children starting at or beyond the width are
        // dropped, and the right neighbour index steps back.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycled.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // displayOffset becomes the left edge of the first child after the shift. The children
            // follow edge to edge from there, aligned to the top at their measured height.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }
}
