package com.mirino.batterysaver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Stores the saver options (rows 1..3 are the standard options, row 4 the "none" snapshot) and the
 * recorded battery levels.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "batterysaver.db";
	static final int DATABASE_VERSION = 1;

	static final String TABLE_SAVER_OPTIONS = "saver_options";
	static final String TABLE_BATTERY_USAGE = "battery_usage";

	// Row of the "none" option, added by SaverActivity after the three standard options
	static final int NONE_ROW_ID = 4;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_BATTERY_USAGE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "percentage REAL, created_at INTEGER)");
		createSaverOptions(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The saver options are rebuilt through updateSqlScripts when the app version changes
	}

	/**
	 * Creates the saver option table with the standard options of this version as rows 1..3.
	 */
	private void createSaverOptions(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_SAVER_OPTIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT, percent TEXT, brightness REAL, timeout INTEGER, vibrate INTEGER, "
				+ "wifi INTEGER, bluetooth INTEGER, sync INTEGER, haptic INTEGER)");

		//Brightness is a 0..1 fraction and the timeout is in milliseconds
		addSaverOptionsRow(db, "SUPER SAVER", "+50%", 0.1, 15000, false, false, false, false, false);
		addSaverOptionsRow(db, "SAVER", "+30%", 0.3, 30000, false, false, true, true, false);
		addSaverOptionsRow(db, "LIGHT SAVER", "+10%", 0.5, 60000, true, true, true, true, true);
	}

	public void addSaverOptionsRow(SQLiteDatabase db, String title, String percent, double brightness,
			int timeout, boolean vibrate, boolean wifi, boolean bluetooth, boolean sync, boolean haptic) {
		ContentValues values = saverValues(brightness, timeout, vibrate, wifi, bluetooth, sync, haptic);
		values.put("title", title);
		values.put("percent", percent);
		db.insert(TABLE_SAVER_OPTIONS, null, values);
	}

	private ContentValues saverValues(double brightness, int timeout, boolean vibrate, boolean wifi,
			boolean bluetooth, boolean sync, boolean haptic) {
		ContentValues values = new ContentValues();
		values.put("brightness", brightness);
		values.put("timeout", timeout);
		values.put("vibrate", vibrate);
		values.put("wifi", wifi);
		values.put("bluetooth", bluetooth);
		values.put("sync", sync);
		values.put("haptic", haptic);
		return values;
	}

	/**
	 * Reads one saver option; its id is the row id minus 1, so the standard rows 1..3 get ids 0..2.
	 */
	public SaverActivity.SaverOption getSaverOption(int rowId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_SAVER_OPTIONS, null, "id = ?",
				new String[] { Integer.toString(rowId) }, null, null, null);
		SaverActivity.SaverOption option = null;

		if (cursor.moveToFirst()) {
			option = new SaverActivity.SaverOption();
			option.id = rowId - 1;
			option.title = cursor.getString(cursor.getColumnIndex("title"));
			option.percent = cursor.getString(cursor.getColumnIndex("percent"));
			option.brightness = cursor.getDouble(cursor.getColumnIndex("brightness"));
			option.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
			option.vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) != 0;
			option.wifi = cursor.getInt(cursor.getColumnIndex("wifi")) != 0;
			option.bluetooth = cursor.getInt(cursor.getColumnIndex("bluetooth")) != 0;
			option.sync = cursor.getInt(cursor.getColumnIndex("sync")) != 0;
			option.haptic = cursor.getInt(cursor.getColumnIndex("haptic")) != 0;
		}

		cursor.close();
		db.close();
		return option;
	}

	public boolean noneOptionIsSet() {
		SQLiteDatabase db = getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, TABLE_SAVER_OPTIONS, "id = ?",
				new String[] { Integer.toString(NONE_ROW_ID) });
		db.close();
		return count > 0;
	}

	public void updateNoneTable(double brightness, int timeout, boolean vibrate, boolean wifi,
			boolean bluetooth, boolean sync, boolean haptic) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_SAVER_OPTIONS, saverValues(brightness, timeout, vibrate, wifi, bluetooth, sync, haptic),
				"id = ?", new String[] { Integer.toString(NONE_ROW_ID) });
		db.close();
	}

	/**
	 * Rebuilds the saver options from the ones this version ships; the battery history stays. The
	 * "none" row is gone afterwards, so SaverActivity captures it again.
	 */
	public void updateSqlScripts() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVER_OPTIONS);
		createSaverOptions(db);
		db.close();
	}

	/**
	 * Records a battery level (0..1) with the time it was taken.
	 */
	public void addBatteryUsageRow(double percentage) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("percentage", percentage);
		values.put("created_at", System.currentTimeMillis());
		db.insert(TABLE_BATTERY_USAGE, null, values);
		db.close();
	}

	/**
	 * All recorded battery levels, oldest first.
	 */
	public BatteryDbResults[] getBatteryUsageRecords() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_BATTERY_USAGE, new String[] { "percentage", "created_at" },
				null, null, null, null, "created_at, id");
		BatteryDbResults[] results = new BatteryDbResults[cursor.getCount()];

		for (int i = 0; cursor.moveToNext(); i++) {
			results[i] = new BatteryDbResults();
			results[i].percentage = cursor.getDouble(0);
			results[i].created_at = new Date(cursor.getLong(1));
		}

		cursor.close();
		db.close();
		return results;
	}

	/**
	 * One recorded battery level.
	 */
	public static class BatteryDbResults {
		public double percentage;
		public Date created_at;

		// Milliseconds since the level was recorded
		public long getTimeElapsed() {
			return System.currentTimeMillis() - created_at.getTime();
		}
	}
}
