/*
 * Builds an uppercase MD5 hex identifier from a digit string derived from Build fields plus the
 * Wi-Fi and Bluetooth MAC addresses, and looks up the name of the running process. getDeviceId is
 * the only method that combines the others. getWifiMacAddress reaches the system through
 * MyApplication's application context rather than a passed Context.
 */
package com.welrovex.danke.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;

import com.welrovex.danke.global.MyApplication;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DeviceInfo
{
	public static String getCurrentProcessName(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
		PackageManager pm = context.getPackageManager();
		String processName = null;
		// Scans the running processes for one whose pid matches this process; if none matches,
		// null is returned.
		for(ActivityManager.RunningAppProcessInfo processInfo : processInfoList)
		{
			try
			{
				if(processInfo.pid == Process.myPid())
				{
					// The process name is looked up as a package name. If that lookup throws, the
					// exception is printed and the loop continues, so processName is not set from
					// that entry.
					ApplicationInfo appInfo = pm.getApplicationInfo(processInfo.processName, PackageManager.GET_META_DATA);
					String appName = pm.getApplicationLabel(appInfo).toString();
					processName = processInfo.processName;
					break;
				}
			}
			catch(Exception e)
			{
				ThrowableExtension.printStackTrace(e);
			}
		}
		return processName;
	}
	public static String getBuildSignature()
	{
		StringBuilder result = new StringBuilder();
		// After a fixed prefix, each of thirteen Build fields adds the last digit of its string
		// length, e.g. a BRAND of "google" (6 characters) adds 6, giving a 15-character string.
		result.append("35");
		result.append(Build.BOARD.length() % 10);
		result.append(Build.BRAND.length() % 10);
		result.append(Build.CPU_ABI.length() % 10);
		result.append(Build.DEVICE.length() % 10);
		result.append(Build.DISPLAY.length() % 10);
		result.append(Build.HOST.length() % 10);
		result.append(Build.ID.length() % 10);
		result.append(Build.MANUFACTURER.length() % 10);
		result.append(Build.MODEL.length() % 10);
		result.append(Build.PRODUCT.length() % 10);
		result.append(Build.TAGS.length() % 10);
		result.append(Build.TYPE.length() % 10);
		result.append(Build.USER.length() % 10);
		return result.toString();
	}
	public static String getWifiMacAddress()
	{
		WifiManager wifi = (WifiManager)MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	public static String getBluetoothAddress()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			// A device without a Bluetooth adapter adds an empty string to the identifier rather
			// than null.
			return "";
		}
		return adapter.getAddress();
	}
	public static String getDeviceId()
	{
		String deviceId = getBuildSignature() + getWifiMacAddress() + getBluetoothAddress();

		MessageDigest m = null;
		try
		{
			m = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			ThrowableExtension.printStackTrace(e);
		}
		m.update(deviceId.getBytes(), 0, deviceId.length());
		byte[] b = m.digest();
		String result = "";
		// Each of the 16 digest bytes becomes two hex digits, with a leading zero for values up to
		// 0xF, e.g. 0x0A becomes "0a". The result is therefore 32 characters before uppercasing.
		for (int i = 0; i < b.length; i++)
		{
			//byte转成int时会带符号扩展，所以这里需要手动变为正数（与0xff进行位运算），否则对于负数会多出FFFFFF。
			int value = 0xff & b[i];

			if (value <= 0xF)
			{
				result += "0";
			}
			result += Integer.toHexString(value);
		}
		return result.toUpperCase();
	}
}
