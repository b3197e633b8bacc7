/*
 * Confirms a finished activation: on creation it marks the customer as activated in
 * CustomerInfoProvider, then offers a button to continue and a link to the instruction pager.
 * Continuing and pressing back both open SearchBurgerActivity and finish this screen.
 */
package ru.dalsanix.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.dalsanix.app.R;
import ru.dalsanix.app.ViewPagerActivity;

public final class ActivationDoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_activation_done);

        CustomerInfoProvider.getInstance().setCustomerActivated(true);

        View further = findViewById(R.id.id_go_further);
        further.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final ActivationDoneActivity activity = this;
        View inst = findViewById(R.id.id_view_instruction);
        inst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instructions open on top of this screen, which stays on the back stack.
                Intent intent = new Intent(activity, ViewPagerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Runs the normal back handling first, then opens the search screen, so back leads forward
        // rather than to the previous screen.
        super.onBackPressed();
        Intent intent = new Intent(this, SearchBurgerActivity.class);
        startActivity(intent);
        finish();
    }
}
