/*
 * Feeds a synthetic night of 5-minute band samples into the source sleep table, runs SleepAnalyzer
 * on the morning's date and reads the staged night back from the sleep info table. storeNight sets
 * each sample's values from its hour alone. The expected stage starts, the totals and the
 * three-hour minimum can therefore be checked against exact clock times.
 */
package com.cymetro.wankasportwristlet.util.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band's raw 5-minute samples of a night turned into sleep stages in sleepinfo. */
@RunWith(RobolectricTestRunner.class)
public class SleepAnalyzerTest {

    @Before
    public void setUp() {
        Phone.newProcess();
    }

    /**
     * 21:00-22:00 and from the given end on walking; 22:00-00:00 and 03:00-end lying still (light);
     * 00:00-03:00 stiller still with a steady wrist (deep). One sample every 5 minutes up to 07:00.
     */
    private static void storeNight(int endHour) {
        Calendar t = Calendar.getInstance();
        t.setTime(DateUtils.parseDate("2024-03-14 21:00:00", "yyyy-MM-dd HH:mm:ss"));
        // Loops while still on the 14th or before 07:00 on the 15th, so the last sample is 06:55
        // and a night holds 120 samples.
        while (t.get(Calendar.DAY_OF_MONTH) == 14 || t.get(Calendar.HOUR_OF_DAY) < 7) {
            int h = t.get(Calendar.HOUR_OF_DAY);
            // The h < 12 bound keeps 22:00 and 23:00 asleep whatever endHour is; endHour 0 makes
            // every morning hour awake.
            boolean awake = h >= 21 && h < 22 || h >= endHour && h < 12;
            // Only hours 0 to 2 can be deep, since the evening hours are 21 and above.
            boolean deep = h < 3 && !awake;
            SleepRecord2 r = new SleepRecord2();
            r.setTimeMili(t.getTimeInMillis());
            r.setStartSecs(DateUtils.formatDateTime(t.getTime()));
            r.setStepsTotalNum(awake ? 100 : 0);
            r.setSlopeTotalNum(awake ? 20 : deep ? 0 : 5);       // motion
            r.setSlopeOnceMaxNum(awake ? 20 : deep ? 0 : 5);     // noise
            r.setNoMotionTotalNum(awake ? 5 : deep ? 18 : 17);   // score
            r.setXAxisSameAvgData(awake ? 50 : deep ? 0 : 3);    // "heart rate"
            r.setXAxisSameTotalNum(10);                          // duration
            SourceSleepTable.insertSourceSleep(r);
            t.add(Calendar.MINUTE, 5);
        }
    }

    @Test
    public void aNightIsStagedIntoLightDeepLightFromFallingAsleepToGettingUp() {
        storeNight(6);
        SleepAnalyzer.getInstance().analyzeDate("2024-03-15");

        SleepRecord night = SleepInfoTable.getDaySleep((byte) 24, (byte) 3, (byte) 15);
        List<SleepInfo> items = night.getItems();
        // Each stage begins 20 minutes after its samples change (22:00, 00:00, 03:00), while
        // getting up is marked at 06:00 itself.
        String[] starts = {"2024-03-14 22:00:00", "2024-03-14 22:20:00", "2024-03-15 00:20:00",
                "2024-03-15 03:20:00", "2024-03-15 06:00:00"};
        int[] types = {0, 2, 3, 2, 4}; // fell asleep, light, deep, light, got up
        assertEquals(starts.length, items.size());
        for (int i = 0; i < starts.length; i++) {
            assertEquals(starts[i], items.get(i).getTimestamp());
            assertEquals(starts[i], types[i], items.get(i).getSleepType());
        }
        // Asleep from 22:00 to 06:00 is eight hours, and the deep stage from 00:20 to 03:20 is
        // exactly three.
        assertEquals(8 * 3600, night.getTotalSleepTime());
        assertEquals(3 * 3600, night.getDeepSleepTime());
        assertEquals(0, night.getAwakeTime());
        // The analysis also announces new data by a broadcast, which Robolectric's shadow
        // application records.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_SPORT_DATA_CHANGED".equals(i.getAction())));
    }

    @Test
    public void lessThanThreeHoursOfSleepStoresNoNight() {
        storeNight(0); // asleep 22:00-00:00 only
        SleepAnalyzer.getInstance().analyzeDate("2024-03-15");
        // With only two hours asleep the day's record is still returned, but it holds no items.
        assertEquals(0, SleepInfoTable.getDaySleep((byte) 24, (byte) 3, (byte) 15).getItems().size());
    }
}
