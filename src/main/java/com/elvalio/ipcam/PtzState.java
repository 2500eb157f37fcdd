package com.elvalio.ipcam;

// 云台命令队列
public class PtzState implements Cloneable {
    final CamView view;
	int focus;
	int iris;
	int pan;
	int tilt;
	int targetX;
	int targetY;
	boolean goHome;	
	boolean patrolChanged;	
	boolean queryAudioState;	
	int preset;
	
	// 构造函数
	PtzState(CamView view) {
		this.view = view;
		// Starts every field at zero or false.
		reset();
    }
	
	// 重置属性
	void reset() {
		// The same as resetAll; nothing survives a reset.
		resetAll();
	}
	
	// 重置计数器
	void resetCounters() {
		pan = 0;
		tilt = 0;
		targetX = 0;
		targetY = 0;
	}
	
	// 重置标志
	void resetFlags() {
		goHome = false;
		// Clearing the flags also clears the pan, tilt and target counters.
		resetCounters();
	}

	protected Object clone() throws CloneNotSupportedException {
	    // Object.clone makes a shallow copy, so the copy shares the same view.
	    return super.clone();
    }
	
	/**
	 * Clears everything: the preset, the go-home flag, the counters, focus, iris, the patrol change
	 * and the audio state query.
	 */
	void resetAll() {
		preset = 0;
		resetFlags();
		focus = 0;
		iris = 0;
		patrolChanged = false;
		queryAudioState = false;
	}
}
