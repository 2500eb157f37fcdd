/*
 * Runnable that calls the view's writeAudioData once per run.
 */
package com.elvalio.ipcam;

// 写入音频数据的任务
class AudioWriter implements Runnable {
	final CamView view;
	AudioWriter(CamView view) {
		this.view = view;
	}	
	
	@Override
	public void run() {
		view.writeAudioData();
	}
}
