/*
 * Screen where the owner enters the confirmation code sent by SMS to the stored phone. Pressing
 * the further button sends the code, with the stored key and phone, through
 * OwnerInfoProvider.PostAsync. The reply comes back through responceAvailable or responceCanceled.
 * An "ok" status opens ActivationDoneActivity and finishes this screen; any other reply clears the
 * field and shows an error. A progress dialog shown on create closes after three seconds, on
 * pause, or when m_handler gets a message, and that message can also fill in the code.
 */
package ru.dalsanix.owner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import junit.framework.Assert;

import org.json.JSONObject;

import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class ActivationActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {
    /**
     * Request code checked in onRequestPermissionsResult; only a grant of the first permission
     * under this code shows the waiting dialog again.
     */
    private static final int  CUSTOMER_PERMISSIONS = 123;

    private EditText  m_codeEdit = null;
    private ProgressDialog  m_progress = null;
    private Handler m_handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_activate);
        setSupportActionBar((Toolbar)findViewById(R.id.id_owner_toolbar));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        getFurtherView().setOnClickListener(this);

        m_codeEdit = (EditText)findViewById(R.id.id_code_number);
        // The inline spinner stays hidden until a code is sent in onClick.
        getProgressView().setVisibility(View.INVISIBLE);
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        TextView phoneView = (TextView)this.findViewById(R.id.id_owner_phone_view);
        if(phoneView != null)
            phoneView.setText("+" + prov.getPhone());
        m_handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // A message must carry a String or null in obj; a null leaves the field as it is
                // and only closes the dialog.
                String code = (String)msg.obj;
                if(code != null)
                    m_codeEdit.setText(code);
                if(m_progress != null)
                    m_progress.dismiss();
                return true;
            }

        });
        startWaiting();
    }

    private void startWaiting()
    {
        // The dialog is indeterminate and can be closed by back or by a tap outside.
        m_progress = ProgressDialog.show(this, "Ожидание смс...", "Ожидайте смс с кодом подтверждения...", true);
        m_progress.setCanceledOnTouchOutside(true);
        m_progress.setCancelable(true);
        // m_progress is never set back to null, so this timer closes whichever dialog was shown
        // last, three seconds after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(m_progress != null)
                    m_progress.dismiss();
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == CUSTOMER_PERMISSIONS &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startWaiting();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog so it does not stay on screen while the activity is in the background.
        if (m_progress != null)
            m_progress.dismiss();
    }

    @NonNull
    private View getProgressView() {
        View result = this.findViewById(R.id.id_owner_activation_progressBar);
        // The assertion throws AssertionFailedError if the layout lacks this view.
        Assert.assertNotNull(result);
        return result;
    }

    @NonNull
    private View getFurtherView() {
        View result = this.findViewById(R.id.id_owner_further);
        Assert.assertNotNull(result);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches that no view consumed; such a touch hides the keyboard of the
        // focused view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void responceAvailable(JSONObject params, String extraData) {
        // The spinner and button are restored before the result is checked, so the owner can try
        // again after a failure.
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);
        try {
            // A null reply, a reply with no status, and any status other than "ok" are all treated
            // as wrong data.
            if (params == null || !params.has("status") ||
                    (params.has("status") && !params.getString("status").equals("ok")))
            {
                m_codeEdit.setText("");
                Toast.makeText(this, "Не верные данные для активации",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, ActivationDoneActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            // An exception while checking the reply or opening the next screen is only printed;
            // the button stays enabled.
            ex.printStackTrace();
        }
    }

    @Override
    public void responceCanceled() {
        Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View btn) {
        getProgressView().setVisibility(View.VISIBLE);
        getFurtherView().setEnabled(false);
        // Dashes are removed, so "12-34" is sent as "1234".
        final String vcode = m_codeEdit.getText().toString().replace("-", "");
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        String phone = prov.getPhone();
        String userKey = prov.getKey();
        // This activity is passed in as the ResponceAvailableInterface that it implements.
        prov.PostAsync(this, "verifyPhone", userKey, phone, vcode);
    }
}
