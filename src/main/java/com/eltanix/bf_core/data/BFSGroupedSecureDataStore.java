/*
 * Stores typed values as byte blobs in one SQLite table keyed by a group and key pair, and keeps
 * the parent store's integrity hash current after every change. Each typed write encodes its value
 * to bytes and goes through writeBytes, which updates or inserts the row, or deletes it when the
 * bytes are null, then marks the store dirty and flushes so the hash is rewritten. Reads go
 * through readBytes and decode the same way, and a missing row yields null. The overloads without
 * a group use a fixed placeholder group. generateHash digests every blob in group and key order,
 * and BFSSecureDataStore compares that digest with its stored hash.
 */
package com.eltanix.bf_core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.bf_core.debug.BFSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * A basic, hash-verified, grouped key/value store.  Provides simple primitive read 
 * and write functionality for strings, ints and floats.  Allows for the storage 
 * and retrieval of arbitrary data blobs, and optionally serializes objects that 
 * implement Java Serializable.
 * </p>
 */
public class BFSGroupedSecureDataStore extends BFSSecureDataStore
{
	private static final int DATABASE_VERSION = 1;

	/**
	 * Group used by every overload without a group argument, so ungrouped keys share one
	 * namespace; passing this same string as a group reaches those same rows.
	 */
	private static final String NULL_GROUP = "_____null";
    private static final String STRING_ENCODING = "UTF-8";
    
	private static final String TABLE_NAME = "properties";

	/**
	 * Order matters: queries project COLUMNS as listed, and readBytes and generateHash read the
	 * blob by cursor index 2.
	 */
	private static final String[] COLUMNS = {"keygroup", "keyname", "data"};
	private static final String[] INDICES = {"group_index", "key_index"};
	
	private static final String SQL_CREATE_TABLE = 
		String.format(
			"CREATE TABLE %s (%s TEXT, %s TEXT, %s BLOB)",
			TABLE_NAME,
			COLUMNS[0],
			COLUMNS[1],
			COLUMNS[2]);
	
	private static final String SQL_DROP_TABLE = 
		String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
	private static final String SQL_CREATE_GROUP_INDEX = 
		String.format("CREATE INDEX %s ON %s (%s)", INDICES[0], TABLE_NAME, COLUMNS[0]);
	private static final String SQL_CREATE_KEY_INDEX = 
		String.format("CREATE INDEX %s ON %s (%s)", INDICES[1], TABLE_NAME, COLUMNS[1]);
	private static final String SQL_DROP_GROUP_INDEX = 
		String.format("DROP INDEX IF EXISTS %s", INDICES[0]);
	private static final String SQL_DROP_KEY_INDEX = 
		String.format("DROP INDEX IF EXISTS %s", INDICES[1]);
	
	/**
	 * The parent constructor opens the database and calls back into getDatabaseVersion,
	 * generateHash and resetData before this constructor returns, which works because those
	 * overrides use only static fields.
	 */
	public BFSGroupedSecureDataStore(Context context, String databaseName)
	{
		super(context, databaseName);
	}

	@Override
	protected int getDatabaseVersion()
	{
		return DATABASE_VERSION;
	}
	
	/**
	 * The parent constructor calls this only when a verified stored version differs from
	 * DATABASE_VERSION; existing rows are left as they are.
	 */
	@Override
	protected void upgradeDatabase(SQLiteDatabase db, int oldVersion)
	{
	}

	@Override
	public void writeFloat(String key, Float value)
	{
		this.writeFloat(key, NULL_GROUP, value);
	}
	
	public void writeFloat(String key, String group, Float value)
	{
		byte[] data = null;
		// A null value leaves data null, which writeBytes turns into a delete of the key.
		if (value != null)
		{
			// ByteBuffer defaults to big-endian, so 1.0f is stored as the four bytes 3F 80 00 00,
			// and readFloat decodes with the same order.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putFloat(value.floatValue());
			data = buffer.array();
		}
		
		this.writeBytes(key, group, data);
	}

	@Override
	public void writeInt(String key, Integer value)
	{
		this.writeInt(key, NULL_GROUP, value);
	}
	
	public void writeInt(String key, String group, Integer value)
	{
		byte[] data = null;
		if (value != null)
		{
			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4);
			buffer.putInt(value.intValue());
			data = buffer.array();
		}
		
