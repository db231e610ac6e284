/*
 * Shows the measurement history of one input of the current device as a combined line and bar
 * chart over a selectable period, with an optional overlay showing how long an output was active.
 * onCreate resolves the input from the intent indices and configures the chart once. Each period
 * tab calls onClickTab, which computes the window's start and end timestamps and then calls
 * retrieveData. retrieveData requests computed chart data; its callback turns the values into
 * entries placed at seconds after the window start, then usually chains a second request for
 * output activation history. Every path of that flow ends in updateData, which assembles the data
 * sets and sets axis ranges and threshold lines. The window bounds, the selected tab and the data
 * set lists are instance state shared by these steps, by the axis formatters and by the marker, so
 * they must be set before the requests return.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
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
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomXAxisRenderer;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.extensions.ContextExtensionKt;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorHistoryActivity extends WFBLActivity {
    protected CombinedChart    mChart;
    private RadioGroup radioGroup;
    private CurvesView curvesView;
    /**
     * Index of the active period tab. It runs from 0 to 2, or from 0 to 1 for water level
     * regulators. It picks the bar count, the axis granularity and the label format, and the
     * formatters read it again each time the chart is drawn.
     */
    private int selectedTab                             = 0;
    private Input input;
    /**
     * Start of the displayed window, stored through WFBLUtils.getTimeRepresentation and turned
     * back into millis wherever it is needed. Every chart X value is the number of seconds after
     * this instant.
     */
    private String oldestTimestamp;
    /**
     * End of the displayed window. The span from oldestTimestamp to this value, divided by the bar
     * count, gives the spacing between consecutive values.
     */
    private String nextTimeStamp;
    /**
     * Fixed before initChart runs, because initChart styles the X and Y axes differently when this
     * is barChart.
     */
    private Input.ChartType currentChartType;
    private TextView outputActivationHistoryText;
    /**
     * Line sets drawn by updateData. Index 0 is the sensor curve, and the filtration overlay is
     * appended while the switch is on, so a size of 2 means the overlay is shown.
     */
    private ArrayList<ILineDataSet> lineDataSets        = new ArrayList<>();
    /**
     * Bar sets drawn by updateData. Water level regulators and power monitoring controllers put
     * their data here instead of in lineDataSets.
     */
    private ArrayList<IBarDataSet>  barDataSets         = new ArrayList<>();
    /**
     * Activation-history line kept aside until the switch adds it to lineDataSets. It stays null
     * until the history request succeeds for a device that is not a water level regulator.
     */
    private LineDataSet filtrationDataSet;
    private BarDataSet barDataSet;
    /**
     * Only visible and enabled while filtrationDataSet exists. Its label text is the history label
     * passed to retrieveOutputActivationHistory.
     */
    private Switch  outputActivationHistorySwitch;

    // Private static
    private static ArrayList<InputMeasure> history;
    /**
     * Both lists are static, so all instances of this activity share them, and each response
     * replaces them wholesale rather than appending to them.
     */
    private static ArrayList<InputMeasure> outputActivationHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_sensor_history );
        Toolbar toolbar = findViewById( R.id.toolbar );
        // Decorative curves view; the type is set right after lookup, before any drawing.
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Support Action Bar
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportActionBar().setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });

        // The screen cannot work without a selected device, so it closes before any input or chart
        // lookups.
        if ( device == null)
        {
            finish();
            return;
        }

        if ((getIntent() != null) && (getIntent().getExtras() != null)){
            // A missing extra reads as -1, which fails the range check below just like any
            // out-of-range index does.
            int inputIndex = getIntent().getIntExtra("inputIndex",-1);
            int sensorIndex = getIntent().getIntExtra("sensorIndex",-1);
            if(inputIndex < 0 || inputIndex >= device.inputsData.mInputs.length){
                finish();
            } else {
                // For devices with bus connected sensors, a valid sensorIndex selects one sensor
                // of that input; otherwise, including a sensorIndex of -1, the input itself is
                // shown.
                if (device.usesBusConnectedSensor() && sensorIndex >= 0 && sensorIndex < device.inputsData.mInputs[inputIndex].getSensors().size()) {
                    input = device.inputsData.mInputs[inputIndex].getSensors().get(sensorIndex);
                } else {
                    input = device.inputsData.mInputs[inputIndex];
                }
            }
        }

        // Reached with input still null when the extras were absent or inputIndex was out of
        // range, because finish() above does not end this method.
        if (input == null) {
            finish();
            return;
        }

        radioGroup = findViewById( R.id.radioGroup );
        mChart = findViewById( R.id.chart );
        outputActivationHistoryText = findViewById(R.id.itemTitle);
        outputActivationHistorySwitch = findViewById(R.id.itemSwitch);
        mWarningTold = false;

        // Starts empty so nothing from a previous instance is treated as current; the first
        // response replaces it.
        history = new ArrayList<>();

        currentChartType = input.getType().getChartType();

        // Water level regulators always use bars and lose the day button. Their remaining buttons
        // map to tab 0 (week) and tab 1 (month), which the listener and getNumberOfBar both rely
        // on.
        if (device.isWaterLevelRegulator()) {
            currentChartType = Input.ChartType.barChart;
            radioGroup.removeView(findViewById(R.id.dayButton));
        }
        
        // Needs input to be resolved, because the header text is built from the input's chart
        // label.
        initGUID();

        // Must run after currentChartType is final and before the first onClickTab, because the
        // requests' callbacks draw into the configured chart.
        initChart();

        // Starts loading the first period right away; the same index 0 means day for most devices
        // and week for water level regulators.
        onClickTab(0);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button-to-tab mapping differs because the day button was removed for water level
                // regulators; index 0 always means the leftmost remaining button.
                if (device.isWaterLevelRegulator()) {
                    switch(checkedId){
                        case R.id.weekButton :
                            onClickTab(0);
                            break;
                        case R.id.monthButton :
                            onClickTab(1);
                            break;
                    }
                } else {
                    switch(checkedId){
                        case R.id.dayButton :
                            onClickTab(0);
                            break;
                        case R.id.weekButton :
                            onClickTab(1);
                            break;
                        case R.id.monthButton :
                            onClickTab(2);
                            break;
                    }
                }

            }
        }

        );

        // Toggles the filtration overlay by adding filtrationDataSet to lineDataSets or removing
        // it, then rebuilds the chart through updateData.
        outputActivationHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Safe to add here only because the switch is enabled solely after
                    // filtrationDataSet has been built in the history callback.
                    lineDataSets.add(filtrationDataSet);
                    updateData();

                } else {
                    lineDataSets.remove(filtrationDataSet);
                    // The chart is cleared before the rebuild so that only the remaining sets are
                    // drawn.
                    mChart.clear();
                    updateData();
                }
            }
        });

        onClickTab(0);

        // The legend uses a line form and the theme's primary text colour, so it stays readable in
        // light and dark themes.
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));

    }

    @Override
    public void onResume(){
        super.onResume();


        // Re-selects the default period on every resume: the week button for water level
        // regulators and the day button otherwise. The change listener turns that into
        // onClickTab(0).
        if (device.isWaterLevelRegulator()) {
            radioGroup.check(R.id.weekButton);
        } else {
            radioGroup.check(R.id.dayButton);
        }


    }

    // Toolbar and menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only pressure sensors get the settings menu; every other input type shows no extra
        // toolbar items.
        switch(input.getType()) {

            case pressureSensor: {
                this.getMenuInflater().inflate(R.menu.menu_settings, menu);
                // The icon is wrapped before tinting so that the tint is applied to the wrapper
                // and the toolbar colour is used.
                Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.item_settings).getIcon());

                DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.toolbar_items_color));
                menu.findItem(R.id.item_settings).setIcon(drawable);
            }
            break;

            default:
                break;
        }
        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The CSV export and settings items are handled here; anything else, such as the home
        // button, falls through to the base class.
        switch (item.getItemId()) {
            case R.id.exportCSV:
                onClickExportCSV(null);
                break;
            case R.id.item_settings:
                onClickSettings(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    // Private methods
    private void onClickTab( int index){

        // Both calendars start at the current local time. Each branch truncates them to a boundary
        // and shifts them so the window holds exactly as many slots as getNumberOfBar returns for
        // that tab.
        GregorianCalendar date = new GregorianCalendar();
        GregorianCalendar nextDate = new GregorianCalendar();

        if (device.isWaterLevelRegulator()) {
            switch (index){
                case 0 :
                    // Week tab for water level regulators: today at 00:00 minus 144 h is midnight
                    // six days ago, and nextDate is tomorrow at 00:00. That gives 7 whole days,
                    // one per bar.
                    date.set(date.get (Calendar.YEAR), date.get(Calendar.MONTH),date.get(Calendar.DATE), 0, 0, 0);
                    date.set(Calendar.MILLISECOND,0);
                    date.add(Calendar.HOUR_OF_DAY,-144);

                    nextDate.set(nextDate.get(Calendar.YEAR), nextDate.get(Calendar.MONTH),nextDate.get(Calendar.DATE), 0,0,0);
                    nextDate.set(Calendar.MILLISECOND, 0);
                    nextDate.add(Calendar.HOUR_OF_DAY,24);

                    break;
                case 1 :
                    // Month tab: the first of the current month at 00:00, moved back 11 months, up
                    // to the first of next month, giving 12 months for 12 bars. In June, for
                    // example, it runs from July 1 of the previous year to July 1.
                    date.set(date.get (Calendar.YEAR), date.get(Calendar.MONTH),1, 0, 0, 0);
                    date.set(Calendar.MILLISECOND,0);
                    date.add(Calendar.MONTH,-11);

                    nextDate.set(nextDate.get (Calendar.YEAR), nextDate.get(Calendar.MONTH),1, 0, 0, 0);
                    nextDate.set(Calendar.MILLISECOND,0);
                    nextDate.add(Calendar.MONTH,1);

                    break;
            }
        } else {

            if (device.isPowerMonitoringController()) {
                switch (index){
                    case 0 :
                        // Day tab for power monitoring: from the start of the current hour minus
                        // 23 h to the start of the next hour, giving 24 hours for 24 bars. At
                        // 14:35 that is 15:00 yesterday to 15:00 today.
                        date.set(date.get (Calendar.YEAR), date.get(Calendar.MONTH),date.get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), 0, 0);
                        date.set(Calendar.MILLISECOND,0);
                        date.add(Calendar.HOUR_OF_DAY,-23);

                        nextDate.set(nextDate.get(Calendar.YEAR), nextDate.get(Calendar.MONTH),nextDate.get(Calendar.DATE), nextDate.get(Calendar.HOUR_OF_DAY),0,0);
                        nextDate.set(Calendar.MILLISECOND, 0);
                        nextDate.add(Calendar.HOUR_OF_DAY,1);

                        break;
                    case 1 :
                        // Seven days ending with today: midnight six days ago to tomorrow's
                        // midnight, matching the 7 bars of this tab.
                        date.set(date.get (Calendar.YEAR), date.get(Calendar.MONTH),date.get(Calendar.DATE), 0, 0, 0);
                        date.set(Calendar.MILLISECOND,0);
                        date.add(Calendar.HOUR_OF_DAY,-144);

                        nextDate.set(nextDate.get (Calendar.YEAR), nextDate.get(Calendar.MONTH),nextDate.get(Calendar.DATE), 0, 0, 0);
                        nextDate.set(Calendar.MILLISECOND,0);
                        nextDate.add(Calendar.HOUR_OF_DAY,24);

                        break;
                    case 2:

                        date.set(date.get (Calendar.YEAR), date.get(Calendar.MONTH),date.get(Calendar.DATE), 0, 0, 0);
                        date.set(Calendar.MILLISECOND,0);
                        // Subtracting 696 h moves back 29 days, so the window spans 30 days up to
                        // tomorrow's midnight, matching 30 bars.
                        date.add(Calendar.HOUR_OF_DAY,-696);

                        nextDate.set(nextDate.get (Calendar.YEAR), nextDate.get(Calendar.MONTH),nextDate.get(Calendar.DATE), 0, 0, 0);
                        nextDate.set(Calendar.MILLISECOND,0);
                        nextDate.add(Calendar.HOUR_OF_DAY,24);

                        break;

                }

            } else {

                switch( index){
                    case 0 :
                        // Minute-aligned 24 hours: at 14:35:20 the window starts at 14:36
                        // yesterday and ends at 14:36 today. That is 1440 minutes for the 1440
                        // points of tab 0.
                        date.set( date.get ( Calendar.YEAR), date.get( Calendar.MONTH), date.get( Calendar.DATE), date.get( Calendar.HOUR_OF_DAY), date.get( Calendar.MINUTE), 0);
                        date.set( Calendar.MILLISECOND,0);
                        date.add( Calendar.HOUR_OF_DAY, -24);
                        date.add( Calendar.MINUTE, 1);
                        nextDate.set( nextDate.get ( Calendar.YEAR), nextDate.get( Calendar.MONTH), nextDate.get( Calendar.DATE), nextDate.get( Calendar.HOUR_OF_DAY), nextDate.get( Calendar.MINUTE), 0);
                        nextDate.set( Calendar.MILLISECOND,0);
                        nextDate.add( Calendar.MINUTE, 1);
                        break;
                    case 1 :
                        date.set( date.get ( Calendar.YEAR), date.get( Calendar.MONTH), date.get( Calendar.DATE), date.get( Calendar.HOUR_OF_DAY), 0, 0);
                        date.set( Calendar.MILLISECOND,0);
                        // Subtracting 167 h from the start of the current hour and ending at the
                        // start of the next hour gives 168 h, or 7 days. The point count for this
                        // tab comes from input.getBarNumberForTab.
                        date.add( Calendar.HOUR_OF_DAY, -167);
                        nextDate.set( nextDate.get ( Calendar.YEAR), nextDate.get( Calendar.MONTH), nextDate.get( Calendar.DATE), nextDate.get( Calendar.HOUR_OF_DAY), 0, 0);
                        nextDate.set( Calendar.MILLISECOND,0);
                        nextDate.add( Calendar.HOUR_OF_DAY, 1);
                        break;
                    case 2:
                        date.set( date.get ( Calendar.YEAR), date.get( Calendar.MONTH), date.get( Calendar.DATE), date.get( Calendar.HOUR_OF_DAY), 0, 0);
                        date.set( Calendar.MILLISECOND,0);
                        // Subtracting 671 h gives a 672 h window, or 28 days, ending at the start
                        // of the next hour.
                        date.add( Calendar.HOUR_OF_DAY, -671);
                        nextDate.set( nextDate.get ( Calendar.YEAR), nextDate.get( Calendar.MONTH), nextDate.get( Calendar.DATE), nextDate.get( Calendar.HOUR_OF_DAY), 0, 0);
                        nextDate.set( Calendar.MILLISECOND,0);
                        nextDate.add( Calendar.HOUR_OF_DAY, 1);
                        break;

                }
            }

        }


        // The window bounds are kept as representation strings, and every later step converts them
        // back with WFBLUtils.getDateMillis.
        long dmsec = date.getTimeInMillis();
        oldestTimestamp = WFBLUtils.getTimeRepresentation( dmsec);

        dmsec = nextDate.getTimeInMillis();
        nextTimeStamp = WFBLUtils.getTimeRepresentation( dmsec);

        // Must be set before retrieveData, because the request parameters, the callbacks and the
        // axis formatters all read selectedTab.
        selectedTab = index;

        // Fresh list objects are created, so data sets from the previous period are never drawn
        // with the new window.
        lineDataSets = new ArrayList<>();
        barDataSets = new ArrayList<>();

        filtrationDataSet = null;
        barDataSet = null;
        // The overlay controls stay hidden until the activation history for the new window
        // arrives.
        outputActivationHistorySwitch.setVisibility(View.GONE);
        outputActivationHistoryText.setVisibility(View.GONE);
        outputActivationHistorySwitch.setEnabled(false);
        // If the switch was on, unchecking it fires its listener. Because the lists and
        // filtrationDataSet were already reset, that call only clears the chart and draws an empty
        // one.
        outputActivationHistorySwitch.setChecked(false);
        mChart.clear();
        retrieveData();
    }

    private void retrieveData(){

        // Demo devices skip the network: the input is asked to set up generated data for the
        // window millis and the tab, then updateData runs at once.
        if ( device.isDemo()){

            showBusy(true);
            input.setupRandomDataCollection(WFBLUtils.getDateMillis(oldestTimestamp),
                    WFBLUtils.getDateMillis(nextTimeStamp),
                    selectedTab
            );
            showBusy(false);
            updateData();

        } else {
            showBusy(true);

            // Success callback: turns the computed series into chart entries, then chains the
            // activation-history request, or redraws directly when there is none.
            WebRequest webRequest = WebConstants.createWebRequest( WebConstants.typeGetComputedChartData, response -> {

                // A response carrying an "err" key stops the busy state and redraws whatever data
                // sets are already present.
                if ( response.opt("err") != null ) {
                    showBusy(false);
                    updateData();
                    return;
                }
                GregorianCalendar calendar = new GregorianCalendar();

                long dmsec = WFBLUtils.getDateMillis( oldestTimestamp);
                calendar.setTimeInMillis(dmsec);


                // This count must match the one sent in the request parameters, because the
                // response is only accepted when its array has exactly this many elements.
                int nbBars = getNumberOfBar(input,selectedTab);

                // For the power monitoring day tab the span is 86,400,000 ms over 24 bars, so
                // interval is 3,600,000 ms. A bar count of 0 is replaced by 1 to avoid dividing by
                // zero.
                long interval = (WFBLUtils.getDateMillis(nextTimeStamp) - WFBLUtils.getDateMillis(oldestTimestamp)) / (nbBars != 0 ? nbBars : 1);

                ArrayList<InputMeasure> values = new ArrayList<>();

                // From here on in this callback, input names this object decoded from the
                // response, not the activity field. Its type, metadata and unit choose the label,
                // the icons and the data set kind below.
                Input input = new Input();

                input.jsonIJCDecode(response);

                JSONArray _measurements = response.optJSONArray("computedSensorData");

                // Any length mismatch, or a missing array, leaves values empty, so the chart shows
                // no sensor series for this window.
                if((_measurements != null) && (_measurements.length() == nbBars)){
                    for (int i = 0; i < nbBars; i++) {
                        InputMeasure inputMeasure = new InputMeasure();
                        inputMeasure.setIndex(i);
                        // Timestamps are rebuilt from the slot index rather than read from the
                        // response. Slot 3 of the hourly case is dmsec + 3 × 3,600,000 ms.
                        inputMeasure.setTimestamp(WFBLUtils.getTimeRepresentation(i * interval + dmsec));
                        try {
                            // A value that fails to parse is skipped, but later entries keep their
                            // own index i, so their timestamps do not shift into the gap.
                            inputMeasure.setValue(Float.parseFloat(((JSONObject)(_measurements.get(i))).optString("value")));
                            values.add(inputMeasure);
                        } catch (Exception e) {
                            // parse error...
                        }
                    }
                }


                history = values;
                ArrayList<Entry> _lineEntries = new ArrayList<>();
                for (int i = 0; i < history.size(); i++) {
                    // X is seconds after the window start, so the entry for slot 3 in the hourly
                    // case sits at x = 10800.
                    _lineEntries.add(
                            new Entry((float) ((WFBLUtils.getDateMillis(history.get(i).getTimestamp())-dmsec)/1000.0), (float) history.get(i).getValue())
                    );

                }

                //draw symbols for some threshold status transition (changed of status)
                if(input.getType().getChartType() == Input.ChartType.torChart){
                    // An icon marks the first point and each change of value, except on the last
                    // point and on zero values. For Y values 0,1,1,0,1, only index 1 gets an icon.
                    for(int i = 0; i < _lineEntries.size(); i++){
                        Entry entry = _lineEntries.get(i);
                        if((i == 0
                                || ((_lineEntries.get(i - 1).getY() != entry.getY()) && (i < (_lineEntries.size() -1)))
                        ) && (_lineEntries.get(i).getY() != 0)){
                            // The pictogram of the input's type is decoded at about 20 dp square
                            // and set on the entry; only data sets with icon drawing enabled show
                            // it.
                            Drawable iconDrawable = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(),input.getType().getTypePicto(), (int)Utils.convertDpToPixel(20),(int)Utils.convertDpToPixel(20)));


                            entry.setIcon(iconDrawable);
                        }
                    }
                }

                if (_lineEntries.size() != 0) {

                    int chartLabel;
                    // A defined equipment type supplies the label; otherwise the sensor type's
                    // chart label is used. A non-empty unit is appended in brackets, as in "Label
                    // (unit)".
                    if (input.metadata.equipmentType != InputMetaData.EquipmentType.undefined) {
                        chartLabel = input.metadata.equipmentType.getLabel();
                    } else {
                        chartLabel = input.getType().getChartLabel();
                    }

                    // Water level regulators and power monitoring controllers plot the sensor as
                    // bars on the right axis; all other devices use a single line, stepped for
                    // torChart inputs.
                    if ( device.isWaterLevelRegulator()) {
                        barDataSets.clear();
                        barDataSet = createBarDataSet(_lineEntries, getString(chartLabel) + ((!input.getUnitType().toString().isEmpty())?" ("+input.getUnitType().toString()+")":""), R.color.item_blue, YAxis.AxisDependency.RIGHT);
                        barDataSets.add(barDataSet);
                    } else  if (device.isPowerMonitoringController()) {
                        barDataSets.clear();
                        barDataSet = createBarDataSet(_lineEntries, getString(chartLabel) + ((!input.getUnitType().toString().isEmpty())?" ("+input.getUnitType().toString()+")":""), R.color.item_blue, YAxis.AxisDependency.RIGHT);
                        barDataSets.add(barDataSet);
                    } else {
                        lineDataSets.clear();
                        lineDataSets.add(createLineDataSet(_lineEntries, getString(chartLabel) + ((!input.getUnitType().toString().isEmpty())?" ("+input.getUnitType().toString()+")":""), R.color.item_blue, (input.getType().getChartType() == Input.ChartType.torChart), YAxis.AxisDependency.RIGHT, true));
                    }

                }

                if ( device.isWaterLevelRegulator()) {

                    // The sensor bars built above are dropped here, so for these inputs the chart
                    // shows the filling-time bars requested next, aggregated by "duration" over
                    // the same window and bar count.
                    if (input.getType() != Input.SensorType.turbine_flowmeter) {
                        barDataSets.clear();
                        retrieveOutputActivationHistory(device, 0,
                                getString(R.string.fillingTime),
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)),
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)),
                                getNumberOfBar(input, selectedTab),
                                "duration");
                    } else {
                        showBusy(false);
                        updateData();
                    }
                } else {


                    // Without a pool controller there is no output to query, so the sensor series
                    // is drawn alone.
                    if ( connectedPool.getPoolController() != null) {

                        int filtrationIndex = 0;
                        String historyItemLabel  = getString(R.string.filtering);
                        // Uses the first program of type poolPump as the output index; if no
                        // program has that type, index 0 is queried.
                        for( int i=0; i < connectedPool.getPoolController().poolProgramming.mPrograms.length; i++ ){
                            if(connectedPool.getPoolController().poolProgramming.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump){
                                filtrationIndex = i;
                                historyItemLabel = getString(R.string.filtering);
                                break;
                            }
                        }
                        retrieveOutputActivationHistory(connectedPool.getPoolController(), filtrationIndex,
                                (historyItemLabel),
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)),
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)),
                                ((selectedTab == 0)?1440:getNumberOfBar(input, selectedTab)),
                                "");
                    } else {
                        showBusy(false);
                        updateData();
                    }
                }

            }, error -> {
                // Network failure follows the same path as an "err" response: the busy state is
                // stopped and the current sets are redrawn.
                showBusy(false);
                updateData();
            });

            JSONObject p = new JSONObject();
            try {
                p.put( "inputId",input.getId());
                // The bounds are round-tripped through millis so they are sent in the same
                // representation that the callbacks later parse.
                p.put( "startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)));
                p.put( "endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));
                p.put("numberOfBar", getNumberOfBar(input,selectedTab));
                p.put("locale", "fr");
                // Turbine flowmeters are aggregated by sum; for other inputs no method is sent.
                if ( input.getType() == Input.SensorType.turbine_flowmeter) {
                    p.put("aggregationMethod", "sum");
                }
            } catch( JSONException ignored) {}
            webRequest.addParams(p);

            HashMap<String, String> headersMap = new HashMap<>();
            // Each request carries the user token in the Authorization header.
            headersMap.put("Authorization", App.getInstance().getUserToken());
            webRequest.addHeaders(headersMap);

            App.getInstance().addToRequestQueue(webRequest);

        }

    }

    /**
     * Fetches per-slot activation values of one output between startDate and endDate, and turns
     * them into bars for water level regulators or into the optional filtration line for other
     * devices. Every path ends in updateData.
     */
    private void retrieveOutputActivationHistory(Product device, int outputIndex, String label, String startDate, String endDate, int numberOfBar, String aggregationMethod){

        WebRequest webRequest = WebConstants.createWebRequest( WebConstants.typeGetComputedOutputActivationHistory, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // An "err" key in the response is treated like a failed request: the busy state
                // stops and the existing sets are redrawn without history.
                if ( response.opt("err") != null ) {
                    showBusy(false);
                    updateData();
                    return;
                }

                ArrayList<InputMeasure> values = new ArrayList<>();
                JSONArray _values = response.optJSONArray("values");
                // Only an array of exactly numberOfBar elements is used. Otherwise
                // outputActivationHistory and the overlay stay as they were, and only the final
                // redraw runs.
                if ((_values != null) && (_values.length() == numberOfBar)) {
                    for (int i = 0; i < numberOfBar; i++) {
                        JSONObject valueObj = _values.optJSONObject(i);
                        if (valueObj != null) {
                            InputMeasure inputMeasure = new InputMeasure();
                            inputMeasure.setIndex(i);
                            try {
                                // A non-numeric value skips that slot without shifting the others,
                                // because each entry's X is computed from its list position.
                                inputMeasure.setValue(Float.parseFloat(valueObj.optString("value")));
                                values.add(inputMeasure);
                            } catch (Exception e) {
                                // parse error...
                            }
                        }
                    }

                    outputActivationHistory = values;

                    // With a 7-day window and 7 bars, interval is 86,400,000 ms, which puts the
                    // entries at x = 0, 86400, 172800 seconds and so on.
                    long dmsec = WFBLUtils.getDateMillis(endDate) - WFBLUtils.getDateMillis(startDate);
                    long interval = dmsec / (numberOfBar == 0 ? 1 : numberOfBar);

                    if (device.isWaterLevelRegulator()) {

                        ArrayList<Entry> _historyEntries = new ArrayList<>();
                        for (int i = 0; i < outputActivationHistory.size(); i++) {
                            // X values use the position in the parsed list, so a skipped slot
                            // moves the later values one slot earlier.
                            _historyEntries.add(
                                    new Entry((float) ((interval * i) / 1000.0), (float) outputActivationHistory.get(i).getValue())
                            );
                        }

                        // Icons follow the same rule as the sensor curve: the first point and each
                        // change of value, excluding the last point and zero values. Each icon is
                        // tinted with the history colour.
                        for (int i = 0; i < _historyEntries.size(); i++) {
                            Entry entry = _historyEntries.get(i);
                            if ((i == 0
                                    || ((_historyEntries.get(i - 1).getY() != entry.getY()) && (i < (_historyEntries.size() - 1)))
                            ) && (_historyEntries.get(i).getY() != 0)) {
                                Drawable iconDrawable = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.picto_filling, (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20)));


                                /// Update icon color
                                iconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity,R.color.filtration_history_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                entry.setIcon(iconDrawable);
                            }
                        }

                        // For water level regulators the history replaces every bar set and is
                        // plotted on the left axis, so updateData can scale both Y axes from
                        // barDataSets.get(0).
                        barDataSets.clear();
                        barDataSet = createBarDataSet(_historyEntries, label, R.color.filtration_history_color, YAxis.AxisDependency.LEFT);
                        barDataSets.add(barDataSet);

                        // Water level regulators have no overlay toggle; the history is always
                        // shown as the bars.
                        outputActivationHistorySwitch.setEnabled(false);
                        outputActivationHistorySwitch.setVisibility(View.GONE);
                        outputActivationHistoryText.setVisibility(View.GONE);
                    } else {

                        ArrayList<Entry> _historyEntries = new ArrayList<>();
                        for (int i = 0; i < outputActivationHistory.size(); i++) {
                            _historyEntries.add(
                                    new Entry((float) ((interval * i) / 1000.0), (float) outputActivationHistory.get(i).getValue())
                            );
                        }


                        // The icon rule on this line data matches the one used for the water level
                        // bars, but with the filtration pictogram.
                        for (int i = 0; i < _historyEntries.size(); i++) {
                            Entry entry = _historyEntries.get(i);
                            if ((i == 0
                                    || ((_historyEntries.get(i - 1).getY() != entry.getY()) && (i < (_historyEntries.size() - 1)))
                            ) && (_historyEntries.get(i).getY() != 0)) {
                                Drawable iconDrawable = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.picto_filtration, (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20)));


                                /// Update icon color
                                iconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity,R.color.filtration_history_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                entry.setIcon(iconDrawable);
                            }
                        }

                        // A stepped line without fill, on the left axis. It is kept apart from
                        // lineDataSets until the user turns the switch on.
                        filtrationDataSet = createLineDataSet(_historyEntries, label, R.color.filtration_history_color, true, YAxis.AxisDependency.LEFT, false);

                        // The switch becomes usable only now that filtrationDataSet is non-null,
                        // and its label repeats the history label.
                        outputActivationHistorySwitch.setEnabled(true);
                        outputActivationHistoryText.setText(label);
                        outputActivationHistorySwitch.setVisibility(View.VISIBLE);
                        outputActivationHistoryText.setVisibility(View.VISIBLE);
                    }
                }
                showBusy(false);
                updateData();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                updateData();
            }

        });
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headersMap);
        JSONObject p = new JSONObject();
        try {
            // The module is identified by the given device's manufacturer id, which may be the
            // pool controller rather than the device on screen.
            p.put( "moduleId", device.manufacturerData.getIdIJC());
            p.put( "outputIndex", outputIndex);
            p.put( "startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(startDate)));
            p.put( "endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(endDate)));
            p.put("numberOfBar", numberOfBar);
            // An empty aggregation method means the parameter is left out entirely.
            if (!Objects.equals(aggregationMethod, "")) {
                p.put("aggregationMethod", aggregationMethod);
            }
        } catch( JSONException ignored) {}
        webRequest.addParams(p);

        App.getInstance().addToRequestQueue(webRequest);

    }

    /**
     * Builds a styled line set on the given axis. Stepped sets draw their entry icons offset by 20
     * px right and 20 px up; smooth sets use horizontal Bézier curves and no icons. Values,
     * circles and highlight cross-lines are all hidden.
     */
    private LineDataSet createLineDataSet(ArrayList<Entry> lineValues, String label, int lineColor, boolean stepped, YAxis.AxisDependency axis, boolean isFilled) {

        LineDataSet lineDataSet = new LineDataSet(lineValues, label);

        lineDataSet.setValueFormatter(new MyValueFormatter(mChart));
        lineDataSet.setValueTextSize(12f);

       if (stepped) {
           lineDataSet.setMode(LineDataSet.Mode.STEPPED);
           lineDataSet.setDrawIcons(true);
           lineDataSet.setIconsOffset(new MPPointF(20, -20));
       } else {
           lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
           lineDataSet.setDrawIcons(false);
       }

        lineDataSet.setDrawFilled(isFilled);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);

        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setDrawVerticalHighlightIndicator(false);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);

        lineDataSet.setAxisDependency(axis);
        lineDataSet.setLineWidth(2f);

        lineDataSet.setColor(ContextCompat.getColor(mThisActivity, lineColor));

        // The gradient fill drawable is only applied above API 18; below that, a filled set keeps
        // the library's default fill.
        if (Utils.getSDKInt() > 18) {
            lineDataSet.setFillDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.fade_primary));
        }

        return lineDataSet;
    }

    /**
     * Copies each entry's X and Y into a BarEntry, dropping any icons, and returns a bar set on
     * the given axis with values hidden and highlighting enabled.
     */
    private BarDataSet createBarDataSet(ArrayList<Entry> lineValues, String label, int lineColor, YAxis.AxisDependency axis) {

        ArrayList<BarEntry> entries = new ArrayList<>();

        for (Entry e: lineValues){
            entries.add(new BarEntry(e.getX(), e.getY()));
        }
        BarDataSet barDataSet = new BarDataSet(entries, label);
        barDataSet.setValueFormatter(new MyValueFormatter(mChart));
        barDataSet.setValueTextSize(12f);

        barDataSet.setDrawIcons(false);
        barDataSet.setDrawValues(false);
        barDataSet.setHighlightEnabled(true);

        barDataSet.setAxisDependency(axis);

        barDataSet.setColor(ContextCompat.getColor(mThisActivity, lineColor));

            return barDataSet;
        }

    private void updateData() {

        GregorianCalendar c = new GregorianCalendar();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Window bounds in millis; their difference sets the bar width below.
        long dmsec = WFBLUtils.getDateMillis(oldestTimestamp);
        long ndmsec = WFBLUtils.getDateMillis(nextTimeStamp);
        GregorianCalendar reference_calendar = new GregorianCalendar();
        reference_calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(dmsec);

        // The variable named leftAxis holds the chart's right axis, where the sensor sets
        // (AxisDependency.RIGHT) are plotted. rightAxis holds the left axis, used by the
        // activation history.
        YAxis leftAxis = mChart.getAxisRight();
        YAxis rightAxis = mChart.getAxisLeft();

        CombinedData data = new CombinedData();


        // With no sets at all the chart data is set to null, so the chart shows its no-data text
        // instead of empty axes.
        if ((lineDataSets.isEmpty()) && (barDataSets.isEmpty())) {
            mChart.setData(null);
        } else {
            if (!lineDataSets.isEmpty()) {
                data.setData(new LineData(lineDataSets));
            }

            if (!barDataSets.isEmpty()) {
                BarData barData = new BarData(barDataSets);
                // Bars fill 85 % of their slot in seconds: a 7-day window with 7 bars gives 604800
                // / 7 × 0.85 = 73440.
                barData.setBarWidth((float) ((double) (ndmsec - dmsec) / getNumberOfBar(input,selectedTab) * 0.85 / 1000.0));
                data.setData(barData);
            }
            mChart.setData(data);
        }


        if (device.isWaterLevelRegulator()) {

            // Duration charts share one scale on both axes, starting at 0 and topping out one hour
            // above the data. The top is never below 12600 s, which is 3 h 30 min: a maximum of
            // 5400 s gives 9000 s, which is raised to 12600 s.
            if ((mChart.getData() != null) && (input.getType() != Input.SensorType.turbine_flowmeter)) {
                float dataMax = barDataSets.get(0).getYMax();
                dataMax = dataMax + 3600;
                if (dataMax < 3*3600 + 1800) {
                    dataMax = 3*3600 + 1800;
                }
                leftAxis.setAxisMinimum(0f);
                rightAxis.setAxisMinimum(0f);
                leftAxis.setAxisMaximum(dataMax);
                rightAxis.setAxisMaximum(dataMax);
            }

            // Water level X values are seconds, so a granularity of 1 is at most one label per
            // second.
            mChart.getXAxis().setGranularity(1f);
        } else {

            if ( mChart.getData() != null) {


                // Two line sets means the filtration overlay is shown, so its left axis is pinned
                // to the range 0 to 1.4.
                if (lineDataSets.size() == 2) {
                    rightAxis.setAxisMinimum(0f);
                    rightAxis.setAxisMaximum(1.4f);
                }

                switch ( input.getType()) {
                    case thermometer_PT100:
                    case thermometer_PT100_external:
                        // Temperatures get 5 units of margin around the sensor curve's minimum and
                        // maximum.
                        leftAxis.setAxisMinimum(lineDataSets.get(0).getYMin() - 5f);
                        leftAxis.setAxisMaximum(lineDataSets.get(0).getYMax() + 5f);
                        break;
                    case pHSensor:
                        // The pH axis always covers at least 5.4 to 9. A bound is only widened
                        // when the data stay inside it, so a minimum reading of 6.8 gives 5.4,
                        // while 5.0 keeps the automatic bound.
                        if (mChart.getYMin() > 5.4f) {
                            leftAxis.setAxisMinimum(5.4f);
                        }
                        if (mChart.getYMax() < 9f) {
                            leftAxis.setAxisMaximum(9f);
                        }
                        break;
                    case redoxSensor:
                        // Redox starts at 300 and tops out at the larger of 800 and the maximum
                        // plus 50; a maximum of 720 gives 800, and 790 gives 840.
                        leftAxis.setAxisMinimum(300);
                        leftAxis.setAxisMaximum(lineDataSets.get(0).getYMax() + 50 < 800f ? 800f : lineDataSets.get(0).getYMax() + 50);
                        break;
                    case pressureSensor:
                        leftAxis.setAxisMinimum(0f);
                        leftAxis.setAxisMaximum(2f);
                        break;
                    case flowswitch_NO:
                    case flowswitch_NC:
                        leftAxis.setAxisMinimum(0f);
                        leftAxis.setAxisMaximum(1.4f);
                        break;
                    case genericTor_NC:
                    case genericTor_NO:
                        // The range from -0.2 to 1.2 leaves room around the two-state curve, and
                        // the axis labels are hidden.
                        leftAxis.setAxisMinimum(-0.2f);
                        leftAxis.setAxisMaximum(1.2f);
                        leftAxis.setDrawLabels(false);
                        break;

                }
            }


            // X values are seconds after the window start. The week and month tabs use a
            // granularity of 24 with 2 labels; the day tab uses 15 with 4 labels.
            if (selectedTab == 1 || selectedTab == 2) {
                mChart.getXAxis().setGranularity(24f);
                mChart.getXAxis().setLabelCount(2);
            } else {
                mChart.getXAxis().setGranularity(15f);
                mChart.getXAxis().setLabelCount(4);
            }
            String highThresholdString = getString(R.string.highThreshold);
            String lowThresholdString = getString(R.string.lowThreshold);

            // Generic two-state inputs relabel their threshold lines with text about automatic
            // filling and low water level.
            if (input.getType() == Input.SensorType.genericTor_NC || input.getType() == Input.SensorType.genericTor_NO) {
                highThresholdString = getString(R.string.automaticFilling)+" "+getString(R.string.ok);;
                lowThresholdString = getString(R.string.thresholdPercentageWaterLevelLow);
            }

            // Integer.MAX_VALUE is treated as no threshold. A set threshold is converted to the
            // current unit system, drawn as a dashed line, and the axis maximum is raised to
            // include it.
            if (input.getHighThreshold() != Integer.MAX_VALUE) {

                LimitLine highThresholdLine = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getHighThreshold()), highThresholdString);
                highThresholdLine.setLineWidth(2f);
                highThresholdLine.enableDashedLine(10f, 10f, 0f);
                highThresholdLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                highThresholdLine.setTextSize(10f);
                leftAxis.addLimitLine(highThresholdLine);
                if (leftAxis.getAxisMaximum() <= highThresholdLine.getLimit()) {
                    leftAxis.setAxisMaximum(highThresholdLine.getLimit());
                }
            }

            // The low threshold is handled the same way, lowering the axis minimum when needed so
            // the line stays visible.
            if (input.getLowThreshold() != Integer.MAX_VALUE) {
                LimitLine lowThresholdLine = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getLowThreshold()), lowThresholdString);
                lowThresholdLine.setLineWidth(2f);
                lowThresholdLine.enableDashedLine(10f, 10f, 0f);
                lowThresholdLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                lowThresholdLine.setTextSize(10f);
                leftAxis.addLimitLine(lowThresholdLine);
                if (leftAxis.getAxisMinimum() >= lowThresholdLine.getLimit()) {
                    leftAxis.setAxisMinimum(lowThresholdLine.getLimit());
                }
            }
        }

        // Resets any zoom, recomputes the axes for the new data, and animates the Y values in over
        // one second.
        mChart.setDragOffsetX(35f);
        mChart.fitScreen();
        mChart.notifyDataSetChanged();
        mChart.animateY(1000);
    }

    private void onClickSettings(View v){

        // Forwards the same input and sensor indices so the settings screen edits the input shown
        // here. Bundle.getInt returns 0 for a missing key.
        Intent intent = new Intent( this, SensorAlertsSettingsActivity.class);
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            int inputIndex = getIntent().getExtras().getInt("inputIndex");
            int sensorIndex = getIntent().getExtras().getInt("sensorIndex");
            intent.putExtra("inputIndex", inputIndex);
            intent.putExtra("sensorIndex", sensorIndex);
        }
        startActivity(intent);
        overridePendingTransition( R.anim.slide_in, R.anim.slide_out);

    }

    private void onClickExportCSV(View v){

        // Requests the last year of this input's data as CSV, saves it, and offers it through a
        // share chooser.
        showBusy(true);

        WebRequest webRequest = WebConstants.createWebRequest( WebConstants.typeGetComputedInputDataBetweenDatesAsCsv, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Both an "err" response and a network error show the same connection popup.
                if ( response.opt("err") != null ) {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross( mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    return;
                }

                showBusy(false);

                // An empty or missing value ends the export silently, once the busy state has
                // already been stopped.
                String csvContent = response.optString("value", "");

                if (!csvContent.isEmpty()) {

                    // The content is saved under the input id and read back as a file, so the
                    // shared file is the one on disk.
                    DataManager.saveCSVFile(input.getId(), csvContent);

                    File shareFile = DataManager.loadCSVFile(input.getId());

                    if (shareFile != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/csv");
                        // FileProvider.getUriForFile needs an authority that matches a provider
                        // declared by the app; the read grant flag lets the receiving app open the
                        // content URI.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mThisActivity,
                                "fr.melconnect.pool", shareFile)

                        );

                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Verify that the intent will resolve to an activity
                        if (shareIntent.resolveActivity(mThisActivity.getPackageManager()) != null) {
                            // The chooser only opens when some installed activity accepts a
                            // text/csv send intent.
                            mThisActivity.startActivity(Intent.createChooser(shareIntent, ""));
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross( mThisActivity, getString(R.string.errorInternetNotAvailable));
            }

        });
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headersMap);
        JSONObject p = new JSONObject();
        try {
            // Both bounds are formatted as ISO 8601 in UTC, with milliseconds and a literal Z.
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar calendar = Calendar.getInstance();
            Date endCalendarTime = calendar.getTime();
            // The end bound is taken before the calendar moves back one year, so the range is
            // exactly one year up to now.
            calendar.add(Calendar.YEAR, -1);

            Date startCalendarTime = calendar.getTime();

            p.put( "inputId", input.getId());
            p.put( "startDate", simpleDateFormat.format(startCalendarTime));
            p.put( "endDate",  simpleDateFormat.format(endCalendarTime));
        } catch( JSONException ignored) {}
        webRequest.addParams(p);

        App.getInstance().addToRequestQueue(webRequest);

    }

    @Override
    protected void initGUID() {

        mEnteteTextView =  findViewById(R.id.enteteTextView);
        // Header text is "History - " followed by the input type's chart label.
        String headerText = getString(R.string.history) + " - " + getString(input.getType().getChartLabel());

        mEnteteTextView.setText(headerText);
    }

    /**
     * Slot count per tab: water level regulators use 7 or 12, and power monitoring controllers use
     * 24, 7 or 30. Other devices use 1440 on tab 0 and ask the input for the other tabs. The
     * window sizes in onClickTab are built to match these counts.
     */
    private int getNumberOfBar(Input input, int tab) {
        int numberOfBar = 1440;
        if (device.isWaterLevelRegulator()) {
            if (tab == 0) {
                numberOfBar = 7;
            } else {
                numberOfBar = 12;
            }
        } else if (device.isPowerMonitoringController()) {
            if (tab == 0) {
                numberOfBar = 24;
            } else if (tab == 1) {
                numberOfBar = 7;
            } else {
                numberOfBar = 30;
            }
        } else if (tab == 0) {
            numberOfBar = 1440;
        } else {
            numberOfBar = input.getBarNumberForTab(tab);
        }
        return numberOfBar;
    }


    private void initChart() {

        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // Only horizontal zoom and drag are allowed, so the Y range set in updateData stays fixed.
        mChart.setScaleYEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);
        //lignes sélectionnable par glissement (TRUE) ou touche/selection (FALSE)
        mChart.setHighlightPerTapEnabled(true);
        // Highlights follow taps, not drags, so dragging pans the chart without moving the marker.
        mChart.setHighlightPerDragEnabled(false);

        mChart.getDescription().setEnabled(false);

        mChart.setNoDataText(getString(R.string.waitingForData));
        mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
        mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mChart.setDrawGridBackground(false);

        MyMarkerView mv;
        IValueFormatter iValueFormatter = new MyValueFormatter(mChart);
        // Water level duration bars show their marker values as HH:MM; everything else uses the
        // decimal formatter.
        if (device.isWaterLevelRegulator() && (input.getType() != Input.SensorType.turbine_flowmeter)) {
            iValueFormatter = new MyDurationValueFormatter();
        }
        mv = new MyMarkerView(this, R.layout.custom_marker_view, iValueFormatter);
        // The marker needs the chart reference to compute its offsets against the chart width.
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        mChart.setMinOffset(0);
        // The X axis labels are drawn by a custom renderer that uses the left axis transformer.
        mChart.setXAxisRenderer(new CustomXAxisRenderer(mChart.getViewPortHandler(), mChart.getXAxis(), mChart.getTransformer(mChart.getAxisLeft().getAxisDependency())));


        XAxis xAxis = mChart.getXAxis();

            // Labels are produced from seconds after oldestTimestamp, so they change whenever the
            // window changes, without the formatter being reset.
            xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
            xAxis.setGranularity(1f);
            // Remove grid
            xAxis.setDrawGridLines(false);
            xAxis.setTextSize(12f);
            xAxis.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));
            xAxis.setAvoidFirstLastClipping(true);

            // Bar charts get half a unit of padding on both X ends, and clipping of the first and
            // last labels is allowed again so they stay under their bars.
            if (currentChartType == Input.ChartType.barChart) {
                xAxis.setSpaceMin(0.5f);
                xAxis.setSpaceMax(0.5f);
                xAxis.setAvoidFirstLastClipping(false);
            }

        
        // leftAxis is the chart's right axis; it carries the sensor data, grid lines and blue
        // labels.
        YAxis leftAxis = mChart.getAxisRight();
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawGridLines(true);
            leftAxis.setYOffset(-8f);
            leftAxis.setTextSize(12f);


            leftAxis.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

             if (currentChartType == Input.ChartType.barChart) {
                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                 mChart.setDrawValueAboveBar(false);

                 // Duration bars get hourly ticks, labels like "2" plus the compact hour suffix,
                 // and a renderer that places one tick per hour.
                 if (device.isWaterLevelRegulator() && (input.getType() != Input.SensorType.turbine_flowmeter)) {
                     leftAxis.setGranularity(3600f);
                     leftAxis.setValueFormatter(new MyCustomYAxisDurationFormatter());
                     mChart.setRendererRightYAxis(new MyCustomYAvisRendererDurationFormatter(
                             mChart.getViewPortHandler(),
                             leftAxis,
                             mChart.getTransformer(YAxis.AxisDependency.RIGHT)
                     ));
                 }
            } else {
                leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            }

            // rightAxis is the left axis. It is disabled, so the activation history scaled on it
            // draws without its own labels.
            YAxis rightAxis = mChart.getAxisLeft();
            rightAxis.setEnabled(false);

            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawGridLines(false);
            rightAxis. setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setYOffset(-8f);
            rightAxis.setTextSize(12f);




    }

    /**
     * Turns an X value in seconds after the window start into a label. The format depends on the
     * device kind, the selected tab, the 24-hour setting and whether the input is cumulative.
     */
    private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {
        public MyCustomXAxisValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            String stringTime = "";

            // X is in seconds, so 3600.0 means one hour after oldestTimestamp; the conversion back
            // to millis is truncated to a long.
            long dmsec = WFBLUtils.getDateMillis(oldestTimestamp) + (long) (value * 1000.0);

            GregorianCalendar calendar = new GregorianCalendar();

            calendar.setTimeInMillis(dmsec);

            // For water level regulators, tab 0 shows the day and month, such as "3 Jun", and tab
            // 1 shows the month only.
            if (device.isWaterLevelRegulator()) {
                switch (selectedTab) {
                    case 0:
                        SimpleDateFormat simpleDateFormatDMMM = new SimpleDateFormat("d MMM", Locale.getDefault());
                        stringTime = simpleDateFormatDMMM.format(calendar.getTime());
                        break;
                    case 1:
                        SimpleDateFormat simpleDateFormatMMM = new SimpleDateFormat("MMM", Locale.getDefault());
                        stringTime = simpleDateFormatMMM.format(calendar.getTime());
                        break;
                }
            } else {

                if (device.isPowerMonitoringController()) {
                    switch (selectedTab) {
                        case 0:
                            if (DateFormat.is24HourFormat(mThisActivity)) {
                                SimpleDateFormat simpleDateFormatHHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                stringTime = simpleDateFormatHHmm.format(calendar.getTime());
                            } else {
                                SimpleDateFormat simpleDateFormatHHmmA = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                stringTime = simpleDateFormatHHmmA.format(calendar.getTime());
                            }

                            break;
                        case 1:
                        case 2:
                            if (DateFormat.is24HourFormat(mThisActivity)) {
                                SimpleDateFormat simpleDateFormatDMMM = new SimpleDateFormat("d MMM", Locale.getDefault());
                                stringTime = simpleDateFormatDMMM.format(calendar.getTime());
                            } else {
                                SimpleDateFormat simpleDateFormatDMMMHHmm = new SimpleDateFormat("d MMM hh:mm a", Locale.getDefault());
                                stringTime = simpleDateFormatDMMMHHmm.format(calendar.getTime());
                            }
                            break;
                    }

                } else {

                    // Non-cumulative inputs show the time on tab 0 and the date with time on tabs
                    // 1 and 2. With a 12-hour clock, the AM/PM forms are used instead.
                    if (!Input.isCumulative(input.getType())) {
                        switch (selectedTab) {
                            case 0:
                                if (DateFormat.is24HourFormat(mThisActivity)) {
                                    SimpleDateFormat simpleDateFormatHHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                    stringTime = simpleDateFormatHHmm.format(calendar.getTime());
                                } else {
                                    SimpleDateFormat simpleDateFormatHHmmA = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                    stringTime = simpleDateFormatHHmmA.format(calendar.getTime());
                                }

                                break;
                            case 1:
                            case 2:
                                if (DateFormat.is24HourFormat(mThisActivity)) {
                                    SimpleDateFormat simpleDateFormatDMMMHHmm = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
                                    stringTime = simpleDateFormatDMMMHHmm.format(calendar.getTime());
                                } else {
                                    SimpleDateFormat simpleDateFormatDMMMHHmmA = new SimpleDateFormat("d MMM hh:mm a", Locale.getDefault());
                                    stringTime = simpleDateFormatDMMMHHmmA.format(calendar.getTime());
                                }
                                break;
                        }
                    } else {
                        // Cumulative inputs use the hour plus a compact hour suffix, the day, the
                        // week number, the month or the year for tabs 0 to 4. Other tab values
                        // return an empty label.
                        switch (selectedTab) {
                            case 0:
                                SimpleDateFormat simpleDateFormatHHmmh = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                stringTime = simpleDateFormatHHmmh.format(calendar.getTime()) + getString(R.string.compactHour);
                                break;
                            case 1:
                                SimpleDateFormat dmmm = new SimpleDateFormat("d MMM", Locale.getDefault());
                                stringTime = dmmm.format(calendar.getTime());
                                break;
                            case 2:
                                SimpleDateFormat w = new SimpleDateFormat("w", Locale.getDefault());
                                stringTime = w.format(calendar.getTime());
                                break;
                            case 3:
                                SimpleDateFormat mmm = new SimpleDateFormat("MMM", Locale.getDefault());
                                stringTime = mmm.format(calendar.getTime());
                                break;
                            case 4:
                                SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.getDefault());
                                stringTime = yyyy.format(calendar.getTime());
                                break;
                        }
                    }
                }
            }

            return stringTime;
        }

        /**
         * Marker labels use exactly the same text as the axis labels.
         */
        public String getFormattedValueForMarker(float value, AxisBase axis) {

            return getFormattedValue(value, axis);

        }
    }


    /**
     * Formats a value in seconds as hours and minutes.
     */
    private static class MyDurationValueFormatter implements IValueFormatter {

        public MyDurationValueFormatter() {

        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            float duration = value;

            // 5400 s gives 5400 / 3600 = 1 hour and (5400 % 3600) / 60 = 30 minutes, so "01:30".
            // Leftover seconds are dropped.
            return String.format(Locale.FRANCE, "%02d:%02d", (int)(duration / 3600), (int)((duration % 3600) / 60));

        }
    }

    private static class MyValueFormatter implements IValueFormatter {
        DecimalFormat mFormat;
        CombinedChart mChart;

        public MyValueFormatter(CombinedChart chart) {
            // The pattern groups thousands and keeps exactly one decimal digit.
            mFormat = new DecimalFormat("###,###,###,##0.0");
            mChart = chart;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            String formatedDataPoint = mFormat.format(value);
            // DecimalFormat uses the default locale's separators, so the trailing zero may be ".0"
            // or ",0"; both are removed. 12.0 shows as 12, while 12.5 stays 12.5.
            if (formatedDataPoint.endsWith(".0") || formatedDataPoint.endsWith(",0")) {
                formatedDataPoint = formatedDataPoint.substring(0, formatedDataPoint.length() - 2); // auto remove automatic last ".0".
            }
            return formatedDataPoint;

        }
    }

    /**
     * Y axis renderer for duration bars: after the normal computation, it replaces the tick
     * positions with whole hours starting at 0.
     */
    private static class MyCustomYAvisRendererDurationFormatter extends YAxisRenderer {

        public MyCustomYAvisRendererDurationFormatter(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
            super(viewPortHandler, yAxis, trans);
        }

        @Override
        public void computeAxis(float min, float max, boolean inverted) {

            // calculate the starting and entry point of the y-labels (depending on
            // zoom / contentrect bounds)
            super.computeAxis(min, max, inverted);

            // Granularity is forced to one hour on every computation, whatever was set on the axis
            // before.
            mYAxis.setGranularityEnabled(true);
            mYAxis.setGranularity(3600);

            // one entry per hour, at least four
            int nbEntries = ((int)max)/3600;
            // One tick per whole hour below max, with at least four ticks. A max of 12600 gives 3,
            // raised to 4 (0, 3600, 7200, 10800); a max of 36000 gives 10 ticks, from 0 to 32400.
            if (nbEntries < 4) {
                nbEntries = 4;
            }
            mYAxis.mEntries = new float[nbEntries];
            for (int i = 0; i < nbEntries; i++) {
                mYAxis.mEntries[i]= 3600 * i;
            }

        }
    }

    /**
     * Labels a Y value in seconds as whole hours with the compact hour suffix: 7200 gives "2"
     * followed by that suffix, and minutes are dropped.
     */
    private class MyCustomYAxisDurationFormatter implements IAxisValueFormatter{
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.format("%1d"+getString(R.string.compactHour), (int) value/3600);
        }
    }

    /**
     * Tooltip card for the highlighted entry, showing the X label and the formatted Y value. It is
     * drawn with an arrow that points at the entry and is placed so the card stays inside the
     * chart.
     */
    public class MyMarkerView extends MarkerView {

        /**
         * Length in pixels of the arrow, and the gap kept between the point and the card.
         */
        public static final int ARROW_SIZE = 40;

        private TextView tvContent;
        private TextView tvValue;
        private CardView cardView;

        private IValueFormatter numberFormatter;
        private Context context;

        public MyMarkerView(Context context, int layoutResource, IValueFormatter valueFormatter) {
            super(context, layoutResource);

            tvContent    =  findViewById(R.id.tvContent);
            tvValue      =  findViewById(R.id.tvValue);
            cardView = findViewById(R.id.cardView);

            // For connected-garden-based apps, the card background is tinted blue to match the
            // arrow colour chosen in draw.
            if (App.getInstance().isConnectedGardenBased()) {
                cardView.getBackground().setColorFilter(ContextCompat.getColor(mThisActivity,R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
            }

            numberFormatter = valueFormatter;
            this.context = context;
        }

        public void setNumberFormatter(IValueFormatter nFormatter) {
            numberFormatter = nFormatter;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            MyCustomXAxisValueFormatter iAxisValueFormatter = new MyCustomXAxisValueFormatter();
            tvContent.setText(iAxisValueFormatter.getFormattedValueForMarker(e.getX(), SensorHistoryActivity.this.mChart.getXAxis()));
            // The formatter is called with data set index 0 and no viewport; both formatters
            // assigned in initChart use only the value.
            tvValue.setText(numberFormatter.getFormattedValue(e.getY(), e,0,null));

            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {

            MPPointF offset = getOffset();

            Chart chart = getChartView();
            float width = getWidth();
            float height = getHeight();

            // Points near the top, within the card height plus the arrow length, get the card
            // below them; otherwise it is drawn above, with the arrow length as a gap.
            if (posY <= height + ARROW_SIZE) {
                offset.y = ARROW_SIZE;
            } else {
                offset.y = -height-ARROW_SIZE;
            }

            // set the marker to the left if it should be displayed to the right
            if (posX> chart.getWidth() - width/2) {
                // Horizontal placement: near the right edge the card ends at the point. Past half
                // a card width from the left it is centred on the point; closer to the left edge
                // it starts at the point.
                offset.x = -width;
            } else {
                offset.x = 0;
                if (posX> width/2) {
                    offset.x = -width/2;
                }

            }

            return offset;
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
            // Arrow colour is blue for connected-garden-based apps and yellow otherwise.
            Paint myPaint = new Paint();
            myPaint.setStyle(Paint.Style.FILL);
            if (App.getInstance().isConnectedGardenBased()) {
                myPaint.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));
            } else {
                myPaint.setColor(ContextCompat.getColor(mThisActivity, R.color.item_yellow));
            }
            Chart chart = getChartView();
            float width = getWidth();
            float height = getHeight();

            // Uses the same offset rule as the library's positioning, so the arrow and the card
            // line up.
            MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);

            // draw the marker that is displayed for a given selected entry
            int saveId = canvas.save();

            Path path;
            // translate to the correct position and draw
            if (posY < (height + ARROW_SIZE)) {
                // Card below the point: the arrow rises from the card's top edge. Its shape
                // follows the three horizontal placements: a right corner, a centred 40 px wide
                // spike, or a left corner.
                path = new Path();
                if (posX> chart.getWidth() - width/2) {
                    path.moveTo(width, height/2);
                    path.lineTo(width, -ARROW_SIZE);
                    path.lineTo(width - ARROW_SIZE, 0);
                    path.lineTo(width, height/2);

                } else if (posX> width/2) {
                    path.moveTo(width/2, 0);
                    path.lineTo(width/2 + 20, 0);
                    path.lineTo(width/2, -ARROW_SIZE);
                    path.lineTo(width/2 - 20, 0);
                    path.lineTo(width/2, 0);
                } else {
                    path.moveTo(ARROW_SIZE, 0);
                    path.lineTo(0, -ARROW_SIZE);
                    path.lineTo(0, height/2);
                    path.lineTo(ARROW_SIZE, 0);
                }

                // The path is built in card coordinates, then moved to the card's on-screen
                // origin.
                path.offset(posX + offset.x, posY + offset.y);
            } else {
                // Card above the point: the same three shapes, hanging from the card's bottom
                // edge.
                path = new Path();
                if (posX> chart.getWidth() - width/2) {
                    path.moveTo(width, height/2);
                    path.lineTo(width, height+ARROW_SIZE);
                    path.lineTo(width - ARROW_SIZE, height);
                    path.lineTo(width, height/2);

                } else if (posX> width/2) {
                    path.moveTo(width/2, height);
                    path.lineTo(width/2 + 20, height);
                    path.lineTo(width/2, height+ARROW_SIZE);
                    path.lineTo(width/2 - 20, height);
                    path.lineTo(width/2, height);
                } else {
                    path.moveTo(ARROW_SIZE, height);
                    path.lineTo(0, height + ARROW_SIZE);
                    path.lineTo(0, height/2);
                    path.lineTo(ARROW_SIZE, height);
                }

                path.offset(posX + offset.x, posY + offset.y);

            }

            canvas.drawPath(path, myPaint);

            // The canvas is moved to the card origin so the inflated layout draws at the right
            // place. The save and restore calls undo that move for the rest of the chart.
            canvas.translate(posX + offset.x, posY + offset.y);
            // This is the one-argument View.draw, not this override, so it renders the card layout
            // once at the translated origin.
            draw(canvas);
            canvas.restoreToCount(saveId);

        }
    }
}
