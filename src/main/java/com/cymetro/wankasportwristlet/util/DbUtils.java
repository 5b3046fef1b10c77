/*
 * Converts values into the argument arrays that SQLite calls expect, and checks whether a table
 * exists.
 */
package com.cymetro.wankasportwristlet.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {
	/**
	 * Calls toString on each argument, so a null element throws NullPointerException.
	 */
	public static String[] toStringArray(Object...objects) {
		String[] result = new String[objects.length];
		for (int i = 0; i<result.length; i++) {
			result[i] = objects[i].toString();
		}
		return result;
	}


	public static Double[] toDoubleArray(double...objects) {
		Double[] result = new Double[objects.length];
		for (int i = 0; i<result.length; i++) {
			result[i] = objects[i];
		}
		return result;
	}

	/**
	 * Queries sqlite_master with the name as a bound argument and returns true when any row
	 * matches. The cursor is closed before the result is returned.
	 */
	public static boolean tableExists(String table, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				DbUtils.toStringArray(table)
		);
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}


}
