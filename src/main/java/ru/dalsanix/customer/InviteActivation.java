/*
 * Shows the invitation to register, with a register button, a button to go on without registering
 * and a "don't show" checkbox. Each time the screen opens it increments a COUNTER preference, and
 * from the second opening on it hides the go-further button and the checkbox. Both buttons save
 * the checkbox state under CUSTOMER_REGISTERED_KEY, start the chosen screen and finish this one.
 */
package ru.dalsanix.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.dalsanix.api.Preferences;
import ru.dalsanix.app.R;

public final class InviteActivation extends AppCompatActivity implements View.OnClickListener {

    private static final String COUNTER = "COUNTER";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_invite_registration_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_customer_toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }

        TextView text = (TextView) findViewById(R.id.text_invite);
        // Html.fromHtml renders the markup held in the string resource, so the invite text can
        // carry formatting.
        text.setText(Html.fromHtml(getResources().getString(R.string.customer_invite)));

        View bRegister = findViewById(R.id.id_register);

        bRegister.setOnClickListener(this);

        View bNext = findViewById(R.id.id_go_further);

        bNext.setOnClickListener(this);

        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // COUNTER counts how many times this screen has been opened. A recreation after rotation
        // was counted when the screen was opened, so it is not counted again.
        int counter = prov.getPreferences().read(COUNTER, 0);
        if (savedInstanceState != null) {
            counter--;
        }
        // Traced: a first opening reads 0, keeps both views and stores 1. A later opening reads 1,
        // hides them and stores 2. Rotating the first screen reads 1, drops it to 0 and stores 1
        // again.
        if (counter > 0) {
            bNext.setVisibility(View.GONE);
            dontShow().setVisibility(View.GONE);
        }

        // The prefix increment stores the counter plus one.
        prov.getPreferences().write(COUNTER, ++counter);
    }

    @NonNull
    private CheckBox dontShow() {
        return (CheckBox) findViewById(R.id.dont_show);
    }

    @Override
    public void onClick(View view) {
        // Both handled buttons call finish(), so going back does not return to this screen.
        Preferences pr = new Preferences(this);
        switch (view.getId()) {
            case R.id.id_register:
                pr.write("CUSTOMER_REGISTERED_KEY", dontShow().isChecked());
                Intent registerIntent = new Intent(this, ActivationInviteActivity.class);
                startActivity(registerIntent);
                finish();
                break;
            case R.id.id_go_further:
                pr.write("CUSTOMER_REGISTERED_KEY", dontShow().isChecked());
                Intent searchIntent = new Intent(this, SearchActivityNotActivated.class);
                startActivity(searchIntent);
                finish();
                break;
            default:
                break;
        }
    }
}
