/*
 * Runs one background thread that sends queued 20-byte writes to a BLE proxy one at a time.
 * enqueue wakes the thread only when it is idle and the queue has just gone from empty to one
 * packet; after each dispatch the thread waits on lock until resumeSending marks it idle and
 * notifies it, so the pace of writes is set by the callers of resumeSending. clearQueue drops
 * pending packets. The first getInstance creates and starts the thread, and proxyType picks which
 * BleConnectionManager proxy gets the writes.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol2;

import android.util.Log;

import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 蓝牙发送队列线程类
 */
public class SendQueueThread extends Thread {
    // 静态实例，实现单例模式
    public static SendQueueThread instance = null;
    // 队列，用于存储待发送的数据包
    private ArrayBlockingQueue<QueuedPacket> queue = new ArrayBlockingQueue<QueuedPacket>(1000);

    // 对象锁，用于线程同步
    private Object lock = new Object();

    // 发送状态标识
    public boolean sending = false;

    // 忙碌锁，用于控制发送状态
    private Object busyLock = new Object();

    // 命令码记录
    private byte commandCode = 0x78;

    // 超时时间定义，单位毫秒
    private int timeoutMs = 10000;

    private Timer timer;
    private TimerTask timeoutTask;

    // 线程是否正在运行
    private boolean running;

    // 线程是否启用的标志
    private boolean enabled = true;
    private int proxyType = 1;

    public void setProxyType(int type){
        proxyType = type;
    }

    /**
     * 私有构造函数，初始化定时器
     */
    private SendQueueThread() {
        initTimer();
    }

    /**
     * 设置命令码
     * @param commandCode 命令码
     */
    public void setCommandCode(byte commandCode) {
        // Setting 0x78 also zeroes BluetoothSendQueue's shared 260-byte buffer.
        if(commandCode == (byte) 0x78) {
            BluetoothSendQueue.getInstance().clearBuffer();
        }
        this.commandCode = commandCode;
    }

    /**
     * 获取线程运行状态
     * @return 是否正在运行
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * 设置线程运行状态
     * @param running 运行状态
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * 获取单例实例
     * @return SendQueueThread实例
     */
    public synchronized static SendQueueThread getInstance() {
        // Creates and starts the thread on first use; synchronized so two callers cannot start two
        // threads.
        if (instance == null) {
            instance = new SendQueueThread();
            instance.start();
        }
        return instance;
    }

    /**
     * 将数据包加入发送队列，自动设置ota标志为false
     * @param packet 待发送的数据包
     */
    public void enqueue(byte[] packet) {
        Log.d("ming","TestSendBytesQueue put");
        synchronized (lock) {
            QueuedPacket ota = new QueuedPacket(false,packet);
            synchronized (queue) {
                try {
                    Log.d("rd65", "塞入队列 j = " + queue.size());
                    queue.put(ota);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (busyLock) {
                    // When the thread is already sending, or older packets are waiting, no notify
                    // is given; the packet waits for resumeSending.
                    if (!sending && queue.size() == 1) {
                        Log.d("rd65", "put notify size=" + queue.size());
                        lock.notify();
                    }

				}
            }
        }
    }

    /**
     * 将数据包加入发送队列
     * @param packet 待发送的数据包
     * @param isOta 是否为OTA数据包
     */
    public void enqueue(byte[] packet, boolean isOta) {
        synchronized (lock) {
            synchronized (queue) {
                Log.d("ota", "把20个字节的Ota数据放到队列中等待");
                QueuedPacket ota = new QueuedPacket(isOta,packet);
                try {
                    queue.put(ota);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (busyLock) {
                    if (!sending && queue.size() == 1) {
                        lock.notify();
                    }
                }
            }
        }
    }


    /**
     * Drops the packets still waiting; the next one queued is sent at once.
     */
    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
            // Resetting sending lets the next enqueue, which then finds a queue of one, wake the
            // thread.
            sending = false;
        }
    }

    /**
     * 恢复发送，唤醒发送线程
     */
    public void resumeSending() {
        try {
            Log.d("ota", "next: 1");
            // Clears the busy mark and wakes the loop, which sends one packet if any waits and
            // otherwise just goes back to waiting.
            sending = false;

            synchronized (lock) {
                Log.d("ota", "next: 3");
                Log.d("ota", "吵醒数据发送队列线程 准备发送下一条20字节数据");
                lock.notify();
            }
            Log.d("ota", "next");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 线程主方法，处理队列中的数据包发送
     */
    @Override
    public void run() {
        while (enabled) {
            try {
                // 使用同步块进行线程安全操作
                synchronized (lock) {
                    // 检查队列是否还有剩余数据包
                    int size = queue.size();
                    // Each wake-up sends at most one packet; sending stays true until
                    // resumeSending or clearQueue resets it.
                    if (size > 0) {
                        synchronized (busyLock) {
                            sending = true;
                        }
                        QueuedPacket queuedPacket;
                        synchronized (queue) {
                            // 从队列中取出并移除头部数据包
                            queuedPacket = queue.take();
                            Log.e("ota", "isEnable=" + enabled + " queue.size=" + queue.size());

                            if (enabled) {
                                dispatch(queuedPacket);
                            }
                        }


                    }
                    if (enabled) {
                        // wait releases lock, and since enqueue and resumeSending notify only
                        // while holding lock, their notify can only arrive while this loop is
                        // waiting.
                        lock.wait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分发数据包到相应的处理器
     *
     */
    public void dispatch(QueuedPacket packet) {
        // OTA-flagged packets go to writeData; others are written with writeCommand only while the
        // proxy reports an OTA in progress, and are dropped otherwise.
        if (packet.isOta()) {
            if (enabled) {
                BleConnectionManager.getProxy(proxyType).writeData(packet.getPayload(), true);
            }
            Log.d("ota", "执行发送");

        } else {
            if(!isRunning()){
                setRunning(false);
            }
            if (BleConnectionManager.getProxy(proxyType).isOtaInProgress() && enabled) {
                BleConnectionManager.getProxy(proxyType).writeCommand(packet.getPayload());
            }
            Log.d("ota", "执行发送");

        }
    }

    /**
     * 初始化定时器及其任务
     */
    private void initTimer() {
        // When run, the task resets BluetoothSendQueue's retry counters and sets the command code
        // back to 0x78, which also clears its buffer.
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                BluetoothSendQueue.getInstance().resetCounters();
                SendQueueThread.getInstance().setCommandCode((byte) 0x78); // 重新设置命令码
            }
        };
        timer = new Timer();
    }
}
