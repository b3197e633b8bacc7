/*
 * Shows the owner's dashboard: the status icon, the current city or direction, the vehicle picture
 * and description, the unread private message count, news and chat counters, and a no-connection
 * banner. onViewCreated binds the widgets and click handlers, then fillGui copies the cached
 * OwnerInfo from the OwnerInfoProvider singleton into them. onResume asks the provider for the
 * private profile twice, once at once and once two seconds later. Each answer arrives at
 * responceAvailable, which calls fillGui again. The status, direction and vehicle sections open
 * their screens only while the ConnectivityManager reports an active network.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.dalsanix.api.Car;
import ru.dalsanix.api.Description;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatsSelectorActivity2;

public class MainFragment extends Fragment implements ResponceAvailableInterface
{
    private ImageView mstatusView;
    private View mstatusFrame;

    private TextView mdirectionView;
    private View mdirectionFrame;

    private ImageView mvehicleView;
    private View mvehicleFrame;

    /**
     * Geo notification label; fillGui makes it visible for the free and partial statuses and
     * invisible for busy.
     */
    private TextView mgeonotification;

    private TextView mNewsCountView;

    private TextView mChatCountView;
    /**
     * Unread private message count, shown as "(n)" and hidden when the count is zero.
     */
    private TextView mPrivatesNotReaden;

    private View mGotoNewsView;
    private View mGotoChatsView;

    /**
     * Banner shown while no active network is reported.
     */
    private View mNoInetView;

    /**
     * The null check lets a call made before onViewCreated has bound the views pass silently; the
     * count is not stored, so it is dropped rather than shown later.
     */
    public void setNewsCount (String count)
    {
        if (null != mNewsCountView)
        {
            mNewsCountView.setText(count);
        }
    }

    public void setChatsCount (String count)
    {
        if (null != mChatCountView)
        {
            mChatCountView.setText(count);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);
        // Forces the root to fill its container in both directions, replacing the params from
        // inflation.
        rootView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network info counts as offline. Here the banner can only be shown; onResume
        // both shows and hides it.
        if (cm.getActiveNetworkInfo() == null) {
            mNoInetView.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (null != getView())
        {
            // Binds each widget once per view creation; fillGui and the count setters rely on
            // these fields.
            mstatusView = (ImageView) getView().findViewById(R.id.id_owner_status_view);
            mdirectionView = (TextView) getView().findViewById(R.id.id_owner_direction);
            mvehicleView = (ImageView) getView().findViewById(R.id.id_owner_vehicle_image);

            mstatusFrame = getView().findViewById(R.id.statusLayout);
            mdirectionFrame = getView().findViewById(R.id.directionLayout);
            mvehicleFrame = getView().findViewById(R.id.characteristicsLayout);

            mgeonotification = (TextView) getView().findViewById(R.id.id_owner_notification_geo);
            mNewsCountView = (TextView) getView().findViewById(R.id.newsCount);
            mChatCountView = (TextView) getView().findViewById(R.id.chatCount);
            mGotoChatsView = getView().findViewById(R.id.chatSection);
            mGotoNewsView = getView().findViewById(R.id.newsSection);
            mNoInetView = getView().findViewById(R.id.mNoInetView);
            // The banner and the unread label start hidden; onActivityCreated, onResume and
            // fillGui decide whether to show them.
            mNoInetView.setVisibility(View.GONE);

            mPrivatesNotReaden = (TextView) getView().findViewById(R.id.id_not_readen);
            mPrivatesNotReaden.setVisibility(View.GONE);
        }

        // Captured once so that every listener below builds its intent with the same context.
        final Context context = getContext();
        mstatusFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                try
                {
                    // Taps are ignored while offline. If the check itself throws, the empty catch
                    // lets the tap fall through and the activity opens anyway.
                    ConnectivityManager cm =
                            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm.getActiveNetworkInfo() == null) {
                        return;
                    }
                } catch (Exception err) {

                }

                Intent intent = new Intent(context, StatusActivity.class);
                startActivity(intent);
            }
        });

        mdirectionFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                try
                {
                    // Same connectivity gate as the status section.
                    ConnectivityManager cm =
                            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm.getActiveNetworkInfo() == null) {
                        return;
                    }
                } catch (Exception err) {

                }

                Intent intent = new Intent(context, DirectionActivity.class);
                startActivity(intent);
            }
        });

        mvehicleFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                try
                {
                    // Same connectivity gate as the status section.
                    ConnectivityManager cm =
                            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm.getActiveNetworkInfo() == null) {
                        return;
                    }
                } catch (Exception err) {

                }

                Intent intent = new Intent(context, SelectTruckActivity.class);
                startActivity(intent);
            }
        });

        mGotoNewsView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // News opens without a connectivity check, unlike the three sections above.
                Intent intent = new Intent(context, NewsActivity.class);
                startActivity(intent);
            }
        });

        mGotoChatsView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The chat selector gets the cached owner's user id and name, wrapped as the
                // initiator, plus the provider's key.
                OwnerInfoProvider prov  = OwnerInfoProvider.getInstance();
                OwnerInfo         owner = prov.ownerInfo();

                Intent intent = new Intent(context, ChatsSelectorActivity2.class);
                intent.putExtra("chatInitiator", new ChatInitiator(owner.getUserId(), owner.getName()));
                intent.putExtra("INITIATOR_KEY", OwnerInfoProvider.getInstance().getKey());

                startActivity(intent);
            }
        });

        // Fills from whatever profile the provider already holds, before any new request returns.
        fillGui();
    }

    @Override public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Refills on every show or hide, so a fragment brought back after hiding shows the latest
        // cached profile.
        fillGui();
    }

    @Override public void onResume()
    {
        super.onResume();
        OwnerInfoProvider prov =  OwnerInfoProvider.getInstance();
        // First profile request; its answer lands in responceAvailable and refreshes the GUI.
        prov.PostAsync(this, getContext().getString(R.string.getDriverPrivateProfile), prov.getKey());

        final ResponceAvailableInterface fragment = this;
        Runnable updater = new Runnable()
        {
            @Override
            public void run()
            {
                // The delayed run may happen after the fragment is detached, when getContext()
                // returns null; the second request is then skipped.
                if (getContext() != null)
                {
                    OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                    prov.PostAsync(fragment, getContext().getString(R.string.getDriverPrivateProfile), prov.getKey());
                }
            }
        };

        // The Handler is bound to the calling thread's looper, here the main thread; the runnable
        // runs once, 2000 ms later.
        new Handler().postDelayed(updater, 2000);


        // Проверка на доступное соединение
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // Unlike onActivityCreated, this also hides the banner once a network is back.
            // Exceptions are only printed.
            if (cm.getActiveNetworkInfo() == null)
                mNoInetView.setVisibility(View.VISIBLE);
            else
                mNoInetView.setVisibility(View.GONE);
        } catch (Exception err) { err.printStackTrace(); }
    }

    private void fillGui()
    {
        // Does nothing until the view exists, or while the provider holds no profile.
        if (null != getView())
        {
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            OwnerInfo info = prov.ownerInfo();

            if (info != null)
            {
                String status = info.getStatus();
                // The status picks the icon. Busy hides the geo notification, while free and
                // partial show it; any other value leaves both the icon and the label as they
                // were.
                if (status.equals("busy")) {
                    mstatusView.setImageResource(R.drawable.icon_busy_status_active);
                    mgeonotification.setVisibility(View.INVISIBLE);
                }

                if (status.equals("free")) {
                    mstatusView.setImageResource(R.drawable.icon_free_status_active);
                    mgeonotification.setVisibility(View.VISIBLE);
                }

                if (status.equals("partial")) {
                    mstatusView.setImageResource(R.drawable.icon_loading_status_active);
                    mgeonotification.setVisibility(View.VISIBLE);
                }

                int count = info.getMsgCount();
                // Zero unread hides the label; for example, 3 unread shows "(3)".
                if (count == 0) {
                    mPrivatesNotReaden.setVisibility(View.GONE);
                } else {
                    mPrivatesNotReaden.setVisibility(View.VISIBLE);
                    mPrivatesNotReaden.setText(String.format("(%s)", info.getMsgCount()));
                }

                String dir = info.getDirection();
                ArrayList<Description> directions = prov.getDirections();
                // Stays null if no slug matches; with no place, a null then leaves the direction
                // text empty.
                String currDirection = null;

                // The first entry whose slug matches the owner's direction wins.
                for (Description d : directions)
                {
                    if (d.getSlug().equals(dir))
                    {
                        currDirection = d.getText();
                        break;
                    }
                }

                TextView tView = (TextView)getView().findViewById(R.id.id_owner_direction);
                // A known place wins: its city is shown instead of the direction text.
                if (null != info.getPlace())
                {
                    tView.setText(info.getPlace().getCity());
                }
                else
                {
                    tView.setText(currDirection);
                }


                ImageView vehicle = (ImageView)getView().findViewById(R.id.id_owner_vehicle_image);

                // Without a car, the picture and the properties keep their previous content.
                Car c = info.getCar();
                if (c != null)
                {
                    vehicle.setImageResource(info.getImageId(true));
                    TextView props = (TextView)getView().findViewById(R.id.id_owner_vehicle_properties);
                    // The car description is passed through Html.fromHtml, so its markup is
                    // rendered rather than shown as text.
                    props.setText(Html.fromHtml(c.getDescription(getActivity())));
                }
            }
        }
    }

    @Override
    public void responceAvailable(JSONObject obj, String statusMessage)
    {
        // Every answer, whatever the request or status message, just refills from the provider's
        // cache; obj is not read.
        fillGui();
    }

    /**
     * Cancelled requests leave the screen as it is.
     */
    @Override public void responceCanceled()
    {

    }
}
