/*
 * Robolectric tests drive the customer's truck search against the test backend: the filter panel,
 * the route dialog, the map page, the error page without Play Services, and favourites. The search
 * field holds the activity under test; each test sets it before any helper uses it. Checks go
 * through expect, expectNames and expectAll. These poll the list page until the drivers match,
 * then wait for the search to finish, so each step starts from a settled list. A disabled pager
 * marks a search in flight, and listed reports no drivers until the pager is enabled again.
 */
package ru.dalsanix.customer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.Car;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.OneToAlotPrivateChatActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.customer.CustomerSteps.*;

/** Jobs 4, 5 and 7: the truck search's list page with its filters, the map page, favourites. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSearchTest {

    /**
     * The seeded drivers' names: expectAll needs every one of them listed, and expectNames needs
     * the ones not asked for to be absent.
     */
    private static final List<String> SEEDS = Arrays.asList("Иван Петров", "Сергей Смирнов",
            "Алексей Кузнецов", "Дмитрий Волков", "Николай Орлов", "Павел Соколов");

    /**
     * The search activity the helpers read, set by each test before any helper runs.
     */
    private FragmentActivity search;

    @Test
    public void everyFilterControlChangesTheList() throws Exception {
        // The unactivated search is reached through the invite, as a customer without an account
        // would reach it.
        click(startScreen(), R.id.id_main_button_customer);
        click(open(InviteActivation.class), R.id.id_go_further);
        ActivityController<SearchActivityNotActivated> screen = Robolectric.buildActivity(
                SearchActivityNotActivated.class, next(SearchActivityNotActivated.class)).setup();
        search = screen.get();
        expectAll();
        // turned once the filter pages are made
        click(search, R.id.id_customer_search_button_filter);
        idle();
        // After the panel is opened the activity is recreated, and the full list must come back.
        search = screen.recreate().get();
        expectAll();

        click(search, R.id.id_customer_search_button_filter);
        // The size button toggles: the first tap keeps only sm cars, the second restores all
        // drivers.
        click(search, R.id.id_sm_button);
        expect("sm", car -> car.getSize().equals("sm"), "Сергей Смирнов");
        click(search, R.id.id_sm_button);
        expectAll();
        // after a tab was unchecked the type list still ends with its real last size
        Spinner type = (Spinner) view(R.id.id_customer_search_filter_type_spinner);
        // Choosing the last entry must filter to the spec size, and each listed car is checked
        // against it.
        type.setSelection(type.getAdapter().getCount() - 1);
        expect("spec", car -> car.getSize().equals("spec"), "Николай Орлов");
        click(search, R.id.id_customer_search_filter_type_clear);
        expectAll();

        ((Spinner) view(R.id.id_customer_search_filter_awning_spinner)).setSelection(2);
        // Awning entry 2 keeps refrigerators; below it, loading entry 1 keeps side loading.
        expect("refrigerator", car -> car.getAwning().equals("refrigerator"), "Алексей Кузнецов");
        click(search, R.id.id_customer_search_filter_awning_clear);
        expectAll();
        ((Spinner) view(R.id.id_customer_search_filter_loading_spinner)).setSelection(1);
        expect("side loading", car -> car.getLoadType().equals("side"), "Сергей Смирнов");
        click(search, R.id.id_customer_search_filter_loading_clear);
        expectAll();

        ViewGroup tonnageTabs = (ViewGroup) ((TabLayout) view(R.id.id_customer_search_tonnage)).getChildAt(0);
        // The tab strip is the TabLayout's first child; tab 1 keeps up to five tonnes and tab 2
        // keeps more than five.
        tonnageTabs.getChildAt(1).performClick();
        expect("small tonnage", car -> car.getTonnage() <= 5, "Иван Петров");
        // The small-tonnage driver's tonnage must come through as 1.5, not rounded.
        assertEquals(1.5, listed().get(names().indexOf("Иван Петров")).getCar().getTonnage(), 0);
        tonnageTabs.getChildAt(2).performClick();
        expect("large tonnage", car -> car.getTonnage() > 5, "Алексей Кузнецов");
        // Tapping the selected tab again clears the range.
        tonnageTabs.getChildAt(2).performClick();
        expectAll();

        // Each number field keeps cars at or above the typed value, and its clear button restores
        // the full list.
        type(search, R.id.id_customer_search_filter_capacity_edit, "30");
        expect("capacity", car -> car.getCapacity() >= 30, "Дмитрий Волков");
        click(search, R.id.id_customer_search_filter_capacity_clear);
        expectAll();
        type(search, R.id.id_customer_search_filter_tonnage_edit, "10");
        expect("tonnage", car -> car.getTonnage() >= 10, "Николай Орлов");
        click(search, R.id.id_customer_search_filter_tonnage_clear);
        expectAll();
        type(search, R.id.id_customer_search_filter_pallets_edit, "20");
        expect("pallets", car -> car.getPalletes() >= 20, "Алексей Кузнецов");
        click(search, R.id.id_customer_search_filter_pallets_clear);
        expectAll();
        // a change made while a search is pending is searched after it
        type(search, R.id.id_customer_search_filter_capacity_edit, "30");
        click(search, R.id.id_customer_search_filter_capacity_clear);
        expectAll();
        // a range tapped with the panel closed replaces the typed tonnage
        type(search, R.id.id_customer_search_filter_tonnage_edit, "10");
        click(search, R.id.id_customer_search_button_filter);
        tonnageTabs.getChildAt(1).performClick();
        expect("small tonnage, not the typed one", car -> car.getTonnage() <= 5, "Иван Петров");
        // Both the tab and the panel are reset before the full list is expected.
        tonnageTabs.getChildAt(1).performClick();
        click(search, R.id.id_customer_search_button_filter);
        expectAll();

        // Each flag checkbox keeps only cars that have that flag, and unchecking it restores all
        // drivers.
        CheckBox koniki = (CheckBox) view(R.id.id_customer_search_filter_koniki_flag);
        koniki.setChecked(true);
        expect("koniki", Car::getKoniki, "Павел Соколов");
        koniki.setChecked(false);
        expectAll();
        CheckBox adr = (CheckBox) view(R.id.id_customer_search_filter_adr_flag);
        adr.setChecked(true);
        expect("ADR", Car::getAdr, "Алексей Кузнецов");
        adr.setChecked(false);
        expectAll();
        CheckBox tir = (CheckBox) view(R.id.id_customer_search_filter_tir_flag);
        tir.setChecked(true);
        expect("TIR", Car::getTir, "Николай Орлов");
        tir.setChecked(false);
        expectAll();
        // Closes the filter panel before the route checks.
        click(search, R.id.id_customer_search_button_filter);

        TextView route = (TextView) view(R.id.id_customer_search_location_text);
        // Tapping the route text opens the location dialog.
        route.performClick();
        // The source is picked first, then the destination, each through its own place field.
        pick(R.id.id_customer_search_location_src_address, "Москва");
        pick(R.id.id_customer_search_location_dst_address, "Санкт-Петербург");
        // both places chosen: the dialog closes itself and the route applies
        expectNames("Иван Петров", "Сергей Смирнов", "Дмитрий Волков");
        // The route text joins the two places with a dash.
        assertEquals("Москва — Санкт-Петербург", route.getText().toString());
        // reopened and confirmed, the route keeps its source
        route.performClick();
        idle();
        // The dialog is found in the platform fragment manager, not the support one, with its
        // class name as the tag.
        search.getFragmentManager().findFragmentByTag(LocationDialog.class.getName()).getView()
                .findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals("Москва — Санкт-Петербург", route.getText().toString());
        // with the destination cleared, the drivers near the source are listed, wherever they go
        route.performClick();
        idle();
        ((ViewGroup) search.getFragmentManager().findFragmentById(R.id.id_customer_search_location_dst_address).getView())
                .getChildAt(1).performClick();
        // With the destination cleared through its field's second child, OK applies the source
        // alone.
        search.getFragmentManager().findFragmentByTag(LocationDialog.class.getName()).getView()
                .findViewById(R.id.ok_button).performClick();
        expectNames("Иван Петров", "Сергей Смирнов", "Алексей Кузнецов", "Дмитрий Волков", "Павел Соколов");
        // An empty destination is shown by a placeholder question.
        assertEquals("Москва — Куда?", route.getText().toString());
    }

    @Test
    public void mapShowsAMarkerPerDriverAndItsControlsWork() throws Exception {
        search = Robolectric.buildActivity(SearchBurgerActivity.class,
                activate(startScreen(), freshPhone(), "Марина")).setup().get();
        expectAll();
        // On the activated search, the list button switches to the map page.
        click(search, R.id.id_customer_search_list);
        final MapImplPage map = page(MapImplPage.class);
        // Markers are the children of the first child of the map view's first child; each is a
        // TextView carrying a driver's name.
        final ViewGroup markers = (ViewGroup) ((ViewGroup) ((ViewGroup) map.getView()).getChildAt(0)).getChildAt(0);
        // Waits for one marker per listed driver, and for one named marker, idling the looper on
        // each poll.
        TestBackend.await("a marker per driver", () -> {
            idle();
            return markers.getChildCount() == listed().size() && markerNamed(markers, "Иван Петров") != null;
        });
        TextView camera = (TextView) map.getView().findViewById(1);
        String zoom = camera.getText().toString();
        // Zooming in and then out returns the camera label to its first text.
        click(search, R.id.id_zoom_in);
        click(search, R.id.id_zoom_out);
        assertEquals(zoom, camera.getText().toString());
        click(search, R.id.id_zoom_in);
        // The zoom number is the text after the last space; from a label ending in zoom 12, the
        // check expects zoom 13.
        assertTrue(camera.getText().toString().endsWith("zoom " + (Integer.parseInt(zoom.replaceAll(".* ", "")) + 1)));

        // A GPS fix is fed to the location manager, so the show-me button has a position to move
        // to.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.1);
        here.setLongitude(38.2);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        click(search, R.id.id_show_me);
        // The camera moves to that fix, written with five decimal places; on failure the assertion
        // message shows the actual label.
        assertTrue(camera.getText().toString(), camera.getText().toString().startsWith("56.10000, 38.20000"));

        markerNamed(markers, "Иван Петров").performClick();
        // Tapping a marker opens that driver's card, with the driver passed under
        // ProfileActivity's class name.
        OwnerInfo owner = next(ProfileActivity.class).getParcelableExtra(ProfileActivity.class.getName());
        assertEquals("Иван Петров", owner.getName());

        // drivers handed to a map that is not ready yet are drawn once it is
        MapImplPage late = new MapImplPage();
        // The page is added straight into the content view and given drivers before its map has
        // loaded.
        search.getSupportFragmentManager().beginTransaction().add(android.R.id.content, late).commitNow();
        late.reset(listed());
        idle();
        // Once idle, the late page has one marker for each driver handed to it.
        assertEquals(listed().size(), ((ViewGroup) ((ViewGroup) ((ViewGroup) late.getView()).getChildAt(0)).getChildAt(0)).getChildCount());
    }

    @Test
    @Config(shadows = MissingPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void errorPageWhenPlayServicesAreMissing() throws Exception {
        click(startScreen(), R.id.id_main_button_customer);
        click(open(InviteActivation.class), R.id.id_go_further);
        search = open(SearchActivityNotActivated.class);
        click(search, R.id.id_customer_search_list);
        idle();
        // The error page says the map is unavailable, and a dialog is shown as well.
        assertEquals("Карта недоступна на этом устройстве",
                ((TextView) page(ErrorPage.class).getView().findViewById(R.id.id_customer_search_error_text)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Makes Play Services report themselves missing for any context.
     */
    @Implements(GoogleApiAvailability.class)
    public static class MissingPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    public void favouritesNarrowTheSearchAndOpenAGroupMessage() throws Exception {
        ActivityController<SearchBurgerActivity> controller = Robolectric.buildActivity(SearchBurgerActivity.class,
                activate(startScreen(), freshPhone(), "Олег")).setup();
        search = controller.get();
        expectAll();
        ListView list = page(ListImplPage.class).getListView();
        for (String driver : new String[]{"Иван Петров", "Павел Соколов"}) {
            // Each driver is opened by its row index in the current list.
            list.performItemClick(null, names().indexOf(driver), 0);
            ProfileActivity card = open(ProfileActivity.class);
            // Clearing the stored answer first makes each wait depend on that driver's own
            // request.
            CustomerInfoProvider.getInstance().getPreferences().clear("org_add_fav_driver");
            click(card, R.id.id_is_choosen);
            TestBackend.await("the favourite added", () -> CustomerInfoProvider.getInstance().getPreferences()
                    .read("org_add_fav_driver", new JSONObject()).has("status"));
        }
        // After a pause and resume, the customer info must hold both favourites.
        controller.pause().resume();
        TestBackend.await("the favourites stored", () -> {
            idle();
            return CustomerInfoProvider.getInstance().customerInfo().getFavs().size() == 2;
        });
        // Drawer item 2 narrows the search to the favourites.
        drawer((SearchBurgerActivity) search, 2);
        expectNames("Иван Петров", "Павел Соколов");

        click(search, R.id.id_customer_bests_chat);
        ActivityController<BestsOwnersActivity> bestsScreen = Robolectric.buildActivity(BestsOwnersActivity.class,
                next(BestsOwnersActivity.class)).setup();
        BestsOwnersActivity bests = bestsScreen.get();
        // The chooser's ListView is found by its type among the window's views.
        ListView chosen = find(bests.getWindow().getDecorView(), ListView.class);
        chosen.performItemClick(null, 0, 0);
        chosen.performItemClick(null, 1, 1);
        click(bests, R.id.id_goto_chat);
        // Both chosen drivers are passed to the group chat.
        ArrayList<OwnerInfo> to = next(OneToAlotPrivateChatActivity2.class).getParcelableArrayListExtra("OWNERS");
        assertEquals(2, to.size());
        // once left, the screen stops counting the chosen drivers
        bestsScreen.pause().stop().destroy();
        // The subtitle is cleared after destroy; if the counter were still running, a second of
        // idling would set it again.
        bests.getSupportActionBar().setSubtitle(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(bests.getSupportActionBar().getSubtitle());
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Polls until a fragment of the given type has a view, then scans the fragments again and
        // returns that one.
        TestBackend.await(type.getSimpleName(), () -> {
            idle();
            for (Fragment page : search.getSupportFragmentManager().getFragments())
                if (type.isInstance(page) && page.getView() != null)
                    return true;
            return false;
        });
        for (Fragment page : search.getSupportFragmentManager().getFragments())
            if (type.isInstance(page) && page.getView() != null)
                return type.cast(page);
        return null;
    }

    /**
     * Returns the first marker whose text contains the name, or null; every child is cast to
     * TextView.
     */
    private static TextView markerNamed(ViewGroup markers, String name) {
        for (int i = 0; i < markers.getChildCount(); i++)
            if (((TextView) markers.getChildAt(i)).getText().toString().contains(name))
                return (TextView) markers.getChildAt(i);
        return null;
    }

    /**
     * Opens the place field's autocomplete input and hands the typing to the backend helper, which
     * must report success. Idling before and after lets the field and the dialog settle.
     */
    private void pick(int field, String place) {
        idle();
        search.getFragmentManager().findFragmentById(field).getView()
                .findViewById(R.id.place_autocomplete_search_input).performClick();
        assertTrue(TestBackend.typePlace(search, place));
        idle();
    }

    private View view(int id) {
        // Waits until the view exists, because some filter views appear only after the panel is
        // built.
        TestBackend.await("view " + id, () -> {
            idle();
            return search.findViewById(id) != null;
        });
        return search.findViewById(id);
    }

    private static void idle() {
        // Advances the main looper by 100 milliseconds; the polling helpers call this on every
        // try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list page's drivers once the search has answered. */
    private List<OwnerInfo> listed() {
        List<OwnerInfo> owners = new ArrayList<>();
        // While the pager is disabled a search is in flight, so an empty list is returned instead
        // of stale rows.
        if (!search.findViewById(R.id.id_customer_search_pager).isEnabled())
            return owners;
        // Collects the rows of every list page that has an adapter.
        for (Fragment page : search.getSupportFragmentManager().getFragments())
            if (page instanceof ListImplPage && ((ListImplPage) page).getListAdapter() != null) {
                ListAdapter adapter = ((ListImplPage) page).getListAdapter();
                for (int i = 0; i < adapter.getCount(); i++)
                    owners.add((OwnerInfo) adapter.getItem(i));
            }
        return owners;
    }

    private List<String> names() {
        // Names come in list order, so indexOf gives the row to tap.
        List<String> names = new ArrayList<>();
        for (OwnerInfo owner : listed())
            names.add(owner.getName());
        return names;
    }

    /** Waits for the result, then lets any trailing refresh finish. */
    private void expect(String what, Predicate<Car> rule, String seed) {
        // Passes only when every listed car meets the rule and the given seed is among the
        // drivers, so an empty list never passes.
        await(what, () -> {
            idle();
            List<OwnerInfo> owners = listed();
            for (OwnerInfo owner : owners)
                if (!rule.test(owner.getCar()))
                    return false;
            return names().contains(seed);
        });
    }

    private void await(String what, Callable<Boolean> result) {
        // After the result shows, a second of idling lets a search queued behind it start. The
        // final wait lasts until the pager is enabled again, which means that search has finished.
        TestBackend.await(what, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestBackend.await("the search", () -> {
            idle();
            return search.findViewById(R.id.id_customer_search_pager).isEnabled();
        });
    }

    private void expectAll() {
        await("all drivers", () -> {
            idle();
            // Drivers beyond the seeds do not fail this check.
            return names().containsAll(SEEDS);
        });
    }

    private void expectNames(String... seeds) {
        // Passes when every given seed is listed and no other seed is; drivers outside SEEDS are
        // ignored.
        await("drivers " + Arrays.toString(seeds), () -> {
            idle();
            List<String> names = names();
            List<String> others = new ArrayList<>(SEEDS);
            others.removeAll(Arrays.asList(seeds));
            for (String other : others)
                if (names.contains(other))
                    return false;
            return names.containsAll(Arrays.asList(seeds));
        });
    }
}
