/*
 * Gets the device position once through Google Play location services, saves it in preferences,
 * sends it to the server for the stored driver id, and then stops the hosting service. Start takes
 * a partial wake lock and connects the client. onConnected either uses the last known fix or, when
 * there is none, subscribes to updates, and the first fix that arrives goes to SendingTask.
 * SendingTask writes the coordinates on a background thread and then calls Stop, which
 * unsubscribes, disconnects, releases the wake lock and stops the service. mJobDone is shared by
 * the task and the callbacks and records that the server was updated.
 */
package ru.dalsanix.foregroundservice;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.RpcRequester;

public class GoogleApiLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Set only after a server post returns without an exception; once it is true, later fixes end
     * the service instead of being sent again.
     */
    private boolean mJobDone = false;

    private Service context;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Holds the last known position from onConnected; it is null when the fused provider has no
     * cached fix.
     */
    private Location location;

    public GoogleApiLocationProvider(Service context) {
        this.context = context;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Must be called first, because without a connection no callback fires and nothing is sent.
     * When Play Services are unavailable the service stops at once and no wake lock is taken.
     */
    public void Start(){
        // Проверяем доступность Google APIs
        if (checkGooglePlayServices()) {
            //новый WakeLock
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GoogleApiLocationProvider Bla Bla");
            //Устанавливаем
            wakeLock.acquire();
            //Подключаемся к сервису
            googleApiClient.connect();
        }
        else{
            //Если всё плохо - убиваем сервис
            context.stopSelf();
        }
    }

    /**
     * Every path ends here. The unsubscribe and disconnect happen only while the client is
     * connected, but the wake-lock release and stopSelf always run.
     */
    public void Stop(){
        if (googleApiClient.isConnected()) {
            //уходим
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        //кто последний - выключи свет
        try {
            // A failure while releasing is only printed, so stopSelf below still runs.
            this.wakeLock.release();
        }catch (Exception ex){ex.printStackTrace();}
        //и закрывай дверь
        context.stopSelf();
    }

    /**
     * Either the fine or the coarse location permission is enough.
     */
    private boolean checkPermission(){
        //Проверяем разрешения Манифеста:
        return   ((ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Runs only when no cached fix exists. With these constants, updates come about every 20000 ms
     * and never closer than 5000 ms apart.
     */
    protected void startLocationUpdates() {
        //Инициализируем новый запрос
        locationRequest = LocationRequest.create()
                //Сбалансированная точность
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                //Установить для сигнала каждые 20 секунд
                .setInterval(Environment.UPDATE_INTERVAL)
                //Минимальный интервал между сигналами
                .setFastestInterval(Environment.FASTEST_INTERVAL);

        // Without permission, neither the subscription nor the shutdown timer is set up.
        if(checkPermission())
        {
            // Подписаться на обновления позиции.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            //Собираем вещи и уходим
            final Handler handler = new Handler();
            // The handler binds to the looper of the calling thread. After 30000 ms Stop runs
            // whether or not a fix arrived, which limits how long the wake lock is held.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Stop();
                }
            }, Environment.TIME_TO_REFRESH);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if(checkPermission()) {
            Log.i("LocationProvider", "event onConnected()!");
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            //Если Гугл затупил берем текущие данные
            if (location == null) {
                startLocationUpdates();
            }
            // This is a separate check rather than an else: after startLocationUpdates the field
            // is still null, so only a cached fix is sent from here, and fresh fixes go through
            // onLocationChanged.
            if (location != null) {
                //И синхронизируем, если сервис еще не завершил дейтвия
                if (!mJobDone) {
                    new SendingTask(location).execute();
                }
            }
        } else {
            Stop();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        //Игнорируем
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("LocationProvider", "Connection failed. Error: " + connectionResult.getErrorMessage());
        Stop();
    }

    /**
     * True only when isGooglePlayServicesAvailable reports SUCCESS; any other status counts as
     * unavailable.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // When the server was already updated, a late fix only ends the service.
        if(mJobDone){
            Stop();
        }
        else if (location != null) {
                //отписываемся от обновлений
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                //И синхронизируем
                new SendingTask(location).execute();
        }
    }

    /**
     * Runs the preference writes and the network post off the main thread; onPostExecute then
     * calls Stop whatever the outcome.
     */
    class SendingTask extends AsyncTask<Void, Void, Void> {
        private Location mLocation;

        public SendingTask(Location loc){
            super();
            mLocation = loc;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                //Открываем настройки
                Preferences preferences = new Preferences(context.getPackageName() + "OwnerInfoProvider", context);
                // The coordinates are stored as floats before the id check, so the latest position
                // is kept even when no driver id is known.
                preferences.write("OWNER_LAT_KEY", (float) mLocation.getLatitude());
                preferences.write("OWNER_LON_KEY", (float) mLocation.getLongitude());

                //Берем перс. id водителя
                String id = preferences.read("OWNER_KEY_KEY",  "");

                // An empty id means nothing is posted and mJobDone stays false, but Stop still
                // runs afterwards.
                if(!id.isEmpty())
                {
                    Log.w("<<<<<<<<","1");
                    //Отсылаем результат на сервер
                    RpcRequester.Post(context, "updateDriverCoords" , id, mLocation.getLatitude(), mLocation.getLongitude());
                    //Метим, что сервис уже выполнил действие
                    mJobDone = true;
                    Log.w("<<<<<<<<","2");
                }
            }
            catch(Exception ex)
            {
                // Any failure, including one from the server post, is swallowed, so onPostExecute
                // still shuts the service down.
                ex.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //И все
            Stop();
        }
    }
}
