/*
 * Bridges a Unity game to Android services: in-app billing through IabHelper, a runtime storage
 * permission prompt, clipboard reading, image sharing and the advertising ID. The public methods
 * are entry points, and results go back to a Unity object named "Managers" through
 * UnityPlayer.UnitySendMessage. Billing state lives in mHelper, mPurchaseList and mPriceMap.
 * InitializeInApp must run before the other billing calls do anything. Its setup callback loads
 * owned purchases and prices. Each owned or newly bought purchase then waits at the head of
 * mPurchaseList until Consume removes it and the next one is reported.
 */
package com.dornelor.dicecast;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dornelor.google.IabException;
import com.dornelor.google.IabHelper;
import com.dornelor.google.IabResult;
import com.dornelor.google.Inventory;
import com.dornelor.google.Purchase;
import com.dornelor.google.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class MainActivity extends  UnityPlayerActivity {
	/**
	 * Passed with FREE_GAME to the IabHelper constructor in InitializeInApp.
	 */
	public static final String GAMEID = "1240";
	
	public final String FREE_GAME = "0";
	public final String CHARGE_GAME = "1";
	
	private ClipboardManager mClipboardManager;

	/**
	 * Queue of purchases not yet consumed. Index 0 is the one reported to Unity and the one
	 * Consume consumes; the inventory listener and the purchase listener both append to it.
	 */
	private List<Purchase> mPurchaseList;	
	/**
	 * SKU to price string as returned by SkuDetails.getPrice, filled by QueryItemPrice and read by
	 * GetItemPrice.
	 */
	private Map<String, String> mPriceMap;
	/**
	 * SKUs whose details QueryItemPrice requests; a SKU missing here never gets a price in
	 * mPriceMap.
	 */
	private List<String> mItemList;
	
	/**
	 * Null until InitializeInApp, and set back to null when setup fails or the activity is
	 * destroyed; the billing methods and listeners test it before use.
	 */
	private IabHelper mHelper = null;

	/**
	 * Starts true, so IsObtainPermission reports true below Android M, when the permission is
	 * already granted, and until a permission result containing a denial arrives.
	 */
	private boolean mObtainPermission = true;
	/**
	 * Request code for the storage permission request; onRequestPermissionsResult shows its exit
	 * dialog only for a result carrying this code.
	 */
	private int 	m_nPermissionMaxRequestCode = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);		
		
		// android.content.ClipboardManager needs API 11; on older devices the field stays null and
		// GetClipBoardString returns "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mClipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		requestRuntimePermission();

		mPurchaseList = new ArrayList<Purchase>();
		mPriceMap = new HashMap<String, String>();
		mItemList = new ArrayList<String>();
		mItemList.add("shop_ruby_4001");
		mItemList.add("shop_ruby_4002");
		mItemList.add("shop_ruby_4003");
		mItemList.add("shop_ruby_4004");		
		mItemList.add("shop_ruby_4005");
		mItemList.add("shop_ruby_4006");
		mItemList.add("shop_ruby_6005");
		mItemList.add("shop_ruby_6006");
		mItemList.add("shop_package_6007");
		mItemList.add("shop_ruby_1101");
		mItemList.add("shop_ruby_1102");
		mItemList.add("shop_ruby_1103");
		mItemList.add("shop_ruby_1104");
		
	}

	// True when the device has neither a permanent menu key nor a hardware back key
	public boolean CheckUseSoftKey(){

		boolean hasMenu = true;

		boolean hasBackKey = false;

		ViewConfiguration config = ViewConfiguration.get(this.getApplicationContext());
		hasMenu = config.hasPermanentMenuKey();

		hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if(!hasMenu && !hasBackKey)
			return true;
		else
			return false;
	}

	/**
	 * Creates the helper and starts its asynchronous setup. On success it starts an asynchronous
	 * owned-items query, whose result reaches mGotInventoryListener, and loads prices. On failure
	 * it drops the helper, so later InAppBuyItem calls show the billing error popup, and sends
	 * GotoLobby to Unity.
	 */
	public void InitializeInApp(String strPublicKey, boolean bDebug)
	{
		mHelper = new IabHelper(this, GAMEID, FREE_GAME);
		mHelper.enableDebugLogging(bDebug, "IAB");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
					QueryItemPrice();
				}
				else {
					mHelper = null;
					Log.d(LOG_TAG, "Billing Server connect fail");
					UnityPlayer.UnitySendMessage("Managers", "GotoLobby", "");
				}
			}
		});		
	}
	
	/**
	 * Returns "" for a SKU whose price has not been stored yet, for example before QueryItemPrice
	 * has finished or for a SKU outside mItemList.
	 */
	public String GetItemPrice(String strItemID)
	{
		String strPrice = "";

		if(mPriceMap.containsKey(strItemID))
			strPrice = mPriceMap.get(strItemID);

		return strPrice;
	}

	public void QueryItemPrice() 
	{
		// Does nothing before a successful InitializeInApp setup.
		if(mHelper == null) return;

		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{ 
					// queryInventory runs synchronously here, inside the Runnable posted to the UI
					// thread, and requests SKU details for every entry in mItemList.
					Inventory inven = mHelper.queryInventory(true, mItemList);

					if(inven == null) return;

					for(String strSku : mItemList) {
						SkuDetails sku = inven.getSkuDetails(strSku);
						if(sku != null){
							String strPrice = sku.getPrice();
							// The first price stored for a SKU is kept. If QueryItemPrice runs
							// twice, shop_ruby_4001 keeps the price from the first run.
							if(mPriceMap.containsKey(strSku) == false)
								mPriceMap.put(strSku, strPrice);
						}
					}
				}
				catch (IabException e) {
					Log.d(LOG_TAG, "GetItemPrice Error");
				}
			}
		});
	}

	/**
	 * Without a helper, Unity gets ShowBillingErrorPopup at once. Otherwise the purchase flow
	 * starts with RC_REQUEST, and its result travels through onActivityResult and
	 * handleActivityResult to mPurchaseFinishedListener.
	 */
	public void InAppBuyItem(final String strItemId)
	{
		if(mHelper == null) {
			UnityPlayer.UnitySendMessage("Managers", "ShowBillingErrorPopup", "");
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty developer payload is sent; verifyDeveloperPayload does not compare it
				// with anything.
				String payload= "";
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, strItemId, RC_REQUEST,
						mPurchaseFinishedListener, payload);
				Log.d(LOG_TAG, "InAppBuyItem_U " + strItemId);
			}
		});
	}

	/**
	 * Consumes only the head of mPurchaseList, so Unity needs one call per pending purchase.
	 * mConsumeFinishedListener removes that head and reports the next purchase. With an empty list
	 * the call only logs.
	 */
	public void Consume() {
		runOnUiThread(new Runnable() {
			@Override
			public void run(){
				if(mPurchaseList.size() > 0)
				{
					Purchase purchase = mPurchaseList.get(0);
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					Log.d(LOG_TAG, "Consuming");
				}
				else
				{
					Log.d(LOG_TAG, "mPurchaseList size zero");
				}
			}
		});
	}
	
	static final String LOG_TAG = "Billng";

	// ======= RC_REQUEST needs a private value not conflict with other value
	static final int RC_REQUEST = 10001;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			// A failed query, or one finishing after the helper was cleared, sends nothing to
			// Unity.
			if(mHelper == null || result.isFailure()) return;		
			
			List<String> inappList = inventory.getAllOwnedSkus();

			for(String inappSku : inappList)
			{
				Purchase purchase = inventory.getPurchase(inappSku);
				// Owned purchases are appended after any purchases already queued.
				mPurchaseList.add(purchase);
			}
			
			// Successful query
			Log.d(LOG_TAG, "Query inventory was successful.");
			
			// With nothing owned Unity goes to the lobby. Otherwise the head purchase's signature
			// and JSON are sent before CheckGooglePay, which receives the same JSON.
			if(mPurchaseList.size() <= 0) {
				Log.d(LOG_TAG, "inventory is Size Zero");
				UnityPlayer.UnitySendMessage("Managers", "GotoLobby", "");
			}
			else {
				Purchase purchase = mPurchaseList.get(0);				
				UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseSignature", purchase.getSignature());
				UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseoriginalJson", purchase.getOriginalJson());
				UnityPlayer.UnitySendMessage("Managers", "CheckGooglePay", purchase.getOriginalJson());
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A missing helper, a failed result or a null purchase each end in
			// ShowBillingErrorPopup.
			if(mHelper == null)
			{
				Log.d(LOG_TAG,"purchase Fail(mHelper == null)\n");
				UnityPlayer.UnitySendMessage("Managers", "ShowBillingErrorPopup", "");
			}
			else if (result.isFailure())
			{	
				Log.d(LOG_TAG,"purchase Fail(result.isFailure())\n");
				UnityPlayer.UnitySendMessage("Managers", "ShowBillingErrorPopup", "");				
			}
			else
			{				
				Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
				if (purchase != null) 
				{
					// A false result is only logged; the purchase is still queued and reported
					// below.
					if(verifyDeveloperPayload(purchase) == false)
					{
						Log.d(LOG_TAG, "Error purchasing. Authenticity verification failed.");
					}
					
					Log.d(LOG_TAG, "ItemType : " + purchase.getItemType());
	    			Log.d(LOG_TAG, "OrderID : " + purchase.getOrderId());
	    			Log.d(LOG_TAG, "PackageName : " + purchase.getPackageName());
	    			Log.d(LOG_TAG, "SKu : " + purchase.getSku());
	    			Log.d(LOG_TAG, "DeveloperPayload : " + purchase.getDeveloperPayload());
	    			Log.d(LOG_TAG, "Token : " + purchase.getToken());
	    			Log.d(LOG_TAG, "Json : " + purchase.getOriginalJson());
	    			Log.d(LOG_TAG, "Signature : " + purchase.getSignature());
	    			
					// Queued so that a later Consume can consume it. FinishedPurchase is sent
					// after the signature and JSON so those arrive first.
					mPurchaseList.add(purchase);
					UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseSignature", purchase.getSignature());
					UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseoriginalJson", purchase.getOriginalJson());
					UnityPlayer.UnitySendMessage("Managers", "FinishedPurchase", "");
				}
				else
				{
					Log.d(LOG_TAG,"purchase Fail!!!!\n");
					UnityPlayer.UnitySendMessage("Managers", "ShowBillingErrorPopup", "");
				}
			} 
				
		}
	};

	boolean verifyDeveloperPayload(Purchase p)
	{
		p.getDeveloperPayload();
		return true;
	}


	protected void SendConsumeResult(Purchase purchase, IabResult result) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("Result", result.getResponse());

			if (purchase != null) {
				jsonObj.put("OrderId", purchase.getOrderId());
				jsonObj.put("Sku", purchase.getSku());
				jsonObj.put("purchaseData", purchase.getOriginalJson());
				jsonObj.put("signature", purchase.getSignature());
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		// The helper is disposed and cleared, so listeners firing afterwards take their mHelper ==
		// null branches.
		super.onDestroy();

		Log.d(LOG_TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	// Listener that's called when we finish consume one item.
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// The head is removed whatever the result, matching Consume, which always consumes
			// index 0.
			mPurchaseList.remove(0);

			// Hand the next pending purchase to Unity, or go to the lobby when none remain
			if(mPurchaseList.size() <= 0)
				UnityPlayer.UnitySendMessage("Managers", "GotoLobby", "");
			else
			{
				// Sends the next purchase the same three messages the inventory listener sends, so
				// each remaining purchase is reported in turn until the queue empties and
				// GotoLobby is sent.
				Purchase RemainPurchase = mPurchaseList.get(0);
				UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseSignature", RemainPurchase.getSignature());
				UnityPlayer.UnitySendMessage("Managers", "RecievePurchaseoriginalJson", RemainPurchase.getOriginalJson());
				UnityPlayer.UnitySendMessage("Managers", "CheckGooglePay", RemainPurchase.getOriginalJson());
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{   
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
		if (requestCode == RC_REQUEST)
		{
			// Only RC_REQUEST results reach the helper; super receives them only when the helper
			// does not handle them, and other request codes are not forwarded at all.
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) 
			{
				Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Builds an absolute path under the external storage root that ends with a slash, e.g. the
	 * storage root followed by /Android/data/com.dornelor.dicecast/files/.
	 */
	public String GetPersistentDataPath() 
	{
	        final String OBB_PATH = "/Android/data/com.dornelor.dicecast/files/" ;
	        return Environment.getExternalStorageDirectory().toString() + OBB_PATH;
	}
 
	public void onShareContents()
	{
		final String OBB_PATH = "/Android/data/com.dornelor.dicecast/files/capture.jpeg" ;
        String  strPath =  Environment.getExternalStorageDirectory().toString() + OBB_PATH;
        Uri uri = Uri.fromFile(new File(strPath));
        Intent shareintent = new Intent(android.content.Intent.ACTION_SEND);
        shareintent.setType("image/jpeg");
        shareintent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareintent, "Share"));
	}
	
	/**
	 * Below Android M, or when write access is already granted, nothing happens. Otherwise an
	 * explanation dialog is shown, and its OK button sends the real request with
	 * m_nPermissionMaxRequestCode.
	 */
	public void requestRuntimePermission()
	{		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		int nResult = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (nResult != PackageManager.PERMISSION_GRANTED) 
		{
			// getIdentifier returns 0 for a missing resource name, and getString(0) then throws
			// Resources.NotFoundException.
			String strPermissionContent = getString(getResources().getIdentifier("permission_content","string","com.dornelor.dicecast"));
			String strPermissionTitle = getString(getResources().getIdentifier("permission_title","string","com.dornelor.dicecast"));
			
			TextView txtView = new TextView(this);
			txtView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        txtView.setText(strPermissionContent);
	        txtView.setPadding(80,20,20,20);
	        
	        LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        layout.addView(txtView);
	        
	        // Wrapping the text in a ScrollView lets a long explanation scroll inside the dialog.
	        final ScrollView scroll = new ScrollView(this);
	        
	        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        scroll.addView(layout);

	        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
	        // Not cancelable, so the dialog closes only through OK, and that always leads to the
	        // permission request.
	        permissionAlert.setCancelable(false);
	        permissionAlert.setTitle(strPermissionTitle);
	        permissionAlert.setView(scroll);

	        permissionAlert.setPositiveButton("OK",
	                new DialogInterface.OnClickListener() {
	                	@Override
	                  	public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        String []strPermission = new String[1];
							strPermission[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	                        requestPermissions(strPermission, m_nPermissionMaxRequestCode);
	                  	}});
	        	        
	        permissionAlert.show();
		}	
		
	} 
	
	public boolean IsObtainPermission() {
		return mObtainPermission;
	}

	/**
	 * Codes 1000 and 1001 recompute mObtainPermission. Any denied entry makes it false; for
	 * example, [GRANTED, DENIED] gives false. An empty grantResults array leaves it true. Other
	 * request codes change nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);

		switch (requestCode) {
			case 1000: // WRITE_EXTERNAL_STORAGE 권한요청에 대한 응답
			case 1001:
				mObtainPermission = true;

				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						mObtainPermission = false;
						break;
					}
				}

				// Only the code used by requestRuntimePermission (1000) shows the exit dialog; a
				// 1001 result just updates the flag.
				if (m_nPermissionMaxRequestCode == requestCode) {
					if (!mObtainPermission) {
						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The app is sent to the back, the activity finished and
										// the process killed, so the app ends when storage access
										// is refused.
										moveTaskToBack(true);
										finish();
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								});

						String strMessage = getString(getResources().getIdentifier("permission_waring", "string", "com.dornelor.dicecast"));
						alert.setMessage(strMessage);

						alert.show();
					}
				}
		}
	}

	/**
	 * Returns the text of the first clip item. It returns "" when there is no clipboard manager or
	 * clip, or when any exception is caught.
	 */
	public  String GetClipBoardString() {

		String strResult = "";

		try {
			if(mClipboardManager != null) {
				ClipData data = mClipboardManager.getPrimaryClip();

				if(data != null) {

					ClipData.Item item = data.getItemAt(0);

					if(item != null)
						strResult = item.getText().toString();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main thread.
	 * Every caught failure yields "" instead of an ID.
	 */
	public String GetGoogleAdId() {

		AdvertisingIdClient.Info adInfo = null;

		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		} catch (IOException e) {

			// Unrecoverable error connecting to Google Play services (e.g.,
			// the old version of the service doesn't support getting AdvertisingId).
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {

			// Google Play services is not available entirely.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}

		return  (adInfo == null) ? "" : adInfo.getId();
	}
}
