/*
 * Shows another owner's profile card from an `OwnerInfo` passed in the intent: name, vehicle type
 * icon, direction and status text, car summary, phone list, and photos downloaded in the
 * background. `onCreate` reads the extras and the shared `ParamsValues` first, then runs the setup
 * methods that depend on them. Each resume posts a view counter to the server. The map button
 * opens `MapActivity` unless the owner is busy. The message button opens a private chat unless the
 * viewer is the same user, passing along the initiator key received at launch.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import junit.framework.Assert;

import ru.dalsanix.api.Car;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ParamsValues;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.PrivateChatActivity2;
import ru.dalsanix.customer.CustomerInfoProvider;

public final class ViewProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys: the parcelable owner to display, and an opaque key that is forwarded
     * unchanged to the map and chat screens.
     */
    public static final String OWNER_INFO = "OWNER_INFO";
    public static final String INITIATOR_KEY = "INITIATOR_KEY";
    private OwnerInfo mOwner;
    /**
     * Lookup table that turns the owner's direction and status values into indexes of string
     * arrays.
     */
    private ParamsValues mParamsValues;
    private View mSendMessage;
    private String mInitiatorKey;


    private View getViewOnMapButton() {
        return findViewById(R.id.id_view_on_map);
    }

    private View getViewBack() {
        return findViewById(R.id.id_customer_back);
    }

    private ImageView companyView() {
        return (ImageView) findViewById(R.id.id_customer_profile_company);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_profile);
        getViewOnMapButton().setOnClickListener(this);

        // Everything below dereferences `mOwner`, so the launching intent must carry it under
        // `OWNER_INFO`.
        mOwner = getIntent().getParcelableExtra(OWNER_INFO);
        mInitiatorKey = getIntent().getStringExtra(INITIATOR_KEY);
        final CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        mParamsValues = prov.getParamsValues();
        getViewBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // These calls depend on `mOwner` and `mParamsValues` being assigned just above, so they
        // must stay after those lines.
        setupPhoto();
        setupContent();
        setupPhones();
        setupSummary();


        // Repeats the listener set earlier in `onCreate`; the same view gets the same listener
        // again.
        findViewById(R.id.id_view_on_map).setOnClickListener(this);

        mSendMessage = findViewById(R.id.id_send_message);
        mSendMessage.setOnClickListener(this);
        // The "chosen" marker from this shared layout is always hidden on this screen.
        findViewById(R.id.id_is_choosen).setVisibility(View.GONE);

    }



    @Override
    public void onResume() {
        super.onResume();
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // Reports a driver-card view on every resume, so returning to this screen from the map or
        // chat counts again.
        prov.PostAsync(null,"incCounter", "viewDriverCard", "android", mOwner.getId());
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setupContent() {
        final TextView nameView = (TextView) findViewById(R.id.id_customer_profile_name);
        final ImageView typeView = (ImageView) findViewById(R.id.id_customer_profile_type);

        nameView.setText(mOwner.getName());
        try {
            typeView.setImageResource(mOwner.getImageId(true));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Two passes over the same steps. Pass 0 fills the direction text and pass 1 fills the
        // status text, each with its own view id, parameter name, owner value and string array.
        for (int i = 0; i != 2; ++i) {
            final boolean isDirection = i == 0;
            final TextView view = (TextView) findViewById(isDirection ? R.id.id_customer_profile_direction_text : R.id.id_customer_profile_status);
            // The returned position indexes the resource array directly, so the array order must
            // match `ParamsValues`. A position outside the array throws.
            final int position = mParamsValues.getParamPosition(isDirection ? "direction" : "status", isDirection ? mOwner.getDirection() : mOwner.getStatus());
            final String[] array = getResources().getStringArray(isDirection ? R.array.string_customer_profile_direction : R.array.string_customer_profile_status);
            // Only direction entry 5 is treated as a format string; `String.format` fills it with
            // the owner's city. Every other entry is shown as is.
            final String s = isDirection && position == 5 ? String.format(array[position], mOwner.getPlace().getCity()) : array[position];

            Assert.assertNotNull(view);
            view.setText(s);
        }
    }

    private void setupSummary() {
        final TextView summaryTextView = (TextView) findViewById(R.id.id_customer_profile_summary);
        Assert.assertNotNull(summaryTextView);
        final Car car = mOwner.getCar();
        // The car builds its own HTML description, which is then rendered as styled text.
        summaryTextView.setText(Html.fromHtml(car.getDescription(this)));
    }

    private void setupPhoto() {
        final ImageView photoView = (ImageView) findViewById(R.id.id_customer_profile_photo);
        Assert.assertNotNull(photoView);

        // Downloads the photo off the UI thread and hands the bitmap to the UI thread in
        // `onPostExecute`.
        AsyncTask<String, Void, Bitmap> downloadTask = new AsyncTask<String, Void, Bitmap>() {

            protected Bitmap doInBackground(@NonNull String... urls) {
                String url = urls[0];
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    // On any network or decode failure the error is logged and null is returned,
                    // so `onPostExecute` receives null.
                    Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                }
                return bitmap;
            }

            protected void onPostExecute(@NonNull Bitmap result) {
                try {
                    photoView.setImageBitmap(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The photo URL comes from the `photo_url` resource formatted with the owner id.
        downloadTask.execute(getString(R.string.photo_url, mOwner.getId()));

        String icon = mOwner.getCompanyIcon();
        // The company logo is fetched only when a non-empty icon URL is present; otherwise the
        // company view keeps its layout image.
        if (icon != null && !icon.isEmpty()) {
            AsyncTask<String, Void, Bitmap> downloadTask2 = new AsyncTask<String, Void, Bitmap>() {

                protected Bitmap doInBackground(@NonNull String... urls) {
                    String url = urls[0];
                    Bitmap bitmap = null;
                    try {
                        InputStream in = new URL(url).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                    }
                    return bitmap;
                }

                protected void onPostExecute(@NonNull Bitmap result) {
                    try {
                        companyView().setImageBitmap(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            downloadTask2.execute(icon);
        }

    }

    private void setupPhones() {
        final ListView phonesView = (ListView) findViewById(R.id.id_customer_profile_phones);
        Assert.assertNotNull(phonesView);
        // Rows map one-to-one to `mOwner.getPhones()`, so the clicked position selects the number
        // to dial.
        phonesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                try {
                    final ArrayList<String> phones = mOwner.getPhones();
                    final String phone = phones.get(position);
                    // `ACTION_DIAL` opens the dialer without calling. `NEW_TASK` is needed because
                    // the activity is started from the application context rather than from this
                    // activity.
                    final Intent sIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + phone));
                    sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(sIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Shares the same phone list as the click listener, which keeps row positions and dialed
        // numbers in step.
        phonesView.setAdapter(new CustomAdapter(this, R.layout.customer_prifile_phones_item, mOwner.getPhones()));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.id_view_on_map:
                // A busy owner blocks opening the map and only shows a toast.
                if (mOwner.getStatus().equals("busy")){
                    Toast.makeText(this, "Водитель в статусе \"Занят\"  отправка сообщений доступна", Toast.LENGTH_LONG).show();
                    break;
                }

                Intent intent = new Intent(this, MapActivity.class);
                // Forwards the owner and the initiator key from this screen's intent to the map.
                intent.putExtra(MapActivity.OWNER, mOwner);
                intent.putExtra(MapActivity.KEY, mInitiatorKey);
                startActivity(intent);
                break;
            case R.id.id_send_message: {
                // The sender is the current user, taken from `OwnerInfoProvider`; the profile
                // itself was shown using `CustomerInfoProvider` data.
                final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                final OwnerInfo sender = prov.ownerInfo();
                final int uid = mOwner.getUserId();
                // Chat with oneself is refused by comparing user ids.
                if (uid == sender.getUserId()) {
                    Toast.makeText(this, "Сами себе сообщений не пишем", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The chat receives the peer id and name, the sender as a `ChatInitiator`, and the
                // same initiator key.
                Intent chatIntent  = new Intent(this, PrivateChatActivity2.class);
                chatIntent.putExtra("PRIVATE_ID", uid);
                chatIntent.putExtra("chatTitle", mOwner.getName());
                chatIntent.putExtra("chatInitiator", new ChatInitiator(sender.getUserId(), sender.getName()));
                chatIntent.putExtra("INITIATOR_KEY", mInitiatorKey);
                startActivity(chatIntent);
                break;
            }


        }
    }

    /**
     * Applied to every phone text view so any link spans in it are drawn without underline.
     */
    final Spannable.Factory mSpannableFactory = new Spannable.Factory() {
        @Override
        public Spannable newSpannable(@NonNull CharSequence source) {
            return new SpannableString(source) {
                @Override
                public void setSpan(@NonNull Object what, int start, int end, int flags) {
                    // Only `URLSpan`s are re-added, wrapped in a subclass that turns off
                    // underlining; any other span type passed here is never applied.
                    if (what instanceof URLSpan) {
                        URLSpan urlSpan = (URLSpan) what;
                        super.setSpan(new URLSpan(urlSpan.getURL()) {
                            @Override
                            public void updateDrawState(@NonNull TextPaint textPaint) {
                                super.updateDrawState(textPaint);
                                textPaint.setUnderlineText(false);
                            }
                        }, start, end, flags);
                    }
                }
            };
        }
    };

    /**
     * Phone list adapter that formats each stored number for display.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        public CustomAdapter(final Context context, final int textViewResourceId, final ArrayList<String> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.customer_prifile_phones_item, parent, false);
            final TextView textView = (TextView) convertView.findViewById(R.id.id_customer_profile_phone_text);
            textView.setSpannableFactory(mSpannableFactory);
            // Each item must be all digits so it parses as a `long`; a plus sign or spaces would
            // throw `NumberFormatException`.
            textView.setText(OwnerInfo.formatPhone(Long.parseLong(getItem(position))));
            // Rows after the first hide their comment view with `INVISIBLE`, which keeps its space
            // in the row; the first row shows it again when its view is a recycled one.
            if (position != 0) {
                final View commentView = convertView.findViewById(R.id.id_customer_profile_phone_comment);
                Assert.assertNotNull(commentView);
                commentView.setVisibility(View.INVISIBLE);
            } else
                convertView.findViewById(R.id.id_customer_profile_phone_comment).setVisibility(View.VISIBLE);
            return convertView;
        }
    }
}
