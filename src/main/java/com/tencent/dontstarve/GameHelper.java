/*
 * Bridges a Unity player and Android through static methods keyed by integer message ids. Init
 * stores the activity and caches device strings, and it must run before the rest because they
 * reach system services through m_Activity. Unity pushes actions through
 * SendUnityMessageToPlatform and pulls values through the Get*FromPlatform getters, while replies
 * travel back as JSON via SendPlatformMessageToUnity. All state is static and shared: the cached
 * volume and battery level, the device strings, and a lazily opened handle on the app's own APK
 * that GetOffsetInApk creates and the close-zip message releases. The remaining helpers read
 * /proc, /sys, system settings and the telephony and connectivity services.
 */
package com.tencent.dontstarve;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHelper 
{
	public static String	TAG						   			 = "GameHelper" ;
	/**
	 * Ids read by GetIntFromPlatform, GetStringFromPlatform and GetLongFromPlatform2, and the same
	 * number means different things per getter, e.g. 6 yields the screen size from
	 * GetIntFromPlatform but the operator label from GetStringFromPlatform.
	 */
	public static final int PLATFORM_MSG_RESOLUTIONCHANGED       = 1;
	public static final int PLATFORM_MSG_NETWORKCHANGED 		 = 2;
	public static final int PLATFORM_MSG_DEBLOCKING              = 3;
	public static final int PLATFORM_MSG_BAIDUPUSH_ONBIND        = 4;
	public static final int PLATFORM_MSG_GHOME_CALL              = 5;
	public static final int PLATFORM_MSG_CAL_PHYSCREEN           = 6;
	public static final int PLATFORM_MSG_WEB_CLOSE               = 7;
	public static final int PLATFORM_MSG_SCREENBRIGHT            = 8;
	public static final int PLATFORM_MSG_GET_STREAM_VOLUME       = 10;
	public static final int PLATFORM_MSG_OPENSCREENLIGHT         = 11;
	public static final int PLATFORM_MSG_ANDROID_Emulator        = 12;
	public static final int PLATFORM_MSG_BATTERY_Persent         = 13;
	public static final int PLATFORM_MSG_CHAR_NOT_SUPPORT        = 14;//工具：字库不支持
	public static final int PLATFORM_MSG_USEDMEMORY              = 15;
	public static final int PLATFORM_MSG_NETWORK_WHICH			 = 16;
	public static final int PLATFORM_MSG_TOP_CLOSE               = 17;	
	public static final int PLATFORM_MSG_MSDK_CALL               = 50;
	public static final int PLATFORM_MSG_ON_PAUSE 				 = 19;
	public static final int PLATFORM_MSG_ON_RESUME		         = 20;
	public static final int PLATFORM_MSG_POPFLOATWINDOW_SUCCESS  = 21;
	public static final int PLATFORM_MSG_CHARGE_CALL 			 = 22;
	public static final int PLATFORM_MSG_NET_SUPPLYER	 		 = 23;

	/**
	 * Ids handled by SendUnityMessageToPlatform; this numbering is separate from the PLATFORM_MSG
	 * set and values repeat across the two (20 is UNITY_MSG_CRASH_TEST here and
	 * PLATFORM_MSG_ON_RESUME above), so only the receiving method decides the meaning.
	 */
	public static final int UNITY_MSG_CRASH_TEST                 = 20;
	public static final int UNITY_MSG_ASYNC_USEDMEMORY           = 21;
	public static final int UNITY_MSG_GHOME_CALL                 = 3;
	public static final int UNITY_MSG_MSDK_CALL                  = 5;
	public static final int UNITY_MSG_MOVIE_CALL		         = 4;
	public static final int UNITY_MSG_MOVIE_LOG			         = 6;
	public static final int UNITY_MSG_INIT_WEBVIEW               = 11;
	public static final int UNITY_MSG_SET_SCREENBRIGHT           = 15;
	public static final int UNITY_MSG_STARTSCREENBRIGHT          = 16;
	public static final int UNITY_MSG_STOPSCREENBRIGHT           = 17;	
	public static final int UNITY_MSG_CLOSE_NETWORKSTATUS        = 29;
	public static final int UNITY_MSG_SHOW_NETWORKSTATUS	 	 = 27;

	public static final int UNITY_MSG_APPEAR_NETWORKSTATUS 	     = 30;
	public static final int UNITY_MSG_OPEN_NETWORK_SETTING 	     = 31;
	public static final int UNITY_MSG_BROADCASR				     = 33;
	public static final int UNITY_MSG_CLOSE_APK_ZIP			     = 34;
	public static final int UNITY_MSG_SET_HANG_UP			     = 35;

	public static final int UNITY_MSG_EXIT                       = 28;
	public static final int UNITY_MSG_SHOW_DIALOG				 = 19;

	public static final int UNITY_MSG_SIT				 		 = 36;
	public static final int UNITY_MSG_READ_FILE                  = 18;
	//加音量
	public static final int UNITY_MSG_SET_SERVICE_VOLUME		 = 38;

	public static final int UNITY_MSG_LOAD_URL			     	 = 12;
	public static final int UNITY_MSG_DESTROY_WEBVIEW            = 13;
	/**
	 * Assigned only by Init and read by the getters and handlers to reach system services,
	 * resources and settings.
	 */
	private static MainActivity                               m_Activity                = null;
	/**
	 * Target method and scene object for the UnitySendMessage call in SendPlatformMessageToUnity.
	 */
	private static String                                     mMethodName        	     = "OnMessage";
	private static String                                     mPlatformObject    	     = "PlatformObject";
	/**
	 * Cached music-stream volume returned for PLATFORM_MSG_GET_STREAM_VOLUME; it stays at 7 until
	 * setStreamVolume reads the real level, and becomes -1 if that read fails.
	 */
	private static int										  m_nCurrentVolume			 = 7;
	/**
	 * Opened lazily by GetOffsetInApk and reused across calls; UNITY_MSG_CLOSE_APK_ZIP closes it
	 * and sets it to null, so the next lookup reopens the APK.
	 */
	protected static ZipResourceFile						  m_SelfApkZipFile   		 = null;
	/**
	 * Returned for PLATFORM_MSG_BATTERY_Persent; -1 means SetCurrentBatteryPersent has not been
	 * called yet.
	 */
	private static int 										  m_nCurrentBatteryPersent   = -1;
	private static AudioManager			  					  m_AudioManager			 = null;
	/**
	 * Device strings cached by Init and handed out by GetStringFromPlatform under ids 9, 4 and 5.
	 */
	protected static String 								  mstrIMEI              	 = "";
	protected static String 								  mstrPhoneNumber			 = "";
	protected static String 								  mstrDeviceID			  	 = "";
	protected static String 								  mstrPhoneType			     = "";

	protected static MemoryAsyncTask						  m_MemoryAsyncTask			 = null;
	/**
	 * Holds the last iParam1 sent with UNITY_MSG_SET_HANG_UP; 0 until then.
	 */
	protected static int	 								  m_HangUpInBG				 = 0;

	/**
	 * Must run before the other methods, because they read m_Activity. Any exception is only
	 * logged, so the fields keep their prior values from the throwing step on. A SecurityException
	 * from getDeviceId (no phone-state permission) leaves only the IMEI unread.
	 */
	public static void Init(MainActivity activity)
	{
		m_Activity = activity;

		try 
		{ 
		
			// imei 
			TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can return null when no identifier is available, leaving mstrIMEI null,
			// and id 9 of GetStringFromPlatform then returns it as is.
			try { mstrIMEI = tm.getDeviceId(); }
			catch (SecurityException e) { Log.i(TAG,"Exception"+e); }
			{
			// ANDROID_ID may come back null; the check below turns that into an empty string, so
			// id 4 gives an empty string rather than null.
			mstrDeviceID = android.provider.Settings.Secure.getString(m_Activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			mstrPhoneType = android.os.Build.BRAND+" "+android.os.Build.MODEL;
			if (mstrDeviceID==null)mstrDeviceID="";
			if (mstrPhoneType==null)mstrPhoneType="";
			// Produces "<brand> <model> Os:<SDK level>,<release>", the string served for id 5.
			mstrPhoneType +=" Os:"+Build.VERSION.SDK_INT+","+Build.VERSION.RELEASE;
			if (mstrPhoneNumber==null)mstrPhoneNumber="";
			}
			// The volume is not read here; the cache stays at 7 until setStreamVolume is called.
			m_AudioManager = (AudioManager)m_Activity.getSystemService(Context.AUDIO_SERVICE);
			m_nCurrentVolume = 7;
		} 
		catch (Exception e) 
		{
			Log.i(TAG,"Exception"+e);
		}
	}

	
	/**
	 * Only three ints and three strings travel in this direction; the payload comes from
	 * GetJsonStr, so a JSON error sends an empty string.
	 */
	public static void SendPlatformMessageToUnity( int iMsgId, int iParam1, int iParam2, int iParam3,  String strParam1, String strParam2,  String strParam3 )
	{	
		String json = GetJsonStr(iMsgId, iParam1, iParam2, iParam3 , strParam1, strParam2, strParam3);
		UnityPlayer.UnitySendMessage(mPlatformObject, mMethodName, json);	
	}
	

	/**
	 * Dispatches a Unity request by id. It does nothing before Init, and ids without a case here,
	 * such as UNITY_MSG_EXIT, are logged and dropped.
	 */
	public static void SendUnityMessageToPlatform( int iMsgId, int iParam1, int iParam2,  int iParam3, int iParam4, String strParam1, String strParam2,  String strParam3,String strParam4 )
	{
		Log.v(TAG, "iMsgId:"+String.valueOf(iMsgId)+",iParam1:"+String.valueOf(iParam1)+",iParam2:"+String.valueOf(iParam2)+",iParam3:"+String.valueOf(iParam3)+",iParam4:"+String.valueOf(iParam4)+",strParam1:"+strParam1 + ",strParam2:"+ strParam2+ ",strParam3:"+ strParam3+ ",strParam4:"+ strParam4, null);
		if(m_Activity == null)
			return;
		switch(iMsgId)
		{
			case GameHelper.UNITY_MSG_BROADCASR: {
				// Asks the media scanner to index the file at path strParam1.
				m_Activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strParam1))));
				break;
			}
			case GameHelper.UNITY_MSG_CLOSE_APK_ZIP: {
				if (m_SelfApkZipFile != null){
					m_SelfApkZipFile.close();
					m_SelfApkZipFile = null;
				}
				break;
			}
			case GameHelper.UNITY_MSG_SET_HANG_UP: {
				m_HangUpInBG = iParam1;
				break;
			}
			case GameHelper.UNITY_MSG_SET_SCREENBRIGHT:
				{
					SetLight(iParam1);
					break;
				}		
			case GameHelper.UNITY_MSG_STARTSCREENBRIGHT:
			{
				startAutoBrightness();
				break;
			}
			case GameHelper.UNITY_MSG_STOPSCREENBRIGHT:
			{
				stopAutoBrightness();
				break;
			}
			case GameHelper.UNITY_MSG_READ_FILE:
			{
				// readFile resolves strParam1 inside the app's assets, not on disk; its text, or
				// null on failure, goes back to Unity under the same id 18 as strParam1.
				String str = readFile(strParam1);
				GameHelper.SendPlatformMessageToUnity( GameHelper.UNITY_MSG_READ_FILE, 0, 0, 0,str,"","" );
				break;
			}
			case GameHelper.UNITY_MSG_CRASH_TEST:
			{
				// Only logs the two parameters; nothing else happens for this id.
				Log.v(TAG, "Crash Test Start: "+ iParam1 + ", " + iParam2);				
				break;
			}
			case GameHelper.UNITY_MSG_ASYNC_USEDMEMORY:
			{
				// Each request starts a fresh MemoryAsyncTask and replaces the stored reference to
				// the previous one.
				m_MemoryAsyncTask = new MemoryAsyncTask();
				m_MemoryAsyncTask.execute();
				break;
			}
		}	
	}
	/**
	 * Diagonal in inches from pixel size and per-axis dpi: 1080x1920 px at 480 dpi gives 2.25 and
	 * 4.0 inches, and sqrt(5.0625+16) is about 4.59. Returns 0.0 before Init.
	 */
	public static double getScreenPhysicalSize() {
		if (m_Activity == null)
		{
			return 0.0;
		}
		Point point = new Point();  
		Display display = m_Activity.getWindowManager().getDefaultDisplay();  
		display.getSize(point); 
		DisplayMetrics dm = m_Activity.getResources().getDisplayMetrics();
		double x = Math.pow(point.x/dm.xdpi,2);  
		double y = Math.pow(point.y/dm.ydpi,2);  
		double screenInches = Math.sqrt(x+y);// 屏幕尺寸  
		Log.i(TAG," PhyScreen: "+"   "+screenInches);
		return screenInches;
	}
	/**
	 * Answers Unity's integer queries through a chain of ifs; an id matching none returns 0, and
	 * PLATFORM_MSG_ANDROID_Emulator always returns 0.
	 */
	public static int GetIntFromPlatform( int iMsgId )
	{	
	    if( iMsgId == GameHelper.PLATFORM_MSG_GET_STREAM_VOLUME )
		{
			return m_nCurrentVolume;
		}
	    if( iMsgId == GameHelper.PLATFORM_MSG_CAL_PHYSCREEN )
		{
			double screensize = getScreenPhysicalSize();
			// Scaled by 100 and truncated to keep two decimals in an int: 4.589 inches becomes
			// 458.
			return (int)(screensize*100);
		}
	    if( iMsgId == GameHelper.PLATFORM_MSG_SCREENBRIGHT )
		{
			return GetLightness();
		}
	   if( iMsgId == GameHelper.PLATFORM_MSG_OPENSCREENLIGHT )
		{
			return isAutoBrightness();
		}
	   if( iMsgId == GameHelper.PLATFORM_MSG_ANDROID_Emulator )
		{
			return 0;
		}
	   if( iMsgId == GameHelper.PLATFORM_MSG_BATTERY_Persent )
		{
			return m_nCurrentBatteryPersent;
		}
	   // Uses the same operator codes as getSimOperatorInfo but as numbers: 46000 and 46002 give
	   // 2, 46001 gives 0, 46003 gives 1, and null or any other code gives -1.
	   if(iMsgId == GameHelper.PLATFORM_MSG_NET_SUPPLYER){
		   TelephonyManager manager =(TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
		   String simOperator = manager.getSimOperator();  //获取SIM卡的运营商代码
				if(simOperator == null)
					return -1;
		   if(simOperator.equals("46000") || simOperator.equals("46002")){
			        return 2;
			    }else if(simOperator.equals("46001")){
			        return 0;
			    }else if(simOperator.equals("46003")){
			        return 1;
			    }else
			    {
			    	return -1;
			    }  
		}
		return 0;
	}
	/**
	 * Answers Unity's string queries by id, whatever the constant names say: 1 gives the APK path,
	 * 2 the external storage path, 4 the ANDROID_ID, 5 the brand, model and OS string, 6 the
	 * operator label, 7 the Android release, 8 the GL ES version and 9 the IMEI. Any other id, or
	 * id 1 without ApplicationInfo, gives an empty string.
	 */
	public static String GetStringFromPlatform( int iMsgId )
	{
		switch(iMsgId)
		{
			case PLATFORM_MSG_RESOLUTIONCHANGED:
			{
	            ApplicationInfo lAppInfo = m_Activity.getApplicationInfo();
				if(lAppInfo!=null){
					return lAppInfo.sourceDir;
				}
				break;
			}
			case PLATFORM_MSG_NETWORKCHANGED:
			{
				return GetSdCardPath();
			}
			case PLATFORM_MSG_BAIDUPUSH_ONBIND:
			{
				return mstrDeviceID;
			}
			case PLATFORM_MSG_GHOME_CALL:
			{
				return mstrPhoneType;
			}	
			case PLATFORM_MSG_CAL_PHYSCREEN:
			{
				return getSimOperatorInfo();
			}				
			case PLATFORM_MSG_WEB_CLOSE:
			{
				return android.os.Build.VERSION.RELEASE;
			}	
			case PLATFORM_MSG_SCREENBRIGHT:
			{
				ActivityManager am = (ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
				ConfigurationInfo cif = am.getDeviceConfigurationInfo();
				// reqGlEsVersion packs the major version in the high 16 bits and the minor in the
				// low 16, so OpenGL ES 3.0 is sent as 196608 (0x30000).
				int glversion = cif.reqGlEsVersion;				
				return String.valueOf(glversion);
			}
			// Raw id 9 has no named constant; the cached IMEI may be null here.
			case 9:
				return mstrIMEI;
		}
		return "";
	}
	/**
	 * Maps the SIM's operator code to a display label; a null or unlisted code gives an empty
	 * string.
	 */
	public static String getSimOperatorInfo() {
		  
		TelephonyManager manager =(TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
		   String simOperator = manager.getSimOperator();  //获取SIM卡的运营商代码
		   if(simOperator == null)
		   {
			 return "";  
		   }
		   if(simOperator.equals("46000") || simOperator.equals("46002")){  
		       //中国移动  
		       return "中国移动";  
		   }else if(simOperator.equals("46001")){  
		       //中国联通  
		       return "中国联通";  
		   }else if(simOperator.equals("46003")){  
		       //中国电信  
		       return "中国电信";  
		   }else
		   {
			   return "";
		   }
	}
	/**
	 * Answers Unity's long queries by raw id: 1 gives available RAM in bytes, 2 total RAM, 3 this
	 * process's total PSS in bytes, 4 the smallest and 5 the largest per-core maximum CPU
	 * frequency in kHz, and 6 free bytes on the data partition. Other ids give 0.
	 */
	public static long GetLongFromPlatform( int iMsgId )
	{
		switch(iMsgId)
		{
			case 1:
			{
				ActivityManager manager = (ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(info);
				return info.availMem;
			}
		    case 2:
			{
				return GetTotalMemory();
			}

		    case 3:
			{
				Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
				Debug.getMemoryInfo(memoryInfo);
				// getTotalPss reports kilobytes; multiplying by 1024L converts to bytes in long
				// arithmetic, e.g. 250000 KB becomes 256000000.
				return memoryInfo.getTotalPss() * 1024L;
			}

			case 4:
			{
				return getCPUFreqKHz("cpuinfo_max_freq", true);
			}

			case 5:
			{
				return getCPUFreqKHz("cpuinfo_max_freq", false);
			}

			case 6:
			{
				return getAvailableMemory();
			}
		}
		return 0;
	}
	/**
	 * Only id 1 is handled: it finds the byte offset at which the asset named strParam1 starts
	 * inside the APK, returning -1 if neither lookup succeeds. Other ids return 0.
	 */
	public static long GetLongFromPlatform2( int iMsgId , int iParam1, int iParam2,  int iParam3, int iParam4, String strParam1, String strParam2,  String strParam3,String strParam4 )
	{
		switch(iMsgId)
		{
			case PLATFORM_MSG_RESOLUTIONCHANGED:
			{
				try
				{
					// Tries the APK's zip directory first, where assets sit under the assets/
					// prefix. openFd is only the fallback; it throws for compressed assets, and
					// the empty catch turns that into -1.
					long offset = GetOffsetInApk("assets/" + strParam1);
					if(offset!=-1){
						return offset;
					}
					Log.v("Unity", "offset is -1");
					AssetFileDescriptor afd = m_Activity.getResources().getAssets().openFd(strParam1);
					if(afd!=null)
					{
						long startOffset = afd.getStartOffset();
						// The descriptor is closed as soon as its start offset is read, so only
						// the number leaves this method.
						afd.close();
						return startOffset;
					}
				}
				catch (Exception e) {
				}
				return -1;
			}
			
		}
		return 0;
	}
	/**
	 * Returns mOffset of the zip entry whose name matches path exactly, or -1 when the APK cannot
	 * be opened or has no such entry.
	 */
	public static long GetOffsetInApk(String path)
	{
		long offset = -1;
		if (m_SelfApkZipFile == null){
			String selfApkPath = m_Activity.getApplicationInfo().sourceDir;
			try {
				m_SelfApkZipFile = new ZipResourceFile(selfApkPath);
			}
			catch (IOException e){
				return  -1;
			}
		}
		ZipResourceFile.ZipEntryRO oEntry = m_SelfApkZipFile.getEntry(path);
		if(oEntry != null)
			offset = oEntry.mOffset;
		return offset;
	}
	/**
	 * Answers every id with an empty string.
	 */
	public static String GetStringFromPlatform2( int iMsgId , int iParam1, int iParam2,  int iParam3, int iParam4, String strParam1, String strParam2,  String strParam3,String strParam4 )
	{
		return "";
	}
	/**
	 * Builds the object Unity receives, with keys iMsgId, iParam1 to iParam3 and strParam1 to
	 * strParam3. A null string parameter is left out of the object, because JSONObject.put removes
	 * the key for a null value.
	 */
	public static String GetJsonStr( int iMsgId, int iParam1, int iParam2,  int iParam3,  String strParam1, String strParam2,  String strParam3 )
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("iMsgId", iMsgId);
			jsonObj.put("iParam1", iParam1);
			jsonObj.put("iParam2", iParam2);
			jsonObj.put("iParam3", iParam3);
			jsonObj.put("strParam1", strParam1);
			jsonObj.put("strParam2", strParam2);
			jsonObj.put("strParam3", strParam3);

          	return jsonObj.toString();
        }
		catch (JSONException ex) 
		{
        	Log.v(TAG, "Json error");
        }
		return "";
	}	
	
	/******************************************************************************
	 * Write the bytes of the given string to the given file path.
	 * Returns false if writing fails.
	 ******************************************************************************
	 */
	public static boolean SaveStringToFile( String filePath , String source )
	{
		File file = new File(  filePath);

		FileOutputStream outputStream = null;
		try
		{
		    // FileOutputStream without append truncates, so an existing file is replaced. getBytes
		    // uses the platform default charset, which is UTF-8 on Android.
		    outputStream = new FileOutputStream(file);
		    outputStream.write( source.getBytes() );
		    outputStream.close();
		    return true;
		} 
		catch(Exception e)
		{
			// Runs when the write or close threw after the stream opened; a null stream means
			// opening failed and there is nothing to close.
			try { if (outputStream != null) outputStream.close(); } catch (IOException e2) {}
			return false;
		}			
	}
	/**
	 * Always true; no state is consulted.
	 */
	public static boolean  EnableDeltaUpdate()
	{
		return true;
	}
	/**
	 * Any exception from the check counts as not existing; a null path throws inside the try and
	 * also yields false.
	 */
	public static boolean FileExist(String filePath)
	{
		boolean retVal = false;
		try
		{
			File file = new File(filePath);
			retVal = file.exists();
		}
		catch (Exception e)
		{
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Calculates the total memory of the device. This is based on the
	 * content of /proc/meminfo. If the total memory is not available, this
	 * method returns 0.
	 */
	protected static long GetTotalMemory() {
		String path = "/proc/meminfo";
		String firstLine = null;
		long totalRam = 0;
		try  {
		    RandomAccessFile reader = new RandomAccessFile(path, "r");
		    firstLine = reader.readLine();
		    reader.close();

		    if ((null != firstLine)) {
		    	// For a first line such as "MemTotal:  3825000 kB", cutting at " kB" and taking
		    	// the last space-separated token gives 3825000, and times 1024 that is 3916800000
		    	// bytes. A malformed line makes parseLong throw, which the second catch absorbs,
		    	// leaving 0.
		    	String totalRamString = firstLine.split(" kB")[0];
		    	String[] tokens = totalRamString.split(" ");
				totalRam = Long.parseLong(tokens[tokens.length-1]) * 1024;
		    }
		} catch (IOException ex)  {
		    ex.printStackTrace();
		}catch (Exception ex)  {
		}

		return totalRam;
	}
	/**
	 * Returns the primary external storage path when it is mounted. Otherwise it scans environment
	 * variables whose names start with EXTERNAL_ for a value under /mnt/ where a Wol3d directory
	 * exists or can be created, and failing that returns /mnt/sdcard.
	 */
	public static String GetSdCardPath()
	{
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String sdpath = Environment.getExternalStorageDirectory().getPath();
		if(!exist)
		{
			Map<String, String> map = System.getenv();
			int count=map.keySet().size();
			String[] keyArray =new String[count];
			keyArray = map.keySet().toArray(keyArray);
			String[] valueArray =new String[map.values().size()];
			valueArray=map.values().toArray(valueArray);
			for(int i=0;i<count;i++)
			{
				String name=keyArray[i];
				String value=valueArray[i];
				if(name.startsWith("EXTERNAL_"))
				{
					sdpath= value;
					if(sdpath.startsWith("/mnt/"))
					{ 
						File wol3dDir = new File(sdpath+File.separator+"Wol3d");
						if(wol3dDir!=null)
						{
							// mkdirs runs only when the directory is missing, so the first
							// qualifying variable both returns its path and leaves a Wol3d folder
							// there.
							if( wol3dDir.isDirectory() || wol3dDir.exists()||wol3dDir.mkdirs() )
							{
								return sdpath;
							}							
						}
					}
				}
			}
			// Reached when the scan finds nothing, and it overrides whatever EXTERNAL_ value was
			// last assigned.
			sdpath= "/mnt/sdcard";
		}			
		return sdpath;
	}
	// Returns 1 when automatic brightness is off (or unknown), 0 when it is on.
	public static int isAutoBrightness(){
		if (m_Activity == null)
		{
			return 0;
		}
		boolean automaticBrightness = false;
		try {
			automaticBrightness = Settings.System.getInt(m_Activity.getContentResolver(),  
					Settings.System.SCREEN_BRIGHTNESS_MODE)  
					 == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;  
		} catch (Settings.SettingNotFoundException e) {  
		    e.printStackTrace();   
		}  
		// An unreadable mode leaves automaticBrightness false, so this returns 1.
		return (automaticBrightness == true)?0:1;
		}  
		  
	/**
	 * Writes the system brightness setting as given, with no clamp to the setting's 0–255 range,
	 * then notifies observers of that setting's URI. It returns silently before Init.
	 */
	public static void SetLight(int value)    
	{  
		if (m_Activity == null)
		{
			return ;
		}
		Log.i(TAG," SetLight:    "+value);
	    ContentResolver contentResolver = m_Activity.getContentResolver();  
	    Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);   
	    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value); 
	    contentResolver.notifyChange(uri, null);  
	}  
	  
	// 获取系统亮度值
	public static int GetLightness()
	{
		if (m_Activity == null)
		{
			return 0;
		}
	    int value = 0;
	    ContentResolver cr = m_Activity.getContentResolver();
	    try
	    {
	        value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		Log.i(TAG," GetLightness:    "+value);
	    return value;
	}

	/**
	 * The path is resolved inside the APK's assets through AssetManager. available() is taken as
	 * the full size, a single read fills the buffer, and the bytes decode with the default
	 * charset. Returns null before Init or on any failure, such as a missing asset.
	 */
	public static String readFile(String filePath){
		if (m_Activity == null)
		{
			return null;
		}
		try
		{
			InputStream in = m_Activity.getResources().getAssets().open(filePath);
			if (in == null) 
			{
				Log.v(TAG, "in is Null", null );
				return null;
			}
			int size = in.available(); 
			byte[] buffer = new byte[size]; 
			in.read(buffer); 
			in.close(); 
			return new String(buffer);
		}
		catch (Exception e) {
			Log.d("Unity", "read file failed"+filePath);
		}
		return null;
	}
	/**
	 * Switches the system brightness mode setting to manual; does nothing before Init.
	 */
	public static void stopAutoBrightness() {
		if (m_Activity == null)
		{
			return ;
		}
		Log.i(TAG," stopAutoBrightness");
	    Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
	            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * Switches the system brightness mode setting to automatic; does nothing before Init.
	 */
	public static void startAutoBrightness() {
		if (m_Activity == null)
		{
			return ;
		}
		Log.i(TAG," startAutoBrightness");
	    Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
	            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * Refreshes the cached music-stream volume that PLATFORM_MSG_GET_STREAM_VOLUME returns; -1
	 * marks that there is no AudioManager or that the read threw.
	 */
	public static void setStreamVolume() {
		if(m_AudioManager == null)
			m_nCurrentVolume = -1;
		else
		{
			try{
			m_nCurrentVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			catch(Exception e){
				m_nCurrentVolume = -1;
			}
		}
	}

	/**
	 * Stores the level given by the caller, unchanged, for PLATFORM_MSG_BATTERY_Persent.
	 */
	public static void SetCurrentBatteryPersent(int nCurrentBatteryPersent) {
		m_nCurrentBatteryPersent = nCurrentBatteryPersent;
	}
	
	// 获取CPU型号,解析 /proc/cpuinfo文件
	public static String GetCpu() {
		String cpuInfo = null;
		try {
			String[] hardware = new String[2];
			hardware[0] = "";
			hardware[1] = "";
			FileReader fileReader = new FileReader("/proc/cpuinfo");
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			while (true) {
				String line = reader.readLine();
				if (null != line) {
					// Takes the first line containing "hardware" in any case and stops reading. If
					// there is none, the first half stays empty, giving "&" followed by
					// Build.HARDWARE. Any exception returns the exception's text instead.
					if (line.toLowerCase().indexOf("hardware") != -1) {
						hardware[0] = line;
						break;
					}
				} else {
					break;
				}
			}
			hardware[1] = Build.HARDWARE;
			reader.close();
			cpuInfo = hardware[0] + "&" + hardware[1];
		} catch (Exception e) {
			cpuInfo = e.toString();
		}
		return cpuInfo;
	}

	/**
	 * Counts cpuN entries under /sys/devices/system/cpu. Returns -1 if the listing is refused, or
	 * if listFiles returns null because the directory cannot be read.
	 */
	public static int getNumberOfCPUCores() { 
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Treated as single core on API level 10 and below.
			return 1;
		}
		int cores;
		try {
			cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
		} catch (SecurityException e) {
			cores = -1;
		} catch (NullPointerException e) {
			cores = -1;
		}
		return cores;
	}

	// Accepts "cpu" followed only by digits, e.g. cpu0, cpu1.
	private static final FileFilter CPU_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			String path = pathname.getName();
			// A bare "cpu" also passes, since the digit loop then runs zero times, while "cpufreq"
			// fails at its "f".
			if (path.startsWith("cpu")) {
				for (int i = 3; i < path.length(); i++) {
					if (path.charAt(i) < '0' || path.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};
	/* getCPUFreqKHz
	 * Reads the given cpufreq value of every core and returns the minimum
	 * (bGetMIN) or the maximum of them; if none can be read, falls back to
	 * the "cpu MHz" entry of /proc/cpuinfo.
	 * @param fileString		File name under cpu#/cpufreq/ to read.
	 * 						Ex: "cpuinfo_max_freq"
	 * @return the value in kHz, or -1 on failure
	 */
	public static int getCPUFreqKHz(String fileString, boolean bGetMIN ) {
		int retVal = -1;

		try {
			int numCores = getNumberOfCPUCores(); 
			// A core count of -1 skips this loop and goes straight to the /proc/cpuinfo fallback.
			for ( int cpuid = 0; cpuid < numCores; cpuid++ )
			{
				String filename = "/sys/devices/system/cpu/cpu" + cpuid 
						+ "/cpufreq/" + fileString;
				File cpufreqfile = new File(filename);
				if (cpufreqfile.exists()) {
				byte[] buffer = new byte[128];
				FileInputStream stream;
					stream = new FileInputStream(cpufreqfile);
					try {
						stream.read(buffer);
						int endIndex = 0;
						//Trim the first number out of the byte buffer.
						while (buffer[endIndex] >= '0'
						   && buffer[endIndex] <= '9'
						   && endIndex < buffer.length) endIndex++;
						// For a file holding "1800000" and a newline, the scan stops at the
						// newline, so endIndex is 7 and the text parses to 1800000. An empty digit
						// run makes parseInt throw, and the catch below skips that core.
						String str = new String(buffer, 0, endIndex);
						Integer freqBound = Integer.parseInt(str);
						// In minimum mode -1 means nothing has been read yet, hence the extra
						// check; in maximum mode any real value already beats -1. Cores at 1400000
						// and 2000000 give 1400000 or 2000000 respectively.
						if ( bGetMIN )
						{
							if(freqBound < retVal || retVal == -1)
							{
								retVal = freqBound;						
							}					
						}
						else
						{
							if(freqBound > retVal)
							{
								retVal = freqBound;						
							}
						}
					} catch (NumberFormatException e) {
					} finally {
						stream.close();
					}
				}
			}
			// If parseFileForValue finds nothing it returns -1, and -1000 does not exceed -1, so
			// the result stays -1. A line "cpu MHz : 1200.000" yields 1200000 kHz.
			if ( retVal == -1 ) {
				FileInputStream inStream =
					new FileInputStream("/proc/cpuinfo");
				try {
					int cpuinfoMaxFreq = parseFileForValue("cpu MHz", inStream);
					cpuinfoMaxFreq *= 1000; // MHz -> kHz
					if (cpuinfoMaxFreq > retVal)
						retVal = cpuinfoMaxFreq;
				} finally {
					inStream.close();
				}
			}
		} catch (IOException e) {
			retVal = -1;
		}
		return retVal;
	}

	// Search /proc/cpuinfo text for lines starting with textToMatch, which is
	// the caption before the ":" then a numeric value. Return the value
	// as integer. NOTE: Will return the first occurrence.
	private static int parseFileForValue(String textToMatch, FileInputStream stream) {
		byte[] buffer = new byte[1024];
		try {
			int length = stream.read(buffer);
			for (int i = 0; i < length; i++) {
				if (buffer[i] == '\n' || i == 0) {
					if (buffer[i] == '\n') i++;
					for (int j = i; j < length; j++) {
						int textIndex = j - i;
						//Text doesn't match query at some point.
						if (buffer[j] != textToMatch.charAt(textIndex)) { break; }
						//Text matches query here.
						if (textIndex == textToMatch.length() - 1) {
							return extractValue(buffer, j);
						}
					}
				}
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	//On-the-fly value extraction method for above method.
	private static int extractValue(byte[] buffer, int pos) {
		// Scan the rest of the line for the first run of digits and
		// parse it as an integer value, then return it if found,
		// otherwise return -1.
		while (pos < buffer.length && buffer[pos] != '\n') {
			if (buffer[pos] >= '0' && buffer[pos] <= '9') {
				int start = pos;
				pos++;
				while (pos < buffer.length && buffer[pos] >= '0'
				&& buffer[pos] <= '9') pos++;
				// The hibyte form of the String constructor with 0 maps each byte to the char of
				// the same value. Digits stop at the first non-digit, so "1200.000" parses as
				// 1200.
				String str = new String(buffer, 0, start, pos-start);
				return Integer.parseInt(str);
			}
			pos++;
		}
		return -1;
	}   
	/**
	 * Measures free storage on the data partition, not RAM: available blocks times block size,
	 * e.g. 100000 × 4096 = 409600000 bytes. Both values are widened to long before multiplying, so
	 * large partitions do not overflow int.
	 */
	private static long getAvailableMemory() { 
	    StatFs stat = new StatFs(Environment.getDataDirectory().getPath()); 
	    long blockSize = stat.getBlockSize(); 
	    long availableBlocks = stat.getAvailableBlocks(); 
	    long availableMemory = availableBlocks*blockSize;
		Log.i(TAG,"availableMemory:"+availableMemory);
	    return availableMemory; 
	} 

	/**
	 * Returns "WIFI", or a cellular generation label. Cellular types not listed here come back as
	 * their numeric code in string form; no active connection gives "unknown".
	 */
	public static String GetNetWorkType()
	{
		// Uses m_Activity with no null check, so Init must have run first.
		ConnectivityManager cm = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
			return "unknown";
		int netType = netInfo.getType();
		if (netType == ConnectivityManager.TYPE_WIFI){
			return "WIFI"; 
		} else {
			TelephonyManager tm = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
			int mobType = tm.getNetworkType();
			switch (mobType) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					return "unknown";
				case TelephonyManager.NETWORK_TYPE_CDMA:  
				case TelephonyManager.NETWORK_TYPE_1xRTT:  
				case TelephonyManager.NETWORK_TYPE_EDGE:  
				case TelephonyManager.NETWORK_TYPE_GPRS:  
				case TelephonyManager.NETWORK_TYPE_IDEN:  
					return "2G";  
				case TelephonyManager.NETWORK_TYPE_UMTS:  
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:  
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:  
				case TelephonyManager.NETWORK_TYPE_HSPA:  
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:  
					return "3G";
				case TelephonyManager.NETWORK_TYPE_LTE:
					return "4G";
				default:
					return String.valueOf(mobType); 
			}  
		}
	}
}
