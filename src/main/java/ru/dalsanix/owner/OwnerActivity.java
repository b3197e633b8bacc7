/*
 * Signs an owner in by phone number. onCreate wires the further button, phone input and terms
 * link, and asks for location and storage permissions. A tap on the further button asks for those
 * permissions again, then checks the number and the licence checkbox. It then shows progress,
 * disables the button and posts "authPhone" through OwnerInfoProvider. responceAvailable stores
 * the phone and, from the JSON key and require fields, opens the profile or key-restore screen and
 * closes. responceCanceled and JSON errors restore the controls and show a connection toast.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import junit.framework.Assert;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

/**
 * Activity that provide functionality for singning in as owner
 */
public final class OwnerActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface
{
    /**
     * One request code is shared by every permission request here, so onRequestPermissionsResult
     * cannot tell the location results from the storage results.
     */
    private static final int CUSTOMER_PERMISSIONS =123;

    private IntlPhoneInput phone = null;
    /**
     * Starts true from the constructor and is set false by onRequestPermissionsResult as soon as
     * any result under CUSTOMER_PERMISSIONS is denied; nothing in this class sets it back to true.
     */
    private boolean isCustomerAllowed;

    /**
     * Constructor
     */
    public OwnerActivity()
    {
        isCustomerAllowed = true;
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_owner);

        super.setSupportActionBar((Toolbar) super.findViewById(R.id.id_owner_phone_toolbar));

        final ActionBar b = super.getSupportActionBar();
        if (b != null)
            b.setDisplayHomeAsUpEnabled(true);


        getFurtherView().setOnClickListener(this);
        getProgressView().setVisibility(View.INVISIBLE);

        phone = (IntlPhoneInput) super.findViewById(R.id.id_owner_phone_number);

        // The listener only warns with a toast when the number becomes invalid; it does not
        // disable the further button, and onClick checks the number again itself.
        phone.setOnValidityChange(
                new IntlPhoneInput.IntlPhoneInputListener() {
                    @Override
                    public void done(View view, boolean isValid) {
                        if(!isValid)
                        {
                            Toast.makeText(view.getContext(), "Вы ввели не корректный телефон", Toast.LENGTH_LONG).show();
                        }
                    }
                });

        phone.hideInternationalCodes(true);


