/*
 * Renders the pool dashboard as a pull-to-refresh list of three sections: the pool photo with
 * water temperature and a status line, today's weather, and a list of actions built from the
 * pool's notifications. The pool data and the read flag live on the base fragment. onResume, a
 * pull-to-refresh or a pool-updated event leads to updateUI, which calls notifyDataSetChanged on
 * the sectioned adapter. During that rebind, ActionsSection's row count rebuilds the shared
 * actions list, which PoolStatusSection also reads to pick its status line. Tapping an action runs
 * its stored Runnable, which removes a notification, opens a screen or dialog, or changes a device
 * setting, and usually ends in a status reload.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ChlorineTreatmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.SensorCalibrationActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.StepByStepBackIntoOperationActivity;
import fr.welmevio.connectedpool.activities.StepByStepPressureSensorSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as a process-wide singleton through getInstance, so the same fragment object is reused
 * until clearInstance drops it. View references such as recyclerView and swipeLayout are
 * reassigned on every onCreateView. The adapter and the actions list are recreated on every
 * onActivityCreated.
 */
public class WaterairDashboardFragment extends WFBLFragment {

    /**
     * Lazily filled by getInstance and set back to null by clearInstance.
     */
    private static WaterairDashboardFragment instance = null;

    /**
     * Returns the shared fragment, creating it on the first call and on the first call after
     * clearInstance.
     */
    public static WaterairDashboardFragment getInstance() {
        if (instance == null)
            instance = new WaterairDashboardFragment();
        return instance;
    }

    /**
     * Drops the singleton so the next getInstance builds a new fragment with fresh fields, for
     * example a fresh actions list and launch marker.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Records which screen the dashboard last launched. In this class only LAUNCHED_INPUT is ever
     * assigned, when the sensor history opens, and onActivityCreated resets the value to
     * LAUNCHED_NONE.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;
    private static final int LAUNCHED_PROTOCOL = 3;

    /**
     * Assigned in onCreateView and given its adapter and layout manager in onActivityCreated.
     */
    private RecyclerView recyclerView;
    /**
     * Null until onActivityCreated runs, which is why updateUI checks it before rebinding.
     */
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Kept as a field so the scroll listener can ask which row is first visible.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Reset on each onActivityCreated and set when an input's history screen is opened.
     */
    private int mLaunched = LAUNCHED_NONE;

    /**
     * The toolbar background and curves that fade in as the list scrolls, driven by the scroll
     * listener added in onActivityCreated.
     */
    private View appBarBackground;
    private CurvesView curvesView;

    public static final int CONNECTED_POOL_ACTIVITY = 3322;

    /**
     * Pull-to-refresh container. showBusy drives its spinner for every network reload, not only
     * for reloads the user started by pulling.
     */
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Only toggles the given view's enabled flag. No child views and no alpha are changed.
     */
    @Override
    public void enableView(View view, boolean flag){
        view.setEnabled(flag);
    }

