/*
 * One-time hint screen: tapping the hint picture or pressing back opens OwnerActivity and closes
 * this screen, so it does not stay on the back stack.
 */
package ru.dalsanix.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import ru.dalsanix.app.R;

public final class FirstTimeHintActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firsttime_hint);
		ImageView hintView = (ImageView) findViewById(R.id.hintView);
		hintView.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view)
			{
				openOwnerScreen();
			}
		});
	}


	private void openOwnerScreen() {

		Intent intent = new Intent(getApplicationContext(), OwnerActivity.class);

		startActivity(intent);
		finish();
	}

	/**
	 * The default back handling runs first, then the owner screen is still opened.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		openOwnerScreen();
	}

}
