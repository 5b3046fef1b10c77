package com.cymetro.wankasportwristlet.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cymetro.wankasportwristlet.App;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An SMS or a ringing call reaches the app's receivers, which tell the band when it is connected. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventReceiversTest {

    private static String receiverOf(String action) {
        List<ResolveInfo> found = App.getInstance().getPackageManager()
                .queryBroadcastReceivers(new Intent(action).setPackage(App.getInstance().getPackageName()), 0);
        assertEquals(action, 1, found.size());
        return found.get(0).activityInfo.name;
    }

    @Test
    public void smsAndCallBroadcastsReachTheirReceivers() {
        assertEquals(SmsReceiver.class.getName(), receiverOf("android.provider.Telephony.SMS_RECEIVED"));
        assertEquals(PhoneStateReceiver.class.getName(), receiverOf(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // an SMS schedules the band's heartbeat a second later on the main handler
        shadowOf(Looper.getMainLooper()).idle();
        new SmsReceiver().onReceive(App.getInstance(), new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertEquals(SystemClock.uptimeMillis() + 1000, next.toMillis());
        // no band connected: the heartbeat and a ringing call send nothing and break nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf((TelephonyManager) App.getInstance().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        new PhoneStateReceiver().onReceive(App.getInstance(),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13800138000"));
    }
}
