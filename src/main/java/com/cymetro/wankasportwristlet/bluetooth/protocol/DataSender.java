/*
 * Top of the send stack. It queues Data items, splits each into Blocks for BlockSender, and
 * reports a Data as acked only when its last block is acked. Queue changes, start and clearByType
 * run on handler, and new items are ignored while OTA is in progress on connection proxy 1. Blocks
 * that exhaust their retries come back through blockCallback and restart the whole Data via
 * onDataFailed. Blocks the device sends on its own are forwarded to the listener.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class DataSender extends SendQueue {

    private BlockSender blockSender;
    private DataListener listener = null;


    public DataSender(BlockSender blockSender2) {
        blockSender = blockSender2;
    }


    /**
     * 进入队列，校验是否重复，
     */
    @Override
    public void enqueue(final Command command) {
        if (BleConnectionManager.getProxy(1).isOtaInProgress() == false) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Data type 112 may be queued repeatedly. Any other item is dropped when
                    // hasCommandType already reports its data and sub type.
                    if (command.getDataType() == 112) {
                        DataSender.super.enqueue(command);
                    } else {
                        if (!hasCommandType(command.getDataType(), command.getSubType())) {
                            DataSender.super.enqueue(command);
                        }
                    }
                }
            });
        }
    }


    @Override
    public void enqueueFirst(final Command command) {
        if (BleConnectionManager.getProxy(1).isOtaInProgress() == false) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasCommandType(command.getDataType(), command.getSubType())) {
                        DataSender.super.enqueueFirst(command);
                    }
                }
            });
        }
    }

    @Override
    public void enqueueAll(final List<Command> commands) {
        if (BleConnectionManager.getProxy(1).isOtaInProgress() == false) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Duplicates are removed from the caller's list itself, and whatever remains
                    // is queued.
                    List<Command> filterList = new ArrayList<Command>();
                    for (Command command : commands) {
                        if (hasCommandType(command.getDataType(), command.getSubType())) {
                            filterList.add(command);
                        }
                    }

                    if (filterList.size() > 0) {
                        commands.removeAll(filterList);
                    }
                    if (commands.size() > 0) {
                        DataSender.super.enqueueAll(commands);
                    }
                }
            });
        }
    }


    @Override
    protected void sendCommand(Command c) {
        // 分包
        log("开始发送下一个data");
        List<Command> blocks = c.split();
        blockSender.enqueueAll(blocks);

    }

    @Override
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataSender.super.start();
                blockSender.setListener(blockCallback);
                blockSender.start();
            }
        });

    }

    @Override
    public void clearByType(final int cmd_type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataSender.super.clearByType(cmd_type);
                blockSender.clearByType(cmd_type);
            }
        });
    }

    /**
     * Unlike clearByType, this runs directly on the caller's thread instead of being posted to
     * handler.
     */
    @Override
    public void removeConnect(int data_type, int sub_type){
        super.removeConnect(data_type, sub_type);
        blockSender.removeConnect(data_type,sub_type);
    }




    private BlockSender.BlockListener blockCallback = new BlockSender.BlockListener() {

        @Override
        public void onRetryLimit(SendQueue sender, Command block) {

            // The block's connect key finds the Data it came from. The block's status (4 after an
            // ack timeout) is copied onto the Data before the failure is counted.
            Data packet = (Data) sentPackets.get(block.connectKey());
            if (packet != null) {
                packet.setStatus(block.getStatus());
                onDataFailed(packet);
            } else {
                sender.checkAndSendNext();
            }

        }

        @Override
        public void onAck(SendQueue sender, Command block) {
            Data datapacket = (Data) sentPackets.get(block.connectKey());
            if (datapacket != null) {
                // 收到最后一个块的ack
                if (datapacket.isLastBlock(block)) {
                    sentPackets.remove(block.connectKey());
                    setSendFinished(true);
                    sender.removeConnect(datapacket.getDataType(),datapacket.getSubType());
                    if (listener != null) {
                        //发送完成
                        listener.onAck(DataSender.this, datapacket);
                    }
                } else {
                    sender.checkAndSendNext();
                }
            } else {
                sender.checkAndSendNext();
            }

        }

        @Override
        public void onSent(SendQueue sender, Command block) {

            if (listener != null) {
                // Device-initiated blocks belong to no Data, so the Data argument is null.
                listener.onBlockSent(DataSender.this, null, (Block) block);
            }
        }

    };

    /**
     * Below retryLimit, the Data is put back at the front through this class's enqueueFirst and
     * resent from its first block, so the OTA check and duplicate check apply again. At the limit,
     * it is dropped and reported.
     */
    private void onDataFailed(Data data) {
        int totalRetry = data.addRetry(1);
        if (totalRetry >= data.retryLimit) {
            log("data" + data + " 失败次数：" + data.getRetries() + "  次数达到上限");
            setSendFinished(true);
            sentPackets.remove(data.connectKey());
            blockSender.removeConnect(data.getDataType(), data.getSubType());

            if (listener != null) {
                listener.onRetryLimit(DataSender.this, data);
            }
        } else {
            log("data" + data + " 失败次数：" + data.getRetries());
            log("开始重发这个data");
            setSendFinished(true);
            enqueueFirst(data);
        }
    }

    public static interface DataListener extends QueueListener {
        void onBlockSent(DataSender sender, Data data, Block block);
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

}
