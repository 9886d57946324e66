package com.eltanix.bf_core.information;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides a means by which a Java caller can obtain information about the user's device that could be useful to developers or eventually to game code.
 */
public class Information
{
	private static final String NETWORK_TYPE_NONE = "none";
	private static final String NETWORK_TYPE_WWAN = "wwan";
	
	private static final String LAYOUT_SMALL = "small";
	private static final String LAYOUT_NORMAL = "normal";
	private static final String LAYOUT_LARGE = "large";
	private static final String LAYOUT_XTRALARGE = "xtralarge";
	private static final String LAYOUT_UNKNOWN = "unknown";
	
	private static final String DENSITY_DPI_LOW = "low";
	private static final String DENSITY_DPI_MEDIUM = "medium";
	private static final String DENSITY_DPI_HIGH = "high";
	private static final String DENSITY_DPI_XHIGH = "xtrahigh";
	private static final String DENSITY_DPI_UNKNOWN = "unknown";
	
	private static final double MILLISECONDS_PER_SECOND = 1000f;
	
	/**
	 * Parsed lazily by the first CPU getter and then kept for the process lifetime. There is no
	 * locking, so concurrent first calls may each build a CPUInfo; the last assignment wins.
	 */
	private static CPUInfo m_cpuInfo = null;
	
	/**
	 * This provides the Application version so callers know what version of their app their users are running.
	 */
	public static String getApplicationVersion()
	{
		return ApplicationContext.getApplicationVersion();
	}
	
	/**
	 * This provides the application package name.
	 */
	public static String getApplicationName()
	{
		return ApplicationContext.getApplicationPackageName();
	}
	
	public static String getApplicationRootWritePath()
	{
		// The result is "" when there is no application instance, so callers must handle an empty
		// path.
		String path = "";
		Application application = ApplicationContext.getMainApplicationInstance();
		if ( application != null )
		{
			File file = application.getFilesDir();
			path = file.getAbsolutePath();
		}
		return path;
	}
	
	public static String getExternalStorageDirectory()
	{
		String path = "";
		Application application = ApplicationContext.getMainApplicationInstance();
		if ( application != null )
		{
			// getExternalFilesDir returns null when the storage is unavailable; the result is then
			// "", as it is when there is no application instance.
			File dir = application.getExternalFilesDir(null);
			if ( dir != null )
			{
				path = dir.getAbsolutePath();
			}
		}
		return path;
	}
	
	public static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		    return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * This provides the user's phone model as it is preset by the manufacturer.
	 */
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public static String getDeviceName()
	{
		return Build.DEVICE;
	}
	
	
	public static String getSystemVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * This provides the number of seconds that have elapsed since the user's device was last rebooted.
	 */
	public static double getSecondsSinceLastBoot()
	{
		// Dividing by a double keeps the fraction, so 1500 ms gives 1.5 seconds.
		return SystemClock.elapsedRealtime() / MILLISECONDS_PER_SECOND;
	}
	
