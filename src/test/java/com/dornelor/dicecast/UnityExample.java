/*
 * Prints a walk-through of the host calls a game script makes, each with its return value and the
 * Unity messages it caused, using the stub store under Robolectric. print drains the main looper
 * first, so posted work has sent its messages before they are shown.
 */
package com.dornelor.dicecast;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// The start: the host's part (store, activity, permission answer), then the calls of the game's scripts
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Count of Unity log lines already printed, so each message appears once, under the call that
	 * caused it.
	 */
	private int mShown = 0;

	private void print(String strCall, Object result) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(strCall + " -> " + result);
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		for (; mShown < sent.size(); mShown++)
			System.out.println("    Unity gets " + sent.get(mShown).msg);
	}

	@Test
	public void run() throws Exception {
		InAppBillingService store = new InAppBillingService(Map.of("shop_ruby_4001", "$0.99", "shop_package_6007", "$4.99"));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		print("start: dialog", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The shadow application is granted the permission too, so later permission checks by the
		// activity see it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1000, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		print("IsObtainPermission()", activity.IsObtainPermission());
		print("CheckUseSoftKey()", activity.CheckUseSoftKey());
		// The store was never set paid, so nothing is owned when initialization runs.
		activity.InitializeInApp("", true);
		print("InitializeInApp(\"\", true)", "");
		print("GetItemPrice(\"shop_ruby_4001\")", activity.GetItemPrice("shop_ruby_4001"));
		activity.InAppBuyItem("shop_ruby_4001");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Unpaid, so the store answers canceled, and the game should get the billing error popup
		// that MainActivityTest checks.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, store.answer(screen));
		print("InAppBuyItem(\"shop_ruby_4001\"), not paid", "");
		// With nothing owned, this shows Consume against an empty store.
		activity.Consume();
		print("Consume()", "");
		print("GetPersistentDataPath()", activity.GetPersistentDataPath());
		activity.onShareContents();
		print("onShareContents()", shadowOf(activity).getNextStartedActivity());
		print("GetClipBoardString()", "\"" + activity.GetClipBoardString() + "\"");
		print("GetGoogleAdId()", activity.GetGoogleAdId());
		// Destroying the activity unbinds the store, as destroyUnbindsTheStore checks.
		controller.destroy();
		print("onDestroy()", "");
	}
}
