/*
 * Each session clones the master's config for every DAO, gives the clone the chosen identity scope
 * and builds the DAO from it. It then registers that DAO under its entity class, so the generic
 * session calls find the right DAO for an entity.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * One session over the greenDAO tables of deliverMS.db, holding a DAO for each.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaySummaryDao daySummaryDao;
    private final GpsDaySummaryDao gpsDaySummaryDao;
    private final GpsPointDao gpsPointDao;
    private final FamilyDao familyDao;
    private final FamilyMemberMapDao familyMemberMapDao;
    private final NormalMemberDao normalMemberDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Every DAO class must be present in daoConfigMap; a missing one makes config fail on the
        // null entry.
        daySummaryDao = new DaySummaryDao(config(daoConfigMap, DaySummaryDao.class, type), this);
        gpsDaySummaryDao = new GpsDaySummaryDao(config(daoConfigMap, GpsDaySummaryDao.class, type), this);
        gpsPointDao = new GpsPointDao(config(daoConfigMap, GpsPointDao.class, type), this);
        familyDao = new FamilyDao(config(daoConfigMap, FamilyDao.class, type), this);
        familyMemberMapDao = new FamilyMemberMapDao(config(daoConfigMap, FamilyMemberMapDao.class, type), this);
        normalMemberDao = new NormalMemberDao(config(daoConfigMap, NormalMemberDao.class, type), this);

        // The entity keys are not named after their DAOs: GpsPoint goes through
        // FamilyMemberMapDao, GpsPoint2 through GpsPointDao, GroupInfo through FamilyDao and
        // UserProfile through NormalMemberDao.
        registerDao(DaySummary.class, daySummaryDao);
        registerDao(GpsDaySummary.class, gpsDaySummaryDao);
        registerDao(GpsPoint2.class, gpsPointDao);
        registerDao(GroupInfo.class, familyDao);
        registerDao(GpsPoint.class, familyMemberMapDao);
        registerDao(UserProfile.class, normalMemberDao);
    }

    /** This session's own copy of the master's config for one DAO, with its identity scope. */
    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps the identity scope per session; initializing the master's own config would
        // make every session share one entity cache.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    /**
     * Each getter returns the DAO built in the constructor, the same instance for the whole life
     * of the session.
     */
    public DaySummaryDao getDaySummaryDao() {
        return daySummaryDao;
    }

    public GpsDaySummaryDao getGpsDaySummaryDao() {
        return gpsDaySummaryDao;
    }

    public GpsPointDao getGpsPointDao() {
        return gpsPointDao;
    }

    public FamilyDao getFamilyDao() {
        return familyDao;
    }

    public FamilyMemberMapDao getFamilyMemberMapDao() {
        return familyMemberMapDao;
    }

    public NormalMemberDao getNormalMemberDao() {
        return normalMemberDao;
    }

}
