/*
 * Opens AdvancedTfSettingActivity from the edit screen of the first listed device. It checks that
 * wrong input leaves the password alone and that a valid change updates memory, the database and
 * the OK result. setUp starts a camera and MainActivity through StandInSupport; tearDown takes
 * MainActivity through pause, stop and destroy, then stops the camera.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTfSettingActivityTest {
	private StandInCamera camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
		main = StandInSupport.startMain(camera, "VMI200-18500");
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		camera.stop();
	}

	/**
	 * Opens the dialog, fills the old, new and confirm fields and presses OK, then calls
	 * StandInSupport.run(100) before the caller checks the outcome.
	 */
	private static void modify(Activity advanced, String oldCode, String newCode, String confirmCode) {
		advanced.findViewById(R.id.btnModifySecurityCode).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtOldSecurityCode)).setText(oldCode);
		((EditText) dialog.findViewById(R.id.edtNewSecurityCode)).setText(newCode);
		((EditText) dialog.findViewById(R.id.edtConfirmSecurityCode)).setText(confirmCode);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandInSupport.run(100);
	}

	@Test
	public void securityCodeChangesOnlyWithTheRightOldCodeAndComesBackToEdit() {
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnAdvanced).performClick();
		AdvancedTfSettingActivity advanced = StandInSupport.next(edit, AdvancedTfSettingActivity.class).get();
		// The stored password starts empty, so "" is the right old code. Each row fails one check,
		// in the order modifySecurityCode tests them: wrong old code, empty new code, then
		// "s3cret" against "s3cre".
		String[][] refused = { { "1234", "s3cret", "s3cret", "txtOldSecurityCodeWrong" }, { "", "", "", "txtNewSecurityCodeEmpty" },
				{ "", "s3cret", "s3cre", "txtSecurityCodeMismatch" } };
		for (String[] attempt : refused) {
			modify(advanced, attempt[0], attempt[1], attempt[2]);
			// The expected message is looked up by its resource name, so each row can name it as
			// text.
			int message = advanced.getResources().getIdentifier(attempt[3], "string", advanced.getPackageName());
			assertEquals(advanced.getString(message), ShadowToast.getTextOfLatestToast());
			assertEquals("", MainActivity.DeviceList.get(0).View_Password);
		}

		modify(advanced, "", "s3cret", "s3cret");
		assertEquals("s3cret", MainActivity.DeviceList.get(0).View_Password);
		// A new DatabaseManager reads the row back, showing that the change was saved before OK
		// was pressed.
		assertEquals("s3cret", new DatabaseManager(advanced).getAllDevices().get(0).View_Password);
		advanced.findViewById(R.id.btnOK).performClick();
		Intent result = shadowOf(advanced).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(advanced).getResultCode());
		assertTrue(result.getBooleanExtra("change_password", false));
		assertEquals("s3cret", result.getStringExtra("new_password"));
		StandInSupport.returnResult(edit, advanced);

		// A second visit that is cancelled must return RESULT_CANCELED and leave the edit screen
		// open.
		edit.findViewById(R.id.btnAdvanced).performClick();
		advanced = StandInSupport.next(edit, AdvancedTfSettingActivity.class).get();
		advanced.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(advanced).getResultCode());
		StandInSupport.returnResult(edit, advanced);
		assertTrue(!edit.isFinishing());
	}
}
