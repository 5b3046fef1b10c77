/*
 * Reports scroll gestures made over its children to a TouchMoveListener without taking the touches
 * from them. onInterceptTouchEvent passes each event to a GestureDetector and then returns the
 * parent's default answer, so children such as a map still receive every event.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MapLayout extends RelativeLayout {

    private GestureDetector gestureDetector;
    /**
     * May be null; scrolls are then ignored.
     */
    private TouchMoveListener touchMoveListener;

    public MapLayout(Context context) {
        super(context);
        initGestureDetector();
    }

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public MapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the movement since the previous scroll event,
                // previous minus current, so dragging right gives a negative distanceX.
                if (touchMoveListener != null) {
                    touchMoveListener.onTouchMove(distanceX, distanceY);
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnTouchMoveListener(TouchMoveListener touchMoveListener) {
        this.touchMoveListener = touchMoveListener;
    }

    public interface TouchMoveListener {
        void onTouchMove(float distanceX, float distanceY);
    }
}
