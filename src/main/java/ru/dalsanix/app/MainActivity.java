/*
 * Shows the start screen: a looping crossfade slideshow on one ImageView, a play button, and owner
 * and customer buttons that open different screens depending on stored activation state. onCreate
 * first shows an update dialog when the launching intent carries an Update extra. It then attaches
 * one kind of click listener to four views and starts the slideshow Runnable, which reposts itself
 * on a main-thread Handler until the image is tapped. The Runnable and the listeners share
 * mCurrentIndex, and both run on the main thread.
 */
package ru.dalsanix.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import junit.framework.Assert;

import org.androidannotations.annotations.ViewById;

import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.StdUtils;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.customer.InviteActivation;
import ru.dalsanix.customer.SearchActivityNotActivated;
import ru.dalsanix.customer.SearchBurgerActivity;
import ru.dalsanix.owner.DriverProfileActivity;
import ru.dalsanix.owner.FirstTimeHintActivity;
import ru.dalsanix.owner.OwnerInfoProvider;
import ru.dalsanix.owner.ProfileActivity;

public final class MainActivity extends BaseLastActivity {

    /**
     * Length in milliseconds of each crossfade; it is also the wait after starting one, so the
     * next step begins as the fade ends.
     */
    private final static int SLIDE_SHOW_TRANSITION = 800;
    /**
     * Milliseconds the prepared pair of slides stays still before its crossfade starts.
     */
    private final static int SLIDE_SHOW_DELAY = 1000;

    /**
     * Slideshow step counter: an even value means the next run prepares layers, an odd value means
     * it starts a crossfade.
     */
    private int mCurrentIndex;
    @ViewById(R.id.id_main_slideshow_image)
    ImageView mMainSlides;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mMainSlides = (ImageView) findViewById(R.id.id_main_slideshow_image);

        if (getIntent() != null) {
            // The extra is read under the key "Update" and cast, so a sender must put a
            // DispatcherActivity.Update there; a missing extra gives null and no dialog.
            DispatcherActivity.Update up = (DispatcherActivity.Update) getIntent().getSerializableExtra("Update");
            if (up != null) {
                showDialog(up);
            }
        }


        // Created in onCreate, so it posts to the main thread; the slideshow and the image-tap
        // case share this instance, which is what lets removeCallbacks stop the loop.
        final Handler handler = new Handler();
        int[] clickIds = { R.id.id_main_button_owner,
                R.id.id_main_button_customer,
                R.id.id_main_slideshow_play,
                R.id.id_main_slideshow_image};
        final Runnable slideManager = new Runnable() {
            @Override
            public void run() {
                // The image's drawable must be a TransitionDrawable, or this cast throws on the
                // first run.
                final TransitionDrawable image = (TransitionDrawable) mMainSlides.getDrawable();
                final boolean isPreparing = mCurrentIndex % 2 == 0;
                int delay = isPreparing ? SLIDE_SHOW_DELAY : SLIDE_SHOW_TRANSITION;
                // Transition step, followed by an 800 ms wait: the index moves to the next even
                // value, or back to 0 when it equals the layer count.
                if (!isPreparing) {
                    if (mCurrentIndex == image.getNumberOfLayers())
                        mCurrentIndex = 0;
                    else
                        mCurrentIndex++;
                    image.startTransition(SLIDE_SHOW_TRANSITION);
                } else {
                    // Prepare step, followed by a 1000 ms wait. For example, at index 0 layers 2
                    // and 3 fill the primary and secondary slots; at index 2 with six layers,
                    // layers 1 and 4 are used; once index + 1 equals the layer count, the
                    // secondary is layer 2.
                    final boolean isLast = mCurrentIndex + 1 == image.getNumberOfLayers();
                    final Drawable primaryDrawable = image.getDrawable(
                            mCurrentIndex == 0 ? 2 : 1
                    );
                    final Drawable secondaryDrawable = image.getDrawable(
                            mCurrentIndex == 0 ? 3 : isLast ? 2 : mCurrentIndex + 2
                    );
                    image.setDrawableByLayerId(R.id.id_main_slideshow_transition_primary, primaryDrawable);
                    image.setDrawableByLayerId(R.id.id_main_slideshow_transition_secondary, secondaryDrawable);
                    image.resetTransition();
                    mCurrentIndex++;
                }

                // Reposting keeps the loop alive; only removeCallbacks in the image-tap case stops
                // it.
                handler.postDelayed(this, delay);
            }
        };

