/*
 * Checks the query rules of the hand-written tables: workout sections, hourly step totals, sleep
 * rows and scale readings. Each test writes rows through a DAO's own save or insert call, then
 * reads them back through the DAO's day, user or upload-flag queries. A fresh Phone process runs
 * before each test, and `me` holds the login id as it stands after that reset.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-written tables' queries and the parameters they filter on. */
@RunWith(RobolectricTestRunner.class)
public class SqlTablesTest {
    /**
     * The login id the rows below are saved under and that the DAOs filter on.
     */
    private String me;

    @Before
    public void setUp() {
        Phone.newProcess();
        me = App.getLoginUserId();
    }

    @Test
    public void workoutsAreFoundByEndDayUserAndGpsTypeAndLeaveTheUploadListWhenFlagged() {
        SportSectionDao.save(new SportSection(me, "a", "2024-03-15 07:00:00", "2024-03-15 07:40:00", 1, 9, 0, 100, 60, ""));
        SportSectionDao.save(new SportSection(me, "b", "2024-03-14 23:50:00", "2024-03-15 00:10:00", 3, 9, 0, 100, 60, ""));
        SportSectionDao.save(new SportSection(me, "c", "2024-03-15 08:00:00", "2024-03-15 09:00:00", 4, 9, 0, 100, 60, ""));
        SportSectionDao.save(new SportSection("other", "d", "2024-03-15 08:00:00", "2024-03-15 09:00:00", 1, 9, 0, 100, 60, ""));
        SportSectionDao.save(new SportSection(me, "e", "2024-03-16 08:00:00", "2024-03-16 09:00:00", 2, 9, 0, 100, 60, ""));

        // The month argument is zero-based like Calendar, so 2 means March.
        List<SportSection> day = SportSectionDao.findByDate(2024, 2, 15); // Calendar month: March
        assertEquals(2, day.size()); // a and b (ends that day); not c (type 4), d (other user), e
        // Three of the five saved sections count as unsent here, and flagging "a" must take
        // exactly one of them off the list.
        assertEquals(3, SportSectionDao.listUnuploaded(-1).size());

        // The return value is the number of rows changed, so an unknown id would give 0.
        assertEquals(1, SportSectionDao.updateUploadFlag("a", true));
        assertEquals(2, SportSectionDao.listUnuploaded(-1).size());
    }

    @Test
    public void aDayOfRunningStepTotalsLosesItsResetsAndRepeatsAndFlagsTheDaySummary() {
        // 15 March: a leading 0 and a repeated 100 are dropped; steps become 100 and 150
        int[][] steady = {{8, 0}, {9, 100}, {10, 100}, {11, 250}};
        // 16 March: the count fell back from 300 to 50 (the band was reset), so 100 and 300 go
        int[][] reset = {{8, 100}, {9, 300}, {10, 50}, {11, 80}};
        // Storing the 15th and then the 16th fills two separate days of hourly rows that share one
        // table.
        store(15, steady);
        store(16, reset);

        DaySportData d15 = SportInfoDao.summaryForDate((byte) 24, (byte) 3, (byte) 15);
        // The 15th keeps the 9:00 and 11:00 rows, with steps of 100 and 150 for a total of 250.
        // The first kept hour, 9, becomes the start hour.
        assertEquals(250, d15.getTotalSteps());
        assertEquals(2, d15.getSportInfoList().size());
        assertEquals(9, d15.getStartHour());
        DaySportData d16 = SportInfoDao.summaryForDate((byte) 24, (byte) 3, (byte) 16);
        // After the fall from 300 to 50, only the 10:00 and 11:00 rows stay, and the total is the
        // last running count, 80.
        assertEquals(80, d16.getTotalSteps());
        assertEquals(10, d16.getStartHour());
        assertEquals(4, SportInfoDao.listUnuploaded(-1).size()); // of the 8 rows stored, 4 remain
        // Storing rows for the 16th has to mark that day's summary as needing a sport update.
        assertTrue(DaySummaryHelper.getSummary(DateUtils.parseDate("2024-03-16", "yyyy-MM-dd")).getNeedUpdateSport());
        // an empty day is a summary with no steps, not an error
        assertEquals(0, SportInfoDao.summaryForDate((byte) 24, (byte) 3, (byte) 17).getTotalSteps());
    }

