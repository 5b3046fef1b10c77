/*
 * Maps a GpsPoint entity to one FAMILY_MEMBER_MAP row through a fixed column order. Properties
 * give each field's ordinal and column, createTable lays the columns out in that order, bindValues
 * writes field n to parameter n+1, and both readEntity methods read column offset+n. An insert
 * with no id lets SQLite assign one, which updateKeyAfterInsert writes back into the entity.
 * Adding or moving a field means changing all four places together.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table FAMILY_MEMBER_MAP: which member (type 0 device user, type 1 normal member) belongs
 * to which family of the logged-in user. The entity is GpsPoint, whose fields carry the Property
 * names below; weightH and weightL are the upper and lower weight limits.
 */
public class FamilyMemberMapDao extends AbstractDao<GpsPoint, Long> {

    public static final String TABLENAME = "FAMILY_MEMBER_MAP";

    /**
     * Properties of entity GpsPoint as a family member map.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only id is flagged as the primary key; its column _id is declared INTEGER PRIMARY KEY.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property loginId = new Property(1, String.class, "loginId", false, "LOGIN_ID");
        public final static Property memberType = new Property(2, Integer.class, "memberType", false, "MEMBER_TYPE");
        public final static Property memberId = new Property(3, Integer.class, "memberId", false, "MEMBER_ID");
        public final static Property familyId = new Property(4, Integer.class, "familyId", false, "FAMILY_ID");
        /**
         * Stored as INTEGER epoch milliseconds, written with getTime and read back with new Date.
         */
        public final static Property createTime = new Property(5, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property nickname = new Property(6, String.class, "nickname", false, "NICKNAME");
        public final static Property weightH = new Property(7, Float.class, "weightH", false, "WEIGHT_H");
        public final static Property weightL = new Property(8, Float.class, "weightL", false, "WEIGHT_L");
        /**
         * Stored as INTEGER 1 or 0.
         */
        public final static Property needObtainHistoryData = new Property(9, Boolean.class, "needObtainHistoryData", false, "NEED_OBTAIN_HISTORY_DATA");
    };

    public FamilyMemberMapDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into the index statement, so a repeated call with ifNotExists true
        // leaves both the table and the index untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is the SQLite rowid, so a row inserted with a null _id
        // gets the next rowid. SQLite treats NULLs as distinct in a unique index, so rows whose
        // LOGIN_ID, MEMBER_TYPE or MEMBER_ID is null never replace each other.
        db.execSQL("CREATE TABLE " + constraint + "'FAMILY_MEMBER_MAP' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOGIN_ID' TEXT," + // 1: loginId
                "'MEMBER_TYPE' INTEGER," + // 2: memberType
                "'MEMBER_ID' INTEGER," + // 3: memberId
                "'FAMILY_ID' INTEGER," + // 4: familyId
                "'CREATE_TIME' INTEGER," + // 5: createTime
                "'NICKNAME' TEXT," + // 6: nickname
                "'WEIGHT_H' REAL," + // 7: weightH
                "'WEIGHT_L' REAL," + // 8: weightL
                "'NEED_OBTAIN_HISTORY_DATA' INTEGER);"); // 9: needObtainHistoryData
        // One row per member of a login: insertOrReplace of a member read again from the server replaces its row.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_FAMILY_MEMBER_MAP_MEMBER " +
                "ON FAMILY_MEMBER_MAP (LOGIN_ID, MEMBER_TYPE, MEMBER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also drops its unique index.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAMILY_MEMBER_MAP'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GpsPoint entity) {
        // The statement is reused across entities and null fields skip their bind, so clearing
        // first makes every skipped parameter NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays NULL, which on insert lets SQLite pick the rowid.
            stmt.bindLong(1, id);
        }
        String loginId = entity.getLoginId();
        if (loginId != null) {
            stmt.bindString(2, loginId);
        }
        Integer memberType = entity.getMemberType();
        if (memberType != null) {
            stmt.bindLong(3, memberType);
        }
        Integer memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindLong(4, memberId);
        }
        Integer familyId = entity.getFamilyId();
        if (familyId != null) {
            stmt.bindLong(5, familyId);
        }
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(6, createTime.getTime());
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(7, nickname);
        }
        Float weightH = entity.getWeightH();
        if (weightH != null) {
            // The float is widened to double for the REAL column and narrowed back by getFloat on
            // read.
            stmt.bindDouble(8, weightH);
        }
        Float weightL = entity.getWeightL();
        if (weightL != null) {
            stmt.bindDouble(9, weightL);
        }
        Boolean needObtainHistoryData = entity.getNeedObtainHistoryData();
        if (needObtainHistoryData != null) {
            // Written as 1 or 0; reading takes any nonzero value as true, and NULL stays null.
            stmt.bindLong(10, needObtainHistoryData ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of _id; the other columns follow at offset+1 to offset+9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GpsPoint readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes a null field rather than 0 or false.
        GpsPoint entity = new GpsPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // loginId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // memberType
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // memberId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // familyId
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // createTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // nickname
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // weightH
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // weightL
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // needObtainHistoryData
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GpsPoint entity, int offset) {
        // Refills an existing entity in place, with the same column order and null rules.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLoginId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMemberId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setFamilyId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCreateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setNickname(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWeightH(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setWeightL(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setNeedObtainHistoryData(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(GpsPoint entity, long rowId) {
        // rowId equals the new _id because that column is the rowid, e.g. 1 for the first row
        // inserted into an empty table.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GpsPoint entity) {
        // A null entity gives a null key instead of failing.
        return entity != null ? entity.getId() : null;
    }

    /** Plain entities: every row may be updated in place. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
