/*
 * Maps GpsPoint2 samples to rows of GPS_POINT through greenDAO's AbstractDao, with no index beyond
 * the primary key. createTable builds the table and bindValues writes a sample's fields into an
 * insert or update statement. readKey and the two readEntity methods turn a cursor row back into a
 * sample, and updateKeyAfterInsert records the rowid SQLite assigned. Coordinates, altitude and
 * speed travel as doubles in REAL columns, route as an integer and time as epoch milliseconds.
 * Properties, createTable, bindValues and readEntity all address columns by position, so their
 * order has to match.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table GPS_POINT.
 */
public class GpsPointDao extends AbstractDao<GpsPoint2, Long> {

    public static final String TABLENAME = "GPS_POINT";

    /**
     * Properties of entity GpsPoint2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in the table and the cursor offset used by
         * readEntity; bindValues uses the ordinal plus one.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property sportId = new Property(1, String.class, "sportId", false, "SPORT_ID");
        public final static Property route = new Property(2, Integer.class, "route", false, "ROUTE");
        public final static Property latitude = new Property(3, Double.class, "latitude", false, "LATITUDE");
        public final static Property longitude = new Property(4, Double.class, "longitude", false, "LONGITUDE");
        /**
         * The entity exposes this column through getHeight and setHeight rather than under the
         * property name.
         */
        public final static Property altitude = new Property(5, Double.class, "altitude", false, "ALTITUDE");
        public final static Property speed = new Property(6, Double.class, "speed", false, "SPEED");
        public final static Property time = new Property(7, java.util.Date.class, "time", false, "TIME");
    };

    public GpsPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, creating the table on a database that already has it does nothing instead of
        // throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so a sample inserted with a null id gets
        // the next key.
        db.execSQL("CREATE TABLE " + constraint + "'GPS_POINT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SPORT_ID' TEXT," + // 1: sportId
                "'ROUTE' INTEGER," + // 2: route
                "'LATITUDE' REAL," + // 3: latitude
                "'LONGITUDE' REAL," + // 4: longitude
                "'ALTITUDE' REAL," + // 5: altitude
                "'SPEED' REAL," + // 6: speed
                "'TIME' INTEGER);"); // 7: time
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GpsPoint2 entity) {
        // The statement can be reused, so a null field must not keep the value bound for the
        // previous sample. After clearing, an unbound parameter is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String sportId = entity.getSportId();
        if (sportId != null) {
            stmt.bindString(2, sportId);
        }
        Integer route = entity.getRoute();
        if (route != null) {
            stmt.bindLong(3, route);
        }
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(4, latitude);
        }
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(5, longitude);
        }
        // Read through getHeight, the entity's name for altitude.
        Double altitude = entity.getHeight();
        if (altitude != null) {
            stmt.bindDouble(6, altitude);
        }
        Double speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindDouble(7, speed);
        }
        java.util.Date time = entity.getTime();
        if (time != null) {
            // Example: a Date 1.5 seconds after the epoch is stored as 1500.
            stmt.bindLong(8, time.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column, so the same code can read rows where
        // other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GpsPoint2 readEntity(Cursor cursor, int offset) {
        // A NULL column gives a null field, so a missing speed stays null rather than becoming
        // 0.0.
        GpsPoint2 entity = new GpsPoint2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sportId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // route
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // latitude
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // longitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // altitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // speed
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GpsPoint2 entity, int offset) {
        // Refreshes an existing object in place, using the same column layout as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSportId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRoute(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLatitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLongitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setHeight(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setSpeed(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setTime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
    }

    @Override
    protected Long updateKeyAfterInsert(GpsPoint2 entity, long rowId) {
        // Copies the SQLite rowid into the sample so that later updates and deletes by key find
        // the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GpsPoint2 entity) {
        // Null for a null sample or for one that has not been inserted.
        return entity != null ? entity.getId() : null;
    }

    /** Plain entities: every row may be updated in place. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
