/*
 * Android service that holds the app's XMPP connection. It registers IQ providers, builds a TCP
 * connection from the AppConfig host and port, logs in on a dedicated thread, and keeps the
 * session alive with a repeating alarm that triggers a ping. Each new connection is stored in the
 * connection field and also in XmppConnectionHolder, so other code sees the same object. Login
 * failures, ping timeouts and connectivity broadcasts all go to handleConnectionError, which keeps
 * the session, gives up, or schedules another login three seconds later. Progress is announced as
 * ACTION_LOGIN_MESSAGE broadcasts carrying a numeric code, and connectionState holds 0, 1 or 2.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.XMPP.iq.ActivityInviteIQ;
import com.cymetro.wankasportwristlet.XMPP.iq.GroupInfoIQ;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.XMPP.listener.MessagePacketListener;
import com.cymetro.wankasportwristlet.XMPP.listener.XmppConnectionListener;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.PointRemindActivity;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.NotificationHelper;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppConnectionService extends Service
{
    /**
     * Set to the running service in onCreate; other code can reach the service through this static
     * field.
     */
    public static XmppConnectionService instance;

    /**
     * Action of the keepalive alarm broadcast. PingReceiver is registered for this action and also
     * compares against the same literal, so the two strings must stay equal.
     */
    private Intent pingIntent = new Intent(
            "com.lvtech.sportwristlet.XMPP.ping");
    /**
     * Built once in onCreate. logout cancels the alarm through this same PendingIntent, and that
     * cancel matches only because it is the object passed to setRepeating.
     */
    private PendingIntent alarmPendingIntent;
    private AlarmManager alarmManager;
    private PingReceiver pingReceiver = new PingReceiver();

    private ActionBroadcastReceiver pointsReceiver;

    private XmppConnectionHolder xmppManager;

    /**
     * Host and port are read once, when the service object is constructed, and createConnection
     * reuses them for every connection this instance builds.
     */
    private String server = AppConfig.getHost();
    private XMPPConnection connection = null;
    public final int port = AppConfig.getXmppPort();

    private MessagePacketListener packetListener = new MessagePacketListener();
    private XmppConnectionListener connectionListener = new XmppConnectionListener(this);

    private ConnectivityReceiver connectivityReceiver;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    /**
     * Initialized when the service is constructed, so it exists before any client can bind.
     */
    private Binder binder = new LocalBinder();


    /**
     * Bound to the looper of the thread that constructs the service, which for a Service is the
     * main thread. Delayed reconnects and the sendLogout call run on it, and logout clears all of
     * its pending callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Lets components in the same process that bind to the service call it directly through
     * getService.
     */
    public class LocalBinder extends Binder
    {

        public XmppConnectionService getService()
        {
            return XmppConnectionService.this;
        }
    }

    @Override
    public void onCreate()
    {
        System.out.println("onCreate");
        super.onCreate();
        instance = this;
        // Providers are registered before any connection exists, so stanzas parsed during the
        // first login already find their parsers.
        registerProviders();
        xmppManager = XmppConnectionHolder.getInstance();
        // getConnection2 creates the first connection, and createConnection already stores it in
        // the holder; this call sets the same object again.
        xmppManager.setConnection(getConnection2());
        connectivityReceiver = new ConnectivityReceiver(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 123 with FLAG_UPDATE_CURRENT identifies the keepalive PendingIntent; the
        // same object both starts and cancels the alarm.
        alarmPendingIntent = PendingIntent.getBroadcast(this, 123, pingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(pingReceiver, new IntentFilter(pingIntent.getAction()));

        // Called only to create the XmppManager singleton; the returned instance is discarded.
        XmppManager.getInstance();
        registerPointsReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("xmpp", "onStartCommand");
        // Returns the default Service result, so the system may recreate the service after killing
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Log.i("xmpp", "onDestroy");
        super.onDestroy();
        // disconnect has already cleared the connection, so logout here mainly cancels the alarm
        // and pending handler work and stops a running login thread.
        disconnect();
        connectivityReceiver.release();
        unregisterPointsReceiver();
        unregisterReceiver(pingReceiver);
        logout();
    }

    private class PingReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.lvtech.sportwristlet.XMPP.ping"))
            {
                sendPing();
            }
        }
    }

    /**
     * Static nested class that holds the service explicitly. It registers itself in the
     * constructor, and release unregisters it and drops the service reference.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver
    {

        XmppConnectionService service;

        public ConnectivityReceiver(XmppConnectionService service)
        {
            this.service = service;
            service.registerReceiver(this, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public void release()
        {
            service.unregisterReceiver(this);
            service = null;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION))
            {
                LogHelper.printIntent(intent);

                // Every connectivity change, whether the network came up or went down, goes to
                // handleConnectionError while an account is logged in. That method decides from
                // the current state whether to reconnect.
                if (App.isAccountLoggedIn())
                {
                    service.handleConnectionError(new Exception("net change"));
                }
                else
                {
                    LogHelper.wXmpp("网络改变；未登录帐号，不重连");
                }

            }
        }
    }

    /**
     * Reports only whether an active network exists and is connected, not whether the XMPP server
     * can be reached.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public synchronized void disconnect()
    {
        if (connection != null)
        {
            // An unavailable presence is sent before closing, so the server sees the user go
            // offline.
            final Presence presence = new Presence(Presence.Type.unavailable);

            // Removed right away, on the calling thread, so MessagePacketListener gets no further
            // incoming packets from this connection.
            connection.removePacketListener(packetListener);
            // The network I/O runs off the calling thread because Android forbids socket work on
            // the main thread. The connection is nulled here, so the next getConnection2
            // builds a fresh one.
            final XMPPConnection conn = connection;
            connection = null;
            new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {
                        conn.sendPacket(presence);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // disconnect is attempted only while the connection is still open; if the
                        // presence send failed because the socket had already closed, this step is
                        // skipped.
                        if (conn.isConnected())
                        {
                            try
                            {
                                conn.disconnect();
                            }
                            catch (SmackException.NotConnectedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                };
            }.start();

        }

    }

    /**
     * Creates a connection lazily when the field is null; otherwise it returns the existing one,
     * connected or not. Being synchronized with disconnect and createConnection, the null check
     * and the creation cannot interleave with them.
     */
    public synchronized XMPPConnection getConnection2()
    {
        if (connection == null)
        {
            createConnection();
        }
        System.out.println("ASmack" + SmackConfiguration.getVersion() + ":"
                + "getConnection()：连接：" + connection.isConnected() + "；登录："
                + connection.isAuthenticated());
        return connection;
    }

    /**
     * Always replaces the field with a new, unconnected XMPPTCPConnection and returns true. It
     * does not close the previous connection, so callers disconnect first when that is needed.
     */
    public synchronized boolean createConnection()
    {

        System.out.println(" >>>>>>>>>>>>>>> new Xmppconnection");
        Log.d("liu", "username1111=" + AppSettings.getInstance().getLoginUserName()
                + "   password111= " + "******");
        LogHelper.p("服务器：", server, port);
        Log.e("liu：", "SERVER=" + server + "PORT=" + port);

        // 1.创建连接
        ConnectionConfiguration configuration = new ConnectionConfiguration(
                server, port);
        // Smack's automatic reconnection is off; reconnects come only from handleConnectionError
        // scheduling doLogin.
        configuration.setReconnectionAllowed(false);
        // SecurityMode.enabled uses TLS when the server offers it but still connects without it.
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        configuration.setSendPresence(true);
        configuration.setDebuggerEnabled(true);
        configuration.setRosterLoadedAtLogin(true);

        // The anonymous subclass only adds console tracing around connect, login and sendPacket;
        // each override hands the call to the superclass unchanged.
        connection = new XMPPTCPConnection(configuration)
        {
            @Override
            public void connect() throws IOException, SmackException, XMPPException {
                System.out.println(Thread.currentThread().getName() + "连接》》》");
                super.connect();
                System.out.println("《《《连接");
            }

            @Override
            public synchronized void login(String username, String password, String resource) throws IOException, SmackException,
                    XMPPException {
                System.out.println(Thread.currentThread().getName() + "登录》》》");
                super.login(username, password, resource);
                System.out.println("《《《登录");
            }

            @Override
            public void sendPacket(Packet packet) throws SmackException.NotConnectedException {
                System.out.println(Thread.currentThread().getName() + "发包》》》");
                super.sendPacket(packet);
                System.out.println("《《《发包");
            }
        };
        //存储connection对象
        XmppConnectionHolder holder = XmppConnectionHolder.getInstance();
        // Every new connection is published to the holder, so code that reads XmppConnectionHolder
        // follows each replacement.
        holder.setConnection(connection);

        return true;
    }

    // 注册provider实例
    private void registerProviders()
    {
        // Registrations go into Smack's process-wide ProviderManager, keyed by element name and
        // namespace, so they also apply to connections created later.
        ProviderManager.addIQProvider("query", "com.lvtech.group",
                new GroupActivityProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.roster",
                new TypeOnlyProvider());
        ProviderManager.addIQProvider("response", "com.lvtech.regist",
                new DefaultIQProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.groupuser",
                new TypeParsingProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.location",
                new LocationUpdateProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.vcard",
                new LoginIQProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.share",
                new SharedTextProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.sharecomment",
                new ResponseNoopProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.userinfo",
                new ModifyPersonalDataProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.broadcast",
                new IgnoringProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.rank",
                new RankTypeProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.mood",
                new StatusProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.sleep",
                new PlainTypeProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.exercise",
                new TypeCodeProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.groupSlogan",
                new BasicResponseProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.sharecomment.del",
                new ResponseTypeProvider());
        ProviderManager.addIQProvider("query", GroupInfoIQ.groupNamespace,
                new GroupInfoIQ());
        ProviderManager.addIQProvider("query", "com.lvtech.exLogInfo",
                new ExLogInfoIQProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.sleepInfo",
                new TypeValueProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.goal",
                new ConfigTextProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.pbuser",
                new NullResultProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.logs",
                new LoggingResponseProvider());
        // Registers the standard urn:xmpp:ping element, so ping stanzas are parsed by
        // PingProvider.
        ProviderManager.addIQProvider("ping", "urn:xmpp:ping",
                new PingProvider());
        ProviderManager.addIQProvider("query", "com.lvtech.userservice",
                new UserServiceIQ());
        ProviderManager.addIQProvider("query", "com.lvtech.activityrecommend",
                new ActivityInviteIQ());
    }

    /**
     * 状态
     */
    private int connectionState = 0;

    /**
     * Non-null while a login runs; doLogin starts nothing while it is set. Both the thread's
     * finally block and logout reset it.
     */
    private Thread loginThread;

    /**
     * The code goes in the what extra. Codes sent here are -3 from onConnecting, 502 when there is
     * no network, 401 after a not-authorized SASL failure, -47 on the other error paths that have
     * a network, and 502401 when an error arrives while the session is still logged in.
     */
    private void broadcastLoginState(int what)
    {
        Intent intent = new Intent("ACTION_LOGIN_MESSAGE");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void onConnecting()
    {
        // State 1 marks a login in progress.
        connectionState = 1;
        broadcastLoginState(-3);
    }

    /**
     * Sets state 2, then posts XmppManager's sendLogout to the main-thread handler instead of
     * calling it on the login thread.
     */
    private void requestPersonalData()
    {
        connectionState = 2;

        Log.d("liu", "XMPPIQUtils.getInstance().getVcard();");
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                Log.d("liu", "请求了一次个人数据");
                XmppManager.getInstance().sendLogout();
            }
        });
    }

    private void registerPointsReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_POINTS_REWARD_NOTIFICATION");
        // rewardHandler expects msg.what to be the action's hashCode and msg.obj to hold JSON
        // text.
        pointsReceiver = new ActionBroadcastReceiver(rewardHandler);
        registerReceiver(pointsReceiver, filter);
    }

    private void unregisterPointsReceiver()
    {
        unregisterReceiver(pointsReceiver);
    }


    /**
     * This field initializer runs when the service is constructed on the main thread, so the
     * handler uses the main looper and may start activities.
     */
    Handler rewardHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            // msg.what is compared with the action string's hashCode. String.hashCode depends only
            // on the characters, so the value is the same on every run.
            if (msg.what == "ACTION_POINTS_REWARD_NOTIFICATION".hashCode())
            {
                try
                {
                    // Example body: {"totalPoints":120,"addPoint":5}. A missing key throws
                    // JSONException, and the catch skips starting any activity.
                    JSONObject json = new JSONObject(msg.obj.toString());
                    int totalPoints = json.getInt("totalPoints");
                    int addPoint = json.getInt("addPoint");

                    // In the foreground the reward is shown through MainActivity with the
                    // START_POINTS_REWARD_ACTIVITY extra. In the background PointRemindActivity is
                    // started unless it is already on top, so a second reward does not stack
                    // another copy.
                    if(NotificationHelper.getInstance().isAppInForeground())
                    {
                        Intent messageIntent = new Intent(getApplicationContext(), MainActivity.class);
                        messageIntent.putExtra("totalPoints", totalPoints);
                        messageIntent.putExtra("addPoint", addPoint);
                        messageIntent.putExtra("START_POINTS_REWARD_ACTIVITY", "START_POINTS_REWARD_ACTIVITY");
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                        // non-activity context such as a service.
                        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(messageIntent);
                    }
                    else if (!NotificationHelper.getInstance().isTopActivity("com.cymetro.wankasportwristlet.activity.PointRemindActivity"))
                    {
                        Intent messageIntent = new Intent(getApplicationContext(), PointRemindActivity.class);
                        messageIntent.putExtra("totalPoints", totalPoints);
                        messageIntent.putExtra("addPoint", addPoint);
                        messageIntent.putExtra("START_POINTS_REWARD_ACTIVITY", "START_POINTS_REWARD_ACTIVITY");
                        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(messageIntent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            super.handleMessage(msg);


        }
    };


    /**
     * 发送消息并更改消息发送状态
     */
    public void sendMessage(ChatMessage msg, String userName)
    {

        // Send state 0 marks the message as not sent and 2 as sent. Each failure path returns before
        // the send state reaches 2.
        if (!isNetworkAvailable(this))
        {
            msg.setSendState(0);
            return;
        }

        // Login is checked on the holder's connection, which createConnection keeps identical to
        // this service's field.
        if (!XmppConnectionHolder.getInstance().isLoggedIn())
        {
            msg.setSendState(0);
            return;
        }

        try
        {
            Message m = buildChatMessage(msg, userName);

            Log.d("rd65", m == null ? "null" : m.toXML().toString());
            if (m != null)
                XmppConnectionHolder.getInstance().getConnection().sendPacket(m);
        }
        catch (SmackException.NotConnectedException e)
        {
            e.printStackTrace();
            msg.setSendState(0);
            return;
        }
        msg.setSendState(2);

    }


    public Message buildChatMessage(ChatMessage msg, String userName)
    {
        Message m = null;
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("type", 40);
            obj.put("nickName", App.getInstance().getUserInfo().getNick());
            obj.put("content", msg.getContent());
            obj.put("groupId", userName);
            obj.put("icon", msg.getIcon());
            obj.put("destType", msg.getDestType());
            // Called on the class, so the empty default namespace applies to every Message created
            // from now on, not only this one.
            Message.setDefaultXmlns("");
            m = new Message();
            m.setType(Message.Type.chat);
            m.setBody(obj.toString());
            Log.d("rd65", m.getXmlns());
            m.setTo(userName + "@gpchat." + AppConfig.getHost());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return m;
    }



    /**
     * If the session is still logged in and the network is up, it keeps the session (state 2) and
     * reports 502401. Otherwise the state drops to 0. With no network it only reports 502. A
     * not-authorized SASL failure clears data and stops. Any other error with saved credentials
     * and a logged-in account retries doLogin after 3000 ms on the handler.
     */
    public void handleConnectionError(Exception e)
    {

        if (isLoggedIn() && isNetworkAvailable(this))
        {
            connectionState = 2;

            broadcastLoginState(502401);

            LogHelper.wXmpp(e.getMessage() + "目前仍是登录状态，不重连");
        }
        else
        {
            connectionState = 0;

            if (isNetworkAvailable(this))
            {

                // The XMPP error details are only logged; they do not change which branch follows.
                if (e instanceof XMPPException.XMPPErrorException)
                {
                    XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();

                    if (error != null)
                    {
                        Log.e("rd72", error.getCondition() + ">>" + error.getType());
                    }

                }

                if (e instanceof SASLErrorException)
                {
                    // not-authorized means the saved credentials were rejected, and retrying would
                    // fail again. So the ordered LOG_OUT_CLEAR_DATA broadcast and
                    // ACTION_MODIFY_PASSWORD are sent, and no retry is scheduled.
                    if (NAUTHORIZED.equals(((SASLErrorException) e).getSASLFailure().getSASLErrorString()))
                    {
                        sendOrderedBroadcast(new Intent("LOG_OUT_CLEAR_DATA"), null);
                        sendBroadcast(new Intent("ACTION_MODIFY_PASSWORD"));
                        LogHelper.wXmpp("用户名/密码错误，不重连");
                        broadcastLoginState(401);
                        return;
                    }
                }

                broadcastLoginState(-47);

                final String username = AppSettings.getInstance().getLoginUserName();
                final String password = AppSettings.getInstance().getLoginPassword();

                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && App.isAccountLoggedIn())
                {
                    LogHelper.wXmpp("重连");
                    // The retry is delayed, so repeated failures come back at most every 3
                    // seconds; doLogin ignores it if a login thread is still running.
                    handler.postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            doLogin(username, password);
                        }
                    }, 3000);
                }
                else
                {

                    LogHelper.wXmpp("未登录玩咖帐号/未保存用户名密码，不重连；" + username + "<>"
                            + (TextUtils.isEmpty(password) ? "" : "******"));
                }

            }
            else
            {
                LogHelper.wXmpp("网络连接不可用，不重连");
                broadcastLoginState(502);
            }
        }

    }

    /**
     * Entry point for callers. Without a network it only broadcasts 502; otherwise doLogin starts
     * the background login unless one is already running.
     */
    public void login(String username1, String password1)
    {

        if (!isNetworkAvailable(this))
        {
            broadcastLoginState(502);
            return;
        }
        else
        {
            doLogin(username1, password1);
        }

    }

    /**
     * Runs the whole connect-and-login sequence on a new thread, because Smack's connect and login
     * block on network I/O. Any exception in the sequence goes to handleConnectionError.
     */
    private void doLogin(final String username1, final String password1)
    {
        if (loginThread == null)
        {
            Log.d("liu", "username=" + username1 + "   password= " + "******");
            loginThread = new Thread("Login Thread")
            {
                public void run()
                {
                    super.run();
                    try
                    {
                        // State 1 and the -3 broadcast are issued before any network work starts.
                        onConnecting();

                        // An open connection is closed and replaced first, so connect() always starts
                        // from a new one: the old one's reader could still end the next stream.
                        if (getConnection2().isConnected())
                            try {
                                connection.disconnect();
                                createConnection();
                            }catch (Exception e){
                                e.printStackTrace();
                        }

                        connection.connect();
                        // The connection listener is added to each connection, since each login
                        // may use a freshly created one.
                        connection.addConnectionListener(connectionListener);

                        // 不同包类型的过滤器（注册监听器时未使用）
                        @SuppressWarnings("rawtypes")
                        PacketTypeFilter rosterFilter = new PacketTypeFilter(
                                RosterPacket.class);
                        PacketTypeFilter iqFilter = new PacketTypeFilter(IQ.class);
                        PacketTypeFilter msgFilter = new PacketTypeFilter(
                                Message.class);
                        PacketTypeFilter prensenceFilter = new PacketTypeFilter(
                                Presence.class);
                        PacketTypeFilter authFilter = new PacketTypeFilter(
                                SASLMechanism.AuthMechanism.class);
                        PacketTypeFilter responseFilter = new PacketTypeFilter(
                                SASLMechanism.Response.class);

                        OrFilter orfilter = new OrFilter(rosterFilter, iqFilter);
                        orfilter.addFilter(msgFilter);
                        orfilter.addFilter(prensenceFilter);
                        orfilter.addFilter(authFilter);
                        orfilter.addFilter(responseFilter);

                        // A null filter hands every incoming packet to MessagePacketListener.
                        connection.addPacketListener(packetListener, null);
                        // Manual mode leaves incoming subscription requests for the app to answer,
                        // instead of Smack accepting or rejecting them.
                        connection.getRoster().setSubscriptionMode(
                                Roster.SubscriptionMode.manual);

                        // Login is skipped when the connection is already authenticated.
                        if (!connection.isAuthenticated())
                        {// 2.登录

                            // The TCL build logs in with a JSON user name holding the given user
                            // name under email and the versionLog marker TCL.
                            if (App.isTclVersion())
                                {
                                    JSONObject obj = new JSONObject();
                                    obj.put("email", username1);
                                    obj.put("versionLog", "TCL");
                                    connection.login(obj.toString(), password1, "SportWirstlet");
                                }
                                else
                                {
                                    connection.login(username1, password1, "SportWirstlet");
                                }


                        }
                        // User id 10000 gets an extra onDefaultUserLogin call before the normal
                        // onXmppLogin.
                        if (AppSettings.getInstance().getLoginUserId().equals("10000"))
                        {
                            App.getInstance().onDefaultUserLogin();
                        }

                        App.getInstance().onXmppLogin();

                        requestPersonalData();
                        // Keepalive: each tick sends a ping (PingReceiver); logout cancels it.
                        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + PING_INTERVAL, PING_INTERVAL,
                                alarmPendingIntent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("liu", e.toString());
                        handleConnectionError(e);
                    }
                    finally
                    {
                        // The thread clears loginThread only while the field still points to this
                        // thread, so a newer login started after logout reset the field is not
                        // erased.
                        synchronized (XmppConnectionService.this)
                        {
                            if (loginThread == this)
                            {
                                loginThread = null;
                            }
                        }
                    }
                }

                ;

            };
            loginThread.start();
        }

    }

    /**
     * Compared against the SASL failure's error string in handleConnectionError.
     */
    private static final String NAUTHORIZED = "not-authorized";

    /**
     * Time between two keepalive pings while logged in.
     */
    private static final long PING_INTERVAL = 5 * 60 * 1000;


    /**
     * Runs on its own thread because the send and the blocking wait must stay off the main thread,
     * where PingReceiver's onReceive is called.
     */
    private void sendPing()
    {
        Thread ping = new Thread("Ping Thread")
        {
            @Override
            public void run()
            {
                PacketCollector collector = null;
                try
                {
                    Ping p = new Ping(connection.getServiceName());
                    // The collector is created before sending, so a reply that arrives at once is
                    // still caught by its packet ID.
                    collector = connection
                            .createPacketCollector(new PacketIDFilter(p
                                    .getPacketID()));
                    connection.sendPacket(p);
                    // Waits at most 10000 ms. A null result is treated as a lost connection and
                    // passed to handleConnectionError, which reconnects only if the session is no
                    // longer logged in.
                    IQ result = (IQ) collector.nextResult(10000);
                    if (result == null)
                    {
                        handleConnectionError(new Exception("ping timeout"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    handleConnectionError(e);
                }
                finally
                {
                    if (collector != null)
                    {
                        // Cancelling removes the collector from the connection, so it stops
                        // queuing packets after this ping.
                        collector.cancel();
                    }
                }
            }
        };
        ping.start();
    }

    /**
     * Checks this service's own connection field; it is true only when the connection exists, is
     * connected and is authenticated.
     */
    public boolean isLoggedIn()
    {
        return (connection != null && connection.isConnected() && connection
                .isAuthenticated());
    }

    /**
     * 0 after failure or at start, 1 while connecting, 2 once logged in or when a session is kept
     * after an error.
     */
    public int getConnectionState()
    {
        return connectionState;
    }


    /**
     * Cancels pending reconnects and the keepalive alarm first, so nothing restarts the login
     * after this point. It then stops any login thread, closes the current connection off the main
     * thread and installs a fresh, unconnected one.
     */
    public void logout()
    {
        LogHelper.p("登出xmpp>>>>>");
        handler.removeCallbacksAndMessages(null);
        alarmManager.cancel(alarmPendingIntent);

        final XMPPConnection conn = getConnection2();
        final Thread oldLoginThread = loginThread;
        if (oldLoginThread != null)
        {
            synchronized (oldLoginThread)
            {
                try
                {
                    // interrupt plus a 50 ms join gives the login thread a short chance to finish.
                    // It is not waited on beyond that, and loginThread is cleared either way so
                    // the next doLogin can start.
                    oldLoginThread.interrupt();
                    oldLoginThread.join(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    loginThread = null;
                }

            }
        }

        if (conn.isConnected())
        {
            new Thread() {
                @Override
                public void run()
                {
                    try {
                        conn.disconnect();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // Leaves a new, unconnected connection in place, so getConnection2 and the holder no
        // longer hand out the closed one.
        createConnection();
    }

}
