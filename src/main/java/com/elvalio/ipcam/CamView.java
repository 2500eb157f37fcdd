/*
 * Shows a live camera stream through libVLC and drives the camera over HTTP, and can send
 * microphone audio to it. onResume starts the session once: startSession checks credentials
 * against the info URL and reads which pan/tilt/zoom features exist. startPlayback opens the RTSP
 * stream and waits for playState to reach 2, then startProbe runs a loop. Button handlers and
 * touch gestures queue commands in ptzState under the PtzState.class lock; the probe loop takes a
 * snapshot every 100 ms and turns it into setup.cgi requests. Speaking records 8 kHz mono PCM,
 * encodes it as mu-law and sends it over UDP.
 */
package com.elvalio.ipcam;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.util.VLCInstance;

/**
 * Shares playState, ptzState and the audio fields between UI callbacks, ProgressTask callbacks and
 * the speaker thread. Most waits poll these fields instead of using locks, except for ptzState,
 * which is guarded by PtzState.class.
 */
public class CamView extends Scene implements IVideoPlayer {
    // mu-law segment (exponent) for each value of (biased sample >> 7)
    static final int[] muLawTable = new int[]{
            0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
    /**
     * Static, so it is shared by every instance. createAudioRecord sets it to 0 and then to the
     * rate that worked, and its return value depends on this field.
     */
    private static int audioSampleRate = 44100;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    LibVLC libVlcPlayer;
    ProgressDialog taskDialog;

    /**
     * Static flag that allows one camera session at a time. onResume sets it after startSession,
     * and onDestroy clears it. While it is set, a new instance's onCreate reports "busy" and does
     * not start a player.
     */
    public static boolean sessionStarted = false;
    Obj_Cam camera;
    String infoUrl;
    String queryUrl;
    String setupUrl;
    String rtspUrl;
    private int containerHeight = 0;
    private int containerWidth = 0;
    private int contentHeight = 0;
    private int contentWidth = 0;
    private SurfaceView playerSurface;
    private SurfaceHolder surfaceHolder;
    private int videoWidth;
    private int videoHeight;
    private int videoVisibleWidth;
    private int videoVisibleHeight;
    private int videoSarNum;
    private int videoSarDen;
    private View ptzArea;
    private View playerArrow;
    private View ptzTopArea;
    private View ptzMiddleArea;
    /**
     * zoomScale is the scale committed at the end of a pinch and is the base for the next pinch.
     * pendingZoomScale is the scale last applied by applySurfaceLayout while the gesture runs.
     */
    private float zoomScale = 1.0F;
    private float pendingZoomScale = zoomScale;
    /**
     * The saved offsets hold the pan position at the end of the last drag, and each ACTION_MOVE
     * adds to them. offsetX/offsetY hold the offset last applied after clamping.
     */
    private int savedOffsetX = 0;
    private int savedOffsetY = 0;
    private int offsetX = savedOffsetX;
    private int offsetY = savedOffsetY;
    private AudioManager audioManager = null;
    private int savedVolume = 0;
    private int maxVolume = 0;

    private int topBarHeight = 0;
    private int bottomBarHeight = 0;
    private int ptzBarHeight = 0;

    /**
     * Playback state shared with the polling loops. 2 lets fetchValue and the probe loop send
     * requests, 3 is set by pausePlayback and stops every loop, and 1 gives the connect wait a
     * longer timeout.
     */
    int playState = 0;
    ProgressTask connectTask = null;
    private boolean ptzEnabled = false;
    private boolean soundEnabled = false;
    private boolean speakEnabled = false;
    private boolean zoomEnabled = false;
    boolean patrolEnabled = false;
    private boolean clickNGoEnabled = false;
    String snapDir = "";
    private String errorMessage = "";
    /**
     * 3 means not queried yet ("system init"). After a query these hold the parsed reply. Once a
     * value of 2 is seen, the probe loop stops querying that state.
     */
    int speakState = 3;
    int listenState = 3;
    /**
     * -1 means no answer yet, 0 means a 401 or a missing MobileInfo block, and 1 means requests
     * are accepted. Connecting, PTZ, sound, speak and snapshots all require at least 1.
     */
    int authLevel = -1;
    /**
     * 2 means the device reported PTEnable=0, which blocks PTZ and the touch gestures that send
     * moves. startSession sets it to 0 otherwise.
     */
    int deviceState = 2;
    float density = 1.0F;
    /**
     * Set by the progress dialog's cancel listener, so that the connect task's onCancelled closes
     * the activity.
     */
    boolean finishOnCancel = false;
    /**
     * Pending PTZ commands, written by the UI and read by the probe loop. Every access takes the
     * PtzState.class lock.
     */
    PtzState ptzState = new PtzState(this);
    ProgressTask probeTask = null;
    private final Handler playerEventHandler = new MediaPlayerHandler(this);
    final Handler uiHandler = new ControlHandler(this);
    /**
     * 0 means idle, 1 means one finger down (drag or swipe), 2 means a two-finger pinch (only
     * while zoom is enabled).
     */
    int touchMode = 0;
    PointF touchDownPoint = new PointF();
    PointF lastPoint = new PointF();
    float pinchDistance = 1.0F;
    /**
     * Binds libVLC's video output to the SurfaceView's lifetime: it attaches on every
     * surfaceChanged and detaches on surfaceDestroyed, so the player never keeps a dead surface.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if(CamView.this.libVlcPlayer != null) {
                CamView.this.libVlcPlayer.attachSurface(holder.getSurface(), CamView.this);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if(CamView.this.libVlcPlayer != null) {
                CamView.this.libVlcPlayer.detachSurface();
            }
        }
    };
    /**
     * Lives from createAudioRecord until closeAudioRecord. It is reused across speak toggles,
     * because unchecking speak only stops recording.
     */
    private AudioRecord audioRecord;
    private int audioBufferSize = 0;
    /**
     * Loop flag for the writeAudioData thread. stopAudioRecord clears it before stopping the
     * recorder, so the loop ends after its current read.
     */
    private boolean audioRunning = false;
    private long lastSpeakTime = 0L;
    /**
     * Created unbound with address reuse. The first send binds it to an ephemeral local port.
     * closeAudioRecord closes it.
     */
    private DatagramSocket audioSocket = null;
    private InetAddress audioAddress;
    private final int audioTargetPort = 5432;

    /**
     * Straight-line distance between the first two pointers, used as the pinch span. The caller
     * must make sure at least two pointers are down.
     */
    private float spanDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    /**
     * Sends the request only while playing (playState 2). Otherwise it returns "" without any
     * network call, so probe commands stop as soon as playback stops.
     */
    private String fetchValue(String url) {
        return this.playState != 2 ? "" : this.requestText(url);
    }

    /**
     * Sizes and positions the video surface inside the container for zoom and pan. The surface is
     * contentWidth×contentHeight times scale, centred, then moved by (moveX, moveY) with the move
     * clamped so no gap opens at the edges. It does nothing until layoutSurface has set a non-zero
     * content and container size.
     */
    private void applySurfaceLayout(float scale, int moveX, int moveY, boolean reset) {
        Logger.debug("CamView", "setSurface");
        // A reset drops all zoom and pan state back to scale 1 and offset 0, and ignores the
        // arguments passed in.
        if(reset) {
            this.zoomScale = 1.0F;
            this.pendingZoomScale = this.zoomScale;
            this.savedOffsetX = 0;
            this.savedOffsetY = 0;
            this.offsetX = this.savedOffsetX;
            this.offsetY = this.savedOffsetY;
            scale = this.zoomScale;
            moveX = this.offsetX;
            moveY = this.offsetY;
        }

        // Example: content 1080×607 at scale 2 gives a 2160×1214 surface.
        int width = (int)(this.contentWidth * scale);
        int height = (int)(this.contentHeight * scale);
        // A zero product means the video or the container has not been measured yet; layout is
        // skipped entirely.
        if(width * height != 0 && this.containerHeight * this.containerWidth != 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.playerSurface.getLayoutParams();
            params.width = width;
            params.height = height;
            // Records the scale actually applied, so that ACTION_UP can commit it as zoomScale.
            this.pendingZoomScale = scale;
            int left = (this.containerWidth - width) / 2;
            int top = (this.containerHeight - height) / 2;
            // Half the difference between the bottom and top bars. It shifts the centred surface
            // upward so it centres between the bars instead of in the whole container. It is 0 in
            // portrait, where both bars are equal.
            int barShift = (this.bottomBarHeight - this.topBarHeight) / 2;
            // On reset the surface is pinned top-centre by rules. Otherwise the rules are cleared
            // so the explicit margins alone place it.
            if(reset) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            }

            // keep the surface edges inside the visible area
            if(left < 0) {
                // Example: container 1080 wide, surface 2160 wide, so left = -540. A move above
                // 540 becomes 540 and a move below -540 becomes -540, so the surface edges never
                // come inside the screen edges. When the surface is narrower than the container,
                // the same checks keep it from crossing either edge.
                if(left + moveX > 0) {
                    moveX = -left;
                } else if(width + left + moveX < this.containerWidth) {
                    moveX = left;
                }
            } else if(left + moveX < 0) {
                moveX = -left;
            } else if(width + left + moveX > this.containerWidth) {
                moveX = left;
            }

            // The same clamp vertically, except that the allowed range is the band between
            // topBarHeight and containerHeight - bottomBarHeight, corrected by barShift.
            if(top < 0) {
                if(top + moveY > this.topBarHeight) {
                    moveY = -top + this.topBarHeight + barShift;
                } else if(top + height + moveY < this.containerHeight - this.bottomBarHeight) {
                    moveY = top - this.bottomBarHeight + barShift;
                }
            } else if(top + moveY < this.topBarHeight) {
                moveY = -top + this.topBarHeight + barShift;
            } else if(top + height + moveY > this.containerHeight - this.bottomBarHeight) {
                moveY = top - this.bottomBarHeight + barShift;
            }

            // Opposite margins get the opposite offset (left + moveX, left - moveX), so the
            // margins plus width stay consistent with the container and the layout does not shrink
            // the surface.
            if(reset) {
                params.setMargins(left, top - barShift, 0, 0);
            } else {
                params.setMargins(left + moveX, top - barShift + moveY, left - moveX, top + barShift - moveY);
            }

            this.playerSurface.setLayoutParams(params);
            // Stores the clamped offsets. onTouchEvent copies them into savedOffsetX/Y when a drag
            // ends.
            this.offsetX = moveX;
            this.offsetY = moveY;
            // requestLayout is only needed for the reset case, because rules were added there.
            if(reset) {
                this.playerSurface.requestLayout();
            }
        }
    }

