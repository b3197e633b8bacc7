/*
 * Shows the owners passed in the intent inside a ListImplPage fragment and lets the user open one
 * group chat with them. A Handler runnable refreshes the toolbar subtitle every 500 ms with the
 * fragment's selected and total counts. The go-to-chat view sends the fragment's owners and the
 * customer key to OneToAlotPrivateChatActivity2.
 */
package ru.dalsanix.customer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.OneToAlotPrivateChatActivity2;

public class BestsOwnersActivity extends AppCompatActivity implements View.OnClickListener {
    private ListImplPage m_fragment;
    private Handler mHandler = new Handler();
    /**
     * Re-posts itself at the end of every run, so after updateText schedules the first run the
     * subtitle keeps updating every 500 ms until the screen is destroyed. It only writes the subtitle once both the action bar
     * and the fragment exist.
     */
    private Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            ActionBar ab = getSupportActionBar();
            if (ab != null && m_fragment != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setSubtitle(
                        String.format(getResources().getString(R.string.string_users_in_bests_chat), m_fragment.selected(), m_fragment.all())
                );
            }
            mHandler.postDelayed(this, 500);
        }
    };
    /**
     * Extra key for the owner list that onCreate reads.
     */
    public static final String OWNERS = "OWNERS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_bests_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        View gotoChats = findViewById(R.id.id_goto_chat);
        gotoChats.setOnClickListener(this);

        ArrayList<OwnerInfo> owners = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            // The empty default list is kept only when there is no intent. Otherwise the extra's
            // value is used as it is.
            owners = intent.getParcelableArrayListExtra(OWNERS);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        m_fragment = new ListImplPage();
        Bundle args = new Bundle();
        // Arguments the ListImplPage fragment is created with: the bests flag and the owner list
        // under "OWNERS".
        args.putBoolean("IS_BESTS_FOR", true);
        args.putParcelableArrayList("OWNERS", owners);
        m_fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.container, m_fragment).commit();
        updateText();
    }

    private void updateText() {
        mHandler.postDelayed(mUpdater, 500);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mUpdater);
        super.onDestroy();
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
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens the chat only when the fragment reports at least one owner. Otherwise the tap does
        // nothing.
        if (!m_fragment.owners().isEmpty()) {
            Intent intent = new Intent(this, OneToAlotPrivateChatActivity2.class);
            CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
            intent.putExtra("OWNERS", m_fragment.owners());
            intent.putExtra("INITIATOR_KEY", prov.getCustomerKey());
            startActivity(intent);
        }
    }
}
