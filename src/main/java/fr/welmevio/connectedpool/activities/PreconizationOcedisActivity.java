/*
 * Opens the diagnosis screen. It gives the toolbar an up arrow that acts as back, sets the header
 * text and shows PreconizationOcedisFragment in the fragment container. On each resume it
 * refreshes the screen through updateUI.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.fragments.PreconizationOcedisFragment;

public class PreconizationOcedisActivity extends WFBLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preconization_ocedis);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		TextView enteteTextView = findViewById(R.id.enteteTextView);
		enteteTextView.setText(R.string.diagnosis);

		// replace swaps out whatever the container already holds, including a fragment restored
		// from saved state, so rerunning onCreate still leaves a single instance.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, PreconizationOcedisFragment.Companion.initInstance()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}
}
