/*
 * Static helpers that make one JSON-RPC 2.0 call per invocation, either to a given URL or to the
 * rpc address that Url loads for a Context. The callMethod variants turn a null reply, or a reply
 * holding an "error" key, into a JSONException. The callMethodSafe variants catch every exception
 * and return an object whose "error" key holds the message. The Unsafe variants return the raw
 * reply, which may be null, and let JSONRPCException propagate.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridador.jsonrpclibrary.JSONRPCClient;
import com.pridador.jsonrpclibrary.JSONRPCException;
import com.pridador.jsonrpclibrary.JSONRPCParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.json.JsonFacade;

public final class Rpc {

    private static final int CONNECTION_TIMEOUT = 120000;
    private static final int SO_TIMEOUT = 120000; // noreply timeout

    public static @NonNull JSONObject callMethod(
            @NonNull String url,
            @NonNull String method,
            @Nullable JSONObject params) throws Exception {
        JSONRPCClient client = createJsonClient(url);
        JSONObject json = client.callJSONObject(method, params);
        // Example: a reply {"error":"denied"} throws JSONException("denied") instead of being
        // returned.
        return checkedResult(json);
    }

    public static @NonNull JSONObject callMethod(
            @NonNull String url,
            @NonNull String method,
            @Nullable Object... params) throws Exception {
        JSONRPCClient client = createJsonClient(url);
        JSONObject json = client.callJSONObject(method, params);
        return checkedResult(json);
    }

    public static @NonNull JSONObject callMethodSafe(
            @NonNull String url,
            @NonNull String method,
            @Nullable JSONObject params)  {
        JSONObject res;
        try {
            res = callMethod(url, method, params);
        }
        catch (Exception e) {
            // Callers of the Safe variants tell failure from success only by this "error" key;
            // e.getMessage() may be null for some exceptions.
            res = new JSONObject();
            JsonFacade.putValue(res, "error", e.getMessage());
        }
        return res;
    }

    public static @NonNull JSONObject callMethodSafe(
            @NonNull Context context,
            @NonNull String method,
            @Nullable Object... params)  {
        JSONObject res;
        try {
            // A new Url is built, and its config re-read, on every call, so a changed address
            // takes effect on the next request.
            res = callMethod(new Url(context).getRpc(), method, params);
        }
        catch (Exception e) {
            res = new JSONObject();
            JsonFacade.putValue(res, "error", e.getMessage());
        }
        return res;
    }

    public static @NonNull JSONObject callMethodSafe(
            @NonNull Context context,
            @NonNull String method,
            @Nullable JSONObject params)  {
        JSONObject res;
        try {
            res = callMethod(new Url(context).getRpc(), method, params);
        }
        catch (Exception e) {
            res = new JSONObject();
            JsonFacade.putValue(res, "error", e.getMessage());
        }
        return res;
    }

    public static @NonNull JSONObject callMethodSafe(
            @NonNull String url,
            @NonNull String method,
            @Nullable Object... params) throws Exception {
        JSONObject res;
        try {
            res = callMethod(url, method, params);
        }
        catch (Exception e) {
            res = new JSONObject();
            JsonFacade.putValue(res, "error", e.getMessage());
        }
        return res;
    }

    public static @Nullable JSONObject callMethodUnsafe(
            @NonNull String url,
            @NonNull String method,
            @Nullable Object... params) throws JSONRPCException {
        JSONRPCClient client = createJsonClient(url);
        // No error check here: a reply carrying an "error" key is returned unchanged.
        return client.callJSONObject(method, params);
    }

    public static @Nullable JSONArray callArrayMethodUnsafe(
            @NonNull String url,
            @NonNull String method,
            @Nullable Object... params) throws JSONRPCException {
        JSONRPCClient client = createJsonClient(url);
        // Asks the client for the result as a JSON array rather than an object.
        return client.callJSONArray(method, params);
    }

    public static @Nullable JSONObject callJSONMethodUnsafe(
            @NonNull String url,
            @NonNull String method,
            @Nullable JSONObject params) throws JSONRPCException {
        JSONRPCClient client = createJsonClient(url);
        return client.callJSONObject(method, params);
    }

    public static @Nullable JSONArray callArrayMethodUnsafe(
            @NonNull Context context,
            @NonNull String method,
            @Nullable Object... params) throws JSONRPCException {
        return callArrayMethodUnsafe(
                new Url(context).getRpc(), method, params);
    }

    public static @Nullable JSONObject callMethodUnsafe(
            @NonNull Context context,
            @NonNull String method,
            @Nullable Object... params) throws JSONRPCException {
        return callMethodUnsafe(
                new Url(context).getRpc(), method, params);
    }

    /**
     * A fresh client per call, so no connection state or settings are shared between calls.
     */
    private static @NonNull JSONRPCClient createJsonClient(@NonNull String url){
        JSONRPCClient client =
                JSONRPCClient.create(url, JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(CONNECTION_TIMEOUT);
        client.setSoTimeout(SO_TIMEOUT);
        return client;
    }

    /**
     * Passes through any non-null reply without an "error" key; a null reply gets the generic
     * message "RPC error".
     */
    private static @NonNull JSONObject checkedResult(@Nullable JSONObject json) throws Exception {
        if (json == null)
            throw new JSONException("RPC error");
        if (json.has("error"))
            throw new JSONException(json.getString("error"));
        return json;
    }

}
