/*
 * Implements PreferenceStore over Android SharedPreferences, with one preference file per group
 * name. Access goes through a lazily created single instance bound to the application context.
 * Getters open the group on each call and fall back when reading throws; setters write one key and
 * commit synchronously. A static helper wipes one fixed preference group for a given context.
 */
package com.welrovex.danke.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovex.danke.callback.PreferenceStore;
import com.welrovex.danke.global.MyApplication;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

public class SharedPrefsStore implements PreferenceStore {

	/**
	 * Set both by the constructor and by getInstance, so every caller shares the one store.
	 */
	private static PreferenceStore instance;

	Context context;

	private SharedPrefsStore(Context context) {
		this.context = context;
		instance = this;
	}

	/**
	 * The first call builds the store from MyApplication.getInstance(); later calls return the
	 * same object.
	 */
	public static PreferenceStore getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new SharedPrefsStore(MyApplication.getInstance());
		return instance;
	}

	public static void clearWeiboSdkPrefs(Context activity)
	{
	    // A null context is a no-op.
	    if(activity == null)
	            return ;
	    // Mode 0 is MODE_PRIVATE; clear followed by commit removes every key in that named group
	    // at once.
	    SharedPreferences.Editor editor = activity.getSharedPreferences("com_weibo_sdk_android", 0).edit();
	    editor.clear();
	    editor.commit();
	}

	@Override
	public String getString(String group, String key, String defaultValue) {
		// MODE_MULTI_PROCESS is combined with MODE_PRIVATE on every read and write in this class.
		SharedPreferences sp = context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		try {
			return sp.getString(key, defaultValue);
		} catch (Exception e) {
			// A read can throw, e.g. ClassCastException when the key holds a non-string. Unlike
			// the other getters, this one then returns "" rather than defaultValue.
			ErrorLogger.log(e);
		}
		return "";
	}

	@Override
	public void putString(String group, String key, String value) {
		// commit writes synchronously on the calling thread, and its boolean success result is
		// discarded.
		context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	@Override
	public boolean getBoolean(String group, String key, boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		try {
			return sp.getBoolean(key, defaultValue);
		} catch (Exception e) {
			// On a failed read the caller's defaultValue is returned, as in getInt, getLong and
			// getFloat.
			ErrorLogger.log(e);
		}
		return defaultValue;
	}

	@Override
	public void putBoolean(String group, String key, boolean value) {
		context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	@Override
	public void putInt(String group, String key, int value) {
		context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit()
				.putInt(key, value).commit();
	}

	@Override
	public int getInt(String group, String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		try {
			return sp.getInt(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return defaultValue;
	}

	@Override
	public void putLong(String group, String key, long value) {
		context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit()
				.putLong(key, value).commit();
	}

	@Override
	public long getLong(String group, String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		try {
			return sp.getLong(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return defaultValue;
	}

	@Override
	public void putFloat(String group, String key, float value) {
		context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit()
				.putFloat(key, value).commit();
	}

	@Override
	public float getFloat(String group, String key, float defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(group,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		try {
			return sp.getFloat(key, defaultValue);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return defaultValue;
	}
}
