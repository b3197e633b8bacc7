package ru.dalsanix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.dalsanix.app.R;
import ru.dalsanix.backend.Backend;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.owner.OwnerInfoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement backend once and waits for the app's background work against it.
 */
public final class TestBackend {

    private static final int PORT = Integer.getInteger("backend.port", 18080);
    public static final String BASE = "http://localhost:" + PORT;

    private TestBackend() {
    }

    /**
     * Starts the backend and points the app at it through its endpoint file. Each test has an
     * application of its own, as a fresh install has, so the providers are bound to it anew.
     */
    public static void start() {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        try {
            for (Class<?> provider : new Class<?>[]{OwnerInfoProvider.class, CustomerInfoProvider.class}) {
                Field instance = provider.getDeclaredField("m_instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            OwnerInfoProvider.initialize(context);
            CustomerInfoProvider.initialize(context);
            OutputStream out = context.openFileOutput(
                    context.getString(R.string.preference_api_url_file), Context.MODE_PRIVATE);
            out.write(("{\"rpc\":\"" + BASE + "/rpc\",\"chatChannel\":\"ws://localhost:" + (PORT + 1)
                    + "/\"}").getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next screen started, which must be of the given class unless that is null. */
    public static Intent next(Class<? extends Activity> screen) {
        final Intent[] started = new Intent[1];
        await("a screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        if (screen != null)
            assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Follows the next started screen into a running activity. */
    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /**
     * Types the text into the places picker that the caller just opened and taps OK. A place found
     * goes back to the caller as the picker's result, and true is returned; else the picker stays.
     */
    public static boolean typePlace(Activity caller, String text) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        PlaceAutocompleteActivity picker = Robolectric.buildActivity(PlaceAutocompleteActivity.class, intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(text);
        form.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!picker.isFinishing())
            return false;
        shadowOf(caller).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return true;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A phone number the backend hasn't seen yet, as its state lasts as long as the JVM. */
    public static String freshPhone() {
        return "799" + (10000000 + new Random().nextInt(90000000));
    }

    /** The last SMS code the backend sent to the number, or an empty string. */
    public static String smsCode(String number) {
        return get("/sms?number=" + number.replaceAll("\\D", ""));
    }

    public static String get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            InputStream in = connection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return text.trim();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
