/*
 * Drops every table in a fixed name list. Each statement uses if exists, so absent names cause no
 * error. DeliverDatabase calls this for unrecognised old versions, and onCreate then rebuilds the
 * schema.
 */
package com.cymetro.wankasportwristlet.sql;

import android.database.sqlite.SQLiteDatabase;

public class DropTables {
    public static void dropAll(SQLiteDatabase db) {
        String[] tables = {"chat","chatmsg","sleepinfo","sportinfo",
                "processes","friends","groups","sportsections","sleepinfo",
                "sportinfo","user_info","user_relation","circle",
                "activityforcicle","chatMessages","systemNotice",
                "GPS_POINT","DAY_SUMMARY",
        };

        for (String table : tables) {
            db.execSQL("drop table if exists " + table);
        }
    }
}
