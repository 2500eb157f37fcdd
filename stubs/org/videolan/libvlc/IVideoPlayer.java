// Stand-in for libVLC's IVideoPlayer, the interface through which the player reports to its view.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

    void eventHardwareAccelerationError();
}
