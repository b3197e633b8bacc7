/*
 * Lists news items from the OwnerInfoProvider cache and shows an unread/read counter plus a
 * launcher badge. Headers are greyed out for items whose id is in the read-news set stored in
 * shared preferences. onResume first fills the list from the cache, then asks for "getNews" with
 * the display width. The answer reaches responceAvailable, which fills the list again. Tapping a
 * row opens NewsViewerActivity with that item.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

public final class NewsActivity extends AppCompatActivity
        implements View.OnClickListener, ResponceAvailableInterface
{
    /**
     * Both views are looked up on every call rather than cached in fields.
     */
    ListView newsView() { return (ListView)findViewById(R.id.id_newsView); }
    TextView newsCounterView() { return (TextView)findViewById(R.id.id_news_counter); }

    @Override protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_owner_news);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_phone_toolbar);

        setSupportActionBar(toolbar);

        newsView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
             @Override public void onItemClick(AdapterView<?> parent, View view,
                                               int position, long id)
             {
                 // mAdapter is assigned later in onCreate, before any tap can arrive.
                 NewsItem item = mAdapter.getItem(position);

                 Context c  = getApplicationContext();

                 Intent intent = new Intent(c, NewsViewerActivity.class);
                 intent.putExtra("news", item);
                 // Started from the application context, which is not an activity, so
                 // FLAG_ACTIVITY_NEW_TASK is needed.
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 c.startActivity(intent);
             }
         });

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // The adapter starts with the cached news; fillGui later clears and refills it.
        mAdapter = new NewsAdapter(this, prov.getNews());
        newsView().setAdapter(mAdapter);
    }

    public class NewsAdapter extends ArrayAdapter<NewsItem>
    {
        public NewsAdapter(Context context, ArrayList<NewsItem> items)
        {
            // Resource id 0 is passed because getView inflates the rows itself.
            super(context, 0, items);
        }

        @Override public View getView(int position, View convertView,
                                      ViewGroup parent)
        {
            NewsItem item = getItem(position);
            // Recycled rows are reused; only a null convertView is inflated.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.news_list_delegate, parent, false);
            }

            TextView header = (TextView)convertView.findViewById(R.id.id_header);
            TextView smallText = (TextView)convertView.findViewById(R.id.id_small_text);
            TextView date = (TextView)convertView.findViewById(R.id.id_date);

            header.setText(Html.fromHtml(item.getTitle()));
            smallText.setText(Html.fromHtml(item.getText()));

            // Read state is reread for each row from the preferences file named after the package,
            // under READEN_NEWS_KEY.
            SharedPreferences pref = getSharedPreferences(
                    getApplicationContext().getPackageName(), MODE_PRIVATE);
            Set<String> readenNews = pref.getStringSet("READEN_NEWS_KEY", new HashSet<String>());

            // Read items get the secondary text colour, and unread ones the primary.
            header.setTextColor(getResources().getColor(
                    readenNews.contains(item.getId()) ?
                            R.color.color_secondary_text :
                            R.color.color_primary_text));

            Date newsDate = item.getDate();
            if (null != newsDate)
            {
                try
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(newsDate);

                    // Example: 5 March in an English locale gives "5", a line break, then "Mar":
                    // the day of the month and the standalone short month name.
                    SimpleDateFormat format = new SimpleDateFormat("LLL", Locale.getDefault());
                    String monthName = format.format(cal.getTime());

                    date.setText(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).toString() + "\n" + monthName);

                } catch (Exception err)
                {
                    // A formatting failure blanks the date instead of breaking the row.
                    err.printStackTrace();
                    date.setText("");
                }
            }
            else
            {
                // Without a date, a recycled row drops the date text of the item it last showed.
                date.setText("");
            }


            return convertView;
        }
    }

    private NewsAdapter  mAdapter;

    @Override public void onResume()
    {
        super.onResume();
        fillGui();

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // Sends the screen width in pixels with the request; the cached list stays on screen until
        // the answer arrives.
        prov.PostAsyncArray(this, "getNews", Integer.toString(display.getWidth()));
    }


    @Override public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override public void onClick(View button)
    {
        // Any view registered with this activity as its click listener closes the screen.
        finish();
    }

    private void fillGui()
    {
        OwnerInfoProvider prov  = OwnerInfoProvider.getInstance();
        ArrayList<NewsItem> newsList = prov.getNews();

        SharedPreferences pref = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        Set<String> readenNews = pref.getStringSet("READEN_NEWS_KEY", new HashSet<String>());
        int readenNewsCount = readenNews.size();

        // Unread is the list size minus the read-set size, floored at zero. For example, 10 items
        // with 3 read gives "7 / 3", and 2 items with 5 read gives "0 / 5". Read ids missing from
        // the current list still count as read.
        int notReadenNews = Math.max(newsList.size() - readenNewsCount, 0);
        newsCounterView().setText(String.format("%d / %d", notReadenNews, readenNewsCount));

        mAdapter.clear();
        mAdapter.addAll(newsList);

        // Sets the launcher icon badge to the unread count.
        ShortcutBadger.applyCount(getApplicationContext(), notReadenNews);
        newsCounterView().setText(String.format("%d / %d", notReadenNews, readenNewsCount));

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void responceAvailable(JSONObject obj, String statusMessage)
    {
        // Refills from the provider's cache; obj is not read.
        fillGui();
    }

    @Override public void responceCanceled()
    {

    }
}
