package com.cymetro.wankasportwristlet.bluetooth.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue rules under the three send layers: one in flight, order, removal by connect key and by link. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    /** The base queue as each layer uses it; this one only notes what it would send. */
    private static class Queue extends SendQueue {
        final List<Command> sent = new ArrayList<>();

        @Override
        protected void sendCommand(Command current) {
            sent.add(current);
        }

        void done() {
            setSendFinished(true);
            checkAndSendNext();
        }
    }

    @Test
    public void removalByKeyAndByLinkTakesOnlyWhatMatches() {
        Queue q = new Queue();
        Data bandTime = data(1, 104);
        Data reminder = data(1, 108);
        Data scaleTime = data(3, 103);
        Data scalePairing = data(3, 104);
        Data alarms = data(1, 105);
        Data notify = data(1, 115);
        q.enqueue(bandTime);
        for (Data d : Arrays.asList(reminder, scaleTime, scalePairing, alarms)) {
            q.enqueue(d);
        }
        assertEquals(Arrays.asList(bandTime), q.sent); // one in flight
        assertTrue(q.hasCommandType(104, 3));
        assertFalse(q.hasCommandType(104, 1)); // the one in flight is no longer queued

        q.removeConnect(108, 1);
        q.clearByType(3); // the scale went away
        q.enqueueFirst(notify);
        q.done();
        q.done();
        q.done();
        assertEquals(Arrays.asList(bandTime, notify, alarms), q.sent);
    }

    @Test
    public void clearingEverythingFreesTheQueue() {
        Queue q = new Queue();
        q.enqueue(data(1, 104));
        q.enqueue(data(1, 108));
        q.clearByType(10008);
        Data next = data(1, 105);
        q.enqueue(next);
        assertEquals(next, q.sent.get(1));
        assertEquals(2, q.sent.size());
    }

    private static Data data(int subType, int dataType) {
        Data d = Data.create((short) 2, (short) dataType, new byte[0]);
        d.setSubTypeFromInt(subType);
        return d;
    }
}
