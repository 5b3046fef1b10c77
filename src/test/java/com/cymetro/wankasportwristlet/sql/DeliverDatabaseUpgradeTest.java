/*
 * Builds a deliverMS.db by hand with the three version-26 tables and some rows, then lets
 * DeliverDatabase open it. The test checks that the file ends at the current schema version with
 * GPS points, workout sections and sleep rows readable through today's helpers. The old file must
 * be written and closed before getDb is first called, so that the open runs the upgrade path
 * instead of creating fresh tables.
 */
package com.cymetro.wankasportwristlet.sql;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.sql.greendao.DaoMaster;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint2;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a deliverMS.db left by an old version of the app (schema 26) brings it to the current one. */
@RunWith(RobolectricTestRunner.class)
public class DeliverDatabaseUpgradeTest {

    @Before
    public void setUp() {
        // Runs before the test, so that DeliverDatabase opens the file written below rather than
        // one it already holds.
        Phone.newProcess();
    }

    @Test
    public void version26PointsSectionsAndSleepAreCarriedIntoTheCurrentTables() throws Exception {
        // The file is created at the app's own database path, so DeliverDatabase finds it under
        // the name it uses.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("deliverMS.db"), null);
        old.execSQL("CREATE TABLE gpssportdata(sportId TEXT, latitude REAL, longitude REAL, altitude REAL, speed REAL, time TEXT)");
        // Two points of route s1, five seconds apart and stored as text times, are later checked
        // as a 5000 ms gap.
        old.execSQL("INSERT INTO gpssportdata VALUES ('s1', 31.23, 121.47, 8.0, 2.5, '2016-05-01 07:00:00')");
        old.execSQL("INSERT INTO gpssportdata VALUES ('s1', 31.24, 121.47, 8.0, 3.5, '2016-05-01 07:00:05')");
        old.execSQL("CREATE TABLE sportsections(userId TEXT,sportId TEXT PRIMARY KEY,startTime TEXT,endTime TEXT,type INTEGER,"
                + "calorie INTEGER,isUpload INTEGER,data1 INTEGER,data2 INTEGER,data3 TEXT)");
        // data2 starts at 0, and the upgrade must fill it with the section's length: 07:00 to
        // 07:30 is 1800 seconds.
        old.execSQL("INSERT INTO sportsections VALUES (?,'s1','2016-05-01 07:00:00','2016-05-01 07:30:00',1,9,0,5000,0,'')",
                new Object[]{App.getLoginUserId()});
        old.execSQL("CREATE TABLE sleepinfo(type integer, timestamp varchar(50), allseconds double, "
                + "username varchar(50) not null, isupload integer, spare varchar, PRIMARY KEY (timestamp, username))");
        // Version 26 makes every upgrade step after 26 run when the file is next opened.
        old.setVersion(26);
        old.close();

        // getDb opens the file and runs the upgrade, and the reported version must equal the
        // greenDAO schema version.
        assertEquals(DaoMaster.SCHEMA_VERSION, DeliverDatabase.getDb().getVersion());
        List<GpsPoint2> points = GpsPointHelper.loadPoints("s1");
        assertEquals(2, points.size());
        assertEquals(31.24, points.get(1).getLatitude(), 1e-9);
        // Points carried over from the old table get route 0.
        assertEquals(Integer.valueOf(0), points.get(0).getRoute());
        assertEquals(5000L, points.get(1).getTime().getTime() - points.get(0).getTime().getTime());
        assertEquals(1800, SportSectionDao.findByDateString("2016-05-01").get(0).getData2()); // seconds, from 27
        // sleepinfo gained updateTime and dayString (35)
        SleepInfo s = new SleepInfo(new JSONObject().put("startTime", "2016-05-01 01:00:00").put("type", 3)
                .put("uploadTime", 7L));
        // Saving works only if the upgraded sleepinfo table has the columns added at step 35. The
        // call returns the number of rows written.
        assertEquals(1, SleepInfoTable.saveSleepInfo(s, App.getLoginUserId()));
        // The year is passed as an offset from 2000, so 16 is 2016. updateTime reads back the
        // uploadTime given to the SleepInfo.
        assertEquals(7L, SleepInfoTable.getDaySleep((byte) 16, (byte) 5, (byte) 1).getItems().get(0).getUpdateTime());
        assertEquals(0, DeliverDatabase.getDaoSession().getDaySummaryDao().count()); // created later
    }
}
