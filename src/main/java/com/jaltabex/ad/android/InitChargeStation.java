/*
 * Sets up install tracking: init registers one shared receiver for package-added broadcasts on the
 * application context, then stores mode, publisher key and user id in the private "baseInfo"
 * preferences.
 */
package com.jaltabex.ad.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

public class InitChargeStation {
	
	
	/**
	 * One static instance, so registering again replaces the receiver instead of adding a second
	 * one.
	 */
	private static InstallCheckReceiver installCheckReceiver = new InstallCheckReceiver();
	

	
	public static void registerBroadcastReceiver(Activity act) {

		try {
			// Unregistering first leaves at most one registration across repeated init calls; on
			// the first call nothing is registered yet, and the empty catch absorbs the resulting
			// exception.
			act.getApplicationContext().unregisterReceiver(installCheckReceiver);
		} catch (Exception ex) {

		}

		try {
			IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts carry a package: URI, so without this scheme the filter would
			// match nothing.
			packageFilter.addDataScheme("package");
			
			act.getApplicationContext().registerReceiver(installCheckReceiver, packageFilter);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("JALTABEX_AD", "브로드캐스트 리시버 등록 중 오류 발생");
			Log.e("JALTABEX_AD", ex.getMessage());
		}
	}
	
	public static void init(Activity act, String mode, String pubKey, String userId) {
		registerBroadcastReceiver(act);
		
		SharedPreferences preference = act.getApplicationContext().getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preference.edit();
	    editor.putString("mode", mode);    
	    editor.putString("pub-key", pubKey);
	    editor.putString("userId", userId);
	    // commit writes synchronously, so the values are stored before init returns.
	    editor.commit();
	}
	

}
