/*
 * Background task that shows an optional progress dialog, runs the callback's isReady off the main
 * thread, then hands the outcome back on the main thread. The result is "OK" when isReady returns
 * true and "" otherwise, passed to onFinish with the success flag; the dialog is dismissed only if
 * onFinish returns true. Cancellation is forwarded to the callback's onCancelled.
 */
package com.elvalio.ipcam;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.Arrays;

// 后台任务及进度提示
public class ProgressTask extends AsyncTask {
	public boolean succeeded = false;
	String message, result = "";
	ProgressDialog dialog;
	ResultCallback<String> callback;
	
	// 构造函数
	public ProgressTask(String message, ProgressDialog progress, ResultCallback<String> callback) {
		super();
		this.message = message;
		this.dialog = progress;
		this.callback = callback;
	}
	
	// 后台操作
    protected String runInBackground(String... strings) {
    	String result = "";
    	// Reset on every run; an exception from isReady leaves it false and the result empty.
    	succeeded = false;
    	
    	try {
    		succeeded = callback.isReady();
    		
    		if (succeeded) {
    			result = "OK";
    		}
    	} catch (Exception exception) {
    		exception.printStackTrace();
    	}
    	
		return result;
    }
    
    // 返回结果
    protected void onResult(String result) {
    	// A false return from onFinish leaves the dialog showing.
    	if (callback.onFinish(result, succeeded)) {
    		if (dialog != null && dialog.isShowing()) {
    			try {
    				dialog.dismiss();	
    			} catch (Exception exception) {
    				exception.printStackTrace();
    			}
    		}
    	}
    }
    
    // 步骤进展
    protected void onProgressReport(Integer... values) {
    	
    }
    
	@Override
    protected Object doInBackground(Object... params) {
		// execute() hands over an Object[], so the params are copied into a String[] rather than cast.
		return runInBackground(Arrays.copyOf(params, params.length, String[].class));
    }
	
	// 更新进展
    @Override
    protected void onProgressUpdate(Object... progress) {
       // The progress values must be Integers, or this cast fails.
       onProgressReport((Integer[])progress);
    }
    
    @Override
    protected void onCancelled() {
		super.onCancelled();
		callback.onCancelled();
	}
    
    @Override
    protected void onPostExecute(Object result) {
    	onResult((String)result);
    }
    
    @Override
    protected void onPreExecute() {
    	// 显示提示
    	if (dialog != null) {
    		// The message is set even if the dialog is already up, so a shared dialog shows this
    		// task's text.
    		dialog.setMessage(message);
    		
    		try {
        		if (!dialog.isShowing()) {
        			dialog.show();
        		}
    		} catch (Exception exception) {
    			exception.printStackTrace();
    		}
    	}
    }
}
