/*
 * Opens the app's SQLite file through a greenDAO open helper and builds or migrates its schema.
 * onCreate makes the greenDAO tables and then the raw-SQL tables. onUpgrade runs stepwise
 * migrations from the stored version and finishes by calling onCreate to add any tables still
 * missing, while onDowngrade only re-runs onCreate. One helper and one DaoSession are kept in
 * static fields; getDb and getDaoSession create them lazily, and closeDatabase clears both so the
 * next call opens everything afresh.
 */
package com.cymetro.wankasportwristlet.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.sql.greendao.DaoMaster;
import com.cymetro.wankasportwristlet.sql.greendao.DaoSession;
import com.cymetro.wankasportwristlet.sql.greendao.FamilyDao;
import com.cymetro.wankasportwristlet.sql.greendao.FamilyMemberMapDao;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPointDao;
import com.cymetro.wankasportwristlet.sql.greendao.NormalMemberDao;
import com.cymetro.wankasportwristlet.util.DbUtils;

public class DeliverDatabase extends DaoMaster.OpenHelper {
    /**
     * Null until the first getInstance call, and null again after closeDatabase. It is only
     * assigned inside synchronized static methods.
     */
    private static DeliverDatabase instance;
    /**
     * Built over the database that getDb returned, so it has to be discarded whenever the helper
     * is closed.
     */
    private static DaoSession daoSession;

