package ru.dalsanix.owner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONObject;
import org.robolectric.Robolectric;


import ru.dalsanix.TestBackend;
import ru.dalsanix.app.DispatcherActivity;
import ru.dalsanix.app.MainActivity;
import ru.dalsanix.app.R;

import static ru.dalsanix.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The owner's steps as a user takes them, shared by the owner job tests.
 */
final class OwnerSteps {

    private OwnerSteps() {
    }

    static OwnerInfoProvider prov() {
        return OwnerInfoProvider.getInstance();
    }

    /**
     * A fresh install (TestBackend.start binds the providers to this test's application),
     * permissions allowed, the launcher start followed to the start screen.
     */
    static MainActivity startScreen() throws Exception {
        app().getSharedPreferences(app().getPackageName() + "OwnerInfoProvider", 0).edit().clear().commit();
        TestBackend.start();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DispatcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent main = next(MainActivity.class);
        TestBackend.await("the params dictionary", () -> !prov().getAwnings().isEmpty());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** From the start screen's owner button through the hint to the phone screen, the agreement ticked. */
    static OwnerActivity phoneScreen(MainActivity main, String phone) {
        click(main, R.id.id_main_button_owner);
        click(open(FirstTimeHintActivity.class), R.id.hintView);
        OwnerActivity owner = open(OwnerActivity.class);
        ((IntlPhoneInput) owner.findViewById(R.id.id_owner_phone_number)).setNumber("+" + phone);
        return owner;
    }

    /** Signs in a new phone and gives the name, landing on the truck selection. */
    static SelectTruckActivity register(MainActivity main, String phone, String name) {
        OwnerActivity owner = phoneScreen(main, phone);
        owner.findViewById(R.id.id_license_ok).performClick();
        click(owner, R.id.id_owner_further);
        ProfileActivity profile = open(ProfileActivity.class);
        type(profile, R.id.id_owner_name, name);
        click(profile, R.id.id_owner_further);
        return open(SelectTruckActivity.class);
    }

    /** Registers and activates a new owner with a medium 1.5 t truck; returns the home screen's intent. */
    static Intent activate(String phone, String name) throws Exception {
        click(register(startScreen(), phone, name), R.id.id_owner_truck_type4);
        VehiclePropertiesActivity car = open(VehiclePropertiesActivity.class);
        type(car, R.id.id_owner_tonnage, "1.5");
        click(car, R.id.id_owner_further);
        click(open(ActivationInviteActivity.class), R.id.id_owner_further);
        ActivationActivity code = open(ActivationActivity.class);
        TestBackend.await("the SMS code", () -> !TestBackend.smsCode(phone).isEmpty());
        type(code, R.id.id_code_number, TestBackend.smsCode(phone));
        click(code, R.id.id_owner_further);
        answerPermission(open(ActivationDoneActivity.class));
        return next(DriverProfileActivity.class);
    }

    /** The user allows the location the activation screen asks for, and nothing is shown before that. */
    static void answerPermission(ActivationDoneActivity done) {
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(done).getLastRequestedPermission().requestedPermissions[0]);
        done.onRequestPermissionsResult(shadowOf(done).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The first view of this type in the tree (with this text, when given). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The private profile as the backend now holds it. */
    static JSONObject profile(String key) throws Exception {
        return new JSONObject(rpc("getDriverPrivateProfile", "[\"" + key + "\"]")).getJSONObject("result");
    }

    static String rpc(String method, String params) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestBackend.BASE + "/rpc").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}")
                .getBytes("UTF-8"));
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
