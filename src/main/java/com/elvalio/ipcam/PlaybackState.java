package com.elvalio.ipcam;

// 播放器状态
public class PlaybackState implements Cloneable {
    final CamView view;
	int videoWidth;
	int videoHeight;
	int position;
	int duration;
	int volume;
	int bitrate;
	boolean paused;	
	boolean muted;	
	boolean recording;	
	int errorCount;
	
	// 构造函数
	PlaybackState(CamView view) {
		this.view = view;
		// Starts every field at zero or false.
		reset();
    }
	
	// 重置属性
	void reset() {
		resetAll();
	}
	
	// 重置计数器
	void resetCounters() {
		position = 0;
		duration = 0;
		volume = 0;
		bitrate = 0;
	}
	
	// 重置标志
	void resetFlags() {
		paused = false;
		resetCounters();
	}

	protected Object clone() throws CloneNotSupportedException {
	    return super.clone();
    }
	
	/**
	 * Clears everything: the error count, the paused flag, the counters, the video size, muted and
	 * recording.
	 */
	void resetAll() {
		errorCount = 0;
		resetFlags();
		videoWidth = 0;
		videoHeight = 0;
		muted = false;
		recording = false;
	}
}
