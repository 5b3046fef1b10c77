package com.cymetro.wankasportwristlet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's receiver shadow, with each delivery finishing its own pending result, as on a phone. Robolectric sets
 * an ordered broadcast's pending result when it is sent and delivers it later; a plain broadcast delivered to the
 * same receiver meanwhile set and finished its own in its place, and the ordered one then finished that one again
 * ("Broadcast already finished"). Here a delivery that ends gives the receiver back the one still waiting.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverDeliveries extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;
    /** The pending results set and not yet delivered, the latest first. */
    private final Deque<BroadcastReceiver.PendingResult> waiting = new ArrayDeque<>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        if (result != null) {
            waiting.push(result);
        } else {
            waiting.remove(real.getPendingResult()); // a sticky intent's, delivered
        }
        reflector(Receiver.class, real).setPendingResult(result);
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult delivered = real.getPendingResult();
        super.onReceive(context, intent, abort);
        waiting.remove(delivered);
        reflector(Receiver.class, real).setPendingResult(waiting.peek());
    }

    @ForType(BroadcastReceiver.class)
    interface Receiver {
        @Direct
        void setPendingResult(BroadcastReceiver.PendingResult result);
    }
}
