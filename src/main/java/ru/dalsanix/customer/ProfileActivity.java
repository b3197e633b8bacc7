/*
 * Shows one driver's profile card, taking the driver as a parcelable OwnerInfo from the launching
 * intent. onCreate reads the intent and fetches ParamsValues from the CustomerInfoProvider
 * singleton. It then fills the photo, the texts, the phone list and the car summary, and wires the
 * message button and the favourite star. The star shows whether the driver's user id is in the
 * customer's favourites. onResume asks the provider for a fresh private profile with this activity
 * as callback, and responceAvailable redraws the star when it arrives. Clicks open a chat or
 * invite screen, or return to the map centred on the driver.
 */
package ru.dalsanix.customer;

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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONObject;

import ru.dalsanix.api.Car;
import ru.dalsanix.api.CustomerInfo;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ParamsValues;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.PrivateChatActivity2;

public final class ProfileActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface
{
    /**
     * Read from the intent in onCreate and dereferenced by every setup method, the click handlers
     * and onResume.
     */
    private OwnerInfo mOwner;
    private ParamsValues mParamsValues;
    private View mSendMessage;

    /**
     * Intent extra key; its boolean is copied into mIsFromOwner in onCreate and defaults to false
     * when absent.
     */
    public static final String IS_FROM_OWNER = "IS_FROM_OWNER";
    private boolean mIsFromOwner;
    /**
     * The tag holds the drawable id currently shown, and the click handler compares it to decide
     * between adding and removing the favourite.
     */
    private ImageView mIsChoosen;

