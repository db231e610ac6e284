/*
 * Shows a history chart for one input of the current device, or for one bus sensor under that
 * input, with tabs that pick the time window. onCreate resolves currentInput from the intent
 * extras and sets up the chart, the one-row settings list and the tab strip. onResume calls
 * checkDifferences, which saves or drops the cached device, may push configuration or programs,
 * and then calls onClickTab(selectedTab). onClickTab turns the tab into a start/end window stored
 * in oldestTimestamp and nextTimeStamp. retrieveData fills currentInput's data collection from
 * demo data or a web request, and updateData rebuilds the chart from it. selectedTab and
 * oldestTimestamp are shared with the axis formatter, which maps slot indices back to dates using
 * the same step per tab.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CustomPagerAdapter;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.custom_views.SlidingTabLayout;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.extensions.ContextExtensionKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorInputDataCollectionActivity extends WFBLActivity {

    public static final int SENSOR_INPUT_DATA_COLLECTION_ACTIVITY = 4323;
    protected CombinedChart mChart;
    private ViewPager mViewPager;
    /**
     * The inner PagerAdapter declared below, not the library class; it supplies only the page
     * count and titles that the tab strip displays.
     */
    private PagerAdapter mPagerAdapter;
    private SlidingTabLayout mSlidingTabs;
    /**
     * Index of the tab being shown. retrieveData, updateData and the x-axis formatter read it, so
     * onClickTab sets it before calling retrieveData.
     */
    private int selectedTab = 0;
    /**
     * Start of the requested window in the WFBLUtils time representation. It is also the date of
     * slot 0 when measures are timestamped and when axis labels are computed.
     */
    private String oldestTimestamp;
    /**
     * End of the requested window, in the same representation as oldestTimestamp.
     */
    private String nextTimeStamp;
    /**
     * Resolved once in onCreate: either the input at inputIndex, or, for bus-connected devices,
     * sensor sensorIndex of that input.
     */
    private Input currentInput;
    /**
     * Read from the intent and forwarded to the settings screen; updateData also uses it to read a
     * fresh copy of the input from the device cache.
     */
    private int inputIndex;
    private int sensorIndex;
    protected NonScrollableListView mSection1List;
    protected Section1Adapter mSection1Adapter;
    /**
     * Each popup is shown at most once per activity instance, even though retrieveData runs again
     * on every tab click and resume.
     */
    protected boolean accountPopupHasBeenShown = false;
    protected boolean internetAccessPopupHasBeenShown = false;

    /**
     * Wires up the views and resolves currentInput. Setup steps that follow read currentInput
     * (chart options, tab count), so they come after the extras are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensors_input_data_collection_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mSlidingTabs = findViewById(R.id.main_sliding_tabs);

        // Check the passed parameters
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Both extras default to 0 when absent.
            inputIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.input", 0);
            sensorIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.sensorIndex", 0);
            // For bus-connected devices the input index selects a parent input and sensorIndex
            // picks one of its sensors; otherwise sensorIndex is not used to find the input.
            if (device.usesBusConnectedSensor()){
                currentInput = device.inputsData.mInputs[inputIndex].getSensors().get(sensorIndex);
            } else {
                currentInput = device.inputsData.mInputs[inputIndex];
            }

        } else {
            finish();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Setup the section1 list
        mSection1List = findViewById(R.id.section1);
        // The adapter always reports one row, the settings entry, regardless of its backing list.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        handleSection1ListClick(position);
                    }
                }
        );

        // Test if the account connexion is required
        if (App.getInstance().getUserToken().isEmpty() && (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US)){
            // Without a user token, and for the two manufacturer types tested, the settings row is
            // disabled and its text drawn in light gray.
            mSection1List.setEnabled(false);
            mSection1Adapter.setGrayed();
        }

        mChart = findViewById(R.id.chart);
        // Kept invisible until the first updateData call sets data and makes it visible.
        mChart.setVisibility(View.INVISIBLE);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // With tap and drag highlighting off, drags pan and zoom the chart instead of selecting
        // values.
        mChart.setHighlightPerTapEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.getDescription().setEnabled(false);

        // This text is what the chart shows whenever updateData ends up calling setData(null),
        // such as after an error or an empty response.
        mChart.setNoDataText(getString(R.string.failedToLoadData));
        mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
        mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mChart.setDrawGridBackground(false);

        // MPAndroidChart draws value labels only while fewer than this many entries are visible;
        // cumulative inputs keep the library default.
        if (!Input.isCumulative(currentInput.getType())) mChart.setMaxVisibleValueCount(20);

        XAxis xAxis = mChart.getXAxis();
        // X values are slot indices (0, 1, 2…), not times; the formatter turns each slot back into
        // a date label.
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
        // Granularity 1 keeps labels on whole slots. For line charts updateData replaces it per
        // tab.
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));

        // torChart inputs get state names on the right axis through TorAxisValueFormatter, which
        // labels only the values 0 and 1.
        if (currentInput.getType().getChartType() == Input.ChartType.torChart){
            YAxis axis = mChart.getAxisRight();
            axis.setValueFormatter(new TorAxisValueFormatter());
            axis.setGranularity(1f);
            axis.setDrawGridLines(false);
            axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            axis.setYOffset(-8f);
        }

        // The adapter's page count depends on currentInput, so this must run after the extras have
        // been read.
        mPagerAdapter = new PagerAdapter();
        // The ViewPager is built in code only so the sliding tab strip has something to bind to.
        mViewPager = new ViewPager(this);
        mViewPager.setAdapter(mPagerAdapter);

        mSlidingTabs.setCustomTabView(R.layout.custom_tab_textview);

        mSlidingTabs.setCustomTabColorizer(
                new SlidingTabLayout.TabColorizer() {

                    @Override
                    public int getIndicatorColor(int position) {
                        return ContextCompat.getColor(mThisActivity, R.color.primary_dark);
                    }

                });
        mSlidingTabs.setDistributeEvenly(true);

        // setViewPager builds one tab view per page title, which is what the loop below iterates
        // over.
        mSlidingTabs.setViewPager(mViewPager);

        // Each tab view is a child of the strip's first child, a LinearLayout. Its click listener
        // is replaced so a tab click recomputes the window and reloads the data through
        // onClickTab.
        for (int i = 0; i < ((LinearLayout)mSlidingTabs.getChildAt(0)).getChildCount(); i ++){
            final int tabIndex = i;
            ((LinearLayout)mSlidingTabs.getChildAt(0)).getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTab(tabIndex);
                }
            });
        }

        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));
    }

    /**
     * updateUI comes from the parent activity. The header falls back from the input name, to the
     * equipment-type label when one is defined, to the input type's string form.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // updates the UI
        updateUI();
        String title = currentInput.getName();
        mEnteteTextView.setText(title.isEmpty() ? (currentInput.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? getString(currentInput.metadata.equipmentType.getLabel()) : currentInput.getType().toString()) : title);

        // checkDifferences always ends by calling onClickTab, directly or through a callback, so
        // the chart reloads on every resume, including after returning from settings.
        checkDifferences();
    }

    /**
     * Compares the cached copy of the device with the live device and with the last device the
     * DataManager holds. It then saves or drops the cached copy, pushes changes when needed and
     * finally reloads the selected tab.
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        // Save the device if it has been modified or simply remove the backup
        boolean doSave = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) || DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        boolean doUpdateIJCModule = false;
        boolean doUpdateIJCPrograms = false;

        // When a last device is recorded, the module and program comparisons are made against it;
        // otherwise they are made against the live device.
        if (DataManager.getInstance().getLastDevice(device) != null) {
            doUpdateIJCModule = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device)) ||
                    DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
            if (DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(DataManager.getInstance().getLastDevice(device)))
                doUpdateIJCPrograms = true;
        } else {
            doUpdateIJCModule = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) ||
                    DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(device);
            if (DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
                doUpdateIJCPrograms = true;
        }

        if (doSave)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        else
            DataManager.getInstance().dropCurrent(device);

        // Update the device if needed
        if (doUpdateIJCModule) {
            // Both runnables reload the selected tab, so the chart is requested once
            // updateIJCModule has finished and called either of them.
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                @Override
                public void run() {
                    onClickTab(selectedTab);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    onClickTab(selectedTab);
                }
            });
        } else {
            // Without a module update the data request starts at once.
            onClickTab(selectedTab);
        }


        if (doUpdateIJCPrograms){
            // The program update is started without a callback, and the chart load does not wait
            // for it.
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        switch (item.getItemId()) {
            // The info menu item is consumed here by calling onClickShare with a null argument.
            case R.id.info:
                toReturn = true;
                onClickShare( null );
            break;

            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    public class PagerAdapter extends CustomPagerAdapter {

        private int mSize;

        PagerAdapter(){
            super(null, null);

            // Non-cumulative inputs get three tabs (live, days, weeks); cumulative inputs also get
            // months and years.
            if (!Input.isCumulative(currentInput.getType())){
                mSize = 3;
            } else {
                mSize = 5;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the tab order that onClickTab and the formatters assume: 0 live, 1
            // days, 2 weeks, 3 months, 4 years.
            switch (position){
                case 0 : return getString(R.string.live);
                case 1 : return getString(R.string.Jours);
                case 2 : return getString(R.string.weeks);
                case 3 : return getString(R.string.months);
                case 4 : return getString(R.string.years);
                default: return "";
            }
        }

        /**
         * POSITION_NONE tells the ViewPager that every item has changed whenever
         * notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Drawable getPageIcon(int position) {
            return null;
        }
    }

    /**
     * Only row 0 exists, since the adapter count is 1, and it opens the settings screen. The
     * extras carry inputIndex and sensorIndex so settings edits the same input or sensor shown
     * here.
     */
    public void handleSection1ListClick(int position) {

        Intent intent = new Intent();
        switch (position) {
            // Réglages
            case 0:
                intent = new Intent(mThisActivity, SensorInputSettingsActivity.class);
                break;
            default:
                break;
        }

        intent.putExtra("fr.welmevio.connectedpool.input", inputIndex);
        intent.putExtra("fr.welmevio.connectedpool.sensorIndex", sensorIndex);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Builds the window for a tab from the current local time. Every case rounds start and end to
     * a unit boundary and then steps back so the window holds a fixed number of slots, then stores
     * both as timestamps and starts the data load.
     */
    private void onClickTab(int tabIndex) {
        GregorianCalendar startCalendar = new GregorianCalendar();
        GregorianCalendar endCalendar = new GregorianCalendar();

        if (!Input.isCumulative(currentInput.getType())){
            // Input isn't cumulative
            switch (tabIndex) {
                case 0: {
                    // Live, non-cumulative: a 24-hour window of whole minutes ending with the
                    // current minute. At 14:37:20 the start is 14:38:00 yesterday (minute
                    // truncated, minus 24 h, plus 1 min) and the end is 14:37:59 today.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), startCalendar.get(GregorianCalendar.HOUR_OF_DAY), startCalendar.get(GregorianCalendar.MINUTE), 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.HOUR, -24);
                    startCalendar.add(GregorianCalendar.MINUTE, 1);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), endCalendar.get(GregorianCalendar.HOUR_OF_DAY), endCalendar.get(GregorianCalendar.MINUTE), 59);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                }
                break;
                case 1:{
                    // Days, non-cumulative: 168 hourly slots. At 14:37 the start is 14:00 minus
                    // 167 h, which is 15:00 seven days earlier, and the end is 14:59:59 today.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), startCalendar.get(GregorianCalendar.HOUR_OF_DAY), 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.HOUR, -167);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), endCalendar.get(GregorianCalendar.HOUR_OF_DAY), 59, 59);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                }
                break;

                case 2:{
                    // Weeks, non-cumulative: the same hour rounding as the days tab, but going
                    // back 671 h, which gives 672 hourly slots or 28 days.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), startCalendar.get(GregorianCalendar.HOUR_OF_DAY), 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.HOUR, -671);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), endCalendar.get(GregorianCalendar.HOUR_OF_DAY), 59, 59);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                }
                default:{

                }
            }
        } else {
            // Input is cumulative
            switch (tabIndex) {
                case 0: {
                    // Live, cumulative: 24 one-hour slots ending at the next hour boundary. At
                    // 14:37 the start is 15:00 yesterday (14:00 minus 23 h) and the end is 15:00
                    // today.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), startCalendar.get(GregorianCalendar.HOUR_OF_DAY), 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.HOUR, -23);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), endCalendar.get(GregorianCalendar.HOUR_OF_DAY), 0, 0);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    endCalendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
                }
                break;
                case 1:{
                    // Days, cumulative: seven day slots from midnight six days ago up to midnight
                    // tonight.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.DAY_OF_YEAR, -6);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    endCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
                }
                break;
                case 2:{
                    // DAY_OF_WEEK is set first to move the date to the first day of the current
                    // week for the calendar's locale. The get() calls on the next line then read
                    // that moved date when truncating it to midnight. The window is four weeks,
                    // from three weeks before this week's start to the start of next week.
                    startCalendar.set(GregorianCalendar.DAY_OF_WEEK, startCalendar.getFirstDayOfWeek());
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), startCalendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.WEEK_OF_YEAR, -3);

                    endCalendar.set(GregorianCalendar.DAY_OF_WEEK, endCalendar.getFirstDayOfWeek());
                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), endCalendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    endCalendar.add(GregorianCalendar.WEEK_OF_YEAR, 1);
                }
                break;
                case 3:{
                    // Months, cumulative: twelve slots from the first of the month eleven months
                    // ago to the first of next month.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), startCalendar.get(GregorianCalendar.MONTH), 1, 0, 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.MONTH, -11);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), endCalendar.get(GregorianCalendar.MONTH), 1, 0, 0, 0);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    endCalendar.add(GregorianCalendar.MONTH, 1);
                }
                break;
                case 4:{
                    // Years, cumulative: three slots from January 1st two years ago to January 1st
                    // next year.
                    startCalendar.set(startCalendar.get(GregorianCalendar.YEAR), 0, 1, 0, 0, 0);
                    startCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    startCalendar.add(GregorianCalendar.YEAR, -2);

                    endCalendar.set(endCalendar.get(GregorianCalendar.YEAR), 0, 1, 0, 0, 0);
                    endCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    endCalendar.add(GregorianCalendar.YEAR, 1);
                }
                break;
                default:{

                }
            }
        }

        // The window is kept as text and parsed back to milliseconds wherever it is needed.
        oldestTimestamp = WFBLUtils.getTimeRepresentation(startCalendar.getTimeInMillis());
        nextTimeStamp = WFBLUtils.getTimeRepresentation(endCalendar.getTimeInMillis());

        // selectedTab must be set before retrieveData, which reads it to choose bar counts and
        // date steps.
        selectedTab = tabIndex;
        updateSlidingTabs(tabIndex);
        retrieveData();
    }

    /**
     * Fills currentInput's data collection for the current window and then redraws. The demo path
     * is synchronous, the no-token path draws an empty chart, and the web path redraws from the
     * Volley callbacks.
     */
    private void retrieveData() {

        if (device.isDemo()) {
            showBusy(true);

            long distStart = WFBLUtils.getDateMillis(oldestTimestamp);
            long distEnd = WFBLUtils.getDateMillis(nextTimeStamp);

            // Demo devices get generated data for the window and tab, with no network request.
            currentInput.setupRandomDataCollection(distStart, distEnd, selectedTab);
            showBusy(false);
            updateData();

        } else {

            // Test if an account connexion is required
            if (App.getInstance().getUserToken().isEmpty()){
                // Without a user token the chart is cleared and redrawn empty before the account
                // popup is offered.
                currentInput.setDataCollection(new ArrayList<InputMeasure>());
                updateData();
                if (!accountPopupHasBeenShown) showAccountConnexionRequiredPopup();
                return;
            }

            // The device is a connected device
            // Check if the device is connected
            if (!device.isRadioProduct() && !device.isLoRaWANProduct() && device.generalData.getWebSrv() != 1){
                // Display a popup to require Internet access
                if (!internetAccessPopupHasBeenShown) showInternetAccessRequiredPopup();
                // This return happens without calling updateData, so the chart keeps whatever it
                // showed before.
                return;
            }

            showBusy(true);

            // Both the response listener and the error listener end with showBusy(false) and
            // updateData, so the busy state is always cleared.
            WebRequest request = WebConstants.createWebRequest(WebConstants.typeGetComputedChartData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // Any "err" key in the response is treated as a failure and yields an empty
                    // chart.
                    if (response.opt("err") != null) {
                        showBusy(false);

                        // gets the data
                        currentInput.setDataCollection(new ArrayList<InputMeasure>());

                        // updates the display
                        updateData();
                        return;
                    }

                    // The oldest timestamp will allow us to compute the timestamp for each collected samples
                    GregorianCalendar currentDate = new GregorianCalendar();
                    currentDate.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

                    // The number of bars that we want
                    int barNumber = currentInput.getBarNumberForTab(selectedTab);

                    // The stored values
                    ArrayList<InputMeasure> storedMeasures = new ArrayList<>();

                    // Create an empty input that will be populated by the decode method
                    Input tempInput = new Input();
                    tempInput.jsonIJCDecode(response);

                    // Starts the parsing of the sensor values
                    JSONArray computedSensorData = response.optJSONArray("computedSensorData");
                    // If the array is missing or its length differs from barNumber, storedMeasures
                    // stays empty and the chart shows the no-data text.
                    if (computedSensorData != null && computedSensorData.length() == barNumber) {
                        for (int i = 0; i < barNumber; i++) {
                            InputMeasure measure = new InputMeasure();
                            // The slot index becomes the entry's x value in updateData, so x
                            // positions stay tied to slots.
                            measure.setIndex(i);
                            measure.setTimestamp(WFBLUtils.getTimeRepresentation(currentDate.getTimeInMillis()));
                            // An element whose value cannot be read is skipped, but currentDate
                            // still advances below, so later measures keep their correct slots and
                            // the chart shows a gap.
                            try {
                                JSONObject values;
                                values = (JSONObject) computedSensorData.get(i);
                                double value = values.getDouble("value");
                                // Values are converted to the user's unit system before they are
                                // stored, and threshold lines get the same conversion.
                                value = currentInput.getUnitType().applyUnitSystemConversionIfNeeded(value);
                                measure.setValue((float) value);
                                storedMeasures.add(measure);
                            } catch (Exception e) {
                                // The value might be empty, do nothing
                            }

                            // Updated currentDate
                            if (!Input.isCumulative(tempInput.getType())) {
                                switch (selectedTab) {
                                    case 0: {
                                        int interval = tempInput.getInterval() == 0 ? 1 : tempInput.getInterval();
                                        currentDate.add(GregorianCalendar.MINUTE, interval);
                                    }
                                    break;
                                    case 1: {
                                        currentDate.add(GregorianCalendar.HOUR, 1);
                                    }
                                    break;
                                    case 2: {
                                        currentDate.add(GregorianCalendar.HOUR, 1);
                                    }
                                    break;
                                    default: {
                                    }
                                    break;
                                }
                            } else {
                                switch (selectedTab) {
                                    case 0: {
                                        currentDate.add(GregorianCalendar.HOUR, 1);
                                    }
                                    break;
                                    case 1: {
                                        currentDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
                                    }
                                    break;
                                    case 2: {
                                        currentDate.add(GregorianCalendar.WEEK_OF_YEAR, 1);
                                    }
                                    break;
                                    case 3: {
                                        currentDate.add(GregorianCalendar.MONTH, 1);
                                    }
                                    break;
                                    case 4: {
                                        currentDate.add(GregorianCalendar.YEAR, 1);
                                    }
                                    break;
                                }
                            }
                        }

                    }
                    // The parsed list passes through tempInput and then replaces currentInput's
                    // data collection, which updateData reads.
                    tempInput.setDataCollection(storedMeasures);

                    // gets the data
                    currentInput.setDataCollection(tempInput.getDataCollection());
                    showBusy(false);

                    // updates the display
                    updateData();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures clear the data, so the chart falls back to the no-data
                    // text.
                    showBusy(false);
                    // gets the data
                    currentInput.setDataCollection(new ArrayList<InputMeasure>());
                    // updates the display
                    updateData();
                }
            });

                // Creates the data
                JSONObject datas = new JSONObject();
                try {
                    // The request body names the input and window. Start and end are parsed to
                    // milliseconds and formatted again before sending, and the bar count is the
                    // same value the response length is checked against.
                    datas.put("inputId", currentInput.getId());
                    datas.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)));
                    datas.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));
                    datas.put("numberOfBar", currentInput.getBarNumberForTab(selectedTab));
                    datas.put("locale", "fr");
                } catch (JSONException e) {
                }
                request.addParams(datas);

                // Ajout de l'en-tête d'autorisation
                HashMap<String, String> params = new HashMap<>();
                // The raw user token is sent as the Authorization header value.
                params.put("Authorization", App.getInstance().getUserToken());
                request.addHeaders(params);

                // Ajout de la requête à la file
                App.getInstance().addToRequestQueue(request);
            }
    }

    /**
     * Builds the login-required dialog. A hint is appended for radio products, or when the
     * device's web service flag is not 1.
     */
    @Override
    public void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder builder =  new AlertDialog.Builder( mThisActivity );

        builder.setTitle(getString(R.string.loginRequired));

        String message = getString(R.string.accountRequiredToLoadData) + " ";
        if (device.isRadioProduct()){
            message += getString(R.string.makeSureTheInternetAccessOfYourDevicesRelayIsEnabled);
        } else if (device.generalData.getWebSrv() != 1){
            message += getString(R.string.makeSureYourDeviceInternetAccessIsEnabled);
        }

        builder.setMessage(message);

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.show();

        // getButton returns the button only once the dialog has been shown, so the tint is applied
        // after show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

        // Setting this flag stops retrieveData from showing the popup again on later tab clicks.
        accountPopupHasBeenShown = true;
    }

    /**
     * Shown when a device that is neither radio nor LoRaWAN has its web service flag not set to 1;
     * retrieveData then returns without making a request.
     */
    private void showInternetAccessRequiredPopup(){
        AlertDialog.Builder builder =  new AlertDialog.Builder( mThisActivity );
        builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.internetAccessRequiredToUseThisFeature));

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

        internetAccessPopupHasBeenShown = true;
    }

    /**
     * Rebuilds the chart from currentInput's data collection. It picks a bar, line or stepped line
     * set from the input's chart type, adds threshold lines and axis bounds, and then shows the
     * chart with an animation.
     */
    private void updateData() {
        ArrayList<Entry> values = new ArrayList<>();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        GregorianCalendar currentDate = new GregorianCalendar();
        currentDate.setTimeZone(TimeZone.getTimeZone("GMT"));

        long startStamp = WFBLUtils.getDateMillis(oldestTimestamp);
        long endStamp = WFBLUtils.getDateMillis(nextTimeStamp);

        calendar.setTimeInMillis(startStamp);

        // X is the measure's stored index, so a skipped sample leaves a gap at its slot.
        for (int i = 0; i < currentInput.getDataCollection().size(); i++) {
            // Entries use the measure's slot index as x, so a sample that was skipped during
            // parsing leaves a gap rather than shifting later points.
            values.add(new Entry(currentInput.getDataCollection().get(i).getIndex(), (float) currentInput.getDataCollection().get(i).getValue()));

        }

        // Adds the image for the tor chart
        if (currentInput.getType().getChartType() == Input.ChartType.torChart){
            // An icon is attached to the first entry and to each later entry whose value differs
            // from the previous one, except the last entry, and only when the value is non-zero.
            // For values 0,1,1,0,1, only index 1 gets an icon: index 0 is zero, indices 2 and 3
            // either repeat or are zero, and index 4 is last.
            for (int i = 0; i < values.size(); i++){
                Entry currentEntry = values.get(i);
                if (i == 0 || (values.get(i - 1).getY() != currentEntry.getY() && i < values.size() - 1)){
                    if (currentEntry.getY() != 0){
                        currentEntry.setIcon(new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(), currentInput.getType().getTypePicto(), (int)Utils.convertDpToPixel(20f), (int)Utils.convertDpToPixel(20f))));
                    }
                }
            }
        }

        // Reset the chart
        mChart.setData(null);

        // The legend label is the unit's chart label, falling back to the equipment-type label and
        // then to the input type name.
        String description = currentInput.getUnitType().getChartLabel();
        if (description.isEmpty()){
            description = currentInput.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? getString(currentInput.metadata.equipmentType.getLabel()) : currentInput.getType().toString();
        }

        // Bar charts copy each entry into a BarEntry at the same x and y. An empty set results in
        // null data, so the no-data text appears.
        if (currentInput.getType().getChartType() == Input.ChartType.barChart) {
            ArrayList<BarEntry> valuesBar = new ArrayList<>();

            for (Entry element : values) {
                valuesBar.add(new BarEntry(element.getX(), element.getY()));
            }

            BarDataSet set = new BarDataSet(valuesBar, description);

            // The formatter prints values with the unit's number of decimals and drops a trailing
            // zero decimal.
            set.setValueFormatter(new MyValueFormatter(mChart));
            set.setValueTextSize(12f);
            set.setDrawIcons(false);
            set.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            if (set.getValues().size() != 0) {
                ArrayList<IBarDataSet> datas = new ArrayList<>();

                datas.add(set);
                BarData data = new BarData(datas);

                CombinedData tempData = new CombinedData();

                tempData.setData(data);
                mChart.setData(tempData);

            } else {
                mChart.setData(null);
            }
        } else if (currentInput.getType().getChartType() == Input.ChartType.lineChart){
            ArrayList<ILineDataSet> datas = new ArrayList<>();

            LineDataSet set = new LineDataSet(values, description);

            set.setValueFormatter(new MyValueFormatter(mChart));
            // HORIZONTAL_BEZIER smooths the line between samples without moving the points.
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            set.setValueTextSize(12f);
            set.setLineWidth(2f);
            set.setDrawIcons(false);
            set.setDrawFilled(true);
            set.setDrawCircles(false);

            XAxis axis = mChart.getXAxis();
            // Label spacing in slots: live non-cumulative labels every 2 slots, days and weeks
            // every 24 hourly slots (one label per day), and cumulative tabs every slot.
            if (!Input.isCumulative(currentInput.getType())){
                switch (selectedTab){
                    case 0:{
                        axis.setGranularity(2f);
                    }
                    break;
                    case 1:
                    case 2:{
                        axis.setGranularity(24f);
                    }
                    break;
                }
            } else {
                axis.setGranularity(1f);
            }


            set.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            if (set.getValues().size() != 0) {
                datas.add(set);
                LineData data = new LineData(datas);
                CombinedData tempData = new CombinedData();
                tempData.setData(data);
                mChart.setData(tempData);

            } else {
                mChart.setData(null);
            }
        } else if (currentInput.getType().getChartType() == Input.ChartType.torChart){
            ArrayList<ILineDataSet> datas = new ArrayList<>();

            LineDataSet set = new LineDataSet(values, description);
            set.setValueFormatter(new MyValueFormatter(mChart));

            // STEPPED holds each on/off value flat until the next sample, which suits a two-state
            // signal.
            set.setMode(LineDataSet.Mode.STEPPED);

            set.setValueTextSize(12f);
            set.setLineWidth(2f);
            set.setDrawIcons(true);
            // Icons are drawn 20 px right of and above each marked point; value text is turned off
            // for this chart type.
            set.setIconsOffset(new MPPointF(20f, -20f));
            set.setDrawCircles(false);
            set.setDrawFilled(true);
            set.setDrawValues(false);

            set.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

            if (set.getValues().size() != 0) {
                datas.add(set);
                LineData data = new LineData(datas);
                CombinedData tempData = new CombinedData();
                tempData.setData(data);
                mChart.setData(tempData);

            } else {
                mChart.setData(null);
            }
        }

        // With no legend label the legend is hidden and 8 extra bottom pixels are reserved
        // instead.
        if (description.isEmpty()){
            mChart.getLegend().setEnabled(false);
            mChart.setExtraBottomOffset(8f);
        } else {
            mChart.getLegend().setEnabled(true);
            mChart.setExtraBottomOffset(0);
        }

        YAxis axisRight = mChart.getAxisRight();
        axisRight.setDrawGridLines(false);
        axisRight.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));

        YAxis axisLeft = mChart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));

        // Limit lines and axis bounds from the previous tab or input are cleared, so each redraw
        // starts from ranges computed from the data alone.
        axisLeft.removeAllLimitLines();
        axisLeft.resetAxisMinimum();
        axisRight.resetAxisMinimum();
        axisLeft.resetAxisMaximum();
        axisRight.resetAxisMaximum();

        // This first refresh recalculates the axis ranges from the new data, so the getAxisMaximum
        // and getAxisMinimum checks below compare thresholds against the data's range.
        mChart.notifyDataSetChanged();

        boolean isDaily;
        // The chart type is taken from currentInput, but the daily-threshold flag is read from the
        // current cache entry for the same input or sensor.
        if (device.usesBusConnectedSensor()){
            // Get a fresh copy of the input
            isDaily = Input.isThresholdEvaluatedDaily(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getSensors().get(sensorIndex).getType());
        } else {
            // Get a fresh copy of the input
            isDaily = Input.isThresholdEvaluatedDaily(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getType());
        }
        // For inputs whose thresholds are evaluated daily, threshold lines appear only on tab 1;
        // other tabs just pin bar and torChart axes at zero.
        if (selectedTab != 1 && isDaily) {
            // It's an evaluation with daily indicators
            if (currentInput.getType().getChartType() == Input.ChartType.barChart || currentInput.getType().getChartType() == Input.ChartType.torChart){
                axisLeft.setAxisMinimum(0f);
                axisRight.setAxisMinimum(0f);
            }
        } else {
            // Integer.MAX_VALUE marks an unset threshold; a set one is drawn as a dashed line
            // after unit conversion.
            if (currentInput.getHighThreshold() != Integer.MAX_VALUE) {
                LimitLine ll1 = new LimitLine((float) currentInput.getUnitType().applyUnitSystemConversionIfNeeded(currentInput.getHighThreshold()), getString(R.string.highThreshold));
                ll1.setLineWidth(2f);
                ll1.enableDashedLine(10f, 10f, 0f);
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll1.setTextSize(10f);

                axisLeft.addLimitLine(ll1);
                // The axis top is raised to the threshold when the data stays below it, so the
                // line remains visible. Data peaking at 30 with a threshold of 35 gives a maximum
                // of 35; both axes move together.
                if (axisLeft.getAxisMaximum() <= ll1.getLimit()) {
                    axisLeft.setAxisMaximum(ll1.getLimit());
                    axisRight.setAxisMaximum(ll1.getLimit());
                }
            }

            if (currentInput.getLowThreshold() != Integer.MAX_VALUE) {
                LimitLine ll1 = new LimitLine((float) currentInput.getUnitType().applyUnitSystemConversionIfNeeded(currentInput.getLowThreshold()), getString(R.string.lowThreshold));
                ll1.setLineWidth(2f);
                ll1.enableDashedLine(10f, 10f, 0f);
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                ll1.setTextSize(10f);

                axisLeft.addLimitLine(ll1);
                // The same applies downward: the axis bottom is lowered to a low threshold that
                // lies below the data's minimum.
                if (axisLeft.getAxisMinimum() >= ll1.getLimit()) {
                    axisLeft.setAxisMinimum(ll1.getLimit());
                    axisRight.setAxisMinimum(ll1.getLimit());
                }
            }

            // Bar and torChart axes always start at zero, which overrides any minimum set from a
            // low threshold.
            if (currentInput.getType().getChartType() == Input.ChartType.barChart || currentInput.getType().getChartType() == Input.ChartType.torChart){
                axisLeft.setAxisMinimum(0f);
                axisRight.setAxisMinimum(0f);
            }
        }

        // torChart left-axis numbers are hidden because the right axis carries the state names.
        axisLeft.setDrawLabels(currentInput.getType().getChartType() != Input.ChartType.torChart);
        axisRight.setDrawLabels(true);

        // fitScreen undoes any zoom or pan left from the previous data before the final refresh.
        mChart.fitScreen();
        mChart.notifyDataSetChanged();

        mChart.setVisibility(View.VISIBLE);
        mChart.animateY(1000);
    }

    /**
     * Moves the pager to the tab, then shows the chosen tab at full opacity and the others at half
     * opacity in the same color.
     */
    private void updateSlidingTabs(int tabIndex) {
        this.mViewPager.setCurrentItem(tabIndex);
        for (int i = 0; i < mPagerAdapter.getCount(); i++){
            TextView tv = ((LinearLayout)mSlidingTabs.getChildAt(0)).getChildAt(i).findViewById(R.id.tabTextView);
            tv.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
            tv.setAlpha(i == tabIndex ? 1f : 0.5f);
        }
    }

    private void onClickShare(Object o) {
    }

    /**
     * Value labels with the unit's number of decimals. With one decimal, 12.0 prints "12.0" and is
     * trimmed to "12", while 12.5 stays "12.5"; the comma check covers locales that use a comma
     * separator.
     */
    private class MyValueFormatter implements IValueFormatter
    {
        CombinedChart mChart;

        public MyValueFormatter(CombinedChart mChart)
        {
            super();

            this.mChart = mChart;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
            // String.format uses the default locale, which decides whether the decimal separator
            // is a dot or a comma.
            String result = String.format("%." + currentInput.getUnitType().getNumberOfDecimals() + "f", value);
            if (result.endsWith(".0") || result.endsWith(",0")) result = result.substring(0, result.length() - 2);
            return result;
        }

    }

    /**
     * Turns an x slot index back into a date by adding slot times the tab's step to
     * oldestTimestamp, the same step retrieveData uses. For a cumulative input on the days tab,
     * slot 3 is the window start plus three days, printed as "d MMM".
     */
    private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

            // Axis values arrive as floats, and rounding maps each one to the nearest whole slot.
            int slot = Math.round(value);
            if (!Input.isCumulative(currentInput.getType())) {
                if (selectedTab == 0) {
                    // Live non-cumulative slots are interval minutes apart (0 treated as 1). With
                    // an interval of 10, slot 6 is the start plus 60 minutes.
                    calendar.add(GregorianCalendar.MINUTE, slot * (currentInput.getInterval() == 0 ? 1 : currentInput.getInterval()));
                } else {
                    calendar.add(GregorianCalendar.HOUR, slot);
                }
            } else {
                switch (selectedTab) {
                    case 0: calendar.add(GregorianCalendar.HOUR, slot); break;
                    case 1: calendar.add(GregorianCalendar.DAY_OF_YEAR, slot); break;
                    case 2: calendar.add(GregorianCalendar.WEEK_OF_YEAR, slot); break;
                    case 3: calendar.add(GregorianCalendar.MONTH, slot); break;
                    case 4: calendar.add(GregorianCalendar.YEAR, slot); break;
                }
            }

            String toReturn = "";

            if (!Input.isCumulative(currentInput.getType())) {
                switch (selectedTab) {
                    case 0: {
                        // Live non-cumulative labels show hour and minute.
                        toReturn = new SimpleDateFormat("HH:mm", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;

                    case 1:
                    case 2: {
                        // Days
                        toReturn = new SimpleDateFormat("d MMM", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;

                }
            } else {
                switch (selectedTab) {
                    case 0: {
                        // Hour
                        toReturn = new SimpleDateFormat("H", Locale.getDefault() ).format(calendar.getTime()) + getString(R.string.compactHour);
                    }
                    break;
                    case 1: {
                        // Days
                        toReturn = new SimpleDateFormat("d MMM", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;

                    case 2: {
                        // Weeks
                        toReturn = new SimpleDateFormat("w", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;
                    case 3: {
                        // Months
                        toReturn = new SimpleDateFormat( "MMM", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;

                    case 4: {
                        // Years
                        toReturn = new SimpleDateFormat("yyyy", Locale.getDefault() ).format(calendar.getTime());
                    }
                    break;
                }
            }

            return toReturn;
        }
    }

    /**
     * Labels the right axis of torChart inputs: 0 and 1 get state names based on the input type
     * (and, for 1, whether the equipment is a motion sensor), and any other value gets an empty
     * label.
     */
    private class TorAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String toReturn = "";

            if (value == 0){
                switch (currentInput.getType()){
                    case rainSensor:
                        toReturn = getString(R.string.noRain);
                        break;
                    case pressureSwitchNO:
                    case pressureSwitchNC:
                        toReturn = getString(R.string.noPressure);
                        break;
                    default:
                        toReturn = getString(R.string.inactif);
                }
            } else if (value == 1){
                switch (currentInput.getType()){
                    case rainSensor:
                        toReturn = getString(R.string.rain);
                        break;
                    case pressureSwitchNO:
                    case pressureSwitchNC:
                        toReturn = getString(R.string.underPressure);
                        break;
                    default:
                        toReturn = currentInput.metadata.equipmentType == InputMetaData.EquipmentType.motionSensor ? getString(R.string.detection) : getString(R.string.actif);
                }
            }

            return toReturn;
        }
    }

    ///////////////////////////////////////////
    // The class related to the section list //
    ///////////////////////////////////////////
    protected class Section1Adapter extends ArrayAdapter<String> {

        /**
         * Must be an Activity, since getView casts it to inflate rows.
         */
        private Context mContext;
        /**
         * Text color for every row; black at first, and light gray after setGrayed.
         */
        private int mColor;

        /**
         * Caches the row's views in the row's tag so recycled rows skip findViewById.
         */
        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }

        /**
         * The backing list is never filled; the row count comes from getCount.
         */
        public Section1Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
            mColor = ContextCompat.getColor(mThisActivity, R.color.blackcolor);
        }

        public void setGrayed(){
            mColor = Color.LTGRAY;
            // notifyDataSetChanged rebinds the rows so the new color is applied at once.
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder;

            // A new row is inflated only when there is none to reuse; the alert icon and info text
            // are hidden once, at creation.
            if (convertView == null) {
                LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();

                mHolder = new Holder();

                convertView = mInflater.inflate(R.layout.custom_listitem, parent, false);

                mHolder.ivProduct = convertView.findViewById(R.id.productImageView);
                mHolder.ivAlert = convertView.findViewById(R.id.alertImageView);
                mHolder.tvTitle = convertView.findViewById(R.id.titleTextView);

                mHolder.ivAlert.setVisibility(View.GONE);
                convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);

                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            switch (position) {
                // Réglages
                case 0:
                    mHolder.ivProduct.setImageResource(R.drawable.gearing);
                    Drawable wrappedDrawable = mHolder.ivProduct.getDrawable();
                    // mutate keeps the color filter on this row's copy of the drawable instead of
                    // the state shared by other drawables loaded from the same resource.
                    wrappedDrawable.mutate();
                    mHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    mHolder.tvTitle.setText(getString(R.string.reglages));
                    break;

                default:
                    break;
            }

            // The color is set on every bind, so recycled rows pick up a change made by setGrayed.
            mHolder.tvTitle.setTextColor(mColor);
            return convertView;
        }

        @Override
        public int getCount() {
            // Fixed at one row, the settings entry handled by position 0.
            return 1;
        }
    }
}
