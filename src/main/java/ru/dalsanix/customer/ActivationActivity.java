/*
 * Drives the phone activation screen: it shows the stored phone, waits briefly for an SMS code,
 * and on the button press sends the entered code to the server. When no customer key is stored yet
 * it first posts to "auth" to obtain one, stores it through CustomerInfoProvider and only then
 * posts to "verifyPhone"; with a key it goes straight to "verifyPhone". The "verifyPhone" reply
 * lands in responceAvailable, which opens ActivationDoneActivity in restore mode or
 * CustomerProfileActivity otherwise, and finishes this screen. While a request is in flight the
 * progress bar shows and the button is disabled; every reply or cancellation reverses that.
 */
package ru.dalsanix.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class ActivationActivity extends AppCompatActivity
        implements View.OnClickListener, ResponceAvailableInterface {

    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int CUSTOMER_PERMISSIONS = 123;

    private EditText m_codeEdit = null;
    private ProgressDialog m_progress = null;

    private Handler m_handler = null;

    /**
     * True when started with the RESTORE_CUSTOMER extra; decides which screen follows a successful
     * verification.
     */
    private boolean mIsRestore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_activate);

        Toolbar toolbar = (Toolbar)findViewById(R.id.id_owner_toolbar);
        setSupportActionBar(toolbar);
        ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
        }

        getFurtherView().setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mIsRestore = intent.getBooleanExtra("RESTORE_CUSTOMER", false);
        }
        m_codeEdit = (EditText)findViewById(R.id.id_code_number);
        getProgressView().setVisibility(View.INVISIBLE);

        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        TextView phoneView = (TextView)findViewById(R.id.id_owner_phone_view);
        if (phoneView != null) {
            // The stored phone is shown with a leading "+", e.g. 7123 becomes +7123.
            phoneView.setText("+" + prov.getCustomerPhone());
        }

        m_handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Expects the code as a String in obj; a null obj leaves the field untouched and
                // only dismisses the dialog.
                String code = (String)msg.obj;
                if (code != null) {
                    m_codeEdit.setText(code);
                }
                if (m_progress != null) {
                    m_progress.dismiss();
                }
                return true;
            }
        });

        // The dialog is shown on every creation, whether or not an SMS arrives; it closes by
        // itself after three seconds.
        startWaiting();
    }

    private void startWaiting() {
        // Indeterminate dialog that the user can close with back or with a touch outside.
        m_progress = ProgressDialog.show(this, "Ожидание смс...",
                "Ожидайте смс с кодом подтверждения...", true);

        m_progress.setCanceledOnTouchOutside(true);
        m_progress.setCancelable(true);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_progress != null) {
                    m_progress.dismiss();
                }
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
            @NonNull int[] grantResults) {

        if (requestCode == CUSTOMER_PERMISSIONS) {
            // Only the first result is checked; waiting restarts only when that permission was
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWaiting();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the activity's window when the activity
        // leaves the foreground.
        if (m_progress != null) {
            m_progress.dismiss();
        }
    }

    @NonNull
    private View getProgressView() {
        View result = findViewById(R.id.id_owner_activation_progressBar);
        // Fails with an AssertionFailedError if the layout lacks the view, which is why callers
        // use the result without a null check.
        Assert.assertNotNull(result);
        return result;
    }

    @NonNull
    private View getFurtherView() {
        View result = findViewById(R.id.id_owner_further);
        Assert.assertNotNull(result);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // Only touches not consumed by a child view reach here, so tapping empty space drops the
        // keyboard of the focused field.
        if (view != null) {
            // Hide the keyboard.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void responceAvailable(JSONObject resJsonObj, String error) {

        // Reply to "verifyPhone"; the UI is unlocked first so it is usable whatever the outcome.
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);

        try {
            // Success needs a "status" field equal to exactly "ok"; a null reply, a missing status
            // or any other value clears the code and shows the error toast.
            if (resJsonObj == null || !resJsonObj.has("status") ||
                    !resJsonObj.getString("status").equals("ok")) {

                m_codeEdit.setText("");
                Toast.makeText(this, "Не верные данные для активации", Toast.LENGTH_LONG).show();
            } else {
                Intent intent;
                if (mIsRestore) {
                    intent = new Intent(this, ActivationDoneActivity.class);

                } else {
                    intent = new Intent(this, CustomerProfileActivity.class);
                    // Tells the profile screen this is its first opening.
                    intent.putExtra("FIRST_TIME", true);
                }
                startActivity(intent);
                // Finishing keeps the activation screen off the back stack.
                finish();
            }
        } catch (Exception ex) {
            // Exceptions are printed; the screen stays open with the button already enabled.
            ex.printStackTrace();
        }
    }

    @Override
    public void responceCanceled() {
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);
        Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте " +
                "соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View button) {

        getProgressView().setVisibility(View.VISIBLE);
        getFurtherView().setEnabled(false);

        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // Hyphens are stripped, so "12-34" is sent as "1234".
        final String code = m_codeEdit.getText().toString().replace("-", "");
        final String key = prov.getCustomerKey();
        final String phone = prov.getCustomerPhone();

        final ActivationActivity activity = this;
        // Callback for the "auth" request only; its reply carries the new customer key.
        ResponceAvailableInterface ra = new ResponceAvailableInterface() {
            @Override
            public void responceAvailable(JSONObject resJsonObj, String error) {
                getProgressView().setVisibility(View.INVISIBLE);
                getFurtherView().setEnabled(true);
                try {
                    if (resJsonObj != null) {
                        // A reply that is not null but has no "key" throws here, and the user is
                        // told as for a missing reply.
                        String key = resJsonObj.getString("key");
                        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                        prov.setCustomerKey(key);

                        // Reads the key back from the provider, so the value just stored is the
                        // one sent.
                        verifyPhone(prov.getCustomerKey(), prov.getCustomerPhone(), code);
                    } else {
                        Toast.makeText(activity, "Не правильный номер телефона или код",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, "Не правильный номер телефона или код",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void responceCanceled() {
                // Cancellation reuses the activity's network error handling.
                activity.responceCanceled();
            }
        };

        // An empty stored key means the customer has no key yet, so one is requested first.
        if (key.isEmpty()) {
            JSONObject o = new JSONObject();
            try {
                o.put("number", phone);
                o.put("code", code);
                // Both requests identify the user type as "org".
                o.put("user_type", "org");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            prov.PostAsyncJSON(ra, "auth", o);

        } else {

            verifyPhone(prov.getCustomerKey(), prov.getCustomerPhone(), code);
        }
    }

    private void verifyPhone(String key, String phone, String code) {
        // data required
        // key - A user identifier.
        // number - A phone number a new user authenticating with.
        // code - A code a new user entered.
        JSONObject o = new JSONObject();
        try {
            o.put("key", key);
            o.put("number", phone);
            o.put("code", code);
            o.put("user_type", "org");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // The reply goes to this activity's responceAvailable, not to the auth callback.
        prov.PostAsyncJSON(ActivationActivity.this, "verifyPhone", o);
    }
}
