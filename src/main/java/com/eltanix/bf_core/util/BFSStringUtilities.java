package com.eltanix.bf_core.util;

import com.eltanix.bf_core.debug.BFSDebug;

import java.io.UnsupportedEncodingException;

public class BFSStringUtilities
{
	//--------------------------------------------------------------------------------------------
	public static final String stringFromUTF32LEBytes( byte[] a_bytes )
	{
		String retVal = null;
		
		// Null or empty input returns null, not an empty string, so callers must handle null.
		if( a_bytes == null || a_bytes.length == 0 )
		{
			return( retVal );
		}
		
		try
		{
			retVal = new String( a_bytes, "UTF-32LE" );
		}
		catch( UnsupportedEncodingException eu )
		{
			try
			{
				// Fall back to plain "UTF32" when "UTF-32LE" is not supported; it reads big-endian,
				// so the bytes are swapped first
				retVal = new String( swapByteOrder( a_bytes.clone() ), "UTF32" );
			}
			catch( UnsupportedEncodingException e )
			{
				// Reached only when neither charset name is supported; null is then returned.
				BFSDebug.w( "BFSStringUtilities.stringFromUTF32LEBytes(): Unable to get UTF32le bytes." );
			}
		}
		
		return( retVal );
	}
	
	//--------------------------------------------------------------------------------------------
	public static final byte[] getUTF32LEBytes( String a_data )
	{
		byte[] retVal = null;
		
		// Null or empty input returns null rather than a zero-length array.
		if( a_data == null || a_data.length() == 0 )
		{
			return( retVal );
		}
		
		try
		{
			// Each code point becomes four bytes, lowest byte first: "A" gives 41 00 00 00.
			retVal = a_data.getBytes("UTF-32LE");
		}
		catch( UnsupportedEncodingException eu )
		{
			try
			{
				// Fall back to plain "UTF32" when "UTF-32LE" is not supported; it writes big-endian,
				// so the bytes are swapped after
				retVal = swapByteOrder( a_data.getBytes("UTF32") );
			}
			catch( UnsupportedEncodingException e )
			{
				BFSDebug.w( "BFSStringUtilities.getUTF32LEBytes(): Unable to get UTF32le bytes." );
			}
		}
		
		return( retVal );
	}

	//--------------------------------------------------------------------------------------------
	// Reverses the bytes of each four-byte unit in place, between big- and little-endian UTF-32.
	private static byte[] swapByteOrder( byte[] a_bytes )
	{
		for( int i = 0; i + 3 < a_bytes.length; i += 4 )
		{
			byte b0 = a_bytes[i];
			byte b1 = a_bytes[i + 1];
			a_bytes[i] = a_bytes[i + 3];
			a_bytes[i + 1] = a_bytes[i + 2];
			a_bytes[i + 2] = b1;
			a_bytes[i + 3] = b0;
		}

		return( a_bytes );
	}
}
