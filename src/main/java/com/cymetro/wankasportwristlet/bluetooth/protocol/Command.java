/*
 * Base for protocol commands that are queued and sent over Bluetooth: subclasses supply encode and
 * split, and this class holds the routing fields (cmdType, dataType, subType), the payload, a send
 * priority, a retry count and a status. compareTo orders commands so that a
 * java.util.PriorityQueue, whose head is its smallest element, yields the highest priority first.
 * schedule arms a one-shot timeout on a caller-given Handler and cancelTimeout disarms it. The
 * timeoutTask runnable links the two by calling whichever callback is set when it fires.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Command implements Comparable {

    private final String logTag = getClass().getSimpleName();

    /**
     * Defaults to 1; the senders route subtype 1 and 3 commands to different Bluetooth proxies,
     * and clearByType drops commands by this value.
     */
    protected short subType = 1;

    protected short cmdType;
    protected short dataType;

    protected int flag;
    protected int index;
    /**
     * Starts as a zero-length array so a command built with the no-argument constructor has a
     * payload; the four-argument constructor may still store null, which toString reports as
     * length 0.
     */
    protected byte[] payload = new byte[0];

    /**
     * Larger means sent sooner; SendQueue sets it either from a falling sequence number or to
     * Integer.MAX_VALUE.
     */
    protected int priority = 0;
    protected int retries;
    protected int retryLimit = 1;
    // 4: the device did not answer in time
    protected int status;

    protected Map<String, Object> extras = new HashMap<String, Object>();
    protected String destAddress;

    public Command() {
    }

    public Command(short cmdType, short dataType, byte[] payload) {
        this(cmdType, dataType, payload, (short) 1);
    }

    public Command(short cmdType, short dataType, byte[] payload, short subType) {
        this.cmdType = cmdType;
        this.dataType = dataType;
        this.payload = payload;
        this.subType = subType;
    }

    public abstract byte[] encode();

    public abstract List<Command> split();

    @Override
    public int compareTo(Object another) {
        return compareByPriority((Command) another);
    }

    @Override
    public String toString() {
        return "cmd_type:"+"" + cmdType + "   "
                +"data_type"+""+ dataType + " payload_len:" + (payload == null ? 0 : payload.length);
    }

    /**
     * Inverts natural order: with priorities 10 and 5, the command with 10 returns -1, sorts
     * first, and is polled first from a PriorityQueue.
     */
    public int compareByPriority(Command another) {
        if (priority > another.priority) {
            return -1;
        } else if (priority < another.priority) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Commands with the same data type and subtype share this key, e.g. dataType 7 and subType 1
     * give "7connect1"; SendQueue.removeConnect rebuilds the same string to find them.
     */
    public String connectKey() {
        return dataType + "connect" + subType;
    }

    public interface TimeoutCallback {

        void onTimeout(Command command);
    }

    private TimeoutCallback callback;
    private Handler handler = null;

    /**
     * Cancels any earlier timeout first, so at most one timeout task per command is pending, on
     * the latest handler; with a null handler only the callback is stored and nothing fires.
     */
    public void schedule(int delay, TimeoutCallback callback, Handler handler) {
        try {
            cancelTimeout();

            this.callback = callback;
            this.handler = handler;
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending task from the handler it was posted to and clears the callback, so a
     * task that still runs finds no callback and does nothing.
     */
    public void cancelTimeout() {
        try {
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
                handler = null;
            }
            this.callback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the callback field when it runs, not when it was posted, so it calls the callback from
     * the latest schedule.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onTimeout(Command.this);
            }
        }
    };


    public void setPriority(int priority) {
        this.priority = priority;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Synchronized so concurrent increments are not lost; the count is clamped at zero, e.g.
     * retries 1 with delta -3 yields 0.
     */
    public synchronized int addRetry(int delta) {
        retries += delta;
        if (retries < 0) {
            retries = 0;
        }
        return retries;
    }

    public short getCmdType() {
        return cmdType;
    }

    public short getDataType() {
        return dataType;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public short getSubType() {
        return subType;
    }

    public void setSubType(short subType) {
        this.subType = subType;
    }

    /**
     * Narrows with a plain cast, so values outside the short range wrap, e.g. 65537 becomes 1.
     */
    public void setSubTypeFromInt(int subType) {
        this.subType = (short) subType;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }
}
