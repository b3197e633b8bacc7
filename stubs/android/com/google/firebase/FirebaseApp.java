// Stand-in for Firebase's FirebaseApp: only keeps the application context the other Firebase stand-ins work in.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static Context sContext;

    private FirebaseApp() {
    }

    /** Called from the app's Application.onCreate (and by the messaging service when it starts). */
    public static synchronized void initializeApp(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initializeApp, or null before it was called. */
    public static synchronized Context getContext() {
        return sContext;
    }
}
