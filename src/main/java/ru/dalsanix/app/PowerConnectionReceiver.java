/*
 * Starts GeoLocationService on every broadcast it receives and logs under the Autostart tag; the
 * intent's action is never checked.
 */
package ru.dalsanix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.dalsanix.foregroundservice.GeoLocationService;

public class PowerConnectionReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GeoLocationService.class));
        Log.i("Autostart", "started");
    }

}
