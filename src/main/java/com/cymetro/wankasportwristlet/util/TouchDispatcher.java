/*
 * Passes only press and release touch events to a TouchListener and returns the listener's answer
 * as the handled flag. Down goes to onDown. Up and cancel both go to onUp with the event's
 * coordinates. Every other action returns false without calling the listener.
 */
package com.cymetro.wankasportwristlet.util;

import android.view.MotionEvent;

public class TouchDispatcher {
    private TouchListener listener;
    private boolean pressed = false;

    public TouchDispatcher(TouchListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean running = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                running = listener.onDown(event);
                break;
            case MotionEvent.ACTION_UP:
            // A cancel is reported as a release, so the listener always gets an onUp to end a
            // press.
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                running = listener.onUp(event, event.getX(), event.getY());
                break;
            default:
        }
        return running;
    }

    public interface TouchListener {
        public boolean onUp(MotionEvent event, float centerX, float centerY);
        public boolean onDown(MotionEvent event);
    }
}