    /**
     * Installed on phone TextViews so that a URLSpan placed on their text becomes an equal span
     * drawn without underline, keeping the link clickable. setSpan forwards only URLSpan
     * instances, so any other span type never reaches the text.
     */
    final Spannable.Factory mSpannableFactory = new Spannable.Factory() {
        @Override
        @NonNull
        public Spannable newSpannable(@NonNull CharSequence source) {
            return new SpannableString(source) {
                @Override
                public void setSpan(@NonNull Object what, int start, int end, int flags) {
                    if (what instanceof URLSpan) {
                        URLSpan urlSpan = (URLSpan) what;
                        // The replacement keeps the same URL; only updateDrawState differs,
                        // clearing the underline after the default link styling is applied.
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
     * Each item is a string of digits that is parsed to long and formatted by
     * OwnerInfo.formatPhone, so a non-numeric entry throws NumberFormatException in getView.
     */
    public class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<String> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.customer_prifile_phones_item, parent, false);
            } else {
                row = convertView;
            }

            TextView phoneView = ((TextView)row.findViewById(R.id.id_customer_profile_phone_text));
            phoneView.setSpannableFactory(mSpannableFactory);
            String phoneNumber = getItem(position);
            phoneView.setText(OwnerInfo.formatPhone(Long.parseLong(phoneNumber)));
            // Rows from position 1 on hide the comment label with INVISIBLE, which still reserves
            // its space so row heights stay alike.
            if (0 != position) {
                View commentView = row.findViewById(R.id.id_customer_profile_phone_comment);
                Assert.assertNotNull(commentView);
                commentView.setVisibility(View.INVISIBLE);
            } else {
                row.findViewById(R.id.id_customer_profile_phone_comment).setVisibility(View.VISIBLE);
            }
            return row;
        }
    }

    private View getViewOnMapButton()
    {
        return findViewById(R.id.id_view_on_map);
    }

    private View getViewBack()
    {
        return findViewById(R.id.id_customer_back);
    }

    private ImageView companyView()
    {
        return (ImageView)findViewById(R.id.id_customer_profile_company);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_profile);

        // The map button shares this activity's onClick; any id other than id_send_message takes
        // the default branch there, which opens the map.
        getViewOnMapButton().setOnClickListener(this);

        Intent intent = getIntent();
        if (null != intent) {
            // The driver is stored under this activity's fully qualified class name, so callers
            // must put it under the same key.
            mOwner = intent.getParcelableExtra(getClass().getName());
            mIsFromOwner = intent.getBooleanExtra(IS_FROM_OWNER, false);
        }

        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();

        mParamsValues = prov.getParamsValues();

        getViewBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.finish();
            }
        });

        setupPhoto();
        setupContent();
        setupPhones();
        setupSummary();

        mSendMessage = findViewById(R.id.id_send_message);
        mSendMessage.setOnClickListener(this);

        mIsChoosen = (ImageView)findViewById(R.id.id_is_choosen);

        // The tag written by fillGui tells which icon is showing. The icon and tag are flipped
        // first, then the provider is asked to add or remove the driver's user id, so the screen
        // changes without waiting for a reply.
        mIsChoosen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                int resId = (int)iv.getTag();
                if (resId == R.drawable.icon_star_full_orange) {
                    iv.setImageResource(R.drawable.icon_star_empty_orange);
                    iv.setTag(R.drawable.icon_star_empty_orange);
                    prov.org_del_fav_driver(mOwner.getUserId());
                } else {
                    iv.setImageResource(R.drawable.icon_star_full_orange);
                    iv.setTag(R.drawable.icon_star_full_orange);
                    prov.org_add_fav_driver(mOwner.getUserId());
                }
            }
        });

        fillGui();
    }

    /**
     * Only an activated customer gets a star state. The driver counts as chosen if his user id
     * turns up in a linear scan of the favourites, and missing info or a missing list means not
     * chosen. For an unactivated customer nothing is changed, so the star stays hidden, as the layout has it.
     */
    private void fillGui()
    {
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        if (prov.getCustomerActivated()) {
            boolean isChoosen = false;
            CustomerInfo info = prov.customerInfo();
            if (null != info) {
                ArrayList<Integer> favs = info.getFavs();
                if (null != favs) {
                    int uid = mOwner.getUserId();
                    for (int i = 0; i < favs.size(); ++i) {
                        if (uid == favs.get(i)) {
                            isChoosen = true;
                            break;
                        }
                    }
                }
            }
            int resId = isChoosen ? R.drawable.icon_star_full_orange : R.drawable.icon_star_empty_orange;
            mIsChoosen.setImageResource(resId);
            mIsChoosen.setTag(resId);
            mIsChoosen.setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // Runs on every return to the foreground, so coming back from a chat or the dialer counts
        // another "viewDriverCard" event for this driver's id.
        prov.incCounter("viewDriverCard", mOwner.getId());
        // Перечитаем инфу по себе.
        if (prov.getCustomerActivated())
            prov.get_private_profile(this);
    }

    /**
     * One loop fills two texts: pass 0 is direction and pass 1 is status. ParamsValues maps the
     * driver's value to a position in the matching string array, and a position outside the array
     * throws.
     */
    private void setupContent()
    {
        TextView  nameView = (TextView)findViewById(R.id.id_customer_profile_name);
        ImageView typeView = (ImageView)findViewById(R.id.id_customer_profile_type);

        nameView.setText(mOwner.getName());
        // A failure to set the type icon is only logged, so the rest of the card still fills.
        try {
            typeView.setImageResource(mOwner.getImageId(true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        for(int i = 0; i != 2; ++i) {
            final boolean isDirection = 0 == i;
            TextView view = (TextView)findViewById(isDirection ? R.id.id_customer_profile_direction_text : R.id.id_customer_profile_status);
            int position = mParamsValues.getParamPosition(isDirection ? "direction" : "status",
                    isDirection ? mOwner.getDirection() : mOwner.getStatus());
            String[] array = getResources().getStringArray(isDirection ? R.array.string_customer_profile_direction : R.array.string_customer_profile_status);
            // Only direction position 5 is a format string: array[5] gets the driver's city
            // inserted. Every other entry, and status position 5, is shown as it stands.
            String s = (isDirection && ParamsValues.POSITION_DIRECTION_CITY == position) ? String.format(array[position], mOwner.getPlace().getCity()) : array[position];
            Assert.assertNotNull(view);
            view.setText(s);
        }
    }

    private void setupSummary()
    {
        TextView summaryTextView = (TextView)findViewById(R.id.id_customer_profile_summary);
        Assert.assertNotNull(summaryTextView);
        Car car = mOwner.getCar();
        // The car description is parsed as HTML, so tags in it become styled text.
        summaryTextView.setText(Html.fromHtml(car.getDescription(this)));
    }

    /**
     * The photo URL is the photo_url string formatted with the driver's id. The download and
     * decode run on a worker thread, and onPostExecute sets the bitmap on the UI thread. A failed
     * download is logged and yields null.
     */
    private void setupPhoto()
    {
        final ImageView photoView = (ImageView)findViewById(R.id.id_customer_profile_photo);
        Assert.assertNotNull(photoView);

        AsyncTask<String, Void, Bitmap> downloadTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(@NonNull String ... urls) {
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

            @Override
            protected void onPostExecute(@NonNull Bitmap result) {
                try {
                    photoView.setImageBitmap(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        downloadTask.execute(
                getString(R.string.photo_url, mOwner.getId())
        );

        // The company icon is fetched only when none is cached on mOwner and a non-empty icon URL
        // exists. The result is stored back on mOwner, so this branch is skipped for that object
        // afterwards.
        String icon = mOwner.getCompanyIcon();
        if (null == mOwner.getCompanyBitmap() && null != icon && !icon.isEmpty()) {
            AsyncTask<String, Void, Bitmap> downloadTask2 = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(@NonNull String ... urls) {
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

                @Override
                protected void onPostExecute(@NonNull Bitmap result) {
                    try {
                        mOwner.setCompanyBitmap(result);
                        companyView().setImageBitmap(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            downloadTask2.execute(icon);
        }

        // Shows the cached bitmap at once; when a download was just started this is null until
        // onPostExecute replaces it.
        companyView().setImageBitmap(mOwner.getCompanyBitmap());
    }

    /**
     * The driver's own phones are listed first, followed by the dispatcher phones. A tap looks the
     * number up again in mOwner.getPhones() by row position and opens the dialer on "tel:+" plus
     * the stored digits.
     */
    private void setupPhones() {
        ListView phonesView = (ListView)findViewById(R.id.id_customer_profile_phones);
        Assert.assertNotNull(phonesView);

        phonesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ArrayList<String> phones = mOwner.getPhones();
                    String phone = phones.get(position);
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + phone));
                    // The dial intent is started from the application context, which is not an
                    // activity, so FLAG_ACTIVITY_NEW_TASK is needed.
                    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(dialIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        ArrayList<String> phones = mOwner.getPhones();
        phones.addAll(mOwner.getDispPhones());
        phonesView.setAdapter(new CustomAdapter(this, R.layout.customer_prifile_phones_item, phones));
    }

    /**
     * An unactivated customer who taps send message is sent to InviteActivation. Otherwise a
     * private chat opens with the driver's user id and name, the customer's key, and a
     * ChatInitiator built from the customer's own id (parsed to int) and name. The default branch
     * opens the search screen that suits the activation state, with map=true and the driver's
     * coordinates. REORDER_TO_FRONT brings an existing instance forward, and that instance
     * receives the intent in onNewIntent.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        
        switch (id) {
            case R.id.id_send_message:
                if (!prov.getCustomerActivated()) {
                    Intent intent = new Intent(ProfileActivity.this, InviteActivation.class);
                    startActivity(intent);
                } else {
                    CustomerInfo info = prov.customerInfo();
                    int uid = mOwner.getUserId();
                    Intent chatIntent = new Intent(ProfileActivity.this, PrivateChatActivity2.class);
                    chatIntent.putExtra("PRIVATE_ID", uid);
                    chatIntent.putExtra("chatTitle", mOwner.getName());
                    chatIntent.putExtra("chatInitiator", new ChatInitiator(Integer.parseInt(info.getUserId()), info.getName()));
                    chatIntent.putExtra("INITIATOR_KEY", prov.getCustomerKey());
                    startActivity(chatIntent);
                }
                break;
            default:
                // Показать водителя на карте.
                Intent intent = new Intent(ProfileActivity.this, prov.getCustomerActivated() ? SearchBurgerActivity.class : SearchActivityNotActivated.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("map", true);
                intent.putExtra("lat", mOwner.getLat());
                intent.putExtra("lon", mOwner.getLon());
                startActivity(intent);
                break;
        }
    }

    /**
     * Called when the profile request from onResume returns; the response arguments are ignored
     * and the star is redrawn from the provider's customer info.
     */
    @Override
    public void responceAvailable(JSONObject obj, String statusMessage)
    {
        fillGui();
    }

    @Override
    public void responceCanceled()
    {

    }
}
