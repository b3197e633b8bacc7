/*
 * Offers five truck pictures and opens VehiclePropertiesActivity with the code of the one tapped.
 * It then closes itself, so pressing back does not return here. All five pictures share the single
 * onClick listener, which maps the view id to a type code.
 */
package ru.dalsanix.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import ru.dalsanix.app.R;

public final class SelectTruckActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_owner_select_truck);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_toolbar);
        setSupportActionBar(toolbar);

        final ImageView truckType1 = (ImageView)findViewById(R.id.id_owner_truck_type1);
        truckType1.setOnClickListener(this);

        final ImageView truckType2 = (ImageView)findViewById(R.id.id_owner_truck_type2);
        truckType2.setOnClickListener(this);

        final ImageView truckType3 = (ImageView)findViewById(R.id.id_owner_truck_type3);
        truckType3.setOnClickListener(this);

        final ImageView truckType4 = (ImageView)findViewById(R.id.id_owner_truck_type4);
        truckType4.setOnClickListener(this);

        final ImageView truckType5 = (ImageView)findViewById(R.id.id_owner_truck_type5);
        truckType5.setOnClickListener(this);
    }

    @Override
    public void onClick(View button) {
        final int id = button.getId();
        // The ids map to codes as 1 xs, 2 sm, 3 lg, 4 md and 5 spec. An id outside these five
        // leaves type null, and the extra is then sent as null.
        String type = null;
        switch (id) {
            case R.id.id_owner_truck_type1: {
                type =  "xs";
                break; }
            case R.id.id_owner_truck_type2: {
                type =  "sm";
                break; }
            case R.id.id_owner_truck_type3: {
                type =  "lg";
                break; }
            case R.id.id_owner_truck_type4: {
                type = "md";
                break; }
            case R.id.id_owner_truck_type5: {
                type = "spec";
                break; }
        }
        final Intent intent = new Intent(this, VehiclePropertiesActivity.class);
        // The chosen code travels in the "truck_view" extra.
        intent.putExtra("truck_view", type);
        startActivity( intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen without starting another activity.
        finish();
    }
}
