/*
 * Lets the owner choose a travel direction: a city picked through Google Places autocomplete, or
 * one of five direction buttons. Either choice is written into the shared OwnerInfo from
 * OwnerInfoProvider. DriverProfileActivity is then started with that info as the "info" extra,
 * brought to the front if it already exists. Each resume refills the city text from the stored
 * place. It also requests fine location, at most once per instance of this screen.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public final class DirectionActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {
	/**
	 * Lets onActivityResult tell autocomplete results apart from other requests.
	 */
	private static final int REQUEST_CODE_AUTOCOMPLETE = 102;
	/**
	 * Used only for the fine location request made in onResume.
	 */
	private static final int LOCATION_PERMISSION_ID = 101;

	/**
	 * Holds the five direction buttons, which all route to onClick.
	 */
	ArrayList<TextView> m_views = new ArrayList<>();

	/**
	 * A plain field, so a recreated activity starts at false and may ask again.
	 */
	private boolean m_permissionAsked;

	/**
	 * Looked up on each call rather than cached.
	 */
	TextView directionCityView() {
		return (TextView) findViewById(R.id.id_owner_direction_city);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_direction);

		Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_phone_toolbar);
		setSupportActionBar(toolbar);

		directionCityView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				openAutocompleteActivity();
			}
		});

		m_views.add((TextView) findViewById(R.id.id_north));
		m_views.add((TextView) findViewById(R.id.id_south));
		m_views.add((TextView) findViewById(R.id.id_west));
		m_views.add((TextView) findViewById(R.id.id_east));
		m_views.add((TextView) findViewById(R.id.id_any));
		for(TextView v: m_views) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Overlay mode shows the picker over this screen. The repair dialog uses request code 0, which
	 * onActivityResult ignores, so this screen stays open.
	 */
	private void openAutocompleteActivity() {
		try {
			Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
				.build(this);
			startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
		} catch (GooglePlayServicesRepairableException e) {
			GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(), 0 /* requestCode */).show();
		} catch (GooglePlayServicesNotAvailableException e) {
			String message = "Google Play Services is not available: " +
				GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
			System.out.println(message);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
		// Fetched before the request code is checked; the same object is changed and sent on.
		OwnerInfo info = prov.ownerInfo();

		if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
			if (resultCode == Activity.RESULT_OK) {
				Place place = PlaceAutocomplete.getPlace(this, intent);
				Log.i("TAG", "Place Selected: " + place.getName());
				info.setPlace(new PlaceInfo(getApplicationContext(), place));
				// Marks the choice as a city so the next screen can tell it from a compass
				// direction.
				info.setDirection("city");
				// Shows the full address here, while fillGui shows only the city.
				directionCityView().setText(place.getAddress());

				Intent nextIntent = new Intent(this, DriverProfileActivity.class);
				// Reuses an existing DriverProfileActivity in the task instead of stacking a new
				// one.
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				nextIntent.putExtra("info", info);
				startActivity(nextIntent);
			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				// The error is only logged; the screen still closes below.
				Status status = PlaceAutocomplete.getStatus(this, intent);
				 Log.e("TAG", "Error: Status = " + status.toString());
			}
		}

		// Runs for every autocomplete result, including cancel and error, so returning from
		// autocomplete always closes this screen; a Play Services repair keeps it open.
		if (requestCode == REQUEST_CODE_AUTOCOMPLETE)
			finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		fillGui();

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED && !m_permissionAsked) {
			// Asked once while the screen is open, so the resume after a denial does not ask again.
			m_permissionAsked = true;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_ID);
		}
	}

	@Override public void onBackPressed() {
		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
		// Uses the provider's activation state: an activated owner's screen simply finishes;
		// otherwise the default back handling runs.
		if(prov.getActivated() == true) {
			finish();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void responceAvailable(JSONObject obj, String statusMessage) {
		fillGui();
	}

	@Override
	public void responceCanceled() {
		Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the city of the stored place. With no stored place, the text is left as it is.
	 */
	private void fillGui() {
		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
		OwnerInfo info = prov.ownerInfo();

		if(info.getPlace() != null) {
			directionCityView().setText(info.getPlace().getCity());
		}
	}

	@Override
	public void onClick(View v) {
		// Also the value for any view id the switch does not match.
		String direction = "anywhere";
		switch (v.getId()) {
			case R.id.id_north: {
				direction = "north";
			} break;
			case R.id.id_south: {
				direction = "south";
			} break;
			case R.id.id_west: {
				direction = "west";
			} break;
			case R.id.id_east: {
				direction = "east";
			} break;
			case R.id.id_any: {
				direction = "anywhere";
			} break;
		}

		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
		OwnerInfo info = prov.ownerInfo();

		// Overwrites any earlier "city" choice, while the stored place itself is kept.
		info.setDirection(direction);

		Intent nextIntent = new Intent(this, DriverProfileActivity.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		nextIntent.putExtra("info", info);
		startActivity(nextIntent);
		// Closes this screen after a button choice, as the autocomplete path does.
		finish();
	}

	/**
	 * Fills the place_details resource with name, id, address, phone and website in that order,
	 * then parses the result as HTML.
	 */
	private static Spanned formatPlaceDetails(Resources res, CharSequence name, String id,
										  CharSequence address, CharSequence phoneNumber, Uri websiteUri) {
		return Html.fromHtml(res.getString(R.string.place_details, name, id, address, phoneNumber, websiteUri));
	}
}
