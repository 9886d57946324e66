package com.eltanix.bf_core.filesystem;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class BFSAssetFile
{
	/**
	 * Returns the whole asset at the given path, or null (and a log line) when it cannot be read.
	 */
	public static byte[] readContentsOfFile(String path)
	{
		// Stays null unless the whole asset was read.
		byte[] retVal = null;

		try
		{
			InputStream stream = ApplicationContext.getMainAssetManager().open(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;

			// read returns -1 only at end of stream; only the bytes read are written, as the last
			// chunk is usually short.
			while ((read = stream.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, read);
			}

			stream.close();
			retVal = bytes.toByteArray();
		}
		catch (Exception e)
		{
			BFSDebug.w("BFSAssetFile.readContentsOfFile: Unable to read asset: " + path);
		}

		return retVal;
	}
}
