/*
 * Concrete send queue that writes encoded commands to one of two Bluetooth proxies obtained from
 * BleManager, and turns proxy callbacks into queue state changes and listener events. start
 * registers writeListener on the band proxy and readListener on the device proxy. sendCommand
 * picks the proxy and the write method from a command's subType and cmdType. Proxy callbacks are
 * reposted onto the shared SendQueue handler thread, where they read the inherited current field,
 * mark sending finished, and report acks, retry exhaustion or received packets to the
 * PacketListener2. A failed write is re-queued ahead of everything else until that command has
 * failed twice.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;

import java.util.Arrays;

public class PacketSender extends SendQueue {

    private PacketListener2 listener = null;

    public PacketSender(BleConnectionManager bleConnectionManager) {
    }

    /**
     * The listeners are registered before super.start so that write results and incoming data are
     * heard from the first send on.
     */
    @Override
    public void start() {
        BleManager.getInstance().getBandProxy().addListener(writeListener);
        BleManager.getInstance().getDeviceProxy().addListener(readListener);
        super.start();
    }

    @Override
    protected boolean shouldRetain(Command cmd) {
        return false;
    }

    @Override
    protected void sendCommand(Command current) {
        if (current == null) {
            return;
        }else {
            // sendNext has already marked sending unfinished before calling here, so this early
            // return leaves the queue holding until something such as clearByType sets it finished
            // again.
            if (BleManager.getInstance().getBandProxy().isOtaInProgress()) {
                // 版本升级中，不进行数据传输
                return;
            }
        }


        log("开始往设备写packet");
        byte[] encode = current.encode();
        // Command type 5 goes through writeAck and every other type through writeCommand; a
        // subType other than 1 or 3 writes nothing.
        boolean isNoRespond = (current.getCmdType() == 5);
        if (isNoRespond) {
            if (current.getSubType() == 1) {
                BleManager.getInstance().getBandProxy().writeAck(encode);
            } else if (current.getSubType() == 3) {
                BleManager.getInstance().getDeviceProxy().writeAck(encode);
            }
        } else {
            if (current.getSubType() == 1) {
                BleManager.getInstance().getBandProxy().writeCommand(encode);
            } else if (current.getSubType() == 3) {
                BleManager.getInstance().getDeviceProxy().writeCommand(encode);
            }
        }
    }


    @Override
    public void removeConnect(int current_connect_datatype, int current_connect_subtype) {
        super.removeConnect(current_connect_datatype, current_connect_subtype);

    }

    public void setListener(PacketListener2 listener) {
        this.listener = listener;
    }

    /**
     * Listens on the band proxy. Its callbacks post their work to the queue's handler, so current
     * is read when the runnable runs rather than when the callback arrived.
     */
    private BleConnectionManager.ProxyListener writeListener = new BleConnectionManager.ProxyListener() {

        @Override
        public void onDeviceFound(BleConnectionManager sender, BluetoothDevice device) {
        }

        @Override
        public void onConnecting(BleConnectionManager sender) {
        }

        @Override
        public void onConnected(BleConnectionManager sender) {
        }

        @Override
        public void onDisconnected(BleConnectionManager sender) {
        }

        @Override
        public void onTimeout(BleConnectionManager sender) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log("向设备写数据超时");
                    handleWriteFailure((Packet2) current);
                }
            });


        }

        @Override
        public void onWriteDone(BleConnectionManager sender, final boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log("向设备写数据" + (success ? "成功" : "失败"));
                    if (success) {
                        handleWriteSuccess((Packet2) current);
                    } else {
                        handleWriteFailure((Packet2) current);
                    }
                }
            });

        }

        @Override
        public void onDataReceived(BleConnectionManager sender, final byte[] data) {
            // A first byte of 26 takes a separate path: the battery timeout is cancelled, an
            // ACTION_DEVICE_VERSION_OLD broadcast goes out, and on the handler thread the queued
            // commands sharing current's connect key are dropped and the channel state is set to
            // 1; any other data, including null or empty, is parsed as a Packet2.
            if (data != null && data.length >= 1 && data[0] == 26) {
                BleManager.getInstance().cancelBatteryTimeout();
                Intent intent = new Intent("ACTION_DEVICE_VERSION_OLD");
                App.getInstance().sendBroadcast(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != null) {
                            removeConnect(current.getDataType(), current.getSubType());
                            BleManager.getInstance().setChannelState(1);
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Incoming device data is reported through onSent, the same callback name
                        // used for sent commands.
                        Packet2 packet2 = new Packet2();
                        packet2.parse(data);
                        if (listener != null) {
                            listener.onSent(PacketSender.this, packet2);
                        }
                    }
                });
            }
        }

        // Only frees the send slot and reports the ack; it does not call sendNext, so the next
        // command goes out on the next enqueue or checkAndSendNext.
        private void handleWriteSuccess(Packet2 current) {
            setSendFinished(true);
            if (listener != null) {
                listener.onAck(PacketSender.this, current);
            }
        }

        private void handleWriteFailure(Packet2 current) {
            // With nothing current there is nothing to retry, so only the send slot is freed.
            if (current == null) {
                setSendFinished(true);
                return;
            }
            // enqueueRetry keeps the count, so it accumulates across attempts: the first failure
            // takes it from 0 to 1 and the command is re-sent; the second takes it from 1 to 2,
            // and the command is dropped and reported to onRetryLimit.
            int retries = current.addRetry(1);
            if (retries >= 2) {
                log("packet" + current + " 失败次数：" + current.getRetries() + "  次数达到上限");
                setSendFinished(true);
                if (listener != null) {
                    listener.onRetryLimit(PacketSender.this, current);
                }
            } else {
                log("packet" + current + " 失败次数：" + current.getRetries());
                log("开始重发这个packet");
                // The slot is freed before enqueueRetry, whose checkAndSendNext then sends the
                // retry at once, ahead of all sequenced commands because of its Integer.MAX_VALUE
                // priority.
                setSendFinished(true);
                enqueueRetry(current);
            }

        }
    };

    /**
     * Mirrors writeListener for the device proxy; the one difference is that onDataReceived parses
     * every payload as a Packet2 without checking the first byte.
     */
    private BleConnectionManager.ProxyListener readListener = new BleConnectionManager.ProxyListener() {

        @Override
        public void onDeviceFound(BleConnectionManager sender, BluetoothDevice device) {
        }

        @Override
        public void onConnecting(BleConnectionManager sender) {
        }

        @Override
        public void onConnected(BleConnectionManager sender) {
        }

        @Override
        public void onDisconnected(BleConnectionManager sender) {
        }

        @Override
        public void onTimeout(BleConnectionManager sender) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log("向设备写数据超时");
                    handleWriteFailure((Packet2) current);
                }
            });

        }

        @Override
        public void onWriteDone(BleConnectionManager sender, final boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log("向设备写数据" + (success ? "成功" : "失败"));
                    if (success) {
                        handleWriteSuccess((Packet2) current);
                    } else {
                        handleWriteFailure((Packet2) current);
                    }
                }
            });

        }

        @Override
        public void onDataReceived(BleConnectionManager sender, final byte[] data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log("<<<<从设备侧收到一个packet数据:" + Arrays.toString(data));
                    Log.d("packet_rx", "<<<<称收到一个packet数据:" + Arrays.toString(data));
                    Packet2 packet2 = new Packet2();
                    packet2.parse(data);
                    if (listener != null) {
                        listener.onSent(PacketSender.this, packet2);
                    }
                }
            });
        }

        private void handleWriteSuccess(Packet2 current) {
            setSendFinished(true);
            if (listener != null) {
                listener.onAck(PacketSender.this, current);
            }
        }

        private void handleWriteFailure(Packet2 current) {
            if (current == null) {
                setSendFinished(true);
                return;
            }
            int retries = current.addRetry(1);
            if (retries >= 2) {
                log("packet" + current + " 失败次数：" + current.getRetries() + "  次数达到上限");
                setSendFinished(true);
                if (listener != null) {
                    listener.onRetryLimit(PacketSender.this, current);
                }
            } else {
                log("packet" + current + " 失败次数：" + current.getRetries());
                log("开始重发这个packet");
                setSendFinished(true);
                enqueueRetry(current);
            }

        }
    };

    /**
     * Adds no methods; it only names QueueListener for this sender.
     */
    public interface PacketListener2 extends QueueListener {
    }

}
