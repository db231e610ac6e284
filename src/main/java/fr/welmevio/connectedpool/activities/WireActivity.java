/*
 * Shows and edits the time slots of one relay line of the current device, chosen by the "numWire"
 * intent extra. The line object is taken from the lightingData.mLines array of the device cache in
 * DataManager, and its mSlots array backs a WireListAdapter. Tapping a row opens SlotActivity for
 * that slot, and the long-press menu clears a slot in place. Each onResume reads the line from the
 * cache again, sorts it and rebuilds the adapter, so changes made elsewhere appear on return. The
 * random-mode switch writes directly into the same line object.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.WireListAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;

public class WireActivity extends WFBLActivity {

    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    private TextView mInfoRandom;
    private Switch mRandomToggleButton;
    private ListView mSlotListView;
    private WireListAdapter mListAdapter;

    /**
     * Index into lightingData.mLines, read from the intent extra and passed on to SlotActivity so
     * it can find the same line.
     */
    private int mNumWire;

    private LinearLayout randomModeWrapper;
    private LinearLayout randomModeDescriptionWrapper;

    /**
     * A reference to the element of the cache's mLines array, not a separate object, so setTime,
     * setDays and setRandom change the cached line directly.
     */
    private RelayLine mCpyLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wire_activity);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView t = findViewById(R.id.enteteTextView);
        t.setText(R.string.ligne);

        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with the numWire extra.
        mNumWire = getIntent().getExtras().getInt("fr.welmevio.connectedpool.numWire");

        mCpyLine = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire];

        mInfoRandom = findViewById(R.id.infoAleatoireTextView);
        mRandomToggleButton = findViewById(R.id.aleatoireToggleButton);
        randomModeWrapper = findViewById(R.id.randomModeWrapper);
        randomModeDescriptionWrapper = findViewById(R.id.randomModeDescriptionWrapper);
        mSlotListView = findViewById(R.id.slotListView);

        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);
        mSlotListView.setLongClickable(true);
        mSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(mSlotListView);

        // The title set from R.string.ligne above is replaced here. Without ui_v3, lines of a
        // specific auxiliary type show that type's default name, and generic auxiliaries show
        // getName(). With ui_v3, every line shows getName().
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            if (mCpyLine.getPoolAuxiliaryType() == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                t.setText(mCpyLine.getName());
            } else
                t.setText(mCpyLine.getPoolAuxiliaryType().getDefaultName());
        } else {
            t.setText(mCpyLine.getName());
        }

        mSlotListView.setOnItemClickListener((parent, view, position, id) -> handleListClick(position));
    }

    /**
     * The adapter is built over mSlots, so a list position is also the slot index that
     * SlotActivity receives.
     */
    private void handleListClick(int position) {
        int[] start = new int[1];
        int[] stop = new int[1];
        mCpyLine.mSlots[position].getTime(start, stop);

        Intent intentSlot = new Intent(this, SlotActivity.class);
        intentSlot.putExtra("fr.welmevio.connectedpool.numSlot", position);
        intentSlot.putExtra("fr.welmevio.connectedpool.numWire", mNumWire);
        startActivity(intentSlot);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.slotListView) {
            menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.remove);
            menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's position is the long-pressed row, which maps to the same index in
        // mSlots.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case CONTEXT_MENU_REMOVE_ITEM:
                removeStartTime(info.position);
                break;

            case CONTEXT_MENU_CANCEL:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Clears the slot by giving it the empty marker time and no days, then re-sorts so the list
     * order follows sortSlots. invalidateViews redraws the rows because the adapter shares the
     * same mSlots array.
     */
    public void removeStartTime(int position) {
        // 1440 minutes marks an empty slot
        mCpyLine.mSlots[position].setTime(1440, 1440);
        mCpyLine.mSlots[position].setDays(0);
        mCpyLine.sortSlots();

        mSlotListView.invalidateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with an empty intent, so the caller is told to refresh without
        // receiving any data.
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Reads the line again instead of reusing mCpyLine, so this screen shows whatever object
        // the cache holds now.
        mCpyLine = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire];
        mCpyLine.sortSlots();

        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);

        // The listener is removed before setChecked so that syncing the switch from the data does
        // not fire onCheckedChanged and call setRandom back. It is attached again afterwards.
        mRandomToggleButton.setOnCheckedChangeListener(null);
        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        // Without ui_v3 the random-mode controls are hidden, although the switch state is still
        // synced.
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            randomModeWrapper.setVisibility(View.GONE);
            randomModeDescriptionWrapper.setVisibility(View.GONE);
        }
        // The info text is black when random mode is on and gray when it is off. The listener
        // below applies the same rule.
        mInfoRandom.setTextColor(mCpyLine.isRandom() ? ContextCompat.getColor(mThisActivity, R.color.blackcolor) : Color.GRAY);

        mRandomToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCpyLine.setRandom(mRandomToggleButton.isChecked());
                mInfoRandom.setTextColor(mRandomToggleButton.isChecked() ? ContextCompat.getColor(mThisActivity, R.color.blackcolor) : Color.GRAY);
            }
        });
        mSlotListView.invalidateViews();
    }
}
