// Stand-in for the store's in-app billing service: the binder that the store hands a bound client.
// Its caller fills the catalogue (SKU -> price); it answers unpaid until its caller sets it paid.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Binder;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Binder {
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String SIGNATURE = "INAPP_DATA_SIGNATURE";

	private final Map<String, String> mCatalogue;
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();
	private final KeyPair mKeyPair;
	private boolean mPaid = false;

	public InAppBillingService(Map<String, String> catalogue) throws GeneralSecurityException {
		mCatalogue = catalogue;
		mKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void setPaid(boolean bPaid) {
		mPaid = bPaid;
	}

	public String getPrice(String sku) {
		return mCatalogue.get(sku);
	}

	// Owned purchases, each {purchase JSON, signature}
	public List<String[]> getPurchases() {
		return new ArrayList<>(mOwned.values());
	}

	// The intent of the store's purchase screen
	public Intent getBuyIntent(String packageName, String sku, String payload) {
		return new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("productId", sku).putExtra("developerPayload", payload);
	}

	// What the purchase screen hands back: a signed purchase once paid, else USER_CANCELED (1)
	public Intent answer(Intent buyIntent) throws Exception {
		String sku = buyIntent.getStringExtra("productId");
		if (!mPaid || !mCatalogue.containsKey(sku))
			return new Intent().putExtra(RESPONSE_CODE, 1);

		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
				.put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeyPair.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		mOwned.put(token, new String[] { json, signature });
		return new Intent().putExtra(RESPONSE_CODE, 0).putExtra(PURCHASE_DATA, json).putExtra(SIGNATURE, signature);
	}

	// 0 when consumed, ITEM_NOT_OWNED (8) for an unknown token
	public int consumePurchase(String token) {
		return mOwned.remove(token) == null ? 8 : 0;
	}
}
