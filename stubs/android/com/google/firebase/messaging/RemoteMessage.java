// Stand-in for Firebase's RemoteMessage: a push message (sender, data map, optional notification title and body).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A null title and body make a data-only message (getNotification() returns null). */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        mFrom = from;
        mData = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<>(data));
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
