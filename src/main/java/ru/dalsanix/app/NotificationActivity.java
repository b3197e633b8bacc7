/*
 * Shows the title and body strings carried as extras by the intent that opened it; Back handling
 * comes from BaseBackActivity.
 */
package ru.dalsanix.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

/**
 * Shows a push message's title and body; Back closes it.
 */
public class NotificationActivity extends BaseBackActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the two text views can be found. A missing extra leaves
        // its view empty.
        setContentView(R.layout.activity_notification);
        ((TextView) findViewById(R.id.id_notification_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.id_notification_body)).setText(getIntent().getStringExtra("body"));
    }

    /**
     * Everything shown comes from the intent, so no saved state is needed.
     */
    @Override
    protected void restoreFromBundle(@Nullable Bundle bundle) {
        // Nothing to restore
    }
}
