/*
 * Tests the device list. It shows one row per purifier owned by the logged-in user, with name, id
 * and a rating taken from the purifier's state. Clicks on a row's views start the opened, closed
 * or rename screen, or show a not-online toast, and the back key first shows an exit prompt.
 * Deletion runs by long click and confirmation, either removing the row or keeping it when
 * refused. listOf waits for the rows, because they appear only after the app's network answer is
 * handled.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvolix.airguard.constants.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer.Purifier;

public class DeviceManageActivityTest extends AirGuardTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static DeviceManageActivity listOf(int rows) throws InterruptedException {
		DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup()
				.get();
		// getChildCount counts the rows laid out, so this waits until the list has been filled and
		// drawn.
		waitFor(() -> manage.device_list.getChildCount() == rows);
		return manage;
	}

	@Test
	public void listShowsRatingsAndOpensEachDevicesScreen() throws Exception {
		// AG0004 and AG0005 are added with their own 'E' and 'D' values, so the five rows show
		// five different ratings.
		Purifier bad = new Purifier("AG0004", "1");
		bad.state.put('E', "6");
		standIn.purifiers.put(bad.id, bad);
		Purifier best = new Purifier("AG0005", "1");
		best.state.put('E', "1");
		best.state.put('D', "5");
		standIn.purifiers.put(best.id, best);
		loggedIn("AG0001", "AG0002", "AG0003", "AG0004", "AG0005");
		DeviceManageActivity manage = listOf(5);
		ListView list = manage.device_list;
		assertFalse(list.getAdapter().isEmpty());
		// Row i is expected to show AG000(i+1), so the rows keep the order of the ids given to
		// loggedIn.
		String[] ratings = { "一般", "未开启", "不在线", "差", "优" };
		for (int i = 0; i < 5; i++) {
			assertEquals("Room AG000" + (i + 1), text(list.getChildAt(i), R.id.tv_device_name));
			assertEquals("AG000" + (i + 1), text(list.getChildAt(i), R.id.tv_device_id));
			assertEquals(ratings[i], text(list.getChildAt(i), R.id.tv_device_air));
		}

		// Row 0 opens DeviceOpenedActivity, row 1 opens DeviceClosedActivity, row 2 shows the
		// not-online toast, and row 3's icon opens DeviceRenameActivity with the current name.
		list.getChildAt(0).findViewById(R.id.tv_device_name).performClick();
		Intent opened = started(manage);
		assertEquals(DeviceOpenedActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("AG0001", opened.getStringExtra("device_id"));
		list.getChildAt(1).findViewById(R.id.img_device_more).performClick();
		assertEquals(DeviceClosedActivity.class.getName(),
				started(manage).getComponent().getClassName());
		list.getChildAt(2).findViewById(R.id.tv_device_air).performClick();
		assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
		list.getChildAt(3).findViewById(R.id.img_device_icon).performClick();
		Intent rename = started(manage);
		assertEquals(DeviceRenameActivity.class.getName(), rename.getComponent().getClassName());
		assertEquals("Room AG0004", rename.getStringExtra("device_name"));

		// A single back key-up only shows the exit prompt; the activity is not finished.
		manage.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
	}

	private static void delete(DeviceManageActivity manage, int position) {
		ListView list = manage.device_list;
		// The long-click listener is called directly, with the row as the view and the position as
		// both position and id. The dialog's positive button then confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position),
				position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
	}

	@Test
	public void deleteRemovesTheRow() throws Exception {
		loggedIn("AG0001", "AG0002");
		DeviceManageActivity manage = listOf(2);
		delete(manage, 1);
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row goes away only after the delete answer is handled, after the success toast.
		waitFor(() -> manage.device_list.getChildCount() == 1);
		assertEquals("AG0001", text(manage.device_list.getChildAt(0), R.id.tv_device_id));
		assertNull(standIn.purifiers.get("AG0002").owner);
	}

	@Test
	public void aPollWithNoAnswerKeepsTheRowsAndTheyCanBeDeleted() throws Exception {
		loggedIn("AG0001", "AG0002");
		ActivityController<DeviceManageActivity> screen = Robolectric
				.buildActivity(DeviceManageActivity.class);
		DeviceManageActivity manage = screen.setup().get();
		waitFor(() -> manage.device_list.getChildCount() == 2);
		// Aimed at a silent port before the resume's poll. The 3.5 s pause outlasts the 3 s
		// receive, and the two rows stay.
		Constants.SERVER_PORT = silentPort("127.0.0.1");
		screen.pause().resume();
		pause(3500);
		assertEquals(2, manage.device_list.getAdapter().getCount());

		// Restored so the delete below reaches the StandInServer again.
		Constants.SERVER_PORT = standIn.serverPort();
		delete(manage, 1);
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(standIn.purifiers.get("AG0002").owner);
		assertEquals("AG0001", text(manage.device_list.getChildAt(0), R.id.tv_device_id));
	}

	@Test
	public void deleteRefusedKeepsTheRow() throws Exception {
		loggedIn("AG0001");
		DeviceManageActivity manage = listOf(1);
		// Another owner is set on the StandInServer, so the delete is refused and the row stays.
		standIn.purifiers.get("AG0001").owner = "carol_01";
		delete(manage, 0);
		waitFor(() -> "删除失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, manage.device_list.getChildCount());
	}
}
