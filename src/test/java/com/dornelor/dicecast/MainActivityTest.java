/*
 * Drives MainActivity under Robolectric and checks what it shows, requests and sends to the game.
 * The store is the stub InAppBillingService, registered with the shadow application for the
 * billing bind intent. Every message to the game is read back from the log tag Unity that the
 * UnityPlayer stub writes. Each test calls start first, which may seed owned purchases and then
 * builds the activity. Posted work, including IabHelper's async calls, runs only when idle drains
 * the main looper, so checks on game messages follow idle.
 */
package com.dornelor.dicecast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private InAppBillingService mStore;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	/**
	 * With a store, each owned SKU is bought while paid is on, and paid is then turned off, so
	 * later purchases in a test are canceled unless it sets paid again. Owned SKUs must be in the
	 * catalogue, or answer cancels them and nothing is owned.
	 */
	private void start(boolean bStore, String... ownedSkus) throws Exception {
		if (bStore) {
			mStore = new InAppBillingService(Map.of("shop_ruby_4001", "$0.99", "shop_ruby_4002", "$1.99"));
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), mStore);
			mStore.setPaid(true);
			for (String sku : ownedSkus)
				mStore.answer(mStore.getBuyIntent("com.dornelor.dicecast", sku, ""));
			mStore.setPaid(false);
		}
		// setup runs the activity through create, start and resume, so anything it shows on
		// creation, such as the storage dialog, is already there.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every message the game has received so far, in order, as Object.Method(argument) strings.
	 */
	private List<String> unity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		return sent;
	}

	/**
	 * Expected messages for one purchase: the signature, then the JSON, then the final call; for
	 * example, strLast FinishedPurchase() gives three entries ending Managers.FinishedPurchase().
	 */
	private List<String> purchaseMessages(String[] owned, String strLast) {
		return Arrays.asList("Managers.RecievePurchaseSignature(" + owned[1] + ")",
				"Managers.RecievePurchaseoriginalJson(" + owned[0] + ")", "Managers." + strLast);
	}

	@Test
	public void startAsksForStorageInANonCancelableDialog() throws Exception {
		start(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage permission", shadowOf(dialog).getTitle().toString());
		// The dialog must not close on back; only its positive button leads on, to the permission
		// request with code 1000.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1000, shadowOf(mActivity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void permissionAnswerGrantedOrDenied() throws Exception {
		start(false);
		// Clears the start-up dialog so the check can show that a granted answer opens none.
		ShadowAlertDialog.reset();
		mActivity.onRequestPermissionsResult(1000, new String[1], new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(mActivity.IsObtainPermission());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A denial shows the permission_waring string, and confirming it finishes the activity.
		mActivity.onRequestPermissionsResult(1000, new String[1], new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(mActivity.IsObtainPermission());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(mActivity.getResources().getIdentifier("permission_waring", "string", "com.dornelor.dicecast")),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void checkUseSoftKeyFollowsTheMenuKey() throws Exception {
		start(false);
		// CheckUseSoftKey is the inverse of having a permanent menu key.
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		assertFalse(mActivity.CheckUseSoftKey());
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		assertTrue(mActivity.CheckUseSoftKey());
	}

	@Test
	public void persistentDataPathAndShare() throws Exception {
		start(false);
		String strFiles = Environment.getExternalStorageDirectory() + "/Android/data/com.dornelor.dicecast/files/";
		assertEquals(strFiles, mActivity.GetPersistentDataPath());

		// Sharing wraps an image/jpeg send of capture.jpeg from the files folder in a chooser
		// titled Share.
		mActivity.onShareContents();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(strFiles + "capture.jpeg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void clipboardTextOrEmpty() throws Exception {
		start(false);
		// An empty clipboard gives an empty string, not null.
		assertEquals("", mActivity.GetClipBoardString());
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("room", "ROOM-42"));
		assertEquals("ROOM-42", mActivity.GetClipBoardString());
	}

	@Test
	public void googleAdIdStaysTheSame() throws Exception {
		start(false);
		// The id comes from the AdvertisingIdClient stub, which stores it in preferences, so both
		// calls match.
		String strId = mActivity.GetGoogleAdId();
		assertFalse(strId.isEmpty());
		assertEquals(strId, mActivity.GetGoogleAdId());
	}

	@Test
	public void initializeInAppSendsTheOwnedPurchaseAndCachesPrices() throws Exception {
		start(true, "shop_ruby_4001");
		// No price is cached before InitializeInApp, and unknown SKUs give an empty string rather
		// than null.
		assertEquals("", mActivity.GetItemPrice("shop_ruby_4002"));
		mActivity.InitializeInApp("key", true);
		idle();
		String[] owned = mStore.getPurchases().get(0);
		// The one owned purchase reaches the game as signature, JSON, then CheckGooglePay with the
		// same JSON.
		assertEquals(purchaseMessages(owned, "CheckGooglePay(" + owned[0] + ")"), unity());
		assertEquals("$1.99", mActivity.GetItemPrice("shop_ruby_4002"));
		assertEquals("", mActivity.GetItemPrice("shop_ruby_9999"));
	}

	@Test
	public void initializeInAppGoesToLobbyWithoutStoreOrPurchases() throws Exception {
		start(false);
		// Without a store, initialization ends in GotoLobby, and buying shows the billing error
		// popup.
		mActivity.InitializeInApp("key", false);
		idle();
		assertEquals(Arrays.asList("Managers.GotoLobby()"), unity());
		assertEquals("", mActivity.GetItemPrice("shop_ruby_4001"));
		mActivity.InAppBuyItem("shop_ruby_4001");
		assertEquals("Managers.ShowBillingErrorPopup()", unity().get(1));

		// The log keeps earlier lines, so after restarting with an empty store, the new GotoLobby
		// is the third entry, index 2.
		start(true);
		mActivity.InitializeInApp("key", false);
		idle();
		assertEquals("Managers.GotoLobby()", unity().get(2));
	}

	@Test
	public void buyItemPaidReachesUnityUnpaidShowsError() throws Exception {
		start(true);
		mActivity.InitializeInApp("key", false);
		idle();
		ShadowLog.clear();

		mActivity.InAppBuyItem("shop_ruby_4002");
		Intent screen = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// A direct onActivityResult with request code 1 sends the game nothing. The same unpaid,
		// canceled answer delivered through receiveResult, with the code the activity used, brings
		// the error popup.
		mActivity.onActivityResult(1, Activity.RESULT_OK, mStore.answer(screen));
		assertTrue(unity().isEmpty());
		shadowOf(mActivity).receiveResult(screen, Activity.RESULT_OK, mStore.answer(screen));
		assertEquals(Arrays.asList("Managers.ShowBillingErrorPopup()"), unity());
		ShadowLog.clear();

		mStore.setPaid(true);
		mActivity.InAppBuyItem("shop_ruby_4002");
		screen = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		shadowOf(mActivity).receiveResult(screen, Activity.RESULT_OK, mStore.answer(screen));
		// get(0) is the new purchase because the earlier unpaid answers recorded nothing.
		String[] owned = mStore.getPurchases().get(0);
		assertTrue(owned[0].contains("\"productId\":\"shop_ruby_4002\""));
		assertEquals(purchaseMessages(owned, "FinishedPurchase()"), unity());
	}

	@Test
	public void consumeSendsTheNextPurchaseThenGoesToLobby() throws Exception {
		// Initialization sends the first owned purchase, and each Consume sends the next. Messages
		// 0 to 2 are the second purchase, so GotoLobby lands at index 3, and a third Consume with
		// nothing owned leaves the count at four.
		start(true, "shop_ruby_4001", "shop_ruby_4002");
		String[] second = mStore.getPurchases().get(1);
		mActivity.InitializeInApp("key", false);
		idle();
		ShadowLog.clear();

		mActivity.Consume();
		idle();
		assertEquals(purchaseMessages(second, "CheckGooglePay(" + second[0] + ")"), unity());
		mActivity.Consume();
		idle();
		assertEquals("Managers.GotoLobby()", unity().get(3));
		assertTrue(mStore.getPurchases().isEmpty());

		mActivity.Consume();
		idle();
		assertEquals(4, unity().size());
	}

	@Test
	public void destroyUnbindsTheStore() throws Exception {
		start(true);
		mActivity.InitializeInApp("key", false);
		idle();
		// One live connection after initialization, which destroying the activity must unbind.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		mController.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