    /**
     * Inflates the layout and caches its views without binding any data. The adapter, the scroll
     * fade and the refresh listener are attached later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.waterair_dashboard_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        appBarBackground = rootView.findViewById(R.id.appBarBackground);
        curvesView = rootView.findViewById(R.id.blueCurves);
        // The toolbar curves use the blue style, while the status card's bottom curves set their
        // own style in their holder.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        return rootView;
    }

    /**
     * Wires the list, the app bar fade and pull-to-refresh. Each call builds a new adapter with
     * new sections, so a recreated view gets fresh holders bound to this same singleton fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the launch marker each time the host activity is created.
        mLaunched = LAUNCHED_NONE;

        // Must exist before the adapter binds anything. ActionsSection reads and clears this list
        // without a null check.
        actions = new ArrayList<>();

        // The adapter's constructor registers the three sections. It must be attached before
        // updateUI can rebind, because updateUI skips the rebind while the adapter is null.
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Under GardenMainActivity the background is hidden completely. Elsewhere its height is
        // increased by the status bar height, so 168 px plus a 72 px bar gives 240 px and the
        // background extends behind the status bar.
        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
            params.height += Utilitaires.getStatusBarHeight(mActivity);

            appBarBackground.setLayoutParams(params);
        }

        // Fades the app bar in as the top card scrolls away and keeps it opaque after that.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Total pixels scrolled from the top of the list.
                int offset = recyclerView.computeVerticalScrollOffset();
                // While the first row is still visible, alpha grows with the offset. With a 200 px
                // background, 50 px scrolled gives 50 / 100 = 0.5 and 100 px gives 1.0, so the bar
                // is fully shown once half its height has scrolled by. Past that point the ratio
                // goes above 1.
                if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    float alpha;
                    // Before layout the height is 0. This guard avoids a float division by zero,
                    // which would give Infinity or NaN, and keeps the bar transparent instead.
                    if (appBarBackground.getHeight() == 0) {
                        alpha = 0;
                    } else {
                        alpha = ((float) offset / ((float) appBarBackground.getHeight() / 2.0f));
                    }

                    appBarBackground.setAlpha(alpha);
                    curvesView.setAlpha(alpha);
                } else {
                    appBarBackground.setAlpha(1.0f);
                    curvesView.setAlpha(1.0f);
                }
            }
        });

        // A pull goes through onClickRefresh, which ignores it unless the fragment is resumed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes null because no view triggered the call; onClickRefresh does not use its
                // argument.
                onClickRefresh(null);
            }
        });
        // Colours cycled by the refresh spinner.
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    /**
     * Rebinds from the data already held, without a network request. A reload needs a pull, an
     * action or a pool event.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Reloads the pool status and rebinds when it completes. While connectedPool is null nothing
     * is fetched, and the spinner a pull started is stopped.
     */
    private void updateData() {
        if (connectedPool != null) {
            // Turns the spinner on for refreshes that were not started by a pull. showBusy leaves
            // an already running spinner alone.
            showBusy(true);

            // The spinner is hidden in the completion callback.
            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                    // Passed as the status request's callback. updateUI then rebuilds every
                    // section, including the actions list.
                    showBusy(false);
                    updateUI();
                }
            });
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Opens the sensor history for the given input index and marks mLaunched as LAUNCHED_INPUT
     * before starting it. The slide animation is applied right after startActivity, which is when
     * overridePendingTransition affects that transition.
     */
    public void handleSection1ListClick(int inputIndex) {
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        intent.putExtra("inputIndex", inputIndex);
        mLaunched = LAUNCHED_INPUT;
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Swaps the main activity's content to the protocol fragment and selects the diagnosis tab, so
     * the bottom bar matches the fragment shown. It goes through App.getMainActivityInstance, not
     * through mActivity.
     */
    public void onClickProtocol() {
        App.getMainActivityInstance().setFragment(ProtocolFragment.getInstance());
        App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_diagnosis);
    }

    /**
     * The title string is read through App.getInstance rather than through the fragment's own
     * context.
     */
    @Override
    public String getTitle(){
        return App.getInstance().getString(R.string.myPool);
    }


    /**
     * This fragment reports slot 0 in its host activity.
     */
    @Override
    public int getPositionInActivity() {
        return 0;
    }

    /**
     * Entry point for pull-to-refresh. The view argument is not used and may be null, and a pull
     * arriving while the fragment is not resumed is dropped before any reload.
     */
    public void onClickRefresh(View view){
        if(!isResumed()) {
            return;
        }

        updateData();
    }

    /**
     * Runs the base update, then rebinds every section through the adapter, then calls
     * updateState. Before onActivityCreated the adapter is null and only the base update and
     * updateState run.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateState();
    }

    /**
     * Hook run after every rebind. It is empty here, so it does nothing unless a subclass
     * overrides it.
     */
    protected void updateState(){

    }

    /**
     * Clears the inherited device field and then opens the map screen with the slide animation. It
     * is reached only from the weather card's location prompt.
     */
    private void onClickLocation(){

        device = null;

        Intent intent = new Intent(mActivity, MapActivity.class);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Delivered on the main thread by EventBus. The base handler always runs first. This fragment
     * then reacts only while resumed and only to the pool-updated type: it sets hasBeenRead, which
     * lets the sections show values, then hides the spinner and rebinds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        // type 2: the connected pool has been read
        if (isResumed && event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
            hasBeenRead = true;
            showBusy(false);
            updateUI();
        }
    }

    /**
     * First row: the pool photo with the current water temperature and a one-line status. It has
     * exactly one item and does nothing on bind unless index is 0, which is the value the adapter
     * passes.
     */
    static class PoolStatusSection extends Section {

        WaterairDashboardFragment fragment;
        int index;

        /**
         * Keeps the fragment so each bind reads the pool, hasBeenRead and actions as they are at
         * bind time, not as they were at construction.
         */
        public PoolStatusSection(WaterairDashboardFragment fragment, int index) {
            super(R.layout.connected_pool_section_1_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        /**
         * One row in every case, even before data is read; the bind then shows only the
         * background.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // Single holder type, matching the one view type this section reports.
            return new InputsViewHolder(view);
        }

        /**
         * Binds the background first and the texts only once data has been read. While hasBeenRead
         * is false the text views are not touched, so a recycled holder keeps whatever it showed
         * before.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder)holder;

            if (index == 0) {

                // Screen size in pixels. The bundled drawable is decoded for the full width and
                // half the height, so a 1080 x 2340 screen passes 1080 x 1170 to the sampling
                // decoder.
                Display display = fragment.mActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y / 2;

                // A wintered sensor picks the winter artwork, and anything else picks the normal
                // artwork. In both cases a custom photo URL is used ahead of the bundled drawable.
                if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                    if (fragment.connectedPool != null && fragment.connectedPool.getCustomPhotoUrl() != null) {
                        ImageLoader imageLoader = App.getInstance().getImageLoader();

                        // The stored photo path is joined directly after the web base URL, with no
                        // separator added between them.
                        String urlString = String.format("%s%s", WebConstants.getBaseUrl(App.getInstance()), fragment.connectedPool.getCustomPhotoUrl());

                        // Volley's listener shows the winter drawable both while the photo loads
                        // and if the download fails.
                        imageLoader.get(urlString, ImageLoader.getImageListener(inputsHolder.background, R.drawable.pool_winter_background, R.drawable.pool_winter_background));
                    } else {
                        inputsHolder.background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(fragment.getResources(), R.drawable.pool_winter_background, width, height));
                    }

                } else {
                    // Same as the winter branch, but with the normal pool drawable as both the
                    // placeholder and the error image.
                    if (fragment.connectedPool != null && fragment.connectedPool.getCustomPhotoUrl() != null) {
                        ImageLoader imageLoader = App.getInstance().getImageLoader();

                        // Built the same way as the winter URL, with the base URL and then the
                        // stored relative path.
                        String urlString = String.format("%s%s", WebConstants.getBaseUrl(App.getInstance()), fragment.connectedPool.getCustomPhotoUrl());

                        imageLoader.get(urlString, ImageLoader.getImageListener(inputsHolder.background, R.drawable.pool_background, R.drawable.pool_background));
                    } else {
                        inputsHolder.background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(fragment.getResources(), R.drawable.pool_background, width, height));
                    }
                }

                // Texts are filled only when the pool, its sensor and a completed read are all
                // present.
                if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null && fragment.hasBeenRead) {
                    // Reads the sensor input selected by the bind position and narrows it to
                    // float, so it can be compared with the float sentinel below.
                    float value = (float)fragment.connectedPool.getPoolSensor().inputsData.mInputs[position].getCalculatedCurrentValue();
                    // 2.1474836E09F marks a missing value
                    if (fragment.connectedPool.getPoolSensor().generalData.isWintered() || value == 2.1474836E09F) {
                        // Winter comes first: a wintered sensor shows dashes even when a valid
                        // reading exists.
                        inputsHolder.bigValueTextView.setText("--");
                    } else {
                        // Rounded to a whole number with no decimals, so 24.6 becomes "25" and
                        // 24.4 becomes "24".
                        inputsHolder.bigValueTextView.setText(String.format("%.0f", value));
                    }

                    // The unit is a bare degree sign with no scale letter.
                    inputsHolder.bigUnitTextView.setText("°");

                    // The status line follows a fixed priority: wintered, then no data yet, then a
                    // set protocol delay, then a correction protocol, then a known water state,
                    // then any action, and otherwise everything is fine. The correction-protocol
                    // card in ActionsSection.updateActions walks the same conditions in the same
                    // order, so both places need to change together.
                    if (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourAC1IsWintered));
                    } else {
                        // Data that is not yet available outranks every case except winter.
                        if (!fragment.connectedPool.isDataAvailable()) {
                            inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisInProgress));
                        } else if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                            // A non-empty delay date means the protocol has been put off; an empty
                            // string means no delay is set.
                            inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisPaused));
                        } else if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                            // A protocol without an actionMessage is shown as a treatment in
                            // progress, and one with an actionMessage asks for the user.
                            if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                                inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.ongoingTreatment));
                            } else {
                                inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                            }
                        } else if (fragment.connectedPool.getWaterState() != null) {
                            // A water state with no correction protocol still asks for the user.
                            inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                        } else {
                            // actions is filled by ActionsSection.updateActions. This reads whatever the
                            // list holds at bind time.
                            if (fragment.actions != null && !fragment.actions.isEmpty() ) {
                                inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                            } else {
                                inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.everythingIsFine));
                            }
                        }
                    }

                    // The status label is hidden whenever the data texts are shown.
                    inputsHolder.statusTextView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Single view type for this section.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Holder for the status card. The bottom curves style is set once at creation because
         * every bind uses the same style.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {

            private ImageView background;
            private TextView bigValueTextView;
            private TextView bigUnitTextView;
            private TextView statusTextView;
            private TextView protocolTextView;
            private CurvesView bottomCurves;

            public InputsViewHolder(View itemView) {
                super(itemView);

                background = (ImageView) itemView.findViewById(R.id.background);

                bigValueTextView = itemView.findViewById(R.id.bigValueTextView);
                bigUnitTextView = itemView.findViewById(R.id.bigUnitTextView);
                statusTextView = itemView.findViewById(R.id.statusTextView);
                protocolTextView = itemView.findViewById(R.id.protocolTextView);

                bottomCurves = itemView.findViewById(R.id.curvesView);
                bottomCurves.setType(CurvesView.CurvesType.dashboard_weather_white_top);
            }
        }
    }

    /**
     * Second row: the current and daily weather once the pool's location is set, or a tappable
     * prompt to set it. Like PoolStatusSection, it binds only for index 0.
     */
    static class WeatherSection extends Section {

        WaterairDashboardFragment fragment;
        int index;

        /**
         * title and subtitle are accepted but not stored.
         */
        public WeatherSection(final WaterairDashboardFragment fragment, String title, String subtitle, int index) {
            super(R.layout.connected_pool_section_2_listitem);
            this.fragment = fragment;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // One holder type covers both the weather state and the location prompt.
            return new InputsViewHolder(view);
        }

        /**
         * Three outcomes: weather shown, location prompt shown, or both containers hidden when
         * there is no activity, no pool or no completed read. Each outcome sets or clears the
         * click listener explicitly, so a recycled holder never keeps an old one.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder)holder;

            if (index == 0) {

                if (fragment.getActivity() != null && fragment.connectedPool != null && fragment.hasBeenRead) {

                    if (fragment.connectedPool.isLocationSet()) {

                        // Placeholders are written first. A field missing from the weather JSON,
                        // or a JSON type error, then leaves dashes rather than a value from an
                        // earlier bind.
                        inputsHolder.minTemperatureTextView.setText("--°");
                        inputsHolder.maxTemperatureTextView.setText("--°");

                        // Icon code 0 gives the default icon string used when no hourly icon is
                        // known.
                        inputsHolder.weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(0));

                        inputsHolder.temperatureTextView.setText("--°");

                        inputsHolder.uvTextView.setText("-");
                        inputsHolder.windTextView.setText("-- -- KM/H");


                        // Either weather object may be null on its own, and each of the blocks
                        // below is skipped when its object is null.
                        JSONObject dailyWeather = fragment.connectedPool.getDailyWeather();
                        JSONObject hourlyWeather = fragment.connectedPool.getHourlyWeather();

                        if (dailyWeather != null) {

                            // Only the first entry of DailyForecasts is used. An empty or missing
                            // array leaves the min and max placeholders in place.
                            JSONArray dailyForecasts = dailyWeather.optJSONArray("DailyForecasts");
                            JSONObject dailyForecast = null;
                            if (dailyForecasts != null && dailyForecasts.length() > 0) {
                                dailyForecast = dailyForecasts.optJSONObject(0);
                            }

                            JSONObject dailyTemperature = null;
                            if (dailyForecast != null) {
                                dailyTemperature = dailyForecast.optJSONObject("Temperature");
                            }

                            // Maximum and Minimum are read independently, so a failure on one does
                            // not stop the other.
                            if (dailyTemperature != null) {
                                JSONObject dailyTemperatureMaximum = dailyTemperature.optJSONObject("Maximum");
                                if (dailyTemperatureMaximum != null) {
                                    try {
                                        // Rounded with %.0f and then suffixed, so a Value of 28.7
                                        // shows as "29°".
                                        inputsHolder.maxTemperatureTextView.setText(String.format("%.0f", dailyTemperatureMaximum.getDouble("Value")) + "°");
                                    } catch (JSONException ignored) {}
                                }

                                JSONObject dailyTemperatureMinimum = dailyTemperature.optJSONObject("Minimum");
                                if (dailyTemperatureMinimum != null) {
                                    try {
                                        inputsHolder.minTemperatureTextView.setText(String.format("%.0f", dailyTemperatureMinimum.getDouble("Value")) + "°");
                                    } catch (JSONException ignored) {}
                                }
                            }
                        }

                        // The hourly object is read as a single forecast with IconPhrase, UVIndex,
                        // Temperature, WeatherIcon and Wind keys.
                        if (hourlyWeather != null) {

                            // WeatherText
                            inputsHolder.weatherTextView.setText(hourlyWeather.optString("IconPhrase", ""));

                            // UVIndex

                            try {
                                // getInt throws when UVIndex is missing or cannot be converted to
                                // an int, which leaves the "-" placeholder.
                                inputsHolder.uvTextView.setText(String.valueOf(hourlyWeather.getInt("UVIndex")));
                            } catch (JSONException ignored) {}

                            // Temperature
                            JSONObject temperature = hourlyWeather.optJSONObject("Temperature");
                            // Current temperature, rounded and suffixed in the same way as the
                            // daily values.
                            if (temperature != null) {
                                try {
                                    inputsHolder.temperatureTextView.setText(String.format("%.0f", temperature.getDouble("Value")) + "°");
                                } catch (JSONException ignored) {}
                            }

                            // optInt falls back to 0, which gives the same default icon as the
                            // placeholder.
                            inputsHolder.weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(hourlyWeather.optInt("WeatherIcon", 0)));

                            JSONObject wind = hourlyWeather.optJSONObject("Wind");
                            if (wind != null) {

                                // Builds "direction speed unit" and then upper-cases it. Localized
                                // "NNE", Value 12.4 and Unit "km/h" give "NNE 12 km/h", which is
                                // shown as "NNE 12 KM/H".
                                String windStatus = "";

                                JSONObject direction = wind.optJSONObject("Direction");
                                if (direction != null) {
                                    // A missing Localized key gives an empty string, which leaves
                                    // only the trailing space.
                                    String directionString = direction.optString("Localized", "");
                                    windStatus += directionString + " ";
                                }

                                JSONObject speed = wind.optJSONObject("Speed");
                                if (speed != null) {
                                    // If Value is missing, getDouble throws before the unit is
                                    // appended, so the text holds only the direction part.
                                    try {
                                        double speedValue = speed.getDouble("Value");
                                        windStatus += String.format("%.0f", speedValue) + " ";

                                        String unitString = speed.optString("Unit", "");
                                        windStatus += unitString;
                                    } catch (JSONException ignored) {}
                                }
                                // Replaces the placeholder only when a Wind object exists; without
                                // one, "-- -- KM/H" stays.
                                inputsHolder.windTextView.setText(windStatus.toUpperCase());
                            }
                        }

                        // The two containers share the card. One is made visible and the other
                        // INVISIBLE rather than GONE, so the card keeps its size in either state.
                        inputsHolder.weatherContainer.setVisibility(View.VISIBLE);
                        inputsHolder.locationContainer.setVisibility(View.INVISIBLE);

                        // While weather is shown the card does not respond to taps.
                        inputsHolder.itemView.setOnClickListener(null);
                    } else {
                        // Location pin icon, tinted below with the dark primary colour.
                        Drawable drawable = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.location_pin);

                        if (drawable != null) {
                            // mutate gives this drawable its own state, so the colour filter does
                            // not reach other uses of the same resource.
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                            inputsHolder.locationImageView.setImageDrawable(drawable);
                        }

                        inputsHolder.localisationTextView.setText(fragment.getString(R.string.enterYourPoolsLocationToBeAbleToDisplayTheWeather));

                        inputsHolder.weatherContainer.setVisibility(View.INVISIBLE);
                        inputsHolder.locationContainer.setVisibility(View.VISIBLE);

                        // Tapping the prompt opens the map through onClickLocation.
                        inputsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragment.onClickLocation();
                            }
                        });
                    }
                } else {
                    // Before data is read, the card shows neither state and does not respond to
                    // taps.
                    inputsHolder.weatherContainer.setVisibility(View.INVISIBLE);
                    inputsHolder.locationContainer.setVisibility(View.INVISIBLE);

                    inputsHolder.itemView.setOnClickListener(null);
                }
            }
        }

        /**
         * Single view type for this section.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Caches the views of both containers; each bind decides which container is shown.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {

            final ConstraintLayout locationContainer;
            final ConstraintLayout weatherContainer;
            final TextView localisationTextView;

            final TextView temperatureTextView;
            final TextView weatherTextView;
            final TextView maxTemperatureTextView;
            final TextView minTemperatureTextView;
            final TextView windTextView;
            final TextView uvTextView;

            final ImageView locationImageView;
            final TextView weatherImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);

                locationContainer = (ConstraintLayout)itemView.findViewById(R.id.localisationContainer);
                weatherContainer = (ConstraintLayout)itemView.findViewById(R.id.weatherContainer);
                localisationTextView = itemView.findViewById(R.id.localisationTextView);

                temperatureTextView = (TextView)itemView.findViewById(R.id.temperatureTextView);
                weatherTextView = (TextView)itemView.findViewById(R.id.weatherTextView);
                maxTemperatureTextView = (TextView)itemView.findViewById(R.id.maxTemperatureTextView);
                minTemperatureTextView = (TextView)itemView.findViewById(R.id.minTemperatureTextView);
                windTextView = (TextView)itemView.findViewById(R.id.windTextView);
                uvTextView = (TextView)itemView.findViewById(R.id.uvTextView);
                locationImageView = itemView.findViewById(R.id.locationImageView);
                weatherImageView = itemView.findViewById(R.id.weatherImageView);
            }
        }
    }

    /**
     * Third section: a header plus one card per pending action, or a single no-action card. It
     * owns the rebuilding of fragment.actions, which happens as a side effect of counting its
     * rows.
     */
    static class ActionsSection extends Section {
        WaterairDashboardFragment fragment;

        String title;
        int index;

        /**
         * title is stored, but the header text comes from a string resource, and subtitle is not
         * used.
         */
        public ActionsSection(WaterairDashboardFragment fragment, String title, String subtitle, int index) {
            super(R.layout.connected_pool_section_3_header, R.layout.connected_pool_section_3_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        /**
         * Every call rebuilds the whole actions list before counting, so the count the adapter
         * reads always reflects the latest pool data. Before a read it returns 0. With no actions
         * it returns 0 when the sensor is wintered and 1 for the no-action card otherwise. With
         * actions it returns one row each, so three kept notifications give 3.
         */
        @Override
        public int getContentItemsTotal() {
            updateActions();

            if (fragment.connectedPool != null && fragment.hasBeenRead) {
                if (fragment.actions.isEmpty()) {
                    if (fragment.connectedPool.getPoolSensor() != null && (fragment.connectedPool.getPoolSensor()).generalData.isWintered()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
                return fragment.actions.size();
            } else {
                return 0;
            }
        }

        /**
         * Rebuilds fragment.actions from the pool's notification cards, adds an optional
         * correction-protocol card, and sorts newest first. Because it clears first, repeated
         * calls never duplicate entries, and before a read the list is left empty.
         */
        private void updateActions()
        {
            fragment.actions.clear();

            if (fragment.connectedPool != null && fragment.hasBeenRead) {
                // Cards are considered only when the notifications object exists. Each card is
                // kept only if its module identifier maps to a known device that is also among
                // this pool's products.
                if (fragment.connectedPool.getNotifications() != null) {
                    for (final ConnectedPool.NotificationCard notification :  fragment.connectedPool.getNotificationCards()) {
                        final Product device = DataManager.getInstance().getDeviceWithPlatformId(notification.getModuleIdentifier());

                        if (device != null && fragment.connectedPool.getProducts().contains(device)) {

                            // Each card yields at most one action. Types not listed here, and
                            // branches whose device checks fail, add nothing.
                            switch (notification.getType()) {
                                // These six alerts share one orange card whose title is looked up
                                // by the type's string name.
                                case FilterCloggedAlert:
                                case PreFilterBasketCloggedAlert:
                                case DischargeValveClosedAlert:
                                case SuctionValveClosedAlert:
                                case WaterLevelLowAlert:
                                case FilterAlmostCloggedAlert: {
                                    // Any failure, such as a missing filterCloggingPercentage,
                                    // drops only this action, because the add sits inside the same
                                    // try.
                                    try {
                                        DashboardAction action = new DashboardAction();
                                        // Only the almost-clogged alert fills in a percentage,
                                        // rounded to a whole number, so 87.6 gives "88".
                                        if (notification.getType() == ConnectedPool.NotificationCard.NotificationCardType.FilterAlmostCloggedAlert) {
                                            action.title = Utilitaires.getStringResourceByName(notification.getType().getStringValue(), String.format("%.0f", notification.getJsonRepresentation().getJSONObject("variables").getDouble("filterCloggingPercentage")));
                                        } else {
                                            action.title = Utilitaires.getStringResourceByName(notification.getType().getStringValue());
                                        }
                                        action.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        action.date = notification.getDate();
                                        // Tapping deletes this notification on the server and then
                                        // reloads.
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(notification.getKey());
                                            }
                                        };
                                        fragment.actions.add(action);
                                    } catch (Exception ignored) {}
                                    break;
                                }
                                // Pump start uses a fixed string rather than a lookup by the
                                // type's name.
                                case PumpHasStartedAlert: {
                                    DashboardAction action = new DashboardAction();
                                    action.title = fragment.mActivity.getString(R.string.waterairPumpHasStartedAlert);
                                    action.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removePoolNotification(notification.getKey());
                                        }
                                    };
                                    fragment.actions.add(action);
                                    break;
                                }
                                // Box disconnection, with the same orange card and the same
                                // dismiss-on-tap behaviour.
                                case GatewayConnectivityLost: {
                                    DashboardAction action = new DashboardAction();
                                    action.title = fragment.mActivity.getString(R.string.boxDisconnected);
                                    action.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removePoolNotification(notification.getKey());
                                        }
                                    };

                                    fragment.actions.add(action);
                                    break;
                                }
                                // The title depends on the kind of device that lost its link. When
                                // none of the three kinds matches, the title stays empty and no
                                // action is added.
                                case LoraConnectivityLost: {
                                    DashboardAction action = new DashboardAction();

                                    if (device.isPoolSensorProduct()) {
                                        action.title = fragment.mActivity.getString(R.string.yourAC1NoLongerCommunicatesWithTheWATBOX);
                                    } else if (device.isPoolProgrammingProduct()) {
                                        action.title = fragment.mActivity.getString(R.string.yourBpcNoLongerCommunicatesWithTheWATBOX);
                                    } else if (device.isPressureAnalyzer()) {
                                        action.title = fragment.mActivity.getString(R.string.yourLRPRNoLongerCommunicatesWithTheWATBOX);
                                    }

                                    if (!action.title.isEmpty()) {
                                        action.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        action.date = notification.getDate();
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Tapping shows advice in a dialog instead of
                                                // dismissing, so the notification stays.
                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.mActivity);
                                                // The message is built in order: a base instruction,
                                                // then an extra line for device type 148 or for
                                                // MTYPE_LRMPC_EU, then a blank line and a closing
                                                // note.
                                                String message = fragment.mActivity.getString(R.string.unplugReconnectPowerCableFromYourWATBOX);
                                                if (device.manufacturerData.getType() == 148) {
                                                    message += "\n" + fragment.mActivity.getString(R.string.checkTheConditionOfYourAC1sBatteries);
                                                } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU) {
                                                    message += "\n" + fragment.mActivity.getString(R.string.rebootYourBpcByCuttingOffThePowerFromYourPoolBox);
                                                }
                                                message +=  "\n\n" + fragment.mActivity.getString(R.string.thisNotificationWillDisappearOnItsOwn24hAfterYourIntervention);


                                                dialogBuilder.setTitle(fragment.mActivity.getString(R.string.checkYourSetup));
                                                dialogBuilder.setMessage(message);
                                                dialogBuilder .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });

                                                // show returns the displayed dialog, and its buttons
                                                // can be recoloured only after this point.
                                                AlertDialog errorDialog = dialogBuilder.show();
                                                if (errorDialog.getWindow() != null) {
                                                    // The soft input mode is set only when the dialog
                                                    // has a window.
                                                    errorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                }

                                                // Recolours OK with the primary colour.
                                                errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));
                                            }
                                        };

                                        fragment.actions.add(action);
                                    }
                                    break;
                                }
                                // Tapping asks whether the pH can was changed rather than
                                // dismissing directly, and the subtitle is left empty.
                                case pHCanShouldBeReplaced: {
                                    DashboardAction action = new DashboardAction();
                                    action.title = fragment.mActivity.getString(R.string.pHCanShouldBeReplaced);
                                    action.subtitle = "";
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            didChangePHCanVolumeAlert();
                                        }
                                    };
                                    fragment.actions.add(action);
                                    break;
                                }
                                // The subtitle comes from the cause. An unmatched cause keeps the
                                // default empty subtitle, which the bind still shows as a visible
                                // but empty line.
                                case pHRegulationInformation: {
                                    DashboardAction action = new DashboardAction();
                                    String cause = notification.getCause();

                                    switch (cause) {
                                        case "setpointNotReached":
                                            action.subtitle = fragment.mActivity.getString(R.string.setpointNotReached);
                                            break;
                                        case "numberOfDailyDosesReached":
                                            action.subtitle = fragment.mActivity.getString(R.string.numberOfDailyDosesReached);
                                            break;
                                    }
                                    action.title = fragment.mActivity.getString(R.string.pHRegulationInformation);
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removePoolNotification(notification.getKey());
                                        }
                                    };
                                    fragment.actions.add(action);
                                    break;
                                }
                                // The title comes from the cause. An unmatched cause leaves the
                                // title empty, and the check below then skips the action.
                                case pHRegulationAlgorithmInhibited: {
                                    DashboardAction action = new DashboardAction();
                                    String cause = notification.getCause();

                                    switch (cause) {
                                        case "pHCalibrationNecessary":
                                            action.title = fragment.mActivity.getString(R.string.pHCalibrationNecessary);
                                            break;
                                        case "maximalDeltaReached":
                                            action.title = fragment.mActivity.getString(R.string.maximalDeltaReached);
                                            break;
                                        case "minimalPHVariationNotReached":
                                            action.title = fragment.mActivity.getString(R.string.minimalPHVariationNotReached);
                                            break;
                                        case "maximumPHVariationExceeded":
                                            action.title = fragment.mActivity.getString(R.string.maximumPHVariationExceeded);
                                            break;
                                    }

                                    // This break exits the card-type switch, so nothing is added
                                    // for this notification.
                                    if (action.title.isEmpty()) {
                                        break;
                                    }

                                    action.subtitle = fragment.mActivity.getString(R.string.restartAutomaticPHRegulation);
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Asks the server to restart pH regulation and, on
                                            // success, refetches the pool status with no callback.
                                            // The removal below is sent right away, without
                                            // waiting for the restart to finish.
                                            NetworkingPool.INSTANCE.restartAutomaticPHRegulation(fragment.connectedPool, new Runnable() {
                                                @Override
                                                public void run() {
                                                    NetworkingPool.INSTANCE.getConnectedPoolStatus(fragment.connectedPool, null, null);
                                                }
                                            }, null);
                                            removePoolNotification(notification.getKey());
                                        }
                                    };

                                    fragment.actions.add(action);
                                    break;
                                }
                                // Yellow card whose title embeds the integer temperatureThreshold
                                // from the notification's variables. If that value is missing, the
                                // whole action is dropped.
                                case ElectrolyserShouldBeStoppedDueToLowTemperature: {
                                    try {
                                        DashboardAction action = new DashboardAction();
                                        Object[] object = {notification.getJsonRepresentation().getJSONObject("variables").getInt("temperatureThreshold")};
                                        action.title = fragment.mActivity.getString(R.string.waterairStopElectrolyserDueToLowTemperatureAlert, object);
                                        action.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        action.date = notification.getDate();
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(notification.getKey());
                                                // After dismissing, switches to the filtering tab
                                                // only when this device is the pool controller and
                                                // at least one of its programs is a poolTreatment
                                                // program. The loop stops at the first match, and
                                                // the cast requires the host to be a MainActivity.
                                                if (fragment.connectedPool.getPoolController() != null && fragment.connectedPool.getPoolController().equals(device)) {
                                                    for (int i = 0; i < device.poolProgramming.mPrograms.length; i++) {
                                                        if (device.poolProgramming.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                                                            ((MainActivity)fragment.mActivity).bottomNavigationView.setSelectedItemId(R.id.item_filtering);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        };
                                        fragment.actions.add(action);
                                    } catch (Exception ignored) {}

                                    break;
                                }
                                // The title names the pool's water treatment type, and there is no
                                // subtitle. Tapping opens the chlorine treatment screen and leaves
                                // the notification in place.
                                case ShouldDoChlorineTreatment: {
                                    DashboardAction action = new DashboardAction();
                                    action.title = fragment.mActivity.getString(R.string.yourXTreatment, fragment.connectedPool.getWaterTreatmentType().toString());
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(fragment.mActivity, ChlorineTreatmentActivity.class);
                                            fragment.mActivity.startActivity(intent);
                                            fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    };
                                    fragment.actions.add(action);
                                    break;
                                }
                                // Two device kinds get different calibration cards. Type 148 opens
                                // SensorCalibrationActivity with inputIndex 1, and a pressure
                                // analyzer opens the pressure sensor setup with inputIndex 0. Both
                                // pass the serial number and fromInstallation false; other devices
                                // get no card.
                                case ShouldBeCalibrated: {
                                    if (device.manufacturerData.getType() == 148) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.yourAC1ShouldBeCalibrated);
                                        action.subtitle = fragment.mActivity.getString(R.string.resolve);
                                        action.date = notification.getDate();
                                        action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(fragment.mActivity, SensorCalibrationActivity.class);
                                                intent.putExtra("inputIndex", 1);
                                                intent.putExtra("fromInstallation", false);
                                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                fragment.mActivity.startActivity(intent);
                                                fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        };
                                        fragment.actions.add(action);
                                    } else if (device.isPressureAnalyzer()) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.yourXShouldBeCalibrated, Product.getDisplayName(device.manufacturerData.getType()));
                                        action.subtitle = fragment.mActivity.getString(R.string.calibration);
                                        action.date = notification.getDate();
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(fragment.mActivity, StepByStepPressureSensorSetupActivity.class);
                                                intent.putExtra("inputIndex", 0);
                                                intent.putExtra("fromInstallation", false);
                                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                fragment.mActivity.startActivity(intent);
                                                fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        };
                                        fragment.actions.add(action);
                                    }
                                    break;
                                }
                                // Only type 148 gets a battery card. Tapping shows a dialog that
                                // cannot be cancelled and is closed only by OK, and the
                                // notification stays.
                                case BatteryLow: {
                                    if (device.manufacturerData.getType() == 148) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.theBatteriesAreAlmostEmpty) + "\n" + fragment.mActivity.getString(R.string.changeTheBatteries);
                                        action.date = notification.getDate();
                                        action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.mActivity);

                                                dialogBuilder.setTitle(fragment.mActivity.getString(R.string.changeTheBatteries));
                                                dialogBuilder.setMessage(fragment.mActivity.getString(R.string.waterairBatteriesMessage));
                                                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialogBuilder.setCancelable(false);
                                                AlertDialog errorDialog = dialogBuilder.show();
                                                errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));

                                            }
                                        };

                                        fragment.actions.add(action);
                                    }
                                    break;
                                }
                                // Type 148 only; tapping dismisses the notification.
                                case BatteryTooLowToMeasure: {
                                    if (device.manufacturerData.getType() == 148) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.measurementsSuspendedMessage);
                                        action.date = notification.getDate();
                                        action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(notification.getKey());
                                            }
                                        };
                                        fragment.actions.add(action);
                                    }
                                    break;
                                }
                                // For type 148, tapping opens the wintering wizard with the serial
                                // number. For a pool programming product, the card winters the
                                // module directly.
                                case ShouldBeWintered: {
                                    if (device.manufacturerData.getType() == 148) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.yourAC1ShouldBeWintered);
                                        action.subtitle = fragment.mActivity.getString(R.string.resolve);
                                        action.date = notification.getDate();
                                        action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(fragment.mActivity, StepByStepWinteringActivity.class);
                                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                fragment.mActivity.startActivity(intent);
                                                fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        };
                                        fragment.actions.add(action);
                                    } else if (device.isPoolProgrammingProduct()) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.youCanWinterYourBPC);
                                        action.date = notification.getDate();
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The spinner goes on before the request. On success
                                                // updateData reloads the pool and hides the spinner
                                                // in its own callback. On failure the spinner is
                                                // hidden here and an error popup is shown.
                                                fragment.showBusy(true);
                                                NetworkingModule.INSTANCE.setModuleWinteringState(device, true, null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragment.updateData();
                                                    }
                                                }, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragment.showBusy(false);
                                                        App.getInstance().getInfoManager().showPopupCross(fragment.mActivity, fragment.getString(R.string.errorInternetNotAvailable));
                                                    }
                                                });
                                            }
                                        };
                                        fragment.actions.add(action);
                                    }
                                    break;
                                }
                                // Only type 148 produces a card for this type; the other branch
                                // adds nothing.
                                case ShouldBePutBackIntoOperation: {
                                    if (device.manufacturerData.getType() == 148) {
                                        DashboardAction action = new DashboardAction();
                                        action.title = fragment.mActivity.getString(R.string.yourAC1CanBePutBackIntoOperation);
                                        action.subtitle = fragment.mActivity.getString(R.string.resolve);
                                        action.date = notification.getDate();
                                        action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                        action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        action.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(fragment.mActivity, StepByStepBackIntoOperationActivity.class);
                                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                fragment.mActivity.startActivity(intent);
                                                fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        };
                                        fragment.actions.add(action);
                                    } else if (device.isPoolProgrammingProduct()) {

                                    }
                                    break;
                                }
                                // The subtitle names the device in lower case, and tapping
                                // dismisses the notification. The block then continues into
                                // default, which only breaks.
                                case ProbeUnplugged: {
                                    DashboardAction action = new DashboardAction();
                                    action.title = fragment.mActivity.getString(R.string.calibrationErrorProbeUnpluggedTitle);
                                    action.subtitle = fragment.mActivity.getString(R.string.yourXProbeIsNoLongerDetected, Product.getDisplayName(device.manufacturerData.getType()).toLowerCase());
                                    action.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                    action.date = notification.getDate();
                                    action.clickEventRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removePoolNotification(notification.getKey());
                                        }
                                    };
                                    fragment.actions.add(action);
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Labelled block, so each break correctionProtocol skips adding the protocol card.
                // No card is added when the sensor is wintered, when data is not yet available or
                // when a delay is set. Otherwise the card says ongoing treatment or corrective
                // action when a protocol exists, and waiting for correction when only a water
                // state exists.
                correctionProtocol:
                if (fragment.connectedPool.showCorrectionProtocolAction()) {

                    // Created before the checks and discarded whenever a break leaves the block.
                    // It never gets a date.
                    DashboardAction action = new DashboardAction();
                    if (fragment.connectedPool.getPoolSensor() != null && (fragment.connectedPool.getPoolSensor()).generalData.isWintered()) {
                        break correctionProtocol;
                    } else {
                        if (!fragment.connectedPool.isDataAvailable()) {
                            break correctionProtocol;
                        } else {
                            if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                                break correctionProtocol;
                            } else {
                                if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                                    if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                                        action.title = fragment.mActivity.getString(R.string.ongoingTreatment);
                                    } else {
                                        action.title = fragment.mActivity.getString(R.string.aCorrectiveActionIsAvailable);
                                    }
                                    action.subtitle = fragment.getString(R.string.resolve);
                                } else {
                                    if (fragment.connectedPool.getWaterState() != null) {
                                        action.title = fragment.mActivity.getString(R.string.waitingForCorrection);
                                        action.subtitle = fragment.getString(R.string.resolve);
                                    } else {
                                        break correctionProtocol;
                                    }
                                }
                            }
                            // Every protocol card has the illustration and opens the protocol
                            // fragment when tapped. Its colour stays the default yellow.
                            action.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                            action.clickEventRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    fragment.onClickProtocol();
                                }
                            };
                            fragment.actions.add(action);
                        }
                    }
                }
            }

            // Most recent actions first
            Collections.sort(fragment.actions, new Comparator<DashboardAction>() {
                // Sorts by parsed date in descending order, so 2000 ms comes before 1000 ms.
                // Collections.sort is stable, so actions with equal dates keep the order in which
                // they were added.
                public int compare(DashboardAction obj1, DashboardAction obj2) {
                    long dateLong1 = WFBLUtils.getDateMillis(obj1.date);
                    long dateLong2 = WFBLUtils.getDateMillis(obj2.date);

                    if (dateLong1 > dateLong2)
                        return -1;

                    if (dateLong1 == dateLong2)
                        return 0;

                    return 1;
                }
            });
        }

        /**
         * First of two dialogs. Yes moves on to PHCanDidChangeAlert and No only closes it; nothing
         * is sent to the server at this step.
         */
        private void didChangePHCanVolumeAlert() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.mActivity);

            dialogBuilder.setTitle("");
            dialogBuilder.setMessage(fragment.getString(R.string.didYouChangeYourPHCan));
            // The title is an empty string, so only the question is shown.
            dialogBuilder .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    PHCanDidChangeAlert();
                }
            });
            dialogBuilder .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            AlertDialog errorDialog = dialogBuilder.show();

            // Buttons are recoloured after show, once they exist.
            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));
            errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));
        }

        /**
         * Second dialog, about the can's volume. Both answers send the same reportPHCanReplacement
         * request and open pool settings when it succeeds. No failure callback is passed.
         */
        private void PHCanDidChangeAlert() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.mActivity);

            dialogBuilder.setTitle("");
            dialogBuilder.setMessage(fragment.getString(R.string.didTheVolumeOfYourPHCanChanged));
            // The positive and negative handlers hold identical bodies.
            dialogBuilder
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NetworkingPool.INSTANCE.reportPHCanReplacement(fragment.connectedPool, new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(fragment.mActivity, PoolSettingsActivity.class);
                                            fragment.mActivity.startActivity(intent);
                                            fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                    , null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NetworkingPool.INSTANCE.reportPHCanReplacement(fragment.connectedPool, new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(fragment.mActivity, PoolSettingsActivity.class);
                                            fragment.mActivity.startActivity(intent);
                                            fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                    , null);
                        }
                    });

            AlertDialog errorDialog = dialogBuilder.show();

            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));
            errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(fragment.mActivity,R.color.primary));
        }

        /**
         * Removes one notification by key from the pool's notifications JSON and sends the whole
         * object back as the "notifications" field. Success and failure both call updateData, so
         * the list is rebuilt from a fresh status either way.
         */
        private void removePoolNotification(String key) {
            try {
                JSONObject notifications = fragment.connectedPool.getNotifications();
                // Edits the object returned by getNotifications before it is sent. A key that is
                // not present leaves the object unchanged.
                notifications.remove(key);
                fragment.showBusy(true);

                JSONObject param = new JSONObject();
                param.put("notifications", notifications);

                NetworkingPool.INSTANCE.updateConnectedPool(fragment.connectedPool, param, new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateData();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateData();
                    }
                });
            } catch (Exception ignored) {
                // Any exception on the way to the request, such as a JSON error, still triggers a
                // reload.
                fragment.updateData();
            }
        }

        /**
         * The header uses its own holder, separate from the item holders.
         */
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * View type 1 is the no-action card, as chosen by getItemViewTypeForPosition.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            if (viewType == 1 ) {
                return new NoActionViewHolder(view);
            } else {
                return new ActionsViewHolder(view);
            }
        }

        /**
         * The header text is shown only when the pool has been read and at least one action
         * exists; otherwise it is GONE.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder)holder;

            headerHolder.tvTitle.setText(R.string.actionsToTake);

            if (fragment.connectedPool != null && fragment.hasBeenRead) {
                if (!fragment.actions.isEmpty()) {
                    headerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.tvTitle.setVisibility(View.GONE);
                }
            } else {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        /**
         * Binds from fragment.actions as rebuilt by the latest getContentItemsTotal, with position
         * indexing that list directly. When the list is empty, the holder is the no-action card.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!fragment.actions.isEmpty()) {
                ActionsViewHolder actionsHolder = (ActionsViewHolder)holder;

                // final so the click listener below can capture this action.
                final DashboardAction action = fragment.actions.get(position);

                if (action.title != null) {
                    actionsHolder.titleTextView.setText(action.title);
                }

                // Any non-null subtitle, including the default empty string, keeps the subtitle
                // view visible.
                if (action.subtitle != null) {
                    actionsHolder.subtitleTextView.setText(action.subtitle);
                    actionsHolder.subtitleTextView.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.subtitleTextView.setVisibility(View.GONE);
                }

                // The illustration is shown only for cards that set one, such as protocol and
                // device-specific cards.
                if (action.illustration != null) {
                    actionsHolder.illustration.setImageDrawable(action.illustration);
                    actionsHolder.illustration.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.illustration.setVisibility(View.GONE);
                }

                // The date is shown only when it parses to non-zero milliseconds. A null date, as
                // on the protocol card, hides it.
                if (action.date != null && WFBLUtils.getDateMillis(action.date) != 0) {
                    String dateRepresentation = WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(action.date));

                    actionsHolder.dateTextView.setText(dateRepresentation);
                    actionsHolder.dateTextView.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.dateTextView.setVisibility(View.GONE);
                }

                // The listener is set or cleared on every bind, so a recycled card never runs
                // another action's Runnable.
                if (action.clickEventRunnable != null) {
                    actionsHolder.cardview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            action.clickEventRunnable.run();
                        }
                    });
                } else {
                    actionsHolder.cardview.setOnClickListener(null);
                }

                // Colour chosen in updateActions, either orange or yellow.
                actionsHolder.cardview.setCardBackgroundColor(action.backgroundColor);
            } else {
                NoActionViewHolder noActionHolder = (NoActionViewHolder)holder;

                // The text is set only for index 0, which is the index the adapter passes.
                if (index == 0) {
                    noActionHolder.titleTextView.setText(fragment.getString(R.string.enjoyYourPoolNoActionToTake));
                }
            }

        }

        @Override
        public int getItemResourceId(int position) {
            return position == 0 ? R.layout.connected_pool_section_3_listitem : R.layout.connected_pool_section_3_no_action_listitem;
        }

        /**
         * Returns type 1 whenever the list is empty, so the single row then gets the no-action
         * holder.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            if (fragment.actions.isEmpty()) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Header holder; its curves use the white-grey indicators style, set once at creation.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvInfo;
            private final CurvesView curvesView;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView)itemView.findViewById(R.id.tvTitle);
                tvInfo = (TextView)itemView.findViewById(R.id.tvInfo);
                curvesView = (CurvesView) itemView.findViewById(R.id.curvesView);
                curvesView.setType(CurvesView.CurvesType.indicators_white_grey);
            }
        }

        /**
         * The preset resolve subtitle is replaced on every bind, because updateActions never
         * leaves subtitle null.
         */
        class ActionsViewHolder extends RecyclerView.ViewHolder {

            private final CardView cardview;
            private final TextView titleTextView;
            private final TextView subtitleTextView;
            private final ImageView illustration;
            private final TextView dateTextView;

            public ActionsViewHolder(View itemView) {
                super(itemView);
                cardview = itemView.findViewById(R.id.cardView);

                titleTextView = itemView.findViewById(R.id.titleTextView);
                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setText(fragment.getString(R.string.resolve));
                illustration = itemView.findViewById(R.id.illustration);
                dateTextView = itemView.findViewById(R.id.dateTextView);
            }
        }

        /**
         * Shows only a title; the subtitle is hidden once, at creation.
         */
        class NoActionViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleTextView;
            private final TextView subtitleTextView;

            public NoActionViewHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.titleTextView);

                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One card's content, built by updateActions. By default it has an empty title and subtitle,
     * no illustration, no date, no click action and a yellow colour. The colour is resolved
     * through App.getInstance when the object is constructed.
     */
    public static class DashboardAction {
        DashboardAction() {}

        public String title = "";
        public String subtitle = "";
        public Drawable illustration = null;
        /**
         * A date string parsed by WFBLUtils.getDateMillis for sorting and for display; null leaves
         * the card undated.
         */
        public String date;
        public Runnable clickEventRunnable = null;
        public int backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
    }

    /**
     * Shared by PoolStatusSection, which reads it, and ActionsSection, which clears and refills
     * it. It is created in onActivityCreated.
     */
    public ArrayList<DashboardAction> actions;
    public ArrayList<DashboardAction> sortedActions;

    /**
     * Maps the busy state to the pull spinner. Turning it on is skipped when it is already
     * spinning, while turning it off always applies.
     */
    @Override
    protected void showBusy(boolean busy) {
        if (busy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Adapter with three fixed sections in display order: status, weather, actions, keyed "0" to
     * "2".
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ConnectedPoolRecyclerViewAdapter(WaterairDashboardFragment fragment) {
            super();

            // All three sections are built with index 0, the only value on which their binds act.
            addSection(String.valueOf(0), new PoolStatusSection(fragment, 0));
            addSection(String.valueOf(1), new WeatherSection(fragment, "", "", 0));
            addSection(String.valueOf(2), new ActionsSection(fragment, "", "", 0));
        }

        /**
         * Called from updateUI. It notifies through the fragment's adapter field, which holds this
         * same adapter.
         */
        public void update() {
            // A full refresh. Recounting the rows makes ActionsSection rebuild the actions list.
            recyclerViewAdapter.notifyDataSetChanged();

        }
    }
}
