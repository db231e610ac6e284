/*
 * Lets the user toggle which weekdays a watering program runs on. A 7-bit mask from the intent
 * extra is unpacked into mNewDays, with bit i becoming entry i, and the list adapter shows that
 * array. Taps flip entries, and back packs the array into a mask again and returns it as RESULT_OK
 * under the same extra key. When a program index is passed, updateUI may reload the mask from the
 * inherited device's cached irrigation or agricultural program.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.WeekListAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import java.util.Calendar;

public class WeekActivity extends WFBLActivity
{
    private ListView mDaysListView;
    private WeekListAdapter mListAdapter;
    /**
     * Entry i mirrors bit i of the mask; handleListClick treats index 0 as Monday.
     */
    private boolean[] mNewDays = new boolean[7];
    private int mWeekDays;
    /**
     * -1 when no program index was passed, and then updateUI never reloads days from the device
     * cache.
     */
    private int programIndex;
    @Override
     protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.week_activity);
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
        TextView textview = findViewById(R.id.enteteTextView);
        textview.setText(getResources().getText(R.string.Joursarrosage));

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; a missing days key gives 0, meaning no day
        // selected.
        mWeekDays = extras.getInt("fr.welmevio.connectedpool.jours");
        programIndex = extras.getInt("fr.welmevio.connectedpool.programIndex",-1);

        mDaysListView = findViewById(R.id.daysListView);
        mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleListClick(i);
            }
        });

        // Conversion des jours de la semaine
        int mask = mWeekDays;
        for (int i = 0; i < 7; i++) {
            // Example: mask 5 (binary 101) makes days 0 and 2 true and the other five false.
            mNewDays[i] = ((mask & 1) != 0);
            mask >>= 1;
        }
        // The adapter receives this array itself, not a copy.
        mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
        mDaysListView.setAdapter(mListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume refreshes from the device only when the app has flagged a received push.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Inverse of the unpacking: entry i sets bit i, so days 0 and 2 selected give 1 + 4 = 5.
        int returnval = 0;
        int onebit = 1;
        for (int i = 0; i < 7; i++) {
            int mask = onebit << i;
            if (mNewDays[i]) {
                returnval |= mask;
            }
        }
        // Return the selected day in the extra data
        Intent returnIntent = new Intent();
        returnIntent.putExtra("fr.welmevio.connectedpool.jours", returnval);
        setResult(RESULT_OK, returnIntent);

        // The result must be set before super.onBackPressed finishes the activity.
        super.onBackPressed();
    }

    private void handleListClick(int i )
    {
        // Shift the list position by the locale's first day of week to get a Monday-based day index
        int daynumber = i + (Calendar.getInstance().getFirstDayOfWeek()-2);
        // Adding 7 before the modulo keeps the index non-negative: with Sunday first
        // (Calendar.SUNDAY is 1), row 0 gives 0 + 1 - 2 = -1, then (-1 + 7) % 7 = 6; with Monday
        // first (2), row 0 maps to 0.
        daynumber = (daynumber + 7) % 7;
        mNewDays[daynumber] = !mNewDays[daynumber];
        // Redraws the visible rows so the flipped day shows without building a new adapter.
        mDaysListView.invalidateViews();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // A reload needs a program index. Irrigation data is checked first and agricultural data
        // only when that branch does not apply; either branch runs only when the program's cycle
        // value is 0.
        if(programIndex!=-1) {
            if (DataManager.getInstance().getDeviceCache(device).irrigationData != null
                    && DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getCycle() == 0) {
                mWeekDays = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getWeekDays();
                // Conversion des jours de la semaine
                int mask = mWeekDays;
                for (int i = 0; i < 7; i++) {
                    mNewDays[i] = ((mask & 1) != 0);
                    mask >>= 1;
                }
                // A new adapter over the rewritten array replaces the old one, so toggles not yet
                // returned are replaced by the device's mask.
                mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
                mDaysListView.setAdapter(mListAdapter);
            } else if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null
                    && DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getCycle() == 0) {
                mWeekDays = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getWeekDays();
                // Conversion des jours de la semaine
                int mask = mWeekDays;
                for (int i = 0; i < 7; i++) {
                    mNewDays[i] = ((mask & 1) != 0);
                    mask >>= 1;
                }
                mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
                mDaysListView.setAdapter(mListAdapter);
            }
        }
    }
}
