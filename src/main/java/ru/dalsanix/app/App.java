package ru.dalsanix.app;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.owner.OwnerInfoProvider;

/**
 * Sets up both providers before any screen reads them and registers the push token.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OwnerInfoProvider.initialize(this);
        CustomerInfoProvider.initialize(this);
        FirebaseApp.initializeApp(this);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
