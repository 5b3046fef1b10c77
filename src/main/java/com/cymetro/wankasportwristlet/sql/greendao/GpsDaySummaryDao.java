/*
 * Maps GpsDaySummary entities to rows of GPS_DAY_SUMMARY through greenDAO's AbstractDao.
 * createTable builds the table and a unique index on user and date. bindValues writes an entity's
 * fields into an insert or update statement, readKey and the two readEntity methods rebuild an
 * entity from a cursor row, and updateKeyAfterInsert stores the rowid SQLite assigned. Properties,
 * createTable, bindValues and readEntity all address columns by position, so they must list the
 * columns in the same order. Dates are held as epoch milliseconds and the flag as 0 or 1.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table GPS_DAY_SUMMARY: one row per user and day of GPS sport totals.
 */
public class GpsDaySummaryDao extends AbstractDao<GpsDaySummary, Long> {

    public static final String TABLENAME = "GPS_DAY_SUMMARY";

    /**
     * Properties of entity GpsDaySummary.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key. Each ordinal is also the cursor offset used by readEntity.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property userId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property distance = new Property(3, Integer.class, "distance", false, "DISTANCE");
        public final static Property calorie = new Property(4, Integer.class, "calorie", false, "CALORIE");
        public final static Property sportDuration = new Property(5, Integer.class, "sportDuration", false, "SPORT_DURATION");
        public final static Property needUpdateSport = new Property(6, Boolean.class, "needUpdateSport", false, "NEED_UPDATE_SPORT");
    };

    public GpsDaySummaryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the index, so calling with true on an existing database skips
        // both statements instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so an entity inserted with a
        // null id gets a key chosen by SQLite. The unique index compares DATE by its exact
        // millisecond value, so two Dates on the same day at different times are different keys.
        // Rows whose USER_ID or DATE is NULL never conflict, because SQLite treats NULLs as
        // distinct.
        db.execSQL("CREATE TABLE " + constraint + "'GPS_DAY_SUMMARY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' TEXT," + // 1: userId
                "'DATE' INTEGER," + // 2: date
                "'DISTANCE' INTEGER," + // 3: distance
                "'CALORIE' INTEGER," + // 4: calorie
                "'SPORT_DURATION' INTEGER," + // 5: sportDuration
                "'NEED_UPDATE_SPORT' INTEGER);"); // 6: needUpdateSport
        // 创建唯一索引: one row per user and day, as DAY_SUMMARY
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_GPS_DAY_SUMMARY_USER_ID_DATE " +
                "ON GPS_DAY_SUMMARY (USER_ID,DATE);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GpsDaySummary entity) {
        // The statement may be reused across entities, so earlier bindings are cleared first.
        // Every null field below then stays unbound and is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLiteStatement indices start at 1, so each field binds at its Properties ordinal
            // plus one.
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch. readEntity rebuilds the Date from the same
            // long.
            stmt.bindLong(3, date.getTime());
        }
        Integer distance = entity.getDistance();
        if (distance != null) {
            stmt.bindLong(4, distance);
        }
        Integer calorie = entity.getCalorie();
        if (calorie != null) {
            stmt.bindLong(5, calorie);
        }
        Integer sportDuration = entity.getSportDuration();
        if (sportDuration != null) {
            stmt.bindLong(6, sportDuration);
        }
        Boolean needUpdateSport = entity.getNeedUpdateSport();
        if (needUpdateSport != null) {
            // true is stored as 1 and false as 0 in the INTEGER column.
            stmt.bindLong(7, needUpdateSport ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. It is 0 for a plain query
        // and larger when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GpsDaySummary readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. A NULL column yields a null field rather than
        // 0 or false.
        GpsDaySummary entity = new GpsDaySummary( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // distance
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // calorie
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sportDuration
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // needUpdateSport
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GpsDaySummary entity, int offset) {
        // Fills an existing entity in place, using the same column layout as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDistance(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCalorie(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSportDuration(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // Any non-zero stored value reads back as true.
        entity.setNeedUpdateSport(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(GpsDaySummary entity, long rowId) {
        // rowId is the value SQLite assigned to _id. It is copied back so the entity can later be
        // updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GpsDaySummary entity) {
        // A null entity, or one not yet inserted, yields a null key.
        return entity != null ? entity.getId() : null;
    }

    /** Plain entities: every row may be updated in place. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
