/*
 * Lets the customer edit a name and title, with the stored phone shown read-only. When FIRST_TIME
 * is false, it fills the fields from the cached profile, asks the server for "get_private_profile"
 * and fills them again when the reply comes. When it is true, the fields start empty and saving
 * continues to ActivationDoneActivity. Saving posts "set_profile" without waiting for a reply and
 * then closes the screen.
 */
package ru.dalsanix.customer;

import android.content.Intent;
import android.os.Bundle;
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

import ru.dalsanix.api.CustomerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class CustomerProfileActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {
    /**
     * Intent extra that marks the first run after activation. It defaults to false when absent.
     */
    public final static String FIRST_TIME = "FIRST_TIME";

    private EditText mName = null;
    private EditText mTitle = null;
    private boolean mIsFirstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_profile_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.id_owner_phone_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View further = getFurtherView();
        further.setOnClickListener(this);
        mName = (EditText) findViewById(R.id.id_owner_name);
        mTitle = (EditText) findViewById(R.id.id_title);
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        TextView phone = (TextView) findViewById(R.id.id_phone);
        // The stored phone has no leading plus, so the prefix string is put in front for display.
        phone.setText(getResources().getString(R.string.string_phone_clear_prefix_plus)+prov.getCustomerPhone());
        Intent intent = getIntent();
        if (intent != null) {
            mIsFirstTime = intent.getBooleanExtra(FIRST_TIME, false);
        }
        // On the first run the cached profile is neither shown nor requested.
        if (!mIsFirstTime) {
            fillGui();
            JSONObject o = new JSONObject();
            try {
                o.put("key", prov.getCustomerKey());
                o.put("user_type", "org");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // responceAvailable calls fillGui again. fillGui reads the stored profile, not the
            // response object.
            prov.PostAsyncJSON(this, "get_private_profile", o);
        }
    }
    private void fillGui() {
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        CustomerInfo info = prov.customerInfo();
        if (info != null) {
            String name = info.getName();
            // org.json's getString returns the literal "null" for a JSON null, so such values
            // leave the field blank. Title is compared from the constant side, so a null title is
            // also skipped.
            if (!name.equals("null")) {
                mName.setText(name);
            }
            String title = info.getTitle();
            if (!"null".equals(title)) {
                mTitle.setText(title);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View button) {
        // Only the name is required; an empty title is still saved.
        if (mName.getText().toString().isEmpty()) {
            Toast toast = Toast.makeText(this,
                    "Пожалуйста, заполните профиль.",
                    Toast.LENGTH_LONG);
            toast.show();
        } else {
            CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
            JSONObject o = new JSONObject();
            try {
                JSONObject profile = new JSONObject();
                profile.put("name", mName.getText().toString());
                profile.put("title", mTitle.getText().toString());
                o.put("key", prov.getCustomerKey());
                o.put("profile", profile);
                o.put("user_type", "org");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Fire-and-forget: the screen closes, and on the first run moves on, whatever the
            // server answers.
            prov.PostAsyncJSON(null, "set_profile", o);
            if (mIsFirstTime) {
                startActivity(new Intent(this, ActivationDoneActivity.class));
            }
            finish();
        }
    }
    @NonNull
    private View getFurtherView() {
        TextView result = (TextView) findViewById(R.id.id_owner_further);
        Assert.assertNotNull(result);
        return result;
    }
    /**
     * A canceled profile request leaves the fields showing the cached values.
     */
    @Override
    public void responceCanceled() {
    }
    @Override
    public void responceAvailable(JSONObject response, String statusMessage) {
        fillGui();
    }
}
