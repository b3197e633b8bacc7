/*
 * Receives Firebase push messages, turns each into one system notification, and starts
 * GeoLocationService on every delivery. createNotification takes the title and body from the
 * notification payload or the data map, then chooses where a tap leads. "news" pushes open
 * NewsViewerActivity, "chat" pushes open DispatcherActivity, and everything else opens
 * NotificationActivity. Every data entry is copied into the tap intent as a string extra, which is
 * how DispatcherActivity receives userId and user_type for chat routing.
 */
package ru.dalsanix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.dalsanix.api.NewsItem;
import ru.dalsanix.foregroundservice.GeoLocationService;
import ru.dalsanix.owner.NewsViewerActivity;
import ru.dalsanix.owner.OwnerInfoProvider;

public class FCMMessageHandler extends FirebaseMessagingService {

    private static final String TAG = "FCMMessageHandler";
    /**
     * Идентификатор, с которым отображается Notification
     */
    public static final int MESSAGE_NOTIFICATION_ID = 330;

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage object.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The message is null-checked before each use, but the location service below starts even
        // when the message is null.
        if (message != null)
            Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
            if (message!=null && message.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + message.getData());
            }


        if (message != null) {
            Map<String, String> data = message.getData();
            RemoteMessage.Notification notification = message.getNotification();
            createNotification(notification,data);
        }
        startService(new Intent(this, GeoLocationService.class));
    }


    private void createNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // Title and body come from the notification payload when it is present. Without one, they
        // come from the data map's title and body keys, each set to empty if its key is absent.
        // The initial "DalsaNix" and "test" pair survives only when both arguments are null.
        Context mContext =  getBaseContext();
        String title = "DalsaNix";
        String bodyMessage  = "test";

        if (notification != null) {
            title = notification.getTitle();
            bodyMessage = notification.getBody();
        }

        if (notification == null && data != null) {
            if (data.containsKey("title")) {
                title = data.get("title");
            }
            else
                title = "";

            if (data.containsKey("body")) {
                bodyMessage = data.get("body");
            }
            else
                bodyMessage = "";


        }

            NotificationCompat.Builder mBuilder;
            // The vibration array alternates waits and vibrations of one second each, the LED
            // blinks red three seconds on and three off, and the notification clears itself when
            // tapped.
            mBuilder = new NotificationCompat.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(bodyMessage)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            // Lollipop and later get the dedicated status icon; older versions get the launcher
            // icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
            } else {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // The default tap target, kept when the data carries no recognised action.
            Intent resultIntent = new Intent(mContext, NotificationActivity.class);

            if (data != null) {
                if (data.containsKey("action")) {
                    String action = data.get("action");
                    // News pushes open NewsViewerActivity with a NewsItem built only from newsId
                    // and title, so date, image URL and text stay null. The push's own title and
                    // body replace the notification text.
                    if (action.equals("news")) {
                        resultIntent = new Intent(mContext, NewsViewerActivity.class);
                        String newsId = null;
                        String newsTitle = null;
                        String newsTextDate = null;
                        String newsImageUrl = null;
                        String newsText = null;

                        // A failure here is logged, and the NewsItem is still built from whatever
                        // was read before it.
                        try {
                            newsId = data.get("newsId");
                            newsTitle = data.get("title");
                            mBuilder.setContentTitle(newsTitle);
                            mBuilder.setContentText(data.get("body"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        NewsItem newsItem = new NewsItem(newsId, newsTitle, newsTextDate, newsImageUrl, newsText);
                        resultIntent.putExtra("news", newsItem);

                        SharedPreferences sPref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        Set<String> readenNews = sPref.getStringSet("READEN_NEWS_KEY",new HashSet<String>());
                        OwnerInfoProvider prov = OwnerInfoProvider.initialize(getApplicationContext());

                        // The badge shows the total news known to OwnerInfoProvider minus the ids
                        // stored as read. For example, 12 news with 9 read shows 3.
                        int shortcutNumber = readenNews.size();
                        ShortcutBadger.applyCount(getApplicationContext(), prov.getNews().size() - shortcutNumber);
                    }
                    else if (action.equals("chat")) {
                        String entryNames = "";
                        int ind = 0;
                        for (String key : data.keySet()) {
                            ind++;
                            entryNames += key;
                            if (ind < data.size())
                                entryNames+=" ";
                        }

                        // Chat pushes open DispatcherActivity, whose onCreate reads userId and
                        // user_type to rebuild the chat stack.
                        resultIntent = new Intent(mContext, DispatcherActivity.class);
                        String userId = null;
                        boolean is_driver = false;
                        // Add some data to intent
                        try {
                            userId = data.get("userId");
                            title = data.get("title");
                            mBuilder.setContentTitle(title);
                            mBuilder.setContentText(data.get("body"));
                            String user_type = data.get("user_type");
                            // A missing user_type makes equals throw here. The catch logs it, and
                            // userId keeps the value already read.
                            is_driver = user_type.equals("driver");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }



                        resultIntent.putExtra("userId", userId);
                    }

                }

                // Copies every data entry as a string extra, overriding any earlier extra with the
                // same key. This is also how user_type and title reach the chat jobs.
                Iterator<String> iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    resultIntent.putExtra(key, data.get(key));
                }
            }

            try {
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);


                Notification notif = mBuilder.build();
                // The default notification sound is also set directly on the built object.
                notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Because the id is fixed, each new push replaces the previous notification
                // instead of stacking.
                mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, notif);
            } catch (SecurityException se) {
                System.err.println(se.getMessage());
                se.printStackTrace();

            }
        }
    }
