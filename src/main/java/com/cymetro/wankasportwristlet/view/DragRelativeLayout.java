/*
 * Acts as the content panel for DragLayout. While the drawer is not closed, it takes every touch
 * away from its children and closes the drawer when a finger lifts; while closed, it behaves as a
 * plain RelativeLayout. setDragLayout must be called before touches arrive, which DragLayout does
 * in onFinishInflate.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DragRelativeLayout extends RelativeLayout {
	public DragRelativeLayout(Context context) {
		super(context);
	}
	public DragRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DragRelativeLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
	}

	private DragLayout dragLayout;

	public void setDragLayout(DragLayout dragLayout) {
		this.dragLayout = dragLayout;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragLayout.getStatus() != DragLayout.DragState.Close) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (dragLayout.getStatus() != DragLayout.DragState.Close) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				dragLayout.close();
			}
			return true;
		} else {
			return super.onTouchEvent(event);

		}
	}
}
