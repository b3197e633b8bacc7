/*
 * Keeps the owner's account state in its own preferences store and turns cached server responses
 * into model objects. One instance is created by initialize and fetched later with getInstance,
 * which returns null until initialize has run. The profile photo is cropped to a centered square,
 * saved as a 640×640 JPEG in the app's external files directory, and its file name is kept in
 * preferences. ownerInfo downloads the photo in the background when the profile reports one but no
 * local file decodes. The update methods send requests through the inherited PostAsync or
 * RpcRequester, reading the stored key each time.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Car;
import ru.dalsanix.api.InfoProvider;
import ru.dalsanix.api.NewsItem;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.api.RpcRequester;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public final class OwnerInfoProvider extends InfoProvider {

    /**
     * Shared instance, set by the first initialize call and never replaced, so later calls with
     * another context get the first one.
     */
    private static OwnerInfoProvider m_instance = null;
    /**
     * Context from construction, used for external file paths, string resources and requests.
     */
    private Context m_context = null;

    /**
     * Each call writes a new file with a random UUID name, and the preference then points at the
     * newest file. Any error is printed and swallowed before the preference write, so the stored
     * name stays as it was.
     */
    public void saveBitmap(Bitmap bitmap) {
        Preferences pr = getPreferences();
        FileOutputStream out = null;
        try {
            if (isExternalStorageAvailable() || !isExternalStorageReadOnly()) {
                File file = new File(m_context.getExternalFilesDir(m_context.getPackageName()), UUID.randomUUID().toString() + ".jpg");
                // The file name is written to preferences only after the bytes are written, so a
                // failed save keeps the previous photo.
                out = new FileOutputStream(file);
                Bitmap dstBmp;
                // Crops the longer side around its center to get a square. Example: 1920×1080
                // gives x = 960 − 540 = 420, y = 0 and a 1080×1080 square. A 1080×1920 portrait
                // gives x = 0, y = 420.
                if (bitmap.getWidth() >= bitmap.getHeight()){

                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth()/2 - bitmap.getHeight()/2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );

                }else{

                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight()/2 - bitmap.getWidth()/2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }
                // The square is scaled to a fixed 640×640 whatever its size, then compressed at
                // JPEG quality 100.
                Bitmap out_bitmap = Bitmap.createScaledBitmap(dstBmp, 640, 640, true);
                out_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                pr.write("PHOTO_KEY_PHOTO", file.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including when cropping or compression throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no name is stored, when the file no longer exists, or when decodeFile
     * cannot decode it.
     */
    public Bitmap getBitmap(){
        Bitmap bm = null;
        String photoFile = getPreferences().read("PHOTO_KEY_PHOTO", "");
        if (!photoFile.isEmpty()) {
            File file = new File(m_context.getExternalFilesDir(m_context.getPackageName()), photoFile);
            if (file.exists()) {
                bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        return bm;
    }

    /**
     * Clears the stored photo name, activation flag, phone and key. The photo file itself stays on
     * disk.
     */
    public void resetOwner(){
        getPreferences().write("PHOTO_KEY_PHOTO", "");
        setActivated(false);
        setPhone("");
        setKey("");
    }

    public boolean getActivated(){
        return getPreferences().read("OWNER_ACTIVATED_KEY", false);
    }

    public void setActivated(boolean v){
        getPreferences().write("OWNER_ACTIVATED_KEY", v);
    }

    /**
     * Reads with an empty-string default when no key was saved.
     */
    @NonNull
    public String getKey(){
        return getPreferences().read("OWNER_KEY_KEY", "");
    }

    public void setKey(String key){
        getPreferences().write("OWNER_KEY_KEY", key);
    }

    @NonNull
    public String getPhone(){
        return getPreferences().read("OWNER_PHONE_KEY", "");
    }

    public void setPhone(String ph){
        getPreferences().write("OWNER_PHONE_KEY", ph);
    }

    /**
     * Builds an OwnerInfo from the private profile JSON cached under the getDriverPrivateProfile
     * resource, with an empty object when nothing is cached. Fields are filled in order. The first
     * missing or mistyped key throws and is caught, so later fields keep OwnerInfo's defaults and
     * the partly filled object is still returned.
     */
    public OwnerInfo ownerInfo(){

        JSONObject jdriver = getPreferences().read(R.string.getDriverPrivateProfile, new JSONObject());
        OwnerInfo info = new OwnerInfo();
        try {
            info.setHasPhoto(jdriver.getBoolean("has_photo"));
            info.setDirection(jdriver.getString("direction"));
            // Only the "city" direction reads a city object. Any other value leaves the place
            // unset.
            if (info.getDirection().equals("city")){
                JSONObject jcity =  jdriver.getJSONObject("city");
                if (jcity != null){
                    PlaceInfo place = new PlaceInfo();
                    place.setCity(jcity.getString("name"));
                    place.setPlaceId(jcity.getString("place_id"));
                    info.setPlace(place);
                }

            }
            // Coordinates come from this provider's preferences, not from the profile JSON, and
            // read as zero when never stored.
            double lat = getPreferences().read("OWNER_LAT_KEY", 0.0f);
            double lon = getPreferences().read("OWNER_LON_KEY", 0.0f);
            info.setLat(lat);
            info.setLon(lon);

            // The profile's single main phone is wrapped in a one-element list.
            ArrayList<String> phones = new ArrayList<>();
            phones.add(jdriver.getString("phone"));
            info.setPhones(phones);

            ArrayList<String> dispPhones = null;
            // An absent "disp_phones" leaves dispPhones null and parsing goes on.
            JSONArray jdispPhones = jdriver.optJSONArray("disp_phones");
            if (jdispPhones != null){
                dispPhones = new ArrayList<>();
                for (int j = 0; j < jdispPhones.length(); j++) {
                    dispPhones.add(jdispPhones.getString(j));
                }
            }
            info.setDispPhones(dispPhones);

            info.setStatus(jdriver.getString("status"));

            info.setName(jdriver.getString("name"));

            info.setId(jdriver.getInt("driver_id"));

            info.setHideMainPhone(jdriver.getBoolean("hide_main_phone"));

            info.setUserId(jdriver.getInt("user_id"));

            info.setMsgCount(jdriver.getInt("new_msg_count"));

            // The car object is required. Without it the exception skips the whole car, and setCar
            // is never reached.
            JSONObject jcar =  jdriver.getJSONObject("car");
            Car car = new Car();
            car.setAwning(jcar.getString("awning_type"));
            car.setTonnage(jcar.getDouble("tonnage"));
            car.setKoniki(jcar.getBoolean("koniki"));
            car.setPalletes(jcar.getInt("pallets"));
            car.setSize(jcar.getString("size"));
            car.setLoadType(jcar.getString("load_type"));
            car.setTir(jcar.getBoolean("tir"));
            car.setCapacity(jcar.getInt("capacity"));
            car.setAdr(jcar.getBoolean("adr"));
            info.setCar(car);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (info != null){
            // The fetch is asynchronous, so this call returns without the photo. A later call
            // finds the saved file.
            if (info.getHasPhoto()){
                Bitmap bm = getBitmap();
                if (bm == null){
                    // doInBackground opens the URL and decodes the stream off the main thread,
                    // logging any failure and returning null. onPostExecute runs on the main
                    // thread and saves only a non-null result, so after a failed download the next
                    // ownerInfo call tries again.
                    AsyncTask<String, Void, Bitmap> downloadTask = new AsyncTask<String, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(@NonNull String... urls) {
                            String url = urls[0];
                            Bitmap icon = null;
                            InputStream in;
                            try {
                                in = new URL(url).openStream();
                                icon = BitmapFactory.decodeStream(in);
                                in.close();
                            } catch (Exception e) {
                                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                            }
                            return icon;
                        }

                        @Override
                        protected void onPostExecute(@NonNull Bitmap result) {
                            if (result != null){

                                saveBitmap(result);
                            }
                        }
                    };
                    // The URL is the photo_url string resource formatted with the driver id.
                    downloadTask.execute(m_context.getString(R.string.photo_url, info.getId()));
                }
            }

        }


        return info;

    }


    /**
     * The preferences store is named by the package name with "OwnerInfoProvider" appended, so
     * these keys live in their own store.
     */
    protected OwnerInfoProvider(@NonNull Context context){
        super(context, new Preferences(context.getPackageName() + "OwnerInfoProvider", context));
        m_context = context;
    }

    /**
     * Only the first call constructs an instance. There is no locking around the check.
     */
    public static OwnerInfoProvider initialize(Context context){
        if (m_instance == null){
            m_instance = new OwnerInfoProvider(context);
        }
        return m_instance;
    }

    public static OwnerInfoProvider getInstance(){
        return m_instance;
    }

    /**
     * Reads the cached chat count response. It returns "0" when the response has no "count" entry.
     */
    public String getChatsCount(){
        String out = "0";
        JSONObject object = getPreferences().read(R.string.chatUsersCount, new JSONObject());
        try {
            out = object.getString("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Sends the display phones, name, hide flag and current photo to the updateDriverProfile
     * endpoint with the stored key. The saved photo is re-encoded as JPEG, then as Base64 with
     * DEFAULT line breaks. With no photo, the literal string "null" is sent. A null phone list
     * throws inside the try and is caught, so no request goes out.
     */
    public void updateDriverProfile(OwnerInfo info){
        try {
            JSONArray ph = new JSONArray();
            for (String phone: info.getDispPhones()){
                ph.put(phone);
            }
            String phBase64 = null;
            Bitmap bm = getBitmap();

            if (bm != null){
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
                phBase64 = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
            }
            PostAsync(null, m_context.getString(R.string.updateDriverProfile), getKey(), info.getName(), phBase64 == null ? "null" : phBase64, ph, info.getHideMainPhone());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses the cached news response. A response without a "result" entry gives an empty list.
     */
    public ArrayList<NewsItem> getNews(){
        JSONObject obj = getPreferences().read(R.string.getNews, new JSONObject());
        ArrayList<NewsItem> items = new ArrayList<>();
        if (obj.has("result")){

            try {
                JSONArray news = obj.getJSONArray("result");
                for (int i = 0; i < news.length(); i ++){
                    // Each item has its own try, so an item missing a field is skipped and the
                    // rest are kept.
                    try{
                        JSONObject item = news.getJSONObject(i);
                        String id = item.getString("id");
                        String title = item.getString("title");
                        String date = item.getString("date");
                        String image = item.getString("img");
                        String text = item.getString("text");
                        items.add(new NewsItem(id, title, date, image, text));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        return items;
    }

    public void updateCar(Car c){
        // Once the car update responds, the private profile is requested again with the stored
        // key. A cancellation does nothing.
        ResponceAvailableInterface ri = new ResponceAvailableInterface() {
            @Override
            public void responceAvailable(JSONObject obj, String statusMessage) {
                PostAsync(null, m_context.getString(R.string.getDriverPrivateProfile), getKey());
            }

            @Override
            public void responceCanceled() {

            }
        };

        try{
            final JSONObject car = new JSONObject();
            car.put("awningType", c.getAwning());
            car.put("tonnage", c.getTonnage());
            car.put("loadType", c.getLoadType());
            // Capacity is sent as a string while the other numbers keep their JSON types. The key
            // names here are camel case, unlike the snake case read in ownerInfo.
            car.put("capacity", Integer.toString(c.getCapacity()));
            car.put("size", c.getSize());
            car.put("koniki", c.getKoniki());
            car.put("pallets", c.getPalletes());
            car.put("tir", c.getTir());
            car.put("adr", c.getAdr());
            PostAsync(ri, m_context.getString(R.string.updateCar), getKey(), car);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Runs on a parallel executor, so it does not queue behind other AsyncTasks. The key and
     * coordinates are read when the task runs, not when it is created.
     */
    public void updateDriverStatus(final OwnerInfo info){
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                JSONObject placeObj = null;
                PlaceInfo place = info.getPlace();
                if (place != null){
                    placeObj = place.getFullLocation();
                }
                String key = getKey();
                double lat = getPreferences().read("OWNER_LAT_KEY", 0.0f);
                double lon = getPreferences().read("OWNER_LON_KEY", 0.0f);

                // The place's full location is added as an extra argument only when the info has a
                // place that returns one.
                if (placeObj != null){
                    RpcRequester.Post(m_context, "updateDriverStatus", key, info.getStatus(), info.getDirection(), lat, lon, placeObj);
                }else{
                    RpcRequester.Post(m_context, "updateDriverStatus", key, info.getStatus(), info.getDirection(), lat, lon);
                }
                return null;
            }
        };
        AsyncTaskCompat.executeParallel(task);
    }

    /**
     * Passes the user id to the getDriver endpoint, and the response arrives through ri.
     */
    public void getDriver(final String userId, final ResponceAvailableInterface ri){
        PostAsync(ri, m_context.getString(R.string.getDriver), userId);
    }


}
