/*
 * Wraps a RandomAccessFile for files under the app's private files directory, with static helpers
 * that resolve, list, create and delete paths there. Every relative path goes through
 * getAbsolutePathInDataDirectory first. An instance must be opened before reading or writing, and
 * closed afterwards. Most I/O errors are caught and logged through BFSDebug, so callers see null,
 * false or zero instead of exceptions.
 */
package com.eltanix.bf_core.filesystem;

import android.content.Context;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class BFSDataFile
{

	/**
	 * The file is closed once read. Returns null if the file is missing, because open leaves
	 * m_rFile null and getData logs the resulting exception.
	 */
	public static byte[] readContentsOfFile(String path)
	{
		BFSDataFile file = new BFSDataFile();
		file.open(path, "r");
		byte[] bytes = file.getData();
		file.close();
		return bytes;
	}

	public static boolean directoryExistsAtPath(String path)
	{
		boolean retVal = false;

		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));

		if (file.exists() && file.isDirectory())
		{
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Returns true if the directory already exists, and false if a plain file holds the name.
	 * Otherwise mkdirs creates any missing parent directories too.
	 */
	public static boolean createDirectoryAtPath(String path)
	{
		boolean retVal;

		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));

		if (file.exists() && file.isDirectory())
		{
			retVal = true;
		}
		else if (file.exists() && !file.isDirectory())
		{
			BFSDebug.w("BFSDataFile.createDirectoryAtPath: Unable to create directory, a file already exists with the same name: " + path);
			retVal = false;
		}
		else
		{
			retVal = file.mkdirs();
		}

		return retVal;
	}

	/**
	 * Returns null rather than an empty array when nothing is found. Entries are full paths that
	 * include the data directory prefix, and files in nested directories are included while the
	 * directories themselves are not.
	 */
	public static String[] getFilesInDirectoryAtPath(String path)
	{
		ArrayList<String> files = new ArrayList<String>();

		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));

		if (file.exists())
		{
			listAllFiles(file, files);
		}

		String[] retVal = null;
		int size = files.size();

		if (size>0)
		{
			retVal = new String[size];
			files.toArray(retVal);
		}

		return retVal;
	}
	

	/**
	 * A missing file counts as success, so deleting twice returns true both times.
	 */
	public static boolean deletFileAtPath(String path)
	{
		boolean retVal;

		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));

		if (!file.exists())
		{
			//If file does not exist then we don't need to delete it and can return true 
			retVal = true;
		}
		else if (file.exists() && file.isDirectory())
		{
			BFSDebug.w("BFSFiles.deletFileAtPath: Unable to delete file, the provided path is a directory: " + path);
			retVal = false;
		}
		else
		{
			retVal = file.delete();
		}

		return retVal;
	}

	private static void listAllFiles(File directory, ArrayList<String> files)
	{
		// listFiles() gives null when the directory cannot be read or the path is a plain file:
		// then there is nothing to list.
		File[] children = directory.listFiles();
		if (children == null)
		{
			return;
		}

		for (File child:children)
		{
			if (child.isDirectory())
			{
				listAllFiles(child, files);
			}
			else
			{
				files.add(child.getPath());
			}
		}
	}

	/**
	 * A mode containing "w" creates a missing file first. In "r" mode a missing file makes the
	 * RandomAccessFile constructor throw, which is logged, so m_rFile is not set.
	 */
	public void open(String path, String mode)
	{
		m_path = path;
		m_mode = mode;

		try
		{
			File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(m_path));
			
			if (!file.exists())
			{
				if (m_mode.contains("w"))
				{
					//No file exist so create it.
					file.createNewFile();
				}
				else
				{
					BFSDebug.w("BFSDataFile.open: Unable to open file, file not found.");

				}
			}
			
			m_rFile = new RandomAccessFile(file, m_mode);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.open", e);
		}
	}

	/**
	 * Setting m_rFile to null makes a second close do nothing and makes getSize return 0.
	 */
	public void close()
	{
		if (m_rFile != null)
		{
			try 
			{
				m_rFile.close();
			} 
			catch (Exception e) 
			{
			}

			m_rFile = null;
		}
	}

	/**
	 * Returns false when the file was never opened, because the NullPointerException is caught
	 * here.
	 */
	public boolean seek(int pos)
	{
		boolean retVal = false;

		try 
		{
			m_rFile.seek(pos);
			retVal = true;
		} 
		catch (Exception e) 
		{
			BFSDebug.e("BFSDataFile.seek", e);
		} 

		return retVal;
	}

	/**
	 * Reads at most what remains after the pointer: with a length of 100, a pointer at 90 and a
	 * maximum of 16, toRead is 10. A pointer past the end makes toRead negative, so creating the
	 * array throws and null is returned.
	 */
	public byte[] read(int maxNumBytesToRead)
	{
		byte[] bytes = null;

		try
		{
			long totalLength = m_rFile.length();
			long pos = m_rFile.getFilePointer();
			int toRead = Math.min(maxNumBytesToRead, (int)(totalLength - pos));

			bytes = new byte[toRead];
			m_rFile.read(bytes, 0, toRead);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.read", e);
		}
		
		return bytes;
	}

	/**
	 * readAllOfFile reads from the current pointer, so the seek to 0 makes sure the whole file is
	 * returned. The pointer is left at the end.
	 */
	public byte[] getData()
	{
		byte[] bytes = null;

		try
		{
			m_rFile.seek(0);

			bytes = readAllOfFile(m_rFile);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.getData", e);
		}

		return bytes;
	}

	/**
	 * The long length is cast to int, and 0 is returned when no file is open.
	 */
	public int getSize()
	{
		int size = 0;

		try
		{
			if (m_rFile != null)
			{
				size = (int)m_rFile.length();
			}
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.getSize", e);
		}

		return size;
	}

	/**
	 * The file is cut to zero length first, so older, longer content leaves no bytes behind the
	 * new data.
	 */
	public void setData(byte[] data)
	{
		try
		{
			m_rFile.setLength(0);
			m_rFile.seek(0);
			m_rFile.write(data, 0, data.length);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.setData", e);
		}
	}

	/**
	 * Seeks to the end on every call, so an earlier seek never causes existing bytes to be
	 * overwritten.
	 */
	public void appendData(byte[] data, int offset, int length)
	{
		try
		{
			m_rFile.seek(m_rFile.length());
			m_rFile.write(data, offset, length);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile.appendData", e);
		}
	}

	public void appendData(byte[] data)
	{
		this.appendData(data, 0, data.length);
	}

	public void flush()
	{
		//We have no data buffer (we just access the file directly) to flush so we will do nothing.
	}

	public void truncate()
	{
		try
		{
			m_rFile.setLength(0);
		}
		catch (Exception e)
		{
			BFSDebug.e("BFSDataFile", e);
		}
	}

	/**
	 * The files directory is looked up once and cached in m_dataLocation. No separator is
	 * inserted, so path needs a leading "/" to land inside that directory.
	 */
	public static String getAbsolutePathInDataDirectory(String path)
	{
		if (m_dataLocation == null)
		{
			Context context = ApplicationContext.getMainApplicationInstance(); 
			
			m_dataLocation = context.getFilesDir().getAbsolutePath();
		}
		
		return m_dataLocation.concat(path);
	}
	
	/**
	 * Counts down from the file length and also stops if read returns -1, so a file that shrinks
	 * while being read cannot cause an endless loop.
	 */
	private static byte[] readAllOfFile(RandomAccessFile file) throws IOException
	{
		int read = 0;
	    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[READ_BUFFER_SIZE];
	    
		long available = file.length();
		
	    while(available > 0)
	    {
	        read = file.read(buffer);

	        if (read > 0)
	        {
	        	baos.write(buffer, 0, read);
	        	available -= read;
	        }
	        
	        if (read == -1)
	        	break;
	    }
	    
	    byte[] bytes = baos.toByteArray();
	    
	    try
	    {
	    	baos.close();
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    
	    return bytes;
	}

	/* Members */
	private String m_path;
	private RandomAccessFile m_rFile = null;
	private String m_mode = "r";
	private static String m_dataLocation = null;

	private static final int READ_BUFFER_SIZE = 16 * 1024;
}
