/*
 * Robolectric tests walk the customer's sign-up from the start screen, using the CustomerSteps
 * helpers and the test backend, which also hands out each SMS code. The activation test runs twice
 * on one phone: first as a new customer, then as a known customer, for whom the profile step is
 * skipped. Progress is judged by which activity each screen starts next and by what the customer
 * info provider records.
 */
package ru.dalsanix.customer;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.dalsanix.TestBackend;
import ru.dalsanix.app.MainActivity;
import ru.dalsanix.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.customer.CustomerSteps.*;

/** Jobs 1-3: the invite, activation by phone and SMS code, the customer's profile. */
@RunWith(RobolectricTestRunner.class)
public class CustomerActivationTest {

    @Test
    public void inviteOffersRegistrationOrSearchAndRemembersDontShow() throws Exception {
        MainActivity main = startScreen();
        click(main, R.id.id_main_button_customer);
        // turned on its first opening, the invite still offers to go further
        InviteActivation invite = Robolectric.buildActivity(InviteActivation.class, next(InviteActivation.class))
                .setup().recreate().get();
        assertTrue(shown(invite.findViewById(R.id.id_go_further)));
        ((CheckBox) invite.findViewById(R.id.dont_show)).setChecked(true);
        // Going further with don't show ticked starts the unactivated search and also closes the
        // invite.
        click(invite, R.id.id_go_further);
        next(SearchActivityNotActivated.class);
        assertTrue(invite.isFinishing());

        // "don't show" sends the customer button straight to the search next time
        click(main, R.id.id_main_button_customer);
        next(SearchActivityNotActivated.class);
    }

    @Test
    public void activationByPhoneAndCode() throws Exception {
        MainActivity main = startScreen();
        // A phone the backend has not seen, so the code request treats the user as new.
        String phone = freshPhone();
        ActivationActivity code = requestCode(main, phone);
        // The default here is true, so a false result proves the extra was set and marks this as
        // no restore.
        assertFalse(code.getIntent().getBooleanExtra(ActivationInviteActivity.RESTORE_CUSTOMER, true));
        String sms = TestBackend.smsCode(phone);
        // The backend's codes are four digits.
        assertEquals(4, sms.length());

        // A wrong code that can never equal the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        type(code, R.id.id_code_number, sms.equals("0000") ? "1111" : "0000");
        click(code, R.id.id_owner_further);
        TestBackend.await("the wrong code refused", () -> "Не верные данные для активации".equals(ShadowToast.getTextOfLatestToast()));
        // The code field is emptied and the screen stays open for another try.
        assertEquals("", ((EditText) code.findViewById(R.id.id_code_number)).getText().toString());
        assertFalse(code.isFinishing());

        type(code, R.id.id_code_number, sms);
        click(code, R.id.id_owner_further);
        // A new customer is asked for a profile before activation completes.
        CustomerProfileActivity profile = open(CustomerProfileActivity.class);
        type(profile, R.id.id_owner_name, "Ольга");
        click(profile, R.id.id_owner_further);
        ActivationDoneActivity done = open(ActivationDoneActivity.class);
        // By the time the done screen opens, the provider records the customer as activated.
        assertTrue(CustomerInfoProvider.getInstance().getCustomerActivated());
        click(done, R.id.id_go_further);
        next(SearchBurgerActivity.class);

        // A known phone on a fresh install: auth gets the key, and the profile is skipped
        main = startScreen();
        code = requestCode(main, phone);
        // For the same phone the flow is now a restore; the default of false means a true result
        // proves the extra was set.
        assertTrue(code.getIntent().getBooleanExtra(ActivationInviteActivity.RESTORE_CUSTOMER, false));
        type(code, R.id.id_code_number, TestBackend.smsCode(phone));
        click(code, R.id.id_owner_further);
        open(ActivationDoneActivity.class);
        // The restore hands back the customer key without any profile step in between.
        assertFalse(CustomerInfoProvider.getInstance().getCustomerKey().isEmpty());
        assertTrue(CustomerInfoProvider.getInstance().getCustomerActivated());
    }

    @Test
    public void profileLoadsAndSavesNameAndCompany() throws Exception {
        // activate runs the whole sign-up and returns the search screen's intent, built here so
        // its drawer can be read.
        final SearchBurgerActivity search = Robolectric.buildActivity(SearchBurgerActivity.class,
                activate(startScreen(), freshPhone(), "Анна")).setup().get();
        // The drawer's user name fills in only after the backend answers.
        TestBackend.await("the name in the drawer", () -> "Анна".equals(search.userName.getText().toString()));
        // Drawer item 1 opens the profile.
        drawer(search, 1);
        final CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        CustomerProfileActivity profile = open(CustomerProfileActivity.class);
        final EditText name = (EditText) profile.findViewById(R.id.id_owner_name);
        TestBackend.await("the profile loaded", () -> "Анна".equals(name.getText().toString()));

        // An empty name is refused with a toast, and the screen stays open.
        name.setText("");
        click(profile, R.id.id_owner_further);
        assertEquals("Пожалуйста, заполните профиль.", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        // Clearing the stored set_profile answer means the wait below can pass only on this save's
        // reply.
        prov.getPreferences().clear("set_profile");
        name.setText("Анна Иванова");
        type(profile, R.id.id_title, "ООО Груз");
        click(profile, R.id.id_owner_further);
        // A valid save closes the screen at once, before the backend has answered.
        assertTrue(profile.isFinishing());
        TestBackend.await("the profile saved", () -> prov.getPreferences().read("set_profile", new JSONObject()).has("status"));

        // Reopened, the profile is loaded again, so both the company and the changed name must
        // come back.
        drawer(search, 1);
        CustomerProfileActivity again = open(CustomerProfileActivity.class);
        final EditText title = (EditText) again.findViewById(R.id.id_title);
        TestBackend.await("the saved profile loaded", () -> "ООО Груз".equals(title.getText().toString()));
        assertEquals("Анна Иванова", ((EditText) again.findViewById(R.id.id_owner_name)).getText().toString());
    }
}
