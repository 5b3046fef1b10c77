/*
 * Stores GroupInfo objects in the FAMILY table through greenDAO's AbstractDao. The base class
 * calls bindValues for inserts and updates, readEntity for loading, and updateKeyAfterInsert to
 * return new row ids. Column positions in Properties, in createTable and in the bind and read
 * methods must agree, with bind indexes one above the cursor positions. createTable adds a unique
 * index on LOGIN_ID, so at most one row exists per non-null login id, and dropTable removes the
 * table again.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;

/**
 * DAO for table FAMILY.
 */
public class FamilyDao extends AbstractDao<GroupInfo, Long> {

    /**
     * Same name as the table built in createTable and dropped in dropTable.
     */
    public static final String TABLENAME = "FAMILY";
    /**
     * Properties of entity GroupInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are column positions: FamilyName at 3 is read from offset + 3 and bound at
         * statement index 4.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property LoginId = new de.greenrobot.dao.Property(1, String.class, "loginId", false, "LOGIN_ID");
        public final static de.greenrobot.dao.Property FamilyId = new de.greenrobot.dao.Property(2, Integer.class, "familyId", false, "FAMILY_ID");
        public final static de.greenrobot.dao.Property FamilyName = new de.greenrobot.dao.Property(3, String.class, "familyName", false, "FAMILY_NAME");
        public final static de.greenrobot.dao.Property AdminId = new de.greenrobot.dao.Property(4, String.class, "adminId", false, "ADMIN_ID");
        public final static de.greenrobot.dao.Property UpdateN = new de.greenrobot.dao.Property(5, Integer.class, "updateN", false, "UPDATE_N");
        /**
         * CreateTime and LastUpdateTime are stored as INTEGER milliseconds and rebuilt with new
         * Date(long).
         */
        public final static de.greenrobot.dao.Property CreateTime = new de.greenrobot.dao.Property(6, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static de.greenrobot.dao.Property Signature = new de.greenrobot.dao.Property(7, String.class, "signature", false, "SIGNATURE");
        public final static de.greenrobot.dao.Property HeadIco = new de.greenrobot.dao.Property(8, String.class, "headIco", false, "HEAD_ICO");
        public final static de.greenrobot.dao.Property LastUpdateTime = new de.greenrobot.dao.Property(9, java.util.Date.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    };


    /**
     * Passes the configuration and session straight to AbstractDao, which keeps them for all later
     * operations.
     */
    public FamilyDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists applies to both the table statement and the index statement, so repeating
        // the call on an existing database does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The unique index makes an insert fail when another row already has the same LOGIN_ID.
        // SQLite treats NULL values as distinct in a unique index, so rows without a login id are
        // not rejected.
        db.execSQL("CREATE TABLE " + constraint + "'FAMILY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOGIN_ID' TEXT," + // 1: loginId
                "'FAMILY_ID' INTEGER," + // 2: familyId
                "'FAMILY_NAME' TEXT," + // 3: familyName
                "'ADMIN_ID' TEXT," + // 4: adminId
                "'UPDATE_N' INTEGER," + // 5: updateN
                "'CREATE_TIME' INTEGER," + // 6: createTime
                "'SIGNATURE' TEXT," + // 7: signature
                "'HEAD_ICO' TEXT," + // 8: headIco
                "'LAST_UPDATE_TIME' INTEGER);"); // 9: lastUpdateTime
        // 创建唯一索引
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_FAMILY_LOGIN_ID " +
                "ON FAMILY (LOGIN_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping a table also drops its indexes, including IDX_FAMILY_LOGIN_ID.
        // Without IF EXISTS, a missing table raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAMILY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupInfo entity) {
        // The statement is reused, so clearing it first keeps a previous entity's values from
        // staying bound where this one has nulls.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the rowid on insert.
            stmt.bindLong(1, id);
        }
 
        // GroupInfo getters map to differently named columns: getUserId to LOGIN_ID, getUid to
        // FAMILY_ID, getName to FAMILY_NAME, getOwner to ADMIN_ID,
        // getIcon to HEAD_ICO.
        String loginId = entity.getUserId();
        if (loginId != null) {
            stmt.bindString(2, loginId);
        }
 
        Integer familyId = entity.getUid();
        if (familyId != null) {
            stmt.bindLong(3, familyId);
        }
 
        String familyName = entity.getName();
        if (familyName != null) {
            stmt.bindString(4, familyName);
        }
 
        String adminId = entity.getOwner();
        if (adminId != null) {
            stmt.bindString(5, adminId);
        }
 
        Integer updateN = entity.getUpdateN();
        if (updateN != null) {
            stmt.bindLong(6, updateN);
        }
 
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Dates are bound as milliseconds since the epoch; a null date leaves the column NULL.
            stmt.bindLong(7, createTime.getTime());
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(8, signature);
        }
 
        String headIco = entity.getIcon();
        if (headIco != null) {
            stmt.bindString(9, headIco);
        }
 
        java.util.Date lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(10, lastUpdateTime.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the start of this entity's columns, and returns null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow column order starting at offset, which lets these columns follow others
        // in a joined cursor. A NULL column becomes a null argument.
        GroupInfo entity = new GroupInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // loginId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // familyId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // familyName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // adminId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // updateN
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // createTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // signature
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // headIco
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // lastUpdateTime
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupInfo entity, int offset) {
        // Fills an existing GroupInfo in place, overwriting every field, with null for NULL
        // columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUid(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOwner(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUpdateN(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setSignature(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIcon(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLastUpdateTime(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupInfo entity, long rowId) {
        // Copies the new rowid into the object, so later updates and deletes by key reach this
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(GroupInfo entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update existing FAMILY rows from changed objects.
        return true;
    }
    
}
