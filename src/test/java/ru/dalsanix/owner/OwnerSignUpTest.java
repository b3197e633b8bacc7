/*
 * Drives the owner sign-up screens under Robolectric against TestBackend, one test per step from
 * the class comment, using the user-level steps from OwnerSteps. Each test begins at startScreen,
 * which clears the owner's saved preferences, so every run starts as a new install. Each outcome
 * is checked three ways: in the app's OwnerInfoProvider state (prov()), in the private profile the
 * backend now holds, and in the latest toast. Backend and network work finishes asynchronously, so
 * results are polled with TestBackend.await rather than read right after a click.
 */
package ru.dalsanix.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Spinner;
import android.widget.TextView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ru.dalsanix.TestBackend;
import ru.dalsanix.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.owner.OwnerSteps.*;

/** Jobs 1-5: sign-in by phone, restoring an account, name and photo, vehicle, activation by SMS. */
@RunWith(RobolectricTestRunner.class)
public class OwnerSignUpTest {

    @Test
    public void signInByPhone() throws Exception {
        String phone = freshPhone();
        OwnerActivity owner = phoneScreen(startScreen(), phone);
        TextView terms = (TextView) owner.findViewById(R.id.id_terms_of_use);
        // Takes the first link span in the terms text and clicks it; the intent it starts is then
        // resolved through the package manager to check that it opens LicenseActivity.
        URLSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0];
        link.onClick(terms);
        Intent agreement = shadowOf(app()).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(),
                app().getPackageManager().resolveActivity(agreement, 0).activityInfo.name);

        // The agreement is not ticked yet, so Further only shows a toast about the user agreement,
        // and no account key is stored.
        click(owner, R.id.id_owner_further);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("пользовательское соглашение"));
        assertTrue(prov().getKey().isEmpty());

        owner.findViewById(R.id.id_license_ok).performClick();
        click(owner, R.id.id_owner_further);
        next(ProfileActivity.class);
        assertEquals(phone, prov().getPhone());
        // The backend's private profile under the stored key holds the same phone, so sign-in
        // reached the server.
        assertEquals(phone, profile(prov().getKey()).getString("phone"));
    }

    @Test
    public void restoringAnAccount() throws Exception {
        String phone = freshPhone();
        register(startScreen(), phone, "Old");
        // startScreen clears the saved preferences again, so the app forgets the key from
        // register, and signing in with a phone already known goes to RestoreKeyActivity instead
        // of ProfileActivity.
        OwnerActivity owner = phoneScreen(startScreen(), phone);
        owner.findViewById(R.id.id_license_ok).performClick();
        click(owner, R.id.id_owner_further);
        RestoreKeyActivity restore = open(RestoreKeyActivity.class);
        assertTrue(prov().getKey().isEmpty());

        // The current code is recorded before a new one is asked for; once await sees a different
        // code, this one is stale and must be refused.
        String first = TestBackend.smsCode(phone);
        click(restore, R.id.id_owner_new_code);
        TestBackend.await("a new code", () -> !TestBackend.smsCode(phone).equals(first));
        type(restore, R.id.id_code_number, first);
        click(restore, R.id.id_owner_further);
        TestBackend.await("the refusal", () -> "Не правильный номер телефона или код".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prov().getActivated());

        type(restore, R.id.id_code_number, TestBackend.smsCode(phone));
        click(restore, R.id.id_owner_further);
        next(DriverProfileActivity.class);
        assertTrue(prov().getActivated());
        // The restored account keeps the name given in the first registration.
        assertEquals("Old", profile(prov().getKey()).getString("name"));
    }

    @Test
    public void nameAndPhoto() throws Exception {
        String phone = freshPhone();
        OwnerActivity owner = phoneScreen(startScreen(), phone);
        owner.findViewById(R.id.id_license_ok).performClick();
        click(owner, R.id.id_owner_further);
        ProfileActivity profile = open(ProfileActivity.class);
        // An empty name is refused with a toast, and the screen stays open.
        click(profile, R.id.id_owner_further);
        assertEquals("Пожалуйста введите имя", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        click(profile, R.id.id_image_button);
        // The picker is started for a result, and the intent it carries wraps an
        // ACTION_GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = new File(app().getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // An 800x600 PNG is written to the cache and returned as the picker's result through its
        // file URI.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The app keeps a scaled-down copy: the 800-pixel-wide image is stored 640 pixels wide.
        assertEquals(640, prov().getBitmap().getWidth());

        type(profile, R.id.id_owner_name, "Тимур Закиров");
        click(profile, R.id.id_owner_further);
        next(SelectTruckActivity.class);
        String key = prov().getKey();
        // The photo upload finishes after the screen moves on, so the test waits for has_photo
        // before checking the name and the file at /photo/<driver_id>.jpg.
        TestBackend.await("the profile", () -> profile(key).getBoolean("has_photo"));
        JSONObject saved = profile(key);
        assertEquals("Тимур Закиров", saved.getString("name"));
        assertFalse(TestBackend.get("/photo/" + saved.getInt("driver_id") + ".jpg").isEmpty());

        // Without the picture on the phone, the next profile load fetches it from the photo URL.
        prov().getPreferences().write("PHOTO_KEY_PHOTO", "");
        Robolectric.buildActivity(ProfileActivity.class).setup();
        TestBackend.await("the photo from the backend", () -> prov().getBitmap() != null);
    }

    @Test
    public void vehicle() throws Exception {
        SelectTruckActivity select = register(startScreen(), freshPhone(), "Petr");
        click(select, R.id.id_owner_truck_type2);
        VehiclePropertiesActivity props = open(VehiclePropertiesActivity.class);
        Spinner awning = (Spinner) props.findViewById(R.id.id_owner_filter_awning_spinner);
        Spinner loading = (Spinner) props.findViewById(R.id.id_owner_filter_loading_spinner);
        // Both spinners start on the placeholder item, not on a real value.
        assertEquals("Выберите", awning.getSelectedItem());
        assertEquals("Выберите", loading.getSelectedItem());
        click(props, R.id.id_owner_further);
        assertEquals("Поля 'Тоннаж' и 'Объем' являются обязательными для заполнения", ShadowToast.getTextOfLatestToast());

        type(props, R.id.id_owner_tonnage, "150"); // past 99.9 t, refused
        // The refused input leaves the field empty.
        assertEquals("", ((TextView) props.findViewById(R.id.id_owner_tonnage)).getText().toString());
        awning.setSelection(2);
        // Spinner selection callbacks are posted to the main looper, so the looper is idled to
        // deliver the awning choice before going on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        loading.setSelection(0);
        type(props, R.id.id_owner_tonnage, "3");
        type(props, R.id.id_owner_volume, "20");
        type(props, R.id.id_owner_paletes_edit, "8");
        click(props, R.id.id_tir);
        click(props, R.id.id_owner_further);
        next(ActivationInviteActivity.class);
        String key = prov().getKey();
        // The car is saved asynchronously; the provider's capacity becoming 20 (the volume typed)
        // marks it as done.
        TestBackend.await("the car", () -> prov().ownerInfo().getCar().getCapacity() == 20);
        JSONObject car = profile(key).getJSONObject("car");
        // The second truck button maps to the size "sm".
        assertEquals("sm", car.getString("size"));
        // The awning and load type are stored as the slugs of the dictionary entries at the chosen
        // spinner positions, 2 and 0.
        assertEquals(prov().getAwnings().get(2).getSlug(), car.getString("awning_type"));
        assertEquals(prov().getLoadTypes().get(0).getSlug(), car.getString("load_type"));
        assertEquals(3, car.getInt("tonnage"));
        assertEquals(8, car.getInt("pallets"));
        assertTrue(car.getBoolean("tir"));
        // ADR was never ticked, so it is saved as false, while the clicked TIR box is saved as
        // true.
        assertFalse(car.getBoolean("adr"));
    }

    @Test
    public void activationBySms() throws Exception {
        String phone = freshPhone(), changed = freshPhone();
        click(register(startScreen(), phone, "Oleg"), R.id.id_owner_truck_type1);
        VehiclePropertiesActivity props = open(VehiclePropertiesActivity.class);
        type(props, R.id.id_owner_tonnage, "."); // a lone point reads as 0 t
        click(props, R.id.id_owner_further);
        ActivationInviteActivity invite = open(ActivationInviteActivity.class);
        IntlPhoneInput input = (IntlPhoneInput) invite.findViewById(R.id.id_phone_number);
        // The invite screen is prefilled with the phone used at sign-up, with a leading plus.
        assertEquals("+" + phone, input.getText());
        input.setNumber("+" + changed);
        // Without a network the changed number is not taken and no code is asked for.
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The active network is saved and then cleared so that the app sees no connection; it is
        // restored below, before the second click.
        shadowOf(network).setActiveNetworkInfo(null);
        click(invite, R.id.id_owner_further);
        TestBackend.await("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("интернет"));
        // Offline, no screen is started and the provider keeps the old phone.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(phone, prov().getPhone());
        shadowOf(network).setActiveNetworkInfo(online);
        click(invite, R.id.id_owner_further);
        ActivationActivity code = open(ActivationActivity.class);
        // Once online, the changed number replaces the old one in the provider.
        assertEquals(changed, prov().getPhone());
        TestBackend.await("the SMS code", () -> !TestBackend.smsCode(changed).isEmpty());

        // Picks a code that surely differs from the real one: 1111 when the SMS code is 0000, and
        // 0000 otherwise.
        type(code, R.id.id_code_number, "0000".equals(TestBackend.smsCode(changed)) ? "1111" : "0000");
        click(code, R.id.id_owner_further);
        TestBackend.await("the refusal", () -> "Не верные данные для активации".equals(ShadowToast.getTextOfLatestToast()));
        type(code, R.id.id_code_number, TestBackend.smsCode(changed));
        click(code, R.id.id_owner_further);
        ActivationDoneActivity done = open(ActivationDoneActivity.class);
        assertTrue(prov().getActivated());
        // The done screen first asks for fine location; answerPermission checks that request and
        // answers it as granted, after which the home screen opens.
        answerPermission(done);
        next(DriverProfileActivity.class);
        // The backend profile now holds the changed number, not the one used at sign-up.
        assertEquals(changed, profile(prov().getKey()).getString("phone"));
    }
}
