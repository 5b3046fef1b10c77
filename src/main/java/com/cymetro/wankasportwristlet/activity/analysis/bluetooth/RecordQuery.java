package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

import java.util.ArrayList;
import java.util.List;

public class RecordQuery {
	private DeliverDatabase database;

	public RecordQuery() {
		database = DeliverDatabase.getInstance();
	}

	/**
	 * Returns the assigned (flag 0) weight_info rows for the current member with startTime <= time <
	 * endTime. The end is exclusive. The list is empty if the database is not open or no row
	 * matches.
	 */
	public List<ChartRecord> queryByTime(long startTime, long endTime) {
		List<ChartRecord> records = new ArrayList<ChartRecord>();
		SQLiteDatabase db = database.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query("weight_info",
					null, "time>=? and time <? and user_id=? and user_type=? and flag=0",
					new String[] { String.valueOf(startTime),
							String.valueOf(endTime),
							String.valueOf(MemberStore.getCurrentMember().getUserId()),
							String.valueOf(MemberStore.getCurrentMember().getUserType()) }, null, null, null);
			while (cursor.moveToNext()) {
				ChartRecord record = fromCursor(cursor);
				records.add(record);
			}
			cursor.close();
		}
		return records;
	}

	/**
	 * Reads a weight record from the current row of the cursor.
	 */
	public ChartRecord fromCursor(Cursor cursor) {
		// Columns are looked up by name, so the order of columns in the table does not matter.
		// Each row is read into a new ChartRecord.
		ChartRecord record = new ChartRecord();
		record.setType(cursor.getInt(cursor
				.getColumnIndex("user_type")));
		record.setTime(cursor.getLong(cursor
				.getColumnIndex("time")));
		record.setBmi(cursor.getDouble(cursor
				.getColumnIndex("bmi")));
		record.setCalorie(cursor.getDouble(cursor
				.getColumnIndex("calorie")));
		record.setEntrailsFat(cursor.getDouble(cursor
				.getColumnIndex("entrails_fat")));
		record.setFat(cursor.getDouble(cursor
				.getColumnIndex("fat")));
		record.setMuscle(cursor.getDouble(cursor
				.getColumnIndex("muscle")));
		record.setSkeleton(cursor.getDouble(cursor
				.getColumnIndex("skeleton")));
		record.setWeight(cursor.getDouble(cursor
				.getColumnIndex("weight")));
		record.setWet(cursor.getDouble(cursor
				.getColumnIndex("wet")));
		return record;
	}
}
