/*
 * Reads and writes string settings in the app's private "UserStore" preferences file, with one
 * editor shared by all calls.
 */
package com.pellelin.lifepass;

import android.content.Context;
import android.content.SharedPreferences;

// 本地保存的设置，如首页地址
public class UserStore {
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	public UserStore(Context context) {
		prefs = context.getSharedPreferences("UserStore", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * This only stages the value, so getString keeps returning the old value until commit is
	 * called.
	 */
	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void commit() {
		editor.commit();
	}
}
