/*
 * A process-wide singleton over InfoProvider. It keeps customer state (activation flag, key,
 * phone, cached profile) in a Preferences store named after the package and builds server requests
 * for the "org" user type. initialize must run with a Context before getInstance is used, because
 * getInstance returns null until then. Most request methods put the stored key into a JSON body
 * and post it through PostAsyncJSON, several with a null callback so the reply is not handled
 * here.
 */
package ru.dalsanix.customer;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.CustomerInfo;
import ru.dalsanix.api.InfoProvider;
import ru.dalsanix.api.ParamsValues;
import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.ResponceAvailableInterface;

public class CustomerInfoProvider extends InfoProvider {

    /**
     * Set once by initialize and never replaced. Access is not synchronized.
     */
    private static CustomerInfoProvider m_instance = null;

    public ParamsValues getParamsValues() {
        return new ParamsValues(getPreferences());
    }

    public boolean getCustomerActivated() {
        return getPreferences().read("CUSTOMER_ACTIVATED_KEY", false);
    }
    public void setCustomerActivated(boolean v) {
        getPreferences().write("CUSTOMER_ACTIVATED_KEY", v);
    }

    public String getCustomerKey() {
        return getPreferences().read("CUSTOMER_KEY_KEY", "");
    }
    public void setCustomerKey(String key) {
        getPreferences().write("CUSTOMER_KEY_KEY", key);
    }

    public String getCustomerPhone() {
        return getPreferences().read("CUSTOMER_PHONE_KEY", "");
    }
    public void setCustomerPhone(String ph) {getPreferences().write("CUSTOMER_PHONE_KEY", ph);}

    /**
     * Builds a CustomerInfo from the profile JSON stored under "get_private_profile". Fields are
     * read in order, and the first missing or mistyped one throws, so later setters are skipped.
     * For example, a missing "email" leaves email, user id, unread count and favourites unset. The
     * method never returns null.
     */
    public CustomerInfo customerInfo() {
        JSONObject obj = getPreferences().read("get_private_profile", new JSONObject());
        CustomerInfo info = new CustomerInfo();
        try {
            info.setTitle(obj.getString("title"));
            info.setPhone(obj.getString("phone"));
            info.setName(obj.getString("name"));
            info.setEmail(obj.getString("email"));
            info.setUserId(obj.getString("user_id"));
            info.setNotReadenMsgsCount(obj.getInt("new_msg_count"));
            ArrayList<Integer> favs = new ArrayList<>();
            // "fav_drivers" must be an array of integers. A non-integer entry throws after the
            // earlier ids were added, and in that case setFavs is skipped.
            JSONArray jfavs = obj.getJSONArray("fav_drivers");
            for (int i = 0; i < jfavs.length(); ++i) {
                favs.add(jfavs.getInt(i));
            }
            info.setFavs(favs);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore their context.
     */
    public static CustomerInfoProvider initialize(Context context) {
        if (m_instance == null) {
            m_instance = new CustomerInfoProvider(context);
        }
        return m_instance;
    }

    public static CustomerInfoProvider getInstance() {
        return m_instance;
    }

    protected CustomerInfoProvider(Context context) {
        // The preference store name is the package name followed by "CustomerInfoProvider", so
        // customer data is kept apart from other stores.
        super(context, new Preferences(context.getPackageName()+"CustomerInfoProvider", context));
    }

    /**
     * Sends the same key and user_type body that CustomerProfileActivity builds, with the reply
     * going to ri.
     */
    public void get_private_profile(ResponceAvailableInterface ri) {
        JSONObject o = new JSONObject();
        try {
            o.put("key", getCustomerKey());
            o.put("user_type", "org");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostAsyncJSON(ri, "get_private_profile", o);
    }

    public void incCounter(String action, int id) {
        // miss answer
        PostAsync(null, "incCounter", action, "android", id);
    }
    public void org_del_fav_driver(int userId) {
        JSONObject o = new JSONObject();
        try {
            o.put("key", getCustomerKey());
            o.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null callback means the result is not reported and the cached "fav_drivers" list is
        // not changed here.
        PostAsyncJSON(null, "org_del_fav_driver", o);
    }
    public void org_add_fav_driver(int userId) {
        JSONObject o = new JSONObject();
        try {
            o.put("key", getCustomerKey());
            o.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostAsyncJSON(null, "org_add_fav_driver", o);
    }

    /**
     * Registers the push token with fixed device parameters: OS type "android", the release string
     * from Build.VERSION.RELEASE, geoAccess "always" and geoBgUpdate true. A JSONException stops
     * filling at that point, but the body is still posted.
     */
    public void setPushToken(String token) {
        JSONObject o = new JSONObject();
        try {
            o.put("user_type", "org");
            o.put("pushToken", token);
            o.put("key", getCustomerKey());
            JSONObject dp = new JSONObject();
            dp.put("osType", "android");
            dp.put("osVersion", Build.VERSION.RELEASE);
            dp.put("geoAccess", "always");
            dp.put("geoBgUpdate", true);
            o.put("deviceParams", dp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostAsyncJSON(null, "setPushToken", o);
    }
}
