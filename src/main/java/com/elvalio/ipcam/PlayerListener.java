package com.elvalio.ipcam;

// 播放器事件
public interface PlayerListener {
    /**
     * Callbacks for playback start and stop.
     */
    void onPlay();
    void onStop();
}
