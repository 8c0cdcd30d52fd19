// Stand-in for Google's advertising-ID client: each install gets one random UUID, kept in the app's SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	/**
	 * Never throws and needs no Google Play services, unlike the real client, which also refuses
	 * the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences prefs = context.getSharedPreferences("adid", Context.MODE_PRIVATE);
		if (!prefs.contains("id"))
			prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
		return new Info(prefs.getString("id", ""));
	}

	public static class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
