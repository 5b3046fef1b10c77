/*
 * Declares the table and column names and the create and drop SQL for three weight-related SQLite
 * tables, with the SQL built as text by string appends. DeliverDatabase runs each createSql while
 * building the schema and runs the two dropSql methods during an upgrade. The day and month tables
 * have identical columns and keys and differ only in table name. The weight_info table has its own
 * autoincrement key and adds upload and flag columns.
 */
package com.cymetro.wankasportwristlet.sql;

import android.provider.BaseColumns;

public class CountTableSql {

    /**
     * Column and table names shared by the SQL below; any other code that reads or writes these
     * columns should refer to these constants so that names and schema stay in step.
     */
    public static class MonthCountTable{
        public static final String TABLE_NAME = "month_count_info";

        public static final String USER_ID = "user_id";
        public static final String USER_TYPE = "user_type";
        public static final String AVERAGE_WEIGHT = "average_weight";
        public static final String AVERAGE_FAT = "average_fat";
        public static final String AVERAGE_WET = "average_wet";
        public static final String AVERAGE_SKELETON = "average_skeleton";
        public static final String AVERAGE_MUSCLE = "average_muscle";
        public static final String AVERAGE_ENTRAILS_FAT = "average_entrails_fat";
        public static final String AVERAGE_CALORIE = "average_calorie";
        public static final String AVERAGE_BMI = "average_bmi";
        public static final String TIME = "time";
        public static final String IS_COUNT = "is_count";

        public static String createSql(){
            StringBuffer sb = new StringBuffer(512);
            sb.append("create table if not exists ").append(TABLE_NAME).append(" (");
            // Produces "_id integer". Because the primary key is declared separately below, this
            // _id is an ordinary column and not a rowid alias, so SQLite does not fill it in
            // automatically.
            sb.append(BaseColumns._ID).append(" ").append("integer").append(",");
            sb.append(USER_ID).append(" ").append("integer").append(",");
            sb.append(USER_TYPE).append(" ").append("integer").append(",");
            sb.append(AVERAGE_WEIGHT).append(" ").append("double").append(",");
            sb.append(AVERAGE_FAT).append(" ").append("double").append(",");
            sb.append(AVERAGE_WET).append(" ").append("double").append(",");
            sb.append(AVERAGE_SKELETON).append(" ").append("double").append(",");
            sb.append(AVERAGE_MUSCLE).append(" ").append("double").append(",");
            sb.append(AVERAGE_ENTRAILS_FAT).append(" ").append("double").append(",");
            sb.append(AVERAGE_CALORIE).append(" ").append("double").append(",");
            sb.append(AVERAGE_BMI).append(" ").append("double").append(",");
            sb.append(TIME).append(" ").append("integer").append(",");
            // Inserts must supply is_count; a row without it is rejected by the not null
            // constraint.
            sb.append(IS_COUNT).append(" ").append("integer not null").append(",");
            // The composite key permits one row per user_id, time and user_type. For example, two
            // inserts with user 5, type 1 and the same time conflict on the second one. The result
            // reads "primary key(user_id,time,user_type)" and closes the column list.
            sb.append("primary key(").append(USER_ID).append(",").append(TIME).append(",").append(USER_TYPE).append(")");
            sb.append(")");
            return sb.toString();
        }

        /**
         * Returns "DROP TABLE IF EXISTS month_count_info", which is safe to run when the table is
         * already gone.
         */
        public static String dropSql(){
            StringBuffer sb = new StringBuffer(64);
            sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);

