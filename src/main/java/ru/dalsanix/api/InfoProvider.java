/*
 * Sends remote calls through RpcRequester, caches their JSON results and turns cached JSON into
 * app objects. handleMessage takes a JSONResponce from each message, writes its json to
 * Preferences under the function name, and only then calls the callback, so the write always comes
 * before notification. getDrivers parses the entry stored under "getDrivers". The option getters
 * each parse their own section of one shared parameters string, stored under a string resource
 * key.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public class InfoProvider extends Handler {
	private Context m_context = null;
	private Preferences m_preferences;

	/**
	 * Binding to the main looper makes handleMessage run on the UI thread, whatever thread posts
	 * to it. The constructor is protected, so instances come only from subclasses or this package.
	 */
	protected InfoProvider(final Context context, final Preferences preferences) {
		super(Looper.getMainLooper());
		this.m_context = context;
		this.m_preferences = preferences;
	}

	public Preferences getPreferences() {
		return m_preferences;
	}

	/**
	 * True only when media is mounted read-only. A writable mount gives false here and true from
	 * isExternalStorageAvailable.
	 */
	public static boolean isExternalStorageReadOnly() {
		final String extStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
	}

	public static boolean isExternalStorageAvailable() {
		final String extStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorageState);
	}

	/**
	 * Each post variant passes the context, the callback and this handler to RpcRequester. They
	 * differ only in which RpcRequester method they call and in the type of params.
	 */
	public void PostAsync(final ResponceAvailableInterface callback, final String funcName,
			final Object... params) {
		RpcRequester.PostAsync(m_context, callback, this, funcName, params);
	}

	public void PostAsyncJSON(final ResponceAvailableInterface callback, final String funcName,
			final JSONObject params) {
		RpcRequester.PostAsyncJSON(m_context, callback, this, funcName, params);
	}

	public void PostAsyncArray(final ResponceAvailableInterface callback, final String funcName,
			final Object... params) {
		RpcRequester.PostAsyncArray(m_context, callback, this, funcName, params);
	}

	@Override
	public void handleMessage(final Message msg) {
		// The cast is unchecked: a message whose obj is not a JSONResponce throws
		// ClassCastException here.
		final JSONResponce obj = (JSONResponce) msg.obj;

		// Only responses that have json are cached. A null json leaves the earlier cached value in
		// place, while the callback below still gets the error message.
		if (obj.json != null) {
			m_preferences.write(obj.funcName, obj.json);
		}

		if (obj.callback != null) {
			obj.callback.responceAvailable(obj.json, obj.errorMessage);
		}
	}

	/**
	 * Get list of all drivers on line
	 */
	public ArrayList<OwnerInfo> getDrivers() {
		// One try covers the whole loop, so a missing or mistyped field in any driver stops
		// parsing. With three drivers where the second lacks "car", the list holds only the first.
		final ArrayList<OwnerInfo> drivers = new ArrayList<OwnerInfo>();

		try {
			// The key matches the funcName that handleMessage caches under. If the empty default
			// object comes back, it has no "drivers" key, so getJSONArray throws and the list
			// stays empty.
			final JSONObject obj = this.getPreferences().read("getDrivers", new JSONObject());
			final JSONArray jdrivers = obj.getJSONArray("drivers");

			for (int i = 0; i < jdrivers.length(); i++) {
				final JSONObject jdriver = jdrivers.getJSONObject(i);
				final OwnerInfo info = new OwnerInfo();
				info.setUserId(jdriver.getInt("userId"));
				info.setHasPhoto(jdriver.getBoolean("hasPhoto"));
				info.setDirection(jdriver.getString("direction"));
				final PlaceInfo place = new PlaceInfo();
				// Coordinates go both on the PlaceInfo and on the OwnerInfo itself; "toCity" goes
				// only to the place.
				place.setLat(jdriver.getDouble("lat"));
				place.setLon(jdriver.getDouble("lon"));
				place.setCity(jdriver.getString("toCity"));
				info.setLat(jdriver.getDouble("lat"));
				info.setLon(jdriver.getDouble("lon"));
				info.setPlace(place);

				ArrayList<String> phones = null;
				// getJSONArray throws rather than returning null when "phones" is missing, so a
				// driver without it ends parsing as described above.
				final JSONArray jphones = jdriver.getJSONArray("phones");
				if (jphones != null) {
					phones = new ArrayList<String>();
					for (int j = 0; j < jphones.length(); j++) {
						phones.add(jphones.getString(j));
					}
				}
				info.setPhones(phones);

				ArrayList<String> dispPhones = null;
				final JSONArray jdispPhones = jdriver.getJSONArray("dispPhones");
				if (jdispPhones != null) {
					dispPhones = new ArrayList<String>();
					for (int j = 0; j < jdispPhones.length(); j++) {
						dispPhones.add(jdispPhones.getString(j));
					}
				}
				info.setDispPhones(dispPhones);

				info.setCompanyIcon(jdriver.getString("companyIcon"));
				info.setStatus(jdriver.getString("status"));
				info.setName(jdriver.getString("name"));
				info.setId(jdriver.getInt("id"));

				// Some JSON names differ from their setters: "awningType" feeds setAwning and
				// "pallets" feeds setPalletes.
				final JSONObject jcar = jdriver.getJSONObject("car");
				final Car car = new Car();
				car.setAwning(jcar.getString("awningType"));
				car.setTonnage(jcar.getDouble("tonnage"));
				car.setKoniki(jcar.getBoolean("koniki"));
				car.setPalletes(jcar.getInt("pallets"));
				car.setSize(jcar.getString("size"));
				car.setLoadType(jcar.getString("loadType"));
				car.setTir(jcar.getBoolean("tir"));
				car.setCapacity(jcar.getInt("capacity"));
				car.setAdr(jcar.getBoolean("adr"));

				info.setCar(car);

				drivers.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return drivers;
	}

	/**
	 * Get all possible statuses for owner
	 */
	public ArrayList<Description> getStatuses() {
		final ArrayList<Description> res = new ArrayList<Description>();

		// Every option getter reads this same string. An empty string, which is also the default
		// passed here, gives an empty list without parsing.
		final String jsonString = getPreferences().read(R.string.string_app_get_params_values, "");
		if (!jsonString.isEmpty()) {
			try {
				// Expects a "status" member holding an "items" array of objects with "slug" and
				// "text". Any missing piece throws and is logged, and items added before the
				// failure are kept.
				final JSONArray statuses = (new JSONObject(jsonString)).getJSONObject("status")
						.getJSONArray("items");
				for (int i = 0; i < statuses.length(); i++) {
					final JSONObject o = statuses.getJSONObject(i);
					// The category label is fixed to "status" and the short text is null, which
					// the Description constructor stores as "".
					res.add(new Description("status", o.getString("slug"), o.getString("text"), null));
				}
			} catch (final JSONException exception) {
				exception.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Get all directions
	 */
	public ArrayList<Description> getDirections() {
		final ArrayList<Description> res = new ArrayList<Description>();

		final String jsonString = getPreferences().read(R.string.string_app_get_params_values, "");
		if (!jsonString.isEmpty()) {
			try {
				final JSONArray directions = (new JSONObject(jsonString)).getJSONObject("direction")
						.getJSONArray("items");
				for (int i = 0; i < directions.length(); i++) {
					final JSONObject o = directions.getJSONObject(i);
					res.add(new Description("direction", o.getString("slug"), o.getString("text"), null));
				}
			} catch (final JSONException exception) {
				exception.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Get all awnings
	 */
	public ArrayList<Description> getAwnings() {
		final ArrayList<Description> res = new ArrayList<Description>();

		final String jsonString = getPreferences().read(R.string.string_app_get_params_values, "");
		if (!jsonString.isEmpty()) {
			try {
				final JSONArray awnings = (new JSONObject(jsonString)).getJSONObject("awning")
						.getJSONArray("items");
				for (int i = 0; i < awnings.length(); i++) {
					final JSONObject o = awnings.getJSONObject(i);
					// Awnings are the only category that reads "short", so an awning item without
					// it stops parsing, while other categories ignore that field.
					res.add(new Description("awning", o.getString("slug"), o.getString("text"), o
							.getString("short")));
				}
			} catch (final JSONException exception) {
				exception.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Get all tonnages
	 */
	public ArrayList<Description> getTonnages() {
		final ArrayList<Description> res = new ArrayList<Description>();

		final String jsonString = getPreferences().read(R.string.string_app_get_params_values, "");
		if (!jsonString.isEmpty()) {
			try {
				final JSONArray tonnages = (new JSONObject(jsonString)).getJSONObject("tonnage")
						.getJSONArray("items");
				for (int i = 0; i < tonnages.length(); i++) {
					final JSONObject o = tonnages.getJSONObject(i);
					// Same shape as getStatuses, reading the "tonnage" section.
					res.add(new Description("tonnage", o.getString("slug"), o.getString("text"), null));
				}
			} catch (final JSONException exception) {
				exception.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Get all load types
	 */
	public ArrayList<Description> getLoadTypes() {
		final ArrayList<Description> res = new ArrayList<Description>();

		final String jsonString = getPreferences().read(R.string.string_app_get_params_values, "");
		if (!jsonString.isEmpty()) {
			try {
				final JSONArray loadTypes = (new JSONObject(jsonString)).getJSONObject("loadType")
						.getJSONArray("items");
				for (int i = 0; i < loadTypes.length(); i++) {
					final JSONObject o = loadTypes.getJSONObject(i);
					// Same shape as getStatuses, reading the "loadType" section.
					res.add(new Description("loadType", o.getString("slug"), o.getString("text"), null));
				}
			} catch (final JSONException exception) {
				exception.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Uses the same field mapping as the loop in getDrivers but repeats it, so a field change must
	 * be made in both places. It catches any Exception, not just JSONException.
	 */
	public OwnerInfo parseDriver(final JSONObject object) {
		OwnerInfo info = null;
		try {
			info = new OwnerInfo();
			info.setUserId(object.getInt("userId"));
			info.setHasPhoto(object.getBoolean("hasPhoto"));
			info.setDirection(object.getString("direction"));
			final PlaceInfo place = new PlaceInfo();
			place.setLat(object.getDouble("lat"));
			place.setLon(object.getDouble("lon"));
			place.setCity(object.getString("toCity"));
			info.setLat(object.getDouble("lat"));
			info.setLon(object.getDouble("lon"));
			info.setPlace(place);

			ArrayList<String> phones = null;
			final JSONArray jphones = object.getJSONArray("phones");
			if (jphones != null) {
				phones = new ArrayList<String>();
				for (int j = 0; j < jphones.length(); j++) {
					phones.add(jphones.getString(j));
				}
			}
			info.setPhones(phones);

			ArrayList<String> dispPhones = null;
			final JSONArray jdispPhones = object.getJSONArray("dispPhones");
			if (jdispPhones != null) {
				dispPhones = new ArrayList<String>();
				for (int j = 0; j < jdispPhones.length(); j++) {
					dispPhones.add(jdispPhones.getString(j));
				}
			}
			info.setDispPhones(dispPhones);

			info.setCompanyIcon(object.getString("companyIcon"));
			info.setStatus(object.getString("status"));
			info.setName(object.getString("name"));
			info.setId(object.getInt("id"));

			final JSONObject jcar = object.getJSONObject("car");
			final Car car = new Car();
			car.setAwning(jcar.getString("awningType"));
			car.setTonnage(jcar.getDouble("tonnage"));
			car.setKoniki(jcar.getBoolean("koniki"));
			car.setPalletes(jcar.getInt("pallets"));
			car.setSize(jcar.getString("size"));
			car.setLoadType(jcar.getString("loadType"));
			car.setTir(jcar.getBoolean("tir"));
			car.setCapacity(jcar.getInt("capacity"));
			car.setAdr(jcar.getBoolean("adr"));

			info.setCar(car);
		} catch (final Exception ex) {
			ex.printStackTrace();
			// Drops the partly filled object, so callers get either a complete OwnerInfo or null.
			info = null;
		}

		return info;

	}
}
