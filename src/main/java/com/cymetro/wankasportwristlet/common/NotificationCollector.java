/*
 * Notification listener that forwards posted notifications from a fixed set of packages to the
 * wristband as numbered alerts. Each posted notification triggers a fresh device lookup and an
 * early return when the region or version is empty. Otherwise a code is chosen by region string
 * and, for one region, by firmware version, using the same tables as NncMService. This path
 * neither checks the notification-type setting nor skips this app's own package. sendNotice builds
 * the packet, which is sent only after a connection check, and removed notifications are ignored.
 */
package com.cymetro.wankasportwristlet.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;

/**
 * Forwards notifications of known apps to the connected wristband.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationCollector extends NotificationListenerService {


    @Override
    public void onCreate() {
        // Adds nothing beyond the superclass.
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the superclass binder lets the system bind the listener.
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkgName = sbn.getPackageName();
        // The lookup and forwarding run only when the package name is non-null.
        if (pkgName != null) {
            Log.d("notif", "NotificationListenerService---监听到的包名:" + pkgName);
            Log.d("notif", "isConnectOk:" + BleConnectionManager.getProxy(1).isConnected());
            // Fetched again for each notification; nothing is cached between calls.
            DeviceInfo devK1mini = App.getInstance().getUpgradeInfo().findDevEntity("K1MINI");
            if (devK1mini == null) {
                Log.d("notif", "NotificationCollector  devK1mini == null");
            } else {
                // Both region and version must be non-empty before the version is parsed.
                if (devK1mini.getRegion().equals("") || devK1mini.getNowDeviceVersion().equals("")) {
                    return;
                }
                String versionLog = devK1mini.getRegion();
                Log.d("notif", "versionLog :" +versionLog);
                // The version is parsed here, so a non-numeric value throws NumberFormatException
                // before any code is sent.
                Log.d("notif", "NotificationCollector当前链接的手环devNumberMsb版本为:--" + Double.valueOf(devK1mini.getNowDeviceVersion()));
                // A region string that matches no case forwards nothing.
                switch (versionLog) {
                    case "newtcl":
                        // Example: version "1.7" parses to 1.7, which meets the threshold, so a
                        // mail package sends 9, while "1.69" would send 11.
                        if (Double.valueOf(devK1mini.getNowDeviceVersion()) >= 1.7) {
                            // The suffix test comes first, so every package ending in "mail" gets
                            // the mail code.
                            if (pkgName.endsWith("mail")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(9);
                                }
                            } else if ("com.corp21cn.mail189".equals(pkgName)) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(9);
                                }
                            } else if ("com.google.android.gm".equals(pkgName)) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(9);
                                }
                            } else if (pkgName.equals("com.instagram.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(4);
                                }
                            } else if (pkgName.equals("com.twitter.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(3);
                                }
                            } else if (pkgName.equals("com.facebook.katana")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(2);
                                }
                            } else if (pkgName.equals("com.snapchat.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(5);
                                }
                            } else if (pkgName.equals("com.skype.raider")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(7);
                                }
                            } else if (pkgName.equals("com.viber.voip")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(6);
                                }
                            } else if (pkgName.equals("com.whatsapp")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(8);
                                }
                            }
                        } else {

                            // Below 1.7, mail moves to 11, the apps shift up by one or two, and
                            // two extra packages take codes 7 and 2.
                            if (pkgName.endsWith("mail")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(11);
                                }
                            } else if ("com.corp21cn.mail189".equals(pkgName)) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(11);
                                }
                            } else if ("com.google.android.gm".equals(pkgName)) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(11);
                                }
                            } else if (pkgName.equals("com.instagram.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(5);
                                }
                            } else if (pkgName.equals("com.twitter.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(4);
                                }
                            } else if (pkgName.equals("com.facebook.katana")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(3);
                                }
                            } else if (pkgName.equals("com.snapchat.android")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(6);
                                }
                            } else if (pkgName.equals("com.skype.raider")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(9);
                                }
                            } else if (pkgName.equals("com.viber.voip")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(8);
                                }
                            } else if (pkgName.equals("com.whatsapp")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(10);
                                }
                            } else if (pkgName.equals("com.sina.weibo")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(7);
                                }
                            } else if (pkgName.equals("com.tencent.mm")) {
                                if (BleConnectionManager.getProxy(1).isConnected()) {
                                    sendNotice(2);
                                }
                            }
                        }
                        break;
                    // This region ignores the firmware version, and two region-specific packages
                    // take the codes 7 and 2.
                    case "newtcl-Russia":
                        if (pkgName.endsWith("mail")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if ("com.corp21cn.mail189".equals(pkgName)) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if ("com.google.android.gm".equals(pkgName)) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if (pkgName.equals("com.instagram.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(5);
                            }
                        } else if (pkgName.equals("com.twitter.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(4);
                            }
                        } else if (pkgName.equals("org.telegram.messenger")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(7);
                            }
                        } else if (pkgName.equals("com.vkontakte.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(2);
                            }
                        } else if (pkgName.equals("com.facebook.katana")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(3);
                            }
                        } else if (pkgName.equals("com.snapchat.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(6);
                            }
                        } else if (pkgName.equals("com.skype.raider")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(9);
                            }
                        } else if (pkgName.equals("com.viber.voip")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(8);
                            }
                        } else if (pkgName.equals("com.whatsapp")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(10);
                            }
                        }
                        break;

                    // Both region strings share this table, which matches the below-1.7 table
                    // above.
                    case "newtcl-Turkish":
                    case "newtcl-Alcatel":
                        if (pkgName.endsWith("mail")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if ("com.corp21cn.mail189".equals(pkgName)) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if ("com.google.android.gm".equals(pkgName)) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(11);
                            }
                        } else if (pkgName.equals("com.instagram.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(5);
                            }
                        } else if (pkgName.equals("com.twitter.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(4);
                            }
                        } else if (pkgName.equals("com.facebook.katana")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(3);
                            }
                        } else if (pkgName.equals("com.snapchat.android")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(6);
                            }
                        } else if (pkgName.equals("com.skype.raider")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(9);
                            }
                        } else if (pkgName.equals("com.viber.voip")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(8);
                            }
                        } else if (pkgName.equals("com.whatsapp")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(10);
                            }
                        } else if (pkgName.equals("com.sina.weibo")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(7);
                            }
                        } else if (pkgName.equals("com.tencent.mm")) {
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                sendNotice(2);
                            }
                        }
                        break;
                }

            }

        }
    }

    private void sendNotice(int notcce) {
        Log.d("tvl_devuser", "NotificationListenerService---开始发送");
        // The packet carries only the code plus two empty strings.
        CommandPacket packet = new CommandPacket(notcce, "", "");
        BleManager.getInstance().getDeviceSender().sendSmsNotify(packet);
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

}