        // Location is requested here and again on every tap of the further button; a denial stops
        // neither path.
        final int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if( checkResult==PackageManager.PERMISSION_DENIED )
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CUSTOMER_PERMISSIONS);

        // READ_EXTERNAL_STORAGE is a permission from API 16 on, hence the version guard.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            final int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if( storagePermission==PackageManager.PERMISSION_DENIED )
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CUSTOMER_PERMISSIONS);
        }


        final TextView t = (TextView)findViewById(R.id.id_terms_of_use);

        // The terms text is HTML with a link to a launch.LicenseActivity URI; with
        // LinkMovementMethod, a tap sends a view intent for that URI to whatever activity handles
        // it.
        StringBuilder str = new StringBuilder()
                .append("Принять ")
                .append("<a href='launch.LicenseActivity://'>")
                .append("Пользовательское соглашение")
                .append("</a>");

        t.setText(Html.fromHtml(str.toString()));
        t.setClickable(true);
        t.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private CheckBox licenseAccept()
    {
        return (CheckBox)findViewById(R.id.id_license_ok);
    }


    /**
     * Shows a message that all permissions must be granted; pressing OK finishes this activity.
     */
    public void openDialog()
    {
        final OwnerActivity activity = this;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Для того, чтобы использовать приложение вам необходимо выдать ему все необходимые права.");
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activity.finish();
                    }
                });

        final AlertDialog alertDialog =  alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A touch that reaches the activity itself hides the soft keyboard from the focused view, then
     * goes on to normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final View view = super.getCurrentFocus();
        if (view != null)
        {
            final InputMethodManager imm = (InputMethodManager)super.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View button)
    {
        // These checks repeat the ones in onCreate and only start requests; the sign-in below goes
        // on whatever the outcome.
        final int res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if( res==PackageManager.PERMISSION_DENIED )
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CUSTOMER_PERMISSIONS);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            final int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if( storagePermission==PackageManager.PERMISSION_DENIED )
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CUSTOMER_PERMISSIONS);
        }

        {
            String phoneNumber = phone.getText();

            // A leading plus is stripped before validation, so "+12345678" is checked and sent as
            // "12345678"; responceAvailable strips it the same way.
            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.charAt(0) == '+')
                phoneNumber = phoneNumber.substring(1,phoneNumber.length());


            // A failed number check and an unticked licence box both return with a toast before
            // the progress bar is shown, so no request starts and the button stays enabled.
            if( !PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) )
            {
                Toast.makeText(OwnerActivity.this,"Укажите телефон", Toast.LENGTH_LONG).show();
                return;
            }


            if (!licenseAccept().isChecked())
            {
                Toast.makeText(OwnerActivity.this,"Чтобы использовать приложение в качестве водителя - необходимо принять пользовательское соглашение.", Toast.LENGTH_LONG).show();
                return;
            }

            // Progress stays visible and the button disabled until responceAvailable or
            // responceCanceled runs, so a second tap cannot send another authPhone request
            // meanwhile.
            getProgressView().setVisibility(View.VISIBLE);
            getFurtherView().setEnabled(false);

            final OwnerInfoProvider provider = OwnerInfoProvider.getInstance();
            provider.PostAsync(
                    this,
                    "authPhone",
                    phoneNumber);
        }

    }



    /**
     * Return progress bar
     * @return progress bar
     */
    private @NonNull View getProgressView()
    {
        // Assert.assertNotNull throws an AssertionFailedError when the layout lacks the view;
        // getFurtherView does the same for the button.
        final View result = super.findViewById(R.id.id_owner_progressBar);
        Assert.assertNotNull(result);
        return result;
    }

    /**
     * Return further button
     * @return further button
     */
    private @NonNull View getFurtherView()
    {
        final View result = super.findViewById(R.id.id_owner_further);
        Assert.assertNotNull(result);
        return result;
    }

    /**
     * @see ru.dalsanix.api.ResponceAvailableInterface#responceAvailable(org.json.JSONObject, String)
     */
    @Override
    public void responceAvailable(JSONObject json,String errorMessage)
    {
        // The phone is read again from the input at response time and stored before json is
        // checked, so it is saved even when json is null; a null json only restores the controls.
        // The errorMessage argument is not read.
        try
        {
            final OwnerInfoProvider provider = OwnerInfoProvider.getInstance();

            String phoneNumber = phone.getText();

            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.charAt(0) == '+')
                phoneNumber = phoneNumber.substring(1,phoneNumber.length());




            provider.setPhone(phoneNumber);

            if( json != null )
            {
                // Both fields are required; if either is missing, getString throws and control
                // goes to the catch, leaving the activity open with a toast.
                final String key = json.getString("key");
                final String require = json.getString("require");

                // A key equal to the string "null" counts as none; any other key is stored and
                // ProfileActivity started.
                if (!key.equals("null"))
                {
                    provider.setKey(key);
                    super.startActivity(
                            new Intent(this,ProfileActivity.class));
                }

                // One response can start both screens: a real key opens ProfileActivity, and
                // require equal to "code" also opens RestoreKeyActivity. The activity finishes
                // after any response that holds both fields.
                if( require.equals("code") )
                    super.startActivity(
                            new Intent(this,RestoreKeyActivity.class));

                super.finish();
            }

        }
        catch(JSONException exception)
        {
            // A missing field ends in responceCanceled, which restores the controls and shows the
            // connection toast; the lines after the catch then restore them once more.
            exception.printStackTrace();
            System.err.println(exception.getMessage());
            responceCanceled();
        }

        // These run on every path, after finish too, so the controls are back whether or not the
        // activity stays open.
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);
    }

    /**
     * @see ru.dalsanix.api.ResponceAvailableInterface#responceCanceled()
     */
    @Override
    public void responceCanceled()
    {
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);

        Toast.makeText(OwnerActivity.this,"Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        // Only results for CUSTOMER_PERMISSIONS are looked at, and the loop stops at the first
        // denial. Empty arrays, as when the request is interrupted, leave isCustomerAllowed
        // unchanged.
        switch( requestCode )
        {
            case CUSTOMER_PERMISSIONS:
            {
                final int permissionsCount = permissions.length;
                for(int i=0; i<permissionsCount; ++i)
                {
                    if( grantResults[i] == PackageManager.PERMISSION_DENIED )
                    {
                        this.isCustomerAllowed = false;
                        return;
                    }
                }
            }
        }
    }
}
