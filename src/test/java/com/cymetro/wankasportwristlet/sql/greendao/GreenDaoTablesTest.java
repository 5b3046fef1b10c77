/*
 * Writes one row to each greenDAO table through the session from DeliverDatabase. Each row is read
 * back through a new DaoMaster session on the same database, and every instance field except id is
 * compared by reflection. The second session keeps the readback from returning the writer's cached
 * objects. A second test shows that the day-summary table keeps one row per user and day.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import static org.junit.Assert.assertEquals;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.dao.AbstractDao;

/** The greenDAO tables of deliverMS.db as DeliverDatabase creates them. */
@RunWith(RobolectricTestRunner.class)
public class GreenDaoTablesTest {

    @Before
    public void setUp() {
        // Runs before each test, so the tables start from what DeliverDatabase creates.
        Phone.newProcess();
    }

    @Test
    public void everyTableReadsBackEachColumnThroughAFreshSession() throws Exception {
        DaoSession writer = DeliverDatabase.getDaoSession();
        // Fixed instants make the Date columns compare exactly after the round trip.
        Date day = new Date(1700000000000L);
        Date later = new Date(1700000123000L);
        // Each pair links the DAO a session getter returns to an entity of the class stored there.
        // The names of getter and entity need not match.
        Object[][] rows = {
                {writer.getGpsPointDao(), new GpsPoint2(null, "s1", 2, 31.23, 121.47, 8.5, 3.25, day)},
                {writer.getGpsDaySummaryDao(), new GpsDaySummary(null, "42", day, 5230, 250000, 2400, true)},
                {writer.getDaySummaryDao(), new DaySummary(null, "42", day, 2800, 160000, 1800, 4000, 1800, 16200, 10800, 1, true, false)},
                {writer.getFamilyDao(), new GroupInfo(null, "42", 7, "Home", "42", 3, day, "hello", "ico.png", later)},
                {writer.getFamilyMemberMapDao(), new GpsPoint(null, "42", 1, 9, 7, day, "Ann", 61.5f, 58.0f, true)},
                {writer.getNormalMemberDao(), new UserProfile(null, "42", 9, "ico9.png", "1990-05-01", 165f, 58.5f, 1, "sign")},
        };
        // The unchecked cast lets one loop insert every entity type through its own DAO.
        for (Object[] row : rows) {
            ((AbstractDao<Object, ?>) row[0]).insertOrReplace(row[1]);
        }

        // A new session has no cached entities, so loadAll has to build each object from the
        // table's columns.
        DaoSession reader = new DaoMaster(DeliverDatabase.getDb()).newSession();
        for (Object[] row : rows) {
            // The DAO is looked up by entity class, so a pairing above that sent an entity to the
            // wrong table would fail here.
            AbstractDao<?, ?> dao = reader.getDao(row[1].getClass());
            List<?> all = dao.loadAll();
            // The table name prefixes the failure message so a broken table can be named.
            assertEquals(dao.getTablename(), 1, all.size());
            assertSameColumns(dao.getTablename(), row[1], all.get(0));
        }
    }

    @Test
    public void aDaySummaryIsOneRowPerUserAndDay() {
        DaySummaryDao dao = DeliverDatabase.getDaoSession().getDaySummaryDao();
        Date day = new Date(1700000000000L);
        dao.insertOrReplace(new DaySummary(null, "42", day, 1, 1, 1, 1, 1, 1, 1, 1, true, true));
        // Same user and same day as the row before, so insertOrReplace replaces it instead of
        // adding one. The other user's row is kept apart.
        dao.insertOrReplace(new DaySummary(null, "42", day, 2, 2, 2, 2, 2, 2, 2, 2, false, false));
        dao.insertOrReplace(new DaySummary(null, "43", day, 3, 3, 3, 3, 3, 3, 3, 3, false, false));
        assertEquals(2, dao.count());
        DaySummary kept = dao.queryBuilder().where(DaySummaryDao.Properties.UserId.eq("42")).unique();
        // The surviving row for user 42 is the second one written, with all values at 2.
        assertEquals(Integer.valueOf(2), kept.getDistance());
    }

    private static void assertSameColumns(String table, Object expected, Object actual) throws Exception {
        for (Field f : expected.getClass().getDeclaredFields()) {
            // Static fields and id are skipped. Every other declared field must be equal after the
            // round trip, and Date fields are compared by their millisecond value.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("id")) {
                continue;
            }
            f.setAccessible(true);
            assertEquals(table + "." + f.getName(), f.get(expected), f.get(actual));
        }
    }
}