            return sb.toString();
        }
    }



    /**
     * Same columns, types and key as the month table. Only TABLE_NAME differs, so a schema change
     * here has to be made in both classes.
     */
    public static class DayCountTable{
        public static final String TABLE_NAME = "day_count_info";

        public static final String USER_ID = "user_id";
        public static final String USER_TYPE = "user_type";
        public static final String AVERAGE_WEIGHT = "average_weight";
        public static final String AVERAGE_FAT = "average_fat";
        public static final String AVERAGE_WET = "average_wet";
        public static final String AVERAGE_SKELETON = "average_skeleton";
        public static final String AVERAGE_MUSCLE = "average_muscle";
        public static final String AVERAGE_ENTRAILS_FAT = "average_entrails_fat";
        public static final String AVERAGE_CALORIE = "average_calorie";
        public static final String AVERAGE_BMI = "average_bmi";
        public static final String TIME = "time";
        public static final String IS_COUNT = "is_count";

        /**
         * Builds the same statement text as the month version with day_count_info as the table
         * name. The 512-character buffer is only an initial capacity and grows if the text is
         * longer.
         */
        public static String createSql(){
            StringBuffer sb = new StringBuffer(512);
            sb.append("create table if not exists ").append(TABLE_NAME).append(" (");
            sb.append(BaseColumns._ID).append(" ").append("integer").append(",");
            sb.append(USER_ID).append(" ").append("integer").append(",");
            sb.append(USER_TYPE).append(" ").append("integer").append(",");
            sb.append(AVERAGE_WEIGHT).append(" ").append("double").append(",");
            sb.append(AVERAGE_FAT).append(" ").append("double").append(",");
            sb.append(AVERAGE_WET).append(" ").append("double").append(",");
            sb.append(AVERAGE_SKELETON).append(" ").append("double").append(",");
            sb.append(AVERAGE_MUSCLE).append(" ").append("double").append(",");
            sb.append(AVERAGE_ENTRAILS_FAT).append(" ").append("double").append(",");
            sb.append(AVERAGE_CALORIE).append(" ").append("double").append(",");
            sb.append(AVERAGE_BMI).append(" ").append("double").append(",");
            sb.append(TIME).append(" ").append("integer").append(",");
            sb.append(IS_COUNT).append(" ").append("integer not null").append(",");
            sb.append("primary key(").append(USER_ID).append(",").append(TIME).append(",").append(USER_TYPE).append(")");
            sb.append(")");
            return sb.toString();
        }

        /**
         * Used by the version 33 upgrade step; onCreate then recreates the table with its current
         * columns.
         */
        public static String dropSql(){
            StringBuffer sb = new StringBuffer(64);
            sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);

            return sb.toString();
        }
    }



    /**
     * Holds individual measurements, whereas the two count tables hold averages. This class has no
     * dropSql. DeliverDatabase adds a unique index on time, weight, user_type and user_id on top
     * of this table.
     */
    public static class WeightInfoTable{
        public static final String TABLE_NAME = "weight_info";

        public static final String USER_ID = "user_id";
        public static final String USER_TYPE = "user_type";
        public static final String WEIGHT = "weight";
        public static final String FAT = "fat";
        public static final String WET = "wet";
        public static final String SKELETON = "skeleton";
        public static final String MUSCLE = "muscle";
        public static final String ENTRAILS_FAT = "entrails_fat";
        public static final String CALORIE = "calorie";
        public static final String BMI = "bmi";
        public static final String TIME = "time";
        public static final String IS_UPLOAD = "is_upload";

        /**
         * Added to existing tables by the version 32 upgrade with alter table; new tables get it
         * from createSql.
         */
        public static final String FLAG = "flag";

        public static String createSql(){
            StringBuffer sb = new StringBuffer(512);
            sb.append("create table if not exists ").append(TABLE_NAME).append(" (");
            // Here _id is the rowid alias and autoincrement, so SQLite assigns increasing ids and
            // never reuses one from a deleted row.
            sb.append(BaseColumns._ID).append(" ").append("integer primary key autoincrement").append(",");
            sb.append(USER_ID).append(" ").append("integer").append(",");
            sb.append(USER_TYPE).append(" ").append("integer").append(",");
            sb.append(WEIGHT).append(" ").append("double").append(",");
            sb.append(FAT).append(" ").append("double").append(",");
            sb.append(WET).append(" ").append("double").append(",");
            sb.append(SKELETON).append(" ").append("double").append(",");
            sb.append(MUSCLE).append(" ").append("double").append(",");
            sb.append(ENTRAILS_FAT).append(" ").append("double").append(",");
            sb.append(CALORIE).append(" ").append("double").append(",");
            sb.append(BMI).append(" ").append("double").append(",");
            sb.append(TIME).append(" ").append("integer").append(",");
            sb.append(IS_UPLOAD).append(" ").append("integer").append(",");
            // SQLite type names are case-insensitive, so "Integer" gets integer affinity. No comma
            // follows because this is the last column before the closing parenthesis.
            sb.append(FLAG).append(" ").append("Integer");
            sb.append(")");
            return sb.toString();
        }

    }
}
