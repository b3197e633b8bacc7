/*
 * Shows the license text, read line by line from a raw resource, as HTML in a WebView that cannot
 * be scrolled by dragging; the continue button and back both close the screen.
 */
package ru.dalsanix.owner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import junit.framework.Assert;

import ru.dalsanix.app.R;

public final class LicenseActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_license);

		Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_phone_toolbar);
		setSupportActionBar(toolbar);


		WebView licenseView = (WebView) findViewById(R.id.id_license_text);


		View button = findViewById(R.id.id_owner_further);
		// Fails fast if the layout lacks the button rather than failing later on a null listener.
		Assert.assertNotNull(button);
		button.setOnClickListener(this);

		InputStream inputStream = getResources().openRawResource(R.raw.license);

		// Uses the platform default charset to decode the resource.
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder buf = new StringBuilder();
		String str;
		try
		{
			// Each line gets its newline back, since readLine strips it; a read error stops the
			// loop and leaves whatever was read so far.
			while ((str = in.readLine()) != null) {
				buf.append(str).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Assert.assertNotNull(licenseView);
		// Loaded as HTML with UTF-8 declared; a null base URL means no relative links resolve.
		licenseView.loadData(buf.toString(), "text/html; charset=UTF-8", null);
		// block scrolling by swallowing move events
		licenseView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true for ACTION_MOVE consumes drags, while taps and other events still
				// reach the WebView.
				return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override public void onClick(View view) {

		// Any click on the continue button just closes the screen.
		finish();
	}
}
