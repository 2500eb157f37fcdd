/*
 * Overridable task hooks whose defaults report ready and finished and ignore cancellation.
 */
package com.elvalio.ipcam;

// 异步任务回调
public class ResultCallback<T> {
	public boolean isReady(){
		return true;
	}
	
	public boolean onFinish(T value, boolean succeeded) {
		return true;
	}
	
	public void onCancelled() {
		
	}
}
