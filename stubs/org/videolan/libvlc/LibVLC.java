// Stand-in for libVLC's player, which renders nothing. readMedia asks the RTSP server for the
// stream (DESCRIBE) on a background thread; a 200 reply makes it play: it posts MediaPlayerPlaying
// and MediaPlayerVout through the EventHandler and reports the video size that the reply's SDP
// gives (a=x-dimensions:W,H) to the attached IVideoPlayer. Any other outcome posts nothing.
package org.videolan.libvlc;

import android.os.Bundle;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike libVLC, which plays the stream it opens, this class sends one DESCRIBE and afterwards
 * only keeps flags and the video size it reports.
 */
public class LibVLC {
    private static final Pattern DIMENSIONS = Pattern.compile("a=x-dimensions:(\\d+),(\\d+)");

    private boolean playing = false;
    private boolean muted = false;
    private boolean activityCreated = false;
    private IVideoPlayer videoPlayer;
    private int videoWidth;
    private int videoHeight;

    public void readMedia(final String url, boolean noVideo) {
        synchronized (this) {
            playing = false;
            videoWidth = 0;
            videoHeight = 0;
        }
        new Thread() {
            public void run() {
                describe(url);
            }
        }.start();
    }

    private void describe(String url) {
        try {
            URI uri = URI.create(url);
            Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort());
            try {
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n").getBytes("UTF-8"));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String status = in.readLine();
                if (status == null || !status.matches("RTSP/1\\.0 200\\b.*")) {
                    return;
                }
                int length = 0;
                for (String line; (line = in.readLine()) != null && line.length() > 0;) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] sdp = new char[length];
                for (int read = 0, count; read < length && (count = in.read(sdp, read, length - read)) > 0;) {
                    read += count;
                }
                Matcher size = DIMENSIONS.matcher(new String(sdp));
                synchronized (this) {
                    playing = true;
                    if (size.find()) {
                        videoWidth = Integer.parseInt(size.group(1));
                        videoHeight = Integer.parseInt(size.group(2));
                    }
                }
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, new Bundle());
        Bundle vout = new Bundle();
        vout.putInt("data", 1);
        EventHandler.getInstance().callback(EventHandler.MediaPlayerVout, vout);
        reportSize();
    }

    private synchronized void reportSize() {
        if (videoPlayer != null && videoWidth * videoHeight != 0) {
            videoPlayer.setSurfaceSize(videoWidth, videoHeight, videoWidth, videoHeight, 1, 1);
        }
    }

    /**
     * The surface is ignored here, whereas libVLC draws the video into it; only the player is
     * kept, so that it can receive the size.
     */
    public void attachSurface(Surface surface, IVideoPlayer player) {
        synchronized (this) {
            videoPlayer = player;
        }
        reportSize();
    }

    public synchronized void detachSurface() {
        videoPlayer = null;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * play and pause only set the flag that isPlaying returns; unlike in libVLC, no media is
     * started or paused.
     */
    public synchronized void play() {
        playing = true;
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized void eventVideoPlayerActivityCreated(boolean created) {
        activityCreated = created;
    }
}
