/*
 * Checks the location path around GeoLocationService: which broadcasts and which app start launch
 * it, and which coordinates it sends to the test backend. Each test starts with the backend up,
 * fine location granted, a new activated owner registered through authPhone, and the record of
 * started services cleared. A test runs the service with run() and sets or simulates a position
 * through the shadow location manager. sentCoords() then waits for the service to stop itself
 * before asking the backend what it stored under the owner's key.
 */
package ru.dalsanix.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Random;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.RpcRequester;
import ru.dalsanix.foregroundservice.GeoLocationService;
import ru.dalsanix.owner.OwnerInfoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Background location: what starts GeoLocationService, and the position it takes and sends. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Application mApp;
    /**
     * Shadow of the system location manager. It is used to preset a last-known fix or to simulate
     * a new one.
     */
    private ShadowLocationManager mLocations;
    private String mKey;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBackend.start();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // 7998 followed by seven random digits. This makes a new owner likely on a backend whose
        // state lasts for the whole JVM.
        String phone = "7998" + (1000000 + new Random().nextInt(9000000));
        mKey = RpcRequester.Post(mApp, "authPhone", phone).first.getString("key");
        OwnerInfoProvider.getInstance().setKey(mKey);
        OwnerInfoProvider.getInstance().setActivated(true);
        // Drops earlier starts, such as App's start of RegistrationIntentService, so
        // startedLocationService() sees only what the test triggers.
        shadowOf(mApp).clearStartedServices();
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The start of GeoLocationService the app asked for last. */
    private Intent startedLocationService() {
        // Drains the recorded service starts and returns the first GeoLocationService start it
        // meets. Starts of other services are discarded on the way.
        for (Intent next = shadowOf(mApp).getNextStartedService(); next != null; next = shadowOf(mApp).getNextStartedService())
            if (GeoLocationService.class.getName().equals(next.getComponent().getClassName()))
                return next;
        throw new AssertionError("GeoLocationService was not started");
    }

    /** Runs the service as Android would; it sends from the main looper's callbacks. */
    private GeoLocationService run(Intent start) {
        // create() and then startCommand with flags 0 and start id 1 replay the lifecycle Android
        // would run. The idle lets location callbacks posted to the main looper run.
        GeoLocationService service = Robolectric.buildService(GeoLocationService.class, start).create()
                .startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String sentCoords(final GeoLocationService service) {
        // The service stopping itself marks that the send has finished; only then is the backend's
        // record for the key read.
        TestBackend.await("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        return TestBackend.get("/coords?key=" + mKey);
    }

    @Test
    public void launchSendsTheOwnersLastKnownPosition() {
        mLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(56.25, 43.75));
        Robolectric.buildActivity(DispatcherActivity.class).setup();
        // Coordinates come back as "latitude,longitude" text, here 56.25 and 43.75.
        assertEquals("56.25,43.75", sentCoords(run(startedLocationService())));
        // The owner provider keeps the last position as floats in preferences named after the
        // package plus OwnerInfoProvider. Both values are exact in float, so a delta of 0 holds,
        // and 0f is the default if nothing was written.
        Preferences stored = new Preferences(mApp.getPackageName() + "OwnerInfoProvider", mApp);
        assertEquals(56.25f, stored.read("OWNER_LAT_KEY", 0f), 0f);
        assertEquals(43.75f, stored.read("OWNER_LON_KEY", 0f), 0f);
    }

    @Test
    public void withoutALastKnownPositionTheNextFixIsSent() {
        // With no preset last-known position, the service must wait, so the fix simulated after
        // the start is the one that gets sent.
        GeoLocationService service = run(new Intent(mApp, GeoLocationService.class));
        mLocations.simulateLocation(fix(57.5, 40.25));
        assertEquals("57.5,40.25", sentCoords(service));
    }

    @Test
    public void withoutLocationRightsTheServiceStopsAndLetsGoOfItsWakeLock() {
        // Revokes the permission setUp granted, so the service has no way to get a position.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoLocationService service = run(new Intent(mApp, GeoLocationService.class));
        TestBackend.await("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        // The latest wake lock is the one the location provider took, and it must be released once
        // the service has stopped.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void powerBootAndRestartBroadcastsStartTheService() {
        // Each of the three broadcasts is checked on its own, and each must produce a new start of
        // the service.
        for (String action : new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_BOOT_COMPLETED,
                "ACTION_RESTART_PERSISTENT_SERVICE"}) {
            mApp.sendBroadcast(new Intent(action));
            // Broadcasts are delivered through the main looper, so it is idled before the started
            // services are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(action, startedLocationService());
        }
    }
}
