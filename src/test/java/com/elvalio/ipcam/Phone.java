package com.elvalio.ipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: plays the phone that runs the app. It launches the manifest's launcher activity, lets
 * time pass, starts each activity that the app starts and prints each screen with its texts. The
 * tests take it as their rule, for its set-up, and its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone extends ExternalResource {
	/**
	 * This map is static and so is shared across tests; leave() must empty it after each one. Its
	 * open order decides the order in which screens are closed and drawn.
	 */
	static final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<Activity, ActivityController<?>>();
	/**
	 * These screens are paused and stopped but not destroyed. close() uses this set to skip those
	 * two steps.
	 */
	static final Set<Activity> stopped = new HashSet<Activity>();

	// Its own run's set-up and leaving, and each test's, where it is the test's rule.
	@Before
	@Override
	public void before() {
		setUp();
	}

	@After
	@Override
	public void after() {
		leave();
	}

	// A connected network, a mounted SD card, a microphone that gives samples in real time, and the
	// AsyncTask thread pool that the platform gives apps that target SDK 12 or lower.
	static void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				// The sleep is one millisecond per 8 shorts, which is 8000 samples a second. For
				// example, a read of 1600 shorts takes 200 ms, and it always fills the whole
				// request.
				sleep(size / 8);
				return size;
			}
		});
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Leaves every screen that is still open, as closing the app would.
	static void leave() {
		// close() does not remove screens from the map, so iterating here is fine. The map is
		// cleared only afterwards.
		for (Activity screen : screens.keySet()) {
			close(screen);
		}
		screens.clear();
		stopped.clear();
	}

	@Test
	public void start() {
		Activity screen = launch();
		while (screen != null) {
			// 2.5 s is longer than the logo's two-second delay, so its started activity is there
			// before next() looks.
			pass(2500);
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
			// The loop ends with the first screen that starts nothing.
			screen = next(screen);
		}
	}

	static Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static Activity open(Intent intent) {
		try {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			// Keyed by the activity, so next(), back() and close() can find its controller later.
			screens.put(screen.setup().get(), screen);
			fireSurfaces(screen.get().getWindow().getDecorView());
			return screen.get();
		} catch (ClassNotFoundException e) {
			// A started activity class that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	// Starts the activity that this one has started, if any, as the phone would: the one it covers
	// is stopped, or closed when it is finishing.
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// A finishing screen is destroyed, not kept as stopped.
		if (from.isFinishing()) {
			close(from);
		} else if (stopped.add(from)) {
			screens.get(from).pause().stop();
		}
		return open(intent);
	}

	// Comes back to a stopped screen, as when the one above it has finished.
	static void back(Activity to) {
		if (stopped.remove(to)) {
			screens.get(to).restart().start().resume();
		}
		// pass(0) runs the main looper's due work and draws without waiting.
		pass(0);
	}

	static void close(Activity screen) {
		if (!screen.isDestroyed()) {
			ActivityController<?> controller = screens.get(screen);
			(stopped.remove(screen) ? controller : controller.pause().stop()).destroy();
		}
	}

	// Lets this much time pass, with the app's background work running beside the main thread.
	static void pass(long millis) {
		// Each step advances both the main looper's clock and the real clock by 20 ms, so
		// main-thread timers and background threads keep pace. pass(2500) makes at most 125 steps.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			sleep(20);
		}
		// Runs whatever is due at the end, without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
		draw();
	}

	// The display draws each shown screen that has changed.
	static void draw() {
		for (Activity screen : screens.keySet()) {
			View decor = screen.getWindow().getDecorView();
			// A screen with zero width has not been laid out, and a zero-sized bitmap cannot be
			// created.
			if (!screen.isDestroyed() && !stopped.contains(screen) && decor.isDirty() && decor.getWidth() > 0) {
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	// Lets time pass until the condition holds, for at most twenty seconds.
	static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before any time passes, so one that already holds returns at
		// once. The timeout runs on the real clock.
		for (long end = System.currentTimeMillis() + 20000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pass(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it; the sleep just ends
			// early.
			Thread.currentThread().interrupt();
		}
	}

	// A phone tells each surface view's holder that its surface is there.
	static void fireSurfaces(View view) {
		if (view instanceof SurfaceView) {
			shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
		}
		for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
			fireSurfaces(((ViewGroup) view).getChildAt(index));
		}
	}

	// The texts that the shown views hold.
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden or gone view adds nothing, and neither do any of its children, visible or not.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
			}
		}
		return texts;
	}
}
