/*
 * Wraps a host Android context in an Application object so code that needs an Application gets
 * one: app info, cache dir, package manager, preferences, system services, databases and broadcast
 * receivers are forwarded to the host's application context. The methods a() and b() return the
 * client id and secret from the stored credentials. Methods that are not overridden fall through
 * to Application, and this class attaches no base context for them.
 */
package com.torrofen.cloudapi.adobe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.creativesdk.foundation.auth.f;
import com.torrofen.cloudapi.AppCredentials;

import java.io.File;

/**
 * Application stand-in that hands the Adobe SDK the host context and the client credentials.
 */
public final class AdobeAppContext extends Application implements f {

	private Context context;
	private AppCredentials credentials;
	
	public AdobeAppContext(Context context, AppCredentials credentials) {
		// Keeps the application context rather than the one passed in, so holding this object does
		// not keep an Activity alive.
		this.context = context.getApplicationContext();
		this.credentials = credentials;
	}

	@Override
	public String a() {
		return credentials.getClientId();
	}

	@Override
	public String b() {
		return credentials.getClientSecret();
	}
	
	/**
	 * Returns this wrapper rather than the host's application context, so a caller asking for the
	 * application context keeps getting this object.
	 */
	@Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }
    
    @Override
    public File getCacheDir() {
    	return context.getCacheDir();
    }

    @Override
    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    @Override
    public Object getSystemService(String name) {
        return context.getSystemService(name);
    }
    
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        return context.openOrCreateDatabase(name, mode, factory, handler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

}
