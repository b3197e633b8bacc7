/*
 * Shows one news item passed in the intent as the "news" parcelable and marks it as read. An item
 * that arrives without text is fetched again through OwnerInfoProvider, and responceAvailable
 * fills the screen once the provider answers. fillGui sets the title, description, date and image;
 * the image comes through DownloadImageTask. fillGui then adds the item id to a read-ids set in
 * SharedPreferences and sets the launcher badge from it. The discuss view starts a chat activity
 * after closing the shared SocketHolder.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import ru.dalsanix.api.NewsItem;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ConcreteChatActivity2;
import ru.dalsanix.chat.SocketHolder;

public final class NewsViewerActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {

    /**
     * Each view getter calls findViewById every time and caches nothing, so the getters only work
     * after setContentView in onCreate.
     */
    private TextView dateView()
    {
        return (TextView)findViewById(R.id.id_date_view);
    }

    private TextView titleView()
    {
        return (TextView)findViewById(R.id.id_title_view);
    }

    private ImageView imageView()
    {
        return (ImageView)findViewById(R.id.id_image_view);
    }

    private TextView descView()
    {
        return (TextView)findViewById(R.id.id_description_view);
    }

    /**
     * Loads one image URL off the main thread and gives the decoded bitmap to the ImageView passed
     * to the constructor; only the first URL given to execute is read.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Any failure to open, read or decode the stream is logged and gives null, which
         * onPostExecute treats as nothing to show.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Log.e throws on a null message, and some exceptions carry none, so the message
                // goes through String.valueOf.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. The minimum and maximum sizes are both set to the bitmap's
         * pixel size before the bitmap is attached; a null result leaves the view unchanged.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null)
            {
                bmImage.setMinimumWidth(result.getWidth());
                bmImage.setMaxWidth(result.getWidth());

                bmImage.setMinimumHeight(result.getHeight());
                bmImage.setMaxHeight(result.getHeight());

                bmImage.setImageBitmap(result);
            }
        }
    }

    private View discussView()
    {
        return findViewById(R.id.id_discuss);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_newsview);
        super.setSupportActionBar((Toolbar) super.findViewById(R.id.id_owner_phone_toolbar));

        // Opening the discussion first closes the SocketHolder got for this activity and owner
        // key; an exception from close is printed and ignored, so the chat still starts.
        discussView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                Intent intent = new Intent(getApplicationContext(),ConcreteChatActivity2.class);

                // The chat gets private id 11, a fixed title and the owner key as initiator.
                intent.putExtra("PRIVATE_ID",11);

                SocketHolder holder = SocketHolder.getInstance(NewsViewerActivity.this,prov.getKey());
                try
                {
                    holder.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                intent.putExtra("chatTitle","Обсуждение новостей");
                prov.ownerInfo();

                intent.putExtra("INITIATOR_KEY",prov.getKey());

                NewsViewerActivity.this.startActivity(intent);

            }
        });

        // An item without text is requested again with the display width in pixels and its id, and
        // responceAvailable shows it later; an item with text is shown at once. A missing intent,
        // missing extras or missing item leave the layout empty.
        final Intent intent = getIntent();
        if( intent != null )
        {
            final Bundle b = intent.getExtras();
            if( b != null )
            {
                NewsItem item = b.getParcelable("news");
                if( item != null )
                {
                    if( item.getText() == null )
                    {
                        final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

                        final WindowManager w = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                        final Display d = w.getDefaultDisplay();
                        final int screenWidth = d.getWidth();

                        prov.PostAsyncArray(this,"getNews", Integer.toString(screenWidth),item.getId());
                    }
                    else
                        fillGui(item);
                }
            }
        }
    }

    private void fillGui(final NewsItem item)
    {
        final ActionBar ab = super.getSupportActionBar();
        if (ab != null)
        {
            if (item != null)
                ab.setTitle(item.getTitle());
        }

        final String imgSrc = item.getImage();
        // The literal string "null" is skipped as well as null and empty, so a JSON null turned
        // into text does not start a download.
        if (imgSrc!=null && !imgSrc.isEmpty() && !imgSrc.equals("null"))
        {
            new DownloadImageTask(imageView()).execute(imgSrc);
        }


        titleView().setText(item.getTitle());
        // The description is rendered as HTML, and LinkMovementMethod makes its links tappable.
        descView().setText(Html.fromHtml(item.getText()));
        descView().setMovementMethod(LinkMovementMethod.getInstance());

        Date inDate = item.getDate();
        if (inDate != null)
        {
            try
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(inDate);

                // LLLL gives the stand-alone month name in the default locale; the text is the day
                // number, month name and year with single spaces. Any exception clears the date
                // text instead.
                SimpleDateFormat month = new SimpleDateFormat("LLLL", Locale.getDefault());

                String strMonth = month.format(cal.getTime());

                StringBuilder sb = new StringBuilder()
                        .append(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).toString()).append(" ")
                        .append(strMonth).append(" ")
                        .append(cal.get(Calendar.YEAR));

                dateView().setText(sb.toString());

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                dateView().setText("");
            }
        }

        // Read news ids are kept as a string set under READEN_NEWS_KEY, in the preferences file
        // named after the package.
        final SharedPreferences prefs = getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        final String KEY="READEN_NEWS_KEY";
        final Set<String> news = prefs.getStringSet(KEY, new HashSet<String>());

        news.add(item.getId());
        SharedPreferences.Editor edit = prefs.edit();

        // Removing the key and applying that first makes the later putStringSet a change from an
        // absent value. The set is the instance getStringSet returned and already holds the new
        // id, so without this step the editor would see it as equal to the stored value and skip
        // the write.
        edit.remove(KEY);
        edit.apply();

        edit.putStringSet(KEY,news);

        // Example: with 10 items in the provider's list and 4 read ids, the badge is 6; with 12
        // read ids it is 0.
        int countNews = news.size();

        // badge shows the number of news not yet read
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // Badge = all known news minus news read, floored at 0 because read ids can include items
        // no longer in the provider's list.
        ShortcutBadger.applyCount(getApplicationContext(), Math.max(prov.getNews().size()-countNews, 0));

        // This second apply is the one that stores the updated set; the badge was already set from
        // the in-memory count.
        edit.apply();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View button)
    {
        finish();
    }

    @Override
    public void responceAvailable(JSONObject json,String type)
    {
        // The json and type arguments are not read; the first item in the provider's news list is
        // shown, and an empty list shows nothing.
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        ArrayList<NewsItem> news = prov.getNews();
        if (!news.isEmpty())
        {
            NewsItem item = news.get(0);
            fillGui(item);
        }
    }

    @Override
    public void responceCanceled() {
    }
}
