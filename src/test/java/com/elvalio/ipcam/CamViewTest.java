/*
 * Robolectric tests for the live camera screen, CamView, against an IpCamera started on loopback.
 * open starts the camera with any extra options and port arguments of 0, then reads the actual
 * ports back. It adds the camera as a fourth entry to the list and opens it from there. connect
 * also waits until probeTask exists and listenState has left 3. Checks then go through the
 * camera's recorded commands, its datagram and byte counters, toasts, dialogs, and the video
 * surface's layout parameters. The camera is closed after each test.
 */
package com.elvalio.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ipcamera.IpCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamViewTest {
	IpCamera camera;

	@Rule
	public final Phone phone = new Phone();

	@After
	public void closeCamera() throws Exception {
		// Stays null when a test never starts a camera.
		if (camera != null) {
			camera.close();
		}
	}

	// Starts the camera on loopback, adds it to the list with its ports and opens it from the list.
	CamView open(String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("--http", "0", "--rtsp", "0"));
		args.addAll(Arrays.asList(options));
		camera = IpCamera.start(args.toArray(new String[0]));
		return open(camera.httpPort(), camera.rtspPort());
	}

	static CamView open(int httpPort, int rtspPort) throws Exception {
		CamList list = CamListTest.openList();
		// An empty location. After the three samples the new camera sits at index 3, which the row
		// click then uses.
		CamList.cams.add(new Obj_Cam("porch", "127.0.0.1", "" + httpPort, "" + rtspPort, "/mobile", "admin", "admin", "", ""));
		list.listView.performItemClick(null, 3, 3);
		return (CamView) Phone.next(list);
	}

	CamView connect(String... options) throws Exception {
		final CamView view = open(options);
		Phone.await(() -> view.probeTask != null && view.listenState != 3);
		return view;
	}

	static void click(CamView view, String tag) {
		// Controls are found by their tag, such as "ptz", inside the content layout.
		view.contentLayout.findViewWithTag(tag).performClick();
		Phone.pass(0);
	}

	void awaitCommand(final String command) throws Exception {
		Phone.await(() -> camera.commands.contains(command));
	}

	static void touch(CamView view, int action, float... xy) {
		// xy holds one x,y pair per pointer, and the pointers get ids 0 to count-1; for example,
		// four values make a two-finger event.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int index = 0; index < count; index++) {
			properties[index] = new MotionEvent.PointerProperties();
			properties[index].id = index;
			coords[index] = new MotionEvent.PointerCoords();
			coords[index].x = xy[2 * index];
			coords[index].y = xy[2 * index + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static RelativeLayout.LayoutParams surface(CamView view) {
		return (RelativeLayout.LayoutParams) view.findViewById(R.id.player_surface).getLayoutParams();
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void connectsPlaysAndCanConnectAgainAfterLeaving() throws Exception {
		CamView view = connect();
		assertEquals("porch", view.titleText.getText().toString());
		// playState reaches 2 and the progress dialog is gone once the video plays.
		assertEquals(2, view.playState);
		assertFalse(view.taskDialog.isShowing());
		assertTrue(view.findViewById(R.id.btn_ctrl1).isEnabled());
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_ctrl1).getVisibility());
		view.leftButton.performClick();
		assertTrue(view.isFinishing());
		Phone.leave();
		// A second connect after leaving plays again, so the first session does not block a
		// second.
		assertEquals(2, connect().playState);
	}

	@Test
	public void aCameraWithoutACapabilityGetsItsControlsDisabled() throws Exception {
		// The camera reports its pan, tilt, focus, iris, preset, patrol and click-to-go features
		// as off. The capability reply arrives after connecting, so the test waits for a control
		// to turn disabled.
		final CamView view = connect("--off", "PTEnable,Focus,Iris,Preset,Patrol,Click-n-Go", "--listen", "2", "--talking", "2");
		Phone.await(() -> !view.findViewById(R.id.btn_ctrl3).isEnabled());
		for (int id : new int[] {R.id.btn_ctrl1, R.id.btn_ctrl2, R.id.btn_ctrl3, R.id.btn_ptz1, R.id.btn_ptz2, R.id.btn_ptz3,
				R.id.btn_ptz4, R.id.btn_ptz5, R.id.btn_ptz6, R.id.btn_ptz7, R.id.btn_ptz8, R.id.btn_ptz9}) {
			assertFalse(view.getResources().getResourceEntryName(id), view.findViewById(id).isEnabled());
		}
		// Only the fourth control stays enabled.
		assertTrue(view.findViewById(R.id.btn_ctrl4).isEnabled());
		CheckBox ptz = (CheckBox) view.findViewById(R.id.btn_ctrl1);
		ptz.setChecked(true);
		// Forcing the pan-tilt box on and calling the handler gives the no-device toast and
		// unchecks it again.
		view.onButtonClickByTag(ptz);
		assertEquals(view.getString(R.string.str_no_device), ShadowToast.getTextOfLatestToast());
		assertFalse(ptz.isChecked());
	}

	@Test
	public void connectionErrorsCloseTheView() throws Exception {
		// Four failures in turn, each ending in its own dialog: a wrong password gives the
		// authorization message and a port nothing listens on gives the connect-to message.
		camera = IpCamera.start("--http", "0", "--rtsp", "0", "--password", "secret");
		assertErrorClosesTheView(open(camera.httpPort(), camera.rtspPort()), R.string.str_authorize_fail);
		// Closed here because the field is reused for the next camera; the after-test close
		// reaches only the last one.
		camera.close();

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertErrorClosesTheView(open(closed.getLocalPort(), closed.getLocalPort()), R.string.str_connect_to_fail);

		// A camera serving another path gives the general connect failure. With no active network
		// the no-network message wins, even though the camera is still running.
		camera = IpCamera.start("--http", "0", "--rtsp", "0", "--path", "/other");
		assertErrorClosesTheView(open(camera.httpPort(), camera.rtspPort()), R.string.str_connect_fail);

		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertErrorClosesTheView(open(camera.httpPort(), camera.rtspPort()), R.string.str_no_network);
	}

	static void assertErrorClosesTheView(final CamView view, int message) throws Exception {
		final String text = view.getString(message);
		// Waits for a dialog with exactly this message. OK finishes the view, and reset keeps the
		// next wait from seeing this dialog.
		Phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(latestDialogMessage()));
		CamListTest.confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		Phone.leave();
		ShadowAlertDialog.reset();
	}

	@Test
	public void panTiltCommandsReachTheCamera() throws Exception {
		CamView view = connect();
		click(view, "ptz");
		assertEquals(View.VISIBLE, view.findViewById(R.id.player_arrow).getVisibility());
		// Each tag and the command it must send; for example "leftdown" sends ptzmove=-1,-1 and
		// "home" sends ptzgohome=1.
		String[][] steps = {{"up", "ptzmove=0,1"}, {"leftdown", "ptzmove=-1,-1"}, {"rightup", "ptzmove=1,1"},
				{"f_plus", "ptzfocusspeed=3&ptzfocus=far"}, {"f_minus", "ptzfocusspeed=3&ptzfocus=near"},
				{"i_plus", "ptziris=open"}, {"i_minus", "ptziris=close"}, {"ia", "ptziris=auto"}, {"home", "ptzgohome=1"}};
		for (String[] step : steps) {
			click(view, step[0]);
			awaitCommand(step[1]);
		}
		// Two presets entered back to back: only 3 reaches the camera, so the later one replaces
		// the pending one before it is sent.
		for (String preset : new String[] {"9", "3"}) {
			click(view, "preset");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(preset);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		awaitCommand("ptzpreset=3");
		assertFalse(camera.commands.contains("ptzpreset=9"));

		// Click-to-go hides the arrows. A tap a quarter of the way into the surface sends
		// ptzmoveto, and a press dragged 100 pixels right sends ptzmove=-1,0.
		click(view, "clkngo");
		assertEquals(View.INVISIBLE, view.findViewById(R.id.player_arrow).getVisibility());
		View surface = view.findViewById(R.id.player_surface);
		float x = surface.getLeft() + surface.getWidth() / 4, y = surface.getTop() + surface.getHeight() / 4;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		awaitCommand("ptzmoveto=1722,644");
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x + 100, y);
		awaitCommand("ptzmove=-1,0");

		// The patrol control toggles between start and stop.
		click(view, "patrol");
		awaitCommand("ptzpatrol=start");
		click(view, "patrol");
		awaitCommand("ptzpatrol=stop");
	}

	@Test
	public void soundUnmutesThePlayer() throws Exception {
		CamView view = connect();
		AudioManager audio = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
		// The player starts muted at volume 0, and sound raises it.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(view, "sound");
		assertTrue(((CheckBox) view.findViewById(R.id.btn_ctrl2)).isChecked());
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
	}

	@Test
	public void soundIsRefusedWhileTheCameraListens() throws Exception {
		// With --listen 1 the sound control is refused with a toast and stays unchecked.
		CamView view = connect("--listen", "1");
		click(view, "sound");
		assertEquals(view.getString(R.string.str_no_sound), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) view.findViewById(R.id.btn_ctrl2)).isChecked());
	}

	@Test
	public void talkSendsWholeMuLawPacketsToTheCamera() throws Exception {
		CamView view = connect();
		click(view, "speak");
		// Speak toggles talking. After three datagrams it is stopped, and the 600 ms wait lets the
		// last packets arrive. The byte total equal to datagrams times 1036 shows that every
		// packet is full-sized and none is partial.
		Phone.await(() -> camera.datagrams >= 3);
		click(view, "speak");
		Phone.pass(600);
		assertTrue(camera.audioBytes > 0);
		assertEquals(camera.datagrams * 1036L, camera.audioBytes);
	}

	// mu-law (G.711): silence is 0xFF, full scale 0x80 and negative full scale 0x00.
	@Test
	public void muLawEncoding() {
		CamView view = Robolectric.buildActivity(CamView.class).get();
		assertEquals((byte) 0xFF, view.encodeMuLaw(0));
		assertEquals((byte) 0x80, view.encodeMuLaw(32767));
		assertEquals((byte) 0x00, view.encodeMuLaw(-32768));
		assertEquals((byte) 0xF2, view.encodeMuLaw(100));
	}

	@Test
	public void zoomScalesAndMovesTheVideoAndTurnsOffPanTilt() throws Exception {
		CamView view = connect();
		click(view, "ptz");
		// Zoom turns pan-tilt off. The fingers start 100 pixels apart; spreading them to 300
		// triples the width, and spreading to 5000 would give 50 times but is capped at 10.
		click(view, "zoom");
		assertFalse(((CheckBox) view.findViewById(R.id.btn_ctrl1)).isChecked());
		int width = surface(view).width;
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
		touch(view, MotionEvent.ACTION_MOVE, 50, 200, 350, 200);
		assertEquals(width * 3, surface(view).width);
		touch(view, MotionEvent.ACTION_MOVE, 0, 200, 5000, 200);
		assertEquals(width * 10, surface(view).width);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 5000, 200);
		touch(view, MotionEvent.ACTION_UP, 0, 200);
		// A one-finger drag to 3000 would push the video past its left edge, so the margin is
		// clamped at 0.
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		touch(view, MotionEvent.ACTION_MOVE, 3000, 200);
		assertEquals(0, surface(view).leftMargin);
		touch(view, MotionEvent.ACTION_UP, 3000, 200);
		// Turning pan-tilt back on unchecks zoom, so the two modes exclude each other.
		click(view, "ptz");
		assertFalse(((CheckBox) view.findViewById(R.id.btn_ctrl4)).isChecked());
	}

	@Test
	public void snapshotSavesTheJpegAndAsksTheMediaScanner() throws Exception {
		CamView view = connect();
		// The snapshot lands in an "ipcam" folder on external storage, named with 8 date digits
		// and 6 time digits. A media scanner broadcast names the file, which starts with the JPEG
		// start marker FF D8.
		click(view, "snap");
		Phone.await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		File snap = new File(scan.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ipcam"), snap.getParentFile());
		assertTrue(snap.getName().matches("snap_\\d{8}_\\d{6}\\.jpg"));
		byte[] jpeg = java.nio.file.Files.readAllBytes(snap.toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// With the storage removed, a snapshot only shows the no-SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(view, "snap");
		Phone.await(() -> view.getString(R.string.str_no_sdcard).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSnapshotReplyWithoutAJpegShowsItsReason() throws Exception {
		// When the camera's reply carries no JPEG, its text, here "sensor busy", is shown as a
		// toast.
		CamView view = connect("--snap-fail", "sensor busy");
		click(view, "snap");
		Phone.await(() -> "sensor busy".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theVideoFitsBetweenTheTitleAndTheControlBar() throws Exception {
		final CamView view = connect();
		// Waits until the layout has a concrete width; in portrait the video is 320 by 240.
		Phone.await(() -> surface(view).width > 0 && surface(view).width != RelativeLayout.LayoutParams.MATCH_PARENT);
		assertEquals(320, surface(view).width);
		assertEquals(240, surface(view).height);

		// In landscape the title bar is hidden. The height is the window height minus 45, and the
		// width keeps 4:3; for example, a 480-pixel window gives 435 by 580.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = view.getResources().getConfiguration();
		Phone.screens.get(view).configurationChange(landscape);
		Phone.pass(100);
		assertEquals(View.GONE, view.titleLayout.getVisibility());
		int height = view.getWindow().getDecorView().getHeight() - 45;
		assertEquals(height, surface(view).height);
		assertEquals(height * 4 / 3, surface(view).width);
	}
}
