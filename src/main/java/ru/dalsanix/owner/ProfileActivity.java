/*
 * Lets the owner edit the profile name and photo, then sends them to the server. onCreate shows
 * whatever OwnerInfoProvider already caches and also requests the private profile. When that reply
 * arrives, responceAvailable refills the form from the provider. A photo picked through
 * ImagePicker is stored in the provider, so the preview and the later upload both read the same
 * bitmap. Pressing the "further" view checks the name, posts the update without waiting for a
 * reply, and leaves the screen, going to truck selection first when the owner is not yet
 * activated.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import junit.framework.Assert;

import org.json.JSONObject;

import ru.dalsanix.api.ImagePicker;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class ProfileActivity extends AppCompatActivity
        implements View.OnClickListener, ResponceAvailableInterface {

    /**
     * Request code that ties the picker started by the photo button to its result in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 234;
    /**
     * Request code passed with the storage permission request made in onCreate.
     */
    private static final int CUSTOMER_PERMISSIONS = 123;

    @NonNull
    private ImageView photoView() {
        return (ImageView) findViewById(R.id.id_owner_photo);
    }

    @NonNull
    EditText personName() {
        return ((EditText) findViewById(R.id.id_owner_name));
    }

    @NonNull
    private View getProgressView() {
        final View result  = findViewById(R.id.id_owner_profileprogressBar);
        Assert.assertNotNull(result);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_location_toolbar);
        setSupportActionBar(toolbar);

        // READ_EXTERNAL_STORAGE is asked for only on API 16 and later; the photo button repeats
        // the same version-and-permission test before it opens the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CUSTOMER_PERMISSIONS);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        Assert.assertNotNull(actionBar);

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // The reply comes back to responceAvailable, which redraws the form from the provider;
        // until then, fillGui below shows the cached values.
        prov.PostAsync(this, getString(R.string.getDriverPrivateProfile), prov.getKey());

        TextView further = (TextView) findViewById(R.id.id_owner_further);
        Assert.assertNotNull(further);
        further.setOnClickListener(this);

        // Kept as a final local so the anonymous listener can pass the activity as a context.
        final Activity activity = this;
        final ImageButton addPhoto = (ImageButton) findViewById(R.id.id_image_button);
        Assert.assertNotNull(addPhoto);
        addPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the permission is still denied, the picker is not opened and a toast tells
                // the user to grant it in the phone settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(activity,"Приложению необходимо получить доступ к внешнему хранилищу - дать разрешение вы можете из настроек вашего телефона.", Toast.LENGTH_LONG).show();
                } else {
                    Intent chooseImageIntent = ImagePicker.getPickImageIntent(activity);
                    // The chosen image arrives in onActivityResult under PICK_IMAGE_ID.
                    startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
                }
            }
        });

        fillGui();
        // The progress bar is hidden right away, so the profile request runs with no visible
        // indicator.
        getProgressView().setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the cached OwnerInfo and photo into the form; it is called at start and again after
     * each server reply. Nothing changes while the provider has no info yet.
     */
    private void fillGui()
    {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        OwnerInfo info = prov.ownerInfo();
        if(info != null) {
            // A name equal to the literal text "null" is kept out of the field, so the field keeps
            // what the layout gave it.
            if (info.getName().equals("null") == false) {
                personName().setText(info.getName());
            }
            new AsyncTask<String, Void, Bitmap>() {
                protected Bitmap doInBackground(String... urls) {
                    String urldisplay = urls[0];
                    Bitmap bitmap = null;
                    try {
                        InputStream in = new java.net.URL(urldisplay).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                    }
                    return bitmap;
                }

                protected void onPostExecute(Bitmap result) {
                    try {
                        photoView().setImageBitmap(result);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // The photo shown is the bitmap held by the provider, which onActivityResult fills
            // with a picked image.
            Bitmap bm = OwnerInfoProvider.getInstance().getBitmap();
            if (bm != null) {
                photoView().setImageBitmap(bm);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch that reaches the activity, meaning one that no view consumed, hides the soft
        // keyboard for the focused view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // Every character that is not a letter or digit, in any script, is removed only to test for
        // emptiness; for example, " -- " becomes "" and the toast is shown. The unstripped field
        // text is what gets posted.
        final String name = personName().getText().toString().replaceAll( "[^\\p{L}\\p{N}]", "" );
        if(name.isEmpty()) {
            Toast.makeText(this, "Пожалуйста введите имя", Toast.LENGTH_LONG).show();
            return;
        }
        String phBase64 = null;
        Bitmap bm = prov.getBitmap();
        // With no bitmap in the provider, the photo parameter is sent as the text "null" instead
        // of Base64.
        if(bm != null) {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            // Full-quality JPEG, so the upload size follows the picked image's resolution.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
            byte[] byteArr= byteArrayOS.toByteArray();
            phBase64 = Base64.encodeToString(byteArr, Base64.DEFAULT);
        }
        // A null listener means no callback runs for this post, and finish() below does not wait
        // for it.
        prov.PostAsync(null, "updateDriverProfile", prov.getKey(),  personName().getText().toString(), phBase64 == null ? "null" : phBase64);
        // Owners not yet activated continue to truck selection; either way, this screen closes.
        if(prov.getActivated() == false) {
            Intent intent = new Intent(this, SelectTruckActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void responceAvailable(JSONObject obj, final String statusMessage) {
        fillGui();
    }

    /**
     * Only hides the progress view and shows a connection-problem toast; the form keeps its
     * contents.
     */
    @Override
    public void responceCanceled() {
        getProgressView().setVisibility(View.INVISIBLE);
        Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_IMAGE_ID:
                // ImagePicker turns the result code and data into a bitmap, giving null when
                // nothing usable was picked.
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                if (bitmap != null) {
                    OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                    // The preview then shows what the provider now holds, the same bitmap that
                    // onClick will upload.
                    prov.saveBitmap(bitmap);
                    photoView().setImageBitmap(prov.getBitmap());
                }
                break;
        default:
            // Results with other request codes go to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
