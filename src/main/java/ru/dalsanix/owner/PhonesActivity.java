/*
 * Screen for editing the extra contact phones shown beside the owner's main phone, and for hiding
 * the main phone. It loads the current list from OwnerInfoProvider.ownerInfo into an ArrayAdapter.
 * The user adds numbers through an international phone input dialog or removes them row by row.
 * The further button normalizes every number, writes the numbers and the hide flag into a freshly
 * loaded OwnerInfo, sends it with updateDriverProfile and closes the screen. OwnerInfoProvider
 * must already be initialized, since getInstance is used directly.
 */
package ru.dalsanix.owner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;

public final class PhonesActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both helpers look the view up again on each call instead of keeping it.
     */
    private TextView mainPhone(){return (TextView) findViewById(R.id.id_phone_number);}
    private ListView phonesList(){return (ListView) findViewById(R.id.id_phones_list);}
    private View further;
    private CustomAdapter mcustomAdapter;
    private Switch hideMainPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_phones);
        further = findViewById(R.id.id_owner_further);
        further.setOnClickListener(this);
        addPhone = (ImageView) findViewById(R.id.id_add_phone);
        addPhone.setOnClickListener(this);
        hideMainPhone = (Switch)findViewById(R.id.id_hide_main_phone);

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // The stored phone is shown after a plus prefix taken from resources.
        mainPhone().setText(getResources().getString(R.string.string_phone_clear_prefix_plus) + prov.getPhone());

        OwnerInfo info = prov.ownerInfo();
        // A profile without display phones gives null, which is replaced by an empty list so the
        // adapter always has a backing list.
        ArrayList<String> phones = info.getDispPhones();
        if (phones == null){
            phones = new ArrayList<>();
        }
        mcustomAdapter = new CustomAdapter(PhonesActivity.this, R.layout.owner_phones_list_delegate, phones);
        phonesList().setAdapter(mcustomAdapter);

        // With no extra numbers the switch is disabled, though its checked state is still restored
        // from the profile.
        hideMainPhone.setEnabled(mcustomAdapter.getCount() > 0);
        hideMainPhone.setChecked(info.getHideMainPhone());

        // The hint shows on every open until the user confirms it.
        if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(HINT_KEY, false))
            showDialog();


    }


    private ImageView addPhone = null;

    /**
     * Null or empty dialog input is ignored. Anything else is appended as typed and normalized
     * only when the list is sent.
     */
    private void addPhone(String phone){
        if (phone != null && ! phone.isEmpty()){
            mcustomAdapter.add(phone);
            mcustomAdapter.notifyDataSetChanged();
            hideMainPhone.setEnabled(mcustomAdapter.getCount() > 0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == further.getId()){
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            // The profile is reloaded from the cache and only the phones and hide flag are
            // replaced, so every other field goes out as last cached.
            OwnerInfo info = prov.ownerInfo();

            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < mcustomAdapter.getCount(); i ++){
                String number = mcustomAdapter.getItem(i);
                // Drops a leading plus, then strips every non-alphanumeric character. Example: "+7
                // (900) 123-45-67" becomes "79001234567".
                if (number != null && !number.isEmpty() && number.charAt(0) == '+'){
                    number = number.substring(1, number.length());
                }
                list.add(number.replaceAll("\\P{Alnum}",""));
            }
            info.setDispPhones(list);
            info.setHideMainPhone(hideMainPhone.isChecked());
            prov.updateDriverProfile(info);
            finish();
        }
        if (id == addPhone.getId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Введите телефон");
            final IntlPhoneInput input = new IntlPhoneInput(this);
            builder.setView(input);
            input.hideInternationalCodes(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addPhone(input.getText());
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    /**
     * Key in the package-named shared preferences that records the hint was acknowledged.
     */
    private final String HINT_KEY = "hint_key";
    private void showDialog(){
        final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

        alertDialog.setMessage("Для установки контактов работодателя или логистического отдела, добавьте дополнительный номер и, при необходимости, скройте свой.");
        alertDialog.setPositiveButton("МНЕ ВСЕ ПОНЯТНО!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                preferences.edit().putBoolean(HINT_KEY, true).apply();
            }
        });
        // Not cancelable, so the dialog closes only through the button that stores the flag.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * An inner class, so row buttons can reach the activity's switch and adapter.
     */
    public class CustomAdapter extends ArrayAdapter<String>{

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<String> values){
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.owner_phones_list_delegate, parent, false);
            }
            TextView numberView = (TextView) convertView.findViewById(R.id.id_phone_number);
            String phone = getItem(position);
            numberView.setText(phone);

            final int pos = position;
            View btn = convertView.findViewById(R.id.id_owner_phone_clear);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by value, so remove takes out the first entry equal to this row's
                    // number.
                    remove(getItem(pos));
                    notifyDataSetChanged();
                    hideMainPhone.setEnabled(mcustomAdapter.getCount() > 0);
                    // When the last extra number goes, the switch is also unchecked, so the main
                    // phone cannot stay hidden with nothing shown in its place.
                    if (mcustomAdapter.getCount() == 0){
                        hideMainPhone.setChecked(false);
                    }
                }
            });
            return convertView;
        }
    }


}
