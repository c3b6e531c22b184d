/*
 * Wraps the private preferences file "setting" with typed reads and writes. Each write commits at
 * once, before returning.
 */
package com.pritezo.software.magnifier.Data;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved settings. */
public class Cache {
	private final SharedPreferences preferences;

	private Cache(Context context) {
		preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public static Cache getInstance(Context context) {
		// Builds a new wrapper on every call. All of them share one preferences file, so a write
		// is seen by any later instance.
		return new Cache(context);
	}

	public int read_int(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public boolean read_Boolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void write_int(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void write_Boolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
