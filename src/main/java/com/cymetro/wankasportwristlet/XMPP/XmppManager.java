/*
 * Sends packets over the connection held by XmppConnectionHolder, each on a new thread. Calling
 * connect before a send creates a LoadingDialog and arms a pending flag. The first RequestPacket
 * or CustomIQ sent while logged in uses up that flag, tags the dialog with its namespace and asks
 * the inherited handler to show it. When not logged in, nothing is sent and a toast message is
 * posted if a dialog exists. The send helpers only build a RequestPacket for sendPacket.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.content.Context;
import android.util.Log;

import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.iq.CustomIQ;

import org.jivesoftware.smack.packet.Packet;

/**
 * Holds the loading dialog and a one-shot pending flag shared by all packets sent through
 * sendPacket.
 */
public class XmppManager extends DialogController {
    /**
     * Set by connect and cleared by takeConnectPending, so one connect call shows the dialog for
     * at most one packet.
     */
    private boolean connectPending = false;
    private static XmppManager instance;

    /**
     * The constructor is public, so an instance made with new keeps its own dialog and flag, apart
     * from the getInstance singleton.
     */
    public XmppManager() {
    }

    public XmppManager connect(Context context) {
        return connect(context, false);
    }

    /**
     * Returns this, so a call such as getInstance().connect(context).sendLogin(...) arms the
     * dialog for that send. Each call replaces the previous dialog.
     */
    public XmppManager connect(Context context, boolean keepDialog) {
        dialog = new LoadingDialog(context);
        dialog.setKeepShowing(keepDialog);
        connectPending = true;
        return this;
    }

    /**
     * Synchronized so two sending threads cannot both see the flag set; only the first clears it
     * and shows the dialog.
     */
    private synchronized boolean takeConnectPending() {
        if (dialog != null && connectPending) {
            connectPending = false;
            return true;
        }
        return false;
    }

    public static synchronized XmppManager getInstance() {
        if (instance == null) {
            instance = new XmppManager();
        }
        return instance;
    }


    /**
     * true only means the packet was built and its thread started. The send runs later on that
     * thread, and its failures do not change this result.
     */
    public boolean sendLogin(String user, int authType, String pwd, String type) {
        boolean success = true;
        try {
            sendPacket(new RequestPacket(user, authType, App.getLoginUserId(), type));
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public void sendLogout() {
        try {
            sendPacket(new RequestPacket(5));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFullRequest(String ExerciseExpenditure, String avgHeartRate, String endDate,
                                String exckal, String extime, String peakHeartRate,
                                String protype, String remCheckPoint, String remdur, String sporttype,
                                String userId, String week) {
        try {
            sendPacket(new RequestPacket(ExerciseExpenditure, avgHeartRate, endDate, exckal, extime, peakHeartRate, protype,
                    remCheckPoint, remdur, sporttype, userId, week));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRequest(String stepCount, String sleepUpCount, String bedTime) {
        try {
            sendPacket(new RequestPacket(stepCount, sleepUpCount, bedTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void sendPacket(final Packet packet) {
        System.out.println("sendIQPacket>>>>>>>>>>>>>>>>>");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked on the sending thread when it runs, not when sendPacket was called.
                if (XmppConnectionHolder.getInstance().isLoggedIn()) {
                    if (packet instanceof RequestPacket) {
                        if (takeConnectPending()) {
                            String msg = ((RequestPacket) packet).getXmlns();
                            dialog.setTag(msg);
                            if (handler != null) {
                                handler.sendEmptyMessage(msgShowDialog);
                            }
                        }
                    } else if (packet instanceof CustomIQ) {
                        if (takeConnectPending()) {
                            String msg = ((CustomIQ) packet).getXmlns();
                            dialog.setTag(msg);
                            if (handler != null) {
                                handler.sendEmptyMessage(msgShowDialog);
                            }
                        }
                    }
                    try {
                        XmppConnectionHolder.getInstance().getConnection().sendPacket(packet);
                    } catch (Exception e) {
                        // Any send error, including a connection cleared after the isLoggedIn
                        // check, only hides the dialog; the packet is not retried.
                        hideDialog();
                    }
                } else {
                    System.out.println("还未登录，不能发送数据包");
                    Log.e("mira", "还未登录，不能发送数据包");
                    // msgToast is sent only when a dialog exists.
                    if (handler != null && dialog != null) {
                        handler.sendEmptyMessage(msgToast);
                    }
                }
            }
        }).start();
    }
}
