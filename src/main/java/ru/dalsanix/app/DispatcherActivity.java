/*
 * Acts as the launch entry point: it decides which activity stack to open and then fires
 * background requests. A launch intent carrying a non-null userId extra, as FCMMessageHandler
 * builds for chat pushes, is routed by its user_type to one of two chat jobs. Each of those jobs
 * rebuilds a back stack that ends in a private chat. Any other launch runs BackgroundJob, which
 * checks the server version and reopens the stack of the last recorded activity. onCreate then
 * installs an uncaught exception handler, requests news sized to the screen width and parameter
 * values, and starts GeoLocationService for activated owners.
 */
package ru.dalsanix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.Preferences;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.api.Rpc;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatsSelectorActivity2;
import ru.dalsanix.chat.PrivateChatActivity2;
import ru.dalsanix.customer.CustomerChatsActivity2;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.customer.SearchBurgerActivity;
import ru.dalsanix.foregroundservice.GeoLocationService;
import ru.dalsanix.owner.DriverProfileActivity;
import ru.dalsanix.owner.OwnerInfoProvider;

public class DispatcherActivity extends AppCompatActivity implements ResponceAvailableInterface {

    /**
     * CLIENT and VERSION are the two arguments sent to the checkVersion call, and the server's
     * update verdict depends on them.
     */
    private static final String CLIENT = "android";
    private static final String VERSION = "1.1.0";

