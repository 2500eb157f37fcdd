package com.elvalio.ipcam;

// 错误状态
public class ErrorState {
	/**
	 * A string resource id for the error, 0 while no error is set.
	 */
	private int code = 0;

	/**
	 * Check for 0 before resolving this as a string resource.
	 */
	public int getCode() {
		return code;
	}
}
