/*
 * OpenHelper creates the six tables when the database file is first made, and the constructor
 * registers the same six DAO classes so their configs fill daoConfigMap. newSession then hands
 * that map to a DaoSession, which builds the DAOs from it, so a DaoMaster is made on an opened
 * database before any session is asked for.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the greenDAO schema in deliverMS.db: creates its tables and opens sessions on them.
 */
public class DaoMaster extends AbstractDaoMaster {
    /** DeliverDatabase.onUpgrade migrates every version up to 50, so the current one is 51. */
    public static final int SCHEMA_VERSION = 51;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DaySummaryDao.createTable(db, ifNotExists);
        GpsDaySummaryDao.createTable(db, ifNotExists);
        GpsPointDao.createTable(db, ifNotExists);
        FamilyDao.createTable(db, ifNotExists);
        FamilyMemberMapDao.createTable(db, ifNotExists);
        NormalMemberDao.createTable(db, ifNotExists);
    }

    /**
     * Leaves onUpgrade abstract, so each subclass must supply the migration that SQLiteOpenHelper
     * runs when the stored version is below SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No IF NOT EXISTS here, since a newly created file holds none of these tables.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each class registered here is what DaoSession looks up in daoConfigMap; a DAO left out
        // would fail there when a session is built.
        registerDaoClass(DaySummaryDao.class);
        registerDaoClass(GpsDaySummaryDao.class);
        registerDaoClass(GpsPointDao.class);
        registerDaoClass(FamilyDao.class);
        registerDaoClass(FamilyMemberMapDao.class);
        registerDaoClass(NormalMemberDao.class);
    }

    /**
     * Session scope caches entities by key, so loading one row twice in the same session gives the
     * same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
