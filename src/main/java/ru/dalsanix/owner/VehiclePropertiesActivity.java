/*
 * Collects a truck's body and loading properties from the owner, saves them as a `Car` through the
 * shared `OwnerInfoProvider`, then closes. The vehicle kind arrives as the "truck_view" extra;
 * "spec" hides every field except tonnage and the permit checkboxes. `onResume` and the server
 * callback both call `fillGui`, which rebuilds both spinners from the provider's lists, or from
 * string resources when those lists are empty. Picking an awning type shows or hides the pallet
 * and cone fields. On submit the displayed spinner texts are mapped back to slugs by matching them
 * against the provider's `Description` lists.
 */
package ru.dalsanix.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.dalsanix.api.Car;
import ru.dalsanix.api.Description;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class VehiclePropertiesActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {
    private CheckBox konics = null;
    private CheckBox tir = null;
    private CheckBox adr = null;
    private Spinner awningType;
    private Spinner loadingType;
    private EditText capacity;
    private EditText tonnage;
    private EditText paletes;
    /**
     * Vehicle kind read from the launching intent; compared with "spec" here and passed unchanged
     * into the saved `Car`.
     */
    private String msize = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_vehicle_properties);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_filter_toolbar);
        setSupportActionBar(toolbar);
        awningType = (Spinner) findViewById(R.id.id_owner_filter_awning_spinner);
        loadingType = (Spinner) findViewById(R.id.id_owner_filter_loading_spinner);
        capacity = (EditText) findViewById(R.id.id_owner_volume);
        tonnage = (EditText) findViewById(R.id.id_owner_tonnage);
        paletes = (EditText) findViewById(R.id.id_owner_paletes_edit);
        konics = (CheckBox) findViewById(R.id.id_conics);
        tir = (CheckBox) findViewById(R.id.id_tir);
        adr = (CheckBox) findViewById(R.id.id_adr);
        // `onClick` relies on this being non-null, because it calls `msize.equals`.
        msize = getIntent().getExtras().getString("truck_view");
        TextView button = (TextView) findViewById(R.id.id_owner_further);
        button.setOnClickListener(this);

        final View volumes = findViewById(R.id.layout_volume);
        final View palletes = findViewById(R.id.layout_palletes);
        final View koniks = findViewById(R.id.layout_konics);
        final View load = findViewById(R.id.layout_loading);

        // The arguments (2, 1) become the quantifier bounds {0,2} and {0,1} in the filter's
        // pattern.
        tonnage.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2, 1)});

        // Only "spec" changes the layout; any other kind keeps every section that the layout shows
        // by default.
        switch (msize) {
            case "spec":
                volumes.setVisibility(View.GONE);
                load.setVisibility(View.GONE);
                findViewById(R.id.layout_type).setVisibility(View.GONE);
                palletes.setVisibility(View.GONE);
                koniks.setVisibility(View.GONE);
                break;
        }

        awningType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Each selection first restores all four sections, so anything a previous choice
                // hid is shown again before the cases below hide parts for the new position.
                volumes.setVisibility(View.VISIBLE);
                palletes.setVisibility(View.VISIBLE);
                koniks.setVisibility(View.VISIBLE);
                load.setVisibility(View.VISIBLE);
                // The argument is the adapter's item count, which is one past its last index.
                loadingType.setSelection(loadingType.getAdapter().getCount());

                // Position 0, and any position above 5, leaves everything visible and does not
                // change whether the loading spinner is enabled.
                switch (position) {
                    case 1:
                        loadingType.setEnabled(true);

                        break;
                    case 2:
                        loadingType.setEnabled(true);

                        break;
                    case 3:
                        // Position 3 hides both the pallet and cone sections and preselects
                        // loading item 1.
                        loadingType.setEnabled(true);
                        palletes.setVisibility(View.GONE);
                        koniks.setVisibility(View.GONE);
                        loadingType.setSelection(1);
                        break;
                    case 4:
                        koniks.setVisibility(View.GONE);
                        loadingType.setEnabled(true);
                        break;
                    case 5:
                        koniks.setVisibility(View.GONE);
                        loadingType.setEnabled(true);
                        break;
                }


            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        fillGui();
    }

    @Override
    public void onClick(final View button) {
        // The volume section's visibility decides which fields are required. When it is visible,
        // submission is blocked only if both capacity and tonnage are blank.
        boolean visible = findViewById(R.id.layout_volume).getVisibility() == View.VISIBLE;
        if (visible && capacity.getText().toString().isEmpty() && tonnage.getText().toString().isEmpty()) {
            //если заполнен хотя бы один объем или тоннаж - пропускаем
            Toast.makeText(this, "Поля 'Тоннаж' и 'Объем' являются обязательными для заполнения", Toast.LENGTH_LONG).show();
            return;
        }

        // With the volume section hidden, for example in "spec" mode, only the tonnage field is
        // checked.
        if (!visible && tonnage.getText().toString().isEmpty()) {
            Toast.makeText(this, "Поле 'Объем' является обязательными для заполнения", Toast.LENGTH_LONG).show();
            return;
        }

        final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        final ArrayList<Description> awnings = prov.getAwnings();
        final ArrayList<Description> loadTypes = prov.getLoadTypes();
        String awn = null;
        // The spinner shows human-readable text, so the slug is found by exact text comparison. If
        // nothing matches, such as the appended hint item or a resource fallback string, `awn`
        // stays null.
        for (final Description d : awnings) {
            if (d.getText().equals(awningType.getSelectedItem().toString())) {
                awn = d.getSlug();
                break;
            }
        }
        // Special vehicles always save the awning slug "special", whatever the awning lookup
        // found.
        if (msize.equals("spec"))
            awn = "special";
        String lt = null;
        for (final Description d : loadTypes) {
            if (d.getText().equals(loadingType.getSelectedItem().toString())) {
                lt = d.getSlug();
                break;
            }
        }

        // Blank numeric fields become 0. Tonnage is read with a leading 0, so a lone "." is 0. A
        // value that does not parse throws `NumberFormatException` out of this handler before
        // anything is saved.
        double tn = 0;
        if (!tonnage.getText().toString().isEmpty())
            tn = Double.parseDouble("0" + tonnage.getText().toString());
        int ppal = 0;
        if (!paletes.getText().toString().isEmpty()) {
            String pal = paletes.getText().toString();
            ppal = Integer.parseInt(pal);
        }
        String cap = capacity.getText().toString();
        int capacityValue = cap.isEmpty() ? 0 : Integer.parseInt(cap);
        // The tonnage, pallet count, cone flag and permit flags are passed positionally, so the
        // argument order must follow the `Car` constructor.
        final Car c = new Car(1, true, awn, tn, capacityValue, lt, msize, konics.isChecked(), ppal, tir.isChecked(), adr.isChecked());
        prov.updateCar(c);
        // An owner who is not activated is sent to the activation invite with their phone; the
        // activity finishes either way.
        if (!prov.getActivated()){
            Intent intent = new Intent(this, ActivationInviteActivity.class);
            intent.putExtra("phone", prov.getPhone());
            startActivity(intent);
        }
        finish();
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * Validates the tonnage field through `InputFilter`.
     */
    class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Built as two alternatives joined by `||`: digits with an optional fraction, or an
            // optional lone dot. The empty branch between the two bars also lets empty text match.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The pattern is tested against the field's text as this edit would leave it. Returning
            // "" drops the incoming characters, and null accepts them unchanged.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Dismisses the soft keyboard for touches that reach the activity itself, meaning touches
        // no child view consumed.
        final View view = this.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Runs on every resume and every server response, so each call replaces both adapters and
     * resets both spinners to their hint item, discarding earlier selections.
     */
    private void fillGui() {
        final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        final ArrayList<Description> awnings = prov.getAwnings();
        final ArrayList<Description> loadTypes = prov.getLoadTypes();

        final ArrayList<String> list = new ArrayList<String>();
        String current = "Выберите";
        for (final Description d : awnings) {
            list.add(d.getText());
        }
        // Falls back to bundled resource strings when the provider has no awnings yet. Those
        // strings are not in the provider's list, so `onClick` cannot map them to slugs.
        if (list.isEmpty()) {
            final String[] awnings_array = getResources().getStringArray(R.array.awnings_array);
            for (final String str : awnings_array) {
                list.add(str);
            }
        }
        // The "Выберите" hint is always appended last, so its index equals the size of the real
        // option list.
        list.add(current);
        SpinnerHintAdapter adapter = new SpinnerHintAdapter(this, R.layout.owner_spinner_delegate, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        awningType.setAdapter(adapter);


        final ArrayList<String> list1 = new ArrayList<String>();
        current = "Выберите";
        for (final Description d : loadTypes) {
            list1.add(d.getText());
        }
        // Same fallback as for awnings, using the loadings array.
        if (list1.isEmpty()) {
            final String[] loading_array = getResources().getStringArray(R.array.loadings_array);
            for (final String str : loading_array) {
                list1.add(str);
            }
        }
        list1.add(current);
        SpinnerHintAdapter adapter1 = new SpinnerHintAdapter(this, R.layout.owner_spinner_delegate, list1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadingType.setAdapter(adapter1);
        loadingType.setSelection(list1.indexOf(current));
        // Selected once both spinners have adapters: the awning listener resets the loading spinner.
        awningType.setSelection(list.indexOf(current));

    }

    /**
     * Fires when server data arrives, repopulating the spinners with the provider's possibly
     * updated lists.
     */
    @Override
    public void responceAvailable(final JSONObject obj, final String statusMessage) {
        fillGui();
    }

    @Override
    public void responceCanceled() {
        // Shows a connectivity message when a request is cancelled.
        Toast.makeText(VehiclePropertiesActivity.this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
    }
}