        for (int clickId : clickIds) {
            View clickView = findViewById(clickId);
            // Every id in clickIds must exist in activity_main, or this assertion throws and
            // onCreate fails.
            Assert.assertNotNull(clickView);
            // Needed because inside the anonymous listener, this refers to the listener, while an
            // Intent needs the activity as its Context.
            final MainActivity activity = this;
            clickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    View visibleView = null;
                    switch (view.getId()) {
                        case R.id.id_main_slideshow_play: {
                            startActivity(new Intent(activity, ViewPagerActivity.class));
                            break;
                        }
                        case R.id.id_main_slideshow_image: {
                            // Tapping the slideshow hides it, shows the play button after the
                            // switch, stops the loop and resets the index to a prepare step.
                            view.setVisibility(View.GONE);
                            visibleView = findViewById(R.id.id_main_slideshow_play);
                            handler.removeCallbacks(slideManager);
                            mCurrentIndex = 0;
                            break;
                        }
                        case R.id.id_main_button_owner: {
                            // Activated owners go to DriverProfileActivity; owners who are not
                            // activated but have both a phone and a key stored go to
                            // ProfileActivity; all others go to FirstTimeHintActivity.
                            final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                            final Intent intent;
                            if (!prov.getActivated()) {
                                if (!prov.getPhone().isEmpty() && !prov.getKey().isEmpty()) {
                                    intent = new Intent(activity, ProfileActivity.class);
                                } else {
                                    intent = new Intent(activity, FirstTimeHintActivity.class);
                                }
                            } else {
                                intent = new Intent(activity, DriverProfileActivity.class);
                            }
                            startActivity(intent);
                            break;
                        }
                        case R.id.id_main_button_customer: {
                            // Activated customers open SearchBurgerActivity; otherwise the
                            // CUSTOMER_REGISTERED_KEY preference, false when unset, picks
                            // SearchActivityNotActivated when true and InviteActivation when
                            // false.
                            CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                            boolean isCustomerActivated = prov.getCustomerActivated();
                            boolean dontShowCustReg = new Preferences(getApplicationContext())
                                    .read("CUSTOMER_REGISTERED_KEY", false);
                            final Intent intent;
                            if (isCustomerActivated) {
                                intent = new Intent(activity, SearchBurgerActivity.class);
                            } else {
                                intent = new Intent(activity, dontShowCustReg ?
                                        SearchActivityNotActivated.class : InviteActivation.class);
                            }
                            startActivity(intent);
                            break;
                        }
                    }

                    if (visibleView != null) {
                        visibleView.setVisibility(View.VISIBLE);
                    }
                }

            });
        }

        // The loop starts with a prepare step, so the first crossfade begins after
        // SLIDE_SHOW_DELAY.
        mCurrentIndex = 0;
        handler.post(slideManager);
    }


    @Override
    protected void restoreFromBundle(@Nullable final Bundle bundle) {
        // Nothing to restore
    }


    private void showDialog(final DispatcherActivity.Update up) {
        // None returns without a dialog; Critical and Uncritical each set their own message, and
        // any other value gets only the title.
        if (up == DispatcherActivity.Update.None) {
            return;
        }

        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Обновите приложение...");
        if (up == DispatcherActivity.Update.Critical) {
            ad.setMessage("Чтобы продолжить пользоваться приложением - вам установить обновление с Google Play.");
        }
        if (up == DispatcherActivity.Update.Uncritical) {
            ad.setMessage("Доступно обновление - можете установить обновление с Google Play.");
        }
        ad.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open the store page, falling back to the web page
                String appPackageName = getPackageName();
                try {
                    // The listing is chosen by getPackageName, so it follows this build's package;
                    // StdUtils.killApp runs after the store intent is started.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // Close app
                StdUtils.killApp();
            }
        });

        // Cancel
        ad.setNegativeButton(up == DispatcherActivity.Update.Critical ? "Закрыть приложение" : "Пропустить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // For Critical, the negative button also ends the app through StdUtils.killApp;
                // for other values it only dismisses the dialog.
                if (up == DispatcherActivity.Update.Critical) {
                    StdUtils.killApp();
                }
                dialog.cancel();
            }
        });

        // Not cancelable, so the back key and outside taps cannot dismiss it; the user must pick
        // one of the two buttons.
        ad.setCancelable(false);
        ad.show();
    }


}
