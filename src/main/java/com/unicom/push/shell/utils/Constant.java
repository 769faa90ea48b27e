/*
 * Static helpers used by the push shell for quietly closing streams, checking storage and network
 * state, setting or cancelling alarms, reading streams and hashing files. getMD5FromFile relies on
 * bytesToString for its hex output, convert2Byte and FileOperator rely on close, and MsgLogger
 * takes its on/off switch from isLogAwailable. Most failures are printed and turned into null or
 * false rather than thrown, so callers must check what comes back.
 */
package com.unicom.push.shell.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class Constant {

	private static final int BUFFER_SIZE = 1024;
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Swallows IOException so it can be called from finally blocks; a null argument is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * 是否有sdcard
	 */
	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 添加闹铃
	 * 
	 * @param context
	 * @param type
	 * @param delay
	 * @param intent
	 */
	public static void addAlarm(Context context, int type, long delay,
			PendingIntent intent) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The delay is relative and is added to wall-clock time, e.g. a delay of 60000 sets the
		// alarm about one minute after this call.
		long t = System.currentTimeMillis() + delay;
		am.set(type, t, intent);
	}

	/**
	 * 取消闹铃
	 * 
	 * @param context
	 * @param intent
	 */
	public static void cancelAlarm(Context context, PendingIntent intent) {
		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Removes any alarm whose PendingIntent matches the one given.
		am.cancel(intent);
	}
	
	/**
	 * Reads the stream to its end and closes it. Only a null stream gives null; on a read error
	 * the bytes read so far are returned.
	 */
	public static byte[] convert2Byte(InputStream inputStream) {
		if(inputStream == null) return null;
		InputStream is = new BufferedInputStream(inputStream);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
		int read = -1;
		final byte[] buf = new byte[BUFFER_SIZE];
		try {
			while ((read = is.read(buf)) != -1) {
				baos.write(buf, 0, read);
			}
			Constant.close(is);
			Constant.close(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		final byte[] data = baos.toByteArray();
		Constant.close(baos);
		return data;
	}
	
	/**
	 * 获取文件的MD5
	 * @param filePath
	 * @return
	 */
	public static String getMD5FromFile(String filePath) {
		File file = new File(filePath);
		// Returns null for a missing file, a missing MD5 provider or a read error.
		if (!file.exists()) return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			return bytesToString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String bytesToString(byte[] bytes) {
		// Each byte becomes two lowercase hex characters, high nibble first. For example, byte -89
		// (0xA7) widens to 0xFFFFFFA7, >>> 4 and & 0xF give 0xA, and & 0xF alone gives 7, so the
		// output is "a7".
		char[] chars = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			chars[2 * i] = HEX_DIGITS[(bytes[i] >>> 4) & 0xF];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(chars);
	}
	
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only an active network in the CONNECTED state counts; no active network gives false.
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
			return true;
		return false;
	}
	
	/**
	 * 是否允许输入log日志
	 * @param context
	 * @return
	 */
	public static boolean isLogAwailable(Context context) {
		boolean isAwailable = false;
		// Stays false unless the asset can be read and its cat_log_awialable value parses as true,
		// in any letter case; any error leaves it false.
		if (context == null) return isAwailable;
		try {
			Properties p = new Properties();
			InputStream is = context.getAssets().open("unicom.properties");
			p.load(is);
			String value = p.getProperty("cat_log_awialable");
			if (!TextUtils.isEmpty(value))
				isAwailable = Boolean.parseBoolean(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAwailable;
	}

}