	/**
	 * This will give us back a unique id for the user's device.  This is the value associated with the ANDROID_ID system variable on Android devices.
	 */
	public static String getDeviceUniqueIdentifier()
	{
		Context context = ApplicationContext.getMainApplicationInstance();
		// There is no null check on the application instance here, unlike the storage path
		// getters.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * This determines if the device is connected to a network either WiFi or Mobile Data
	 */
	public static boolean isConnectedToNetwork()
	{
		return !NETWORK_TYPE_NONE.equals(getNetworkTypeAsString());
	}
	
	/**
	 * This determines if the current device is a tablet (iPad style device) or not (iPhone style device)
	 */
	public static boolean isTabletDevice()
	{
		Boolean retVal = null;
	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			Context context = ApplicationContext.getMainApplicationInstance();
			
			 Configuration con = context.getResources().getConfiguration(); 
			 
			 try{
		       Method isLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class); 
		       // The method is found by reflection because it only exists from API 11. If the lookup
		       // or invoke throws, retVal stays null and the screen-layout fallback below is used.
		       retVal = (Boolean)isLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
		      }catch(Exception x){
		    	  BFSDebug.e("Information.isTabletDevice()");
		      }	
		}
		// Reached on API levels below 11, or when the reflective call failed. Only an xlarge
		// layout counts as a tablet here, so "large" devices report false.
		if( retVal==null )
		{
			String layout = getScreenLayout();
			retVal = LAYOUT_XTRALARGE.equals(layout);		//fall back to the reported screen layout
		}
		return retVal;
	}
	
	/**
	 * This determines the screen layout the device says it's using.  It will return the following values
	 * 'small', 'normal', 'large', 'xtralarge' or 'unknown'.  It is up to the developer to know and understand the differences.
	 */
	public static String getScreenLayout()
	{
		Context context = ApplicationContext.getMainApplicationInstance();
		
		 Configuration con = context.getResources().getConfiguration(); 
	
		 return (con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ? LAYOUT_SMALL :
			 	(con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ? LAYOUT_NORMAL : 
			 	(con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? LAYOUT_LARGE :
			 	(con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? LAYOUT_XTRALARGE :
			 	LAYOUT_UNKNOWN;
	}
	
	
	public static String getDensityDPI()
	{
		Activity activity = ApplicationContext.getMainActivityInstance();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 
		 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		 // Only the exact bucket values 120, 160, 240 and 320 map to a name. Any other density,
		 // such as 213 or 480, reports "unknown".
		 return metrics.densityDpi == DisplayMetrics.DENSITY_LOW ? DENSITY_DPI_LOW : 
			 	metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? DENSITY_DPI_MEDIUM :
			 	metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? DENSITY_DPI_HIGH :
			 	metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ? DENSITY_DPI_XHIGH :
			 	DENSITY_DPI_UNKNOWN;
	}
	

	/**
	 * This will get the network type that we are connected to as a string.  If it 
	 * returns "wwan" then the device is connected to either the Mobile Data Network or a WiFi Network.
	 */
	public static String getNetworkTypeAsString()
	{	
		try
		{
			ConnectivityManager cm = (ConnectivityManager) ApplicationContext.getMainApplicationInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if ( cm != null )
			{
				// Mobile is checked before WiFi, but both return "wwan", so callers cannot tell
				// the two apart. "Connecting" also counts as connected.
				NetworkInfo info = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
				if ( info != null && info.isConnectedOrConnecting() )
				{
					return NETWORK_TYPE_WWAN;
				}
				else
				{
					info = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
					if ( info != null && info.isConnectedOrConnecting() )
					{
						return NETWORK_TYPE_WWAN;
					}
				}
			}
		}
		catch ( Exception e )
		{
			BFSDebug.e("Information.getNetworkTypeAsString",e);
		}
		
		// Returned both when nothing is connected and when the lookup throws, so an error reads as
		// offline.
		return NETWORK_TYPE_NONE;
	}
	
	/**
	 * This returns true if the sensor manager has an accelerometer.
	 */
	public static boolean hasAccelerometer()
	{
		try
		{
			SensorManager sMgr = (SensorManager) ApplicationContext.getMainApplicationInstance().getSystemService(Context.SENSOR_SERVICE);
			
			if ( sMgr != null)
			{
				List<Sensor> sensorArray = sMgr.getSensorList( Sensor.TYPE_ACCELEROMETER );
				
				if ( sensorArray != null && sensorArray.size() > 0 )
				{
					return true;
				}
			}
		}
		catch ( Exception e )
		{
			BFSDebug.e("Information.hasAccelerometer",e);
		}
				
		
		return false;
	}
	
	/**
	 * This returns true if the sensor manager has a gyroscope.
	 */
	public static boolean hasGyroscope()
	{
		try
		{
			SensorManager sMgr = (SensorManager) ApplicationContext.getMainApplicationInstance().getSystemService(Context.SENSOR_SERVICE);
			
			if ( sMgr != null)
			{
				List<Sensor> sensorArray = sMgr.getSensorList( Sensor.TYPE_GYROSCOPE );
				
				if ( sensorArray != null && sensorArray.size() > 0 )
				{
					return true;
				}
			}
		}
		catch ( Exception e )
		{
			BFSDebug.e("Information.hasGyroscope",e);
		}
		
		
		return false;
	}
	
	/**
	 * This returns true if the sensor manager has a compass.
	 */
	public static boolean hasCompass()
	{
		try
		{
			SensorManager sMgr = (SensorManager) ApplicationContext.getMainApplicationInstance().getSystemService(Context.SENSOR_SERVICE);
			
			if ( sMgr != null)
			{
				List<Sensor> sensorArray = sMgr.getSensorList( Sensor.TYPE_MAGNETIC_FIELD );
				
				if ( sensorArray != null && sensorArray.size() > 0 )
				{
					return true;
				}
			}
		}
		catch ( Exception e )
		{
			BFSDebug.e("Information.hasCompass",e);
		}
				
		
		return false;
	}
	
	/**
	 * This will return true if Location Services are supported or false if they are not. 
	 */
	public static boolean locationServicesSupported()
	{	
		try
		{
			LocationManager manager = (LocationManager) ApplicationContext.getMainApplicationInstance().getSystemService(Context.LOCATION_SERVICE);
			if ( manager != null && manager.getAllProviders().size() > 0 )
			{
				return true;
			}
		}
		catch ( Exception e )
		{
			// This tag names getNetworkTypeAsString, so log entries from this method appear under
			// that name.
			BFSDebug.e("Information.getNetworkTypeAsString",e);
		}
		
		return false;
	}

	/**
	 * This returns the Maximum amount of memory that this app is allowed to use before it starts to throw out of memory exceptions.
	 * This will be smaller than the available system memory.  This amount can be increased via the largeHeap attribute to the Application tag in the manifest.xml file.
	 */
	public static int getMemorySizeinMB()
	{
		long memory = Runtime.getRuntime().maxMemory();
		
		// The value is truncated toward zero. For example, a 268435456-byte limit gives 256, and a
		// 100 MB plus 500 KB limit gives 100.
		return ((int) (memory / 1024 / 1024 ) );
	}
	
	/**
	 * This returns the display DPI for the X-axis.  
	 */
	public static float getDisplayDPI_X()
	{
		Context context = ApplicationContext.getMainApplicationInstance();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 
		 WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		 manager.getDefaultDisplay().getMetrics(metrics);
		 
		 return metrics.xdpi;
	}
	
	/**
	 * This returns the display DPI for the Y-axis.  
	 */
	public static float getDisplayDPI_Y()
	{
		Context context = ApplicationContext.getMainApplicationInstance();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 
		 WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		 manager.getDefaultDisplay().getMetrics(metrics);
		 
		 return metrics.ydpi;
	}
	
	/**
	 * This returns a scale value for the pixel resolution for the application by resolution quality of the main screen. 
	 */
	public static float getDisplayScale()
	{
		//NOTE:  We might need to Dynamically detect this in the future but the Screen Density isn't changing here!
		return 1.0f;
	}
	
	/**
	 * This will return the ACTUAL pixel width of the devices display that the user is viewing on (not the application size but the actual display size)
	 */
	public static int getDisplayWidth()
	{
		WindowManager manager = (WindowManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.WINDOW_SERVICE);
		return  manager.getDefaultDisplay().getWidth();
	}
	
	/**
	 * This will return the ACTUAL pixel height of the devices display that the user is viewing on (not the application size but the actual display size)
	 */
	public static int getDisplayHeight()
	{
		WindowManager manager = (WindowManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.WINDOW_SERVICE);
		return  manager.getDefaultDisplay().getHeight();
	}
	
	/**
	 * This will return the pixel width of the largest rendering buffer that we can make on this device.
	 * This should be used to size our on screen viewport if we cannot match the display or scaling down in quality.
	 */
	public static int getUsableDisplayWidth()
	{
		int nWidth = 0;
		// A missing buffer size, or a width of zero or less, falls back to the full display width.
		ApplicationContext.RenderBufferSize bufferSize = ApplicationContext.getRenderBuffferSize();
		
		if ( bufferSize != null )
		{
			nWidth = bufferSize.GetWidth();
		}
		
		if ( nWidth <= 0 )
		{
			//huh?  Odd value.. fall back to the reported width.
			nWidth = getDisplayWidth();
		}
		
		return nWidth;
	}
	
	/**
	 * This will return the pixel height of the largest rendering buffer that we can make on this device.
	 * This should be used to size our on screen viewport if we cannot match the display or scaling down in quality.
	 */
	public static int getUsableDisplayHeight()
	{
		int nHeight = 0;
		// A missing buffer size, or a height of zero or less, falls back to the full display
		// height.
		ApplicationContext.RenderBufferSize bufferSize = ApplicationContext.getRenderBuffferSize();
		
		if ( bufferSize != null )
		{
			nHeight = bufferSize.GetHeight();
		}
		
		if ( nHeight <= 0 )
		{
			//huh?  Odd value.. fall back to the reported height.
			nHeight = getDisplayHeight();
		}
		
		return nHeight;
	}
	
	public static int getCPUCoreCount()
	{
		if ( m_cpuInfo == null )
		{
			m_cpuInfo = new CPUInfo();
		}
		
		return m_cpuInfo.m_coreCount;
	}
	
	public static int getCPUSpeedInMhz()
	{
		if ( m_cpuInfo == null )
		{
			m_cpuInfo = new CPUInfo();
		}
		
		return m_cpuInfo.m_speedInMhz;
	}
	
	public static final String getCPUName()
	{
		if ( m_cpuInfo == null )
		{
			m_cpuInfo = new CPUInfo();
		}

		return m_cpuInfo.m_name;
	}
	
	public static String getArchitecture()
	{
		return Build.CPU_ABI;
	}
	
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static String getLanguageScript()
	{
		String script = "";
		
		// Only the exact zh_CN and zh_TW locales are matched. Other Chinese locales, and all other
		// languages, give "".
		if(Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) script = "Hans";
		else if(Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)) script = "Hant";
		  
		return script;	
	}
	
	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry(); 
	}
	
	public static String getTimeZone()
	{
		return TimeZone.getDefault().getID();
	}
	
	public static String getOpenGLContextVersion()
	{
		// The version reported is what the app chose to request, not what the GPU supports.
		String glVersion = "1.1";
		
		if ( ApplicationContext.getShouldUseOpenGLV2() )
		{
			glVersion = "2.0";
		}
		
		return glVersion;
	}
	
	
	//Reads the CPU name, core count and BogoMIPS speed from /proc/cpuinfo.
	private static class CPUInfo
	{
		public String m_name = "";
		public int m_coreCount = 0;
		public int m_speedInMhz = 0;
		
		public CPUInfo()
		{
			BufferedReader br = null;
			try
			{
				String cpuInfo = getCommandOutput();
				// If reading cpuinfo failed or returned nothing, the fields keep their defaults:
				// an empty name, 0 cores and 0 MHz. The 1-core guess below is not applied in that
				// case.
				if ( cpuInfo.length() > 0 )
				{
					br = new BufferedReader(new StringReader(cpuInfo));
				}
				else
				{
					return;
				}
				
				String line = null;
				int procCount = 0;
				while  ((line = br.readLine()) != null )
				{
					String[] items = parseLine(line);
					if ( items != null )
					{
						// The keys are case sensitive. "Processor" holds the model name line,
						// while each lowercase "processor" line is one core entry. If a key
						// appears more than once, the last value wins for the name and the speed.
						if ( "Processor".equals(items[0]) )
						{
							m_name = items[1];
						}
						else if ( "processor".equals(items[0]))
						{
							procCount++;
						}
						else if ( "BogoMIPS".equals(items[0]) )
						{
							try 
							{ 
								// BogoMIPS is reported as the MHz figure, not a measured clock
								// speed. For example, "38.40" becomes 38. A value that will not
								// parse leaves the previous speed in place.
								m_speedInMhz = (int)Float.parseFloat(items[1]); //chop off the decimal place information this is roughly the BogoMipsing anyway.
							}   
							catch (NumberFormatException nfe) 
							{	
								//HUH??? shouldn't happen if these values are in the returned format but catch just in case.
							}
						}
					}
				}
				
				if ( procCount > 0 )
				{
					m_coreCount = procCount;
				}
				else
				{
					// Used when the text had no lowercase "processor" lines.
					m_coreCount = 1; //guess... well 1 is a safe guess at least for phones.
				}
				
			}
			catch ( Exception e )
			{
				BFSDebug.e("Information$CPUInfo.CPUInfo()",e);
			}
			finally
			{
				try 
				{
					if ( br != null)
					{
						br.close();
					}
				}
				catch( Exception e )
				{}
			}
		}
		
		private String[] parseLine(String line)
		{
			String[] retVal = null;
			if ( line != null )
			{
				
				// The line is split at the first colon only, so a colon inside the value stays in
				// value. For example, "BogoMIPS : 38.40" gives {"BogoMIPS", "38.40"}.
				int pos = line.indexOf(':');	//lines without a separator are skipped
				
				if ( pos != -1 )
				{
					String key = line.substring(0, pos).trim();
					String value = line.substring(pos + 1).trim();
					retVal = new String[] { key, value };
				}
			}
			return retVal;
		}
		
		private String getCommandOutput() 
		{
			String text = "";
			ByteArrayOutputStream baos = null;
			
			try 
			{
				baos = new ByteArrayOutputStream();
				String cmdArgs[] = { "/system/bin/cat", "/proc/cpuinfo" };
				ProcessBuilder pb = new ProcessBuilder( cmdArgs );

				Process cmdProcess = pb.start();
				int b;
				InputStream in = cmdProcess.getInputStream();
				byte[] readBuffer = new byte[1024];
				
				do 
				{
					// read returns -1 at end of stream, which ends the loop. A 0-byte read would
					// also end it, but that cannot happen with a non-empty buffer.
					b = in.read(readBuffer);
					
					if ( b > 0 )
					{
						baos.write(readBuffer,0,b);
					}
				} 
				while ( b > 0 );
				
				// The process has written everything: close its output and wait for it to end.
				in.close();
				cmdProcess.waitFor();

				// The bytes are decoded with the platform default charset.
				text = new String( baos.toByteArray() );
			} 
			catch (Exception e) 
			{
				BFSDebug.e("Information$CPUInfo.getCommandOutput()",e);
			}
			finally
			{
				try
				{
					if ( baos != null )
					{
						baos.close();
					}
				}
				catch( Exception e )
				{}
			}
			
			return text;
		}
		
	}
	
}
