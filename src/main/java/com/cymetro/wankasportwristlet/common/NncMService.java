/*
 * Accessibility service that turns notification events from a fixed set of app packages into
 * numbered alerts sent over Bluetooth to the wristband. For each event it looks up the stored
 * device record and stops early if the region or firmware version is empty or the
 * notification-type setting is 2. Otherwise it picks a code from a table chosen by region string
 * and, for one region, also by firmware version. sendNotice wraps the code in a CommandPacket and
 * passes it to the shared device sender, and every send first checks that connection proxy 1 is
 * connected. The static helper tells callers whether the user has enabled this service in system
 * settings.
 */
package com.cymetro.wankasportwristlet.common;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.util.AppSettings;

public class NncMService extends AccessibilityService {

    /**
     * Reassigned on each event from the app's upgrade info; it carries no state from one event to
     * the next.
     */
    private DeviceInfo device;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // The package name may be null, so the null check below guards every later string
        // comparison.
        CharSequence pkgName = accessibilityEvent.getPackageName();
        Log.d("nnc", "NncMService---监听到的包名:" + pkgName);
        Log.d("nnc", "NeedEmailListener:" + AppSettings.getInstance().needNotificationListener());
        Log.d("nnc", "isConnectOk:" + BleConnectionManager.getProxy(1).isConnected());
        // Events from this app's own package are ignored.
        if (pkgName != null && !pkgName.equals(this.getPackageName())) {
            device = App.getInstance().getUpgradeInfo().findDevEntity("K1MINI");
            if (device == null) {
                Log.d("nnc", "NncMService  devK1mini == null");
            } else {
                // Region and version must both be non-empty before any parsing happens; both
                // getters are dereferenced without a null check.
                if (device.getRegion().equals("") || device.getNowDeviceVersion().equals("")) {
                    return;
                }
                String versionLog = device.getRegion();
                // This flag only feeds the log message; the switch below reads versionLog
                // directly.
                boolean devNumberMsb = versionLog.equals("newtcl-Russia");
                Log.d("nnc", "NncMService当前链接的手环versionLog版本为:--" + (devNumberMsb ? "俄罗斯版本" : "欧洲版本"));
                // The version is parsed here, so a value that Double.valueOf cannot read throws
                // NumberFormatException before the type check runs and before anything is sent.
                Log.d("nnc", "NncMService当前链接的手环devNumberMsb版本为:--" + Double.valueOf(device.getNowDeviceVersion()));
                // Notification type 2 turns off forwarding along this path.
                if (AppSettings.getInstance().getNotificationType() == 2)
                    return;
                // Only events whose parcelable data is a Notification are forwarded; other
                // accessibility events stop here.
                if (accessibilityEvent.getParcelableData() instanceof Notification) {
                    // A region string that matches no case sends nothing.
                    switch (versionLog) {
                        case "newtcl":
                            // Firmware 1.7 or higher uses the shorter table, with mail at 9 and
                            // app codes from 2 to 8. Example: version "1.6" parses to 1.6, which
                            // is below 1.7, so a mail package sends 11 instead of 9.
                            if (Double.valueOf(device.getNowDeviceVersion()) >= 1.7) {
                                // The suffix test runs first, so any package ending in "mail"
                                // sends the mail code even if a later branch would also match it.
                                if (pkgName.toString().endsWith("mail")) {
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
                                // Below 1.7, mail moves to 11 and each app from the newer table
                                // shifts up by one or two. Two extra packages that the newer table
                                // lacks take codes 7 and 2.
                                if (pkgName.toString().endsWith("mail")) {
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
                        // This region ignores the firmware version and uses the below-1.7 codes,
                        // except that two region-specific packages take 7 and 2 in place of the
                        // two packages that hold those codes there.
                        case "newtcl-Russia":
                            if (pkgName.toString().endsWith("mail")) {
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
                        // Both region strings fall through to one table, which is identical to the
                        // below-1.7 table of the first region.
                        case "newtcl-Turkish":
                        case "newtcl-Alcatel":
                            if (pkgName.toString().endsWith("mail")) {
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
    }

    /**
     * Builds a packet from the code and two empty strings and hands it to the shared BleManager's
     * device sender; each caller has already checked the connection.
     */
    private void sendNotice(int notcce) {
        Log.d("tvl_devuser", "NncMService---开始发送");
        CommandPacket packet = new CommandPacket(notcce, "", "");
        BleManager.getInstance().getDeviceSender().sendSmsNotify(packet);
    }

    @Override
    public void onInterrupt() {
        // Only logs; interruption resets no state.
        Log.d("rd96", "onInterrupt!!!!!!!!!!!!!!!!!!!!!!");
    }


    /**
     * Returns true only when accessibility is switched on globally and this service's component
     * name appears in the list of enabled services.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        boolean flag = false;
        // The component name uses the form package/class, the same form the enabled-services
        // setting stores.
        String service = context.getPackageName() + "/" + "com.cymetro.wankasportwristlet.common.NncMService";
        int accessibilityEnabled = 0;
        try
        {
            // A missing setting leaves accessibilityEnabled at 0, so the method returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);

        } catch (Settings.SettingNotFoundException localSettingNotFoundException)
        {
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter;
        mStringColonSplitter =
                new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The setting holds a colon-separated list. Example:
                // "a.b/a.b.X:pkg/com.cymetro.wankasportwristlet.common.NncMService" splits into
                // two entries, and the second one matches when pkg is this app.
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String componentName = mStringColonSplitter.next();
                    // The comparison ignores case, and the loop stops at the first match.
                    if (componentName.equalsIgnoreCase(service)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }
}
