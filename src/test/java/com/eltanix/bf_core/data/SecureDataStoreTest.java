/*
 * Tests the simple and grouped secure data stores, which keep typed values in SQLite databases
 * under the app context. Values of each type survive close and reopen, and grouped keys stay
 * apart. Writing null deletes only that key. A value changed outside the store wipes every key
 * once the stored hash fails to match. Writes made after the last flush are visible to a second
 * store. tamper edits a database directly, without going through a store.
 */
package com.eltanix.bf_core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.testing.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The engine's typed key-value stores, checked against their stored hash. */
public class SecureDataStoreTest extends AppTestCase {
	private final Context app = ApplicationContext.getMainApplicationInstance();

	@Test
	public void simpleStoreKeepsEachTypeAcrossCloseAndReopen() {
		BFSSimpleSecureDataStore store = new BFSSimpleSecureDataStore(app, "simple.db");
		store.writeInt("level", 42);
		store.writeFloat("speed", 1.5f);
		// The non-ASCII string checks that text round-trips unchanged.
		store.writeString("name", "Ninjä");
		store.writeData("blob", new byte[] {1, 2, 3});
		store.writeObject("list", new ArrayList<String>(Arrays.asList("a", "b")));
		store.writeInt("gone", 7);
		// Writing null removes the key, so the read below gives null.
		store.writeInt("gone", null);
		// A value that is not Serializable is not stored, so reading it gives null.
		store.writeObject("notSerializable", new Object());
		store.close();

		store = new BFSSimpleSecureDataStore(app, "simple.db");
		assertEquals(Integer.valueOf(42), store.readInt("level"));
		assertEquals(Float.valueOf(1.5f), store.readFloat("speed"));
		assertEquals("Ninjä", store.readString("name"));
		assertArrayEquals(new byte[] {1, 2, 3}, store.readData("blob"));
		assertEquals(Arrays.asList("a", "b"), store.readObject("list"));
		assertNull(store.readInt("gone"));
		assertNull(store.readObject("notSerializable"));
		store.close();
	}

	@Test
	public void groupedStoreKeepsGroupsApartAndNullDeletesOnlyItsOwnKey() {
		BFSGroupedSecureDataStore store = new BFSGroupedSecureDataStore(app, "grouped.db");
		store.writeInt("score", "world1", 1);
		store.writeInt("score", "world2", 2);
		// A write without a group is kept apart from both groups.
		store.writeInt("score", 3);
		store.writeString("name", "world1", "kept");
		store.writeString("name", "world2", "dropped");
		// Null removes only world2's name; world1's is kept.
		store.writeString("name", "world2", null);
		store.close();

		store = new BFSGroupedSecureDataStore(app, "grouped.db");
		assertEquals(Integer.valueOf(1), store.readInt("score", "world1"));
		assertEquals(Integer.valueOf(2), store.readInt("score", "world2"));
		assertEquals(Integer.valueOf(3), store.readInt("score"));
		assertEquals("kept", store.readString("name", "world1"));
		assertNull(store.readString("name", "world2"));
		store.close();
	}

	@Test
	public void valueChangedBehindTheStoreIsDetectedAndAllDataWiped() {
		BFSSimpleSecureDataStore simple = new BFSSimpleSecureDataStore(app, "simple.db");
		simple.writeInt("coins", 10);
		simple.writeString("name", "ninja");
		simple.close();
		// Only the coins bytes are changed, yet the reopened store also drops the untouched name,
		// because the hash check wipes all data. The key column is named key here and keyname in
		// the grouped store.
		tamper("simple.db", "UPDATE properties SET data = X'000003E7' WHERE key = 'coins'");
		simple = new BFSSimpleSecureDataStore(app, "simple.db");
		assertNull(simple.readInt("coins"));
		assertNull(simple.readString("name"));
		simple.close();

		BFSGroupedSecureDataStore grouped = new BFSGroupedSecureDataStore(app, "grouped.db");
		grouped.writeInt("coins", "bank", 10);
		grouped.writeInt("lives", "bank", 3);
		// flush writes the rows before they are edited, and checkIntegrity runs the same check
		// without reopening the store.
		grouped.flush();
		tamper("grouped.db", "UPDATE properties SET data = X'000003E7' WHERE keyname = 'coins'");
		grouped.checkIntegrity();
		assertNull(grouped.readInt("coins", "bank"));
		assertNull(grouped.readInt("lives", "bank"));
		grouped.close();
	}

	@Test
	public void writesSinceTheLastFlushSurviveAProcessKilledBeforeClose() {
		BFSSimpleSecureDataStore simple = new BFSSimpleSecureDataStore(app, "simple.db");
		simple.writeInt("coins", 10);
		simple.flush();
		simple.writeInt("lives", 3);
		// A second store on the same file already reads lives, although it was written after the
		// last flush and the first store was never closed.
		assertEquals(Integer.valueOf(3), new BFSSimpleSecureDataStore(app, "simple.db").readInt("lives"));

		BFSGroupedSecureDataStore grouped = new BFSGroupedSecureDataStore(app, "grouped.db");
		grouped.writeInt("coins", "bank", 10);
		grouped.flush();
		grouped.writeInt("lives", "bank", 3);
		assertEquals(Integer.valueOf(3), new BFSGroupedSecureDataStore(app, "grouped.db").readInt("lives", "bank"));
	}

	private void tamper(String database, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}
}
