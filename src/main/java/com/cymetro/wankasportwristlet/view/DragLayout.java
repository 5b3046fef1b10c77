/*
 * Implements a slide-out drawer: the first child is a left menu and the last child is a
 * DragRelativeLayout content panel. The panel slides right by up to 60% of the menu width, and an
 * optional shadow ImageView sits between the two. onInterceptTouchEvent lets ViewDragHelper
 * capture only horizontal drags, and the helper callbacks keep the shared dragOffset in step with
 * the panel. Each offset change goes to dispatchDragOffset, which scales and fades the views and
 * reports progress, open and close to a DragListener. open and close slide the panel to dragRange
 * or 0, either animated through computeScroll or laid out at once.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class DragLayout extends FrameLayout {

	private DragListener dragListener;
	private Context context;

	public float getScaleRatio() {
		return scaleRatio;
	}

	/**
	 * Sets how much the panel shrinks when fully open; with the default 0.3 the panel ends at 70%
	 * size. Only applyScaleEffect reads it, so a new value shows at the next offset change.
	 */
	public void setScaleRatio(float scaleRatio) {
		this.scaleRatio = scaleRatio;
	}

	private boolean showShadow = true;
	private ImageView shadowView;

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Left edge tracking lets a drag that starts at the left edge capture the content panel
		// through onEdgeDragStarted.
		gestureDetector = new GestureDetectorCompat(context, new ScrollGestureListener());
		dragHelper = ViewDragHelper.create(this, dragCallback);
		dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}
	public enum DragState{
		Drag, Open, Close
	}
	private DragState status = DragState.Close;

	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

	private ViewDragHelper dragHelper;
	private RelativeLayout leftLayout;
	private DragRelativeLayout mainLayout;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (showShadow) {
			shadowView = new ImageView(context);
			shadowView.setImageResource(R.drawable.shadow);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			this.addView(shadowView, 1, params);
		}
		// Children are found by index, so the layout XML must declare the menu RelativeLayout
		// first and a DragRelativeLayout second. The panel gets a back reference so it can query
		// the state and close the drawer.
		leftLayout = (RelativeLayout) getChildAt(0);
		mainLayout = (DragRelativeLayout) getChildAt(showShadow?2:1);
		mainLayout.setDragLayout(this);
		leftLayout.setClickable(true);
		mainLayout.setClickable(true);
	}

	public ViewGroup getVg_main() {
		return mainLayout;
	}

	public ViewGroup getVg_left() {
		return leftLayout;
	}

	private int dragRange;
	private int leftWidth;

	private int viewHeight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		leftWidth = leftLayout.getMeasuredWidth();
		viewHeight = leftLayout.getMeasuredHeight();
		// The panel is given the menu's measured width, and dragRange is 60% of it. For example, a
		// 1000 px menu gives dragRange 600.
		dragRange = (int) (leftWidth* 0.6f);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		leftLayout.layout(0, 0, leftWidth, viewHeight);
		mainLayout.layout(dragOffset, 0, dragOffset + leftWidth, viewHeight);
	}

	private GestureDetectorCompat gestureDetector;

	private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return true;
		}

		@Override
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {
			dragHelper.captureChildView(mainLayout, pointerId);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return leftWidth;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// 限定拖拽范围
			int targetOffset = dragOffset + dx;
			// The proposed offset is dragOffset plus this step's dx. Only when it leaves
			// 0..dragRange is left replaced by the nearest bound; otherwise the helper's left
			// passes through.
			if (targetOffset < 0) {
				left = 0;
			} else if (targetOffset > dragRange) {
				left = dragRange;
			}

			return left;
		}

		@Override
		public void onViewReleased(android.view.View releasedChild, float xvel, float yvel) {
			// Any horizontal fling decides the result. At rest, the panel opens past 30% of
			// dragRange (180 px when dragRange is 600), and a drag on the menu needs 70% (420 px).
			super.onViewReleased(releasedChild, xvel, yvel);
			// 快速滑动
			if (xvel > 0) {
				open();
			} else if (xvel < 0) {
				close();
			} else if (releasedChild == mainLayout
					&& dragOffset > dragRange * 0.3) {
				open();
			} else if (releasedChild == leftLayout
					&& dragOffset > dragRange * 0.7) {
				open();
			} else {
				close();
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			// For the panel, left is its new position; for the menu, its left is added to the
			// offset, so dragging the menu moves the panel instead.
			if (changedView == mainLayout) {
				dragOffset = left;
			} else {
				dragOffset += left;
			}

			if (dragOffset < 0) {
				dragOffset = 0;
			} else if (dragOffset > dragRange) {
				dragOffset = dragRange;
			}

			if (showShadow) {
				shadowView.layout(dragOffset, 0, dragOffset + leftWidth,
						viewHeight);
			}

			// The menu must not move, so it is put back at 0 and the panel is placed at the new
			// offset by hand. The panel case needs no layout because ViewDragHelper already moved
			// it.
			if (changedView == leftLayout) {
				leftLayout.layout(0, 0, leftWidth, viewHeight);
				mainLayout.layout(dragOffset, 0, dragOffset + leftWidth,
						viewHeight);
			}

			dispatchDragOffset(dragOffset);
		}

	};

	private List<Integer> ignoredViewIds = new ArrayList<Integer>();

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (getStatus() == DragState.Close) {
			switch (ev.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				// While closed, a press within 20 dp of the left edge is never blocked, so edge
				// drags still work over ignored views. Otherwise the press decides blocking for
				// the whole gesture until UP or CANCEL clears it.
				if (ev.getX()<DensityUtil.dpToPx(20))
					touchBlocked=false;
				else
				touchBlocked = isTouchOnIgnoredView(ev);

				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchBlocked = false;
				break;
			}
			if (touchBlocked) {
				return false;
			}
		}

		// Interception needs both the helper to want the event and the gesture detector to see a
		// mostly horizontal scroll, so vertical scrolls reach the children.
		boolean result = dragHelper.shouldInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
		return result;
	}

	private Rect findViewRect(ViewGroup rootView, int viewId) {
		View target = rootView.findViewById(viewId);
		if (target == null) {
			return null;
		}
		int[] viewLocation = ViewSizeHelper.getRelativeOffset(rootView, target);
		int x = viewLocation[0];
		int y = viewLocation[1];
		float width = target.getWidth();
		float height = target.getHeight();
		return new Rect(x, y, (int) (width + x), (int) (height + y));
	}

	private boolean touchBlocked;

	private boolean isTouchOnIgnoredView(MotionEvent ev) {
		for (Integer ignoredViewId : ignoredViewIds) {
			Rect ignoredViewRect = findViewRect(this, ignoredViewId);
			if (ignoredViewRect == null) {
				continue;
			}
			if (ignoredViewRect.contains((int) ev.getX(), (int) ev.getY())) {
				return true;
			}
		}
		return false;
	}

	public void addIgnoredView(int viewId) {
		if (!ignoredViewIds.contains(viewId)) {
			ignoredViewIds.add(viewId);
		}
	}

	public void removeIgnoredView(int viewId) {
		ignoredViewIds.remove(Integer.valueOf(viewId));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns false; exceptions from dragHelper.processTouchEvent are printed and dropped.
		try {
			dragHelper.processTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 更新状态，并执行伴随动画
	 */
	private void dispatchDragOffset(int mainLeft) {
		if (dragListener == null)
			return;

		// Progress runs from 0 when closed to 1 when open; an offset of 300 with dragRange 600
		// gives 0.5. Without a listener the method returns early, so no scale or fade is applied
		// either.
		float progress = mainLeft / (float) dragRange;
		applyScaleEffect(progress);

		dragListener.onProgress(progress);

		// lastStatus holds the state before getStatus refreshes it, so onClose and onOpen fire
		// only on the call that reaches exactly 0 or dragRange.
		DragState lastStatus = status;
		if (lastStatus != getStatus() && status == DragState.Close) {
			dragListener.onClose();
		} else if (lastStatus != getStatus() && status == DragState.Open) {
			dragListener.onOpen();
		}
	}
	private float scaleRatio  = 0.3f;

	private void applyScaleEffect(float progress) {
		// 伴随动画
		float maxScaleValue = 1 - progress * (scaleRatio);
		// At progress 0.5 with scaleRatio 0.3, the panel scales to 0.85. The menu slides halfway
		// from -width/2.3 toward 0, scales to 0.75 and is half transparent.
		ViewCompat.setScaleX(mainLayout, maxScaleValue);
		ViewCompat.setScaleY(mainLayout, maxScaleValue);
		ViewCompat.setTranslationX(leftLayout, -leftLayout.getWidth()
				/ 2.3f + leftLayout.getWidth()
				/ 2.3f * progress);
		ViewCompat.setScaleX(leftLayout, 0.5f + 0.5f * progress);
		ViewCompat.setScaleY(leftLayout, 0.5f + 0.5f * progress);

		ViewCompat.setAlpha(leftLayout, progress);

		// 阴影效果
		if (showShadow) {
			ViewCompat.setScaleX(shadowView, 1.4f * maxScaleValue
					* (1 - progress * 0.12f));
			ViewCompat.setScaleY(shadowView, 1.85f * maxScaleValue
					* (1 - progress * 0.12f));
		}

		// 背景动画
		getBackground().setColorFilter(
				blendColor(progress, Color.BLACK, Color.TRANSPARENT),
				PorterDuff.Mode.SRC_OVER);
	}

	/**
	 * 计算颜色值
	 */
	private Integer blendColor(float ratio, Object rgbStart, Integer rgbEnd) {
		// Interpolates each ARGB channel linearly from start to end. For example, black to
		// transparent at 0.5 gives alpha 255 + (int)(-127.5) = 128, so 0x80000000.
		int startInt = (Integer) rgbStart;
		int startA = (startInt >> 24) & 0xff;
		int startR = (startInt >> 16) & 0xff;
		int startG = (startInt >> 8) & 0xff;
		int startB = startInt & 0xff;

		int endInt = rgbEnd;
		int endA = (endInt >> 24) & 0xff;
		int endR = (endInt >> 16) & 0xff;
		int endG = (endInt >> 8) & 0xff;
		int endB = endInt & 0xff;

		return ((startA + (int) (ratio * (endA - startA))) << 24)
				| ((startR + (int) (ratio * (endR - startR))) << 16)
				| ((startG + (int) (ratio * (endG - startG))) << 8)
				| ((startB + (int) (ratio * (endB - startB))));
	}

	@Override
	public void computeScroll() {
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public DragState getStatus() {
		if (dragOffset == 0) {
			status = DragState.Close;
		} else if (dragOffset == dragRange) {
			status = DragState.Open;
		} else {
			status = DragState.Drag;
		}
		return status;
	}

	private int dragOffset;

	public void open() {
		open(true);
	}

	public void open(boolean animate) {
		if (animate) {
			// The animated path moves the panel through ViewDragHelper, so offset and listener
			// updates arrive through onViewPositionChanged as computeScroll settles it.
			if (dragHelper.smoothSlideViewTo(mainLayout, dragRange, 0)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else {
			dragOffset = dragRange;
			mainLayout.layout(dragRange, 0, dragRange + leftWidth, viewHeight);
			dispatchDragOffset(dragRange);
		}
	}

	public void close() {
		close(true);
	}

	public void close(boolean animate) {
		if (animate) {
			if (dragHelper.smoothSlideViewTo(mainLayout, 0, 0)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else {
			dragOffset = 0;
			mainLayout.layout(0, 0, leftWidth, viewHeight);
			dispatchDragOffset(0);
		}
	}

	public interface DragListener {
		void onOpen();

		void onClose();

		void onProgress(float progress);
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Returns true when the scroll is at least as horizontal as vertical; equal distances
			// count as horizontal.
			return Math.abs(distanceY) <= Math.abs(distanceX);
		}
	}

}
