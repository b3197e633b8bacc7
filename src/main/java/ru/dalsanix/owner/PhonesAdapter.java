/*
 * List adapter that shows Phone objects as rows, each with a number, a hidden comment and a delete
 * button. It works directly on the list passed to its constructor, so deletions and clears change
 * the caller's list too.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalsanix.api.Phone;
import ru.dalsanix.app.R;

public class PhonesAdapter extends BaseAdapter implements ListAdapter {
    /**
     * This empty list is replaced by the constructor's argument.
     */
    private ArrayList<Phone> phones = new ArrayList<Phone>();
    private Context context;

    public PhonesAdapter(ArrayList<Phone> phones, Context context) {
        this.phones = phones;
        this.context = context;
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    @Override
    public Object getItem(int pos) {
        return phones.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the layout parameters of the row's root are not applied.
            view = inflater.inflate(R.layout.owner_phones_list_delegate, null);
        }

        //Handle TextView and display string from your list
        TextView phoneText = (TextView)view.findViewById(R.id.id_phone_number);
        phoneText.setText(phones.get(position).getPhone());

        TextView commentText = (TextView)view.findViewById(R.id.id_comment);
        commentText.setText(phones.get(position).getComment());
        // The comment text is set but kept invisible, so it still takes up its space in the row.
        commentText.setVisibility(View.INVISIBLE);

        //Handle buttons and add onClickListeners
        ImageView deleteBtn = (ImageView) view.findViewById(R.id.id_owner_phone_clear);


        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last remaining entry is cleared in place rather than removed, so the list
                // never becomes empty.
                if (phones.size() == 1){
                    phones.get(position).setPhoneNumber("");
                    notifyDataSetChanged();
                }else{
                    // Later rows shift down one index. notifyDataSetChanged rebinds them, so their
                    // delete listeners get the new positions.
                    phones.remove(position);
                    notifyDataSetChanged();
                }

            }
        });

        return view;
    }
}
