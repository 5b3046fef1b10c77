/*
 * Priority send queue that sends one command at a time. The enqueue methods assign a priority and
 * add to a PriorityQueue; checkAndSendNext sends only when the previous send is marked finished;
 * sendNext polls the head, marks sending unfinished and hands the command to the subclass's
 * sendCommand. The subclass reports completion with setSendFinished(true), and the next enqueue or
 * checkAndSendNext then moves on. Ordinary commands get falling sequence numbers, so they go out
 * in arrival order, while enqueueFirst and enqueueRetry jump ahead with Integer.MAX_VALUE.
 * removeConnect and clearByType drop commands by connect key or by subtype and cancel their
 * timeouts.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public abstract class SendQueue {

    /**
     * One thread and one handler shared by every SendQueue instance, so work posted to handler
     * runs one piece at a time on that thread.
     */
    public static HandlerThread thread = new HandlerThread("transThread");
    public static Handler handler = null;

    static {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private final String tag = getClass().getSimpleName();
    /**
     * Ordered by Command.compareTo, so poll returns the command with the highest priority.
     */
    protected PriorityQueue<Command> queue = new PriorityQueue<Command>();


    /**
     * The command most recently handed to sendCommand; sendNext never clears it, so it stays set
     * after completion, and PacketSender's callbacks act on it.
     */
    protected volatile Command current = null;
    protected Map<String, Command> pendingPackets = new HashMap<String, Command>();
    /**
     * Keyed by connectKey, so a later command with the same key replaces the earlier one.
     */
    protected Map<String, Command> sentPackets = new HashMap<String, Command>();
    /**
     * Gate for one-at-a-time sending: true means no send is outstanding.
     */
    protected volatile boolean sendFinished = true;


    /**
     * Starts five below Integer.MAX_VALUE so sequenced priorities stay below the Integer.MAX_VALUE
     * used by enqueueFirst and enqueueRetry.
     */
    private volatile int sequence = Integer.MAX_VALUE - 5;

    public void start() {
    }

    protected void storeSent(Command cmd) {
        if (shouldRetain(cmd)) {
            sentPackets.put(cmd.connectKey(), cmd);
        }
    }

    protected boolean shouldRetain(Command current) {
        return true;
    }

    //发送下一个命令
    public void sendNext() {
        if (queue.size() > 0) {
            Command cmd;
            cmd = queue.poll();
            if (cmd != null) {
                if (this instanceof PacketSender) {
                    log("取得一个packet，准备发送");
                } else if (this instanceof BlockSender) {
                    log("取得一个block，准备发送");
                } else if (this instanceof DataSender) {
                    log("取得一个data，准备发送");
                }

                // Sending is marked unfinished before sendCommand, so a checkAndSendNext reached
                // during the send does not poll a second command.
                current = cmd;
                setSendFinished(false);

                sendCommand(current);
                storeSent(current);
            }
        } else {
            setSendFinished(true);
            log("发送队列目前为空");
            // Numbering restarts whenever the queue drains, which keeps the sequence far from its
            // wrap point.
            resetSequence();
        }
    }

    public void enqueue(Command command) {
        // Each call takes a lower number, e.g. MAX_VALUE-6 and then MAX_VALUE-7, so earlier
        // commands are polled first; retries and any timeout are reset so a reused command starts
        // fresh.
        command.setPriority(nextSequence());
        command.retries = 0;
        command.cancelTimeout();
        queue.add(command);
        checkAndSendNext();
    }

    public void enqueueFirst(Command command) {
        command.cancelTimeout();
        command.retries = 0;
        command.setPriority(Integer.MAX_VALUE);
        queue.add(command);
        checkAndSendNext();
    }

    /**
     * Unlike enqueue and enqueueFirst, this keeps the retry count, which lets PacketSender count
     * failures across attempts.
     */
    public void enqueueRetry(Command command) {
        command.cancelTimeout();
        command.setPriority(Integer.MAX_VALUE);
        queue.add(command);
        checkAndSendNext();
    }

    /**
     * Priorities are assigned in list order before addAll, so the list goes out in its own order,
     * after commands already queued.
     */
    public void enqueueAll(List<Command> collection) {
        for (Command cmd : collection) {
            cmd.retries = 0;
            cmd.cancelTimeout();
            cmd.setPriority(nextSequence());
        }
        log("putForSend--list --1");
        queue.addAll(collection);
        log("putForSend--list --2");
        checkAndSendNext();
    }

    protected abstract void sendCommand(Command current);

    //发送下一个命令
    public void checkAndSendNext() {
        log("checkAndSendNext, +lastSendFinish = " + isSendFinished());
        if (isSendFinished()) {
            sendNext();
        }
    }


    /**
     * Checks only queued commands, not current.
     */
    public boolean hasCommandType(int type, int subType) {
        for (Command c : queue) {
            if (c.getDataType() == type && c.getSubType() == subType) {
                return true;
            }
        }
        return false;
    }


    public void removeConnect(int current_connect_datatype, int current_connect_subtype) {
        // Same format as Command.connectKey, e.g. 7 and 3 give "7connect3".
        String connectKey = current_connect_datatype + "connect" + current_connect_subtype;

        Command sentPacket = sentPackets.get(connectKey);
        if (sentPacket != null) {
            sentPacket.cancelTimeout();
        }
        sentPackets.remove(connectKey);
        pendingPackets.remove(connectKey);

        // Matches are collected first and removed afterwards, instead of being removed while the
        // for-each loop runs over the queue.
        List<Command> removes = new ArrayList<Command>();
        for (Command cmd : queue) {
            if (cmd.connectKey().equals(connectKey)) {
                removes.add(cmd);
            }
        }
        if (removes.size() > 0) {
            queue.removeAll(removes);
        }
    }

    /**
     * Type 10008 empties everything and frees the send slot. Types 1 and 3 drop commands of that
     * subtype from the queue and both maps, cancelling their timeouts, and free the slot only if
     * no sent command is left, also resetting the sequence when the queue is empty. Other values
     * do nothing.
     */
    public synchronized void clearByType(int type) {
        Log.e("trans", "--清除队列数据的蓝牙数据--");
        switch (type) {
            case 10008://全部清空
                queue.clear();
                pendingPackets.clear();
                for (Command cmd : sentPackets.values()) {
                    cmd.cancelTimeout();
                }
                sentPackets.clear();

                setSendFinished(true);
                resetSequence();
                break;
            case 1://手环连接
                // Iterator.remove is used because removing from the queue directly inside the loop
                // would throw ConcurrentModificationException.
                for (Iterator<Command> it = queue.iterator(); it.hasNext(); ) {
                    if (it.next().getSubType() == 1) {
                        it.remove();
                    }
                }

                for (Iterator<Command> it = pendingPackets.values().iterator(); it.hasNext(); ) {
                    Command cmd = it.next();
                    if (cmd.getSubType() == 1) {
                        cmd.cancelTimeout();
                        it.remove();
                    }
                }
                for (Iterator<Command> it = sentPackets.values().iterator(); it.hasNext(); ) {
                    Command cmd = it.next();
                    if (cmd.getSubType() == 1) {
                        cmd.cancelTimeout();
                        it.remove();
                    }
                }
                if (sentPackets.size() == 0) {
                    setSendFinished(true);
                    if (queue.size() == 0) {
                        resetSequence();
                    }
                }
                break;
            case 3://设备连接
                for (Iterator<Command> it = queue.iterator(); it.hasNext(); ) {
                    if (it.next().getSubType() == 3) {
                        it.remove();
                    }
                }

                for (Iterator<Command> it = pendingPackets.values().iterator(); it.hasNext(); ) {
                    Command cmd = it.next();
                    if (cmd.getSubType() == 3) {
                        cmd.cancelTimeout();
                        it.remove();
                    }
                }
                for (Iterator<Command> it = sentPackets.values().iterator(); it.hasNext(); ) {
                    Command cmd = it.next();
                    if (cmd.getSubType() == 3) {
                        cmd.cancelTimeout();
                        it.remove();
                    }
                }
                if (sentPackets.size() == 0) {
                    setSendFinished(true);
                    if (queue.size() == 0) {
                        resetSequence();
                    }
                }
                break;
            default:
                break;
        }

    }

    public interface QueueListener {
        void onSent(SendQueue sender, Command command);

        void onRetryLimit(SendQueue sender, Command command);

        void onAck(SendQueue sender, Command command);

    }


    /**
     * Counts down from Integer.MAX_VALUE - 5; on reaching Integer.MIN_VALUE it returns to that
     * start value, which is higher than the numbers already queued.
     */
    protected synchronized int nextSequence() {
        sequence--;
        if (sequence == Integer.MIN_VALUE) {
            sequence = Integer.MAX_VALUE - 5;
        }
        return sequence;
    }

    /**
     * 让sequence号重新计数
     */
    protected synchronized void resetSequence() {
        sequence = Integer.MAX_VALUE - 5;
    }

    /**
     * 返回上一条的数据处理是否已经完成
     */
    protected synchronized boolean isSendFinished() {
        return sendFinished;
    }

    protected synchronized void setSendFinished(boolean sendFinished) {
        this.sendFinished = sendFinished;
    }


    protected void log(String msg) {
        Log.i(tag, "logd: " + msg);
    }

}
