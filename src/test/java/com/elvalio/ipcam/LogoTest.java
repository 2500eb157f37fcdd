/*
 * Robolectric tests of the launcher screen. It shows its version, then starts CamList and
 * finishes, either once two seconds of main-looper time have passed or at once on a tap on its
 * image, and starts nothing more afterwards.
 */
package com.elvalio.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {
	@Rule
	public final Phone phone = new Phone();

	static void assertListOpenedOnce(Activity logo) {
		assertEquals(CamList.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
		// Three more seconds carry any still-pending delayed start past its due time, so a null
		// here shows that neither the tap nor the timer led to a second launch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void showsTheVersionThenOpensTheListAfterTwoSeconds() {
		Activity logo = Phone.launch();
		assertEquals("V 1.0", ((TextView) logo.findViewById(R.id.version)).getText().toString());
		// 1900 ms stays just short of the delay, and the next 100 ms reach exactly 2000 ms, when
		// the list must open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(logo).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertListOpenedOnce(logo);
	}

	@Test
	public void aTapOpensTheListAtOnce() {
		Activity logo = Phone.launch();
		logo.findViewById(R.id.mainImageView).performClick();
		assertListOpenedOnce(logo);
	}
}