    @Test
    public void aSleepDayRunsFromFourPmBeforeToFourPmAndSavingAgainUpdatesTheRow() throws Exception {
        // The night of the 15th runs from 16:00 on the 14th to 16:00 on the 15th, with both ends
        // included. 15:59 on the 14th and 16:01 on the 15th fall outside it.
        String[] times = {"2024-03-14 15:59:00", "2024-03-14 16:00:00", "2024-03-15 03:00:00",
                "2024-03-15 16:00:00", "2024-03-15 16:01:00"};
        for (String t : times) {
            SleepInfoTable.saveSleepInfo(sleep(t, 2), me);
        }
        // Timestamp and user form the key, so saving 03:00 again with type 3 replaces that row and
        // reports 1.
        assertEquals(1, SleepInfoTable.saveSleepInfo(sleep("2024-03-15 03:00:00", 3), me)); // one row updated
        List<SleepInfo> night = SleepInfoTable.getDaySleep((byte) 24, (byte) 3, (byte) 15).getItems();
        assertEquals(3, night.size());
        assertEquals("2024-03-14 16:00:00", night.get(0).getTimestamp());
        assertEquals(3, night.get(1).getSleepType());
        assertEquals("2024-03-15 16:00:00", night.get(2).getTimestamp());
        // Every row here was built with an uploadTime, and none of them is listed as unsent.
        assertEquals(0, SleepInfoTable.getUnuploadedSleepInfo(-1).size()); // rows from the server are uploaded
    }

    @Test
    public void aReadingWaitingForItsOwnerIsGivenToOneCandidateAndTheOtherCopiesGo() {
        // One second past the start of today, so the readings count as today's.
        long t = DateUtils.today().getTime() + 1000;
        // A reading the scale could not place is stored flagged, once for each candidate owner.
        // Here the two copies at time t are for owner 7 of type 0 and owner 3 of type 1.
        WeightDao.insertIfAbsent(reading(t, 0, 7, 1)); // the scale could not tell: a copy per candidate
        WeightDao.insertIfAbsent(reading(t, 1, 3, 1));
        WeightDao.insertIfAbsent(reading(t + 60000, 1, 3, 1));
        // The two copies at t and the reading a minute later count as two readings, because copies
        // share a time.
        assertEquals(2, WeightDao.countFlaggedDays()); // readings, not copies
        assertEquals(2, WeightDao.findFlaggedRecords(t, 58.4).size());
        assertTrue(WeightDao.findTodayRecords(1, 3).isEmpty()); // a waiting reading is nobody's yet

        // Committing the reading to owner 3 of type 1 clears its flag and deletes the copy held
        // for owner 7.
        BodyFatRecord given = WeightDao.commitRecord(t, 58.4, 1, 3);
        assertEquals(0, given.getFlag());
        assertEquals(3, given.getOwner());
        assertTrue(WeightDao.findFlaggedRecords(t, 58.4).isEmpty());
        assertTrue(WeightDao.findTodayRecords(0, 7).isEmpty());
        assertEquals(1, WeightDao.findTodayRecords(1, 3).size());
        assertEquals(1, WeightDao.findUnuploaded().size());
        // A reading with the same time and owner as a committed one is refused, and insertIfAbsent
        // returns false.
        assertFalse(WeightDao.insertIfAbsent(reading(t, 1, 3, 0))); // the same weigh-in again
        // Only the still-flagged reading at t + 60000 falls before the cutoff and is removed. The
        // committed reading at t stays.
        WeightDao.deleteBefore(t + 120000); // waiting readings expire, given ones stay
        assertEquals(0, WeightDao.countFlaggedDays());
        assertEquals(1, WeightDao.findTodayRecords(1, 3).size());
    }

    private static BodyFatRecord reading(long time, int ownerType, int owner, int flag) {
        // The owner is the fourth argument and the owner type the fifth. Time and flag are the
        // last arguments but one and the last.
        return new BodyFatRecord(0, 30, 0, owner, ownerType, 58.4, 30.1, 50, 2.5, 40, 6, 1300, 22, time, 0, flag);
    }

    private static void store(int day, int[][] hourSteps) {
        for (int[] hs : hourSteps) {
            SportRecord r = new SportRecord();
            // Each row carries only a timestamp on the hour and the running step count.
            r.setTimestamp(String.format("2024-03-%02d %02d:00:00", day, hs[0]));
            r.setSteps(hs[1]);
            SportInfoDao.insert(r);
        }
    }

    private static SleepInfo sleep(String time, int type) throws Exception {
        // The uploadTime of 5 is set on every sleep row, which is why none of them counts as
        // unsent later.
        return new SleepInfo(new JSONObject().put("startTime", time).put("type", type).put("uploadTime", 5L));
    }
}
