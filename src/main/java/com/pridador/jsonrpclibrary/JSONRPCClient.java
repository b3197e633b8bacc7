/*
 * Sends JSON-RPC calls as HTTP POST requests and unwraps the replies. Each public call method
 * builds "params", either an object for named params or an array for positional ones. call() then
 * builds the request with an id from a counter shared by all clients, and post() sends it over a
 * new connection and returns the body text. call() turns an "error" member into a JSONRPCException
 * or returns the result, with JSON null becoming Java null. Each caller then narrows that result
 * to the type it asked for.
 */
package com.pridador.jsonrpclibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON-RPC client over HTTP POST. Calls return the reply's "result"; an "error" member, a transport
 * failure or an unreadable reply throw JSONRPCException.
 */
public class JSONRPCClient {

    /**
     * Shared by every client in the process. It is read and advanced only through the synchronized
     * nextId(), so concurrent calls get different ids.
     */
    private static int sNextId = 1;

    private final String mUrl;
    private final JSONRPCParams.Versions mVersion;
    /**
     * Both timeouts are in milliseconds (15000 is 15 seconds). post() reads them on each call, so
     * a setter takes effect from the next call.
     */
    private int mConnectionTimeout = 15000;
    private int mSoTimeout = 15000;

    private JSONRPCClient(String url, JSONRPCParams.Versions version) {
        mUrl = url;
        mVersion = version;
    }

    public static JSONRPCClient create(String url, JSONRPCParams.Versions version) {
        return new JSONRPCClient(url, version);
    }

    public void setConnectionTimeout(int milliseconds) {
        mConnectionTimeout = milliseconds;
    }

    public void setSoTimeout(int milliseconds) {
        mSoTimeout = milliseconds;
    }

    /** Named params: the object is sent as "params" as it is. */
    public JSONObject callJSONObject(String method, JSONObject params) throws JSONRPCException {
        // A null params object is sent as an empty object {}; the member is never left out.
        return asObject(call(method, params == null ? new JSONObject() : params));
    }

    /** Positional params: sent as a "params" array. */
    public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
        // For example, callJSONObject("checkVersion", "1.1.0", "android") sends
        // "params":["1.1.0","android"]. A single JSONObject argument picks the named overload
        // instead, because it is more specific.
        return asObject(call(method, toArray(params)));
    }

    public JSONArray callJSONArray(String method, Object... params) throws JSONRPCException {
        Object result = call(method, toArray(params));
        if (result instanceof JSONArray)
            return (JSONArray) result;
        // call() has already turned a JSON null result into Java null, so that case is returned
        // instead of failing the type check.
        if (result == null)
            return null;
        throw new JSONRPCException("Cannot convert result to JSONArray");
    }

    private static JSONObject asObject(Object result) throws JSONRPCException {
        if (result instanceof JSONObject)
            return (JSONObject) result;
        if (result == null)
            return null;
        throw new JSONRPCException("Cannot convert result to JSONObject");
    }

    /**
     * Java nulls become JSONObject.NULL, so they are sent as JSON null at their position instead
     * of being dropped. A null varargs array gives an empty params array.
     */
    private static JSONArray toArray(Object[] params) {
        JSONArray array = new JSONArray();
        if (params != null) {
            for (Object param : params)
                array.put(param == null ? JSONObject.NULL : param);
        }
        return array;
    }

    private static synchronized int nextId() {
        return sNextId++;
    }

    /** Returns the "result" member, null for a JSON null result. */
    private Object call(String method, Object params) throws JSONRPCException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject();
            // The "jsonrpc" member is added only for version 2; other versions send just id,
            // method and params.
            if (mVersion == JSONRPCParams.Versions.VERSION_2)
                request.put("jsonrpc", "2.0");
            request.put("id", nextId());
            request.put("method", method);
            request.put("params", params);
            reply = new JSONObject(post(request.toString()));
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        } catch (Exception e) {
            throw new JSONRPCException("IO error: " + e.getMessage(), e);
        }
        Object error = reply.opt("error");
        // An "error" member that is present but set to JSON null counts as no error.
        if (error != null && error != JSONObject.NULL) {
            // For an error object, its "message" member is used, or the whole object as text if
            // there is none. Any other error value is used in its string form.
            String message = error instanceof JSONObject
                    ? ((JSONObject) error).optString("message", error.toString())
                    : error.toString();
            throw new JSONRPCException(message);
        }
        Object result = reply.opt("result");
        // opt() gives null for a missing result too, so to callers an absent result and a null
        // result look the same.
        return result == JSONObject.NULL ? null : result;
    }

    private String post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mSoTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // For 4xx and 5xx statuses the body is read from the error stream. A server that
            // reports a JSON-RPC error with an HTTP error status is still parsed.
            InputStream in = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream() can return null when the error reply has no body; the status code
            // then becomes the exception message.
            if (in == null)
                throw new Exception("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4 KB chunks until end of stream, writing only the bytes each read actually
            // filled.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                bytes.write(buffer, 0, read);
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs whether the exchange returned or threw, so each call ends by disconnecting.
            connection.disconnect();
        }
    }
}
