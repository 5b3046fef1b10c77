/*
 * Runs a single shared coordinator for two Bluetooth LE links, bandProxy and deviceProxy, and one
 * DataSender queue, commandChannel, that carries every outgoing command. The inner DeviceSender
 * turns model packets into Data commands and enqueues them. deviceListener receives acks,
 * retry-limit failures and incoming blocks, and re-posts them onto the main-thread Handler. There
 * handleReply, handleTimeout and dispatchPacket route them by sub-type and data type to parsers,
 * database helpers, upload schedulers and app broadcasts. Connection callbacks post start-up
 * runnables after the shared sendDelay, which grows by 500 ms on each request timeout.
 * initBandConnection must come first: it registers the screen receiver and then calls
 * initDeviceConnection, which starts the queue.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.common.util.Logger;
import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Block;
import com.cymetro.wankasportwristlet.bluetooth.protocol.BlockSender;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Command;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Data;
import com.cymetro.wankasportwristlet.bluetooth.protocol.DataSender;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Packet2;
import com.cymetro.wankasportwristlet.bluetooth.protocol.PacketSender;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.model.BatteryInfo;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.CompactReminderPacket;
import com.cymetro.wankasportwristlet.model.CounterPacket;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.model.IntBytes;
import com.cymetro.wankasportwristlet.model.ReminderPacket;
import com.cymetro.wankasportwristlet.model.RemindCommand;
import com.cymetro.wankasportwristlet.model.SendUserInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.model.SportInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.model.TriplePacket;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.model.VariablePacket;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class BleManager {

    /**
     * Delay in ms before start-up commands are sent after a link connects; it is static and starts
     * at 5000, and only adjustSendDelay changes it.
     */
    private static int sendDelay = 5 * 1000;

    private static BleManager instance = null;

    private String tag = this.getClass().getSimpleName();

    /**
     * Set once by initBandConnection and never cleared in this class, so reconnect's guard only
     * passes while one of the two inits has not yet run.
     */
    private boolean bandInitialized = false;

    private BleConnectionManager bandProxy;

    private boolean deviceInitialized = false;

    private BleConnectionManager deviceProxy;

    /**
     * Single queue shared by both links, built as PacketSender to BlockSender to DataSender; every
     * DeviceSender method enqueues here and deviceListener receives its events.
     */
    private DataSender commandChannel;

    private Context context;

    /**
     * Bound to the Looper of the thread that first calls getInstance, so replies, timeouts, parsed
     * blocks and every delayed runnable below run one at a time on that thread.
     */
    private Handler handler = new Handler();

    private DeviceSender deviceSender = new DeviceSender();

    public synchronized static int getSendDelay() {
        Log.e("BleManager", "getSendBleDataDelay =" + sendDelay);
        return sendDelay;
    }

    /**
     * Each timeout adds 500 ms and caps at 8000, e.g. 5000 becomes 5500, and after six calls the
     * delay stays at 8000; only handleTimeout calls this, on a status-4 failure.
     */
    public synchronized static int adjustSendDelay() {
        sendDelay += 500;
        sendDelay = Math.min(sendDelay, 8000);
        Log.e("BleManager", "adjustSendBleDataDelay =" + sendDelay);
        return sendDelay;
    }

    /**
     * Lazy singleton; the static synchronized lock keeps two threads from creating two instances.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    private BleManager() {
    }

    public synchronized DeviceSender getDeviceSender() {
        if (deviceSender == null) {
            deviceSender = new DeviceSender();
        }
        return deviceSender;
    }

    /**
     * The body is empty, so every log(...) call in this class only builds its message string and
     * prints nothing.
     */
    protected void log(String message) {
    }

    /**
     * Runs only once; it saves the context, creates the band proxy and connects only when address
     * slot 1 holds a saved address, otherwise it waits for a later connect.
     */
    public void initBandConnection(Context context, BleConnectionManager.ProxyListener callback) {
        if (!bandInitialized) {
            this.context = context;

            bandProxy = new BleConnectionManager(1);

            bandProxy.initialize(context);
            bandProxy.setProxyType(1);

            if (callback != null) {
                bandProxy.addListener(callback);
            }

            bandProxy.addListener(bandCallback);

            String address = AppSettings.getInstance().getBluetoothAddress(1);
            if (!StringUtils.isEmpty(address)) {
                bandProxy.connect(address);
            }

            // The channel is built only if none exists yet, but the listener is attached every
            // time so a reused channel still reports to deviceListener.
            if (commandChannel == null) {
                PacketSender packetSender = new PacketSender(deviceProxy);
                BlockSender blockSender = new BlockSender(packetSender);
                commandChannel = new DataSender(blockSender);
            }
            commandChannel.setListener(deviceListener);

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_APP_DID_ENTER_BACKGROUND_1MIN");
            filter.addAction("ACTION_APP_DID_ENTER_FORGROUND");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // release unregisters this receiver, so release must follow this call or Android
            // throws for an unregistered receiver.
            context.registerReceiver(screenReceiver, filter);

            bandInitialized = true;

            // The device link is set up last, and that call is where commandChannel.start runs.
            initDeviceConnection(context, null);
        }
    }

    /**
     * Runs only once; it mirrors the band setup with proxy type 3 and address slot 3, then starts
     * the shared queue.
     */
    public void initDeviceConnection(Context context, BleConnectionManager.ProxyListener callback) {
        if (!deviceInitialized) {
            this.context = context;

            deviceProxy = new BleConnectionManager(1);
            deviceProxy.initialize(context);
            deviceProxy.setProxyType(3);

            if (callback != null) {
                deviceProxy.addListener(callback);
            }

            deviceProxy.addListener(deviceCallback);

            String address = AppSettings.getInstance().getBluetoothAddress(3);
            if (!StringUtils.isEmpty(address)) {
                deviceProxy.connect(address);
            }

            if (commandChannel == null) {
                PacketSender packetSender = new PacketSender(deviceProxy);
                BlockSender blockSender = new BlockSender(packetSender);
                commandChannel = new DataSender(blockSender);
                commandChannel.setListener(deviceListener);
            }
            commandChannel.start();

            deviceInitialized = true;
        }
    }

    /**
     * Does nothing once both inits have run; otherwise it replaces the channel with a new one,
     * reruns both inits (each skips itself if already done) and starts the new channel.
     */
    public void reconnect(Context context) {
        if (!deviceInitialized || !bandInitialized) {
            PacketSender packetSender = new PacketSender(deviceProxy);
            BlockSender blockSender = new BlockSender(packetSender);
            commandChannel = new DataSender(blockSender);

            initBandConnection(context, null);
            initDeviceConnection(context, null);

            commandChannel.start();
        }
    }

    /**
     * Requires initBandConnection to have set context and registered the receiver; afterwards it
     * drops queued commands of type 10008.
     */
    public void release() {
        context.unregisterReceiver(screenReceiver);
        commandChannel.clearByType(10008);
    }

    /**
     * Passes the value straight to clearByType, so it removes queued commands of that type and
     * changes nothing else.
     */
    public void setChannelState(int state) {
        commandChannel.clearByType(state);
    }

    /**
     * Removing before posting keeps at most one pending timer; the ack of a sub-type 1 data-type 3
     * command, its timeout, or a band disconnect cancels it within 15 s.
     */
    public void startBatteryTimeout() {
        handler.removeCallbacks(batteryTimeout);
        handler.postDelayed(batteryTimeout, 15 * 1000);
    }

    public void cancelBatteryTimeout() {
        handler.removeCallbacks(batteryTimeout);
    }

    /**
     * Same single-timer pattern for the device-info request; a sub-type 3 data-type 2 block or its
     * timeout cancels it.
     */
    public void startDeviceInfoTimeout() {
        handler.removeCallbacks(deviceInfoTimeout);
        handler.postDelayed(deviceInfoTimeout, 15 * 1000);
    }

    public void cancelDeviceInfoTimeout() {
        handler.removeCallbacks(deviceInfoTimeout);
    }

    /**
     * Stores the wanted state in the one shared gsEnableTask and replaces any pending run, so the
     * last screen or foreground event wins.
     */
    private void scheduleGsEnable(boolean enable) {
        log("sendEnableGsTranse enable:" + enable);

        gsEnableTask.enabled = enable;

        handler.removeCallbacks(gsEnableTask);

        // Delays the command until 5 s after the band's last connect: connected 2000 ms ago gives
        // gap 3000, connected 9000 ms ago gives -4000, clamped to 0.
        long gap = 0;
        long currentTimeMillis = System.currentTimeMillis();
        long lastConnectTs = bandProxy.getConnectTime();

        // When the connect time is -1 or lies in the future, nothing is posted, and since the
        // pending task was already removed the request is dropped.
        if (lastConnectTs != -1) {
            long distance = currentTimeMillis - lastConnectTs;
            if (distance >= 0) {
                gap = 5 * 1000 - distance;
                if (gap < 0) {
                    gap = 0;
                }
                log("handler.postDelayed gap = " + gap);
                handler.postDelayed(gsEnableTask, gap);
            }
        }
    }

    public BleConnectionManager getBandProxy() {
        return bandProxy;
    }

    public BleConnectionManager getDeviceProxy() {
        return deviceProxy;
    }

    /**
     * Only acts while the band is connected and an address is saved; it queues the enable or
     * disable command, and enabling also queues a fresh time sync.
     */
    class GsEnableTask implements Runnable {
        boolean enabled = false;

        @Override
        public void run() {
            String address = AppSettings.getInstance().getBluetoothAddress(1);
            if (bandProxy != null && bandProxy.isConnected() && !StringUtils.isEmpty(address)) {
                getDeviceSender().setGsEnabled(enabled);
                if (enabled) {
                    getDeviceSender().sendTimeSync(new DateTimePacket());
                }
            } else {
                log("不需要setEnableGsDataTrans" + " deviceProxy.isConnectOk()" + bandProxy.isConnected() + " blueAddress:" + address);
            }
        }
    }

    // 延迟发送gesensor数据传输的使能/关闭指令
    private GsEnableTask gsEnableTask = new GsEnableTask();

    /**
     * Runs on the handler after a command is acknowledged and turns each known sub-type and
     * data-type pair into follow-up work or a broadcast; unknown pairs are ignored.
     */
    private void handleReply(final Data data) {
        if (data.getSubType() == 1) {
            switch (data.getDataType()) {
                // The ack for a data-type 3 command stops the 15 s battery timer started alongside
                // requestDataEnd.
                case 3:
                    log("设备信息请求发送成功,取消超时断开");
                    cancelBatteryTimeout();
                    break;
                // Types 103, 105 and 108 send the same success broadcast; the "type" extra is the
                // low byte, e.g. 108 & 0xff = 108, which fits in a Java byte because it is below
                // 128.
                case 103:
                    App.getInstance().sendBroadcast(
                            new Intent("ACTION_SETTING_SUCCESS").putExtra("type",
                                    (byte) (data.getDataType() & 0xff)));
                    break;
                case 105:
                    App.getInstance().sendBroadcast(
                            new Intent("ACTION_SETTING_SUCCESS").putExtra("type",
                                    (byte) (data.getDataType() & 0xff)));
                    break;
                case 108:
                    App.getInstance().sendBroadcast(
                            new Intent("ACTION_SETTING_SUCCESS").putExtra("type",
                                    (byte) (data.getDataType() & 0xff)));
                    break;
                // sendPairPassword and sendUnbindPassword both use data type 110, so an ack for
                // either one sends both broadcasts.
                case 110:

                    // 发送绑定密码的时候应该广播给绑定页面
                    Intent intent2 = new Intent("ACTION_BOUND_PAIRE_PWD_SEND_SUCCESS");
                    App.getInstance().sendBroadcast(intent2);

                    Intent intent = new Intent("ACTION_INTENT_BLUECONNSUCCESS");
                    App.getInstance().sendBroadcast(intent);
                    break;
                // Ack for requestUnbind; it resets the proxy that the static lookup returns for
                // key 1.
                case 113:
                    Log.i(tag, "DATA_TYPE_UNBIND: ");
                    BleConnectionManager.getProxy(1).reset();
                    break;
            }
        } else if (data.getSubType() == 3) {
            switch (data.getDataType()) {
                // Ack for sendUserList, which sets sub-type 3 and data type 102.
                case 102:
                    // 后台发送特定的广播
                    Log.d("liu", "发送家庭成员成功");
                    Intent intent01 = new Intent("ACTION_CHENG_GET_CHENG_USERINFO_SUCCESS");
                    App.getInstance().sendBroadcast(intent01);
                    break;
                // Ack for sendTimeSyncRetry, the only sender of sub-type 3 data type 103.
                case 103:
                    Log.d("liu", "发送time成功");
                    Intent intent = new Intent("ACTION_CHENG_SEND_TIME_SUCCESS");
                    App.getInstance().sendBroadcast(intent);
                    break;
                // Ack for sendFamilyInfo (sub-type 3, type 104); it chains a time-sync retry,
                // whose own ack then lands in case 103 above.
                case 104:
                    Log.d("liu", "匹配成功");
                    // 重新发送时间同步
                    getDeviceSender().sendTimeSyncRetry(new DateTimePacket());

                    Intent intent2 = new Intent("ACTION_BOUND_CHENG_PWD_SEND_SUCCESS");
                    App.getInstance().sendBroadcast(intent2);

                    Intent intent3 = new Intent("ACTION_CHENG_INTENT_BLUECONNSUCCESS");
                    App.getInstance().sendBroadcast(intent3);

                    break;
            }
        }
    }

    /**
     * Runs on the handler once a command has used up its retries; it picks recovery per sub-type
     * and data type, and unknown pairs are ignored.
     */
    private void handleTimeout(final Data data) {
        if (data.getSubType() == 1) {
            // Status 4 on the data-type 3 request slows future start-up sends, stops the battery
            // timer and leaves auto-reconnect on only while address slot 1 holds an address.
            if (data.getDataType() == 3 && data.getStatus() == 4) {
                log("设备信息请求命令发送超时了，主动断开连接");
                adjustSendDelay();
                cancelBatteryTimeout();

                // 将蓝牙地址进行重新判断
                String strAddress = AppSettings.getInstance().getBluetoothAddress(1);
                if (strAddress.equals("")) {
                    bandProxy.setAutoReconnect(false);
                } else {
                    bandProxy.setAutoReconnect(true);
                }
            } else if (data.getDataType() == 112
                    && NotificationHelper.getInstance().isTopActivity("com.cymetro.wankasportwristlet")) {
                log("使能gesensor数据失败了，");

                commandChannel.enqueue(data);
            }
        } else if (data.getSubType() == 3) {
            switch (data.getDataType()) {
                // The user list is resent only while address slot 3 is saved and the device link
                // is up; otherwise the failure is only logged.
                case 102:
                    Log.d("liu", "发送家庭成员bu成功");
                    if (!TextUtils.isEmpty(AppSettings.getInstance().getBluetoothAddress(3))) {
                        if (deviceProxy != null && deviceProxy.isConnected()) {
                            Log.d("liu", "发送家庭成员bu成功，但是秤蓝牙地址不为空，并且蓝牙是连着的，重新发送用户信息");
                            // 重新发送用户信息
                            getDeviceSender().sendUserList((ArrayList<SendUserInfo>) MemberStore.getAllMembers());
                        }
                    }
                    break;
                case 103:
                    Log.d("liu", "发送time 不成功");
                    Intent intent = new Intent("ACTION_CHENG_SEND_TIME_FAIL");
                    App.getInstance().sendBroadcast(intent);
                    break;
                case 104:
                    Log.d("liu", "匹配bu成功");
                    Intent intent2 = new Intent("ACTION_BOUND_CHENG_PWD_SEND_FAIL");
                    App.getInstance().sendBroadcast(intent2);
                    break;
                // The device-info request timing out with status 4 gets the same treatment as the
                // band case: a longer sendDelay, a cancelled timer, and auto-reconnect tied to a
                // saved address.
                case 2:
                    Log.d("liu", "蓝牙称请求数据超时");
                    if (data.getStatus() == 4) {
                        adjustSendDelay();
                        cancelDeviceInfoTimeout();
                        if (AppSettings.getInstance().getBluetoothAddress(3).equals("")) {
                            deviceProxy.setAutoReconnect(false);
                        } else {
                            deviceProxy.setAutoReconnect(true);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each callback defers its real work to the handler, so parsing and broadcasts never run
     * inside the sender's own callback thread.
     */
    private DataSender.DataListener deviceListener = new DataSender.DataListener() {

        @Override
        public void onSent(SendQueue sendQueue, Command command) {
            Data data = (Data) command;
            log("成功收到了一个data: " + data);
        }

        @Override
        public void onAck(final SendQueue sendQueue, Command command) {
            final Data data = (Data) command;
            log("一个data发送成功了:" + data);
            // The queue advances before the reply is handled; handleReply runs later on the
            // handler.
            sendQueue.checkAndSendNext();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleReply(data);
                }
            });
        }

        @Override
        public void onRetryLimit(final SendQueue sendQueue, Command command) {
            final Data data = (Data) command;
            log("一个data彻底发送失败了:" + data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTimeout(data);
                }
            });
            // Advances the queue after posting the failure handler, so a type 112 re-enqueue lands
            // behind any commands already waiting.
            sendQueue.checkAndSendNext();
        }

        @Override
        public void onBlockSent(DataSender dataSender, Data data, final Block block) {
            log("收到了data的一个block");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleIncomingPacket(block);
                }
            });
        }
    };

    /**
     * 处理从设备侧传来的block
     */
    private void handleIncomingPacket(final Block block) {
        log("成功收到了从设备侧传来的block" + block);
        // This second post adds one more handler hop; since every block takes the same two FIFO
        // hops, blocks are still parsed in arrival order.
        handler.post(new Runnable() {

            @Override
            public void run() {
                dispatchPacket(block);
            }
        });
    }

    /**
     * Routes by sub-type, then data type: sub-type 1 covers battery, device info, sport, sleep and
     * sport sum, sub-type 3 covers device info, update count, body records and user lists;
     * anything else is ignored.
     */
    private void dispatchPacket(Block block) {
        if (block.getSubType() == 1) {
            switch (block.getDataType()) {
                case 4:
                    handleBattery(block);
                    break;
                case 3:
                    handleDeviceInfo(block);
                    break;
                case 5:
                    // 解析运动数据包
                    handleSportData(block);
                    break;
                case 6:
                    // 解析睡眠数据包
                    handleSleepData(block);
                    break;
                case 7:
                    // 新的运动数据包
                    handleSportSum(block);
                    break;
            }
        } else if (block.getSubType() == 3) {
            switch (block.getDataType()) {
                case 2:
                    cancelDeviceInfoTimeout();
                    // A non-empty payload must hold at least 18 bytes, because System.arraycopy
                    // throws for a shorter one.
                    byte[] payload = block.getPayload();
                    if (payload != null
                            && payload.length > 0) {
                        byte[] bytes = new byte[18];
                        System.arraycopy(payload, 0, bytes, 0, 18);
                        DeviceInfo info = DeviceInfo.parse(bytes);
                        // Sync state 2 marks info from this sub-type 3 path, while
                        // handleDeviceInfo stores 0 for the sub-type 1 path.
                        info.setSyncState(2);
                        App.getInstance().getUpgradeInfo().putDevEntity(info);
                        App.getInstance().sendBroadcast(new Intent("ACTION_OBTAIN_DEVINFO_SUCCESS"));

                        // With no saved address in slot 3, the header param is only broadcast as a
                        // string user_id; otherwise it is matched against the current family.
                        if (TextUtils.isEmpty(AppSettings.getInstance().getBluetoothAddress(3))) {
                            Intent intent = new Intent("ACTION_GATT_CHENG_DEV_INFO");
                            intent.putExtra("user_id", "" + block.getLastPacket().getHeader().getParam());
                            App.getInstance().sendBroadcast(intent);
                        } else {
                            // 判断连接的设备是否属于当前家庭
                            if (FamilyHelper.getCurrentFamily().getUid().toString()
                                    .equals(block.getLastPacket().getHeader().getParam() + "")) {
                                sendFamilyInfo();
                            } else {
                                // 手环重新连接的是不同家庭下的手环
                                AppSettings.getInstance().setHaveChengCode(true);
                                Intent intent = new Intent("ACTION_CHENG_DIF_HOME_RECON_PAIR");
                                intent.putExtra("user_id", block.getLastPacket().getHeader().getParam());
                                App.getInstance().sendBroadcast(intent);
                            }
                        }

                    }
                    break;
                case 3: {
                    // Compares the device's update count N with the phone's. Device 2 against phone
                    // 3 pushes the phone list. Device 4 against phone 3 requests the device list,
                    // which comes back as type 102. Equal counts send nothing.
                    IntBytes bytes = new IntBytes(block.getPayload());
                    int phoneN = FamilyHelper.getCurrentFamily().getUpdateN();
                    LogHelper.pp("设备N值：", bytes.getValue(), "手机N值：", phoneN);
                    if (bytes.getValue() < phoneN) {
                        getDeviceSender().sendUserList((ArrayList<SendUserInfo>) MemberStore.getAllMembers());
                    } else if (bytes.getValue() > phoneN) {
                        // 请求设备侧的用户信息
                        Log.d("liu", "请求设备测的用户信息 ");
                        getDeviceSender().requestFamilyUsers();
                    }
                    break;
                }
                case 4:
                    Log.d("liu", block.getPayload().length + "");
                    // Records are 32 bytes each and the count rounds down, e.g. a 70-byte payload
                    // gives 2 records and the last 6 bytes are ignored.
                    int datak = block.getPayload().length / 32;
                    for (int i = 0; i < datak; i++) {
                        byte[] datay = new byte[32];
                        System.arraycopy(block.getPayload(), 32 * i, datay, 0, 32);
                        SportInfo sportInfo = SportInfo.parse(datay);
                        if (sportInfo == null) {
                            Log.d("liu", "体制信息是空");
                            // This break leaves the for loop, not the switch, so records after the
                            // first unparsable one are skipped.
                            break;
                        } else {
                            Log.d("liu", sportInfo.toString());
                            // Each parsed record is stored or uploaded by handleBodyFatRecord and
                            // also broadcast whole for UI listeners.
                            handleBodyFatRecord(sportInfo.toUploadRecord());
                            Intent intent = new Intent("com.wanka.bluetooth.ACTION_GATT_BODYFATINFO");
                            intent.putExtra("Dev_Cheng_weight_struct", sportInfo);
                            App.getInstance().sendBroadcast(intent);
                            Log.e("蓝牙秤", sportInfo.toString());
                        }
                    }
                    break;
                case 102: {
                    ArrayList<SendUserInfo> listUser = new ArrayList<>();
                    IntBytes bytes = new IntBytes(block.getLastPacket().getHeader().getData());

                    byte[] datay = block.getPayload();
                    int index = 0;
                    for (int dataLen = datay.length; dataLen > 0; ) {
                        // Slices the payload into SendUserInfo.packetLength() chunks; with length
                        // L and a 2L+5 byte payload, two users are parsed.
                        int len = Math.min(dataLen, SendUserInfo.packetLength());
                        dataLen -= len;
                        // dataLen has already been reduced, so skipping a short tail chunk also
                        // ends the loop; the trailing 5 bytes in that example are dropped.
                        if (len < SendUserInfo.packetLength()) continue;
                        byte[] data = new byte[SendUserInfo.packetLength()];
                        System.arraycopy(datay, index * SendUserInfo.packetLength(), data, 0, SendUserInfo.packetLength());
                        SendUserInfo userinfo = new SendUserInfo(data);
                        Log.d("liu", userinfo.toString());
                        listUser.add(userinfo);
                        index++;
                    } // end a segment of user info
                    GroupInfo cur_group = FamilyHelper.getCurrentFamily();
                    // The update count N comes from the header extra bytes, not from how many users
                    // were parsed.
                    cur_group.setUpdateN(bytes.getValue());
                    // The parsed list replaces all stored members, then the family is saved with
                    // the device's update count, so the next type 3 comparison finds the counts
                    // equal.
                    MemberStore.replaceMembers(listUser);
                    FamilyHelper.saveFamilyChange(cur_group, false, false);
                    break;
                }
            }
        }
    }

    /**
     * Branches on flag. Flag 0 for owner type 1 and owner 0 is stored only with a positive age,
     * otherwise the default user is sent to the device instead. Other flag-0 records are stored
     * and uploaded as type 10. Flag 1 is stored without upload, and flag 2 is only held in App.
     * Stored records are broadcast only when insertIfAbsent reports a new row.
     */
    private void handleBodyFatRecord(BodyFatRecord record) {
        if (record.getFlag() == 0) {
            if (record.getOwnerType() == 1 && record.getOwner() == 0) {
                if (record.getAge() > 0) {
                    record.setUploaded(1);
                    if (WeightDao.insertIfAbsent(record)) {
                        broadcastBodyFat(record);
                    }
                } else {
                    sendDefaultUser();
                }
            } else if (WeightDao.insertIfAbsent(record)) {
                UploadService.startTypeUpload(10);
                UploadService.startSerializableUpload(10, record);
                broadcastBodyFat(record);
            }
        } else if (record.getFlag() == 1) {
            if (WeightDao.insertIfAbsent(record)) {
                broadcastBodyFat(record);
            }
        } else if (record.getFlag() == 2) {
            App.getInstance().setBodyFatInfo(record);
            broadcastBodyFat(record);
        }
    }

    private void broadcastBodyFat(BodyFatRecord record) {
        Intent intent = new Intent("ACTION_GATT_BODYFATINFO_NOTIFY_UI");
        intent.putExtra("bodyFat", record);
        // An ordered broadcast reaches receivers one at a time by priority, and any of them can
        // abort it.
        App.getInstance().sendOrderedBroadcast(intent, null);
    }

    /**
     * 解析设备信息包
     */
    private void handleDeviceInfo(Block block) {
        log("开始处理收到的设备信息");

        byte[] payload = block.getPayload();
        if (payload != null
                && payload.length > 0) {
            // Same 18-byte rule as the sub-type 3 path: a non-empty payload shorter than 18 bytes
            // makes System.arraycopy throw.
            byte[] bytes = new byte[18];
            System.arraycopy(payload, 0, bytes, 0, 18);

            DeviceInfo info = DeviceInfo.parse(bytes);

            info.setSyncState(0);
            App.getInstance().getUpgradeInfo().putDevEntity(info);
            Log.e("liu", info.toString());

            App.getInstance().sendBroadcast(new Intent("ACTION_OBTAIN_DEVINFO_SUCCESS"));
        }
    }

    /**
     * 电池包处理
     */
    private void handleBattery(Block block) {
        log("处理收到的电池数据,现在时间:" + new Date().toString());
        byte[] payload = block.getPayload();
        if (payload != null
                && payload.length > 0) {
            // The battery payload must hold at least 4 bytes. Each packet replaces
            // App.batteryInfo.
            byte[] bytes = new byte[4];
            System.arraycopy(payload, 0, bytes, 0, 4);

            App.batteryInfo = BatteryInfo.parse(bytes);

            // The timestamp is attached as debug info only when the formatter returns a non-empty
            // string.
            String m2f_time = com.cymetro.common.util.DateUtils.nowWithMillis();
            if (m2f_time != null && !"".equals(m2f_time)) {
                App.batteryInfo.setDebugInfo(m2f_time);
            }

            Intent intent = new Intent("ACTION_INTENT_GET_BATTERY_INFO");
            App.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * 处理运动总和包
     */
    private void handleSportSum(Block block) {
        // The first 16 bytes are copied without a length check; the 1,000,000-step bound only
        // decides logging, and the record is broadcast even when fromBytes returns null.
        byte[] packetData = block.getPayload();
        byte[] sportData = new byte[16];
        System.arraycopy(packetData, 0, sportData, 0, 16);
        SportRecord sportSumPacket = SportRecord.fromBytes(sportData);
        if (sportSumPacket != null && sportSumPacket.getSteps() <= 1000000) {
            log("解析出运动总和数据: " + sportSumPacket.getSteps());
        }
        Intent intent = new Intent("ACTION_SPORT_SUM_GET");
        intent.putExtra("sport_Sum", sportSumPacket);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * 处理运动数据包
     */
    private void handleSportData(Block block) {
        log("开始处理运动数据");
        // Packets are kept only for the logged-in user: a non-numeric destination becomes -1 and
        // never matches, and with no current user (-1) nothing at all is processed.
        int cur_user_id = getCurrentUserId();
        int rcv_user_id;
        try {
            String dest_addr = block.getDestAddress();
            rcv_user_id = Integer.valueOf(dest_addr);
        } catch (Exception e) {
            e.printStackTrace();
            rcv_user_id = -1;
        }
        log("过滤运动数据,cur_user_id:" + cur_user_id + "  rcv_user_id:" + rcv_user_id);
        if (cur_user_id != -1) {
            if (cur_user_id != rcv_user_id) {
                Log.e("liu", "来了运动数据，但是用户ID不一样" + " cur_user_id=" + cur_user_id + "   rcv_user_id=" + rcv_user_id);
                return;
            }
            Packet2 lastPacket = block.getLastPacket();
            if (lastPacket != null) {
                // The last packet's header index goes to the UI as progress, with type 0 for
                // sport; sleep uses type 1, and EndTransferScheduler sends -1.
                int m_index = lastPacket.getHeader().getIndex();
                Intent intent = new Intent("ACTION_ANIMATION_FOR_REMAIN_BLOCK");
                intent.putExtra("type", 0);
                intent.putExtra("result", m_index);
                App.getInstance().sendBroadcast(intent);

                byte[] datay = block.getPayload();
                int index = 0;
                // 16-byte records; a 40-byte payload yields records at offsets 0 and 16 and drops
                // 8 bytes. index grows even for rejected records, so offsets stay aligned.
                for (int dataLen = datay.length; dataLen > 0; ) {
                    int len = Math.min(dataLen, 16);
                    dataLen -= len;
                    if (len < 16) continue;
                    byte[] data = new byte[16];
                    System.arraycopy(datay, index * 16, data, 0, 16);
                    SportRecord sportRecord = SportRecord.fromBytes(data);
                    if (sportRecord != null && sportRecord.getSteps() <= 1000000) {
                        log("解析出运动数据: " + sportRecord.toString());
                        Log.e("liu", "解析出运动数据: " + sportRecord.toString());
                        // 将数据写进数据库
                        SportInfoDao.merge(sportRecord);

                        // 加入上传队列
                        uploadTask.addTimestamp(sportRecord.getDate().getTime());

                        // 更新运动标志为需要上传
                        DaySummaryHelper.updateFlags(DateUtils.startOfDay(sportRecord.getTimestamp()), true, false);
                    }
                    index++;
                } // end a segment of sport data/
                // Each block restarts the 5 s timer, so the upload fires once, 5 s after the last
                // sport block.
                uploadTask.schedule();
            }

            // 更改每天的运动数据视图
            Intent intentxxx = new Intent("ACTION_SPORT_DATA_CHANGED");
            App.getInstance().sendBroadcast(intentxxx);
        }
    }

    /**
     * 获取当前用户的ID
     */
    private int getCurrentUserId() {
        // Returns -1 when no user is logged in or the id is not numeric; the exception is printed
        // and swallowed.
        int cur_user_id = -1;
        UserInfo cur_user = App.getInstance().getUserInfo();
        try {
            if (cur_user != null)
                cur_user_id = Integer.valueOf(cur_user.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cur_user_id;
    }

    /**
     * 处理睡眠数据包
     */
    private void handleSleepData(Block block) {
        log("开始处理睡眠数据");
        // Uses the same user-id filter as sport data: a mismatched or unparsable destination drops
        // the block.
        int cur_user_id = getCurrentUserId();
        int rcv_user_id;
        try {
            String dest_addr = block.getDestAddress();
            rcv_user_id = Integer.valueOf(dest_addr);
        } catch (Exception e) {
            e.printStackTrace();
            rcv_user_id = -1;
        }
        log("过滤睡眠数据,cur_user_id:" + cur_user_id + "  rcv_user_id:" + rcv_user_id);
        if (cur_user_id != -1) {
            if (cur_user_id != rcv_user_id) {
                Log.e("liu", "来了 》》》 睡眠    数据，但是用户ID不一样" + " cur_user_id=" + cur_user_id + "   rcv_user_id=" + rcv_user_id);
                return;
            }

            Packet2 lastPacket = block.getLastPacket();
            if (lastPacket != null) {
                int m_index = lastPacket.getHeader().getIndex();
                Intent intent = new Intent("ACTION_ANIMATION_FOR_REMAIN_BLOCK");
                intent.putExtra("type", 1);
                intent.putExtra("result", m_index);
                App.getInstance().sendBroadcast(intent);

                byte[] datay = block.getPayload();
                int index = 0;
                // Same 16-byte slicing as sport data but with no step bound; only a null parse
                // skips a record.
                for (int dataLen = datay.length; dataLen > 0; ) {
                    int len = Math.min(dataLen, 16);
                    dataLen -= len;
                    if (len < 16) continue;
                    byte[] data = new byte[16];
                    System.arraycopy(datay, index * 16, data, 0, 16);
                    SleepRecord2 sleepRecord = SleepRecord2.fromBytes(data);
                    if (sleepRecord != null) {
                        Log.d("rd65", "解析出睡眠数据: " + sleepRecord.toString());
                        Logger.writeLog("解析出睡眠数据: " + sleepRecord.toString(), 3);
                        // 将数据写进数据库
                        SourceSleepTable.insertSourceSleep(sleepRecord);

                        // 加入上传队列
                        sleepUploadTask.addTimestamp(sleepRecord.getTimeMili());

                        // 更新睡眠标志为需要上传
                        DaySummaryHelper.updateFlags(DateUtils.startOfDay(sleepRecord.getStartSecs().trim()), false, true);
                    }
                    index++;
                } // end a segment of sport data/
            }

            // Unlike sport, the sleep upload timer is restarted even when the block has no last
            // packet, as long as the user matches.
            Log.d("rd65", "接收到一个数据包");
            Logger.writeLog("接收到一个数据包", 3);

            //这里是原始数据定时上传任务
            sleepUploadTask.schedule();
        }
    }

    /**
     * Collects the days touched by incoming records and uploads them once no new record has
     * arrived for delayMs. It is an inner class, so every instance belongs to this BleManager and
     * uses its handler.
     */
    class UploadScheduler implements Runnable {
        private int type;

        private HashSet<Long> timestamps = new HashSet<Long>();

        private long delayMs;

        public UploadScheduler(int type, long delayMs) {
            this.type = type;
            this.delayMs = delayMs;
        }

        public void addTimestamp(long timestamp) {
            // Timestamps are reduced to the start of their day before being added to the set, so
            // two records on the same day leave a single entry.
            timestamps.add(DateUtils.startOfDayMillis(timestamp));
        }

        public void schedule() {
            // Remove-then-post means each call pushes the run back by delayMs, so a burst of
            // blocks triggers one upload.
            handler.removeCallbacks(this);
            handler.postDelayed(this, delayMs);
        }

        @Override
        public void run() {
            // Starts the upload for this type, passes the collected days, and for type 0 also
            // uploads by id; the set is then cleared for the next burst.
            UploadService.startTypeUpload(type);

            UploadService.startSerializableUpload(type, timestamps);

            if (type == 0) {
                UploadService.uploadByIds(timestamps);
            }

            timestamps.clear();
        }
    }

    private UploadScheduler uploadTask = new UploadScheduler(0,
            5 * 1000);

    /**
     * Sleep uploads use the subclass, so each sleep upload first runs today's sleep analysis.
     */
    private UploadScheduler sleepUploadTask = new EndTransferScheduler(this, 1, 5 * 1000);

    /**
     * Fires 15 s after startBatteryTimeout unless cancelled, and only sets auto-reconnect from
     * whether address slot 1 holds an address.
     */
    private Runnable batteryTimeout = new Runnable() {

        @Override
        public void run() {
            log("等待电池信息超时，断开连接");
            String strAddress = AppSettings.getInstance().getBluetoothAddress(1);
            if (strAddress.equals("")) {
                bandProxy.setAutoReconnect(false);
            } else {
                bandProxy.setAutoReconnect(true);
            }
        }
    };

    /**
     * Posted by the band's onConnected when an address is saved; it runs the full start-up
     * sequence in startGsTransfer.
     */
    private Runnable gsDataCheck = new Runnable() {

        @Override
        public void run() {
            startGsTransfer();
        }
    };

    /**
     * Posted instead of gsDataCheck when no address is saved, so an unbound band only gets the
     * data-end request and the battery timer.
     */
    private Runnable connectTimeout = new Runnable() {

        @Override
        public void run() {
            getDeviceSender().requestDataEnd();
            startBatteryTimeout();
        }
    };

    /**
     * deviceInfoRequest and deviceInfoRetry do the same work, but as separate instances the
     * saved-address and no-address paths can each be cancelled; device disconnect cancels both.
     */
    private Runnable deviceInfoRequest = new Runnable() {
        @Override
        public void run() {
            Log.d("liu", "请求设备信息");
            getDeviceSender().requestDeviceInfo();
            startDeviceInfoTimeout();
        }
    };

    private Runnable deviceInfoRetry = new Runnable() {
        @Override
        public void run() {
            getDeviceSender().requestDeviceInfo();
            startDeviceInfoTimeout();
        }
    };

    /**
     * Fires 15 s after startDeviceInfoTimeout unless cancelled, and sets auto-reconnect from
     * whether address slot 3 holds an address.
     */
    private Runnable deviceInfoTimeout = new Runnable() {
        @Override
        public void run() {
            log("等待称的设备信息");

            String strAddress = AppSettings.getInstance().getBluetoothAddress(3);
            if (strAddress.equals("")) {
                deviceProxy.setAutoReconnect(false);
            } else {
                deviceProxy.setAutoReconnect(true);
            }
        }
    };

    /**
     * Only the connect and disconnect events do anything; the other callbacks are empty.
     */
    private BleConnectionManager.ProxyListener bandCallback = new BleConnectionManager.ProxyListener() {

        @Override
        public void onTimeout(BleConnectionManager proxy) {

        }

        @Override
        public void onWriteDone(BleConnectionManager app, boolean result) {
        }

        @Override
        public void onDataReceived(BleConnectionManager proxy, byte[] datas) {
        }

        @Override
        public void onDisconnected(BleConnectionManager proxy) {
            Log.d("liu", "手环断开调用");
            // On disconnect, queued type-1 commands are dropped, and every pending band start-up
            // task and the battery timer are cancelled so none fire against a dead link.
            commandChannel.clearByType(1);
            handler.removeCallbacks(gsEnableTask);
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(gsDataCheck);
            cancelBatteryTimeout();
        }

        @Override
        public void onConnecting(BleConnectionManager proxy) {

        }

        @Override
        public void onConnected(BleConnectionManager proxy) {
            Log.d("liu", "手环连上调用");

            // Picks the start-up path from the saved address and waits sendDelay ms first, e.g.
            // 6000 ms after two earlier request timeouts.
            String strAddress = AppSettings.getInstance().getBluetoothAddress(1);
            if (StringUtils.isEmpty(strAddress)) {
                handler.removeCallbacks(connectTimeout);
                handler.postDelayed(connectTimeout, getSendDelay());
            } else {
                handler.removeCallbacks(gsDataCheck);
                handler.postDelayed(gsDataCheck, getSendDelay());
            }

        }

        @Override
        public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice device) {
        }

    };

    private BleConnectionManager.ProxyListener deviceCallback = new BleConnectionManager.ProxyListener() {

        @Override
        public void onTimeout(BleConnectionManager proxy) {
        }

        @Override
        public void onWriteDone(BleConnectionManager proxy, boolean result) {
        }

        @Override
        public void onDataReceived(BleConnectionManager proxy, byte[] datas) {
        }

        @Override
        public void onDisconnected(BleConnectionManager proxy) {
            Log.d("liu", "蓝牙称断开回调");
            // 蓝牙秤断开回调
            commandChannel.clearByType(3);

            handler.removeCallbacks(deviceInfoRequest);
            handler.removeCallbacks(deviceInfoRetry);
        }

        @Override
        public void onConnecting(BleConnectionManager proxy) {
        }

        @Override
        public void onConnected(BleConnectionManager proxy) {

            Log.d("liu", "蓝牙称连上回调");
            // Both branches request device info after sendDelay ms; they differ only in which
            // runnable is used, so each can be cancelled on its own.
            String strAddress = AppSettings.getInstance().getBluetoothAddress(3);

            if (StringUtils.isEmpty(strAddress)) {
                handler.removeCallbacks(deviceInfoRequest);
                handler.postDelayed(deviceInfoRequest, getSendDelay());
            } else {
                handler.removeCallbacks(deviceInfoRetry);
                handler.postDelayed(deviceInfoRetry, getSendDelay());
            }
        }

        @Override
        public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice device) {
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_APP_DID_ENTER_BACKGROUND_1MIN")
                    || action.equals(Intent.ACTION_SCREEN_OFF)) {
                log("进入后台或灭屏了");
                log("灭屏或关闭后台，关段设备的gesensor数据传输");
                scheduleGsEnable(false);
            } else if (action.equals("ACTION_APP_DID_ENTER_FORGROUND")) {
                log("进入前台了");
                log(" 进入前台，开启gesensor数据传输");
                scheduleGsEnable(true);
            }
        }
    };

    /**
     * Does nothing unless the band is connected. It then queues, in order, the data-end request,
     * time sync, pair password 0 (sent as six '0' characters) and user info. The transfer is
     * enabled only when the app is on top with the screen on.
     */
    private void startGsTransfer() {
        if (bandProxy.isConnected()) {
            getDeviceSender().requestDataEnd();
            startBatteryTimeout();
            getDeviceSender().sendTimeSync(new DateTimePacket());
            // 同步密码
            getDeviceSender().sendPairPassword(0);
            getDeviceSender().sendUserInfo();
            if (NotificationHelper.getInstance().isTopActivity("com.cymetro.wankasportwristlet")) {
                if (NotificationHelper.getInstance().isScreenOn()) {
                    log("当前app处于前台，并且屏幕打开，允许gesensor数据传输");
                    getDeviceSender().setGsEnabled(true);
                } else {
                    log("当前app处于前台，但是屏幕熄灭，不允许gesensor数据传输");
                }
            } else {
                log("当前app处于后台，不允许gesensor数据传输");
            }
        }
    }

    private void sendFamilyInfo() {
        int type;
        int unit;
        // A current non-visitor member gives type 0 and unit 2; no member or a visitor gives type
        // 1 and unit 0.
        if (MemberStore.getCurrentMember() != null
                && !MemberStore.getCurrentMember().isVisitor()) {
            type = 0;
            unit = 2;
        } else {
            type = 1;
            unit = 0;
        }
        GoalPacket goalPacket = new GoalPacket(unit, type, FamilyHelper.getCurrentFamily().getUid(), 0);
        getDeviceSender().sendFamilyInfo(goalPacket);
        Log.d("liu", "type=" + type + ",familyid=" + FamilyHelper.getCurrentFamily().getUid());
    }

    private void sendDefaultUser() {
        ArrayList<SendUserInfo> list = new ArrayList<>();
        // Sends a one-element user list holding the default member, via the singleton's sender.
        list.add(MemberStore.getDefaultMember().toMemberPacket());
        getInstance().getDeviceSender().sendUserList(list);
    }

    /**
     * Each method wraps a payload in a Data command and queues it on commandChannel. Notification
     * commands use enqueueFirst so they jump ahead of queued work. Methods that set sub-type 3 get
     * their acks and failures handled in the sub-type 3 branches.
     */
    public class DeviceSender {

        /**
         * 绑定——更新用户信息功能
         */
        public void sendUserInfo() {
            try {

                UserInfo u = App.getInstance().getUserInfo();
                if (u != null) {
                    // With no birth date, 90 is used, which the age formula below treats as 1900 +
                    // 90; a date like "Y-MM-DD" gives Y - 1900, and years from 1900+128 on wrap
                    // negative in the byte cast.
                    byte birthYear = 90;
                    if (!TextUtils.isEmpty(u.getBirthDate())) {
                        Log.e("liu", "u.getBirthDate()=" + u.getBirthDate());
                        String[] ss = u.getBirthDate().split("-");
                        birthYear = (byte) (Integer.parseInt(ss[0]) - 1900);
                    }
                    int curyear = Calendar.getInstance().get(Calendar.YEAR);
                    int age = Math.abs(curyear - birthYear - 1900);
                    // A zero weight or height is replaced with 50 or 170 and written back into the
                    // shared UserInfo.
                    if (u.getWeight() == 0) {
                        u.setWeight(50);
                    }
                    if (u.getHeight() == 0) {
                        u.setHeight(170);
                    }

                    // Height and weight are cast to byte, so values above 127 keep only their low
                    // 8 bits; height 170 is sent as 0xAA, which Java holds as -86.
                    CounterPacket p = new CounterPacket(
                            u.getUserId(),
                            (byte) u.getGender(),
                            (byte) age,
                            (byte) u.getHeight(),
                            (byte) ((int) u.getWeight()));

                    byte[] payload = p.toBytes();
                    log("用户信息 payload:" + Arrays.toString(payload));
                    Data data = Data.create(
                            (short) 2,
                            (short) 102, payload);
                    // The destination is the user id, so device replies for this user carry an
                    // address that handleSportData and handleSleepData can match.
                    data.setDestAddress(u.getUserId());
                    commandChannel.enqueue(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 发送短信通知信息
         */
        public void sendSmsNotify(CommandPacket op) {
            // Does nothing when no channel exists yet; otherwise the message goes to the front of
            // the queue.
            if (commandChannel != null) {
                byte[] payload = op.toBytes();
                log("发送短信通知信息 ，payload:" + Arrays.toString(payload));
                Data data = Data.create((short) 2,
                        (short) 115, payload);

                commandChannel.enqueueFirst(data);
            }
        }

        /**
         * 发送邮件通知信息
         */
        public void sendMailNotify(CommandPacket op) {
            byte[] payload = op.toBytes();
            Log.d("rd96", "发送邮件通知信息：：payload：：" + Arrays.toString(payload));
            Data data = Data.create((short) 2,
                    (short) 115, payload);
            commandChannel.enqueueFirst(data);
        }

        /**
         * 将闹钟设置包发送给手环
         */
        public void sendAlarms(List<TriplePacket> listAlarm) {
            if (listAlarm == null || listAlarm.size() == 0) {
                return;
            }
            // Fixed-size alarm packets are placed back to back, e.g. three alarms need 3 ×
            // TriplePacket.getLength() bytes in list order.
            byte[] payload = new byte[TriplePacket.getLength() * listAlarm.size()];
            log("发送闹钟设置信息,共" + listAlarm.size() + "组闹钟");
            for (int i = 0; i < listAlarm.size(); i++) {
                byte[] temp = listAlarm.get(i).toBytes();
                System.arraycopy(temp, 0, payload, TriplePacket.getLength() * i,
                        TriplePacket.getLength());
            }
            log("发送闹钟设置信息,payload : " + Arrays.toString(payload));
            Data data = Data.create((short) 2,
                    (short) 105, payload);
            commandChannel.enqueue(data);
        }

        /**
         * 发送来电通知指令
         */
        public void sendIncomingCall(CommandPacket op) {
            byte[] payload = op.toBytes();
            if (commandChannel != null) {
                log("向设备发送来电通知信息,payload:" + Arrays.toString(payload));
                Data data = Data.create((short) 2,
                        (short) 115, payload);

                commandChannel.enqueueFirst(data);
            }
        }

        /**
         * 发送手环空闲提醒
         */

        public void sendIdleReminder(RemindCommand op) {
            byte[] payload = op.toBytes();
            log("向设备发送空闲提醒,payload:" + Arrays.toString(payload));
            // Data type 108, whose ack sends ACTION_SETTING_SUCCESS with type 108.
            Data data = Data.create((short) 2,
                    (short) 108, payload);

            commandChannel.enqueue(data);
        }


        /**
         * 发送手环配置提醒
         */
        public void sendDeviceConfig(ReminderPacket op) {
            byte[] payload = op.toBytes();
            Log.d("发送设备配置信息,payload:", Arrays.toString(payload));
            // sendDeviceConfig and sendDeviceSetting both send data type 103, so acks for either
            // one look the same in handleReply.
            Data data = Data.create((short) 2,
                    (short) 103, payload);

            commandChannel.enqueue(data);
        }

        /**
         * 发送手环配置
         */
        public void sendDeviceSetting(CompactReminderPacket op) {
            byte[] payload = op.toBytes();
            Log.d("发送设备配置信息,payload:", Arrays.toString(payload));
            Data data = Data.create((short) 2,
                    (short) 103, payload);

            commandChannel.enqueue(data);
        }

        /**
         * 发送时间同步
         */
        public void sendTimeSync(DateTimePacket op) {
            byte[] payload = op.toBytes();
            log("向设备发送时间同步信息,payload:" + Arrays.toString(payload));
            // Type 104 with the default sub-type; sendTimeSyncRetry instead uses type 103 with
            // sub-type 3 so its ack reaches the sub-type 3 branch.
            Data data = Data.create((short) 2,
                    (short) 104, payload);
            commandChannel.enqueue(data);
        }

        public void sendUserList(List<SendUserInfo> data) {
            // Null sends nothing, but an empty list still sends a zero-length payload. The
            // "enable" extra carries the family update count N, which may differ from data.size().
            if (data != null) {
                // One fixed-length slot per user, in list order; a list of three users needs 3 ×
                // packetLength bytes.
                byte[] payload = new byte[data.size() * SendUserInfo.packetLength()];
                for (int i = 0; i < data.size(); i++) {
                    Log.d("liu", "发送给秤的用户信息：" + data.get(i).toString());
                    byte[] temp = data.get(i).toBytes();
                    System.arraycopy(temp, 0, payload, SendUserInfo.packetLength() * i, SendUserInfo.packetLength());
                }
                Data data1 = Data.create((short) 2, (short) 102, payload);
                data1.getExtras().put("enable", new IntBytes(FamilyHelper.getCurrentFamily().getUpdateN()).getBytes());
                // Sub-type 3 routes this command's ack to case 102 of handleReply and its failure
                // to case 102 of handleTimeout, which may resend the list.
                data1.setSubTypeFromInt(3);
                commandChannel.enqueue(data1);
            }
        }

        public void sendFamilyInfo(GoalPacket packet) {
            Data data = Data.create((short) 2,
                    (short) 104, packet.toBytes());
            // Its sub-type 3 ack starts the time-sync retry and pairing broadcasts in handleReply.
            data.setSubTypeFromInt(3);
            commandChannel.enqueue(data);
        }

        /**
         * 重新发送时间同步
         *
         * @param op 时间同步包
         */
        public void sendTimeSyncRetry(DateTimePacket op) {
            byte[] payload = op.toBytes();
            log("向设备发送时间同步信息,payload:" + Arrays.toString(payload));
            Data data = Data.create((short) 2,
                    (short) 103, payload);

            data.setSubTypeFromInt(3);
            commandChannel.enqueue(data);
        }

        public void requestDeviceInfo() {
            // The reply arrives as a sub-type 3 data-type 2 block; callers start the 15 s
            // device-info timer right after queueing this.
            Data data = Data.create((short) 4, (short) 2, new byte[0]);
            data.setSubTypeFromInt(3);
            commandChannel.enqueue(data);
        }

        public void requestFamilyUsers() {
            // The device answers with a type 102 block, which replaces the stored member list.
            Data data = Data.create((short) 4,
                    (short) 102, new byte[0]);
            data.setSubTypeFromInt(3);
            commandChannel.enqueue(data);
        }


        public void sendPairPassword(int pwd) {
            byte[] goalArray = toDigitBytes(pwd);
            // The password goes in as six ASCII digits; sendUnbindPassword builds the same packet
            // with first byte 1 instead of 3.
            VariablePacket pp = new VariablePacket((byte) 3, (byte) 6, goalArray, (byte) 1);
            byte[] payload = pp.toBytes();
            Data data = Data.create(
                    (short) 2,
                    (short) 110,
                    payload);
            commandChannel.enqueue(data);
        }

        public void requestUnbind() {
            Data data = Data.create(
                    (short) 2,
                    (short) 113, new byte[0]);
            commandChannel.enqueue(data);
        }

        public void sendUnbindPassword(int pwd) {
            byte[] goalArray = toDigitBytes(pwd);
            VariablePacket pp = new VariablePacket((byte) 1, (byte) 6, goalArray, (byte) 1);
            byte[] payload = pp.toBytes();
            Data data = Data.create(
                    (short) 2,
                    (short) 110,
                    payload);
            commandChannel.enqueue(data);
        }

        /**
         * Each byte is '0' (48) plus one decimal digit, high to low: 123456 gives "123456", 42
         * gives "000042"; from 1,000,000 up the first byte passes '9', e.g. 1234567 gives 48 + 12.
         */
        private byte[] toDigitBytes(int goal) {
            return new byte[]{
                    (byte) (48 + goal / 100000),
                    (byte) (48 + goal % 100000 / 10000),
                    (byte) (48 + goal % 10000 / 1000),
                    (byte) (48 + goal % 1000 / 100),
                    (byte) (48 + goal % 100 / 10),
                    (byte) (48 + goal % 10),
            };
        }

        /**
         * 使能或关闭设备的gesensor数据传输
         *
         * @param enable true为使能，false为关闭
         */
        public void setGsEnabled(boolean enable) {
            Data data = Data.create((short) 2,
                    (short) 112, new byte[0]);
            // The payload is empty; the on/off flag travels only in the "enable" extra, and the
            // command is retried by handleTimeout while the app is on top.
            data.getExtras().put("enable", enable);
            commandChannel.enqueue(data);
        }

        public void requestDataEnd() {
            // No sub-type is set here; callers follow it with startBatteryTimeout, and the
            // data-type 3 ack cancels that timer.
            Data data = Data.create((short) 4, (short) 3, new byte[0]);
            commandChannel.enqueue(data);
        }

    }
}
