/*
 * Collects the customer's phone number, registers it with the server in two steps and then opens
 * ActivationActivity. onCreate fills the phone input from the number kept in CustomerInfoProvider
 * and may ask for fine location permission; any denial closes the screen. onClick strips a leading
 * plus, checks the number, saves it and posts "authPhone". Its anonymous callback stores the
 * returned key and whether the server requires a code, then posts "requestCode" with this activity
 * as the callback. When that second reply arrives, responceAvailable starts ActivationActivity and
 * passes the m_restoreCustomer flag.
 */
package ru.dalsanix.customer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class ActivationInviteActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {

    private ProgressBar m_progressBar;
    /**
     * Extra key under which responceAvailable passes m_restoreCustomer to ActivationActivity.
     */
    public final static String RESTORE_CUSTOMER = "RESTORE_CUSTOMER";

    private IntlPhoneInput m_phone = null;
    private String m_phoneNumber = null;
    /**
     * Starts true and is set false only in onRequestPermissionsResult on a denial; nothing sets it
     * back.
     */
    private boolean m_isCustomerAllowed = true;
    /**
     * Set by the authPhone callback: true only when the reply's "require" field is exactly "code".
     * It is forwarded once the requestCode reply arrives.
     */
    private boolean m_restoreCustomer = false;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int CUSTOMER_PERMISSIONS = 123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activate_invite_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.id_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // Read before fillGui, which prefills the input from this field.
        m_phoneNumber = prov.getCustomerPhone();
        m_progressBar = (ProgressBar) findViewById(R.id.id_progressBar);
        m_progressBar.setVisibility(View.GONE);
        TextView further = (TextView) findViewById(R.id.id_further);
        if (further != null) {
            further.setOnClickListener(this);
        }
        m_phone = (IntlPhoneInput) findViewById(R.id.id_phone_number);
        fillGui();
        // Permission is requested only when it is not granted and no rationale should be shown. If
        // a rationale is due, nothing is asked and the screen stays open.
        int code = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (code != PackageManager.PERMISSION_GRANTED && !ask) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    CUSTOMER_PERMISSIONS);
        }
    }

    public void fillGui() {
        // A null or empty stored number leaves the input as it is. Otherwise the prefix string is
        // put in front, because onClick stores the number without its leading plus.
        if (m_phoneNumber != null && !m_phoneNumber.isEmpty()) {
            m_phone.setNumber(getString(R.string.string_phone_clear_prefix_plus) + m_phoneNumber);
        }
    }


    /**
     * Hides the soft keyboard on touches that reach the activity, i.e. those no view has consumed,
     * then keeps the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Implement base up navigation
                onBackPressed();
                break;
        }
        // Returns true for every item, so items other than home are also reported as handled.
        return true;
    }
    @Override
    public void responceAvailable(JSONObject obj, String statusMessage) {
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra(RESTORE_CUSTOMER, m_restoreCustomer);
        startActivity(intent);
        finish();
    }
    @Override
    public void responceCanceled() {
        m_progressBar.setVisibility(View.GONE);
        Toast toast = Toast.makeText(this,
                "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.",
                Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View button) {
        String phoneNum = m_phone.getText();
        // The plus is removed before checking and storing, e.g. "+15550100" becomes "15550100".
        // fillGui adds it back through a string resource.
        if (phoneNum != null && !phoneNum.isEmpty() && phoneNum.charAt(0) == '+') {
            phoneNum = phoneNum.substring(1, phoneNum.length());
        }
        // isGlobalPhoneNumber also fails for an empty string, so an empty input shows the prompt.
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNum)) {
            Toast toast = Toast.makeText(this, "Укажите телефон", Toast.LENGTH_LONG);
            toast.show();
        } else {
            final String phoneNumber = phoneNum;
            if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                Toast toast = Toast.makeText(this, "Укажите телефон", Toast.LENGTH_LONG);
                toast.show();
            } else {
                final CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                m_progressBar.setVisibility(View.VISIBLE);
                // Kept so the anonymous callback can use the activity as the Toast context and as
                // the callback for the second request.
                final ActivationInviteActivity activity = this;
                ResponceAvailableInterface ra = new ResponceAvailableInterface() {
                    @Override
                    public void responceAvailable(JSONObject obj, String statusMessage) {
                        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                        if (obj != null) {
                            try {
                                // getString throws JSONException when "key" or "require" is
                                // missing. That skips the rest of the block, including
                                // setCustomerPhone, but requestCode is still posted below. The
                                // "null" check matters because org.json returns the literal string
                                // "null" for a JSON null.
                                String key = obj.getString("key");
                                if (key != null && !key.equals("null")) {
                                    prov.setCustomerKey(key);
                                }
                                String require = obj.getString("require");
                                // Any "require" value other than "code" clears the flag.
                                m_restoreCustomer = require.equals("code");
                                prov.setCustomerPhone(phoneNumber);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        JSONObject o = new JSONObject();
                        try {
                            o.put("number", phoneNumber);
                            o.put("user_type", "org");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Second step of the chain: the reply to requestCode goes to the
                        // activity's own responceAvailable, not to this anonymous object.
                        prov.PostAsyncJSON(activity, "requestCode", o);
                    }
                    @Override
                    public void responceCanceled() {
                        m_progressBar.setVisibility(View.GONE);
                        Toast toast = Toast.makeText(activity,
                                "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                };
                // The phone is saved before authPhone is sent, so it stays stored even if that
                // request is canceled.
                prov.setCustomerPhone(phoneNumber);
                JSONObject o = new JSONObject();
                try {
                    o.put("number", phoneNumber);
                    o.put("user_type", "org");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                prov.PostAsyncJSON(ra, "authPhone", o);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CUSTOMER_PERMISSIONS: {
                int len = permissions.length;
                // Stops at the first denied entry. Each grantResults entry is paired with the
                // permission at the same index.
                for (int idx=0; idx < len; ++idx) {
                    if (grantResults[idx] == PackageManager.PERMISSION_DENIED) {
                        m_isCustomerAllowed = false;
                        break;
                    }
                }
                if (!m_isCustomerAllowed) {
                    // A denial closes the activity. Since the flag is never reset, it also stays
                    // false if the same instance is asked again.
                    finish();
                }
                break;
            }
        }
    }

}
