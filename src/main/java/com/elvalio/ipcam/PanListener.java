package com.elvalio.ipcam;

// 地图平移及缩放事件
public interface PanListener {
    /**
     * Callbacks for a map that was moved since the last touch and for a zoom change.
     */
    void onPan();
    /**
     * Called on a zoom change, separately from onPan.
     */
    void onZoom();
}
