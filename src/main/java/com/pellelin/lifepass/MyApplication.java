/*
 * Keeps the application context and a list of activities in static fields that any code can reach,
 * so callers can finish every listed activity or only those of one exact class. It also reports
 * whether an active network is available. That check needs onCreate to have stored the context
 * first.
 */
package com.pellelin.lifepass;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	
	public static List<Activity> aliveActivitys =new ArrayList<Activity>();
	public static Context applicationContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext  = getApplicationContext();
	}
	

	public static void finishAllActivity() {
		// Finished activities stay in the list.
		for (int i = 0; i < aliveActivitys.size(); i++) {
			if (aliveActivitys.get(i) != null) {
				aliveActivitys.get(i).finish();
			}
		}
	}

	/**
	 * 结束 制定的activity
	 * 
	 * @param clzs
	 *            class 传入一个class对象
	 */
	public static void finishTarget(Class<?> clzs) {
		for (int i = 0; i < aliveActivitys.size(); i++) {
			// Matches the exact runtime class, so subclasses of clzs are left running.
			if (aliveActivitys.get(i).getClass() == clzs) {
				aliveActivitys.get(i).finish();
			}
		}
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// No active network gives null here, which is reported as false.
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		
		return false;
	}

}
