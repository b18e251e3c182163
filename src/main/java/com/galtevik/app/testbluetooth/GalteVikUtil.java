/*
 * Static helpers used around the app: audio volume, file deletion, copying and MD5 hashing, app,
 * task and service lookups through the Android system services, GPS and network state, date and
 * money string formatting, and number packing into byte arrays. The methods share no state, and
 * each one stands alone. The byte helpers come in big-endian and little-endian pairs, so the
 * writer and the reader of a buffer must pick the same order. Many methods report failure as 0,
 * "", false or null rather than throwing, so callers must check those values.
 */
package com.galtevik.app.testbluetooth;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GalteVikUtil {

	/**
	 * Widths in bytes of the 1, 2 and 4 byte fields handled by the packing helpers below.
	 */
	public static final int LENGTH_BYTE = 1;
	public static final int LENGTH_WORD = 2;
	public static final int LENGTH_DWORD = 4;
	
	/**
	 * Returns 0 when no context or audio service is available, so 0 can mean either a muted stream
	 * or no lookup at all.
	 */
	public static int getVolume(Context context, int streamType)
	{
		if(context == null) return 0;
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) return 0;
		
		return audioManager.getStreamVolume(streamType);
	}
	public static void setVolume(Context context, int streamType, int volume)
	{
		if(context == null) return;
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) return;
		
		// Flags 0 sets the level without showing the system volume UI.
		audioManager.setStreamVolume(streamType, volume, 0);
	}
	/**
	 * Recursive delete: children are removed first, then the directory itself, because a non-empty
	 * directory cannot be deleted. For a plain file or a missing path, listFiles gives null and
	 * nothing is deleted.
	 */
	public static void folderDelete(String dirpath) {
		File dir = new File(dirpath);
		File[] childFileList = dir.listFiles();
		if (dir.exists() && childFileList != null) {
			for (File childFile : childFileList) {
				if (childFile.isDirectory()) {
					folderDelete(childFile.getAbsolutePath()); // 하위 디렉토리 루프
				} else {
					boolean b = childFile.delete(); // 하위 파일삭제
					GalteVikLog.d("folderDelete [%s][%s]", b ? "성공":"실패", childFile.getName());
				}
			}
			
			boolean b = dir.delete();// root 삭제
			GalteVikLog.d("folderDelete [%s][%s]", b ? "성공":"실패", dir.getName());
		}
	}
	/**
	 * Deletes only the direct children whose names end with the suffix; subdirectories are not
	 * searched.
	 */
	public static void folderFileDelete(String dirpath, String strEndsWith) {
		File dir = new File(dirpath);
		if(true == dir.exists()) {
			File[] ListFile= searchByEndsWith(dir,strEndsWith);			
			for( int i=0; ListFile != null && i<ListFile.length; i++ ){
				if(true == ListFile[i].delete()) GalteVikLog.d("folderFileDelete success[%s]", ListFile[i].getName());
				else GalteVikLog.d("folderFileDelete fail[%s]", ListFile[i].getName());
			}
		}
	}

	/**
	 * Returns true when the file is already absent, so true means the path no longer exists, not
	 * that this call removed it.
	 */
	public static boolean fileDelete(String filepath) {
		File file = new File(filepath);
		if(true == file.exists()) {
			if(true == file.delete())
				return true;
			else
				return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Returns false when the copy fails: the source can't be read or the destination can't be written.
	 */
	public static boolean fileCopy(String src, String dist) {
		File file = new File(src);
		try (FileInputStream fis = new FileInputStream(file);
			FileOutputStream newfos = new FileOutputStream(dist)) {
			
			// transferTo copies the whole source length starting at position 0 from channel to
			// channel; both streams are closed by try-with-resources.
			FileChannel fcin =  fis.getChannel();
			FileChannel fcout = newfos.getChannel();
			long size = fcin.size();
			fcin.transferTo(0, size, fcout);
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}

	/**
	 * Hashes the file in 4 KB chunks and returns 32 lowercase hex characters, or "" when the file
	 * cannot be opened or read.
	 */
	public static String md5(String filename) {
		
		String result = "";
		char[] hexCode = "0123456789abcdef".toCharArray();
		
        try (FileInputStream fis = new FileInputStream(filename)) {
        	byte[] dataBytes = new byte[1024*4];
        	int nread = 0; 
 
			MessageDigest md = MessageDigest.getInstance("MD5");
			while ((nread = fis.read(dataBytes)) != -1) {
			  md.update(dataBytes, 0, nread);
			}

			byte[] mdbytes = md.digest();
			
			StringBuilder hexString = new StringBuilder(32);
	        for (int i = 0; i < mdbytes.length; i++) {
	            // Each byte becomes two hex digits, the high nibble first; the mask also drops the
	            // sign bits from the shift, so byte 0xA5 gives "a5".
	            hexString.append(hexCode[(mdbytes[i] >> 4) & 0x0f]);
	            hexString.append(hexCode[mdbytes[i] & 0x0f]);
	        }
	        result = hexString.toString();
		 	return result;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Compares exact process names, so a process running under a different name from its package
	 * is not found.
	 */
	public static boolean isAppRunning(final Context context, final String packageName) 
	{ 
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses(); 

	    if (procInfos != null)
	    {
	    	 for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos)
	        { 
	            if (processInfo.processName.equals(packageName)) 
	            { 
	                return true; 
	            } 
	        } 
	    }
	    
	    return false;
	}
	
	/**
	 * id must be a task id that the activity manager knows.
	 */
	public static void setForegroundActivity(Context context, int id)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.moveTaskToFront(id, ActivityManager.MOVE_TASK_WITH_HOME);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setForegroundActivity(Context context, String packageName)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
			ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Lists every recent task, up to Integer.MAX_VALUE, and then picks the first one whose
			// base intent belongs to the package.
			List<ActivityManager.RecentTaskInfo> listTaskInfo = actMgr.getRecentTasks(Integer.MAX_VALUE, 2);
			ActivityManager.RecentTaskInfo info = null;
			
			// 첫 번째로 일치하는 최근 작업
			for(int i = 0;i < listTaskInfo.size(); i++)
			{
				ActivityManager.RecentTaskInfo temp = listTaskInfo.get(i);
				if(temp.baseIntent.getComponent().getPackageName().equals(packageName))
				{
					info = temp;
					break;
				}			
			}
			if (info != null && info.id > -1) 
			{
				// The task is moved by persistentId, after checking that id is not -1.
				actMgr.moveTaskToFront(info.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
			}
        }
	}
	/**
	 * Exact match against every installed application, whether or not it has a launcher entry.
	 */
	public static boolean isInstall(String packageName, Context context)
	{
		PackageManager pm = context.getPackageManager();
		
		List<ApplicationInfo> appList =  pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo info : appList)
		{
			if(info.packageName.equals(packageName))
			{
				return true;
			}
		}
		
		return false;
}
	/**
	 * Only launcher activities are searched, and the match is a prefix, so "com.a" also matches
	 * "com.abc". If anything in the loop throws, the result is false.
	 */
	public static boolean isPackage(String packageName, Context context)
	{
		PackageManager packageManager = context.getPackageManager();
    	
    	Intent packageIntent = new Intent(Intent.ACTION_MAIN, null);
    	packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	
    	List<ResolveInfo> packageInfos = packageManager.queryIntentActivities(packageIntent, 0);
    	try {
	    	for(int i=0; i<packageInfos.size(); i++)
	    	{
			    if(packageInfos.get(i).activityInfo.packageName.startsWith(packageName))
			    {	
			    	return true;
			    }
	    	}

    	} catch (Exception e) {
    		return false;
    	}
    	return false;
	}
	public static boolean startPackage(String packageName, Context context, boolean market)
	{
		boolean result = false;
		
		if( true == isPackage(packageName, context))
		{
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			// isPackage matches a prefix, so the name itself may have no launch intent.
			if (intent == null)
				return result;
			
			// NEW_TASK is needed because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
			
		}
		else if(true == market)
		{
			Intent Play = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
			Play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(Play);
			} catch (ActivityNotFoundException e) {
				return result;
			}
			return true;
		}
		
		return result;
	}
	/**
	 * serviceName must be the service's fully qualified class name, because it is compared with
	 * getClassName().
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		boolean isInstall = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> info = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : info) {
			if (serviceName.equals(serviceInfo.service.getClassName())) {
				isInstall = true;
				break;
			}
		}
		
		return isInstall;
	}
	
	public static boolean isGpsEnable(Context context)
	{
		boolean isGpsEnable = false;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(manager == null)
		{
			return isGpsEnable;
		}
		
		// Reports whether the GPS provider is switched on, not whether a fix is available.
		isGpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
		
		return isGpsEnable;
	}
	
	/**
	 * 네트워크가 연결되었는지 검사한다.
	 * 
	 * Desc : 3G(Wifi) 연결상태를 검사한다.
	 * 
	 * @param context
	 * @return 네트워크 연결상태
	 * @see android.net.NetworkInfo#getType()
	 * @see android.net.NetworkInfo#isConnectedOrConnecting()
	 */
	public static boolean isNetworkAvailable(Context context) {

		boolean available = false;

		if (context == null)
			return available;

		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Only Wi-Fi, mobile and Ethernet networks count; any other active type gives false even
		// if it is connected.
		if (networkInfo != null) {
			
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& networkInfo.isConnectedOrConnecting()) {
				available = true;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
					&& networkInfo.isConnectedOrConnecting()) {
				available = true;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
					&& networkInfo.isConnectedOrConnecting()) {
				available = true;
			}
			
		}
        
		return available;

	}
	
	/**
	 * Returns null when dir is not a directory or cannot be listed; callers such as
	 * folderFileDelete check for this.
	 */
	static public File[] searchByEndsWith(File dir, final String strEndsWith) {
		// must define as final
		
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(strEndsWith);
			} // accept
		} // anonymous inner class declaration
		); // listFiles(FilenameFilter filter)
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void hideActionBar(Activity activity) {
		
		// The fullscreen flag hides the status bar; the action bar is hidden separately below.
		View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);	        			
        }

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.hide();
        }
	}
	
	public static void sleep(long time) {

		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
	
	public static String getCurTime(String format) {
		String returnTime;
		
		Date date = new Date();
		// format uses SimpleDateFormat patterns with the default locale and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		returnTime = dateFormat.format(date);
			
		return returnTime;
	}
	public static long getCurTime() {
		
		
		// Milliseconds since the epoch.
		return Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Needs at least 14 characters laid out as yyyyMMddHHmmss, and gives "" otherwise. The inserts
	 * run from the right so earlier indexes do not shift: "yyyyMMddHHmmss" becomes "yyyy-MM-dd
	 * HH:mm:ss". Characters past index 13 stay at the end.
	 */
	public static String getChangeDateTimeFormat(String strBefore) {
		if( strBefore == null || strBefore.length() <= 13 )
			return "";

		StringBuffer strBuf = new StringBuffer(strBefore);
		strBuf.insert(12, ":");
		strBuf.insert(10, ":");
		strBuf.insert(8, " ");
		strBuf.insert(6, "-");
		strBuf.insert(4, "-");
		return strBuf.toString();
	}

	public static String getChangeDateTimeToDateFormat(String strBefore) {
		if( strBefore == null || strBefore.length() <= 13 )
			return "";
		
		// Keeps the first 8 characters, so "yyyyMMdd..." becomes "yyyy-MM-dd".
		StringBuffer strBuf = new StringBuffer(strBefore.substring(0, 8));
		strBuf.insert(6, "-");
		strBuf.insert(4, "-");
		return strBuf.toString();
	}

	public static String getChangeDateTimeToTimeFormat(String strBefore) {
		if( strBefore == null || strBefore.length() <= 13 )
			return "";
		
		// Hour is taken from characters 8-9 and minute from 10-11, so "yyyyMMdd1330.." gives h =
		// 13, the 오후 label, h = 1, and "오후 1:30". Hour 12 keeps 12, hour 00 gives 0, and a
		// non-numeric hour parses to 0.
		String hour = strBefore.substring(8, 10);
		String minute = strBefore.substring(10, 12);
		int h = GalteVikUtil.getInt(hour);
		String apm = "오전";
		if(h >= 12) apm = "오후";
		if(h > 12) h-=12;
		
		return apm + " " + h + ":" + minute;
	}
	
	/**
	 * Adds a comma before the last 3 digits and before the last 6, at most two separators. Both
	 * inserts use the original length; the right comma goes in first so the left index is
	 * unchanged: "1234567" → "1234,567" → "1,234,567".
	 */
	public static String getChangeFare(String strBefore) {
		if( strBefore == null || strBefore.length() <= 0 )
			return "";
		
		StringBuffer strBuf = new StringBuffer(strBefore);
		// 뒤쪽 자리부터 넣어야 앞쪽 위치가 밀리지 않는다
		if(strBefore.length() > 3)
		{
			strBuf.insert(strBefore.length() - 3, ","); // 1,000 
		}
		if(strBefore.length() > 6)
		{
			strBuf.insert(strBefore.length() - 6, ","); // 100,000
		}
		return strBuf.toString();
	}
	
	public static String getMainActDate() {
		String retString = "";
		// 요일(int 타입. 일요일은 1, 토요일은 7)
		int dayNum = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); 
		
		if(dayNum == 1){retString = "일요일";
		} else if(dayNum == 2){retString="월요일";
		} else if(dayNum==3){retString="화요일";
		} else if(dayNum==4){retString="수요일";
		} else if(dayNum==5){retString="목요일";
		} else if(dayNum==6){retString="금요일";
		} else if(dayNum==7){retString="토요일";
		}		
		// Calendar.MONTH is zero-based, so 1 is added.
		return String.format("%d월 %d일 %s", (Calendar.getInstance().get(Calendar.MONTH) + 1), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), retString);
	}
	
	public static String getMainActTime(int curType) {
		// Current time as zero-padded 24-hour HH:mm.
		return String.format("%02d:%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));
	}
	
	/**
	 * Returns 0 for null, empty, unparsable or out-of-range input. With radix 16, "7fff" gives
	 * 32767, but "8000" is above Short.MAX_VALUE and gives 0.
	 */
	static public short getShort(String in, int Radix) {
		
		if(in == null || in.length() <= 0)
		{
			return (short)0x0000;
		}
		
		short retNumber = 0;
		
		try
		{
			retNumber = Short.parseShort(in, Radix);
		}
		catch(NumberFormatException e)
		{
			retNumber = (short)0x0000;
		}
		
		return retNumber;
	}
	
	/**
	 * Decimal only; returns 0 for null, empty or unparsable text, so a real 0 cannot be told apart
	 * from bad input.
	 */
	static public int getInt(String in) {
		
		if(in == null || in.length() <= 0)
		{
			return 0x0000;
		}
		
		int retNumber = 0;
		
		try
		{
			retNumber = Integer.parseInt(in);
		}
		catch(NumberFormatException e)
		{
			retNumber = 0x0000;
		}
		
		return retNumber;
	}
	
	// String->Byte
	public static byte[] stringToByte(String s, String encode) {
		
		try {
			// Returns null when the named charset is unsupported.
			return s.getBytes(encode);
		} catch(UnsupportedEncodingException e) {
			return null;
		}
		
	}

	// Byte->String
	public static String byteToString(byte[] data, int offset, int size, String encode) {
		
		try {
			// Decodes size bytes from offset and trims leading and trailing whitespace and control
			// characters, such as padding zeros.
			return new String(data, offset, size, encode).trim();
		} catch(UnsupportedEncodingException e) {
			return "";
		}
		
	}
	
	/**
	 * Writes big-endian, high byte first, into data[offset..offset+3] and returns the same array:
	 * 0x12345678 gives 12 34 56 78.
	 */
	public static final byte[] setInt(byte[] data, int offset, int i) {   
		data[offset + 3] = (byte)(i & 0xFF);   
		data[offset + 2] = (byte)((i >> 8) & 0xFF);   
		data[offset + 1] = (byte)((i >> 16) & 0xFF);   
		data[offset] = (byte)((i >> 24) & 0xFF);   
		return data;   
	}
	
	/**
	 * Only the low 32 bits of the long are written, so values above 0xFFFFFFFF lose their upper
	 * bits.
	 */
	public static final byte[] setInt2(byte[] data, int offset, long i) {   
		data[offset + 3] = (byte)(i & 0xFF);   
		data[offset + 2] = (byte)((i >> 8) & 0xFF);   
		data[offset + 1] = (byte)((i >> 16) & 0xFF);   
		data[offset] = (byte)((i >> 24) & 0xFF);   
		return data;   
	}
	
	/**
	 * Big-endian: 0x1234 gives 12 34.
	 */
	public static final byte[] setShort(byte[] data, int offset, short s) {   
		data[offset + 1] = (byte)(s & 0xFF);   
		data[offset] = (byte)((s >> 8) & 0xFF);   
		return data;   
	}
	public static final short byteToShort(byte[] data, int offset) {   
		// Masking with 0xff stops sign extension, so bytes FF 01 give 0xFF01, which is -255 as a
		// short.
		return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));   
	}
	public static final short byteToShortLittle(byte[] data, int offset) {   
		// Little-endian: the first byte is the low byte, so 01 FF gives 0xFF01.
		return (short) ((data[offset] & 0xff) | (data[offset+1] & 0xff) << 8);
	}
	public static final short byteToShort(byte[] data) {
		return byteToShort(data, 0);
	}  
	
	public static final int byteToInt(byte[] data, int offset) {   
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
	}
	public static final int byte2ToInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
	}

	/**
	 * Fills the integer from its high byte down, so fewer than 4 bytes land in the upper bits: len
	 * 2 with bytes 12 34 gives 0x12340000, not 0x1234. len must be 4 or less.
	 */
	public static final int byteToInt(byte data[], int offset, int len) {
		 
		int result = 0;
		
		for(int i=0; i < len; i++)
		{
			result |= (data[offset + i] & 0xff) << (4 - 1 - i) * 8;
		}
		
		return result;
	}
	
	public static final int byteToInt(byte[] data) {
		return byteToInt(data, 0);
	}  
	
	public static final long byteToLong(byte[] data, int offset) {   
		// The low half is masked to 32 bits; without the mask, a low int such as 0x80000000 would
		// sign-extend and wipe out the high half.
		return ((long) byteToInt(data, offset) << 32) | ((long) byteToInt(data, offset + 4) & 0xffffffffL);
	}
	
	public static final long byteToLong(byte[] data) {
		return byteToLong(data, 0);
	}  
	
	public static final double byteToDouble(byte[] data, int offset) {
		// Reads 8 big-endian bytes as the raw IEEE 754 bits of a double.
		return Double.longBitsToDouble(byteToLong(data, offset));
	}
	
	public static final double byteToDouble(byte[] data) {
		return byteToDouble(data, 0);
	}
	/**
	 * Little-endian counterpart of setShort: 0x1234 gives 34 12.
	 */
	public static final void setShortLittle(byte b[], int offset, short value) {
		b[offset] = (byte)(value & 0xff);
		b[offset+1] = (byte)((value >> 8) & 0xff);
	}
	
	/**
	 * Little-endian: 0x12345678 gives 78 56 34 12.
	 */
	public static final void setIntLittle(byte b[], int offset, int value) {
		b[offset+0] = (byte)(value & 0xff);
		b[offset+1] = (byte)((value >> 8) & 0xff);
		b[offset+2] = (byte)((value >> 16) & 0xff);
		b[offset+3] = (byte)((value >> 24) & 0xff);
	}
	
	/**
	 * Subtracts 256 until the value is under 256, so 300 gives 44 and 512 gives 0. Negative input
	 * comes back unchanged.
	 */
	public static int getIntToUChar(int i) {
		int ret = i;
		while (ret >= 256)
			ret -= 256;
		return ret;
	}
	
	/**
	 * Reads a signed byte as unsigned: -1 (0xFF) gives 255 and -128 gives 128.
	 */
	public static int getUCharToInt(byte b) {
		int ret = b;
		if (ret < 0)
			ret += 256;
		return ret;
	}
}
