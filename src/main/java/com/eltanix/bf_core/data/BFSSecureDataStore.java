package com.eltanix.bf_core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltanix.bf_core.debug.BFSDebug;

import java.security.MessageDigest;

/**
 * <p>
 * Data Store Layer
 * </p>
 */
public abstract class BFSSecureDataStore
{
	private static final int CORE_DATABASE_VERSION = 1;

	/**
	 * Fixed key of the header row that holds both the hash and the schema version.
	 */
	private static final String COLUMN_KEY = "com.backlfipstudios.android.data.metadata";

	private static final String TABLE_NAME = "header";
	private static final String[] COLUMNS = {"key", "st", "version"};

	private static final String SQL_CREATE_TABLE = 
		String.format(
			"CREATE TABLE %s (%s TEXT, %s BLOB, %s INTEGER)",
			TABLE_NAME,
			COLUMNS[0],
			COLUMNS[1],
			COLUMNS[2]);
	
	protected SQLiteDatabase mDb = null;
	protected DatabaseHelper mDatabaseHelper = null;
	/**
	 * Set by writes. flush recomputes the hash only while this is true.
	 */
	protected boolean m_dirty = false;
	
	/**
	 * <p>
	 * Instantiates a new object.  Open the underlying sqlite database file, 
	 * validates it's integrity against the hash and if it fails, the file is 
	 * cleared and the data must be rewritten.
	 * </p>
	 *  
	 * @param context The android context
	 * @param databaseName Database filename of the underlying store (must be 
	 * unique across the broader application as it is not protected by 
	 * internal locks)
	 */
	public BFSSecureDataStore(Context context, String databaseName)
	{
		// Runs before the subclass constructor body, so the abstract hooks called here can rely
		// only on mDb and static state.
		mDatabaseHelper = new DatabaseHelper(context, databaseName);
		mDb = mDatabaseHelper.getWritableDatabase();

		// A store with no stored hash, such as a newly created file, passes verification.
		if (verifyHash())
		{
			Integer version = readVersion();
			if (version != null)
			{
				// A missing version skips the upgrade. The current version is written below either
				// way.
				if (version.intValue() != getDatabaseVersion())
				{
					this.upgradeDatabase(mDb, version);
				}
			}
		}
		else
		{
			// Only the subclass tables are reset. The header row stays and receives the new hash.
			resetData(mDb);
			updateHash();
		}
		
		// Written on every open, including after a reset.
		writeVersion(getDatabaseVersion());
	}
	
	/**
	 * <p>
	 * Checks the integrity of the underlying database file against the hash.  
	 * If the file has been tampered with, the file contents are reset. 
	 * </p>
	 */
	public void checkIntegrity()
	{
		if (!verifyHash())
		{
			resetData(mDb);
			updateHash();
		}		
	}

	/**
	 * <p>
	 * Closes the underlying sqlite database.
	 * </p>
	 */
	public void close() 
	{
		// A pending hash must be stored before the connection closes, or the next open fails
		// verification and resets the data.
		flush();
		mDatabaseHelper.close();
	}
	
	public void flush()
	{
		if (m_dirty)
		{
			updateHash();
			m_dirty = false;
		}
	}
	
	/**
	 * <p>
	 * Update the verification hash for all internal data.
	 * </p>
	 */
	private void updateHash()
	{
		this.writeHash(generateHash());
	}

	/**
	 * <p>
	 * Verifies the hash of the underlying database file.  Returns true if the 
	 * hash matches.
	 * </p>
	 * 
	 * @return True if the hash matches
	 */
	private boolean verifyHash()
	{
		boolean retVal = true;
		try
		{
			byte[] stored = readHash();
			if (stored != null)
			{
				byte[] generated = generateHash();
			    // Constant-time comparison of the stored digest against a freshly computed one.
			    if (!MessageDigest.isEqual(stored, generated))
			    {
			    	retVal = false;
			    	BFSDebug.w("BFSSecureDataStore.verifyHash(): Verification failed, nuking data.");
			    }
			}
		}
		catch (SQLException e)
		{
			// An SQL error during the check counts as a pass, so the data is kept.
			BFSDebug.e("BFSSecureDataStore.verifyHash()");
		}
		
		return retVal;
	}
	
	/**
	 * <p>
	 * Internal helper to read the stored version value for the underlying 
	 * database layer.
	 * </p>
	 * 
	 * @return The stored version of the underlying database file
	 */
	private Integer readVersion()
	{
		Integer version = null;
		Cursor cursor = null;
		try
		{
			cursor = mDb.query(
					TABLE_NAME, 
					COLUMNS, 
					String.format("%s = ?", COLUMNS[0]), 
					new String[]{COLUMN_KEY}, 
					null, 
					null, 
					null, 
					null);
		
			if ((cursor != null) && cursor.moveToNext())
			{
				version = new Integer(cursor.getInt(2));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return version;
	}
	
	/**
	 * <p>
	 * Stores the value of the current database version.
	 * </p>
	 * 
	 * @param value Version of the underlying database
	 */
	private void writeVersion(int value)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMNS[0], COLUMN_KEY);
		values.put(COLUMNS[2], Integer.valueOf(value));

		// A null where clause updates every header row. An insert happens only when the table is
		// empty.
		int count = mDb.update(
				TABLE_NAME, 
				values,
				null,
				null);
		
		if (count <= 0)
		{
			mDb.insert(
					TABLE_NAME, 
					null, 
					values);
		}		
	}
	
	/**
	 * <p>
	 * Stores the value of the current verification hash.
	 * </p>
	 * 
	 * @param value Hash value for the stored data
	 */
	private void writeHash(byte[] value)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMNS[0], COLUMN_KEY);
		values.put(COLUMNS[1], value);

		// Same upsert as writeVersion. A row inserted here has no version until writeVersion runs.
		int count = mDb.update(
				TABLE_NAME, 
				values,
				null,
				null);
		
		if (count <= 0)
		{
			mDb.insert(
					TABLE_NAME, 
					null, 
					values);
		}		
	}

	/**
	 * <p>
	 * Retrieves the stored hash value for the current application data blob.
	 * </p>
	 * 
	 * @return The stored hash value for the application data
	 */
	private byte[] readHash()
	{
		byte[] hash = null;
		Cursor cursor = null;
		try
		{
			cursor = mDb.query(
					TABLE_NAME, 
					COLUMNS, 
					String.format("%s = ?", COLUMNS[0]), 
					new String[]{COLUMN_KEY}, 
					null, 
					null, 
					null, 
					null);
		
			if ((cursor != null) && cursor.moveToNext())
			{
				hash = cursor.getBlob(1);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return hash;
	}
	
	protected abstract void resetData(SQLiteDatabase db);
	protected abstract void createTables(SQLiteDatabase db);
	protected abstract byte[] generateHash();
	protected abstract int getDatabaseVersion();
	protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion);

	public abstract void writeFloat(String key, Float value);
	public abstract void writeInt(String key, Integer value);
	public abstract void writeString(String key, String value);
	public abstract void writeData(String key, byte[] value);
	public abstract void writeObject(String key, Object value);

	public abstract String readString(String key);
	public abstract Integer readInt(String key);
	public abstract Float readFloat(String key);
	public abstract byte[] readData(String key);
	public abstract Object readObject(String key);

	/**
	 * <p>
	 * A helper for instantiating and versioning a sqlite database object.
	 * </p>
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(Context context, String databaseName) 
		{
			// getDatabaseVersion is called here during the outer constructor, so subclasses must
			// return a constant.
			super(context, databaseName, null, getDatabaseVersion());
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(SQL_CREATE_TABLE);
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
}