    private DeliverDatabase(Context context) {
        // Passing null selects SQLite's default cursor factory.
        super(context, "deliverMS.db", null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The greenDAO tables are created first. Passing true makes each create use if not exists,
        // so the reruns from onUpgrade and onDowngrade leave existing tables in place.
        DaoMaster.createAllTables(db, true);
        createTables(db);
    }

    /**
     * Every statement uses if not exists, so this can run on a database that already holds some of
     * these tables and only adds the missing ones. An existing table keeps its old columns, which
     * is why column changes are made in onUpgrade instead.
     */
    public void createTables(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS sportsections(userId TEXT,sportId TEXT PRIMARY KEY,startTime TEXT,endTime TEXT,type INTEGER,calorie INTEGER,isUpload INTEGER,data1 INTEGER,data2 INTEGER,data3 TEXT)";
        db.execSQL(sql);
        db.execSQL(SleepInfoTable.CREATE_TABLE_SQL);
        db.execSQL(SportInfoDao.CREATE_TABLE_SQL);
        db.execSQL("create table if not exists user_info(_id String primary key,nick varchar(50),mail varchar(50),phone varchar(50),sex integer,headpath varchar(50),height integer,weight integer,type integer,signature varchar(100),points integer,rank integer,recentSport varchar(50),deviceSetting varchar(255),modifiedTime varchar(30),blue_address varchar(30),sleep_goal integer,Sport_goal integer,birthDate varchar(50),loginTime TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS user_relation(userid varchar(25),friendid varchar(25),groupid_init varchar(25),groupid_pass varchar(25),messageid varchar(40),content1 varchar(50),content2 varchar(50),belongtoid varchar(25),updatetime varchar(25),type varchar(25),spare varchar(25),isreaded integer, PRIMARY KEY (userid, friendid,type))");
        db.execSQL("CREATE TABLE IF NOT EXISTS circle ( groupid String PRIMARY KEY,userid varchar(25),groupName varchar(25),groupOwner varchar(25),createtime varchar(25),groupSlogan text,userCount integer,groupType integer,groupIcon varchar(50),groupClassify varchar(20),groupLabel varchar(20),groupPlace varchar(50),lat REAL,lng REAL,isHot varchar(10),updateTime varchar(25))");
        db.execSQL("CREATE TABLE IF NOT EXISTS activityforcicle ( userId TEXT,uid TEXT,groupId varchar(25),createUserId varchar(25),createTime varchar(25),title varchar(25),content text,startTime varchar(25),endTime varchar(25),icon varchar(50),place varchar(50),status integer,isHot varchar(5),userCount integer,updateTime varchar(25),role integer, PRIMARY KEY ( userId, uid))");
        db.execSQL("CREATE TABLE IF NOT EXISTS chatMessages(" +
                "message_id varchar(25) PRIMARY KEY," +
                "userid varchar(25),fromwho varchar(25),towho varchar(25),content varchar(255),time varchar(25),from_type integer,is_success integer,isread integer,groupId varchar(25),chatmsgtype integer," +
                "bitmappath varchar(25)," +
                "icon varchar(25)," +
                "desttype integer," +
                "isplaying integer," +
                "spare1 varchar(25)," +
                "spare2 varchar(25)" +
                ")");
        db.execSQL("create table if not exists systemNotice(msgid String primary key,content varchar(200),contentDisplay varchar(200),createNickname varchar(50),createTime varchar(50),createUsername varchar(50),isRead integer,title varchar(50),type integer,uid varchar(100),username varchar(50),spare varchar(50))");
        db.execSQL(SourceSleepTable.CREATE_TABLE_SQL);
        db.execSQL(CountTableSql.WeightInfoTable.createSql());
        // Must run after weight_info is created. Under the default conflict rule, inserting a
        // second row with the same time, weight, user_type and user_id then fails.
        db.execSQL("create unique index if not exists idx_weight_info_time_weight_user_type_user_id on weight_info (time, weight, user_type, user_id);");
        db.execSQL(CountTableSql.DayCountTable.createSql());
        db.execSQL(CountTableSql.MonthCountTable.createSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through so every later migration step is applied in turn
        switch (oldVersion) {
            // Example: a database at version 33 enters at case 33, drops the day and month count
            // tables, runs the 34 and 35 steps, reaches break, and onCreate then recreates those
            // two tables with their current columns.
            case 25:
                db.execSQL("alter table user_info add loginTime TEXT");
            case 26:
                GpsPointDao.createTable(db, true);
                // strftime('%s') gives seconds, and multiplying by 1000 gives milliseconds; for
                // example, time '1970-01-01 00:01:00' becomes 60000. Every copied point gets ROUTE
                // 0.
                db.execSQL("insert into GPS_POINT(SPORT_ID, ROUTE, LATITUDE, LONGITUDE, ALTITUDE, SPEED, TIME) select sportId, 0, latitude, longitude, altitude, speed, strftime('%s', time) * 1000 from gpssportdata");
                db.execSQL("drop table if exists gpssportdata");
            case 27:
                // The subquery has no FROM clause, so it reads the outer row and stores each
                // section's length in seconds. For example, a start of 10:00:00 and an end of
                // 10:30:00 give 1800.
                db.execSQL("update sportsections set data2 = (select strftime('%s', endTime) - strftime('%s', startTime))");
            case 28:
            case 29:
            case 30:
                db.execSQL("drop table if exists sourcesleepdata");
            case 31:
                db.execSQL("drop table if exists sourcesleepdata");
            case 32:
                db.execSQL("drop table if exists member_info");
                db.execSQL("drop table if exists update_info");
                FamilyDao.dropTable(db, true);
                NormalMemberDao.dropTable(db, true);
                FamilyMemberMapDao.dropTable(db, true);
                // Checked first because alter table fails on a missing table; when weight_info is
                // absent, onCreate later builds it with flag already included. Existing rows are
                // set to 0 instead of being left null.
                if (DbUtils.tableExists(CountTableSql.WeightInfoTable.TABLE_NAME, db)) {
                    db.execSQL("alter table weight_info add flag Integer");
                    db.execSQL("update weight_info set flag = 0");
                }
            case 33:
                db.execSQL(CountTableSql.DayCountTable.dropSql());
                db.execSQL(CountTableSql.MonthCountTable.dropSql());
            case 34:
                // Skipped when the table is absent. Otherwise existing rows start with the new
                // column set to 1.
                if (DbUtils.tableExists("FAMILY_MEMBER_MAP", db)) {
                    db.execSQL("alter table FAMILY_MEMBER_MAP add NEED_OBTAIN_HISTORY_DATA Integer");
                    db.execSQL("update FAMILY_MEMBER_MAP set NEED_OBTAIN_HISTORY_DATA = 1");
                }
            case 35:
                // This step has no existence check, so the sleepinfo table must be present when an
                // upgrade passes through here.
                db.execSQL("alter table sleepinfo add updateTime long");
                db.execSQL("alter table sleepinfo add dayString varchar(20)");
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                // Versions 36 to 50 need no migration and go straight to onCreate.
                break;
            default:
                // Any other old version, for example one below 25, has the listed tables dropped
                // so that onCreate below rebuilds them from scratch.
                DropTables.dropAll(db);
        }
        // Runs after every branch and adds any table that a step dropped or that a later schema
        // introduced.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("sql", "降级" + oldVersion + "->" + newVersion);
        // Nothing is dropped on a downgrade. onCreate only adds missing tables, so existing tables
        // keep the layout they already have.
        onCreate(db);
    }

    /**
     * Lazily builds the single helper from the application context. Because the method is
     * synchronized, two concurrent first calls cannot create two helpers.
     */
    public static synchronized DeliverDatabase getInstance() {
        if (instance == null) {
            instance = new DeliverDatabase(App.getInstance());
        }
        return instance;
    }

    public static SQLiteDatabase getDb() {
        // The first call opens the file, and that is what triggers onCreate, onUpgrade or
        // onDowngrade.
        return getInstance().getWritableDatabase();
    }

    public static synchronized void closeDatabase() {
        if (instance != null) {
            // The session is cleared together with the helper so that getDaoSession never hands
            // out one bound to the closed database.
            daoSession = null;
            instance.close();
            instance = null;
        }
    }

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(getDb()).newSession();
        }
        return daoSession;
    }
}
