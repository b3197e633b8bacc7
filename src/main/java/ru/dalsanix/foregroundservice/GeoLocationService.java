package ru.dalsanix.foregroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes the position once through GoogleApiLocationProvider, which sends it and stops this service.
 */
public class GeoLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new GoogleApiLocationProvider(this).Start();
        // The provider holds its own wake lock, so the one a wakeful receiver took can go.
        if (intent != null)
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