    /**
     * Blocking HTTP GET that also keeps authLevel up to date. An empty url returns "" at once. A
     * non-empty reply without status 401 raises authLevel to 1. An empty reply with status 401
     * drops it to 0. Any exception or null reply gives "", and replies are trimmed.
     */
    private String requestText(String url) {
        Logger.debug("CamView", url);
        if(url.length() == 0) {
            return "";
        }

        try {
            String response = ActivityHelper.httpGetText(url, 0, 0);
            if(response != null && response.length() != 0) {
                // Only raises the level. A later empty reply without a 401 keeps it at 1.
                if(this.authLevel < 1 && ActivityHelper.lastStatusCode != 401) {
                    this.authLevel = 1;
                }
            } else if(ActivityHelper.lastStatusCode == 401) {
                this.authLevel = 0;
            }

            if(response != null) {
                return response.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Stops everything that is running without releasing the player. Setting playState to 3 first
     * ends the connect wait, the probe loop and fetchValue. Then both tasks are cancelled, the
     * player is muted and paused, the screen may sleep, and the microphone and socket are
     * released.
     */
    final void pausePlayback() {
        Logger.debug("CamView", "pause()");
        this.playState = 3;
        if(this.connectTask != null) {
            this.connectTask.cancel(true);
        }

        if(this.probeTask != null) {
            this.probeTask.cancel(true);
        }

        // The player may be null when onCreate failed, and pausePlayback is also reached from
        // onStop in that case.
        if(this.libVlcPlayer != null) {
            this.libVlcPlayer.setMute(true);
            if(this.libVlcPlayer.isPlaying()) {
                this.libVlcPlayer.pause();
            }

            this.playerSurface.setKeepScreenOn(false);
        }

        // Releases the recorder and socket, so speaking after a pause needs a fresh
        // createAudioRecord.
        this.closeAudioRecord();
    }

    /**
     * pausePlayback followed by detaching this view from libVLC's event handler and notifying
     * libVLC that the player view is gone. It is the counterpart of the registration at the end of
     * onCreate.
     */
    final void releasePlayer() {
        this.pausePlayback();
        if(this.libVlcPlayer != null) {
            EventHandler.getInstance().removeHandler(this.playerEventHandler);
            this.libVlcPlayer.eventVideoPlayerActivityCreated(false);
        }

    }

    /**
     * Stops playback and shows the generic video error dialog. Its dialog tag is the same
     * exit-error tag used by the connect failure paths.
     */
    final void showExitError() {
        this.pausePlayback();
        this.showDialog(this.getString(R.string.app_name), this.getString(R.string.str_video_error), R.tag.dialog_err_exit, 0, 0, 0);
    }

    /**
     * Computes the space the video may use and fits the video into it. It sets the container size,
     * the bar heights for the orientation, and a content size with the video's aspect ratio. It
     * then resets the surface to scale 1 and sizes the PTZ control areas around it. It depends on
     * videoWidth and videoHeight from setSurfaceSize; with a zero videoHeight the aspect ratio
     * would be infinite.
     */
    final void layoutSurface() {
        int width = this.getWindow().getDecorView().getWidth();
        int height = this.getWindow().getDecorView().getHeight();
        Rect frame = new Rect();
        this.mainView.getWindowVisibleDisplayFrame(frame);
        Logger.debug("CamView", "changeSurfaceSize:" + width + " : " + height + ":" + frame.top);
        boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // from here on, height holds the horizontal extent and width the vertical one
        if((width <= height || !portrait) && (width >= height || portrait)) {
            int swap = height;
            height = width;
            width = swap;
        }

        if(height * width != 0) {
            // The vertical extent minus the status area above the visible frame.
            int visibleHeight = width - frame.top;
            this.containerWidth = height;
            this.containerHeight = visibleHeight;
            // Portrait shows the title bar and stacks two 36 dp PTZ rows. Landscape hides the
            // title bar and uses one row. Sizes are rounded up to whole pixels.
            if(portrait) {
                this.titleLayout.setVisibility(View.VISIBLE);
                this.topBarHeight = (int)Math.ceil(this.density * 45.0F);
                this.bottomBarHeight = (int)Math.ceil(this.density * 45.0F);
                this.ptzBarHeight = (int)Math.ceil(this.density * 36.0F) * 2;
            } else {
                this.titleLayout.setVisibility(View.GONE);
                this.topBarHeight = 0;
                this.bottomBarHeight = (int)Math.ceil(this.density * 45.0F);
                this.ptzBarHeight = (int)Math.ceil(this.density * 36.0F);
            }

            // Example (portrait, density 3): horizontal 1080, visible 1857, bars 135+135, so 1587
            // remains. A 1280×720 video has aspect 1.78, and 1080/1587 = 0.68 is below it, so the
            // video is width-bound: 1080×607. A taller ratio would instead make it height-bound.
            int fitHeight = visibleHeight - (this.topBarHeight + this.bottomBarHeight);
            double aspect = (double)this.videoWidth / this.videoHeight;
            if((double)height / fitHeight < aspect) {
                fitHeight = (int)(height / aspect);
            } else {
                height = (int)(aspect * fitHeight);
            }

            // Asks the surface for buffers at the video's native size; the view's layout size then
            // scales them.
            this.surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
            this.contentWidth = height;
            this.contentHeight = fitHeight;
            // Any change of size discards the current zoom and pan.
            this.applySurfaceLayout(1.0F, 0, 0, true);
            if(this.ptzArea != null) {
                ViewGroup.LayoutParams params = this.ptzArea.getLayoutParams();
                ((LinearLayout)this.ptzArea).setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                this.ptzArea.setLayoutParams(params);
            }

            if(this.ptzTopArea != null) {
                // Space above the video, minus the top bar and the bar shift. It is kept at least
                // 1 px, so the view never gets a zero or negative height.
                int areaHeight = (this.containerHeight - this.contentHeight) / 2 - (this.bottomBarHeight - this.topBarHeight) / 2 - this.topBarHeight;
                if(areaHeight < 1) {
                    areaHeight = 1;
                }

                ViewGroup.LayoutParams params = this.ptzTopArea.getLayoutParams();
                params.height = areaHeight;
                this.ptzTopArea.setLayoutParams(params);
            }

            if(this.ptzMiddleArea != null) {
                // Space below the video that is left after one PTZ bar row and the bottom bar,
                // kept at least 1 px.
                int areaHeight = (this.containerHeight - this.contentHeight) / 2 - this.ptzBarHeight - this.bottomBarHeight;
                if(areaHeight < 1) {
                    areaHeight = 1;
                }

                ViewGroup.LayoutParams params = this.ptzMiddleArea.getLayoutParams();
                params.height = areaHeight;
                this.ptzMiddleArea.setLayoutParams(params);
            }

            if(this.playerArrow != null) {
                ViewGroup.LayoutParams params = this.playerArrow.getLayoutParams();
                params.width = this.contentWidth;
                this.playerArrow.setLayoutParams(params);
            }

            // playerArrow is dereferenced here without the null check used just above it, so the
            // layout must contain player_arrow.
            this.playerArrow.requestLayout();
        }
    }

    /**
     * Shows the PTZ panel only when PTZ is on. Shows the arrow overlay only when PTZ is on and
     * click-n-go is off. onTouchEvent treats a visible arrow as a reason not to send moves from
     * gestures.
     */
    final void updateControlsVisibility() {
        if(this.ptzArea != null) {
            int areaVisibility;
            if(this.ptzEnabled) {
                areaVisibility = View.VISIBLE;
            } else {
                areaVisibility = View.INVISIBLE;
            }

            this.ptzArea.setVisibility(areaVisibility);
        }

        // PTZ off, or PTZ on with click-n-go, leaves the arrow INVISIBLE; only PTZ on without
        // click-n-go shows it.
        int arrowVisibility = View.INVISIBLE;
        if(this.ptzEnabled) {
            arrowVisibility = View.INVISIBLE;
            if(!this.clickNGoEnabled) {
                arrowVisibility = View.VISIBLE;
            }
        }

        this.playerArrow.setVisibility(arrowVisibility);
        this.playerArrow.requestLayout();
        this.playerSurface.invalidate();
    }

    /**
     * Builds every camera URL from the cloned Obj_Cam and sets the global Basic auth header. It
     * then runs a connect task that checks the credentials and device features before
     * startPlayback. Without a camera the URLs stay null.
     */
    private void startSession() {
        if(this.camera != null) {
            this.rtspUrl = String.format("rtsp://%1$s:%2$s/%3$s", this.camera.getHost(), this.camera.getRtspPort(), this.camera.getRtspPath());
            this.setupUrl = String.format("http://%1$s:%2$s/setup.cgi", this.camera.getHost(), this.camera.getHttpPort());
            this.queryUrl = String.format("http://%1$s:%2$s/cgi/query/query.cgi", this.camera.getHost(), this.camera.getHttpPort());
            this.infoUrl = String.format("http://%1$s:%2$s/cgi/admin/param.cgi?action=list&group=MobileInfo", this.camera.getHost(), this.camera.getHttpPort());
            // The header is user:pwd Base64-encoded without line breaks. ActivityHelper sends it
            // on later requests, so it must be set before the first requestText.
            ActivityHelper.setAuthHeader("Basic " + Base64.encodeToString(String.format("%1$s:%2$s", this.camera.getUser(), this.camera.getPwd()).getBytes(), Base64.NO_WRAP));
        }

        (new ProgressTask(this.getString(R.string.str_connect), this.taskDialog, new ResultCallback<String>() {
            // Holds the info reply with each CRLF replaced by X, for the key patterns in onFinish.
            String info = "";

            @Override
            public boolean isReady() {
                boolean ready = false;
                String response = CamView.this.requestText(CamView.this.infoUrl);
                Logger.logTagged("CamView", response);
                // A reply that was accepted but lacks the MobileInfo group is treated as an
                // authorization failure.
                if(CamView.this.authLevel == 1 && response.indexOf("MobileInfo") == -1) {
                    CamView.this.authLevel = 0;
                }

                if(CamView.this.authLevel >= 1) {
                    // requestText trims the last line's CRLF, which the last key's pattern needs as its X.
                    this.info = (response + "\r\n").replace("\r\n", "X");
                    ready = true;
                }

                return ready;
            }

            // Disables feature controls the device reports as absent, then starts playback. Each
            // key is read with a pattern that captures the text between "Key=" and the next X,
            // which is why line breaks became X. Example: "PTEnable=0XFocus=1X" yields "0" for
            // PTEnable. Only a value that parses as 0 disables a control.
            @Override
            public boolean onFinish(String result, boolean finished) {
                boolean failed = false;
                // authLevel -1 means the server never answered, so the connect failure message is
                // shown. 0 means the credentials were rejected, so the authorization failure
                // message is shown.
                if(CamView.this.authLevel < 1) {
                    CamView.this.showDialog(CamView.this.getString(R.string.app_name),
                            CamView.this.getString(CamView.this.authLevel < 0 ? R.string.str_connect_to_fail : R.string.str_authorize_fail),
                            R.tag.dialog_err_exit, 0, 0, 0);
                    failed = true;
                } else {
                    // PTEnable=0 also sets deviceState to 2, which the PTZ toggle and touch
                    // gestures check.
                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?PTEnable=(.*?)X.*", "$1"), -1) == 0) {
                        CamView.this.deviceState = 2;
                        CheckBox ptzBox = (CheckBox)CamView.this.findViewById(R.id.btn_ctrl1);
                        if(ptzBox != null) {
                            ptzBox.setEnabled(false);
                        }
                    } else {
                        CamView.this.deviceState = 0;
                    }

                    // Focus=0 disables the two focus buttons; Iris, Preset, Patrol and Click-n-Go
                    // below each disable their own controls the same way.
                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?Focus=(.*?)X.*", "$1"), -1) == 0) {
                        Button focusButton = (Button)CamView.this.findViewById(R.id.btn_ptz1);
                        if(focusButton != null) {
                            focusButton.setEnabled(false);
                        }

                        focusButton = (Button)CamView.this.findViewById(R.id.btn_ptz2);
                        if(focusButton != null) {
                            focusButton.setEnabled(false);
                        }
                    }

                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?Iris=(.*?)X.*", "$1"), -1) == 0) {
                        Button irisButton = (Button)CamView.this.findViewById(R.id.btn_ptz3);
                        if(irisButton != null) {
                            irisButton.setEnabled(false);
                        }

                        irisButton = (Button)CamView.this.findViewById(R.id.btn_ptz4);
                        if(irisButton != null) {
                            irisButton.setEnabled(false);
                        }

                        irisButton = (Button)CamView.this.findViewById(R.id.btn_ptz5);
                        if(irisButton != null) {
                            irisButton.setEnabled(false);
                        }
                    }

                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?Preset=(.*?)X.*", "$1"), -1) == 0) {
                        Button presetButton = (Button)CamView.this.findViewById(R.id.btn_ptz6);
                        if(presetButton != null) {
                            presetButton.setEnabled(false);
                        }

                        presetButton = (Button)CamView.this.findViewById(R.id.btn_ptz7);
                        if(presetButton != null) {
                            presetButton.setEnabled(false);
                        }
                    }

                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?Patrol=(.*?)X.*", "$1"), -1) == 0) {
                        CheckBox patrolBox = (CheckBox)CamView.this.findViewById(R.id.btn_ptz8);
                        if(patrolBox != null) {
                            patrolBox.setEnabled(false);
                        }
                    }

                    if(ActivityHelper.parseIntOr(this.info.replaceAll(".*?Click-n-Go=(.*?)X.*", "$1"), -1) == 0) {
                        CheckBox clickNGoBox = (CheckBox)CamView.this.findViewById(R.id.btn_ptz9);
                        if(clickNGoBox != null) {
                            clickNGoBox.setEnabled(false);
                        }
                    }

                    // Only reached with authLevel ≥ 1.
                    CamView.this.startPlayback();
                }

                return failed;
            }

            @Override
            public void onCancelled() {
            }
        })).execute();
    }

    /**
     * Starts the RTSP stream and waits up to 12 s for playState to become 2, extended to 30 s once
     * the state reads 1. Success starts the probe loop; a timeout or any state other than 2 shows
     * the connect failure dialog. connectTask is stored so pausePlayback and onCreate can cancel
     * it.
     */
    final void startPlayback() {
        if(this.camera != null) {
            // The screen is kept on while the stream plays; pausePlayback turns this off again.
            this.libVlcPlayer.readMedia(this.rtspUrl, false);
            this.playerSurface.setKeepScreenOn(true);
        }

        this.connectTask = new ProgressTask(this.getString(R.string.str_connect), this.taskDialog, new ResultCallback<String>() {
            @Override
            public boolean isReady() {
                long startTime = System.currentTimeMillis();
                // Without an RTSP URL (no camera) the timeout is 0, so the loop body never runs
                // and onFinish sees the current state.
                long timeout = CamView.this.rtspUrl != null ? 12000 : 0;

                // Polls every 100 ms. State 3 aborts at once, and state 2 ends the wait early.
                while(System.currentTimeMillis() - startTime < timeout) {
                    if(CamView.this.playState == 3) {
                        Logger.debug("CamView", "playInfo: process stop");
                        return false;
                    }

                    if(CamView.this.playState == 2) {
                        Logger.debug("CamView", "playInfo: isPlayinging");
                        break;
                    }

                    // a paused player gets a longer wait and may be cancelled
                    if(timeout == 12000L && CamView.this.playState == 1) {
                        timeout = 30000L;
                        CamView.this.taskDialog.setCancelable(true);
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }

                // After reaching state 2 it waits one more second before returning.
                if(CamView.this.playState == 2) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }

            @Override
            public boolean onFinish(String result, boolean finished) {
                // A stop (state 3) during the wait ends silently, because the dialog was cancelled
                // or the activity stopped.
                if(CamView.this.playState != 3) {
                    if(CamView.this.playState == 2) {
                        CamView.this.taskDialog.setCancelable(false);
                        CamView.this.updateControlsVisibility();
                        CamView.this.startProbe();
                    } else {
                        CamView.this.pausePlayback();
                        CamView.this.showDialog(CamView.this.getString(R.string.app_name), CamView.this.getString(R.string.str_connect_fail), R.tag.dialog_err_exit, 0, 0, 0);
                    }
                }

                return true;
            }

            @Override
            public void onCancelled() {
                Logger.debug("CamView", "playInfo: cancel");
                // finishOnCancel is set by the progress dialog's cancel listener, and only before
                // playback started.
                if(CamView.this.finishOnCancel && !CamView.this.isFinishing()) {
                    CamView.this.finish();
                }

            }
        });
        this.connectTask.execute();
    }

    /**
     * Runs the command loop for as long as playState is 2. Each 100 ms pass takes a copy of
     * ptzState and resets the shared one, so input gathered between passes is sent once as one
     * batch. Each queued command becomes one blocking GET on setup.cgi, sent in a fixed order.
     * Every 300th pass also queries the listen and talking states. It does nothing when
     * startSession never built the URLs.
     */
    final void startProbe() {
        if(this.setupUrl != null) {
            this.probeTask = new ProgressTask("", null, new ResultCallback<String>() {
                @Override
                public boolean isReady() {
                    int loopCount = 0;

                    while(CamView.this.playState == 2) {
                        // take a snapshot of the queued PTZ commands and clear the queue
                        PtzState pending = null;
                        // Copying and resetting under the same lock that the UI writers take means
                        // no click is lost or sent twice.
                        synchronized(PtzState.class) {
                            try {
                                pending = (PtzState)CamView.this.ptzState.clone();
                                CamView.this.ptzState.reset();
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Parsed as (loopCount % 300) * 100 == 0, so it is true on passes 0, 300,
                        // 600 and so on. That is at most once every 30 s, plus request time.
                        if(loopCount % 300 * 100 == 0) {
                            pending.queryAudioState = true;
                        }

                        ++loopCount;
                        // Each group re-checks playState and leaves the whole block when playback
                        // has stopped, so no further commands go out.
                        commands:
                        if(pending != null) {
                            if(pending.queryAudioState) {
                                if(CamView.this.playState != 2) {
                                    break commands;
                                }

                                String listenUrl = String.format("%1$s?%2$s", CamView.this.queryUrl, "listen");
                                String listenReply = CamView.this.fetchValue(listenUrl);
                                // Example reply "listen=1" gives 1 through the pattern that keeps
                                // the text after the first "=". Once the value is 2, message 4
                                // goes to uiHandler and this state is never queried again.
                                if(CamView.this.listenState != 2) {
                                    CamView.this.listenState = ActivityHelper.parseIntOr(listenReply.replaceAll(".*?=(.*)", "$1"), 0);
                                    if(CamView.this.listenState == 2) {
                                        CamView.this.uiHandler.sendEmptyMessage(4);
                                    }
                                }

                                String talkingUrl = String.format("%1$s?%2$s", CamView.this.queryUrl, "talking");
                                String talkingReply = CamView.this.fetchValue(talkingUrl);
                                if(CamView.this.speakState != 2) {
                                    CamView.this.speakState = ActivityHelper.parseIntOr(talkingReply.replaceAll(".*?=(.*)", "$1"), 0);
                                    if(CamView.this.speakState == 2) {
                                        CamView.this.uiHandler.sendEmptyMessage(5);
                                    }
                                }
                            }

                            // A preset (1–8 from the dialog) is sent as ptzpreset=N.
                            if(pending.preset > 0) {
                                if(CamView.this.playState != 2) {
                                    break commands;
                                }

                                String command = String.format("%1$s?ptzpreset=%2$d", CamView.this.setupUrl, pending.preset);
                                CamView.this.fetchValue(command);
                                // resetAll runs on the snapshot before the later checks read it.
                                pending.resetAll();
                            }

                            // The command sends the current patrolEnabled, not the state at the
                            // time of the click, so several toggles between passes send only the
                            // last one.
                            if(pending.patrolChanged) {
                                if(CamView.this.playState != 2) {
                                    break commands;
                                }

                                String command = String.format("%1$s?ptzpatrol=%2$s", CamView.this.setupUrl, CamView.this.patrolEnabled ? "start" : "stop");
                                CamView.this.fetchValue(command);
                            }

                            // While patrol runs, home, move and move-to commands are skipped. They
                            // are already cleared from the shared state, so they are dropped, not
                            // delayed.
                            if(!CamView.this.patrolEnabled) {
                                if(pending.goHome) {
                                    String command = String.format("%1$s?ptzgohome=1", CamView.this.setupUrl);
                                    CamView.this.fetchValue(command);
                                    pending.resetFlags();
                                }

                                // Pan and tilt are click counts summed since the last pass.
                                // Example: two "left" presses give ptzmove=-1… then -2,0 in one
                                // request.
                                if(pending.pan != 0 || pending.tilt != 0) {
                                    String command = String.format("%1$s?ptzmove=%2$d,%3$d", CamView.this.setupUrl, pending.pan, pending.tilt);
                                    CamView.this.fetchValue(command);
                                }

                                // Set by a tap on the video. A tap at the exact centre yields 0,0
                                // and sends nothing.
                                if(pending.targetX != 0 || pending.targetY != 0) {
                                    String command = String.format("%1$s?ptzmoveto=%2$d,%3$d", CamView.this.setupUrl, pending.targetX, pending.targetY);
                                    CamView.this.fetchValue(command);
                                }
                            }

                            // Only the sign of the summed focus presses matters: positive sends
                            // far, negative near, and the speed is fixed at 3.
                            if(pending.focus != 0) {
                                String command = pending.focus > 0
                                        ? String.format("%1$s?ptzfocusspeed=3&ptzfocus=far", CamView.this.setupUrl)
                                        : String.format("%1$s?ptzfocusspeed=3&ptzfocus=near", CamView.this.setupUrl);
                                CamView.this.fetchValue(command);
                            }

                            // 1 opens, 2 closes and 3 sets automatic iris. Any other positive
                            // value leaves command empty, and requestText returns "" for an empty
                            // URL without a request.
                            if(pending.iris > 0) {
                                String command = "";
                                switch(pending.iris) {
                                case 1:
                                    command = String.format("%1$s?ptziris=open", CamView.this.setupUrl);
                                    break;
                                case 2:
                                    command = String.format("%1$s?ptziris=close", CamView.this.setupUrl);
                                    break;
                                case 3:
                                    command = String.format("%1$s?ptziris=auto", CamView.this.setupUrl);
                                    break;
                                default:
                                    break;
                                }

                                CamView.this.fetchValue(command);
                            }
                        }

                        // Leaves without sleeping once playback stops.
                        if(CamView.this.playState != 2) {
                            break;
                        }

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }

                    return true;
                }
            });
            this.probeTask.execute();
        }

    }

    /**
     * Saves one JPEG from the camera's snapshot CGI under external storage and then asks the media
     * scanner to index it. Failures end in a toast with a reason. It does nothing unless the
     * stream is playing.
     */
    private void snapPicture() {
        if(this.playState == 2) {
            ProgressTask snapTask = new ProgressTask(this.getString(R.string.str_snap), this.taskDialog, new ResultCallback<String>() {
                String message = "";
                File file = null;

                @Override
                public boolean isReady() {
                    boolean saved;
                    if(!ActivityHelper.isSdCardReady()) {
                        this.message = CamView.this.getString(R.string.str_no_sdcard);
                        saved = false;
                    } else if((int)ActivityHelper.freeSpaceMb() < 512) {
                        this.message = CamView.this.getString(R.string.str_no_space);
                        saved = false;
                    } else {
                        String imageUrl = String.format("http://%1$s:%2$s/cgi/jpg/image.cgi", CamView.this.camera.getHost(), CamView.this.camera.getHttpPort());
                        byte[] imageData = null;

                        try {
                            imageData = ActivityHelper.httpGetBytes(imageUrl, 0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A reply shorter than 512 bytes is taken as an error text, not an image.
                        if(imageData != null && imageData.length >= 512) {
                            File saveDir = Environment.getExternalStorageDirectory();
                            File appDir = new File(saveDir + "/ipcam");
                            // Falls back to the storage root when the ipcam folder can neither be
                            // found nor created.
                            if(appDir.exists() || appDir.mkdirs()) {
                                saveDir = appDir;
                            }

                            CamView.this.snapDir = saveDir.toString();
                            Calendar now = Calendar.getInstance();
                            // The name has second resolution, so two snapshots in the same second
                            // use the same file and the second overwrites the first.
                            String fileName = String.format("%1$s_%2$s.jpg", "snap", (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(now.getTime()));
                            File snapFile = new File(saveDir, fileName);
                            Logger.debug("CamView", "saveThumbs: " + snapFile.getAbsolutePath());

                            try {
                                // The stream is closed in finally even if the write fails; the
                                // failure then becomes the save-error message.
                                OutputStream out = new FileOutputStream(snapFile);
                                try {
                                    out.write(imageData);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                this.file = snapFile;
                                saved = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.message = CamView.this.getString(R.string.str_save_error);
                                saved = false;
                            }
                        } else {
                            this.message = CamView.this.getString(R.string.str_capture_error);
                            if(imageData != null) {
                                try {
                                    String reply = new String(imageData);
                                    // Uses the text after "failed:" as the toast message. Without
                                    // that marker the pattern does not match and the whole trimmed
                                    // reply is shown.
                                    String reason = reply.trim().replaceAll(".*?failed:(.*)", "$1");
                                    if(reason.length() > 0) {
                                        this.message = reason;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            saved = false;
                        }
                    }

                    return saved;
                }

                @Override
                public boolean onFinish(String result, boolean finished) {
                    // An empty message means the file was written, so the scanner broadcast runs
                    // only on success.
                    if(this.message.length() > 0) {
                        Toast.makeText(CamView.this, this.message, Toast.LENGTH_SHORT).show();
                    } else if(CamView.this.snapDir.length() > 0) {
                        try {
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanIntent.setData(Uri.fromFile(this.file));
                            CamView.this.sendBroadcast(scanIntent);
                        } catch (Exception e) {
                        }
                    }

                    return true;
                }
            });
            snapTask.execute();
        }

    }

    /**
     * Starts recording and the sender thread on an existing recorder; createAudioRecord must have
     * succeeded before. It stops any previous recording first, so the old writer loop sees
     * audioRunning false before the flag is raised again. It returns false when there is no
     * recorder, the recorder is uninitialized, or starting throws.
     */
    private boolean startSpeaker() {
        boolean retVal = false;
        if(this.audioRecord != null) {
            Logger.logTagged("CamView", "startAudioRecord");
            this.stopAudioRecord();

            try {
                if(this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    this.audioRecord.startRecording();
                    // audioRunning is set before the thread starts, so the writer's loop condition
                    // holds on its first check.
                    this.audioRunning = true;
                    Thread speakerThread = new Thread(new AudioWriter(this));
                    speakerThread.start();
                    retVal = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Clears the writer's loop flag and stops recording. The recorder and socket stay open, so
     * speaking can resume with startSpeaker alone.
     */
    private void stopAudioRecord() {
        if(this.audioRecord != null) {
            Logger.logTagged("CamView", "stopAudioRecord");
            this.audioRunning = false;

            try {
                if(this.audioRecord.getState() == 3) {
                    this.audioRecord.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops recording, releases the recorder, clears the field so createAudioRecord builds a new
     * one, and closes the socket.
     */
    private void closeAudioRecord() {
        if(this.audioRecord != null) {
            Logger.logTagged("CamView", "closeAudioRecord");
            this.stopAudioRecord();

            try {
                this.audioRecord.release();
                this.audioRecord = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The socket is closed only when a recorder existed.
            try {
                this.audioSocket.close();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Encodes one 16-bit PCM sample as an 8-bit G.711 mu-law byte. It takes the magnitude and
     * clips it, adds the bias, finds the segment in muLawTable, takes the four bits below the
     * segment's leading bit, and inverts sign|segment|mantissa. Example: 1000 becomes 1132, 1132
     * >> 7 = 8 gives segment 3, (1132 >> 6) & 15 = 1, and ~0x31 = 0xCE. A sample of 0 gives 0xFF.
     */
    byte encodeMuLaw(int sample) {
        byte exponent = 0;
        byte mantissa = 0;
        byte sign = 0;
        if (sample < 0){
            sign = (byte) 0x80;
            sample = -sample;
            // Clipping at 32635 keeps the biased value at most 32767, so the table index (>> 7)
            // stays within 0–255. The clip also handles -32768, whose negation does not fit in a
            // short.
            if (sample > 32635) {
                sample = 32635;
            }
        }
        else {
                if (sample > 32635) {    // clip to 32635
                    sample = 32635;
                }
        }
        sample += 132;                    // add the mu-law bias
        exponent = (byte) muLawTable[(sample >> 7)];
        mantissa = (byte) ((sample >> exponent + 3) & 0x0F);
        sample = (byte) ~(sign | (exponent << 4) | mantissa);
        return (byte) sample;
    }

    /**
     * Sender loop run on the speaker thread. It reads up to half the buffer size in 16-bit
     * samples, encodes them, and sends them to the camera in UDP packets of up to 1024 samples.
     * The header is the same in every packet. The loop ends when stopAudioRecord clears
     * audioRunning.
     */
    final void writeAudioData() {

        // Two bytes per 16-bit sample. Buffer sizes are multiples of 4096 bytes, so this is a
        // multiple of 2048 samples. Example: a 4096-byte buffer gives 2048 samples, which go out
        // as two full packets.
        int sampleCount = this.audioBufferSize / 2;
        short[] samples = new short[sampleCount];
        byte[] packetData = new byte[1036];
        // fixed 12-byte packet header, followed by up to 1024 encoded samples
        packetData[0] = (byte) 128;
        packetData[1] = (byte) 128;
        packetData[2] = (byte) 16;
        packetData[3] = (byte) -116;
        packetData[4] = (byte) 0;
        packetData[5] = (byte) 48;
        packetData[6] = (byte) 86;
        packetData[7] = (byte) -100;
        packetData[8] = (byte) -85;
        packetData[9] = (byte) 69;
        packetData[10] = (byte) -94;
        packetData[11] = (byte) 7;

        // closeAudioRecord may release and null the field while this thread runs; a released
        // recorder's read returns ERROR_INVALID_OPERATION.
        AudioRecord recorder = this.audioRecord;
        // Any other negative read result, or a 0-sample read, makes the inner loop run zero times,
        // and the outer loop reads again.
        while(this.audioRunning) {
            int readCount = recorder.read(samples, 0, sampleCount);
            if(AudioRecord.ERROR_INVALID_OPERATION != readCount) {
                Logger.logTagged("CamView", "writeAudioData: " + readCount);

                // Also checks audioRunning between packets, so a stop takes effect within one
                // read.
                for(int offset = 0; offset < readCount && this.audioRunning; offset += 1024) {
                    int chunk = readCount - offset;
                    if(chunk >= 1024) {
                        chunk = 1024;
                    }

                    int index;
                    for(index = 0; index < chunk; ++index) {
                        packetData[index + 12] = this.encodeMuLaw(samples[offset + index]);
                    }

                    for(; index < 1024; ++index) {
                        packetData[index + 12] = 0;
                    }

                    // The length is header plus encoded samples; a short final chunk sends fewer
                    // than 1024 bytes.
                    DatagramPacket packet = new DatagramPacket(packetData, chunk + 12, this.audioAddress, audioTargetPort);
                    try {
                        this.audioSocket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Mutes or unmutes libVLC and also sets the system music stream volume. Muting stores the
     * current volume and sets it to 0. Unmuting restores the stored volume only when the stream is
     * at 0, using half the maximum when nothing was stored (maximum 15 gives 7). Without a player
     * it does nothing.
     */
    public void setMute(boolean mute) {
        if(this.libVlcPlayer != null) {
            if(this.audioManager == null) {
                this.audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
                if(this.audioManager == null) {
                    return;
                }
            }

            if(mute) {
                // The stored value is overwritten on every mute, so a second mute while already at
                // 0 stores 0 and later unmutes to half volume.
                this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else if(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                if(this.maxVolume == 0) {
                    this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }

                if(this.savedVolume == 0) {
                    this.savedVolume = this.maxVolume / 2;
                }

                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
            }

            this.libVlcPlayer.setMute(mute);
        }

    }

    /**
     * Clears every toggle flag. onCreate calls it when the intent's "reset" extra is positive,
     * before the checkboxes are set from these flags.
     */
    public void resetControls() {
        this.ptzEnabled = false;
        this.soundEnabled = false;
        this.speakEnabled = false;
        this.zoomEnabled = false;
        this.patrolEnabled = false;
        this.clickNGoEnabled = false;
    }

    /**
     * Prepares the speaker path once: it resolves the camera host, opens the UDP socket and builds
     * an 8 kHz mono recorder. It returns true when a recorder already exists. Each failure returns
     * false, and a recorder that could not initialize is released along with the socket.
     */
    boolean createAudioRecord() {

        if(this.audioRecord == null) {
            try {
                // DNS resolution happens here, on the thread that handles the speak click.
                this.audioAddress = InetAddress.getByName(this.camera.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            }

            try {

                this.audioSocket = new DatagramSocket(null);
                this.audioSocket.setReuseAddress(true);

            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }

            // A single candidate rate. The loop stops at the first recorder that reports
            // STATE_INITIALIZED.
            int[] rates = new int[]{8000};
            audioSampleRate = 0;

            for (int rate : rates) {
                this.audioBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat);
                // Rounds up to the next whole 4096-byte block and always adds at least one block.
                // Example: 640 gives 4096, and 4096 gives 8192. An error code such as -2 also
                // comes out as 4096, because the integer division truncates to 0.
                this.audioBufferSize = (this.audioBufferSize / 4096 + 1) * 4096;
                Logger.logTagged("CamView", "createAudioRecord: " + rate + ":" + this.audioBufferSize);

                try {
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat, this.audioBufferSize);
                    int state = this.audioRecord.getState();
                    if (state == AudioRecord.STATE_INITIALIZED) {
                        Logger.logTagged("CamView", "createAudioRecord ok");
                        audioSampleRate = rate;
                        break;
                    }

                    Logger.logTagged("CamView", "createAudioRecord fail");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // A recorder that failed to start is released and the socket closed, so that the next
            // call tries again instead of reporting success. closeAudioRecord closes the socket
            // only when a recorder was made.
            if(audioSampleRate <= 0) {
                this.closeAudioRecord();
                this.audioSocket.close();
            }
            return audioSampleRate > 0;
        } else {
            return true;
        }
    }

    /**
     * Forwards to libVLC's EventHandler singleton as event code 12288 with an empty bundle, so the
     * error reaches playerEventHandler like any player event.
     */
    @Override
    public void eventHardwareAccelerationError() {
        EventHandler.getInstance().callback(12288, new Bundle());
    }

    /**
     * Handles every tagged button and checkbox by its string tag. Toggles are checked against
     * authLevel, deviceState and the audio states, and a refused toggle is unchecked again. Camera
     * commands are only written into ptzState under PtzState.class for the probe loop to send. A
     * null tag does nothing, and a tag that is not a String counts as empty.
     */
    @Override
    public void onButtonClickByTag(View view) {
        boolean accepted = true;
        Logger.debug("CamView", "onButtonClickByTag.....");
        if(view.getTag() != null) {
            String tag;
            try {
                tag = (String)view.getTag();
            } catch (Exception e) {
                e.printStackTrace();
                tag = "";
            }

            if(tag.length() == 0) {
                Logger.debug("CamView", "onButtonClickByTag: No cmd");
            } else {
                // PTZ on is refused when the device reported no PTZ or credentials are not
                // accepted.
                if(tag.compareTo("ptz") == 0) {
                    this.ptzEnabled = ((CheckBox)view).isChecked();
                    if(this.ptzEnabled) {
                        if(this.deviceState == 2) {
                            Toast.makeText(this, R.string.str_no_device, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.authLevel < 1) {
                            Toast.makeText(this, R.string.str_authorize_fail, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        }
                    }

                    if(!accepted) {
                        ((CheckBox)view).setChecked(false);
                        return;
                    }

                    // PTZ and zoom exclude each other
                    if(this.ptzEnabled) {
                        // performClick toggles the zoom box and runs its click listener.
                        View zoomBox = this.findViewById(R.id.btn_ctrl4);
                        if(zoomBox != null && ((CheckBox)zoomBox).isChecked()) {
                            ((CheckBox)zoomBox).performClick();
                        }
                    }

                    this.updateControlsVisibility();
                } else if(tag.compareTo("sound") == 0) {
                    // listenState 3 means not yet queried, 1 no sound, 2 no device. Accepting
                    // changes the system volume through setMute.
                    this.soundEnabled = ((CheckBox)view).isChecked();
                    if(this.soundEnabled) {
                        if(this.listenState == 3) {
                            Toast.makeText(this, R.string.str_system_init, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.listenState == 1) {
                            Toast.makeText(this, R.string.str_no_sound, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.listenState == 2) {
                            Toast.makeText(this, R.string.str_no_device, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.authLevel < 1) {
                            Toast.makeText(this, R.string.str_authorize_fail, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        }
                    }

                    if(!accepted) {
                        ((CheckBox)view).setChecked(false);
                        return;
                    }

                    this.setMute(!this.soundEnabled);
                } else if(tag.compareTo("speak") == 0) {
                    // The same state checks as sound, using speakState. On acceptance a speaker
                    // start is allowed once every 2 s: lastSpeakTime is stamped only on success,
                    // so failed attempts do not start the wait.
                    this.speakEnabled = ((CheckBox)view).isChecked();
                    if(this.speakEnabled) {
                        if(this.speakState == 3) {
                            Toast.makeText(this, R.string.str_system_init, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.speakState == 1) {
                            Toast.makeText(this, R.string.str_no_speak, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.speakState == 2) {
                            Toast.makeText(this, R.string.str_no_device, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else if(this.authLevel < 1) {
                            Toast.makeText(this, R.string.str_authorize_fail, Toast.LENGTH_SHORT).show();
                            accepted = false;
                        } else {
                            long now = System.currentTimeMillis();
                            if(now - this.lastSpeakTime < 2000L) {
                                Toast.makeText(this, R.string.str_sys_busy, Toast.LENGTH_SHORT).show();
                                accepted = false;
                            } else if(this.createAudioRecord()) {
                                if(!this.startSpeaker()) {
                                    Toast.makeText(this, R.string.str_speaker_start_fail, Toast.LENGTH_SHORT).show();
                                    accepted = false;
                                }
                            } else {
                                Toast.makeText(this, R.string.str_speaker_fail, Toast.LENGTH_SHORT).show();
                                accepted = false;
                            }

                            if(accepted) {
                                this.lastSpeakTime = now;
                            }
                        }
                    }

                    if(!accepted) {
                        ((CheckBox)view).setChecked(false);
                        return;
                    }

                    // Unchecking only stops recording; the recorder and socket stay for the next
                    // start.
                    if(!this.speakEnabled) {
                        this.stopAudioRecord();
                    }
                } else if(tag.compareTo("zoom") == 0) {
                    // Zoom and PTZ exclude each other from this side too.
                    this.zoomEnabled = ((CheckBox)view).isChecked();
                    if(this.zoomEnabled) {
                        View ptzBox = this.findViewById(R.id.btn_ctrl1);
                        if(ptzBox != null && ((CheckBox)ptzBox).isChecked()) {
                            ((CheckBox)ptzBox).performClick();
                        }
                    }
                } else if(tag.compareTo("snap") == 0) {
                    // Snapshots need accepted credentials; snapPicture also requires the stream to
                    // be playing.
                    if(this.authLevel < 1) {
                        Toast.makeText(this, R.string.str_authorize_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    this.snapPicture();
                } else if(tag.compareTo("home") == 0) {
                    // Picked up and cleared by the probe loop's next pass unless patrol is
                    // running.
                    synchronized(PtzState.class) {
                        this.ptzState.goHome = true;
                    }
                } else if(tag.compareTo("preset") == 0) {
                    // Single-digit numeric entry. Only 1 to 8 is queued; 0, 9 or text that doesn't
                    // parse as an integer (for example ".") is ignored without a message.
                    final EditText presetInput = new EditText(this);
                    presetInput.setSingleLine();
                    ActivityHelper.setMaxLength(presetInput, 1);
                    presetInput.setGravity(Gravity.LEFT | Gravity.TOP);
                    presetInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    (new AlertDialog.Builder(this.getActivityContext())).setTitle(R.string.str_ptz_Preset).setView(presetInput).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = presetInput.getText().toString().trim();
                            if(text.length() > 0) {
                                try {
                                    int preset = Integer.parseInt(text);
                                    if(preset >= 1 && preset <= 8) {
                                        synchronized(PtzState.class) {
                                            CamView.this.ptzState.preset = preset;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }

                        }
                    }).setNegativeButton(R.string.str_cancel, null).show();
                } else if(tag.compareTo("patrol") == 0) {
                    // The probe loop sends the value of patrolEnabled at the time it runs.
                    this.patrolEnabled = ((CheckBox)view).isChecked();
                    synchronized(PtzState.class) {
                        this.ptzState.patrolChanged = true;
                    }
                } else if(tag.compareTo("clkngo") == 0) {
                    // With click-n-go on the arrow overlay hides, which lets taps on the video
                    // send move-to targets.
                    this.clickNGoEnabled = ((CheckBox)view).isChecked();
                    this.updateControlsVisibility();
                } else if(tag.compareTo("f_plus") == 0) {
                    // Focus presses accumulate: plus and minus presses within one pass cancel out.
                    synchronized(PtzState.class) {
                        this.ptzState.focus++;
                    }
                } else if(tag.compareTo("f_minus") == 0) {
                    synchronized(PtzState.class) {
                        this.ptzState.focus--;
                    }
                } else if(tag.compareTo("i_plus") == 0) {
                    // Iris is a single value, so the last press before the next pass wins.
                    synchronized(PtzState.class) {
                        this.ptzState.iris = 1;
                    }
                } else if(tag.compareTo("i_minus") == 0) {
                    synchronized(PtzState.class) {
                        this.ptzState.iris = 2;
                    }
                } else if(tag.compareTo("ia") == 0) {
                    synchronized(PtzState.class) {
                        this.ptzState.iris = 3;
                    }
                } else if(tag.compareTo("leftup") == 0) {
                    // Direction buttons add to the pan and tilt counts, and diagonals change both
                    // axes.
                    synchronized(PtzState.class) {
                        --this.ptzState.pan;
                        ++this.ptzState.tilt;
                    }
                } else if(tag.compareTo("up") == 0) {
                    synchronized(PtzState.class) {
                        ++this.ptzState.tilt;
                    }
                } else if(tag.compareTo("rightup") == 0) {
                    synchronized(PtzState.class) {
                        ++this.ptzState.pan;
                        ++this.ptzState.tilt;
                    }
                } else if(tag.compareTo("left") == 0) {
                    synchronized(PtzState.class) {
                        --this.ptzState.pan;
                    }
                } else if(tag.compareTo("right") == 0) {
                    synchronized(PtzState.class) {
                        ++this.ptzState.pan;
                    }
                } else if(tag.compareTo("leftdown") == 0) {
                    synchronized(PtzState.class) {
                        --this.ptzState.pan;
                        --this.ptzState.tilt;
                    }
                } else if(tag.compareTo("down") == 0) {
                    synchronized(PtzState.class) {
                        --this.ptzState.tilt;
                    }
                } else {
                    // Every other unknown tag is logged and ignored.
                    if(tag.compareTo("rightdown") != 0) {
                        Logger.debug("CamView", "onButtonClickByTag: cmd not implentment - " + tag);
                        return;
                    }

                    synchronized(PtzState.class) {
                        ++this.ptzState.pan;
                        --this.ptzState.tilt;
                    }
                }

                Logger.debug("CamView", "onButtonClickByTag: cmd start - " + tag);
            }
        }
    }

    /**
     * Re-runs setSurfaceSize with the last known video geometry, so the surface is laid out again
     * after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        this.setSurfaceSize(this.videoWidth, this.videoHeight, this.videoVisibleWidth, this.videoVisibleHeight, this.videoSarNum, this.videoSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Validates the environment, clones the selected camera and builds the player view, or stores
     * an error for onStart to show. Network missing, another active session, a bad rowId or a
     * libVLC failure each set errorMessage and skip the player setup, so onResume does nothing for
     * that instance. On success it registers for libVLC events, mutes audio and lets the sensor
     * pick the orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs.
        this.layoutRes = R.layout.layout_type_view;
        super.onCreate(savedInstanceState);
        Logger.debug("CamView", "onCreate");
        this.errorMessage = "";
        // Error checks run in order; only the first failure is reported.
        if(!ActivityHelper.isNetworkAvailable(this)) {
            this.errorMessage = this.getString(R.string.str_no_network);
        } else if(CamView.sessionStarted) {
            this.errorMessage = this.getString(R.string.str_sys_busy);
        } else {
            this.setButton(0, R.tag.button_back, R.string.str_title_device, 0);
            this.mainView.setBackgroundColor(this.getResources().getColor(R.color.black));
            this.titleLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_view));
            this.taskDialog = new ProgressDialog(this);
            this.taskDialog.setCancelable(false);
            this.taskDialog.setCanceledOnTouchOutside(false);
            // Cancelling is possible only once startPlayback makes the dialog cancelable. Before
            // playback reaches state 2, cancelling releases the player and arranges for the
            // connect task's onCancelled to finish the activity.
            this.taskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(CamView.this.playState < 2) {
                        CamView.this.finishOnCancel = true;
                        CamView.this.releasePlayer();
                    }

                }
            });
            Bundle extras = this.getIntent().getExtras();
            Logger.debug("CamView", "onCreate:" + extras);
            if(extras != null) {
                try {
                    // The camera is cloned from the shared list, so changes here don't touch the
                    // list entry. A rowId out of range leaves camera null, which is reported as a
                    // configuration error.
                    int rowId = ActivityHelper.parseIntOr(extras.getString("rowId"), -1);
                    if(rowId >= 0 && rowId < CamList.cams.size()) {
                        this.camera = (Obj_Cam)CamList.cams.get(rowId).clone();
                    }

                    // Any exception while reading extras is logged and left to the null-camera
                    // check.
                    if(ActivityHelper.parseIntOr(extras.getString("reset"), 0) > 0) {
                        this.resetControls();
                    }

                    String caller = extras.getString("cls");
                    if(caller != null && caller.compareTo("map") == 0) {
                        this.setButton(0, R.tag.button_back, R.string.str_title_map, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(this.camera == null) {
                this.errorMessage = this.getString(R.string.str_config_error);
            } else {
                this.titleText.setText(this.camera.getName());
                try {
                    this.libVlcPlayer = VLCInstance.getLibVlcInstance();
                } catch (LibVlcException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(this.libVlcPlayer != null) {
                    this.libVlcPlayer.eventVideoPlayerActivityCreated(true);
                    this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, this.getResources().getDisplayMetrics());
                    this.playState = 0;
                    if(this.ptzState != null) {
                        this.ptzState.reset();
                    }

                    if(this.connectTask != null) {
                        this.connectTask.cancel(true);
                    }

                    if(this.probeTask != null) {
                        this.probeTask.cancel(true);
                    }

                    LayoutInflater inflater = LayoutInflater.from(this.getActivityContext());
                    this.contentLayout = (RelativeLayout)this.findViewById(R.id.layout_content);
                    View controls = inflater.inflate(R.layout.layout_cam_view, null);
                    this.contentLayout.addView(controls);
                    // Restores each toggle's checkbox from its flag. The two arrays must stay in
                    // the same order.
                    int[] checkBoxIds = new int[]{R.id.btn_ctrl1, R.id.btn_ctrl2, R.id.btn_ctrl3, R.id.btn_ctrl4, R.id.btn_ptz8, R.id.btn_ptz9};
                    boolean[] checkStates = new boolean[]{this.ptzEnabled, this.soundEnabled, this.speakEnabled, this.zoomEnabled, this.patrolEnabled, this.clickNGoEnabled};

                    for(int index = 0; index < checkBoxIds.length; ++index) {
                        try {
                            View found = this.findViewById(checkBoxIds[index]);
                            if(found != null) {
                                CheckBox box = (CheckBox)found;
                                // Only sets checks that are true; boxes for false flags keep their
                                // layout default.
                                if(checkStates[index]) {
                                    box.setChecked(checkStates[index]);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.ptzTopArea = this.findViewById(R.id.ptz_top_area);
                    this.ptzArea = this.findViewById(R.id.ptz_area);
                    this.ptzMiddleArea = this.findViewById(R.id.ptz_middle_area);
                    this.playerArrow = this.findViewById(R.id.player_arrow);
                    this.playerSurface = (SurfaceView)this.findViewById(R.id.player_surface);
                    this.surfaceHolder = this.playerSurface.getHolder();
                    this.surfaceHolder.setFormat(PixelFormat.RGBX_8888);
                    this.surfaceHolder.addCallback(this.surfaceCallback);
                    this.playerSurface.setBackgroundColor(Color.TRANSPARENT);
                    // Paired with removeHandler in releasePlayer.
                    EventHandler.getInstance().addHandler(this.playerEventHandler);
                    // Starts muted; sound plays only after the sound toggle is accepted.
                    this.setMute(true);
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    return;
                }

                // Reached only when libVLC could not be obtained.
                this.errorMessage = this.getString(R.string.str_driver_error);
            }
        }
    }

    /**
     * releasePlayer runs after the base class's onDestroy, and clearing the static flag lets the
     * next instance start a session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("CamView", "onDestroy");
        this.releasePlayer();
        this.audioManager = null;
        sessionStarted = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts the session on the first resume. On later resumes, a stopped session (playState 3, as
     * left by onStop) finishes the activity. A playing one resumes unless the keyguard is up, in
     * which case the activity finishes. Without a player it finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // An error from onCreate skips all of this; onStart has already shown the error dialog.
        if(this.errorMessage.length() <= 0) {
            Logger.debug("CamView", "onResume");
            this.updateControlsVisibility();
            if(this.libVlcPlayer != null) {
                // The static flag is set only after startSession returns, and it is cleared in
                // onDestroy.
                if(!sessionStarted) {
                    this.startSession();
                    sessionStarted = true;
                } else if(this.playState == 3) {
                    this.finish();
                } else if(this.libVlcPlayer.isPlaying()) {
                    if(((KeyguardManager)this.getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                        this.finish();
                    } else {
                        this.libVlcPlayer.play();
                    }
                }
            } else {
                this.finish();
            }
        }
    }

    /**
     * Shows the error stored by onCreate with the exit-error dialog tag.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(this.errorMessage.length() > 0) {
            this.showDialog(this.getString(R.string.app_name), this.errorMessage, R.tag.dialog_err_exit, 0, 0, 0);
        }
    }

    /**
     * Pausing sets playState to 3, so the next onResume finishes this activity instead of
     * resuming.
     */
    @Override
    public void onStop() {
        Logger.debug("CamView", "onStop");
        this.pausePlayback();
        this.setMute(true);
        super.onStop();
    }

    /**
     * Turns touches into camera commands or zoom and pan. With zoom on, one finger drags the
     * enlarged video and two fingers pinch-zoom. Otherwise, when a PTZ device exists and the arrow
     * overlay is hidden, a swipe of more than 50 px queues one pan or tilt step. A tap under 5 px
     * on the video queues a move-to target. It consumes every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            this.touchMode = 1;
            this.touchDownPoint.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Ending a pinch commits the applied scale as the base for the next pinch.
            if(this.touchMode == 2) {
                this.zoomScale = this.pendingZoomScale;
            } else if(this.touchMode == 1) {
                // Gestures send camera commands only with zoom off, a PTZ device present and the
                // arrow overlay not shown.
                if(!this.zoomEnabled && this.deviceState != 2 && (this.playerArrow == null || !this.playerArrow.isShown())) {
                    int deltaX = (int)(event.getX() - this.touchDownPoint.x);
                    int deltaY = (int)(event.getY() - this.touchDownPoint.y);
                    int panStep;
                    // Steps are opposite to the drag on the x axis: dragging right by more than 50
                    // px gives pan -1, dragging down gives tilt +1.
                    if(deltaX > 50) {
                        panStep = -1;
                    } else if(deltaX < -50) {
                        panStep = 1;
                    } else {
                        panStep = 0;
                    }

                    int tiltStep;
                    if(deltaY > 50) {
                        tiltStep = 1;
                    } else if(deltaY < -50) {
                        tiltStep = -1;
                    } else {
                        tiltStep = 0;
                    }

                    if(panStep == 0 && tiltStep == 0) {
                        // a tap: move the camera towards the tapped point
                        if(Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
                            int left = this.playerSurface.getLeft();
                            int top = this.playerSurface.getTop();
                            int width = this.playerSurface.getWidth();
                            int height = this.playerSurface.getHeight();
                            if(width > 0 && height > 0) {
                                Rect bounds = new Rect(left, top, left + width, top + height);
                                int tapX = (int)event.getX();
                                int tapY = (int)event.getY();
                                if(bounds.contains(tapX, tapY)) {
                                    // Maps the tap position to a target that is 0 at the surface
                                    // centre and grows toward the edges. Example: a tap at the
                                    // left edge gives (0 - 0.5) × -6888 = 3444, a tap at the right
                                    // edge about -3444, a tap at the top 1288 and one at the
                                    // bottom about -1288.
                                    int targetX = (int)(((tapX - left) * 1.0F / width - 0.5F) * -6888.0F);
                                    int targetY = (int)((1.0F * (tapY - top) / height - 0.5F) * -2576.0F);
                                    synchronized(PtzState.class) {
                                        this.ptzState.targetX = targetX;
                                        this.ptzState.targetY = targetY;
                                    }
                                }
                            }
                        }
                    } else {
                        synchronized(PtzState.class) {
                            this.ptzState.pan += panStep;
                            this.ptzState.tilt += tiltStep;
                        }
                    }
                }

                // A finished single-finger gesture makes the current pan offset the base for the
                // next drag.
                this.savedOffsetX = this.offsetX;
                this.savedOffsetY = this.offsetY;
            }

            this.touchMode = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if(this.touchMode == 1) {
                if(this.zoomEnabled) {
                    // The drag offset is relative to where the finger went down, added to the
                    // offset saved at the end of the previous drag, and clamped by
                    // applySurfaceLayout.
                    int moveX = this.savedOffsetX + (int)(event.getX() - this.touchDownPoint.x);
                    int moveY = this.savedOffsetY + (int)(event.getY() - this.touchDownPoint.y);
                    this.applySurfaceLayout(this.pendingZoomScale, moveX, moveY, false);
                }
            } else if(this.touchMode == 2) {
                // A pinch needs exactly two pointers and a usable starting span; otherwise the
                // gesture is dropped.
                if(event.getPointerCount() == 2 && this.pinchDistance > 1.0F) {
                    float distance = this.spanDistance(event);
                    if(Math.abs(distance - this.pinchDistance) > 10.0F) {
                        // The new scale is relative to the scale committed before this pinch, not
                        // to the last move. Example: zoomScale 2 with the span going from 200 to
                        // 300 px gives 3. Changes of 10 px or less are ignored, and the result is
                        // clamped to 1–10.
                        float scale = this.zoomScale * distance / this.pinchDistance;
                        Logger.debug("CamView", "onTouchEvent:" + this.zoomScale + ":" + scale + ":" + this.pinchDistance + ":" + distance);
                        if(scale < 1.0F) {
                            scale = 1.0F;
                        }

                        if(scale > 10.0F) {
                            scale = 10.0F;
                        }

                        // Zero offsets make the clamp re-centre the surface within its limits
                        // during a pinch.
                        this.applySurfaceLayout(scale, 0, 0, false);
                    }
                } else {
                    this.touchMode = 0;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger starts a pinch only while zoom is enabled; otherwise it is ignored.
            if(this.zoomEnabled) {
                this.touchMode = 2;
                this.pinchDistance = this.spanDistance(event);
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * libVLC callback with the decoded video geometry. A zero width or height is ignored, so
     * layoutSurface never sees a zero size from here. The values are stored and message 3 is
     * posted to uiHandler. onConfigurationChanged calls it again with the stored values.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Logger.debug("CamView", "setSurfaceSize:" + width + " : " + height + ":" + visibleWidth + ":" + visibleHeight + ":" + sarNum + ":" + sarDen);
        if(width * height != 0) {
            this.videoHeight = height;
            this.videoWidth = width;
            this.videoVisibleHeight = visibleHeight;
            this.videoVisibleWidth = visibleWidth;
            this.videoSarNum = sarNum;
            this.videoSarDen = sarDen;
            Message message = this.uiHandler.obtainMessage(3);
            this.uiHandler.sendMessage(message);
        }

    }
}
