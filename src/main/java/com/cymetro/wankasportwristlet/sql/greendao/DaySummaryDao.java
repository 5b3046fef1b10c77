/*
 * Maps DaySummary objects to rows of the DAY_SUMMARY table for greenDAO's AbstractDao. The base
 * class calls bindValues to fill insert and update statements, readEntity to build objects from
 * query cursors, and updateKeyAfterInsert to hand a new row's id back to its object. The
 * Properties ordinals, the CREATE TABLE statement, bindValues and readEntity must all agree on
 * column order: bind indexes are the ordinal plus one, and cursor positions are offset plus the
 * ordinal. createTable also adds a unique index on USER_ID and DATE, which allows at most one row
 * per user and stored date value.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;

/**
 * DAO for table DAY_SUMMARY.
 */
public class DaySummaryDao extends AbstractDao<DaySummary, Long> {

    /**
     * Same name as the table created in createTable.
     */
    public static final String TABLENAME = "DAY_SUMMARY";
    /**
     * Properties of entity DaySummary.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position: Calorie at 4 is read from cursor position
         * offset + 4 and bound at statement index 5.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property UserId = new de.greenrobot.dao.Property(1, String.class, "userId", false, "USER_ID");
        /**
         * Dates are stored as INTEGER milliseconds from Date.getTime() and rebuilt with new
         * Date(long).
         */
        public final static de.greenrobot.dao.Property Date = new de.greenrobot.dao.Property(2, java.util.Date.class, "date", false, "DATE");
        public final static de.greenrobot.dao.Property Distance = new de.greenrobot.dao.Property(3, Integer.class, "distance", false, "DISTANCE");
        public final static de.greenrobot.dao.Property Calorie = new de.greenrobot.dao.Property(4, Integer.class, "calorie", false, "CALORIE");
        public final static de.greenrobot.dao.Property SportDuration = new de.greenrobot.dao.Property(5, Integer.class, "sportDuration", false, "SPORT_DURATION");
        public final static de.greenrobot.dao.Property SportStep = new de.greenrobot.dao.Property(6, Integer.class, "sportStep", false, "SPORT_STEP");
        public final static de.greenrobot.dao.Property SleepWakeupDuration = new de.greenrobot.dao.Property(7, Integer.class, "sleepWakeupDuration", false, "SLEEP_WAKEUP_DURATION");
        public final static de.greenrobot.dao.Property SleepShallowDuration = new de.greenrobot.dao.Property(8, Integer.class,"sleepShallowDuration", false, "SLEEP_SHALLOW_DURATION");
        public final static de.greenrobot.dao.Property SleepDeepDuration = new de.greenrobot.dao.Property(9, Integer.class, "sleepDeepDuration", false, "SLEEP_DEEP_DURATION");
        public final static de.greenrobot.dao.Property SleepWakeupTimes = new de.greenrobot.dao.Property(10, Integer.class, "sleepWakeupTimes", false, "SLEEP_WAKEUP_TIMES");
        /**
         * Booleans are stored as INTEGER 1 or 0.
         */
        public final static de.greenrobot.dao.Property NeedUpdateSport = new de.greenrobot.dao.Property(11, Boolean.class, "needUpdateSport", false, "NEED_UPDATE_SPORT");
        public final static de.greenrobot.dao.Property NeedUpdateSleep = new de.greenrobot.dao.Property(12, Boolean.class, "needUpdateSleep", false, "NEED_UPDATE_SLEEP");
    };

    public DaySummaryDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into both statements, so with ifNotExists true a second call on an
        // existing database fails on neither the table nor the index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id SQLite's rowid, so an insert with no id gets one
        // assigned. The unique index compares DATE as exact milliseconds: two Dates on the same
        // day at different times are different values, so both rows for the same user are
        // accepted.
        db.execSQL("CREATE TABLE " + constraint + "'DAY_SUMMARY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' TEXT," + // 1: userId
                "'DATE' INTEGER," + // 2: date
                "'DISTANCE' INTEGER," + // 3: distance
                "'CALORIE' INTEGER," + // 4: calorie
                "'SPORT_DURATION' INTEGER," + // 5: sportDuration
                "'SPORT_STEP' INTEGER," + // 6: sportStep
                "'SLEEP_WAKEUP_DURATION' INTEGER," + // 7: sleepWakeupDuration
                "'SLEEP_SHALLOW_DURATION' INTEGER," + // 8: sleepShallowDuration
                "'SLEEP_DEEP_DURATION' INTEGER," + // 9: sleepDeepDuration
                "'SLEEP_WAKEUP_TIMES' INTEGER," + // 10: sleepWakeupTimes
                "'NEED_UPDATE_SPORT' INTEGER," + // 11: needUpdateSport
                "'NEED_UPDATE_SLEEP' INTEGER);"); // 12: needUpdateSleep
        // 创建唯一索引
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DAY_SUMMARY_USER_ID_DATE " +"ON DAY_SUMMARY" +
                " (USER_ID,DATE);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DaySummary entity) {
        // The statement is reused between entities, so clearing it first makes every null field
        // below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so an insert lets SQLite pick the rowid.
            stmt.bindLong(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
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
 
        // The SPORT_STEP column is filled from getSportTimes, and readEntity writes it back
        // through setSportTimes and the constructor's seventh argument.
        Integer sportStep = entity.getSportTimes();
        if (sportStep != null) {
            stmt.bindLong(7, sportStep);
        }
 
        Integer sleepWakeupDuration = entity.getSleepWakeupDuration();
        if (sleepWakeupDuration != null) {
            stmt.bindLong(8, sleepWakeupDuration);
        }
 
        Integer sleepShallowDuration = entity.getSleepShallowDuration();
        if (sleepShallowDuration != null) {
            stmt.bindLong(9, sleepShallowDuration);
        }
 
        Integer sleepDeepDuration = entity.getSleepDeepDuration();
        if (sleepDeepDuration != null) {
            stmt.bindLong(10, sleepDeepDuration);
        }
 
        Integer sleepWakeupTimes = entity.getSleepWakeupTimes();
        if (sleepWakeupTimes != null) {
            stmt.bindLong(11, sleepWakeupTimes);
        }
 
        Boolean needUpdateSport = entity.getNeedUpdateSport();
        if (needUpdateSport != null) {
            // true is written as 1 and false as 0; null leaves the column NULL.
            stmt.bindLong(12, needUpdateSport ? 1L: 0L);
        }
 
        Boolean needUpdateSleep = entity.getNeedUpdateSleep();
        if (needUpdateSleep != null) {
            stmt.bindLong(13, needUpdateSleep ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at the start of this entity's columns, and it is null when
        // that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DaySummary readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the same code works when
        // they follow other columns. The constructor arguments must stay in column order, and for
        // the two flags any nonzero stored value reads back as true.
        DaySummary entity = new DaySummary( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // distance
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // calorie
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sportDuration
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sportStep
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // sleepWakeupDuration
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // sleepShallowDuration
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // sleepDeepDuration
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // sleepWakeupTimes
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // needUpdateSport
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // needUpdateSleep
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DaySummary entity, int offset) {
        // Unlike the other readEntity, this fills an existing object and overwrites every field,
        // setting it to null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDistance(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCalorie(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSportDuration(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSportTimes(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSleepWakeupDuration(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSleepShallowDuration(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSleepDeepDuration(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setSleepWakeupTimes(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // Any nonzero stored value reads back as true.
        entity.setNeedUpdateSport(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setNeedUpdateSleep(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DaySummary entity, long rowId) {
        // Copies the rowid SQLite assigned into the object, so later updates and deletes by key
        // find this row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DaySummary entity) {
        // A null entity yields a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update existing DAY_SUMMARY rows from changed
        // objects.
        return true;
    }
    
}
