/*
 * Stores raw GPS fixes for sport sessions in greendao's GPS_POINT table, keyed by a sport id and a
 * route number, and reads them back either as entities or as lightweight TrackPoints ordered by
 * time. getLastLocation gives the newest stored fix as a map LatLng. createRecord builds an
 * unsaved SportSection summary for a finished session.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.database.Cursor;
import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint2;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPointDao;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GpsPointHelper {
    public static GpsPointDao getDao() {
        return DeliverDatabase.getDaoSession().getGpsPointDao();
    }

    public static long savePoint(String sportId, final int route, final Location loc, final double speed) {
        // altitude is stored with float precision
        double altitude = (float) loc.getAltitude();
        // Each fix is stamped with the current time, and the null id always inserts a new row.
        GpsPoint2 pointTable = new GpsPoint2(null, sportId, route, loc.getLatitude(), loc.getLongitude(), altitude, speed, new Date());
        return getDao().insertOrReplace(pointTable);
    }

    public static LatLng getLastLocation() {
        // Searches every stored point regardless of user or sport id, and returns null when the
        // table is empty.
        List<GpsPoint2> list = getDao().queryBuilder().orderDesc(GpsPointDao.Properties.time).limit(1).list();
        if (list.size() > 0) {
            GpsPoint2 p = list.get(0);
            return new LatLng(p.getLatitude(), p.getLongitude());
        }
        return null;
    }

    public static List<TrackPoint> loadTrack(String sid) {
        List<TrackPoint> result = new ArrayList<>();
        // The cursor indices 0 to 4 below depend on the column order listed here: latitude,
        // longitude, altitude, speed, route. The rows are sorted by time ascending.
        Cursor cursor = getDao().getDatabase().query(
                "GPS_POINT",
                new String[]{GpsPointDao.Properties.latitude.columnName,
                        GpsPointDao.Properties.longitude.columnName,
                        GpsPointDao.Properties.altitude.columnName,
                        GpsPointDao.Properties.speed.columnName,
                        GpsPointDao.Properties.route.columnName},
                GpsPointDao.Properties.sportId.columnName + "=?", new String[]{sid}, null, null,
                GpsPointDao.Properties.time.columnName);
        while (cursor.moveToNext()) {
            TrackPoint p = new TrackPoint(cursor.getDouble(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
            result.add(p);
        }
        cursor.close();
        return result;
    }

    public static List<GpsPoint2> loadPoints(String sportId) {
        // No ordering is applied, unlike loadTrack.
        return getDao().queryBuilder().where(
                GpsPointDao.Properties.sportId.eq(sportId)
        ).list();
    }

    public static void deletePoints(String sportId) {
        // The bulk delete runs in SQL without detaching the entities from greenDAO's session
        // cache.
        getDao().queryBuilder().where(
                GpsPointDao.Properties.sportId.eq(sportId)
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static SportSection createRecord(final String id, double distance, int avgSpeed, double calorie, final String timeStart, int diff, int route) {
        // The record is only built here, not saved. Calorie and distance are truncated to int, so
        // 1234.9 becomes 1234, the route is stored as a string, and the second time field is
        // DateUtils.formatNow().
        SportSection record = new SportSection(App.getLoginUserId(), id, timeStart, DateUtils.formatNow(),
                diff, (int) calorie, 0, (int) distance,
                avgSpeed, "" + route);
        return record;
    }
}
