/*
 * Runs named RPC calls when a network is available and turns each outcome into a (result, error
 * message) pair. Post, PostJSON and PostAndGetArray return that pair directly. The Async variants
 * run the same call in a parallel AsyncTask. They copy the pair into a JSONResponce together with
 * the function name and callback, and send it as the obj of a Message to the given Handler.
 * Without a Handler the asynchronous result is dropped. The callback is only stored in the
 * JSONResponce here, never invoked.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Pair;

import com.pridador.jsonrpclibrary.JSONRPCException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RpcRequester {

    public static void PostAsync(
            final Context context,
            final ResponceAvailableInterface callback,
            final Handler handler,
            final String funcName,
            final Object... params) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                JSONResponce obj = new JSONResponce();
                obj.setFuncName(funcName).setCallback(callback);

                Pair<JSONObject, String> answer = Post(context, funcName, params);
                obj.setJson(answer.first);
                obj.setErrorMessage(answer.second);
                // This runs on a worker thread, so the result reaches the handler's thread only
                // through this message.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = obj;
                    msg.setTarget(handler);
                    msg.sendToTarget();
                }
                return null;
            }
        };
        // executeParallel puts the task on the shared thread pool, so several requests can run at
        // once and finish in any order.
        AsyncTaskCompat.executeParallel(task, params);
    }

    public static void PostAsyncArray(
            final Context context,
            final ResponceAvailableInterface callback,
            final Handler handler,
            final String funcName,
            final Object... params) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                JSONResponce obj = new JSONResponce();
                obj.setFuncName(funcName).setCallback(callback);

                Pair<JSONArray, String> answer = PostAndGetArray(context, funcName, params);
                // A null array leaves the JSON null, so the receiver sees the same null-result
                // shape as with Post.
                JSONObject jobj = null;
                try {
                    if (answer.first != null) {
                        jobj = new JSONObject();
                        // Wraps the array under one key, e.g. [1,2] becomes {"result":[1,2]}.
                        jobj.put("result", answer.first);
                    }
                } catch (JSONException e) {
                    // If put ever failed, the empty object created above would still be sent.
                    e.printStackTrace();
                }
                obj.setJson(jobj);
                obj.setErrorMessage(answer.second);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = obj;
                    msg.setTarget(handler);
                    msg.sendToTarget();
                }
                return null;
            }
        };
        AsyncTaskCompat.executeParallel(task, params);
    }

    public static Pair<JSONObject, String> Post(
            Context context,
            String funcName,
            Object... params) {
        // Starts as (null, null), which is also the answer when there is no network or when a
        // non-RPC exception is only printed.
        Pair<JSONObject, String> answer = Pair.create(null, null);
        if (isNetworkConnected(context)) {
            try {
                answer = Pair.create(
                        Rpc.callMethodUnsafe(context, funcName, params), null);
            } catch (JSONRPCException e) {
                // answer.first is still null at this point, so the pair becomes (null, message).
                answer = Pair.create(answer.first, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return answer;
    }

    public static Pair<JSONObject, String> PostJSON(
            Context context,
            String funcName,
            JSONObject params) {
        Pair<JSONObject, String> answer = Pair.create(null, null);
        if (isNetworkConnected(context)) {
            try {
                answer = Pair.create(
                        Rpc.callJSONMethodUnsafe(new Url(context).getRpc(), funcName, params),
                        null);
            }
            catch (JSONRPCException e) {
                answer = Pair.create(answer.first, e.getMessage());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return answer;
    }

    public static void PostAsyncJSON(
            final Context context,
            final ResponceAvailableInterface callback,
            final Handler handler,
            final String funcName,
            final JSONObject params) {
        AsyncTask<JSONObject, Void, Void> task = new AsyncTask<JSONObject, Void, Void>() {

            @Override
            protected Void doInBackground(JSONObject... params) {
                JSONResponce obj = new JSONResponce();
                obj.setFuncName(funcName).setCallback(callback);

                // The single JSONObject handed to executeParallel arrives as params[0].
                Pair<JSONObject, String> answer = PostJSON(context, funcName, params[0]);
                obj.setJson(answer.first);
                obj.setErrorMessage(answer.second);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = obj;
                    msg.setTarget(handler);
                    msg.sendToTarget();
                }
                return null;
            }
        };
        AsyncTaskCompat.executeParallel(task, params);
    }

    public static Pair<JSONArray, String> PostAndGetArray(
            Context context,
            String funcName,
            Object... params) {
        Pair<JSONArray, String> answer = Pair.create(null, null);
        if (isNetworkConnected(context)) {
            try {
                answer = Pair.create(
                        Rpc.callArrayMethodUnsafe(context, funcName, params), null);
            } catch (JSONRPCException e) {
                answer = Pair.create(answer.first, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return answer;
    }

    /**
     * Any non-null active network counts as connected; its actual connection state is not checked.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
