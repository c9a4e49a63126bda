/*
 * Checks DeviceRenameActivity, opened by tapping the device icon in the DeviceManageActivity list.
 * A valid name reaches the server and shows in the list after a refresh. A blank name is refused
 * on the phone. With the screen paused, the rename fails. Server effects are read back from
 * standIn.purifiers.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceRenameActivityTest extends AirGuardTestBase {

	/**
	 * Takes the controller unbuilt so the test can later pause and resume the same list. It waits
	 * for the single row of the logged-in device before tapping its icon.
	 */
	private DeviceRenameActivity renameFromList(ActivityController<DeviceManageActivity> list)
			throws Exception {
		DeviceManageActivity manage = list.setup().get();
		waitFor(() -> manage.device_list.getChildCount() == 1);
		manage.device_list.getChildAt(0).findViewById(R.id.img_device_icon).performClick();
		return next(manage, DeviceRenameActivity.class);
	}

	@Test
	public void renameSavesTheNameAndTheListShowsIt() throws Exception {
		loggedIn("AG0001");
		ActivityController<DeviceManageActivity> list = Robolectric
				.buildActivity(DeviceManageActivity.class);
		DeviceRenameActivity rename = renameFromList(list);
		EditText name = rename.findViewById(R.id.et_rename_name);
		// The field starts with the name the server holds for the device.
		assertEquals("Room AG0001", name.getText().toString());
		name.setText("卧室");
		click(rename, R.id.btn_rename);
		waitFor(rename::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// Pausing and resuming makes the list fetch again, so the new name appears only after that
		// refresh.
		list.pause().resume();
		waitFor(() -> ((TextView) list.get().device_list.getChildAt(0)
				.findViewById(R.id.tv_device_name)).getText().toString().equals("卧室"));
	}

	@Test
	public void emptyNameSaysSoAndLockIconToggles() throws Exception {
		loggedIn("AG0001");
		DeviceRenameActivity rename = renameFromList(
				Robolectric.buildActivity(DeviceManageActivity.class));
		((EditText) rename.findViewById(R.id.et_rename_name)).setText("  ");
		// "  " counts as empty, so the name is checked after trimming. The toast comes at once,
		// the server keeps the old name, and the screen stays open.
		click(rename, R.id.btn_rename);
		assertEquals("名称不能为空，请重新提交", ShadowToast.getTextOfLatestToast());
		assertEquals("Room AG0001", standIn.purifiers.get("AG0001").name);
		assertFalse(rename.isFinishing());

		// The lock icon starts on: the first click shows off, the second shows on again.
		click(rename, R.id.img_rename_lock);
		assertEquals(R.drawable.off, shadowOf(rename.findViewById(R.id.img_rename_lock)
				.getBackground()).getCreatedFromResId());
		click(rename, R.id.img_rename_lock);
		assertEquals(R.drawable.on, shadowOf(rename.findViewById(R.id.img_rename_lock)
				.getBackground()).getCreatedFromResId());
	}

	/** With no socket open, as while paused or when onResume could not open one. */
	@Test
	public void renameWithNoSocketOpenSaysItFailed() throws Exception {
		loggedIn("AG0001");
		Intent intent = new Intent().putExtra("device_id", "AG0001")
				.putExtra("device_name", "Room AG0001");
		// Built with the extras the list would pass and then paused, so the click happens with no
		// socket open and must end in the failure toast.
		DeviceRenameActivity rename = Robolectric.buildActivity(DeviceRenameActivity.class, intent)
				.setup().pause().get();
		((EditText) rename.findViewById(R.id.et_rename_name)).setText("卧室");
		click(rename, R.id.btn_rename);
		waitFor(() -> "修改失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Room AG0001", standIn.purifiers.get("AG0001").name);
	}
}
