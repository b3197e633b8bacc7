/*
 * Binds each chat entry to a row that shows its title rendered from HTML and its count rendered
 * through a format string supplied by the caller. Rows are recycled: an existing convertView is
 * reused, and the layout is inflated only when it is null.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalsanix.app.R;

/**
 * ArrayAdapter of ChatsItem showing a title and a formatted count
 * 
 */
public class ChatsAdapter extends ArrayAdapter<ChatsItem> {

    /**
     * Passed to String.format with the item's count as its only argument, so "(%s)" with 3 gives
     * "(3)".
     */
    private String mCountFormat;
    public ChatsAdapter(Context context, ArrayList<ChatsItem> chats, String countFormat) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, chats);
        mCountFormat = countFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ChatsItem item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chats_list_delegate, parent, false);
        }        
        final TextView title = (TextView) convertView.findViewById(R.id.id_header);
        title.setText(Html.fromHtml(item.getTitle()));
        
        final TextView countView = (TextView) convertView.findViewById(R.id.id_small_text);
        countView.setText(String.format(mCountFormat, item.getCount()));
        return convertView;
    }
}
