// Stand-in for the Unity engine's player: each message to a game object becomes one log line, tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String strObject, String strMethod, String strMessage) {
		Log.i("Unity", strObject + "." + strMethod + "(" + strMessage + ")");
	}
}
