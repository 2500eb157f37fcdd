/*
 * Keeps a static reference to the Application, set in onCreate, so code without a Context can
 * reach one; getContext returns null before onCreate has run.
 */
package com.elvalio.ipcam;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application
{
	private static MyApp instance;
	
	public static Context getContext()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		instance = this;
	}
	
	@Override
	public void onTerminate()
	{
	   super.onTerminate();
	}
}
