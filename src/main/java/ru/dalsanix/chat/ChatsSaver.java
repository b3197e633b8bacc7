/*
 * Reads a JSON response stored under a function name from the app's private SharedPreferences
 * file, which is named after the package.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final public class ChatsSaver {

	public static void saveFuncResponce(final Context context, final String func, final JSONObject obj) {
	}

	/**
	 * Returns null when func has no entry. A stored string that is not valid JSON throws
	 * JSONException to the caller.
	 */
	public static JSONObject getFuncResponce(final Context context, final String func) throws JSONException {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String json = settings.getString(func, null);
		return json != null ? new JSONObject(json) : null;
	}
}
