package ru.dalsanix.customer;

import android.Manifest;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.robolectric.Robolectric;


import ru.dalsanix.TestBackend;
import ru.dalsanix.app.DispatcherActivity;
import ru.dalsanix.app.MainActivity;
import ru.dalsanix.app.R;

import static ru.dalsanix.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer's steps as a user takes them, shared by the customer job tests.
 */
final class CustomerSteps {

    private CustomerSteps() {
    }

    /**
     * A fresh install (TestBackend.start binds the providers to this test's application), location
     * allowed, the launcher start followed to the start screen.
     */
    static MainActivity startScreen() throws Exception {
        app().getSharedPreferences(app().getPackageName() + "CustomerInfoProvider", 0).edit().clear().commit();
        TestBackend.start();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(DispatcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent main = next(MainActivity.class);
        TestBackend.await("the params dictionary", () -> !CustomerInfoProvider.getInstance().getPreferences()
                .read(R.string.string_app_get_params_values, "").isEmpty());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** From the start screen's customer button through the invite to the code screen. */
    static ActivationActivity requestCode(MainActivity main, String phone) {
        click(main, R.id.id_main_button_customer);
        InviteActivation invite = open(InviteActivation.class);
        click(invite, R.id.id_register);
        ActivationInviteActivity phoneScreen = open(ActivationInviteActivity.class);
        ((IntlPhoneInput) phoneScreen.findViewById(R.id.id_phone_number)).setNumber("+" + phone);
        click(phoneScreen, R.id.id_further);
        return open(ActivationActivity.class);
    }

    /** Registers a new customer with a name and returns the search screen's intent. */
    static Intent activate(MainActivity main, String phone, String name) {
        ActivationActivity code = requestCode(main, phone);
        type(code, R.id.id_code_number, TestBackend.smsCode(phone));
        click(code, R.id.id_owner_further);
        CustomerProfileActivity profile = open(CustomerProfileActivity.class);
        type(profile, R.id.id_owner_name, name);
        click(profile, R.id.id_owner_further);
        click(open(ActivationDoneActivity.class), R.id.id_go_further);
        return next(SearchBurgerActivity.class);
    }

    /** Taps the drawer item at this position (hidden items counted). */
    static void drawer(SearchBurgerActivity search, int position) {
        ListView list = find(find(search.getWindow().getDecorView(), DrawerLayout.class).getChildAt(1), ListView.class);
        for (int row = 0; row < list.getCount(); row++)
            if (list.getItemIdAtPosition(row) == position)
                list.performItemClick(null, row, position);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
