/*
 * Stores UserProfile objects as rows of NORMAL_MEMBER through greenDAO's AbstractDao. createTable
 * builds the table plus a unique index on login and member, and dropTable removes it. bindValues
 * writes a profile into an insert or update statement, readKey and both readEntity methods rebuild
 * a profile from a cursor row, and updateKeyAfterInsert saves the rowid SQLite assigned. Height
 * and weight are floats kept in REAL columns, and birthday is kept as text. Columns are addressed
 * by position, so Properties, createTable, bindValues and readEntity must list them in the same
 * order.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table NORMAL_MEMBER: family members without an account of their own (type 1), kept per
 * login. The entity is UserProfile, whose fields carry the column names: loginId, memberId, icon,
 * birthday, height, weight, gender and signature.
 */
public class NormalMemberDao extends AbstractDao<UserProfile, Long> {

    public static final String TABLENAME = "NORMAL_MEMBER";

    /**
     * Properties of entity UserProfile as a normal member.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals double as column positions for the cursor reads; bindValues binds at the
         * ordinal plus one.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property loginId = new Property(1, String.class, "loginId", false, "LOGIN_ID");
        public final static Property memberId = new Property(2, Integer.class, "memberId", false, "MEMBER_ID");
        public final static Property icon = new Property(3, String.class, "icon", false, "ICON");
        public final static Property birthday = new Property(4, String.class, "birthday", false, "BIRTHDAY");
        /**
         * Float values are widened to double when bound and narrowed back with getFloat when read.
         */
        public final static Property height = new Property(5, Float.class, "height", false, "HEIGHT");
        public final static Property weight = new Property(6, Float.class, "weight", false, "WEIGHT");
        public final static Property gender = new Property(7, Integer.class, "gender", false, "GENDER");
        public final static Property signature = new Property(8, String.class, "signature", false, "SIGNATURE");
    };

    public NormalMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the index, so with true neither statement fails on a database
        // that already has them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id SQLite's rowid, so a profile inserted with a null id
        // receives a new key. The index that follows rejects a second row with the same LOGIN_ID
        // and MEMBER_ID. Rows where either value is NULL never conflict, since SQLite treats NULLs
        // as distinct.
        db.execSQL("CREATE TABLE " + constraint + "'NORMAL_MEMBER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOGIN_ID' TEXT," + // 1: loginId
                "'MEMBER_ID' INTEGER," + // 2: memberId
                "'ICON' TEXT," + // 3: icon
                "'BIRTHDAY' TEXT," + // 4: birthday
                "'HEIGHT' REAL," + // 5: height
                "'WEIGHT' REAL," + // 6: weight
                "'GENDER' INTEGER," + // 7: gender
                "'SIGNATURE' TEXT);"); // 8: signature
        // One row per member of a login, as in FAMILY_MEMBER_MAP.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_NORMAL_MEMBER_MEMBER " +
                "ON NORMAL_MEMBER (LOGIN_ID, MEMBER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes with it, so a later createTable rebuilds both. With
        // true, dropping a missing table is not an error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NORMAL_MEMBER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserProfile entity) {
        // The statement may be reused, so earlier bindings are cleared first. Any null field then
        // stays unbound and is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String loginId = entity.getLoginId();
        if (loginId != null) {
            stmt.bindString(2, loginId);
        }
        Integer memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindLong(3, memberId);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        String birthday = entity.getBirthday();
        if (birthday != null) {
            // Written as the string it is, with no date parsing.
            stmt.bindString(5, birthday);
        }
        Float height = entity.getHeight();
        if (height != null) {
            // Example: 62.3f widens to 62.29999923706055, which is what the REAL column holds.
            // getFloat in readEntity narrows it back to 62.3f.
            stmt.bindDouble(6, height);
        }
        Float weight = entity.getWeight();
        if (weight != null) {
            stmt.bindDouble(7, weight);
        }
        Integer gender = entity.getGender();
        if (gender != null) {
            stmt.bindLong(8, gender);
        }
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(9, signature);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of the profile's first column in the row, 0 unless other columns
        // come before it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserProfile readEntity(Cursor cursor, int offset) {
        // Arguments follow column order. A NULL column gives a null field, so an unset gender
        // reads as null rather than 0.
        UserProfile entity = new UserProfile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // loginId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // memberId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // icon
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // birthday
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // height
            cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6), // weight
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // gender
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // signature
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserProfile entity, int offset) {
        // Refreshes an existing profile in place, using the same layout as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLoginId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBirthday(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHeight(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setWeight(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
        entity.setGender(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSignature(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(UserProfile entity, long rowId) {
        // Stores the rowid SQLite assigned so that later updates and deletes by key reach this
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserProfile entity) {
        // Null for a null profile or for one never inserted.
        return entity != null ? entity.getId() : null;
    }

    /** Plain entities: every row may be updated in place. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
