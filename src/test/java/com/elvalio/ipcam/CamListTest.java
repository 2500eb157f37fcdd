/*
 * Robolectric tests for the camera list and its edit screen, driven through the real views and
 * dialogs. Each test opens CamList through the Phone rule and waits until there is one row per
 * camera. It then clicks buttons, rows and dialog buttons and checks the rows, the shared static
 * CamList.cams and CamList.dirty. The helpers wrap the common steps: enter types into the dialog
 * that a CamEdit row opens and presses OK, value reads a row's shown value, and confirm presses a
 * button of the latest dialog. Saving is checked by leaving with Phone.leave and opening the list
 * again.
 */
package com.elvalio.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamListTest {
	@Rule
	public final Phone phone = new Phone();

	static CamList openList() throws Exception {
		final CamList list = (CamList) Phone.open(new Intent(RuntimeEnvironment.getApplication(), CamList.class));
		// Rows appear after the screen opens, so the rows are read only once their count matches
		// the shared camera list.
		Phone.await(() -> list.listView.getChildCount() == CamList.cams.size());
		return list;
	}

	static String rows(CamList list) {
		// Each row gives its name and its user@host text, so the three sample cameras give six
		// entries.
		return Phone.texts(list.listView).toString();
	}

	// Opens a CamEdit row's dialog, types the text and presses OK.
	static void enter(CamEdit edit, int rowId, String text) {
		edit.findViewById(rowId).performClick();
		// Takes the latest dialog, which must be the one the row click just showed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.pass(0);
	}

	static String value(CamEdit edit, int rowId) {
		// Reads the content text inside the row, the part that shows the current value.
		return ((TextView) edit.findViewById(rowId).findViewById(R.id.info_list_content)).getText().toString();
	}

	static void confirm(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Phone.pass(0);
	}

	@Test
	public void listsTheSamplesThenReadsTheSavedListBack() throws Exception {
		CamList list = openList();
		assertEquals("[stream1, admin@203.0.113.10, stream2, admin@203.0.113.10, mobile, admin@203.0.113.10]", rows(list));
		CamList.cams.get(1).setName("garden");
		// Marks the in-memory list as changed. Leaving and reopening then shows the renamed
		// camera, so the change is written out and read back.
		CamList.dirty = true;
		Phone.leave();
		assertEquals("[stream1, admin@203.0.113.10, garden, admin@203.0.113.10, mobile, admin@203.0.113.10]", rows(openList()));
	}

	@Test
	public void addsACamera() throws Exception {
		CamList list = openList();
		list.rightButton.performClick();
		CamEdit edit = (CamEdit) Phone.next(list);
		// -1 means a new camera rather than one at an existing index.
		assertEquals(-1, edit.editIndex);
		// Saving with an empty name is refused: an error dialog titled with the field appears, the
		// screen stays open and the list keeps its three cameras.
		edit.rightButton.performClick();
		assertEquals("Name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(edit.getString(R.string.str_error_input), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(edit.isFinishing());
		assertEquals(3, CamList.cams.size());

		enter(edit, R.id.cam_name, "porch");
		enter(edit, R.id.cam_host, "127.0.0.1");
		enter(edit, R.id.cam_http_port, "443");
		// 443 lies outside both allowed ranges, so a toast names them and the row keeps its
		// earlier value of 80.
		assertEquals(edit.getString(R.string.str_invalid_host_port, 80, 1025, 65534), ShadowToast.getTextOfLatestToast());
		assertEquals("80", value(edit, R.id.cam_http_port));
		enter(edit, R.id.cam_http_port, "8080");
		enter(edit, R.id.cam_rtsp_port, "8554");
		edit.rightButton.performClick();
		assertTrue(edit.isFinishing());
		// After the edit screen finishes and the list is shown again, the new camera is the fourth
		// and last row and the list is no longer marked dirty.
		Phone.back(list);
		Phone.await(() -> list.listView.getChildCount() == 4);
		assertTrue(rows(list).endsWith("porch, admin@127.0.0.1]"));
		assertFalse(CamList.dirty);
		assertEquals("8080", CamList.cams.get(3).getHttpPort());
	}

	// The HTTP port takes 80 or 1025 to 65534, the RTSP port 1 to 65534; anything else keeps the old value.
	@Test
	public void portRules() throws Exception {
		CamList list = openList();
		list.rightButton.performClick();
		CamEdit edit = (CamEdit) Phone.next(list);
		// Each port is tried after resetting the row to 1025, so a refused value shows 1025. "79"
		// is below 80, "1024" falls between the ranges, "65535" is above them and "abc" does not
		// parse.
		for (String port : Arrays.asList("79", "1024", "65535", "abc", "80", "1025", "65534")) {
			enter(edit, R.id.cam_http_port, "1025");
			enter(edit, R.id.cam_http_port, port);
			String expected = port.equals("80") || port.startsWith("1025") || port.equals("65534") ? port : "1025";
			assertEquals(port, expected, value(edit, R.id.cam_http_port));
		}
		// The same check for RTSP, with 554 as the fallback; 0 and 65535 lie outside 1 to 65534.
		for (String port : Arrays.asList("0", "65535", "1", "65534")) {
			enter(edit, R.id.cam_rtsp_port, "554");
			enter(edit, R.id.cam_rtsp_port, port);
			assertEquals(port, port.equals("1") || port.equals("65534") ? port : "554", value(edit, R.id.cam_rtsp_port));
		}
	}

	@Test
	public void editsACameraAndCancelLeavesItAsItWas() throws Exception {
		CamList list = openList();
		// The left button toggles edit mode, and its label changes from Edit to Done and back.
		list.leftButton.performClick();
		assertEquals("Done", list.leftButton.getText().toString());
		list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
		CamEdit edit = (CamEdit) Phone.next(list);
		assertEquals("stream2", edit.titleText.getText().toString());
		enter(edit, R.id.cam_name, "yard");
		// The left button cancels, so the name typed as "yard" is dropped and camera 1 keeps
		// "stream2".
		edit.leftButton.performClick();
		assertTrue(edit.isFinishing());
		Phone.back(list);
		assertEquals("stream2", CamList.cams.get(1).getName());

		// The row's arrow also opens the editor. Saving replaces camera 2 in place, so the count
		// stays at 3.
		list.listView.getChildAt(2).findViewById(R.id.img_arrow).performClick();
		edit = (CamEdit) Phone.next(list);
		enter(edit, R.id.cam_name, "yard");
		edit.rightButton.performClick();
		assertEquals("yard", CamList.cams.get(2).getName());
		assertEquals(3, CamList.cams.size());
		list.leftButton.performClick();
		assertEquals("Edit", list.leftButton.getText().toString());
	}

	@Test
	public void deletesACameraAfterConfirmingAndSavesOnStop() throws Exception {
		CamList list = openList();
		View delete = list.listView.getChildAt(0).findViewById(R.id.img_del);
		// The delete icon stays hidden until edit mode is on.
		assertEquals(View.GONE, delete.getVisibility());
		list.leftButton.performClick();
		Phone.pass(0);
		// The icon is looked up again once edit mode is on.
		delete = list.listView.getChildAt(0).findViewById(R.id.img_del);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals("Delete stream1?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The negative button keeps all three cameras; the positive one removes the first.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, CamList.cams.size());
		delete.performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, CamList.cams.size());
		// Leaving stores the deletion, so the reopened list starts at stream2.
		Phone.leave();
		assertEquals("[stream2, admin@203.0.113.10, mobile, admin@203.0.113.10]", rows(openList()));
	}

	@Test
	public void backAsksToExit() throws Exception {
		CamList list = openList();
		// Back asks before exiting: the negative button keeps the list open and the positive one
		// finishes it.
		list.onBackPressed();
		assertEquals(list.getString(R.string.str_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());
		list.onBackPressed();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}
}
