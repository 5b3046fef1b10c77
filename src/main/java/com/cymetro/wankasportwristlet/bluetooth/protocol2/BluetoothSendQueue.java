/*
 * Drives an over-the-air upgrade that sends two images in turn: the firmware (second array of the
 * submitted OtaPacket), then the UI data (third array). For each image a header with frame count,
 * length and CRC16 is queued, then 256-byte frames split into 20-byte writes on SendQueueThread;
 * each onFrameAck call releases the next frame. Progress goes out as a broadcast Intent, and the
 * single instance holds all transfer state, so one upgrade runs at a time.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol2;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.util.Crc16;

import java.util.Arrays;

public class BluetoothSendQueue {
    private static BluetoothSendQueue instance;

    private boolean otaFlag = false;
    private static byte[] bufferData = new byte[260];
    private byte[] firmwareData; // 固件数据
    private byte[] uiData; // UI数据
    private int packetCount;
    int sendPackByte = 0;
    int packetIndex = 0;
    int byteOutIndex = 0;
    private byte[] frameBuffer = new byte[256 + 24];
    private int frameHeaderSize = 5;
    byte commandStart = (byte) 0xfe;
    byte commandEnd = (byte) 0xfd;
    private static int sendTryCountA = 0;
    private static int sendTryCountB = 0;
    byte cmd;
    private int proxyType = 1;

    public void setOtaFlag(boolean flag) {
        otaFlag = flag;
        if (!flag) {
            // an ended upgrade (done, left or its link lost) leaves none of its writes queued
            SendQueueThread.getInstance().clearQueue();
        }
    }

    public void setProxyType(int type){
        proxyType = type;
        SendQueueThread.getInstance().setProxyType(type);
    }

	private BluetoothSendQueue() {
        sendTryCountA = 0;
        sendTryCountB = 0;
	}

	public static synchronized BluetoothSendQueue getInstance() {

		if (instance == null)
			instance = new BluetoothSendQueue();

		return instance;
	}

    public void submit(OtaPacket packet) {
        try {
            packet.setTimestamp(System.currentTimeMillis());
            process(packet);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void process(OtaPacket packet) {
        Log.d("ota","---- 执行命令 ---- ");
        Log.d("ota","isUpatingOTA 的值: "+ BleConnectionManager.getProxy(proxyType).isOtaInProgress());
        // Only a packet with no first array and not marked ready starts an upgrade; other packets
        // are ignored.
        if (!packet.isReady() && packet.getFirst() == null ) {

            cmd = commandStart;

            // 获取固件数据和UI数据
            firmwareData = packet.getSecond();
            uiData = packet.getThird();
           // Counts 256-byte frames over both images for progress, e.g. 1000 bytes of firmware (4
           // frames) plus 300 of UI (2 frames) gives 6.
           packetCount = (int) Math.ceil(firmwareData.length / 256.0)
                    + (int) Math.ceil(uiData.length / 256.0); // 总包数

           startTransfer(cmd, true);
        }
    }

    public void clearBuffer() {
        Arrays.fill(bufferData, (byte) 0);
    }

    public void resetCounters() {
        sendTryCountA = 0;
        sendTryCountB = 0;
    }

    public void onFrameAck(byte[] data) {
        Log.i("bleDataDebug", "回复: FRAMEP  " + packetIndex + "  FrameCnt   " + sendPackByte);
        Log.d("ota"," ota升级发送完256个字节回调 ");
        // After setOtaFlag(false) no further frame goes out.
        if (otaFlag && packetIndex <= sendPackByte) {
            // sendFrame increments packetIndex, so the broadcast "frames-index-total" shows the
            // frame just queued, e.g. "4-2-6" after the second of four firmware frames.
            if (packetIndex < sendPackByte) {
                sendFrame();
                Intent intentb = new Intent("ACTION_INTENT_UPDATE_APP");
                intentb.putExtra("result",sendPackByte+"-"+packetIndex+"-"+packetCount);
                App.getInstance().sendBroadcast(intentb);
            }

            // Tested after the send above, so the ack that triggers an image's last frame also
            // reaches this branch in the same call; the firmware image then hands over to the UI
            // image, and the UI image's end resets the command code.
            if (packetIndex == sendPackByte) {
                if (cmd == commandStart) {
                    cmd = commandEnd;
                    firmwareData = uiData;
                    Log.d("bleDataDebug", "回复:一个文件发送完成");
                    startTransfer(cmd, false);
                } else {
                    // 重置命令码
                    SendQueueThread.getInstance().setCommandCode((byte) 0x78);
                }
            }
        }
    }

    /**
     * Resets the per-image counters and queues a 20-byte header: command byte, frame count,
     * big-endian data length and big-endian CRC16 of the whole image.
     */
    public void startTransfer(byte command, boolean firstPacket) {
        Log.e("ota", "开始写OTA数据");
        BleConnectionManager.getProxy(proxyType).setOtaMode(true);
        BleConnectionManager.getProxy(proxyType).writeIndex = 1;
        byte[] currentData = firmwareData;
        int crc = Crc16.crc16(currentData);
        byteOutIndex = 0; // 重置发送字节索引
        packetIndex = 0;
        sendPackByte = (int) Math.ceil(currentData.length / 256.0); // 计算包数量

        // 构建发送缓冲区
        frameBuffer[0] = command;
        frameBuffer[1] = (byte) sendPackByte;
        frameBuffer[2] = (byte) ((currentData.length >> 8) & 0xff);
        frameBuffer[3] = (byte) (currentData.length & 0xff);
        frameBuffer[4] = (byte) ((crc >> 8) & 0xff);
        frameBuffer[5] = (byte) (crc & 0xff);

        byte[] packet = new byte[20];
        System.arraycopy(frameBuffer, 0, packet, 0, 20);
        SendQueueThread.getInstance().enqueue(packet, true);
        if (firstPacket) {
            // The first image's frames start 5 s after its header, and only if the upgrade is
            // still on; the second image's frames follow at once.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (otaFlag) {
                        sendFrame();
                    }
                }
            }, 5000);
        } else {
            sendFrame();
        }
    }

    /**
     * Queues the next frame: up to 256 bytes from byteOutIndex behind a 5-byte header of 0x00,
     * big-endian length and a 16-bit sum of the data bytes.
     */
    private void sendFrame() {

        int frameLen = 256;
        byte[] currentData = firmwareData;
        BleConnectionManager.getProxy(proxyType).writeIndex = 1;
        // The last frame carries what is left, e.g. 232 bytes of a 1000-byte image.
        if (currentData.length - byteOutIndex < 256)
            frameLen = currentData.length - byteOutIndex;

        // 拷贝数据到缓冲区
        System.arraycopy(currentData, byteOutIndex, frameBuffer, frameHeaderSize, frameLen);
        byteOutIndex += frameLen;
        Log.d("ota", "SendFrameByteOut = " + byteOutIndex);

        int crcSum = 0;
        for (int i = 0; i < frameLen; i++) {
            crcSum += frameBuffer[frameHeaderSize + i] & 0xff;
        }

        // 构建帧头
        frameBuffer[0] = (byte) 0x00;
        frameBuffer[1] = (byte) ((frameLen >> 8) & 0xff);
        frameBuffer[2] = (byte) (frameLen & 0xff);
        frameBuffer[3] = (byte) ((crcSum >> 8) & 0xff);
        frameBuffer[4] = (byte) (crcSum & 0xff);

        // Pads the frame to a multiple of 20: 5 + 256 = 261 needs 19 extra bytes, giving 14
        // writes; 5 + 232 = 237 needs 3, giving 12.
        int extraLen = 0;
        if ((frameHeaderSize + frameLen) % 20 > 0)
            extraLen = 20 - (frameHeaderSize + frameLen) % 20;

        byte[] buffer20 = new byte[20];
        System.arraycopy(frameBuffer, 0, buffer20, 0, 20);

        // Only the first 20-byte piece is flagged OTA; the rest go through the command path.
        // Reusing buffer20 works because each QueuedPacket clones its payload.
        SendQueueThread.getInstance().enqueue(buffer20, true);
        for (int i = 1; i < (frameHeaderSize + frameLen + extraLen)/ 20; i++) {
            System.arraycopy(frameBuffer, i * 20, buffer20, 0, 20);
            SendQueueThread.getInstance().enqueue(buffer20);
        }
        packetIndex++;
    }

}
