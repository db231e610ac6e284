/*
 * Edits a program's repeat period, from every day up to every 31 days, and the day within that
 * period when it starts. Both values come in as intent extras and go back as result extras when
 * the user leaves with back. The period picker's index is the period in days minus one. The start
 * picker lists the next 31 dates from today, capped at the period length minus one. updateUI
 * reloads both values from the device cache when the program runs on cycle 4.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PeriodActivity extends WFBLActivity {

	private CustomNumberPicker startDayPicker;
	private CustomNumberPicker periodLengthPicker;
	private String[] mDates;
	/**
	 * Start day as an offset from today, which is also the start picker's index.
	 */
	private int mSynchroNew;
	/**
	 * Period in days, always one more than periodLengthPicker's index.
	 */
	private int mPeriodNew;
	private int mPeriodLength;
	private int mSynchroDay;
	private int programIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.period_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = findViewById(R.id.enteteTextView);
		tv.setText(R.string.Periode);

		// The caller must supply extras. The program index defaults to -1, which turns off cache
		// refreshes in updateUI.
		Bundle b = getIntent().getExtras();
		mPeriodLength = b.getInt("fr.welmevio.connectedpool.periode");
		mSynchroDay = b.getInt("fr.welmevio.connectedpool.synchro");
		programIndex = b.getInt("fr.welmevio.connectedpool.programIndex", -1);

		// A stored period of 0 falls back to every 2 days starting today.
		if (mPeriodLength == 0) {
			mPeriodNew = 2;
			mSynchroNew = 0;
		} else {
			mPeriodNew = mPeriodLength;
			mSynchroNew = mSynchroDay;
		}

		periodLengthPicker = findViewById(R.id.periodLengthPicker);
		startDayPicker = findViewById(R.id.startDayPicker);

		periodLengthPicker.setMaxValue(30);
		periodLengthPicker.setMinValue(0);
		periodLengthPicker.setLongClickable(false);
		periodLengthPicker.setClickable(false);
		// Index 0 reads every day, and index i uses the plural for i+1 days, so index 2 reads
		// every 3 days.
		String[] mPeriodDays = new String[31];
		for (int i = 0; i < mPeriodDays.length; i++) {
			if (i == 0)
				mPeriodDays[i] = getString(R.string.touslesjours);
			else {
				Resources resources = getResources();
				mPeriodDays[i] = resources.getQuantityString(R.plurals.touslesNjours, i + 1, i + 1);
			}
		}
		periodLengthPicker.setDisplayedValues(mPeriodDays);

		startDayPicker.setMaxValue(30);
		startDayPicker.setMinValue(0);
		startDayPicker.setLongClickable(false);
		startDayPicker.setClickable(false);
		spawnDates();
		startDayPicker.setDisplayedValues(mDates);

		// Caps the start day at the new period index; for example, choosing every 3 days (index 2)
		// allows start indexes 0 to 2.
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The start day cannot go beyond the chosen period
				startDayPicker.setDisplayedValues(null);
				startDayPicker.setMaxValue(newVal);
				periodLengthPicker.setWrapSelectorWheel(false);
				startDayPicker.setWrapSelectorWheel(false);
				startDayPicker.setDisplayedValues(mDates);
			}
		};

		periodLengthPicker.setOnValueChangedListener(listener);
		periodLengthPicker.setWrapSelectorWheel(false);
		startDayPicker.setWrapSelectorWheel(false);
		// For a 4-day period, the period picker is set to index 3 and start indexes are capped at
		// 3.
		periodLengthPicker.setValue(mPeriodNew - 1);
		startDayPicker.setValue(mSynchroNew);
		startDayPicker.setMaxValue(mPeriodNew - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (App.getInstance().pushHasBeenReceived) {
			handleDeviceUpdate(device);
		}
	}

	/**
	 * Reads both pickers and returns them under the same keys the caller used, with the period
	 * converted back to days.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		mPeriodNew = periodLengthPicker.getValue() + 1;
		mSynchroNew = startDayPicker.getValue();
		intent.putExtra("fr.welmevio.connectedpool.periode", mPeriodNew);
		intent.putExtra("fr.welmevio.connectedpool.synchro", mSynchroNew);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Index i holds today plus i days as a long date in the default locale.
	 */
	private void spawnDates() {
		Calendar c = Calendar.getInstance();

		mDates = new String[31];
		for (int i = 0; i < 31; i++) {
			Date date = c.getTime();
			mDates[i] = (SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(date));
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/**
	 * Irrigation data is checked first, and agricultural data only if the irrigation program is
	 * absent or not on cycle 4. The same zero-period default applies as in onCreate.
	 */
	@Override
	protected void updateUI() {
		super.updateUI();
		if (programIndex != -1) {
			if ((DataManager.getInstance().getDeviceCache(device).irrigationData != null)
					&& (DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex]
					.getCycle() == 4)) {
				mPeriodLength = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex]
						.getPeriodLength();
				mSynchroDay = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex]
						.getSynchroDay();

				if (mPeriodLength == 0) {
					mPeriodNew = 2;
					mSynchroNew = 0;
				} else {
					mPeriodNew = mPeriodLength;
					mSynchroNew = mSynchroDay;
				}
				periodLengthPicker.setValue(mPeriodNew - 1);
				startDayPicker.setValue(mSynchroNew);
				startDayPicker.setMaxValue(mPeriodNew - 1);
			} else if ((DataManager.getInstance().getDeviceCache(device).agriculturalData != null)
					&& (DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex]
					.getCycle() == 4)) {
				mPeriodLength = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex]
						.getPeriodLength();
				mSynchroDay = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex]
						.getSynchroDay();

				if (mPeriodLength == 0) {
					mPeriodNew = 2;
					mSynchroNew = 0;
				} else {
					mPeriodNew = mPeriodLength;
					mSynchroNew = mSynchroDay;
				}
				periodLengthPicker.setValue(mPeriodNew - 1);
				startDayPicker.setValue(mSynchroNew);
				startDayPicker.setMaxValue(mPeriodNew - 1);
			}
		}
	}
}