		this.writeBytes(key, group, data);
	}

	@Override
	public void writeString(String key, String value)
	{
		this.writeString(key, NULL_GROUP, value);
	}

	public void writeString(String key, String group, String value)
	{
		byte[] data = null;
		if (value != null)
		{
			try {
				// If encoding fails, data stays null and writeBytes deletes the key.
				data = value.getBytes(STRING_ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
		}

		this.writeBytes(key, group, data);
	}

	@Override
	public void writeData(String key, byte[] value)
	{
		this.writeData(key, NULL_GROUP, value);
	}
	
	public void writeData(String key, String group, byte[] value)
	{
		this.writeBytes(key, group, value);
	}

	@Override
	public void writeObject(String key, Object value)
	{
		this.writeObject(key, NULL_GROUP, value);
	}
	
	public void writeObject(String key, String group, Object value)
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try
		{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// A null value serializes as a null reference, so a blob is still stored rather than
			// the key being deleted. A value that cannot be serialized is logged by the catch
			// below and nothing is written.
			oos.writeObject(value);
			oos.flush();

			byte[] data = baos.toByteArray();
			this.writeData(key, group, data);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSGroupedSecureDataStore.writeObject()", e);
		}
		finally
		{
			if (oos != null)
			{
				try {oos.close();} catch (Exception e) {};
			}

			if (baos != null)
			{
				try {baos.close();} catch (Exception e) {};
			}
		}
	}
	
	@Override
	public String readString(String key)
	{
		return this.readString(key, NULL_GROUP);
	}
	
	public String readString(String key, String group)
	{
		String retVal = null;
		byte[] data = this.readBytes(key, group);
		if (data != null)
		{
			try {
				retVal = new String(data, STRING_ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
		}

		return retVal;
	}
	
	@Override
	public Integer readInt(String key)
	{
		return this.readInt(key, NULL_GROUP);
	}
	
	public Integer readInt(String key, String group)
	{
		Integer retVal = null;
		byte[] data = this.readBytes(key, group);
		if (data != null)
		{
			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4);
			// A blob longer than 4 bytes overflows this buffer. A shorter one leaves zero bytes at
			// the end, so a 2-byte blob 01 02 reads as 0x01020000.
			buffer.put(data);
			// Resets the position to 0 so getInt reads the bytes just put.
			buffer.rewind();
			retVal = new Integer(buffer.getInt());
		}

		return retVal;
	}

	@Override
	public Float readFloat(String key)
	{
		return this.readFloat(key, NULL_GROUP);
	}

	public Float readFloat(String key, String group)
	{
		Float retVal = null;
		byte[] data = this.readBytes(key, group);
		if (data != null)
		{
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.put(data);
			buffer.rewind();
			retVal = new Float(buffer.getFloat());
		}

		return retVal;
	}

	@Override
	public byte[] readData(String key)
	{
		return this.readData(key, NULL_GROUP);
	}
	
	public byte[] readData(String key, String group)
	{
		return this.readBytes(key, group);
	}

	@Override
	public Object readObject(String key)
	{
		return this.readObject(key, NULL_GROUP);
	}

	public Object readObject(String key, String group)
	{
		ObjectInputStream ois = null;
		ByteArrayInputStream bais = null;
		Object retVal = null;
		try
		{
			// A missing row gives null and no stream is opened. A blob that does not deserialize
			// is logged and null is returned.
			byte[] data = this.readData(key, group);
			if (data != null)
			{
				bais = new ByteArrayInputStream(data);
				ois = new ObjectInputStream(bais);
				retVal = ois.readObject();
			}

		}
		catch (Exception e)
		{
			BFSDebug.e("BFSGroupedSecureDataStore.readObject()", e);
		}
		finally
		{
			if (ois != null)
			{
				try {ois.close();} catch (Exception e) {};
			}

			if (bais != null)
			{
				try {bais.close();} catch (Exception e) {};
			}
		}
		
		return retVal;
	}
	
	private void writeBytes(String key, String group, byte[] data)
	{
		if (data != null)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMNS[2], data);
			
			// Update first and insert only when no row matched, so each group and key pair keeps a
			// single row as long as every write goes through here.
			int count = mDb.update(
					TABLE_NAME,
					values,
					String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), 
					new String[]{group, key});
			
			if (count <= 0)
			{
				values.put(COLUMNS[0], group);
				values.put(COLUMNS[1], key);
				mDb.insert(
					TABLE_NAME, 
					null, 
					values);
			}
		}
		else
		{
			// Only null data reaches this delete, so stored rows always hold a blob.
			mDb.delete(
					TABLE_NAME, 
					String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]),
					new String[]{group, key});
		}
		
		// The hash is stored with each write, so a process killed before flush or close still
		// verifies on the next start.
		m_dirty = true;
		// flush sees m_dirty set and rewrites the hash through generateHash over the whole table,
		// so each write costs a full-table digest.
		flush();
	}

	private byte[] readBytes(String key, String group)
	{
		byte[] data = null;
		Cursor cursor = null;
		try
		{
			// Only the first matching row is read.
			cursor = mDb.query(
					TABLE_NAME,
					COLUMNS, 
					String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), 
					new String[]{group, key}, 
					null, 
					null, 
					null,
					null);
			
			if ((cursor != null) && cursor.moveToNext())
			{
				data = cursor.getBlob(2);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return data;
	}

	@Override
	protected byte[] generateHash()
	{
		byte[] retVal = null;
		MessageDigest md;
		Cursor cursor = null;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
			// Rows are ordered by group and key so the digest is stable
			cursor = mDb.query(
				TABLE_NAME,
			    COLUMNS,
			    null,
			    null, 
			    null,
			    null, 
			    String.format("%s, %s", COLUMNS[0], COLUMNS[1]),
			    null);

			if (cursor != null)
			{
				for (; cursor.moveToNext();)
				{
					byte[] data = cursor.getBlob(2);
					// The digest covers the blob values only, fed in group and key order.
					md.update(data, 0, data.length);
				}				
			}

			// With no rows this is the SHA-1 digest of empty input, still a 20-byte value.
			retVal = md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// If SHA-1 is unavailable, retVal stays null and that null is what gets stored or
			// compared as the hash.
			BFSDebug.e("BFSSecureDataStore.updateHash()");
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return retVal;
	}
	
	@Override
	protected void resetData(SQLiteDatabase db) 
	{
		// Drops and recreates the table and both indices, wiping every row. The parent calls
		// updateHash right after.
		db.execSQL(SQL_DROP_TABLE);
		db.execSQL(SQL_DROP_KEY_INDEX);
		db.execSQL(SQL_DROP_GROUP_INDEX);
		db.execSQL(SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_KEY_INDEX);
		db.execSQL(SQL_CREATE_GROUP_INDEX);
	}

	@Override
	protected void createTables(SQLiteDatabase db) 
	{
		// Runs from DatabaseHelper.onCreate after the header table is created, only when the
		// database file is new.
		db.execSQL(SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_KEY_INDEX);
		db.execSQL(SQL_CREATE_GROUP_INDEX);
	}
}
