/*
 * Android Handler that can be paused. While it is paused, handleMessage keeps copies of the
 * messages the subclass chooses to queue and drops the rest. flush unpauses and re-sends the kept
 * messages in arrival order, so they reach dispatch on later passes.
 */
package com.cymetro.wankasportwristlet.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class BufferedHandler extends Handler {
    private boolean paused;
    protected final Vector<Message> pending = new Vector<Message>();

    public final void flush() {
        paused = false;
        while (pending.size() > 0) {
            Message msg = pending.elementAt(0);
            pending.removeElementAt(0);
            // Re-sent messages go back through handleMessage, so if pause is called again before
            // they arrive they are queued again.
            sendMessage(msg);
        }
    }

    public final void pause() {
        paused = true;
    }

    @Override
    public final void handleMessage(Message message) {
        if (paused) {
            if (shouldQueue(message)) {
                // A copy is stored because the Looper recycles the original once handleMessage
                // returns.
                Message msg = new Message();
                msg.copyFrom(message);
                pending.add(msg);
            }
        } else {
            dispatch(message);
        }
    }

    protected abstract boolean shouldQueue(Message message);

    protected abstract void dispatch(Message message);
}
