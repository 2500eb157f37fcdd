/*
 * Static logging entry points; log forwards its message to debug with an empty key.
 */
package com.elvalio.ipcam;

import java.util.Stack;

// 日志输出
public class Logger {
	private static Stack history = new Stack();
	
	public static void log(String message) {
		debug("", message);
	}
	
    public static void logTagged(String tag, String message) {
    }
    
	// 调试输出
    public static void debug(String key, String message) {	
    }
}
