/*
 * Starts GeoLocationService on every broadcast it receives through startWakefulService, which
 * holds a wake lock until completeWakefulIntent is called with that intent.
 */
package ru.dalsanix.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.dalsanix.foregroundservice.GeoLocationService;

public class Wakeupreceiver extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GeoLocationService.class);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startWakefulService(context, service);
    }

}
