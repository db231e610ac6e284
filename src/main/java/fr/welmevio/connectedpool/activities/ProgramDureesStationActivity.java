/*
 * Lets the user edit the per-station watering durations of one irrigation program, chosen by the
 * "IndiceProg" extra. All programs in the device cache are copied into a working array, and the
 * list shows the durations of the selected copy. Tapping a row opens a DureeDialog that edits that
 * copy and then signals the handler to redraw. The cache only receives the edits when back is
 * pressed, which copies the working array back; a device update rebuilds the copies from the
 * cache.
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
import fr.welmevio.connectedpool.adapters.DureesListAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.dialogs.DureeDialog;

public class ProgramDureesStationActivity extends WFBLActivity {

    /**
     * The program being edited; it is always an element of mCpyPrograms, so onBackPressed writes
     * changes made through it back to the cache.
     */
    private IrrigationProgram mPgmCurrent;
    /**
     * One separate copy per cached program, so dialog edits stay local until back navigation.
     */
    private IrrigationProgram[] mCpyPrograms;
    private ListView mDureesListView;
    private DureesListAdapter mDureeListAdapter;
    /**
     * Index of the edited program, taken from the "IndiceProg" extra and 0 when absent; it must be
     * a valid index into the programs array, otherwise the array lookup throws.
     */
    private int mPgmSelection;

    /**
     * Receives messages from DureeDialog; a message whose what equals 5523789 redraws the list,
     * and any other code is ignored.
     */
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5523789) {
                showValues();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_durees_activity);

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
        tvEntete.setText(R.string.stationsDuration);

        final Intent intent = getIntent();
        mPgmSelection = intent.getIntExtra("IndiceProg", 0);

        // Each program gets a fresh instance filled by copyFieldsToProgram, so later edits go into
        // the copy rather than into the cache's objects.
        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        for (int i=0; i<DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        mPgmCurrent = mCpyPrograms[mPgmSelection];

        final TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureesListView = (ListView) findViewById(R.id.timesListView);
        mDureesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleDureeListClick(position);
            }
        });
        // The adapter gets the cache and the durations of the current copy, so the rows draw from
        // the same object the dialog edits.
        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, DataManager.getInstance().getDeviceCache(device), mPgmCurrent.getDureeStations());

        mDureesListView.setAdapter(mDureeListAdapter);

        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());
        showValues();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }  
    }	

    /**
     * Copies programs 0 to 11 of the working array back into the cache before closing; the toolbar
     * arrow also lands here.
     */
    public void onBackPressed() {
        // recopie des copies de programmes
        for (int i=0; i<12; i++) {
            mCpyPrograms[i].copyFieldsToProgram(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i]);
        }

        super.onBackPressed();
    }

    /**
     * invalidateViews redraws the visible rows so they show the values the working copy holds
     * right now.
     */
    private void showValues() {
        mDureesListView.invalidateViews();
    }

    /**
     * The dialog edits the working copy at the tapped position, not the cache, and reports through
     * mButtonHandler when it is done.
     */
    private void handleDureeListClick(int position) {
        DureeDialog dialog = new DureeDialog(this, mButtonHandler, mPgmCurrent, DataManager.getInstance().getDeviceCache(device), position);
        dialog.show();
    }


    /**
     * Replaces the working copies with fresh ones from the cache, so any edits that onBackPressed
     * has not yet written back are lost. A new adapter is bound so the rows follow the new copy.
     */
    protected void updateUI() {
        super.updateUI();

        mCpyPrograms = new IrrigationProgram[DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length];
        for (int i=0; i<DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            mCpyPrograms[i] = new IrrigationProgram();
            DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }

        mPgmCurrent = mCpyPrograms[mPgmSelection];

        final TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, DataManager.getInstance().getDeviceCache(device), mPgmCurrent.getDureeStations());
        mDureesListView.setAdapter(mDureeListAdapter);

        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());
        showValues();
    }
}