    @Override
    public void responceAvailable(JSONObject json, String method) {
        // A null JSON with a non-null method counts as a failed call and shows a long toast
        // centred on screen. In every case finish() follows, because the started stack already
        // sits above this activity.
        if (json == null && method != null) {
            Toast toast = Toast.makeText(this, R.string.string_error_api_rpc, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        finish();
    }

    @Override
    public void responceCanceled() {

    }

    /**
     * The server's verdict on the client version, passed as the "Update" extra to every activity
     * started by BackgroundJob.
     */
    public enum Update {
        None,
        Uncritical,
        Critical
    }
    
    /**
     * Wraps the handler that was the process default when this object was built. Each uncaught
     * exception is printed with its message, a timestamp and its stack trace into a local writer,
     * then passed to that earlier handler so normal crash handling still runs.
     */
    private final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Context mContext;
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        ExceptionHandler() {
            mContext = DispatcherActivity.this;
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            printWriter.print(e.getMessage());
            printWriter.print(System.currentTimeMillis());
            e.printStackTrace(printWriter);
            printWriter.close();
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Rebuilds the customer-side back stack for an organisation chat push: MainActivity,
     * SearchBurgerActivity, the customer chat list, then the private chat. Back from the chat
     * therefore walks up through those screens, and the customer key from CustomerInfoProvider
     * goes to both chat screens.
     */
    private final class BackgroundOrgChatJob extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Intent mIntent;

        /**
         * Keeps the push intent so its userId and title extras can be read on the background
         * thread.
         */
        private BackgroundOrgChatJob(@NonNull Context context, Intent intent) {
            mContext = context;
            mIntent = intent;
        }

        @Override
        protected Void doInBackground(@Nullable Void[] params) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

            stackBuilder.addNextIntent(new Intent(mContext, MainActivity.class));
            stackBuilder.addNextIntent(new Intent(mContext, SearchBurgerActivity.class));
            CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
            String initiatorKey = prov.getCustomerKey();
            Intent chats_intent = new Intent(mContext, CustomerChatsActivity2.class);
            chats_intent.putExtra("INITIATOR_KEY", initiatorKey);
            stackBuilder.addNextIntent(chats_intent);


            Intent chatActIntent = new Intent(mContext, PrivateChatActivity2.class);
            // userId arrives as a string extra. parseInt throws NumberFormatException if it is not
            // a decimal integer, and the stack is then never started.
            int privateId = Integer.parseInt(mIntent.getStringExtra("userId"));

            chatActIntent.putExtra("PRIVATE_ID", privateId);
            chatActIntent.putExtra("chatTitle", mIntent.getStringExtra("title"));
            chatActIntent.putExtra("INITIATOR_KEY", initiatorKey);
            stackBuilder.addNextIntent(chatActIntent);

            stackBuilder.startActivities();
            return null;
        }
    }

    /**
     * Builds the driver-side stack the same way, but through DriverProfileActivity and
     * ChatsSelectorActivity2. The owner's id and name are wrapped in a ChatInitiator for both the
     * chat list and the chat.
     */
    private final class BackgroundChatJob extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Intent mIntent;

        private BackgroundChatJob(@NonNull Context context, Intent intent) {
            mContext = context;
            mIntent = intent;
        }

        @Override
        protected Void doInBackground(@Nullable Void[] params) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

            stackBuilder.addNextIntent(new Intent(mContext, MainActivity.class));
            stackBuilder.addNextIntent(new Intent(mContext, DriverProfileActivity.class));
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            OwnerInfo info = prov.ownerInfo();
            String initiatorKey = prov.getKey();
            Intent chats_intent = new Intent(mContext, ChatsSelectorActivity2.class);
            chats_intent.putExtra("INITIATOR_KEY", initiatorKey);
            chats_intent.putExtra("chatInitiator", new ChatInitiator(info.getUserId(), info.getName()));
            stackBuilder.addNextIntent(chats_intent);


            Intent chatActIntent = new Intent(mContext, PrivateChatActivity2.class);
            int privateId = Integer.parseInt(mIntent.getStringExtra("userId"));

            chatActIntent.putExtra("PRIVATE_ID", privateId);
            chatActIntent.putExtra("chatTitle", mIntent.getStringExtra("title"));
            chatActIntent.putExtra("chatInitiator", new ChatInitiator(info.getUserId(), info.getName()));
            chatActIntent.putExtra("INITIATOR_KEY", initiatorKey);

            String user_type = mIntent.getStringExtra("user_type");
            // onCreate starts this job only when user_type equals "driver", so IS_DRIVER is true
            // on that path.
            boolean is_driver = user_type.equals("driver");
            chatActIntent.putExtra("IS_DRIVER", is_driver);

            stackBuilder.addNextIntent(chatActIntent);

            stackBuilder.startActivities();
            return null;
        }
    }

    /**
     * The normal startup path: asks the server about updates, then opens the stack that leads to
     * the last remembered activity.
     */
    private final class BackgroundJob extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Preferences mPreferences;

        private BackgroundJob(@NonNull Context context) {
            mContext = context;
            mPreferences = new Preferences(mContext);
        }

        @Override
        protected Void doInBackground(@Nullable Void[] params) {
            Update res = checkForUpdates();
            // Both update levels fall through to clear the stored last activity before
            // getLastActivity reads it. A non-activated user with any update pending therefore
            // restarts from MainActivity, while None leaves the stored value untouched.
            switch (res) {
                case Critical:
                case Uncritical:
                    mPreferences.write(R.string.preference_last_activity, "");
                case None:
                    break;
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            // The intents come root first, so the last one added is the visible activity and the
            // rest form its back stack.
            for (Intent intent :
                    getStartupIntents(getLastActivity(), res)) {
                stackBuilder.addNextIntent(intent);
            }
            stackBuilder.startActivities();

            return null;
        }

        @NonNull
        private ComponentName getLastActivity() {
            // Activated owners always land on DriverProfileActivity, and everyone else gets the
            // class name stored by BaseLastActivity. A cleared or unknown name makes Class.forName
            // throw, so the fallback is MainActivity and the result is never null.
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            ComponentName res = null;
            try {
                String name = prov.getActivated() ? DriverProfileActivity.class.getName() :
                        mPreferences.read(R.string.preference_last_activity, "");
                res = new ComponentName(mContext, Class.forName(name));
            } catch (ClassNotFoundException e) {
                res = new ComponentName(mContext, MainActivity.class);
            }
            return res;
        }

        @NonNull
        private List<Intent> getStartupIntents(@NonNull ComponentName last_activity, Update update) {
            // Walks up the parentActivityName chain declared for each component, adding one intent
            // per level with the Update extra, then reverses the list. For a last activity X whose
            // declared parent is MainActivity, which has no parent, the loop collects [X,
            // MainActivity] and returns [MainActivity, X]. A component that PackageManager cannot
            // find raises IllegalArgumentException.
            List<Intent> result = new ArrayList<>(1);
            ComponentName cn = last_activity;
            do {
                result.add(new Intent().setComponent(cn).putExtra("Update", update));
                try {
                    String pkname = NavUtils.getParentActivityName(mContext, cn);
                    if (pkname != null)
                        cn = new ComponentName(mContext, pkname);
                    else {
                        Collections.reverse(result);
                        return result;
                    }
                } catch (PackageManager.NameNotFoundException exception) {
                    throw new IllegalArgumentException(exception.getMessage());
                }
            } while (true);
        }

        private Update checkForUpdates() {
            Update result = Update.None;
            // Sends VERSION and CLIENT to the checkVersion RPC and maps the "update" field. A
            // missing field, an unrecognised value or a JSONException all give None.
            JSONObject res = Rpc.callMethodSafe(mContext, getString(R.string.checkVersion), VERSION, CLIENT);
            if (res.has("update")) {
                try {
                    String update = res.getString("update");
                    switch (update) {
                        // default shares the "none" branch, so any unknown string counts as no
                        // update.
                        default:
                        case "none":
                            result = Update.None;
                            break;
                        case "uncritical":
                            result = Update.Uncritical;
                            break;
                        case "critical":
                            result = Update.Critical;
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Returns true only when Google Play services are available. If the error cannot be resolved
     * by the user, the activity also finishes; a resolvable error just returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Log.i("DispatcherActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatcher);

        // A non-null userId extra marks a chat push, and only then is BackgroundJob skipped. A
        // user_type other than "driver" or "org" starts no job at all.
        boolean chatActivityStarted = false;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("userId")) {
            String data = intent.getStringExtra("userId");
            if (data != null){
                chatActivityStarted = true;

                String user_type = intent.getStringExtra("user_type");
                if (user_type.equals("driver"))
                    AsyncTaskCompat.executeParallel(new BackgroundChatJob(this, intent));
                else if (user_type.equals("org"))
                    AsyncTaskCompat.executeParallel(new BackgroundOrgChatJob(this, intent));
            }

        }

        if (!chatActivityStarted)
            AsyncTaskCompat.executeParallel(new BackgroundJob(this));

        // Installed after the jobs are queued, so the wrapper keeps whatever handler is the
        // default at this moment; a later launch keeps the wrapper already installed.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The screen width in pixels is sent with the news request as a string argument.
        int mWidthScreen = display.getWidth(); //ширина экрана

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        prov.PostAsyncArray(null, getString(R.string.getNews), Integer.toString(mWidthScreen));
        prov.PostAsync(this, getString(R.string.string_app_get_params_values));

        CustomerInfoProvider cprov = CustomerInfoProvider.getInstance();
        cprov.PostAsync(null, getString(R.string.string_app_get_params_values));

        // Location tracking starts only for activated owners, and only when checkPlayServices
        // succeeds.
        boolean activated = prov.getActivated();
        if (activated)
            if (checkPlayServices())
                startService(new Intent(this, GeoLocationService.class));
    }
}
