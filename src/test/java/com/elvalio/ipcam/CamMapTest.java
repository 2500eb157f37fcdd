/*
 * Robolectric tests for the map screens. CamMap shows a marker for each camera that has a usable
 * location, and CamMapPos is opened from CamEdit's location row to pick a location by long press.
 * setUp opens the list and gives the three sample cameras an empty location and two nearby points.
 * It then adds a camera with non-numeric coordinates and one whose coordinates are far from the
 * rest. Touches go to the map view at pixel positions projected from coordinates, and markers
 * counts the items of the second overlay.
 */
package com.elvalio.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CamMapTest {
	CamList list;

	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		// The list must be loaded before cameras are changed or added, since the map screens read
		// the same shared list.
		list = CamListTest.openList();
		// Camera 0 has an empty location, so it never gets a marker; cameras 1 and 2 stand a few
		// dozen metres apart.
		place(0, "", "");
		place(1, "48.8584", "2.2945");
		place(2, "48.8590", "2.2950");
		// "east" and "north" do not parse as numbers, so this camera never gets a marker either.
		CamList.cams.add(new Obj_Cam("attic", "127.0.0.1", "80", "554", "/mobile", "admin", "admin", "east", "north"));
		CamList.cams.add(new Obj_Cam("london", "127.0.0.1", "80", "554", "/mobile", "admin", "admin", "-0.1246", "51.5007"));
	}


	static void place(int index, String latitude, String longitude) {
		CamList.cams.get(index).setLatitude(latitude);
		CamList.cams.get(index).setLongitude(longitude);
	}

	CamMap openMap() {
		list.findViewById(R.id.btn2_device).performClick();
		CamMap map = (CamMap) Phone.next(list);
		Phone.pass(0);
		return map;
	}

	static CustomMapView mapView(Activity map) {
		return (CustomMapView) map.findViewById(R.id.mapview);
	}

	static int markers(Activity map) {
		// Counts the items of the overlay at index 1, the camera marker layer.
		return ((CamMapOverlay) mapView(map).getOverlays().get(1)).size();
	}

	// The framework recycles each event once it has been dispatched.
	static void touch(Activity map, int action, Point at) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, at.x, at.y, 0);
		mapView(map).dispatchTouchEvent(event);
		event.recycle();
	}

	static Point pixels(Activity map, String latitude, String longitude) {
		// GeoPoint takes microdegrees, so each coordinate is scaled by 1E6 and truncated.
		GeoPoint point = new GeoPoint((int) (Double.parseDouble(latitude) * 1E6), (int) (Double.parseDouble(longitude) * 1E6));
		// Passing null makes toPixels return a new Point, so callers may shift it freely.
		return mapView(map).getProjection().toPixels(point, null);
	}

	// A tap on the middle of the marker that stands on the point.
	static void tap(Activity map, String latitude, String longitude) {
		Point at = pixels(map, latitude, longitude);
		at.y -= 12;
		touch(map, MotionEvent.ACTION_DOWN, at);
		touch(map, MotionEvent.ACTION_UP, at);
		Phone.pass(0);
	}

	@Test
	public void showsAMarkerForEachVisibleCameraAndRebuildsThem() {
		CamMap map = openMap();
		// The map opens centred on camera 1's point, at a zoom that shows cameras 1 and 2 but not
		// the far one.
		GeoPoint center = mapView(map).getMapCenter();
		assertEquals(48.8584, center.getLatitudeE6() / 1E6, 0.0001);
		assertEquals(2.2945, center.getLongitudeE6() / 1E6, 0.0001);
		assertEquals(2, markers(map));

		Point from = pixels(map, "48.8584", "2.2945");
		touch(map, MotionEvent.ACTION_DOWN, from);
		// A 150-pixel drag in two moves; after release only one marker is left, so the markers are
		// rebuilt for what is in view after a pan.
		touch(map, MotionEvent.ACTION_MOVE, new Point(from.x + 75, from.y));
		touch(map, MotionEvent.ACTION_MOVE, new Point(from.x + 150, from.y));
		touch(map, MotionEvent.ACTION_UP, new Point(from.x + 150, from.y));
		assertEquals(1, markers(map));

		ViewGroup zoomControls = (ViewGroup) mapView(map).getChildAt(0);
		// Eleven presses of the first zoom control take the level from 16 to 5. The wait of 100
		// lets the zoom settle. At level 5 the far camera shows too, giving 3 markers, while the
		// empty and non-numeric locations still count for nothing.
		for (int level = 16; level > 5; level--) {
			zoomControls.getChildAt(0).performClick();
		}
		Phone.pass(100);
		assertEquals(5, mapView(map).getZoomLevel());
		assertEquals(3, markers(map));
	}

	@Test
	public void aMarkerOpensThePopupWithEditAndPlay() {
		CamMap map = openMap();
		// Taps camera 2's marker; the popup shows its name and user@host.
		tap(map, "48.8590", "2.2950");
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("mobile", ((TextView) popup.findViewById(R.id.cam_name)).getText().toString());
		assertEquals("admin@203.0.113.10", ((TextView) popup.findViewById(R.id.cam_detail)).getText().toString());
		// The arrow starts CamEdit with the camera's index as a string extra "2" and closes the
		// popup.
		popup.findViewById(R.id.img_arrow).performClick();
		Intent edit = shadowOf(map).getNextStartedActivity();
		assertEquals(CamEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("2", edit.getStringExtra("rowId"));
		assertFalse(popup.isShowing());

		tap(map, "48.8590", "2.2950");
		popup = ShadowDialog.getLatestDialog();
		// Play starts CamView for the same index, with a cls extra of "map".
		popup.findViewById(R.id.img_play).performClick();
		Intent view = shadowOf(map).getNextStartedActivity();
		assertEquals(CamView.class.getName(), view.getComponent().getClassName());
		assertEquals("2", view.getStringExtra("rowId"));
		assertEquals("map", view.getStringExtra("cls"));

		tap(map, "48.8590", "2.2950");
		popup = ShadowDialog.getLatestDialog();
		((ViewGroup) popup.findViewById(R.id.cam_name).getParent().getParent()).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void mapButtonsRecenterAddAndClose() {
		// A last known passive location is planted so the left button has a position to centre on.
		Location here = new Location("passive");
		here.setLatitude(48.8600);
		here.setLongitude(2.2960);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation("passive", here);
		CamMap map = openMap();
		((TextView) map.findViewById(R.id.btn_left)).performClick();
		Phone.pass(0);
		assertEquals(48.8600, mapView(map).getMapCenter().getLatitudeE6() / 1E6, 0.0001);
		assertEquals(2.2960, mapView(map).getMapCenter().getLongitudeE6() / 1E6, 0.0001);

		// The right button opens CamEdit for a new camera. The location is set directly on
		// camInfo, and after saving and returning a third marker appears.
		map.findViewById(R.id.btn_right).performClick();
		CamEdit edit = (CamEdit) Phone.next(map);
		assertEquals(-1, edit.editIndex);
		CamListTest.enter(edit, R.id.cam_name, "tower");
		CamListTest.enter(edit, R.id.cam_host, "127.0.0.1");
		edit.camInfo.setLatitude("48.8595");
		edit.camInfo.setLongitude("2.2955");
		edit.rightButton.performClick();
		Phone.back(map);
		assertEquals(3, markers(map));

		// The first device button closes the map.
		map.findViewById(R.id.btn1_device).performClick();
		assertTrue(map.isFinishing());
	}

	// Opens CamEdit on the second camera and, from its location row, the map to pick a location.
	CamEdit editSecondCamera() {
		list.listView.getChildAt(1).findViewById(R.id.img_arrow).performClick();
		CamEdit edit = (CamEdit) Phone.next(list);
		edit.findViewById(R.id.cam_location).performClick();
		return edit;
	}

	@Test
	public void aLongPressPicksTheCamerasLocation() {
		CamEdit edit = editSecondCamera();
		// CamMapPos opens centred on the camera's saved point.
		CamMapPos pick = (CamMapPos) Phone.next(edit);
		assertEquals(48.8584, mapView(pick).getMapCenter().getLatitudeE6() / 1E6, 0.0001);

		Point at = pixels(pick, "48.8584", "2.2945");
		// The press lands 40 by 30 pixels away from the marker. The expected location is read from
		// that same pixel before the touch, so the check does not depend on the projection's
		// rounding.
		at.offset(40, 30);
		GeoPoint point = mapView(pick).getProjection().fromPixels(at.x, at.y);
		touch(pick, MotionEvent.ACTION_DOWN, at);
		// A 3-pixel move stays within the press, and the 700 ms hold makes it a long press that
		// sets one marker.
		touch(pick, MotionEvent.ACTION_MOVE, new Point(at.x + 3, at.y + 3));
		Phone.pass(700);
		touch(pick, MotionEvent.ACTION_UP, at);
		Phone.pass(0);
		assertEquals(1, markers(pick));
		pick.findViewById(R.id.btn_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The pick's result is passed back to CamEdit by hand. The row then shows
		// "(longitude:latitude)", and saving stores both as degree strings, microdegrees divided
		// by 1E6.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		String longitude = "" + point.getLongitudeE6() / 1000000.0d, latitude = "" + point.getLatitudeE6() / 1000000.0d;
		assertEquals("(" + longitude + ":" + latitude + ")", CamListTest.value(edit, R.id.cam_location));
		edit.rightButton.performClick();
		assertEquals(latitude, CamList.cams.get(1).getLatitude());
		assertEquals(longitude, CamList.cams.get(1).getLongitude());
	}

	// After the process has been killed, the map comes back before the list has loaded.
	@Test
	public void theMapOpensBeforeTheListHasLoaded() {
		// Clears the shared list as after the process was killed; the map opens with zero markers
		// rather than failing.
		CamList.cams = null;
		CamMap map = (CamMap) Phone.open(new Intent(RuntimeEnvironment.getApplication(), CamMap.class));
		assertEquals(0, markers(map));
	}

	// The left button returns nothing, and a press that drags the map picks nothing.
	@Test
	public void cancellingOrDraggingPicksNothing() {
		CamEdit edit = editSecondCamera();
		CamMapPos pick = (CamMapPos) Phone.next(edit);
		Point at = pixels(pick, "48.8584", "2.2945");
		// An 80-pixel drag during the hold counts as a pan, so the camera's latitude stays
		// "48.8584".
		touch(pick, MotionEvent.ACTION_DOWN, at);
		touch(pick, MotionEvent.ACTION_MOVE, new Point(at.x + 40, at.y));
		touch(pick, MotionEvent.ACTION_MOVE, new Point(at.x + 80, at.y));
		Phone.pass(700);
		touch(pick, MotionEvent.ACTION_UP, new Point(at.x + 80, at.y));
		Phone.pass(0);
		assertEquals("48.8584", pick.cams.get(0).getLatitude());
		// The left button finishes with RESULT_CANCELED and no intent, and the row keeps
		// "(2.2945:48.8584)", longitude first.
		pick.findViewById(R.id.btn_left).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		assertNull(shadowOf(pick).getResultIntent());
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("(2.2945:48.8584)", CamListTest.value(edit, R.id.cam_location));
	}
}
