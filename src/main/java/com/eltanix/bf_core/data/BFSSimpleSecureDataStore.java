/*
 * Persists typed values under string keys as byte blobs in a single two-column SQLite table, with
 * the database lifecycle and integrity hash wired in through the BFSSecureDataStore overrides.
 * Each typed writer turns its value into bytes and hands them to writeBytes, which upserts the
 * row, or deletes it when the bytes are null, then marks the store dirty and flushes. Each typed
 * reader fetches the blob through readBytes and decodes it with the inverse of the matching
 * writer, so a key must be read back as the same type it was written as. generateHash digests all
 * stored blobs in key order.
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

public class BFSSimpleSecureDataStore extends BFSSecureDataStore
{
    // Set a constant database version, we never actually modify the tables
    // We brute force delete everything
    private static final int DATABASE_VERSION = 1;
    // Generic string encoding
    private static final String STRING_ENCODING = "UTF-8";
    // Table information
    private static final String TABLE_NAME = "properties";
    /**
     * Order matters: index 0 is the key and index 1 the blob, and because both queries pass this
     * array as the projection, cursor column 1 is the data.
     */
    private static final String[] COLUMNS =
        {
            "key",
            "data"
        };

    // SQL statements
    private static final String SQL_CREATE_TABLE =
            String.format( "CREATE TABLE %s (%s TEXT, %s BLOB)", TABLE_NAME, COLUMNS[ 0 ], COLUMNS[ 1 ] );
    /**
     * IF EXISTS lets resetData run even when the table was never created.
     */
    private static final String SQL_DROP_TABLE =
            String.format( "DROP TABLE IF EXISTS %s", TABLE_NAME );

    public BFSSimpleSecureDataStore( Context context, String databaseName )
    {
        super( context, databaseName );
    }

    @Override
    protected int getDatabaseVersion()
    {
        return DATABASE_VERSION;
    }

    @Override
    public void writeFloat( String key, Float data )
    {
        byte[] bytes = null;

        if( data != null )
        {
            // ByteBuffer writes big-endian by default, so the float's four IEEE 754 bytes are
            // stored high byte first, which is the order readFloat decodes with.
            ByteBuffer buffer = ByteBuffer.allocate( 4 );
            buffer.putFloat( data );
            bytes = buffer.array();
        }

        // A null value reaches writeBytes as null bytes, which deletes the key rather than storing
        // an empty row.
        writeBytes( key, bytes );
    }

    @Override
    public void writeInt( String key, Integer data )
    {
        byte[] bytes = null;

        if( data != null )
        {
            // Big-endian layout: 1 is stored as {0, 0, 0, 1} and 258 as {0, 0, 1, 2}.
            ByteBuffer buffer = ByteBuffer.allocate( 4 );
            buffer.putInt( data );
            bytes = buffer.array();
        }

        writeBytes( key, bytes );
    }

    @Override
    public void writeString( String key, String data )
    {
        byte[] bytes = null;

        if( data != null )
        {
            try
            {
                // UTF-8 bytes, so a character such as 'é' takes two bytes; readString decodes with
                // the same charset.
                bytes = data.getBytes( STRING_ENCODING );
            }
            // Ignore this exception as the UTF-8 format should always be supported
            catch ( UnsupportedEncodingException e ) { }
        }

        writeBytes( key, bytes );
    }

    @Override
    public void writeData( String key, byte[] data )
    {
        // Raw bytes go straight to storage; null removes the key, as it does in the typed writers.
        writeBytes( key, data );
    }

    @Override
    public void writeObject( String key, Object object )
    {
        byte[] data = null;

        if( object != null )
        {
            ObjectOutputStream objStream = null;
            ByteArrayOutputStream byteStream = null;

            try
            {
                // Create the streams
                byteStream = new ByteArrayOutputStream();
                // Java serialization: the object and everything it references must be
                // Serializable, otherwise writeObject throws and the catch below leaves data null.
                objStream = new ObjectOutputStream( byteStream );

                // Write the object out
                objStream.writeObject( object );
                // Flush pushes any buffered serialization output into byteStream before its array
                // is taken, so the bytes are complete.
                objStream.flush();

                // Cleanup, get the data
                data = byteStream.toByteArray();
            }
            catch( Exception ex )
            {
                // With data still null, the writeData call below removes any value previously
                // stored under this key.
                BFSDebug.e( "BFSSimpleSecureDataStore.writeObject()", ex );
            }
            finally
            {
                if( objStream != null )
                {
                    try { objStream.close(); } catch (Exception e) { }
                }

                if( byteStream != null )
                {
                    try { byteStream.close(); } catch (Exception e) { }
                }
            }
        }

        // Write the data (if there is any)
        writeData( key, data );
    }

    @Override
    public String readString( String key )
    {
        String retVal = null;
        byte[] bytes = readBytes( key );

        if( bytes != null )
        {
            try
            {
                retVal = new String( bytes, STRING_ENCODING );
            }
            // Ignore this exception as the UTF-8 format should always be supported
            catch ( UnsupportedEncodingException e ) { }
        }

        return retVal;
    }

    @Override
    public Integer readInt( String key )
    {
        Integer retVal = null;
        byte[] bytes = readBytes( key );

        if( bytes != null )
        {
            // Expects the four bytes writeInt stores; the buffer is sized to match, and rewind
            // moves the position back to 0 so getInt reads them from the start.
            ByteBuffer buffer = ByteBuffer.allocate( 4 );
            buffer.put( bytes );
            buffer.rewind();
            retVal = new Integer( buffer.getInt() );
        }

        return retVal;
    }

    @Override
    public Float readFloat( String key )
    {
        Float retVal = null;
        byte[] bytes = readBytes( key );

        if( bytes != null )
        {
            ByteBuffer buffer = ByteBuffer.allocate( 4 );
            buffer.put( bytes );
            buffer.rewind();
            retVal = new Float( buffer.getFloat() );
        }

        return retVal;
    }

    @Override
    public byte[] readData( String key )
    {
       return readBytes( key );
    }

    @Override
    public Object readObject( String key )
    {
        Object retVal = null;
        ObjectInputStream objStream = null;
        ByteArrayInputStream byteStream = null;

        try
        {
            // Create the streams
            byte[] data = readData( key );

            if( data != null )
            {
                byteStream = new ByteArrayInputStream( data );
                // Deserialization needs the stored object's classes to be loadable; any failure is
                // logged and null is returned, the same result as a missing key.
                objStream = new ObjectInputStream( byteStream );

                // Read the object back
                retVal = objStream.readObject();
            }
        }
        catch( Exception ex )
        {
            BFSDebug.e( "BFSSimpleSecureDataStore.readObject()", ex );
        }
        finally
        {
            if( objStream != null )
            {
                try { objStream.close(); } catch (Exception e) { }
            }

            if( byteStream != null )
            {
                try { byteStream.close(); } catch (Exception e) { }
            }
        }

        return retVal;
    }

    private void writeBytes( String key, byte[] data )
    {
        // Store all the data in our property table
        if( data != null )
        {
            ContentValues values = new ContentValues();
            values.put( COLUMNS[1], data );

            // Update first: count is the number of rows matched, so 0 means the key is new and an
            // insert including the key column follows. The table has no uniqueness constraint, so
            // this update-then-insert is what keeps one row per key for readBytes.
            int count = mDb.update( TABLE_NAME, values, String.format( "%s = ?", COLUMNS[0] ) , new String[] { key } );

            if( count <= 0 )
            {
                values.put( COLUMNS[0], key );
                mDb.insert( TABLE_NAME, null, values );
            }
        }
        else
        {
            // If they want to "delete" it, remove it from the DB
            mDb.delete( TABLE_NAME, String.format( "%s = ?", COLUMNS[0] ), new String[] { key } );
        }

        // Flag the store as modified, and store the hash now, so a process killed before flush
        // or close still verifies on the next start
        m_dirty = true;
        flush();
    }

    private byte[] readBytes( String key )
    {
        byte[] data = null;
        Cursor cursor = null;

        try
        {
            // Grab the data from the database
            cursor = mDb.query(
                                TABLE_NAME,
                                COLUMNS,
                                String.format( "%s = ?", COLUMNS[0] ),
                                new String[] { key },
                                null,
                                null,
                                null,
                                null
                            );

            // moveToNext from the initial position lands on the first row; a key with no row
            // leaves data null.
            if( cursor != null && cursor.moveToNext() )
            {
                data = cursor.getBlob( 1 );
            }

            // We should only ever have one item
            if( cursor.moveToNext() )
            {
                // A second row for one key breaks the rule writeBytes keeps; the exception still
                // propagates after the finally block closes the cursor.
                throw new IllegalStateException( "There shouldn't ever be more than one result returned." );
            }
        }
        finally
        {
            if( cursor != null )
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
        Cursor cursor = null;

        try
        {
            // Get the messagedigest instance
            MessageDigest digestWriter = MessageDigest.getInstance( "SHA-1" );

            // grab all the data we have
            cursor = mDb.query(
                    TABLE_NAME,
                    COLUMNS,
                    null, // No where
                    null, // No args
                    null,
                    null,
                    COLUMNS[0], // Order by key
                    null
            );

            // Loop through all the data we have and update the hash
            if( cursor != null )
            {
                while( cursor.moveToNext() )
                {
                    byte[] dataBytes = cursor.getBlob( 1 );
                    // Only blob bytes feed the digest, one after another in key order; keys are
                    // not hashed themselves, and the sort is what makes the result repeatable for
                    // the same contents.
                    digestWriter.update( dataBytes, 0, dataBytes.length );
                }
            }

            // Grab the final hash
            retVal = digestWriter.digest();
        }
        catch( NoSuchAlgorithmException ex )
        {
            BFSDebug.e( "BFSSecureDataStore.updateHash()" );
        }
        finally
        {
            if( cursor != null )
            {
                cursor.close();
            }
        }

        return retVal;
    }

    @Override
    protected void resetData( SQLiteDatabase db )
    {
        // Wipe out the tables
        db.execSQL( SQL_DROP_TABLE );

        // Re-create everything
        db.execSQL( SQL_CREATE_TABLE );
    }

    @Override
    protected void createTables( SQLiteDatabase db )
    {
        // Plain CREATE TABLE without IF NOT EXISTS, so this must only run on a database that lacks
        // the table.
        db.execSQL( SQL_CREATE_TABLE );
    }

    @Override
    protected void upgradeDatabase( SQLiteDatabase db, int oldVersion )
    {
    }
}
