/*
 * Collects the owner's phone number, pre-filled from the number stored in OwnerInfoProvider, and
 * starts activation when the "further" view is tapped. A new number is first sent as "authPhone".
 * Its reply stores the returned key and the phone, then posts "requestCode" and opens
 * ActivationActivity. An unchanged number skips "authPhone", posts "requestCode" at once, and
 * replaces this screen with ActivationActivity. Location and storage permissions are requested on
 * create, and the screen closes if any is denied.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class ActivationInviteActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {
	private IntlPhoneInput m_phone = null;
	/**
	 * Read from the provider in onCreate only; onClick stores numbers without the leading '+'.
	 */
	private String m_phoneNumber = null;

	/**
	 * Prefixes the resource string string_phone_clear_prefix_plus to the stored number. An empty
	 * or null number leaves the input untouched.
	 */
	public void fillGui() {
		if (m_phoneNumber != null && !m_phoneNumber.isEmpty()) {
			m_phone.setNumber(getString(R.string.string_phone_clear_prefix_plus) + m_phoneNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_activate_invite);

		Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_toolbar);
		setSupportActionBar(toolbar);

		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

		ActionBar acb = getSupportActionBar();
		if (acb != null) {
			acb.setDisplayHomeAsUpEnabled(true);
		}
		// Must be read before fillGui below, and m_phone must be looked up first, or fillGui would
		// see null.
		m_phoneNumber = prov.getPhone();

		TextView v = (TextView) findViewById(R.id.id_owner_further);
		if (v != null) {
			v.setOnClickListener(this);
		}
		m_phone = (IntlPhoneInput) findViewById(R.id.id_phone_number);

		fillGui();

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
		// A request is made only when the permission is missing and no rationale is due. If a
		// rationale would be shown, nothing is asked.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED && !shouldShowRationale) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CUSTOMER_PERMISSIONS);
		}

		// The storage permission is checked only on API 16 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED && !shouldShowRationale) {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					CUSTOMER_PERMISSIONS);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed reach here and close the soft keyboard of the focused
		// view.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void responceAvailable(JSONObject obj, String statusMessage) {
		// Redraws from m_phoneNumber as read in onCreate, not from the reply object.
		fillGui();
	}

	@Override
	public void responceCanceled() {
		Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		String phoneNumber = m_phone.getText();
		// Drops one leading '+', so "+123456" becomes "123456" before validation and comparison.
		if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.charAt(0) == '+') {
			phoneNumber = phoneNumber.substring(1, phoneNumber.length());
		}
		if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			Toast.makeText(this, "Укажите телефон", Toast.LENGTH_LONG).show();
			return;
		}
		final String phone = phoneNumber;

		OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
		String oldPhoneNumber = prov.getPhone();
		// Only a number that differs from the stored one goes through "authPhone".
		if (!phoneNumber.equals(oldPhoneNumber)) {
			Context activity = this;
			ResponceAvailableInterface ra = new ResponceAvailableInterface() {
				@Override
				public void responceAvailable(JSONObject obj, String statusMessage) {
					try {
						OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
						if (obj != null) {
							String key = obj.getString("key");
							// getString throws JSONException when "key" is absent. A JSON null
							// comes back as the text "null" and is skipped, so it never replaces
							// the stored key.
							if(key != null && !key.equals("null")) {
								prov.setKey(key);
							}
							// The phone is saved only when a reply object arrived; on a null reply or
							// a JSON error the user is told, and no code is requested.
							prov.setPhone(phone);
						} else {
							responceCanceled();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						responceCanceled();
						return;
					}

					//инициируем отправку секретного кода
					OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
					// Posted with a null callback, so its reply is not handled here.
					prov.PostAsync(null, "requestCode", phone);

					Intent intent = new Intent(activity, ActivationActivity.class);
					// Unlike the unchanged-number path, this screen is not finished here.
					activity.startActivity(intent);
				}

				@Override
				public void responceCanceled() {
					Toast.makeText(activity, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
				}
			};

			// Everything after "authPhone" happens later, inside ra.
			prov.PostAsync(ra, "authPhone", phoneNumber);
		}
		else {
			//инициируем отправку секретного кода
			prov.PostAsync(null, "requestCode", phoneNumber);

			Intent intent = new Intent(this, ActivationActivity.class);
			startActivity(intent);
			// Removes this screen so going back from activation skips it.
			finish();
		}
	}

	/**
	 * Shared by both permission requests made in onCreate.
	 */
	private static final int CUSTOMER_PERMISSIONS = 123;
	/**
	 * Starts true and becomes false at the first denial. No shown code sets it back.
	 */
	private boolean m_isCustomerAllowed = true;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CUSTOMER_PERMISSIONS: {
				int len = permissions.length;
				// grantResults is indexed by the position in permissions. An empty result leaves
				// the flag as it was and the screen stays open.
				for(int i = 0; i < len; i++) {
					if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
						m_isCustomerAllowed = false;
						break;
					}
				}
				//закрываем если клиент отказался от выдачи разрешения
				if(!m_isCustomerAllowed) {
					finish();
				}
			} break;
		}
	}
}
