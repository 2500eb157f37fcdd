/*
 * Handler that holds its owner only weakly, so get returns null once the owner is collected.
 */
package com.elvalio.ipcam;

import android.os.Handler;

import java.lang.ref.WeakReference;

// 弱引用处理
public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> reference;
    
    public WeakHandler(T owner) {
    	reference = new WeakReference<T>(owner);
    }
    
    public T get() {
    	return reference.get();
    }
}
