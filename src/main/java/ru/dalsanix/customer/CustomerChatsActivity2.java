/*
 * Hosts the customer's private chat list and connects it to PrivateFoneService while the screen is
 * visible. createPrivates builds the fragment from the stored customer id, name and key. It also
 * builds a ServiceConnection that, on binding, hands the service to the fragment and starts a
 * session with a PrivateChatHandler and a PrivateChatRequester. onResume starts and binds the
 * service with the customer key, and onPause unbinds and stops it, so the session runs only
 * between those two calls.
 */
package ru.dalsanix.customer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ru.dalsanix.api.CustomerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.FoneService;
import ru.dalsanix.chat.PrivateChatsFragment2;
import ru.dalsanix.chat.PrivateFoneService;
import ru.dalsanix.chat.api.PrivateChatHandler;
import ru.dalsanix.chat.api.PrivateChatRequester;

public final class CustomerChatsActivity2 extends AppCompatActivity {
    private PrivateChatsFragment2 mPrivateChatsFragment;
    private ServiceConnection mPrivatesConnection;
    private FoneService mPrivateService;
    private String mInitiatorKey;

    /**
     * Must run before onCreate commits the fragment and before onResume binds, since both use the
     * fields it sets.
     */
    private void createPrivates() {
        mPrivateChatsFragment = new PrivateChatsFragment2();
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        CustomerInfo info = prov.customerInfo();
        mInitiatorKey = prov.getCustomerKey();
        Bundle args = new Bundle();
        args.putParcelable("chatInitiator",
                new ChatInitiator(Integer.parseInt(info.getUserId()), info.getName()));
        args.putString("INITIATOR_KEY", mInitiatorKey);
        mPrivateChatsFragment.setArguments(args);
        mPrivatesConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                // Casts the binder to FoneService.LocalBinder. The service must be set on the
                // fragment before initSession, so the handler's fragment already has it.
                mPrivateService = ((FoneService.LocalBinder)binder).getService();
                mPrivateChatsFragment.setService(mPrivateService);
                mPrivateService.initSession(
                        new PrivateChatHandler(mPrivateChatsFragment),
                        new PrivateChatRequester());
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_chats_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.id_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        createPrivates();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, mPrivateChatsFragment).commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Intent oIntent = new Intent(this, PrivateFoneService.class);
        // The customer key is sent under "CHAT_KEY" both when starting the service and when
        // binding it.
        oIntent.putExtra("CHAT_KEY", mInitiatorKey);
        startService(oIntent);
        bindService(oIntent, mPrivatesConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unbinds before stopping. The service stops only when neither the start nor a binding
        // keeps it alive.
        unbindService(mPrivatesConnection);
        Intent oIntent = new Intent(this, PrivateFoneService.class);
        stopService(oIntent);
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
}
