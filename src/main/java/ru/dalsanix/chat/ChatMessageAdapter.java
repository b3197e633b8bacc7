/*
 * Adapts a list of ChatMessage into chat bubbles, choosing between two layouts by whether the
 * message is the user's own. It adds a short time label to each row and a date header above the
 * first message of each new day. getItemViewType maps the mine and image flags to four view types,
 * but getView only checks mine against other, so image messages use the same text layouts. Each
 * row is inflated anew rather than reusing convertView. Own messages also show a pending spinner
 * and a status label. Both kinds set a minimum text width so the name and time fit beside each
 * other.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.dalsanix.app.R;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
	/**
	 * View type ids must stay within 0 to getViewTypeCount()-1, which ListView requires.
	 */
	private static final int MY_MESSAGE = 0;
	private static final int OTHER_MESSAGE = 1;
	private static final int MY_IMAGE = 2;
	private static final int OTHER_IMAGE = 3;

	public ChatMessageAdapter(final Context context, final List<ChatMessage> data) {
		// This layout id is not used for rendering, because getView inflates its own layouts.
		super(context, R.layout.item_mine_message, data);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct ids that getItemViewType can return.
		return 4;
	}

	@Override
	public int getItemViewType(final int position) {
		final ChatMessage item = getItem(position);
		// Trace: mine text gives 0, other text gives 1, mine image gives 2, other image gives 3.
		return item.isMine() && !item.isImage() ? 
				MY_MESSAGE : !item.isMine() && !item.isImage() ? 
				OTHER_MESSAGE : item.isMine() && item.isImage() ? MY_IMAGE : OTHER_IMAGE;
	}
	
	/**
	 * Two dates count as the same day when their year and day-of-year match in the device's
	 * default time zone. So 23:59 and 00:01 the next morning are different days.
	 */
	private boolean isSameDay(final Date lhs, final Date rhs) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(lhs);
		cal2.setTime(rhs);
	    return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		ChatMessage prev = null;
		
		// At position 0 this asks for item -1, which the backing list rejects. The exception is
		// caught and printed, and prev stays null.
		try {
			prev = getItem(position-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Image types share these text branches. The own branch differs from the other branch only
		// in its layout and in the extra spinner and status views.
		if (itemViewType == MY_MESSAGE || itemViewType == MY_IMAGE) {
			final ChatMessage message = getItem(position);
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mine_message, parent, false);
			convertView.setLongClickable(true);
			
			final TextView textView = (TextView) convertView.findViewById(R.id.text);
			// Content is rendered as HTML, and LinkMovementMethod makes its links clickable.
			textView.setText(Html.fromHtml(message.getContent()));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			
            final TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(message.getName());
			
            final TextView timeView = (TextView) convertView.findViewById(R.id.time);
            
            final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.waiter); 
            pb.setVisibility(message.getWaited() ? View.VISIBLE : View.GONE);
            
            TextView dateView = (TextView) convertView.findViewById(R.id.id_date);
            // The date header starts hidden. It is shown only when the day differs from the
            // previous row's day, or at position 0.
            dateView.setVisibility(View.GONE);
            
            Date inDate = message.getDate();
            if (inDate != null) {
                SimpleDateFormat sdf;
                try {
                	// Time is shown in 24-hour form in the device time zone.
                	sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                	String shortTimeStr = sdf.format(inDate);
                    timeView.setText(shortTimeStr);
                    
                    // When the previous item has no date, the header stays hidden unless this is
                    // position 0.
                    Date prevDate = prev == null ? null : prev.getDate();
                    if (prevDate != null) {
                        boolean sameDay = isSameDay(inDate, prevDate);
                        dateView.setVisibility(sameDay ? View.GONE : View.VISIBLE);
                        if (!sameDay) {
                        	// The header uses the full month name in the device's default locale.
                        	dateView.setText((new SimpleDateFormat("dd MMMM yyyy")).format(inDate));
                        }
                    }
                    // The first row always gets a date header, whatever the previous-row check
                    // decided.
                    if (position == 0) {
                    	dateView.setVisibility(View.VISIBLE);
                    	dateView.setText((new SimpleDateFormat("dd MMMM yyyy")).format(inDate));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any formatting failure the time label is cleared.
                    timeView.setText("");
                }
            } else {
                timeView.setText("");
            }
            
            // The minimum width is the name text width plus the time text width plus both views'
            // left and right padding. For example, a name of 80px, a time of 40px and paddings of
            // 8 each give 8+8+80+40+8+8 = 152px.
            float measureText = nameView.getPaint().measureText(message.getName());
            float measureTimeText = timeView.getPaint().measureText(timeView.getText().toString());
            textView.setMinWidth(nameView.getPaddingLeft() + nameView.getPaddingRight() + (int)measureText + (int)measureTimeText + timeView.getPaddingLeft() + timeView.getPaddingRight());
            
            final TextView statusView = (TextView) convertView.findViewById(R.id.is_status);
            Context c = getContext();
            // A null status leaves the label as the layout defines it.
            if (message.getStatus() != null) {
              switch (message.getStatus()) {
                        case ChatMessage.READ:
                            statusView.setText(c.getResources().getString(R.string.statusRead));
                            break;
                        case ChatMessage.DELIVERED:
                            statusView.setText(c.getResources().getString(R.string.statusDelivered));
                            break;
                        case ChatMessage.SEND:
                            statusView.setText(c.getResources().getString(R.string.statusSend));
                            break;
                        // Unknown status strings, including the empty one, are shown as sent.
                        default:
                            statusView.setText(c.getResources().getString(R.string.statusSend));
              }
            }
		} else {
			// Other people's messages have no spinner or status label. The rest mirrors the
			// own-message branch.
			final ChatMessage message = getItem(position);
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_other_message, parent, false);
            convertView.setLongClickable(true);

            final TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(Html.fromHtml(message.getContent()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView dateView = (TextView) convertView.findViewById(R.id.id_date);
            dateView.setVisibility(View.GONE);
            
            final TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(message.getName());

            final TextView timeView = (TextView) convertView.findViewById(R.id.time);
            
            Date inDate = message.getDate();
            if (inDate != null) {
                SimpleDateFormat sdf;
                try {
                	sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                	String shortTimeStr = sdf.format(inDate);
                	
                    timeView.setText(shortTimeStr);
                    
                    Date prevDate = prev == null ? null : prev.getDate();
                    if (prevDate != null) {
                        boolean sameDay = isSameDay(inDate, prevDate);
                        dateView.setVisibility(sameDay ? View.GONE : View.VISIBLE);
                        if (!sameDay) {
                        	dateView.setText((new SimpleDateFormat("dd MMMM yyyy")).format(inDate));
                        }
                    }
                    if (position == 0) {
                    	dateView.setVisibility(View.VISIBLE);
                    	dateView.setText((new SimpleDateFormat("dd MMMM yyyy")).format(inDate));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    timeView.setText("");
                }
            } else {
                timeView.setText("");
            }
            
            float measureText = nameView.getPaint().measureText(message.getName());
            float measureTimeText = timeView.getPaint().measureText(timeView.getText().toString());
            textView.setMinWidth(nameView.getPaddingLeft() + nameView.getPaddingRight() + (int)measureText + (int)measureTimeText + timeView.getPaddingLeft() + timeView.getPaddingRight());

		}

		return convertView;
	}
}
