/*
 * Robolectric tests of the app's start path. DispatcherActivity opens MainActivity, and also
 * DriverProfileActivity when the owner is activated. MainActivity shows the update prompt, and its
 * slideshow leads to the instruction pager; AddressActivity lists the stored countries. setUp
 * takes the application and starts TestBackend before every test. launch drains the activity
 * intents the app started and waits until the dispatcher finishes. The activation test changes
 * provider state before launching, so that state has to be set before launch is called.
 */
package ru.dalsanix.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.Preferences;
import ru.dalsanix.geo.AddressActivity;
import ru.dalsanix.owner.DriverProfileActivity;
import ru.dalsanix.owner.OwnerInfoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Application from the Robolectric runtime; its shadow records started activities, and it
     * serves as the context for the intents the tests build by hand.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // TestBackend is started before every test, so each test's awaits poll against it.
        TestBackend.start();
    }

    /** Launches DispatcherActivity as the launcher does and returns the intents it starts. */
    private List<Intent> launch() {
        // setup() runs create, start and resume, so the dispatcher begins its start work while it
        // is being built.
        final ActivityController<DispatcherActivity> dispatcher =
                Robolectric.buildActivity(DispatcherActivity.class).setup();
        final List<Intent> started = new ArrayList<>();
        // await calls this check repeatedly until it returns true. Each call drains every intent
        // queued since the previous call, and prepending reverses the order they were drained in.
        // A started screen alone does not end the wait: the dispatcher must also be finishing.
        TestBackend.await("the start screen and the dictionary", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null;
                     next = shadowOf(mApp).getNextStartedActivity())
                    started.add(0, next); // the top of the started stack comes first
                return !started.isEmpty() && dispatcher.get().isFinishing();
            }
        });
        return started;
    }

    @Test
    public void launchOpensTheStartScreenWithNewsAndDictionary() {
        List<Intent> started = launch();
        // With no activated owner exactly one screen is started, and its Update extra None means
        // MainActivity gets no update prompt.
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(DispatcherActivity.Update.None, started.get(0).getSerializableExtra("Update"));
        // The news come from the provider's own load rather than from the launch, so the test
        // waits for them before building MainActivity.
        TestBackend.await("the news", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !OwnerInfoProvider.getInstance().getNews().isEmpty();
            }
        });
        // MainActivity is built from the very intent the dispatcher produced, so it sees the same
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_main_button_owner).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_main_button_customer).getVisibility());
    }

    @Test
    public void activatedOwnerLandsOnTheDriverScreen() {
        // Activation is set on the provider singleton before launch, so the dispatcher starts two
        // screens. After the reversal in launch, MainActivity sits at index 0.
        OwnerInfoProvider.getInstance().setActivated(true);
        List<Intent> started = launch();
        assertEquals(2, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(DriverProfileActivity.class.getName(), started.get(1).getComponent().getClassName());
    }

    @Test
    public void updatePromptOffersToSkipOrToUpdate() {
        // The Uncritical extra is handed straight to MainActivity, bypassing the dispatcher.
        Intent uncritical = new Intent(mApp, MainActivity.class)
                .putExtra("Update", DispatcherActivity.Update.Uncritical);
        Robolectric.buildActivity(MainActivity.class, uncritical).setup();
        // Idling the main looper runs the posted work that shows the dialog; the second idle below
        // lets the dismissal take effect.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Пропустить", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void slidesPlayAndTheirTapLeadsToTheInstructions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView slides = (ImageView) main.findViewById(R.id.id_main_slideshow_image);
        TransitionDrawable image = (TransitionDrawable) slides.getDrawable();
        // Layer 1 of the TransitionDrawable is compared by identity: after five seconds of looper
        // time the slideshow must have put a different drawable there.
        Object before = image.getDrawable(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame("the slideshow moves on", before, image.getDrawable(1));

        // Tapping the image hides it and shows the play view. The play click's started screen is
        // read from the activity's shadow.
        slides.performClick();
        View play = main.findViewById(R.id.id_main_slideshow_play);
        assertEquals(View.GONE, slides.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
        ViewPagerActivity pages = Robolectric.buildActivity(ViewPagerActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.id_view_pager);
        // The pager has one page for each entry of the instruction_pages string array.
        assertEquals(mApp.getResources().getStringArray(R.array.instruction_pages).length,
                pager.getAdapter().getCount());
    }

    @Test
    public void addressScreenListsTheStoredPlacesOfItsMode() throws Exception {
        // Two countries and empty region and city arrays are stored under preference_address_json,
        // so in country mode the list must hold exactly two rows.
        new Preferences(mApp).write(R.string.preference_address_json, new org.json.JSONObject(
                "{\"countries\":[{\"id\":1,\"name\":\"Россия\"},{\"id\":2,\"name\":\"Беларусь\"}],"
                        + "\"regions\":[],\"cities\":[]}"));
        Intent intent = new Intent(mApp, AddressActivity.class)
                .putExtra(AddressActivity.TAG_MODE, AddressActivity.MODE_COUNTRY);
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.id_geo_address_list);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row, whose root is a TextView holding
        // the first country's name.
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Россия", first.getText().toString());
    }
}
