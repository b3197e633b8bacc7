/*
 * Carries one call's outcome: the function name, the callback, the JSON result and the error text.
 * Its setters return this for chaining, and InfoProvider.handleMessage reads the public fields
 * directly.
 */
package ru.dalsanix.api;

import org.json.JSONObject;

public class JSONResponce {
	public String funcName = null;
	public ResponceAvailableInterface callback;
	public JSONObject json = null;
	public String errorMessage = null;

	public JSONResponce setFuncName(final String func) {
		funcName = func;
		return this;
	}

	public JSONResponce setCallback(final ResponceAvailableInterface callback) {
		this.callback = callback;
		return this;
	}

	public JSONResponce setJson(final JSONObject json) {
		this.json = json;
		return this;
	}

	public JSONResponce setErrorMessage(final String error) {
		errorMessage = error;
		return this;
	}
}
