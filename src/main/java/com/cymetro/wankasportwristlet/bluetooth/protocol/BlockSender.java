/*
 * Middle layer of the send stack. It takes Blocks from its queue, splits each into Packet2s for
 * the PacketSender transport, and turns transport callbacks into block-level results. A block
 * counts as sent only after the device answers with a cmdType 5 packet whose header flag is not 1,
 * 2 or 3; until then the block waits in sentPackets under a 5-second timeout. Packets the
 * transport reports through onSent are treated as incoming and go to onPacket, which also rebuilds
 * and acknowledges blocks the device sends on its own. Failures go to onBlockFailed, which retries
 * or reports.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import java.util.List;

public class BlockSender extends SendQueue {

    private PacketSender transport;
    private BlockListener listener = null;

    public interface BlockListener extends QueueListener {
    }

    public BlockSender(PacketSender transport2) {
        this.transport = transport2;

    }

    @Override
    protected void sendCommand(Command c) {
        // 分包
        log("开始发送下一个block");
        List<Command> commands = c.split();
        // 将分解后的小包一次交由传输层进入传输队列
        transport.enqueueAll(commands);

    }

    @Override
    public void start() {
        super.start();
        transport.setListener(ackCallback);
        transport.start();
    }

    /**
     * Propagated so that the transport drops the same entries as this queue.
     */
    @Override
    public void clearByType(int cmd_type) {
        super.clearByType(cmd_type);
        transport.clearByType(cmd_type);
    }

    @Override
    public void removeConnect(int data_type, int sub_type) {
        super.removeConnect(data_type, sub_type);
        transport.removeConnect(data_type, sub_type);
    }


    private PacketSender.PacketListener2 ackCallback = new PacketSender.PacketListener2() {

        @Override
        public void onSent(SendQueue sender, Command packet) {
            BlockSender.this.onPacket((Packet2) packet);
        }

        @Override
        public void onRetryLimit(SendQueue sender, Command packet) {
            Packet2 pk = (Packet2) packet;

            // cmdType 5 packets are this side's acks to the device. A failed ack is not retried;
            // the queue simply moves on.
            if (pk.getCmdType() == 5) {
                log("向设备发送的ack包发送失败");
                sender.checkAndSendNext();
            } else {
                // Any other packet failure counts as a failure of the whole block that owns the
                // packet.
                Block expectBlock = (Block) sentPackets.get(pk.connectKey());
                if (expectBlock != null) {
                    BlockSender.this.onBlockFailed(expectBlock);
                } else {
                    sender.checkAndSendNext();
                }
            }
        }

        @Override
        public void onAck(SendQueue sender, Command sended) {

            if (sended == null) {
                return;
            }
            Packet2 pk = (Packet2) sended;

            if (pk.getCmdType() == 5) {
                log("向设备发送的ack包发送成功");
                sender.checkAndSendNext();
            } else {

                Block block = (Block) sentPackets.get(pk.connectKey());
                if (block != null) {
                    // Only the ack for the final data packet ends a block's transmission. Acks for
                    // earlier packets just let the queue continue.
                    if (block.isExpectedAck(sended)) {
                        // Clears the transport's entries for this data and sub type, then allows 3
                        // attempts while waiting 5000 ms for the device's own ack. A timeout sets
                        // status 4 and counts as a failure.
                        sender.removeConnect(block.getDataType(), block.getSubType());
                        log("block:" + block + " 发送完成,开始等待ack");
                        block.setRetryLimit(3);
                        block.schedule(5000, new Command.TimeoutCallback() {
                            @Override
                            public void onTimeout(Command timeoutBlock) {
                                Block block = (Block) timeoutBlock;
                                log("timeoutBlock " + block + " 等待ack超时了");
                                block.cancelTimeout();
                                block.setStatus(4);
                                onBlockFailed(block);
                            }
                        }, handler);

                        // 检查BlockQueue中的下一个block
                        Block nextBlock = (Block) queue.peek();
                        // A block of the same data type stays queued. Only the device ack or
                        // failure handling releases it, since both call setSendFinished.
                        if (nextBlock != null) {
                            log("有下一个block等待被发送");
                            // NOTE 相同的数据类型的不能同时发送！！！！
                            if (nextBlock.getDataType() != block.getDataType()) {
                                log("下一个block和当前等待ack的block不同数据类型，可以发送");
                                setSendFinished(true);
                                checkAndSendNext();
                            } else {
                                log("下一个block和当前等待ack的block相同数据类型，不可以发送");
                            }

                        } else {
                            log("没有下一个block等待被发送");
                            setSendFinished(true);
                            checkAndSendNext();
                        }

                    } else {
                        sender.checkAndSendNext();
                    }
                } else {
                    sender.checkAndSendNext();
                }

            }
        }

    };

    /**
     * Entry point for packets arriving from the device.
     */
    private void onPacket(Packet2 pk) {
        if (pk.cmdType == 2 || pk.cmdType == 4) {
            log("收到了一个 设备主动packet");
            Block pendingBlock = (Block) pendingPackets.get(pk.connectKey());
            // A new header for a key whose pending block already has a header restarts reassembly
            // and discards the partial block.
            if (pk.getLengthCode() == 0 && pendingBlock != null && pendingBlock.getLastPacket() != null) {
                pendingPackets.remove(pk.connectKey());
                pendingBlock = null;
            }

            if (pendingBlock == null) {
                pendingBlock = new Block();
                pendingBlock.retryLimit = 2;
                pendingPackets.put(pk.connectKey(), pendingBlock);
            }

            if (pendingBlock.update(pk)) {
                pendingPackets.remove(pk.connectKey());

                // Only a block that passes the CRC reaches the listener, but the device always
                // gets an ack packet reporting the result.
                boolean crcVerify = false;
                if (pendingBlock.isCrcValid()) {
                    crcVerify = true;
                    log("block crc校验通过");
                } else {
                    log("block crc校验失败");
                }

                if (this.listener != null) {
                    if (crcVerify) {
                        // 发送成功
                        listener.onSent(this, pendingBlock);
                    }
                }

                {
                    byte[] extras = new byte[8];
                    if (crcVerify) {
                        //第一个字节,0表示crc校验成功
                        extras[0] = 0;
                    } else {
                        //第一个字节,2表示crc校验失败
                        extras[0] = 2;
                    }

                    Packet2.Header header = new Packet2.Header((short) 0, (short) 0, (short) 0, null, extras);
                    Packet2 ack = new Packet2(pk.subType, (short) 5, pk.dataType, (short) 0, 0, header);
                    log("向设备侧发送ACK包");
                    // Placed at the head of the transport queue, so the reply goes out ahead of
                    // queued outgoing packets.
                    transport.enqueueFirst(ack);
                }

            }
        } else if (pk.cmdType == 5) {
            // 收到设备的ack包
            log("收到了设备ack包，data_type=" + pk.dataType);
            // Device ack for one of our blocks: its timeout is stopped and the block is retired
            // from sentPackets before its status is judged.
            Block block = (Block) sentPackets.get(pk.connectKey());
            if (block != null) {
                block.cancelTimeout();
                sentPackets.remove(pk.connectKey());
                if (isSuccessStatus(block, pk)) {
                    setSendFinished(true);

                    if (listener != null) {
                        listener.onAck(this, block);
                    }
                } else {
                    onBlockFailed(block);
                }
            }

        }
    }

    /**
     * Counts a failure. Once the count from addRetry reaches retryLimit (set to 3 once the final
     * packet is acked), the block is dropped and reported; before that it is requeued through
     * enqueueRetry. In both cases the transport's entries for its types are cleared and sending is
     * unblocked.
     */
    private void onBlockFailed(Block block) {
        if (block.getCmdType() == 5 && block.getDataType() == 3) {
        }

        int totalRetry = block.addRetry(1);
        if (totalRetry >= block.retryLimit) {
            log("block" + block + " 失败次数：" + block.getRetries() + "  次数达到上限");
            sentPackets.remove(block.connectKey());
            transport.removeConnect(block.getDataType(), block.getSubType());
            setSendFinished(true);

            if (listener != null) {
                listener.onRetryLimit(this, block);
            }
        } else {
            transport.removeConnect(block.getDataType(), block.getSubType());

            log("block" + block + " 失败次数：" + block.getRetries());
            log("开始重发这个block");
            setSendFinished(true);
            enqueueRetry(block);
        }

    }

    /**
     * Device flags 1, 2 and 3 mean failure; any other value, including 0, means success.
     */
    private boolean isSuccessStatus(Block block, Packet2 packet) {
        int status = packet.getHeader().getFlag();
        return status != 2 && status != 3 && status != 1;
    }

    public void setListener(BlockListener listener) {
        this.listener = listener;
    }

}
