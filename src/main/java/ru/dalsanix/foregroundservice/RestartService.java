/*
 * Broadcast receiver that starts GeoLocationService when it receives the restart action, so a
 * broadcast can bring the service back.
 */
package ru.dalsanix.foregroundservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Ресивер, перезапускающий сервис.
public class RestartService extends BroadcastReceiver {
    /**
     * The receiver ignores every other action, so senders must use exactly this string.
     */
    static final String ACTION_RESTART_PERSISTENT_SERVICE = "ACTION_RESTART_PERSISTENT_SERVICE";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Бродкаст перезапуска сервиса
        if(intent.getAction().equals(ACTION_RESTART_PERSISTENT_SERVICE))
        {
            Intent dummyIntent = new Intent(context,GeoLocationService.class);
            //Запускаем сервис
            context.startService(dummyIntent);
        }
   }
}
