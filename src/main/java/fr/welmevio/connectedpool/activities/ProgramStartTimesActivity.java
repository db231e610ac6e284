/*
 * Lets the user edit the start times of one irrigation program, chosen by the "IndiceProg" extra.
 * It works on detached copies of every cached program and lists the start times of the selected
 * copy. Tapping a row opens a TimeDialog on that copy, which posts TIME_END to the handler to
 * refresh the list. Pressing back copies the working array into the device cache, and a device
 * update discards the copies and rebuilds them from the cache.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.ProgramStartTimesListAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.dialogs.TimeDialog;

public class ProgramStartTimesActivity extends WFBLActivity {

    private IrrigationProgram mPgmCurrent;      // programme courant sélectionné
    private IrrigationProgram[] mCpyPrograms;   // copie de tous les programmes qui seront recopiés selon besoin dans la file logique
    private ListView mTimesListView;
    private ProgramStartTimesListAdapter mListAdapter;
    /**
     * Program index from the intent; it defaults to 0 and must lie within the cached programs
     * array.
     */
    private int mPgmSelection;

    /**
     * Only TimeDialog.TIME_END causes a redraw; the dialog has already changed the working copy by
     * the time this message arrives.
     */
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TimeDialog.TIME_END) {
                showValues();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_starttimes_activity);

        // custom view ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tvEntete = (TextView) findViewById(R.id.enteteTextView);
        tvEntete.setText(R.string.startTimes);

        final Intent intent = getIntent();
        mPgmSelection = intent.getIntExtra("IndiceProg", 0);

        // construction des copies des programmes
        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        for (int i=0; i<DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        // mPgmCurrent refers to an element of mCpyPrograms rather than being a separate copy, so
        // dialog edits are included in the copy-back on exit.
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        final TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(String.format(getResources().getString(R.string.editingProgramStartTimes), mPgmCurrent.getName()));

        mTimesListView = (ListView) findViewById(R.id.timesListView);
        mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
            }
        });
        // The adapter is built on the start-times array of the working copy, so invalidating the
        // list is enough to show a change.
        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());

        mTimesListView.setAdapter(mListAdapter);

        mListAdapter.setTimes(mPgmCurrent.getStartTimes());
        showValues();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the app has received a push, the base class's device-update handling runs on
        // resume, which for this screen leads to updateUI.
        if(App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }  
    }	

    /**
     * Writes entries 0 to 11 of mCpyPrograms into the cache's programs, then performs the normal
     * back navigation.
     */
    public void onBackPressed() {
        // recopie des copies de programmes
        for (int i=0; i<12; i++) {
            mCpyPrograms[i].copyFieldsToProgram(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i]);
        }

        super.onBackPressed();
    }

    /**
     * Redraws the visible rows from the current contents of the working copy.
     */
    private void showValues() {
        mTimesListView.invalidateViews();
    }

    /**
     * Passes the program copy and the tapped row index, so the dialog knows which start time to
     * edit.
     */
    private void handleListClick(int index) {
        TimeDialog dialog = new TimeDialog(this, mButtonHandler, mPgmCurrent, index);
        dialog.show();
    }

    /**
     * Rebuilds every copy from the cache, so pending edits made since the last copy-back are
     * replaced by the cache's values. The header text and the adapter are then rebound to the new
     * current copy.
     */
    @Override
	protected void updateUI() {
		super.updateUI();

        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        for (int i=0; i<DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        mPgmCurrent = mCpyPrograms[mPgmSelection];

        final TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(String.format(getResources().getString(R.string.editingProgramStartTimes), mPgmCurrent.getName()));

        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
        mTimesListView.setAdapter(mListAdapter);

        mListAdapter.setTimes(mPgmCurrent.getStartTimes());
        showValues();
	}
}
