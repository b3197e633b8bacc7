/*
 * Sends this device's Firebase push token to the server for the stored owner and customer
 * accounts. onHandleIntent runs on the IntentService worker thread, loads the owner provider and
 * fetches the token. Only when the owner is activated and the token is non-empty does it run both
 * senders on a helper thread and wait for that thread. Each sender checks its own activation flag
 * again and posts setPushToken with device parameters.
 */
package ru.dalsanix.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.RpcRequester;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.owner.OwnerInfoProvider;

public class RegistrationIntentService extends IntentService {

    public static final String FCM_TOKEN = "FCMToken";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final OwnerInfoProvider prov = OwnerInfoProvider.initialize(getApplicationContext());
        prov.getKey();
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        getResources().getString(R.string.gcm_defaultSenderId);
        try {
            // Any exception while getting or sending the token is logged, and the intent ends.
            String token = instanceID.getToken();
            Log.d(TAG, "FCM Registration Token obtained");
            // The customer token is also sent only through this path, so it too depends on the
            // owner being activated.
            if (prov.getActivated() && token != null && !token.isEmpty())
                sendRegistrationToServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendOwnerToken() {
        OwnerInfoProvider prov = OwnerInfoProvider.initialize(getApplicationContext());
        if (prov.getActivated()) {
            try {
                JSONObject o = new JSONObject();
                o.put("osType","android");
                o.put("osVersion", Build.VERSION.RELEASE);
                o.put("geoAccess", "always");
                o.put("geoBgUpdate", true);
                RpcRequester.Post(getApplicationContext(),"setPushToken",prov.getKey(),FirebaseInstanceId.getInstance().getToken(),o);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void sendCustomerToken() {
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        if (prov.getCustomerActivated()) {
            JSONObject o = new JSONObject();
            try {
                // The customer request carries everything in one object: user_type, token, key and
                // nested deviceParams. A JSONException is only logged, and the partly filled
                // object is still posted.
                o.put("user_type", "org");
                o.put("pushToken", FirebaseInstanceId.getInstance().getToken());
                o.put("key", prov.getCustomerKey());
                JSONObject dp = new JSONObject();
                dp.put("osType","android");
                dp.put("osVersion", Build.VERSION.RELEASE);
                dp.put("geoAccess", "always");
                dp.put("geoBgUpdate", true);
                o.put("deviceParams", dp);
            }catch(JSONException e ) {
                e.printStackTrace();
            }
            RpcRequester.PostJSON(getApplicationContext(),"setPushToken",o);
        }
    }

    private void sendRegistrationToServer() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the new thread a Looper, so code run on it that creates a Handler for the
                // current thread does not throw.
                Looper.prepare();
                sendOwnerToken();
                sendCustomerToken();
            }
        });
        t.start();
        try {
            // Joining keeps onHandleIntent from returning until both sends finish, because
            // IntentService stops itself once onHandleIntent returns.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
