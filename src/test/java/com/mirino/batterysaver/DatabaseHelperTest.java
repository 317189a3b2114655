/*
 * Takes one DatabaseHelper through its rows: the three standard options created with the database,
 * the "none" row added and then updated, and updateSqlScripts, after which it checks which rows
 * are left.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void profilesNoneRowAndHistorySurviveAnUpdate() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		for (int row = 1; row <= 3; row++) {
			// Option ids are the row id minus one, so rows 1..3 read back as 0..2.
			assertEquals(row - 1, db.getSaverOption(row).id);
		}
		assertFalse(db.noneOptionIsSet());
		assertNull(db.getSaverOption(4));

		// With three rows already present, the autoincrement id makes this insert row 4, the row
		// that noneOptionIsSet and updateNoneTable work on.
		db.addSaverOptionsRow(db.getWritableDatabase(), "NONE", "null", 0.5, 30000, true, true, true, true, true);
		assertTrue(db.noneOptionIsSet());
		// The update writes only the setting columns, so the title and percent of the inserted row
		// stay as they were.
		db.updateNoneTable(0.2, 15000, false, true, false, true, false);
		SaverActivity.SaverOption none = db.getSaverOption(4);
		assertEquals(3, none.id);
		assertEquals(0.2, none.brightness, 0);
		assertEquals(15000, none.timeout);
		assertTrue(!none.vibrate && none.wifi && !none.bluetooth && none.sync && !none.haptic);

		db.addBatteryUsageRow(0.9);
		db.addBatteryUsageRow(0.8);
		db.updateSqlScripts();

		// The profiles are rebuilt without NONE; the battery history stays, oldest first
		assertFalse(db.noneOptionIsSet());
		assertEquals("LIGHT SAVER", db.getSaverOption(3).title);
		DatabaseHelper.BatteryDbResults[] records = db.getBatteryUsageRecords();
		assertEquals(2, records.length);
		// Both rows may carry the same millisecond, and the query then orders by id, which keeps
		// the insert order.
		assertEquals(0.9, records[0].percentage, 0);
		assertEquals(0.8, records[1].percentage, 0);
		assertTrue(records[0].getTimeElapsed() >= 0 && records[0].getTimeElapsed() < 60000);
	}
}
