/*
 * Binds chat-dialog items to recycled list rows: the name is rendered as HTML, the time as HH:mm,
 * and the latest text as the small line. A new-message marker is shown only for dialogs whose item
 * is neither the user's own nor read.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.dalsanix.app.R;

/**
 * Adapter that manages data in ListView. Data are chat dialogs.
 */
public class PrivateChatsAdapter extends ArrayAdapter<PrivateChatsItem> {

    public PrivateChatsAdapter(Context context, ArrayList<PrivateChatsItem> chats) {
        super(context, 0, chats);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PrivateChatsItem item = getItem(position);
        // Reuses the recycled row when one is given and inflates the layout otherwise; every field
        // is reset below so no old values leak through.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.private_chats_list_delegate, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.id_header);
        // The name is parsed as HTML, so markup in it is rendered rather than shown literally.
        Spanned spanned = Html.fromHtml(item.name());
        title.setText(spanned);

        TextView timeView = (TextView) convertView.findViewById(R.id.id_time_view);
        Date inDate = item.getDate();
        // A null date or a formatting failure clears the time text, so a recycled row keeps no
        // earlier time.
        if (inDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String shortTimeStr = sdf.format(inDate);
                timeView.setText(shortTimeStr);
            } catch (Exception ex) {
                ex.printStackTrace();
                timeView.setText("");
            }
        } else {
            timeView.setText("");
        }

        View colorNotification = convertView.findViewById(R.id.id_new_messages);
        String status = item.status();
        // A status other than exactly "read" on someone else's dialog shows the marker.
        if (item.isMine() || status.equals("read")) {
            colorNotification.setVisibility(View.GONE);
        } else {
            colorNotification.setVisibility(View.VISIBLE);
        }

        TextView countView = (TextView) convertView.findViewById(R.id.id_small_text);
        countView.setText(item.text());

        return convertView;
    }

}
