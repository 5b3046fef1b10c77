package com.cymetro.wankasportwristlet.sql.dao;

import android.database.Cursor;
import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPointDao;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * GPS points stored per sport id and the sport record built from them.
 */
public class GpsPointHelper {
    public static GpsPointDao getDao() {
        return DeliverDatabase.getDaoSession().getGpsPointDao();
    }

    public static long savePoint(String sportId, final int route, final Location loc, final double speed) {
        // altitude is stored with float precision
        double altitude = new Double((float) loc.getAltitude());
        GpsPoint pointTable = new GpsPoint(null, sportId, route, loc.getLatitude(), loc.getLongitude(), altitude, speed, new Date());
        return getDao().a(pointTable);
    }

    public static LatLng getLastLocation() {
        // The newest point across all sports, or null when the table is empty.
        List<GpsPoint> list = getDao().e().b(GpsPointDao.Properties.time).a(1).c();
        if (list.size() > 0) {
            GpsPoint p = list.get(0);
            return new LatLng(p.getLatitude(), p.getLongitude());
        }
        return null;
    }

    public static List<TrackPoint> loadTrack(String sid) {
        List<TrackPoint> result = new ArrayList<>();
        // Cursor values are read by position, so the projection order must stay latitude,
        // longitude, altitude, speed, route. Rows come back sorted by time.
        Cursor cursor = getDao().f().query(
                "GPS_POINT",
                new String[]{GpsPointDao.Properties.latitude.e,
                        GpsPointDao.Properties.longitude.e,
                        GpsPointDao.Properties.altitude.e,
                        GpsPointDao.Properties.speed.e,
                        GpsPointDao.Properties.route.e},
                GpsPointDao.Properties.sportId.e + "=?", new String[]{sid}, null, null,
                GpsPointDao.Properties.time.e);
        while (cursor.moveToNext()) {
            TrackPoint p = new TrackPoint(cursor.getDouble(0), cursor.getDouble(1), 10, cursor.getDouble(3), cursor.getInt(4));
            result.add(p);
        }
        cursor.close();
        return result;
    }

    public static List<GpsPoint> loadPoints(String sportId) {
        return getDao().e().a(
                GpsPointDao.Properties.sportId.a(sportId)
        ).c();
    }

    /**
     * Removes every point of that sport id.
     */
    public static void deletePoints(String sportId) {
        getDao().e().a(
                GpsPointDao.Properties.sportId.a(sportId)
        ).b().b();
    }

    /**
     * Distance and calorie are cut toward zero by the int cast, so 12.9 becomes 12. Route is
     * stored as text, and the end time is the moment of the call.
     */
    public static SportSection createRecord(final String id, double distance, int avgSpeed, double calorie, final String timeStart, int diff, int route) {
        SportSection record = new SportSection(App.getUserId(), id, timeStart, DateUtils.formatNow(),
                diff, (int) calorie, 0, (int) distance,
                avgSpeed, "" + route);
        return record;
    }
}
