/*
 * Shows and edits the irrigation programs held in the device cache from DataManager. A radio group
 * picks a program, and three fixed-row lists show its cycle and water budget, its start-time and
 * station-duration screens, and its inter-output delay. Dialogs add, rename and delete programs,
 * pick a cycle and set the water budget, and week or period cycles go to sub-screens whose results
 * come back through onActivityResult. mPgmSelection and mPgmCurrent are the shared state: the
 * index and the program object taken from the cache's mPrograms array, so every setter edits the
 * cached program directly. showValues is the central refresh, and it ends by rebuilding the names
 * and the add-button state in updateProgramNames.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.CycleAdapter;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.dialogs.InterOutputsDelayDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Uses members it does not declare, such as device, mThisActivity, mNameInputFilter,
 * mMaxLenghtInputFilter, updateUI and handleDeviceUpdate, so they come from WFBLActivity.
 */
public class ProgramActivity extends WFBLActivity{

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. They must stay
     * distinct so a week result is never read as a period result.
     */
    static final int WEEK_ACTIVITY = 2;
    static final int PERIOD_ACTIVITY = 3;
    /**
     * Index into the cache's mPrograms array. -1 means nothing is selected, which hides the
     * program view; the first onResume changes it to 0.
     */
    private int mPgmSelection;
    private Context mContext;
    /**
     * Same object as the cache's program at mPgmSelection, so edits made through it reach the
     * cache with no separate save step.
     */
    private IrrigationProgram mPgmCurrent;
    /**
     * Rebuilt from the cache on each updateProgramNames call. Its size is the number of programs
     * shown, the limit checked by onClickAdd and the source of the new program's index.
     */
    private ArrayList<String> mProgramNames;
    private CycleAdapter mCycleAdapter;
    private HorizontalScrollView mProgramNamesScrollView;
    private RadioGroup mRadioGroup;
    private TextView mDeleteTextView;
    private ScrollView mProgramView;
    private NonScrollableListView mSection1List;
    private Section1Adapter mSection1Adapter;
    private NonScrollableListView mSection2List;
    private Section2Adapter mSection2Adapter;
    private NonScrollableListView mSection3List;
    private Section3Adapter mSection3Adapter;
    private TextView mSection1Footer;
    /**
     * Lets only the first onResume after creation turn the -1 selection into program 0.
     */
    private boolean fromCreation = true;
    /**
     * Set by updateProgramNames before invalidateOptionsMenu, then read when onCreateOptionsMenu
     * rebuilds the menu.
     */
    private boolean isAddButtonVisible = false;
    /**
     * Cycle index picked in the cycle dialog and kept until the week or period screen returns. It
     * is committed only on RESULT_OK, and the launchers compare it with the current cycle to
     * decide which values to pass.
     */
    private int mProposedCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_activity);

        mContext = this;

        mProgramView = findViewById(R.id.programView);
        mProgramNamesScrollView = findViewById(R.id.programNamesScrollView);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView tv = findViewById(R.id.enteteTextView);

        tv.setText(R.string.programmes);
        
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mDeleteTextView = (TextView) findViewById(R.id.deleteTextView);

        // The rename control is shown only for Bluetooth V5 or V6 devices. For any other device it
        // is GONE, so onClickName cannot be reached from it.
        if (device.isBluetoothAndV5() || device.isBluetoothAndV6()) {
            findViewById(R.id.renameTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.renameTextView).setVisibility(View.GONE);
        }

        
        // Starts with no selection, but mPgmCurrent already points at program 0. The adapters
        // built below therefore never hold a null program before onResume runs.
        mPgmSelection = -1;
        mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        
        // Cycle titles are resource names, each turned into a localized label. The list order must
        // match the `which` indexes that onClickCycle tests.
        ArrayList<String> mCycleNames = new ArrayList<>();
        ArrayList<String> cycles = mPgmCurrent.getCycleTitles();
        
        for(int i=0;i<cycles.size();i++){
            
            mCycleNames.add(getStringResourceByName(cycles.get(i)));
        }
        
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, mCycleNames);

        // first list
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Footer = (TextView) findViewById(R.id.section1footer);
        // The object list is null because each adapter overrides getCount and builds its rows by
        // position, so the rows never come from a backing list.
        mSection1Adapter= new Section1Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Row 0 opens the cycle picker. Row 1 opens the water budget dialog only when the
                // controller's automatic water budget is off; in that case the row is also drawn
                // grey.
                if (position == 0) {

                    onClickCycle(null);
                } else if (position == 1) {

                    if(!device.generalData.isUsingAutomaticWaterBudget()) {

                        showWBDialog();
                    }
                }
            }
        });

        // second list
        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, null);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (position == 0) {

                    // Both sub-screens get the selected index under "IndiceProg". Row 1 exists
                    // only when Section2Adapter.getCount returns 2.
                    Intent intent = new Intent(mContext, ProgramStartTimesActivity.class);
                    intent.putExtra("IndiceProg", mPgmSelection);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in,
                            R.anim.slide_out);
                } else if (position == 1) {

                    Intent intent = new Intent(mContext, ProgramDureesStationActivity.class);
                    intent.putExtra("IndiceProg", mPgmSelection);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in,
                            R.anim.slide_out);
                }
            }
        });

        // third list
        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
        mSection3List.setAdapter(mSection3Adapter);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The dialog reports through this Handler. Only an INTER_OUTPUTS_DELAY_OK message
                // writes the bundle's value into the current program; any other message leaves it
                // unchanged. The dialog opens on the program's current delay.
                InterOutputsDelayDialog distDlg = new InterOutputsDelayDialog(mContext, new Handler() {

                    @Override
                    public void handleMessage(Message mesg) {

                        if (mesg.what == InterOutputsDelayDialog.INTER_OUTPUTS_DELAY_OK) {

                            Bundle bundle = mesg.getData();

                            mPgmCurrent.setTimeInterStation(bundle.getInt("inter_outputs_delay_result"));

                            // Redraws the single delay row, which reformats the new value into
                            // hours, minutes and seconds.
                            mSection3Adapter.notifyDataSetChanged();
                        }
                    }
                }, mPgmCurrent.getTimeInterStation());

                distDlg.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_add, menu);

        MenuItem menuItem = menu.findItem(R.id.add);

        Drawable drawable = menuItem.getIcon();
        // mutate gives this icon its own drawable state, so the tint is not shared with other
        // users of the same drawable resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        // The add item is created every time the menu is built, and this flag decides whether it
        // is shown.
        if(isAddButtonVisible) {

            menuItem.setVisible(true);
        } else {

            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The add item follows the same path as onClickAdd. Every other item, including home, goes
        // to the superclass.
        if (item.getItemId() == R.id.add) {

            onClickAdd(null);

            result = true;
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Edits the current program's water budget in steps of ten percent. The value is only written
     * back when the positive button is pressed; cancel discards the picker.
     */
    private void showWBDialog() {

        View dialogLayout = LayoutInflater.from(mContext)
                .inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);

        final CustomNumberPicker wbPicker = (CustomNumberPicker) dialogLayout.findViewById(R.id.wbPicker);

        // each picker step is 10 %
        wbPicker.setMaxValue(30);
        wbPicker.setMinValue(0);
        wbPicker.setLongClickable(false);
        wbPicker.setClickable(false);
        wbPicker.setDisplayedValues(new String[]{"0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100",
                "110", "120", "130", "140", "150", "160", "170", "180", "190", "200", "210", "220", "230", "240", "250",
                "260", "270", "280", "290", "300"});
        // The picker holds the budget divided by ten, using integer division. A budget of 120
        // opens at index 12, shown as "120"; a budget of 125 also opens at 12.
        wbPicker.setValue(mPgmCurrent.getWaterBudget() / 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.Waterbudget);
        builder.setView(dialogLayout);

        builder.setNegativeButton(R.string.annuler,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });

        builder.setPositiveButton(R.string.valider,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        // Converts back by multiplying by ten, so picking index 15 stores 150.
                        // Budgets off the ten-percent grid are rounded down once saved.
                        mPgmCurrent.setWaterBudget(wbPicker.getValue() * 10);
                        mSection1Adapter.notifyDataSetChanged();
                    }
                });

        // Buttons exist only once the dialog is shown, so they are coloured after builder.show and
        // not on the builder.
        AlertDialog wbDlg = builder.show();

        wbDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        wbDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Two fixed rows: row 0 shows the program's cycle and row 1 its water budget.
     */
    private class Section1Adapter extends ArrayAdapter<String> {

        class Holder {

            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        private Context mContext;
        private IrrigationProgram mProgram;

        private Section1Adapter(Context mContext, int resource, IrrigationProgram program, ArrayList<String> objects) {

            super(mContext, resource, objects);
            this.mContext = mContext;
            mProgram = program;
        }

        /**
         * The adapter keeps its own program reference. showValues must call this when the
         * selection changes, or the rows keep showing the old program.
         */
        void setProgramCurrent(IrrigationProgram program) {

            mProgram = program;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            // Icons, titles and colours are set only when a row view is first inflated. A recycled
            // view only has its info text updated, on the assumption that it is being reused at
            // the same position.
            if (convertView == null) {

                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                convertView = layoutInflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)  convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                if (position == 0) {

                    holder.ivProduct.setImageResource(R.drawable.calendar);

                    Drawable image = holder.ivProduct.getDrawable();
                    image.mutate();
                    image.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.calendar);
                    // The cycle name is a string resource name, resolved here into a label.
                    holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                } else if (position == 1) {

                    holder.ivProduct.setImageResource(R.drawable.drop);

                    Drawable image = holder.ivProduct.getDrawable();
                    image.mutate();

                    // Grey icon and title tell the user the row is inactive while the automatic
                    // water budget is on, matching the click guard in onCreate.
                    if(device.generalData.isUsingAutomaticWaterBudget()) {

                        image.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    } else {

                        image.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    }

                    holder.tvTitle.setText(R.string.Waterbudget);
                    // Formatted with a fixed French locale, so 120 is shown as "120 %".
                    holder.tvInfo.setText(String.format(Locale.FRANCE, "%d %%", mProgram.getWaterBudget()));

                    if(device.generalData.isUsingAutomaticWaterBudget()) {

                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                    } else {

                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
                    }
                }

                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();

                if (position == 0) {

                    holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                } else if (position == 1) {

                    holder.tvInfo.setText(String.format(Locale.FRANCE, "%d %%", mProgram.getWaterBudget()));
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {

            return 2;
        }

        /**
         * Same resource-name lookup as the activity's, but through the adapter's context.
         */
        private String getStringResourceByName(String aString) {

            int resId = mContext.getResources().getIdentifier(aString, "string", mContext.getPackageName());

            return mContext.getString(resId);

        }
    }

    /**
     * Rows that only lead to sub-screens: start times and, when present, station durations.
     * Neither row shows info text.
     */
    private class Section2Adapter extends ArrayAdapter<String> {

        class Holder {

            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        private Context mContext;

        private Section2Adapter(Context mContext, int resource, ArrayList<String> objects) {

            super(mContext, resource, objects);
            this.mContext = mContext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();

                Holder holder = new Holder();

                convertView = layoutInflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)  convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                if (position == 0) {

                    holder.ivProduct.setImageResource(R.drawable.play);

                    Drawable image = holder.ivProduct.getDrawable();
                    image.mutate();
                    image.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.startTimes);
                    holder.tvInfo.setVisibility(View.GONE);

                } else if (position == 1) {

                    holder.ivProduct.setImageResource(R.drawable.clock);

                    Drawable image = holder.ivProduct.getDrawable();
                    image.mutate();
                    image.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    holder.tvTitle.setText(R.string.stationsDuration);
                    holder.tvInfo.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {

                Holder holder = (Holder) convertView.getTag();

                if (position == 0) {

                    holder.tvInfo.setVisibility(View.GONE);
                } else if (position == 1) {

                    holder.tvInfo.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {

            // Two rows only when the cached mProgrammationType is 1. Otherwise the
            // station-duration row is not offered, so position 1 in onCreate's click handler is
            // never reached.
            if (DataManager.getInstance().getDeviceCache(device).irrigationData.mProgrammationType == 1) {

                return 2;
            } else {

                return 1;
            }
        }
    }

    /**
     * A single row showing the program's inter-output delay. Unlike the other adapters, the info
     * text is recomputed on both the fresh and the recycled path.
     */
    private class Section3Adapter extends ArrayAdapter<String> {

        class Holder {

            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        private Context mContext;
        private IrrigationProgram mProgram;

        private Section3Adapter(Context mContext, int resource, IrrigationProgram program , ArrayList<String> objects) {

            super(mContext, resource, objects);
            this.mContext = mContext;
            mProgram = program;
        }

        public void setProgramCurrent(IrrigationProgram program) {

            mProgram = program;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            if (convertView == null) {

                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                convertView = layoutInflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)  convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                holder.ivProduct.setImageResource(R.drawable.interval);

                Drawable image = holder.ivProduct.getDrawable();
                image.mutate();
                image.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                holder.tvTitle.setText(getString(R.string.interOutputsDelay));

                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();
            }

            // Splits seconds into h/m/s. For 3725 s: hours = 1, remainder = 125, min = 2, sec = 5,
            // shown as 01, 02 and 05, each followed by its compact unit string.
            int timeInterStation = mProgram.getTimeInterStation();
            int hours = timeInterStation / 3600;
            int remainder = timeInterStation - hours * 3600;
            int min = remainder / 60;
            int sec = remainder - min * 60;


            holder.tvInfo.setText(String.format("%02d%s %02d%s %02d%s", hours, getString(R.string.compactHour),
                    min, getString(R.string.compactMinute), sec, getString(R.string.compactSecond)));

            return convertView;
        }

        @Override
        public int getCount() {

            return 1;
        }

    }

    /**
     * Re-reads the program from the cache every time the screen resumes, so changes made by the
     * start-time or duration screens show up on return. If a push was received, it then applies
     * the inherited device-update handling.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (mPgmSelection == -1) {

            // Only the first resume selects program 0. If the selection is still -1 on a later
            // resume, it stays -1 and showValues keeps the program view hidden.
            if(fromCreation) {

                mPgmSelection = 0;
                fromCreation = false;
            }

            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        } else {

            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }

        showValues();

        if(App.getInstance().pushHasBeenReceived) {

            handleDeviceUpdate(device);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key goes through onClickDone, which calls the superclass back handling
        // directly.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            onClickDone(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClickDone(View view) {

        super.onBackPressed();
    }

    /**
     * Called from the program radio buttons, whose tag holds the program index as a string, and by
     * onClickDelete with a synthetic view. A new index re-fetches the program; the same index just
     * refreshes.
     */
    public void onClickPgm(View view) {

        // A synthetic view has left and top of 0, so this scrolls the name bar back to its start.
        mProgramNamesScrollView.smoothScrollTo(view.getLeft(), view.getTop());

        int progNumber = Integer.parseInt(view.getTag().toString());

        if(mPgmSelection != progNumber) {

            mPgmSelection = progNumber;
            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }

        showValues();
    }

    /**
     * Does nothing once the number of listed names reaches IrrigationData.getMaximumPrograms().
     * Otherwise a name dialog fills the next free cache slot.
     */
    public void onClickAdd(View view) {

        if(mProgramNames.size() < IrrigationData.getMaximumPrograms()) {

            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

            final EditText nomEditText = (EditText) dialogLayout.findViewById(R.id.editText);

            nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            nomEditText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.addAProgramTitle);
            builder.setMessage(R.string.addAProgramText);

            nomEditText.setText("");
            nomEditText.setSelection(nomEditText.length());
            builder.setView(dialogLayout);

            // The limit field is set before the inherited name filter is attached.
            mMaxLenghtInputFilter = 31;
            nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

            builder.setNegativeButton(R.string.annuler,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                        }
                    });

            builder.setPositiveButton(R.string.valider,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            String name = nomEditText.getText().toString();

                            // The new program takes the index after the existing names. With 3
                            // names, the list grows to 4 and the selection becomes index 3; that
                            // cache slot then gets the name, which makes it count as a program in
                            // the next updateProgramNames.
                            mProgramNames.add(name);
                            mPgmSelection =mProgramNames.size() - 1;
                            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
                            mPgmCurrent.setName(name);

                            // showValues rebuilds mProgramNames from the cache, so the name added
                            // locally just above is replaced by the cache-derived list.
                            showValues();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                        }
                    });

            final AlertDialog dlg = builder.show();

            // OK starts disabled because the field starts empty; the watcher enables it once there
            // is at least one character.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

            nomEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    Button btnOk = dlg.getButton(DialogInterface.BUTTON_POSITIVE );
                    String programName = nomEditText.getText().toString();

                    if ((programName.length() == 0)) {

                        btnOk.setEnabled(false);
                    } else {

                        btnOk.setEnabled(true);
                    }
                }
            });

            // Asks for the soft keyboard whenever the field gains focus.
            nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus && dlg.getWindow() != null) {

                        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

	/**
	 * Marks the current cycle in the adapter and shows the cycle list. Index 0 goes to the week
	 * screen and index 4 to the period screen, and both are committed only in onActivityResult.
	 * Any other index is written straight into the program.
	 */
	public void onClickCycle(View view) {

        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Cycle)).setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument contains the index position
            // of the selected item
                mProposedCycle = which;

                if (which == 0) {

                    // The launch is posted with a 10 ms delay on a new Handler, so it runs after
                    // this callback, showValues and dismiss have returned.
                    delayedLaunchWeekActivity();
                } else if (which == 4) {

                    delayedLaunchPeriodActivity();
                } else {

                    mPgmCurrent.setCycle(which);
                }

                // Runs at once for every choice. For indexes 0 and 4 nothing has changed yet, so
                // the refresh shows the old cycle.
                showValues();
                dialog.dismiss();
            }
        });

		AlertDialog dlg = builder.create();
		dlg.show();
	}

    /**
     * Looks up a string resource by name. getIdentifier returns 0 when no resource has that name,
     * and getString then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString) {

        int resId = getResources().getIdentifier(aString, "string", getPackageName());

        return getString(resId);

    }

    /**
     * Central refresh. It shows or hides the program view based on the selection, points the
     * adapters at mPgmCurrent, sets the footer and delete control, and then rebuilds names and the
     * add button.
     */
    private void showValues() {

        if(mPgmSelection != -1) {

            mProgramView.setVisibility(View.VISIBLE);

            mSection1Adapter.setProgramCurrent(mPgmCurrent);
            mSection1Adapter.notifyDataSetChanged();

            // The footer explains why the water budget row is grey and not clickable.
            if(device.generalData.isUsingAutomaticWaterBudget()) {

                mSection1Footer.setText(getString(R.string.automaticWaterBudgetIsActivatedOnYourController));
                mSection1Footer.setVisibility(View.VISIBLE);
            } else {

                mSection1Footer.setVisibility(View.GONE);
            }

            // The inter-output delay row shows the selected program's delay.
            mSection3Adapter.setProgramCurrent(mPgmCurrent);
            mSection3Adapter.notifyDataSetChanged();
            mSection3List.setVisibility(View.VISIBLE);
        } else {

            mProgramView.setVisibility(View.GONE);
        }

        // Only programs at or above the minimum initialised count can be deleted, the same test
        // onClickDelete repeats.
        if(mPgmSelection >= IrrigationData.getMinimumProgramsToInit()) {

            mDeleteTextView.setEnabled(true);
            mDeleteTextView.setVisibility(View.VISIBLE);
        } else {

            mDeleteTextView.setEnabled(false);
            mDeleteTextView.setVisibility(View.INVISIBLE);
        }

        updateProgramNames();
    }

    /**
     * Builds mProgramNames from the cache's programs in index order, then syncs the radio buttons
     * and the add-button flag.
     */
    private void updateProgramNames() {

        mProgramNames = new ArrayList<>();

        for(int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {

            String name = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName();

            // An empty name below the minimum count gets a default label made of the "programme"
            // string and a letter; index 1 gives 'B'. That label is written back into the cache.
            // Above the minimum, the first empty name ends the loop, so only the named programs
            // before it count.
            if(name == null || name.equals("")){

                if (i < IrrigationData.getMinimumProgramsToInit()) {

                    name = String.format("%s %s", App.getInstance().getString(R.string.programme),
                            (char) ('A'+i));
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(name);
                }  else{

                    break;
                }
            }

            mProgramNames.add(name);
        }

        // Clears the old check so that only the button matching mPgmSelection ends up checked.
        mRadioGroup.clearCheck();

        for(int i = 0; i < mRadioGroup.getChildCount(); i++) {

            // Each radio button's tag is its program index. Buttons whose index is within the name
            // count are shown; the rest are hidden. The label is taken from mProgramNames by child
            // position.
            int j = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());

            if(j < mProgramNames.size()) {

                mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(mProgramNames.get(i));

                if(mPgmSelection == j) {

                    ((RadioButton) mRadioGroup.getChildAt(i)).setChecked(true);
                }
            } else{

                mRadioGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // Add is offered only when mProgrammationType is 1 and the name count has not reached the
        // maximum.
        if(DataManager.getInstance().getDeviceCache(device).irrigationData.mProgrammationType == 1
                && mProgramNames.size() != IrrigationData.getMaximumPrograms()) {

            isAddButtonVisible = true;
        } else {

            isAddButtonVisible = false;
        }

        // Forces onCreateOptionsMenu to run again so the add item follows isAddButtonVisible.
        invalidateOptionsMenu();
    }

    private void delayedLaunchWeekActivity() {

        new Handler().postDelayed(new Runnable() {

            public void run() {

                launchWeekActivity();
            }
        }, 10);
    }

    /**
     * Opens the week screen for the selected program. If the picked cycle differs from the current
     * one, the days extra gets the fixed 0x7F; otherwise it gets the program's stored week days.
     */
    private void launchWeekActivity() {

        Intent intent = new Intent(this, WeekActivity.class);

        if(mProposedCycle != mPgmCurrent.getCycle()) {

            intent.putExtra("fr.welmevio.connectedpool.jours", 0x7F);
        } else {

            intent.putExtra("fr.welmevio.connectedpool.jours", mPgmCurrent.getWeekDays());
        }

        intent.putExtra("fr.welmevio.connectedpool.programIndex", mPgmSelection);
        startActivityForResult(intent, WEEK_ACTIVITY);

        overridePendingTransition(R.anim.slide_in,
                R.anim.slide_out);
    }

    private void delayedLaunchPeriodActivity() {

        new Handler().postDelayed(new Runnable() {

            public void run() {

                launchPeriodActivity();
            }
        }, 10);
    }

    /**
     * Does nothing with no selection. The field is filled with the selected program's name, and
     * saving refreshes only the names, not the full program view.
     */
    public void onClickName(View view) {

        if(mPgmSelection < 0) {

            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText nomEditText = (EditText) dialogLayout.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);

        nomEditText.setText(mProgramNames.get(mPgmSelection));
        nomEditText.setSelection(nomEditText.length());
        builder.setView(dialogLayout);

        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.annuler,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });

        builder.setPositiveButton(R.string.valider,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        String name = nomEditText.getText().toString();

                        mPgmCurrent.setName(name);

                        updateProgramNames();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                    }
                });

        final AlertDialog aDlg = builder.show();

        if (aDlg.getWindow() != null) {

            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // OK stays disabled until the text is non-empty and differs from the current name, so an
        // unchanged rename cannot be saved.
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            public void afterTextChanged(Editable s){

                Button btnOk = aDlg.getButton(DialogInterface.BUTTON_POSITIVE );

                String pName = nomEditText.getText().toString();

                if (pName.length() == 0 || pName.equals(mPgmCurrent.getName())) {

                    btnOk.setEnabled(false);

                } else {

                    btnOk.setEnabled(true);
                }

            }
        });

        aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }


    /**
     * Ignores programs below the minimum initialised count. After confirmation it deletes the
     * program from the cache and selects the previous index through onClickPgm, so deleting index
     * 3 selects index 2.
     */
    public void onClickDelete(View view) {

        if(mPgmSelection < IrrigationData.getMinimumProgramsToInit()) {

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.deleteAProgramTitle);
        builder.setMessage(R.string.deleteAProgramText);

        builder.setNegativeButton(R.string.annuler,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });

        builder.setPositiveButton(R.string.supprimer,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        DataManager.getInstance().getDeviceCache(device).irrigationData.deleteProgram(mPgmSelection);

                        // A plain view whose tag carries the index lets the radio-button click
                        // path be reused for the reselection.
                        View v = new View(mThisActivity);
                        v.setTag(String.valueOf(mPgmSelection - 1));

                        onClickPgm(v);
                    }
                });

        AlertDialog dPd = builder.show();

        dPd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dPd.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    /**
     * Opens the period screen. If the picked cycle differs from the current one, period and sync
     * day are both sent as 0; otherwise the program's stored values are sent.
     */
    private void launchPeriodActivity(){

        Intent intent = new Intent(this, PeriodActivity.class);

        if(mProposedCycle != mPgmCurrent.getCycle()) {

            intent.putExtra("fr.welmevio.connectedpool.periode", 0);
            intent.putExtra("fr.welmevio.connectedpool.synchro", 0);
        } else {

            intent.putExtra("fr.welmevio.connectedpool.periode", mPgmCurrent.getPeriodLength());
            intent.putExtra("fr.welmevio.connectedpool.synchro", mPgmCurrent.getSynchroDay());
        }

        intent.putExtra("fr.welmevio.connectedpool.programIndex", mPgmSelection);
        startActivityForResult(intent, PERIOD_ACTIVITY);

        overridePendingTransition(R.anim.slide_in,
                R.anim.slide_out);
    }

    /**
     * Only RESULT_OK commits mProposedCycle together with the returned values, so a cancelled
     * sub-screen leaves the cycle unchanged. Missing extras default to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case WEEK_ACTIVITY:

                if(resultCode == RESULT_OK){

                    mPgmCurrent.setCycle(mProposedCycle);

                    int weekDays = data.getIntExtra("fr.welmevio.connectedpool.jours", 0);

                    mPgmCurrent.setWeekDays(weekDays);

                    showValues();
                }

                break;

            case PERIOD_ACTIVITY:

                if(resultCode == RESULT_OK){

                    mPgmCurrent.setCycle(mProposedCycle);

                    int synchroDay = data.getIntExtra("fr.welmevio.connectedpool.synchro", 0);
                    int periodLength = data.getIntExtra("fr.welmevio.connectedpool.periode", 0);

                    mPgmCurrent.setPeriodLength(periodLength);
                    mPgmCurrent.setSynchroDay(synchroDay);

                    showValues();
                }

                break;
            }
    }

    /**
     * Re-fetches the program at the current index, or program 0 when nothing is selected, so the
     * screen follows the cache after a device update, then refreshes.
     */
    @Override
    protected void updateUI() {

        super.updateUI();

        if(mPgmSelection == -1) {

            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0];
        } else {

            mPgmCurrent = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[mPgmSelection];
        }

        showValues();
    }
}
