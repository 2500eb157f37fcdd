/*
 * Base activity that logs each lifecycle callback with the concrete class name. On creation it
 * also installs a CrashHandler as the default uncaught-exception handler and hands itself to
 * ActivityHelper for setup.
 */
package com.elvalio.ipcam;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
		
	public void startScreen(Class<?> cls) {
		ActivityHelper.openActivity(this, cls, null);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("onCreate():" + getClass());

		// The default handler is process-wide, so every creation of a subclass sets a fresh
		// CrashHandler instance.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		ActivityHelper.setupActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("onDestroy():" + getClass());
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log("onPause():" + getClass());
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("onResume():" + getClass());
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log("onStart():" + getClass());
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.log("onStop():" + getClass());
	}
}
