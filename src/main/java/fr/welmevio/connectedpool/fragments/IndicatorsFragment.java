/*
 * Shows the latest readings of a connected pool's devices as a vertically scrolling list of
 * sections, each drawn as a dial with a needle, a single value or a status card. configureSensors
 * picks the pool's main device and flattens its usable inputs into the sensors list of SensorRow
 * objects; the adapter then creates one IndicatorsSection per row and appends one section for each
 * extra device the pool has. A pull or a direct refresh runs updateData, which fetches the pool
 * status and then calls updateUI to rebuild the rows and notify the adapter, which also swaps the
 * list for a placeholder when no checked input holds a reading. A pool update event received while
 * resumed rebuilds the adapter so the number of sections follows the rows. Tapping an item stores
 * a device in the inherited device field and opens the history screen with input and sensor
 * indexes as extras; a reading equal to Integer.MAX_VALUE means no value everywhere, shown as "--"
 * with the needle hidden.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.ManualWaterAnalysisActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reads connectedPool, mActivity and device from WFBLFragment and keeps one shared instance
 * through getInstance. The nested section classes are static and receive the fragment explicitly,
 * so on every bind they read its sensors list and connectedPool through that reference.
 */
public class IndicatorsFragment extends WFBLFragment
{
    /**
     * Shared instance handed out by getInstance; it stays the same object, with its views and
     * rows, until clearInstance sets it back to null, after which the next getInstance call builds
     * a new fragment.
     */
    private static IndicatorsFragment instance;

    public static IndicatorsFragment getInstance()
    {
        if (instance == null)
        {
            instance = new IndicatorsFragment();
        }
        return instance;
    }

    /**
     * Only drops the shared reference; a fragment already attached to a host is not removed or
     * destroyed here and keeps its current state.
     */
    public static void clearInstance()
    {
        if (instance != null)
        {
            instance = null;
        }
    }

    /**
     * List of sections; showHolderView keeps it and holder mutually exclusive, one VISIBLE and the
     * other GONE.
     */
    private RecyclerView recyclerView;
    /**
     * Null until onActivityCreated, which is why updateUI checks it before calling update;
     * replaced by a new adapter on each CONNECTED_POOL_DID_UPDATE event received while resumed.
     */
    private IndicatorsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Stretched by the status bar height in full-bleed hosts and set GONE in the garden and demo
     * hosts.
     */
    private View appBarBackground;

    // Swipe to refresh...
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Decorative curves, given the toolbar_blue type as soon as the view is inflated.
     */
    private CurvesView curvesView;

    /**
     * Placeholder shown in place of the list when the adapter's update finds no checked input with
     * a usable reading.
     */
    public RelativeLayout holder;
    /**
     * Receives the tinted clock drawable in onActivityCreated.
     */
    protected ImageView holderPicto;

    /**
     * Only inflates the layout and looks up views; the adapter, listeners and drawables are wired
     * in onActivityCreated, which the framework calls after this method and which needs mActivity.
     * Each call replaces the stored view references, so they point at the latest inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.indicators_fragment, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);

        swipeLayout = view.findViewById(R.id.swipe_container);

        holder = view.findViewById(R.id.holder);
        holderPicto = view.findViewById(R.id.holder_imageView);

        curvesView = view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        appBarBackground = view.findViewById(R.id.appBarBackground);

        // Starts from an empty list so anything reading sensors before configureSensors runs sees
        // zero rows instead of null.
        sensors = new ArrayList<>();

        return view;
    }


    /**
     * Inflates the analyzer menu through the activity's own inflater rather than the one passed
     * in. The floatPicto item, whose tap opens the manual analysis screen, is visible only when
     * the pool has a pool sensor that reports isLoRaWANProduct.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        getActivity().getMenuInflater().inflate(R.menu.menu_analyzer_analysis, menu);

        // Afficher le picto ?
        if (connectedPool == null || connectedPool.getPoolSensor() == null || !connectedPool.getPoolSensor().isLoRaWANProduct())
        {
            // A missing pool or pool sensor is treated the same as a non-LoRaWAN sensor and hides
            // the item.
            menu.findItem(R.id.floatPicto).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.floatPicto).setVisible(true);
        }
    }


    /**
     * Handles only floatPicto and returns true to mark it consumed; any other id goes to the
     * superclass so items added by the host keep their handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Lancer l'écran d'analyseur d'eau manuel.
            case R.id.floatPicto:
                onClickAnalyzer();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Opens the manual water analysis screen with a slide transition, but only when both the pool
     * and its pool sensor exist; otherwise the tap does nothing. The intent carries no extras.
     */
    public void onClickAnalyzer()
    {
        // Check first for the device :
        if (connectedPool != null)
        {
            if (connectedPool.getPoolSensor() != null)
            {
                // Open the manual analysis screen :
                Intent i = new Intent(mActivity, ManualWaterAnalysisActivity.class);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }


    /**
     * Order matters: configureSensors fills the rows before the adapter is built, because the
     * adapter constructor adds one IndicatorsSection per row present at that moment; an adapter
     * built on an empty list would show no sensor rows until a pool update event rebuilds it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        configureSensors();

        // Part RecyclerView :
        recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);
        // The adapter is set before the layout manager; both are needed before the list can lay
        // out any item.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Full bleed
        if (!(mActivity instanceof GardenMainActivity) && !(mActivity instanceof DemoFragmentActivity))
        {
            // Hosts other than the garden and demo activities get the bar background stretched
            // under the status bar: its layout height grows by the status bar height, so a 56 px
            // background with a 24 px status bar becomes 80 px. The two listed hosts hide the
            // background instead.
            ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
            int statusBarHeight = Utilitaires.getStatusBarHeight(mActivity);
            params.height += statusBarHeight;
            appBarBackground.setLayoutParams(params);
        }
        else
        {
            appBarBackground.setVisibility(View.GONE);
        }

        // Handle swiped to refresh :
        swipeLayout.setOnRefreshListener(() -> onClickRefresh(null));
        // The pull passes a null view, which onClickRefresh accepts since it never reads its
        // argument; the spinner cycles through the primary and primary_dark colours.
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // Enable the swipe to refresh ?
        if (mActivity instanceof DemoFragmentActivity)
        {
            // In the demo host the pull gesture is off, leaving a direct onClickRefresh call as
            // the only way to start a fetch.
            swipeLayout.setEnabled(false);
        }

        // Holder
        Drawable passing = ContextCompat.getDrawable(mActivity, R.drawable.passing_time_clock);
        passing.mutate();
        // SRC_ATOP paints the opaque ARGB colour only over the drawable's non-transparent pixels,
        // keeping the clock's outline.
        passing.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(passing);
    }


    /**
     * Redraws from data already held on every resume, so readings fetched while the fragment was
     * hidden appear at once; no network request is made here.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Always update the UI :
        updateUI();
    }

    /**
     * Both callbacks stop the spinner and redraw, so a failed fetch still leaves the list matching
     * the data already held. Without a pool there is nothing to fetch: the spinner a pull started
     * is stopped and the list redrawn.
     */
    private void updateData()
    {
        // Fetch the connected pool status from the server :
        if (connectedPool != null)
        {
            // showBusy only turns the spinner on when it is not already running, so a fetch
            // started by a pull keeps the spinner the pull already showed.
            showBusy(true);
            // The pool is passed with a success and a failure callback; both run on whatever
            // thread NetworkingPool uses and touch views, so that class decides where they
            // execute.
            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, () -> {
                showBusy(false);
                updateUI();
            }, () -> {
                showBusy(false);
                updateUI();
            });
        }
        else
        {
            swipeLayout.setRefreshing(false);
            updateUI();
        }
    }

    /**
     * Only toggles the enabled flag of the given view; its child views keep their own state.
     */
    @Override
    public void enableView(View view, boolean enabled)
    {
        view.setEnabled(enabled);
    }


    // A classe intermédiaire entre le pool Sensor et ses capteurs "one wire".
    class SensorRow
    {
        /**
         * The device this row belongs to; handleListClick stores it as the current device and
         * getIndex searches its inputs.
         */
        Product device;
        /**
         * Either a sensor hanging off one of the device's inputs (bus-connected devices) or the
         * input itself (set devices); getIndex finds it by object identity, so it must be the very
         * object held in the device's arrays.
         */
        Input sensor;

        public SensorRow(Product device, Input sensor)
        {
            this.device = device;
            this.sensor = sensor;
        }


        // Find the right input and sensor in all the devices :
        public Pair getIndex()
        {
            // Recomputes the position on each call by scanning the device's inputs, skipping reset
            // ones just as configureSensors does. Bus devices answer (input, sensor), set devices
            // (input, null), and no match gives (null, null). Example: inputs [reset, A] where A
            // holds sensors s0 and s1; for s1 the scan skips index 0 and matches at i 1, j 1,
            // giving (1, 1).
            for (int i = 0; i < device.inputsData.mInputs.length; i++)
            {
                if (!device.inputsData.mInputs[i].isReset())
                {
                    // Les équipements one wire :
                    if (device.usesBusConnectedSensor())
                    {
                        // The same bus-or-set test as configureSensors decides which level is
                        // compared, so a row is found at the level it was built from; == compares
                        // identity, not sensor values.
                        for (int j = 0; j < device.inputsData.mInputs[i].getSensors().size(); j++)
                        {
                            if (device.inputsData.mInputs[i].getSensors().get(j) == sensor)
                            {
                                return new Pair<>(i, j);
                            }
                        }
                    }

                    // Les équipements "sets" :
                    else
                    {
                        // Set devices compare the input itself, and the sensor half of the pair
                        // stays null.
                        if (device.inputsData.mInputs[i] == sensor)
                        {
                            return new Pair<>(i, null);
                        }
                    }
                }
            }

            // If we didn't find it ...
            return new Pair<>(null, null);
        }
    }

    /**
     * Rows for the main device, or for the pool controller and its satellite modules, in display
     * order; configureSensors assigns a new list each time. IndicatorsSection reads its row by its
     * own index and handleListClick by position, so both use the list as last rebuilt.
     */
    private ArrayList<SensorRow> sensors;


    /**
     * Opens the history of the row at that position, passing the row's own device along.
     */
    public void handleListClick(int index)
    {
        handleListClick(sensors.get(index).device, index);
    }


    /**
     * The stored current device is always the device of the row at index, and the extras come from
     * that row's getIndex, which runs twice, once per extra.
     */
    public void handleListClick(Product device, int index)
    {
        this.device = sensors.get(index).device;

        Intent i = new Intent(mActivity, SensorHistoryActivity.class);

        // The casts to Integer make putExtra resolve to its Serializable overload rather than the
        // int one, so a null half of the pair, as set devices give for the sensor, is stored as
        // null instead of being unboxed.
        i.putExtra("inputIndex", (Integer) sensors.get(index).getIndex().first);
        i.putExtra("sensorIndex", (Integer) sensors.get(index).getIndex().second);

        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Sets the current device first, then launches the history screen with only inputIndex; no
     * sensorIndex extra is added.
     */
    public void handleSensorClick(Product device, int index)
    {
        this.device = device;

        Intent i = new Intent(mActivity, SensorHistoryActivity.class);
        i.putExtra("inputIndex", index);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Same as the two-argument form but also sends sensorIndex; PowerMonitoringSensorSection uses
     * it for the energy meter found among the sensors of an input.
     */
    public void handleSensorClick(Product device, int index, int sensorIndex)
    {
        this.device = device;

        Intent i = new Intent(mActivity, SensorHistoryActivity.class);
        i.putExtra("inputIndex", index);
        i.putExtra("sensorIndex", sensorIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Accepts any view, including null, since the argument is never read; the resumed check below
     * makes a call from a paused or detached fragment start no request.
     */
    public void onClickRefresh(View view)
    {
        // Avoid infinite pull down ...
        if (!this.isResumed())
        {
            return;
        }

        // Start server requests
        updateData();
    }


    /**
     * Rebuilds the sensor rows and rebinds the existing sections. The set of sections is rebuilt
     * only when a type 2 pool event arrives. Until then, an IndicatorsSection whose position is
     * past the end of the row list shows no item.
     */
    @Override
    public void updateUI()
    {
        // The base class runs first, then the rows are rebuilt, then the adapter is notified, so
        // the binds triggered by the notification read the new rows.
        super.updateUI();

        // Update sensors
        configureSensors();

        // Update the recycler view
        if (recyclerViewAdapter != null)
        {
            // The adapter is null until onActivityCreated, so an earlier call only rebuilds the
            // rows.
            recyclerViewAdapter.update();
        }
    }


    /**
     * The main device is the pool sensor when present, else the EMEC board; with neither, the pool
     * controller is used instead, contributing its first input and the inputs of its satellite
     * modules. Example: a controller with a live first input and two modules, the first reporting
     * reset, gives one controller row followed by one row per non-reset input of the second
     * module.
     */
    private void configureSensors()
    {
        // A fresh list is assigned before any check, so a null pool leaves zero rows and every
        // IndicatorsSection then reports no item.
        sensors = new ArrayList<>();

        if (connectedPool == null)
        {
            return;
        }

        // Stays null when the pool has neither a pool sensor nor an EMEC board, which sends the
        // code to the pool controller branch below.
        Product device;

        // Soit on a un capteur piscine :
        if (connectedPool.getPoolSensor() != null)
        {
            device = connectedPool.getPoolSensor();
        }

        // Soit on a un capteur gestion pompe :
        else if (connectedPool.getEmecBoard() != null)
        {
            device = connectedPool.getEmecBoard();
        }

        // Soit on a une carte de régulation :
        else
        {
            device = null;
        }

        if (device != null)
        {
            // Les équipements "one wire" :
            if (device.usesBusConnectedSensor())
            {
                // Bus-connected devices get one row per non-reset sensor of each non-reset input;
                // an input carrying three sensors of which one is reset adds two rows.
                for (Input input : device.inputsData.mInputs)
                {
                    // Ne pas reprendre "reset"
                    if (!input.isReset())
                    {
                        for (Input sensor : input.getSensors())
                        {
                            if (!sensor.isReset())
                            {
                                sensors.add(new SensorRow(device, sensor));
                            }
                        }
                    }
                }
            }

            // Les équipements "set" :
            else
            {
                // Set devices get one row per non-reset input, with the input itself as the row's
                // sensor.
                for (Input input : device.inputsData.mInputs)
                {
                    // Ne pas reprendre "reset"
                    if (!input.isReset())
                    {
                        sensors.add(new SensorRow(device, input));
                    }
                }
            }
        }
        else if (connectedPool.getPoolController() != null)
        {
            // Enlever "reset" ...
            if (!connectedPool.getPoolController().inputsData.mInputs[0].isReset())
            {
                // Reached only when no main device was found; of the controller's own inputs only
                // the first is shown, and only while it is not reset, which needs the controller
                // to have at least one input.
                sensors.add(new SensorRow(connectedPool.getPoolController(),
                                          connectedPool.getPoolController().inputsData.mInputs[0]));
            }

            // Ajouter les modules satellites (comme devices) :
            if (connectedPool.getPoolController().ipxData.getIpxModules().size() > 0)
            {
                for (String id : connectedPool.getPoolController().ipxData.getIpxModules())
                {
                    Product ipxModule = DataManager.getInstance().getDevice(id);

                    // Ne pas afficher les satellites non connectés.
                    if (ipxModule.inputsData.isReset())
                    {
                        // A module whose input data as a whole reports reset adds no rows at all.
                        continue;
                    }

                    // Ne pas afficher les capteurs null (non détectés) :
                    for (Input input : ipxModule.inputsData.mInputs)
                    {
                        // Within a connected module, reset inputs are still left out one by one.
                        if (!input.isReset())
                        {
                            sensors.add(new SensorRow(ipxModule, input));
                        }
                    }
                }
            }
        }
    }


    /**
     * Swaps the list and the placeholder; exactly one of the two is visible after each call.
     */
    public void showHolderView(boolean showholder)
    {
        if (showholder)
        {
            recyclerView.setVisibility(View.GONE);
            holder.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            holder.setVisibility(View.GONE);
        }
    }


    /**
     * The base class handles the event first. Only a CONNECTED_POOL_DID_UPDATE event while resumed
     * rebuilds the adapter, using the rows as last built by configureSensors; the rows are not
     * rebuilt here. The new adapter re-reads the row count and re-checks which extra devices
     * exist, so sections are added or dropped to match.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event)
    {
        super.onConnectedPoolEvent(event);

        if (this.isResumed && event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE)
        {
            // Any matching event stops the spinner, whichever request produced it.
            showBusy(false);

            // Update the recycler view
            recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        }
    }


    /**
     * Turning on calls setRefreshing only when the spinner is off, so a spinner already started by
     * the pull is left as is; turning off always stops it.
     */
    @Override
    protected void showBusy(boolean busy)
    {
        if (busy)
        {
            if (!swipeLayout.isRefreshing())
            {
                swipeLayout.setRefreshing(true);
            }
        }
        else
        {
            swipeLayout.setRefreshing(false);
        }
    }


    /**
     * The title comes from the application instance's string resources rather than the fragment's
     * own context.
     */
    @Override
    public String getTitle()
    {
        return App.getInstance().getString(R.string.indicators);
    }


    /**
     * Always 1, the fixed position this fragment reports to its host.
     */
    @Override
    public int getPositionInActivity()
    {
        return 1;
    }


    /**
     * Non-static inner class, so it reads the fragment's connectedPool and sensors directly and
     * hands the fragment to the static sections. Sections are keyed by a running counter as a
     * string: rows first, then pressure, water level, two-wire power (plus import), power
     * monitoring and can level. Example: three rows, a pressure analyzer and a can level indicator
     * give keys "0" to "2" for the rows, "3" for pressure and "4" for the can level, while the
     * extra sections' own index stays 0.
     */
    private class IndicatorsRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        IndicatorsFragment fragment;

        public IndicatorsRecyclerViewAdapter(IndicatorsFragment fragment)
        {
            this.fragment = fragment;

            // With no pool nothing is added, leaving an adapter with no sections.
            if (connectedPool != null)
            {
                int index = 0;

                // Only the number of rows matters here; each IndicatorsSection later fetches its
                // row by the position it was given.
                for (SensorRow sensorRow : sensors)
                {
                    this.addSection(String.valueOf(index), new IndicatorsSection(fragment, index));
                    index++;
                }
                if (connectedPool.getPressureAnalyzer() != null)
                {
                    this.addSection(String.valueOf(index), new PressureSensorSection(fragment, 0));
                    index++;
                }
                if (connectedPool.getWaterLevelRegulator() != null)
                {
                    this.addSection(String.valueOf(index), new WaterLevelSensorSection(fragment, 0));
                    index++;
                }
                if (connectedPool.getTwoWirePowerMonitoringController() != null)
                {
                    this.addSection(String.valueOf(index), new TwoWirePowerMonitoringSensorSection(fragment, 0));
                    index++;

                    // If import is here, display it too !
                    if (connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[1].getType() == Input.SensorType.powerImport)
                    {
                        // The controller's second input is checked, and when its type is
                        // powerImport a second section bound to input 1 is added, so the
                        // controller then shows two items for inputs 0 and 1.
                        this.addSection(String.valueOf(index), new TwoWirePowerMonitoringSensorSection(fragment, 1));
                        index++;
                    }
                }
                if (connectedPool.getPowerMonitoringController() != null)
                {
                    this.addSection(String.valueOf(index), new PowerMonitoringSensorSection(fragment, 0));
                    index++;
                }
                // Last section, so the counter is not advanced.
                if (connectedPool.getCanLevelIndicator() != null)
                {
                    this.addSection(String.valueOf(index), new CanLevelSensorSection(fragment, 0));
                }
            }

            // Hide the headers and the footers :
            for (Section section : getSectionsMap().values())
            {
                // Headers and footers are switched off for every section added above, so each
                // section contributes only its content item and the footer curves are not shown.
                section.setHasHeader(false);
                section.setHasFooter(false);
            }
        }

        /**
         * Notifies the fragment's adapter, then chooses between list and placeholder. allNulls
         * starts true and turns false as soon as any checked input has a reading other than
         * Integer.MAX_VALUE and a type other than undefined; a pool controller without a pool
         * sensor, or any power monitoring controller, counts as data on its own. Example: a pool
         * sensor whose three inputs all read MAX_VALUE and no other device keeps allNulls true and
         * shows the placeholder. With no pool the visibility is left unchanged.
         */
        public void update()
        {
            // Goes through the fragment field rather than this; updateUI calls update on that same
            // field, so both refer to one adapter.
            recyclerViewAdapter.notifyDataSetChanged();

            if (connectedPool != null)
            {
                boolean allNulls = true;

                // Each device below is checked the same way: only its first getNbIn inputs, and
                // break ends that device's scan at the first usable reading.
                if (connectedPool.getPoolSensor() != null)
                {
                    for (int i = 0; i < connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++)
                    {
                        Input input = connectedPool.getPoolSensor().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && !(input.getType() == Input.SensorType.undefined))
                        {
                            allNulls = false;
                            break;
                        }
                    }
                }
                else if (connectedPool.getPoolController() != null)
                {
                    // The controller is consulted only when there is no pool sensor, and its
                    // inputs are not scanned.
                    allNulls = false;
                }

                if (connectedPool.getPressureAnalyzer() != null)
                {
                    for (int i = 0; i < connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++)
                    {
                        Input input = connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && !(input.getType() == Input.SensorType.undefined))
                        {
                            allNulls = false;
                            break;
                        }
                    }
                }

                if (connectedPool.getWaterLevelRegulator() != null)
                {
                    for (int i = 0; i < connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++)
                    {
                        Input input = connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && !(input.getType() == Input.SensorType.undefined))
                        {
                            allNulls = false;
                            break;
                        }
                    }
                }

                if (connectedPool.getTwoWirePowerMonitoringController() != null)
                {
                    for (int i = 0; i < connectedPool.getTwoWirePowerMonitoringController().manufacturerData.getNbIn(); i++)
                    {
                        Input input = connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && !(input.getType() == Input.SensorType.undefined))
                        {
                            allNulls = false;
                            break;
                        }
                    }
                }

                if (connectedPool.getCanLevelIndicator() != null)
                {
                    for (int i = 0; i < connectedPool.getCanLevelIndicator().manufacturerData.getNbIn(); i++)
                    {
                        Input input = connectedPool.getCanLevelIndicator().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && !(input.getType() == Input.SensorType.undefined))
                        {
                            allNulls = false;
                            break;
                        }
                    }
                }

                // A power monitoring controller keeps the list visible whatever its readings are.
                if (connectedPool.getPowerMonitoringController() != null)
                {
                    allNulls = false;
                }

                if (allNulls)
                {
                    showHolderView(true);
                }
                else
                {
                    showHolderView(false);
                }
            }
        }
    }


    /**
     * Shows one row of the sensors list as a dial with a needle, a big value, a title and the last
     * measure date. index is both the row position and the section's place in the list, and it
     * drives the even/odd background and the footer curve choice.
     */
    static class IndicatorsSection extends Section
    {
        IndicatorsFragment fragment;
        int index;
        /**
         * Angle the needle was last sent to; kept per section, not per view holder, so a recycled
         * holder bound to this section starts its animation from this section's last angle.
         */
        float oldRotation = 0.0f;

        public IndicatorsSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Reports one item only while its own index is within the current row list.
            return index < fragment.sensors.size() ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsViewHolder(view);
        }

        /**
         * Binds the row at index in steps: background, title placement, date, type-specific title
         * and value text, then a dial drawable and needle angle chosen by the ui_v3 flag, and last
         * the needle animation and click handler. Example: a PT100 thermometer reading 24.3 shows
         * "24.3°" and, in either UI, rounds to 24.3, stays inside 0–35 and gives 6.285714 × 6.8 ≈
         * 42.7° of rotation.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            InputsViewHolder viewHolder = (InputsViewHolder) holder;
            // Binding happens only while getContentItemsTotal reports an item, which requires
            // index to be inside the current row list.
            Input input = fragment.sensors.get(index).sensor;

            // Background
            if ((index % 2) == 0)
            {
                // Only even positions are painted white; odd positions get no colour from this
                // method.
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            // Position 2 starts with the centred title instead of the description title; every
            // type the switch below handles then sets the description title visible and hides the
            // centred one again.
            if (index != 2)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.descriptionTitleView.setVisibility(View.GONE);
                viewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // Integer.MAX_VALUE in this value means no reading and is tested before every format
            // and rotation below.
            double d = input.getCalculatedCurrentValue();

            // Display related date.
            long date = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            // A date of 0 milliseconds is treated as no date and hides the date text.
            if (date == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(date));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Look for the type :
            switch (input.getType())
            {
                // Each handled type sets its title and formats the value, with "--" for no
                // reading; types not listed leave the title and value texts as they were.
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--°");

                    }
                    else
                    {
                        // String.format uses the default locale, so the decimal separator follows
                        // the device settings, for example "24,3°" under a French locale.
                        viewHolder.bigValueTextView.setText(String.format("%.1f", d) + "°");
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case pHSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        viewHolder.bigValueTextView.setText(String.format("%.1f", d));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case redoxSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.orp) );
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        // ORP values are shown without decimals, rounding half up: 652.5 becomes
                        // "653".
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case pressureSensor:

                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        // The text uses the value converted by
                        // calculatedPressureRelativeToAtmospheric, with one decimal, followed by
                        // the compact bar unit string.
                        viewHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(d)) + fragment.getString(R.string.compactBar));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case flowswitch_NC:
                case flowswitch_NO:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(R.string.filtering);
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        // The raw value is truncated to int, so any reading whose integer part is
                        // non-zero is active; 0.7 truncates to 0 and shows inactive.
                        int i = (int) d;
                        viewHolder.bigValueTextView.setText(i != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case chlorine:

                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.chlorine));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        // Chlorine is shown with no decimals, so 1.4 shows as "1" followed by the
                        // ppm string.
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d) + fragment.getString(R.string.ppm));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case moistureSensor_active:

                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.moistureSensor));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        // Moisture rounds to a whole number and gets a percent sign: 45.6 shows
                        // "46%".
                        viewHolder.bigValueTextView.setText(String.format("%.0f",d) + "%");
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case soilSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.soilSensor));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                case conductivitySensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.conductivity));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (d == Integer.MAX_VALUE)
                    {
                        viewHolder.bigValueTextView.setText("--");
                    }
                    else
                    {
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d));
                    }
                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            // Needle target in degrees; types without a dial mapping below keep 0.
            float f = 0;

            // The feature flag selects the dial drawables and the set of types that get an angle;
            // without ui_v3 only thermometers, pH and ORP compute one.
            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
            {
                // Valable lorsque le manomètre couvre 180°
                if (input.getType() == Input.SensorType.thermometer_analog ||
                    input.getType() == Input.SensorType.thermometer_PT100 ||
                    input.getType() == Input.SensorType.thermometer_PT100_external)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    // One-decimal rounding, then a 0–35 clamp; the factor spreads that 35-wide
                    // range over ±110° around 17.5, which sits at 0°. So 35 gives +110° and 0
                    // gives −110°.
                    double d2 = Utilitaires.roundToDecimal(d, 1);

                    // Purify partial spent past :
                    if (d2 < 0)
                    {
                        d2 = 0;
                    }
                    else if (d2 > 35)
                    {
                        d2 = 35;
                    }

                    // Conversion d'unité.
                    double rotationValue = 6.285714 * (d2 - 17.5);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.pHSensor)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    // Clamped to 6.1–8.3, so 100 × (d2 − 7.2) spans −110° to +110°; a pH of 7.6
                    // turns the needle 40°.
                    double d2 = Utilitaires.roundToDecimal(d, 1);

                    // Purify partial spent past :
                    if (d2 < 6.1)
                    {
                        d2 = 6.1;
                    }
                    else if (d2 > 8.3)
                    {
                        d2 = 8.3;
                    }

                    // Conversion d'unité.
                    double rotationValue = 100 * (d2 - 7.2);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.redoxSensor)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    // ORP rounds to whole numbers and is clamped to 300–900, so 0.36666667 × (d2 −
                    // 600) spans −110° to +110°; 750 gives 55°.
                    double d2 = Utilitaires.roundToDecimal(d, 0);

                    // Purify partial spent past :
                    if (d2 < 300)
                    {
                        d2 = 300;
                    }
                    else if (d2 > 900)
                    {
                        d2 = 900;
                    }

                    // Conversion d'unité.
                    double rotationValue = 0.36666667 * (d2 - 600);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.pressureSensor)
                {
                    // Pressure gets no dial image in this UI and the needle target stays 0.
                    viewHolder.manometerImageView.setImageDrawable(null);
                }
                else if (input.getType() == Input.SensorType.flowswitch_NC ||
                         input.getType() == Input.SensorType.flowswitch_NO)
                {
                    // Flow switches have no dial; their state is given only by the active or
                    // inactive text.
                    viewHolder.manometerImageView.setImageDrawable(null);
                }
            }

            // Version V3 du UI.
            else
            {
                // Valable lorsque le manomètre couvre 180°
                if (input.getType() == Input.SensorType.thermometer_analog ||
                    input.getType() == Input.SensorType.thermometer_PT100 ||
                    input.getType() == Input.SensorType.thermometer_PT100_external)
                {
                    // Same rounding, clamp and ±110° mapping as the older UI; only the dial
                    // drawable differs.
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    double d2 = Utilitaires.roundToDecimal(d, 1);

                    // Purify partial spent past :
                    if (d2 < 0)
                    {
                        d2 = 0;
                    }
                    else if (d2 > 35)
                    {
                        d2 = 35;
                    }

                    // Conversion d'unité.
                    double rotationValue = 6.285714 * (d2 - 17.5);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.pHSensor)
                {
                    // pH uses the mano_02 dial with the same 6.1–8.3 mapping as the older UI.
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                    double d2 = Utilitaires.roundToDecimal(d, 1);

                    // Purify partial spent past :
                    if (d2 < 6.1)
                    {
                        d2 = 6.1;
                    }
                    else if (d2 > 8.3)
                    {
                        d2 = 8.3;
                    }

                    // Conversion d'unité.
                    double rotationValue = 100 * (d2 - 7.2);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.redoxSensor)
                {
                    // ORP uses mano_03 with the same 300–900 mapping as the older UI.
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    double d2 = Utilitaires.roundToDecimal(d, 0);

                    // Purify partial spent past :
                    if (d2 < 300)
                    {
                        d2 = 300;
                    }
                    else if (d2 > 900)
                    {
                        d2 = 900;
                    }

                    // Conversion d'unité.
                    double rotationValue = 0.36666667 * (d2 - 600);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.pressureSensor)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    // The dial works on the relative pressure, clamped to 0–3, so 60 × (d2 − 1.5)
                    // spans −90° to +90°; 2.0 gives 30°.
                    double d2 = input.calculatedPressureRelativeToAtmospheric(d);

                    // Purify partial spent past :
                    if (d2 < 0)
                    {
                        d2 = 0;
                    }
                    else if (d2 > 3)
                    {
                        d2 = 3;
                    }

                    // Conversion d'unité.
                    double rotationValue = 60 * (d2 - 1.5);
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.flowswitch_NC ||
                         input.getType() == Input.SensorType.flowswitch_NO)
                {
                    viewHolder.manometerImageView.setImageDrawable(null);
                }
                else if (input.getType() == Input.SensorType.chlorine)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    // Chlorine is not rounded; it is clamped to 0.1–chlorineTop (5.5) and mapped
                    // by 180 × (d2 − 0.5) / 5.4 − 90, which runs from about −103.3° at 0.1 to
                    // about 76.7° at 5.5. A reading of 1.5 gives 180 × 1.0 / 5.4 − 90 ≈ −56.7°.
                    double d2 = d;
                    double chlorineTop = 5.5;

                    // Purify partial spent past :
                    if (d2 < 0.1)
                    {
                        d2 = 0.1;
                    }
                    else if (d2 > chlorineTop)
                    {
                        d2 = chlorineTop;
                    }

                    // Conversion d'unité.
                    double rotationValue = 180.0 * (d2 - 0.5) / (chlorineTop - 0.1) + -90;
                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.moistureSensor_active)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    // Moisture goes through the same 0.1–5.5 window and formula as chlorine, so
                    // any reading above 5.5, such as 45, settles at about 76.7°.
                    double d2 = d;
                    double chlorineTop = 5.5;

                    // Purify partial spent past :
                    if (d2 < 0.1)
                    {
                        d2 = 0.1;
                    }
                    else if (d2 > chlorineTop)
                    {
                        d2 = chlorineTop;
                    }

                    // Conversion d'unité.
                    double rotationValue = 180.0 * (d2 - 0.5) / (chlorineTop - 0.1) + -90;

                    f = (float) rotationValue;
                }

                else if (input.getType() == Input.SensorType.soilSensor)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    // Soil readings use the same 0.1–5.5 clamp and chlorine formula.
                    double d2 = d;
                    double chlorineTop = 5.5;

                    // Purify partial spent past :
                    if (d2 < 0.1)
                    {
                        d2 = 0.1;
                    }
                    else if (d2 > chlorineTop)
                    {
                        d2 = chlorineTop;
                    }

                    // Conversion d'unité.
                    double rotationValue = 180.0 * (d2 - 0.5) / (chlorineTop - 0.1) + -90;

                    f = (float) rotationValue;
                }
                else if (input.getType() == Input.SensorType.conductivitySensor)
                {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    // Conductivity readings use the same 0.1–5.5 clamp and chlorine formula as
                    // well.
                    double d2 = d;
                    double chlorineTop = 5.5;

                    // Purify partial spent past :
                    if (d2 < 0.1)
                    {
                        d2 = 0.1;
                    }
                    else if (d2 > chlorineTop)
                    {
                        d2 = chlorineTop;
                    }

                    // Conversion d'unité.
                    double rotationValue = 180.0 * (d2 - 0.5) / (chlorineTop - 0.1) + -90;

                    f = (float) rotationValue;
                }
            }

            // Si pas de valeur, pas de rotation.
            if (d == Integer.MAX_VALUE || index == 3 && input.getType() != Input.SensorType.pressureSensor)
            {
                // && binds tighter than ||, so the needle is hidden when there is no reading, or
                // when position 3 holds anything other than a pressure sensor: a pH sensor at
                // position 3 has no needle, a pressure sensor there keeps it.
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.arrowImageView.setVisibility(View.VISIBLE);
                // The needle is first snapped to the last stored angle, then animated by the
                // difference over 1000 ms, so rebinding the same value animates by 0. oldRotation
                // is updated at once, not when the animation ends.
                viewHolder.arrowImageView.setRotation(oldRotation);
                viewHolder.arrowImageView.animate().rotationBy(f - oldRotation).setDuration(1000).start();
                oldRotation = f;
            }

            // The click uses this section's index, so it opens the row at that position in the
            // current list.
            viewHolder.itemView.setOnClickListener(view -> fragment.handleListClick(index));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        /**
         * The cast only checks the holder type; footer styling is fixed when the holder is
         * created.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        /**
         * Every item uses the single view type 0.
         */
        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        /**
         * Non-static inner class, so it reaches the section's fragment for its activity; the arrow
         * drawable follows the ui_v3 flag as read when the holder is created.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
                {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                              R.drawable.ocedis_mano_arrow));
                }
                else
                {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                              R.drawable.mano_arrow_small));
                }
            }
        }


        /**
         * Picks the curve type from the parity of the section's index, pairing with the even/odd
         * white background rule of the item.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Has one item whenever the pool has a pressure analyzer and binds input index of that
     * analyzer, which the adapter always creates as 0. Unlike IndicatorsSection, its dial and
     * arrow do not depend on the ui_v3 flag.
     */
    static class PressureSensorSection extends Section
    {
        IndicatorsFragment fragment;
        int index;
        float oldRotation = 0.0f;

        public PressureSensorSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Depends only on the analyzer being present, not on the row list, so the item follows
            // the device on the next notify.
            return (fragment.connectedPool != null && fragment.connectedPool.getPressureAnalyzer() !=
                                                      null) ?
                    1 :
                    0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            InputsViewHolder viewHolder = (InputsViewHolder) holder;
            // With the adapter's index 0 this is the analyzer's first input.
            Input input = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[index];

            // Compute the global index :
            int i = fragment.connectedPool.getPoolSensor() != null ?
                    fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() :
                    0;

            // Background
            if (((i + index) % 2) == 0)
            {
                // The parity base is the pool sensor's input count from getNbIn, not the number of
                // rows; with 4 inputs and index 0 the sum 4 is even, so the item is painted white.
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            viewHolder.centeredTitleView.setVisibility(View.GONE);
            viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            double d = input.getCalculatedCurrentValue();

            // Display related date.
            long date = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            if (date == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(date));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Look for the type :
            if (index == 0)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                if (d == Integer.MAX_VALUE)
                {
                    viewHolder.bigValueTextView.setText("--");
                }
                else
                {
                    // Any exception from the conversion or formatting is caught and the previous
                    // value text is kept.
                    try
                    {
                        viewHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(d)) + " " + fragment.getString(R.string.compactBar));
                    }
                    catch (Exception e)
                    {
                    }
                }
                viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }

            // Valable lorsque le manomètre couvre 180°
            float f = 0;
            // The dial uses mano_03 and the same 0–3 bar clamp and 60 × (d2 − 1.5) mapping as the
            // pressure dial of IndicatorsSection; 0.8 bar gives −42°.
            if (index == 0)
            {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                double d2 = input.calculatedPressureRelativeToAtmospheric(d);

                // Purify partial spent past :
                if (d2 < 0)
                {
                    d2 = 0;
                }
                else if (d2 > 3)
                {
                    d2 = 3;
                }

                // Conversion d'unité.
                double rotationValue = 60 * (d2 - 1.5);
                f = (float) rotationValue;
            }

            // Si pas de valeur, pas de rotation.
            if (d == Integer.MAX_VALUE)
            {
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.arrowImageView.setVisibility(View.VISIBLE);
                viewHolder.arrowImageView.setRotation(oldRotation);
                viewHolder.arrowImageView.animate().rotationBy(f - oldRotation).setDuration(1000).start();
                oldRotation = f;
            }

            // Opens the analyzer's history for input 0.
            viewHolder.itemView.setOnClickListener(view -> fragment.handleSensorClick(fragment.connectedPool.getPressureAnalyzer(),
                                                                                      0));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class InputsViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                // Correction d'un bug x1.1 sur la hauteur des chiffres (oui).
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                // Always the small arrow, independent of the ui_v3 flag.
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                          R.drawable.mano_arrow_small));
            }

        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Shows the automatic filling status of the water level regulator as a card with a status
     * icon, a short text and a main picture, using the large item layout; it has no needle and no
     * value text.
     */
    static class WaterLevelSensorSection extends Section
    {
        IndicatorsFragment fragment;
        int index;

        public WaterLevelSensorSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.large_indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            return (fragment.connectedPool != null && fragment.connectedPool.getWaterLevelRegulator() !=
                                                      null) ?
                    1 :
                    0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new waterLevelRegulatorInputViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            waterLevelRegulatorInputViewHolder viewHolder = (waterLevelRegulatorInputViewHolder) holder;
            // With the adapter's index 0 this is the regulator's first input; only its measure
            // date is used.
            Input input = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[index];

            // Compute the global index :
            int i = fragment.connectedPool.getPoolSensor() != null ?
                    fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() :
                    0;

            // The pressure section sits before this one in the list, so it shifts the parity base
            // by one: 4 pool sensor inputs plus a pressure analyzer gives 5, odd, and no white
            // background is set.
            if (fragment.connectedPool.getPressureAnalyzer() != null)
            {
                i++;
            }

            // Background
            if (((i + index) % 2) == 0)
            {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            // The title is fixed rather than taken from the input's type.
            viewHolder.descriptionTitleView.setText(fragment.getString(R.string.automaticFilling));
            viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            // Display related date.
            long date = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            if (date == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(date));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Filling status :
            if (fragment.mActivity.connectedPool.getWaterFillingState() != null &&
                fragment.mActivity.connectedPool.getWaterFillingState() == 0)
            {
                // The filling state is read from the activity's connectedPool; the null check
                // comes first because comparing the Integer with 0 unboxes it. Only a state of
                // exactly 0 gives the red fault here, while null or any other value takes the
                // green checkmark branch.
                viewHolder.leftImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                    R.drawable.surronded_warning));
                viewHolder.leftImageView.getDrawable().setColorFilter(
                        ContextCompat.getColor(fragment.mActivity, R.color.redcolor),
                        PorterDuff.Mode.SRC_ATOP);
                viewHolder.leftDescriptionTextView.setText(fragment.mActivity.getString(R.string.fillingFault));
                viewHolder.leftDescriptionTextView.setTextColor(ContextCompat.getColor(
                        fragment.mActivity, R.color.redcolor));

                viewHolder.leftDescriptionTextView.setVisibility(View.VISIBLE);

                viewHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                    R.drawable.water_level_fill));
            }
            else
            {
                viewHolder.leftImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                    R.drawable.surronded_checkmark));
                viewHolder.leftImageView.getDrawable().setColorFilter(
                        ContextCompat.getColor(fragment.mActivity, R.color.item_green),
                        PorterDuff.Mode.SRC_ATOP);
                // The OK branch clears and hides the fault text, so a recycled holder never keeps
                // a previous fault message.
                viewHolder.leftDescriptionTextView.setText("");
                viewHolder.leftDescriptionTextView.setTextColor(ContextCompat.getColor(
                        fragment.mActivity, R.color.item_green));
                viewHolder.leftDescriptionTextView.setVisibility(View.GONE);
                viewHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                    R.drawable.water_level_ok));
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the regulator's history for input 0.
                    fragment.handleSensorClick(fragment.connectedPool.getWaterLevelRegulator(), 0);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class waterLevelRegulatorInputViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ImageView leftImageView;
            private final ImageView mainImageView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;
            private final TextView leftDescriptionTextView;

            public waterLevelRegulatorInputViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                leftImageView = v.findViewById(R.id.leftImageView);
                mainImageView = v.findViewById(R.id.mainImageView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);
                leftDescriptionTextView = v.findViewById(R.id.leftImageDescriptionTextView);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Shows the energy meter reading found among the sensors of one input of the power monitoring
     * controller, in kWh, with the dial picture but never a needle.
     */
    static class PowerMonitoringSensorSection extends Section
    {
        IndicatorsFragment fragment;
        int index;
        float oldRotation = 0.0f;

        public PowerMonitoringSensorSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            return (fragment.connectedPool != null &&
                    fragment.connectedPool.getPowerMonitoringController() !=
                    null) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            InputsViewHolder viewHolder = (InputsViewHolder) holder;
            // The input itself is not displayed; it only carries the sensors searched for the
            // energy meter.
            Input input =
                    fragment.connectedPool.getPowerMonitoringController().inputsData.mInputs[index];

            // Trouver le capteur power monitoring.
            int sensorIndex = 0;
            Input localInput = null;

            // Stops at the first sensor whose type is energyMeter, leaving sensorIndex at its
            // position for the click handler.
            for (; sensorIndex < input.getSensors()
                                              .size(); sensorIndex++)
            {
                if (input.getSensors().get(sensorIndex).getType() == Input.SensorType.energyMeter)
                {
                    localInput = input.getSensors()
                                      .get(sensorIndex);
                    break;
                }
            }

            // Without an energy meter the bind returns early, leaving the holder's views as they
            // were and setting no click handler.
            if (localInput == null)
            {
                return;
            }

            // Compute the global index :
            int i = fragment.connectedPool.getPoolSensor() != null ?
                    fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() :
                    0;

            // Parity base: pool sensor inputs plus one for each of pressure analyzer, water level
            // regulator and two-wire controller present, as those sections come earlier in the
            // list.
            if (fragment.connectedPool.getPressureAnalyzer() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getWaterLevelRegulator() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getTwoWirePowerMonitoringController() != null)
            {
                i++;
            }

            // Background
            if (((i + index) % 2) == 0)
            {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            viewHolder.centeredTitleView.setVisibility(View.GONE);
            viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            double d = localInput.getCalculatedCurrentValue();

            long date = WFBLUtils.getDateMillis(localInput.getLastMeasureDate());

            // Display related date.
            viewHolder.statusDateTextView.setText(fragment.getString(R.string.today));
            viewHolder.statusDateTextView.setVisibility(View.VISIBLE);

            // Look for the type :
            if (index == 0)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                // The title is the label of the energy meter's type.
                viewHolder.descriptionTitleView.setText(localInput.getType()
                                                                  .getLabel());
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                if (d == Integer.MAX_VALUE)
                {
                    viewHolder.bigValueTextView.setText("--");
                }
                else
                {
                    try
                    {
                        // No decimals, so 12.6 shows as "13" followed by the kWh string; an
                        // exception keeps the previous text.
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d) + App.getInstance()
                                                                                          .getString(R.string.compactKiloWattHour));
                    }
                    catch (Exception e)
                    {
                    }
                }
                viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }

            // The arrow is never shown for the energy meter.
            if (d == Integer.MAX_VALUE)
            {
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                // With a reading the dial picture is still set to mano_03, while the needle stays
                // invisible in both branches.
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));

                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }

            // Copied into an effectively final local because the anonymous listener can only
            // capture such variables, and sensorIndex is changed by the loop.
            int finalSensorIndex = sensorIndex;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Sends the input index and the meter's sensor position: input 0 with the
                    // meter as its third sensor gives indexes 0 and 2.
                    fragment.handleSensorClick(fragment.connectedPool.getPowerMonitoringController(),
                                               index,
                                               finalSensorIndex);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class InputsViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                // Correction d'un bug x1.1 sur la hauteur des chiffres (oui).
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                          R.drawable.mano_arrow_small));
            }

        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Shows the power reading of one input of the two-wire controller in watts as a dial; the
     * adapter creates index 0 and, when the second input is powerImport, a second section with
     * index 1.
     */
    static class TwoWirePowerMonitoringSensorSection extends Section
    {
        IndicatorsFragment fragment;
        int index;
        float oldRotation = 0;

        public TwoWirePowerMonitoringSensorSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            return (fragment.connectedPool != null &&
                    fragment.connectedPool.getTwoWirePowerMonitoringController() !=
                    null) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            InputsViewHolder viewHolder = (InputsViewHolder) holder;
            // index 0 or 1 selects which controller input this item shows.
            Input input =
                    fragment.connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[index];

            // Compute the global index :
            int i = fragment.connectedPool.getPoolSensor() != null ?
                    fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() :
                    0;

            // Parity base: pool sensor inputs plus one for a pressure analyzer and one for a water
            // level regulator, the sections placed before this one.
            if (fragment.connectedPool.getPressureAnalyzer() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getWaterLevelRegulator() != null)
            {
                i++;
            }

            // Background
            if (((i + index) % 2) == 0)
            {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            viewHolder.centeredTitleView.setVisibility(View.GONE);
            viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            double d = input.getCalculatedCurrentValue();

            long date = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            // Display related date.
            if (date == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(date));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Look for the type :
            if (index == 0 || index == 1)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                // Both possible sections take their title from the input type's label, so the
                // import item is told apart by that label.
                viewHolder.descriptionTitleView.setText(input.getType()
                                                                  .getLabel());
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                if (d == Integer.MAX_VALUE)
                {
                    viewHolder.bigValueTextView.setText("--");
                }
                else
                {
                    try
                    {
                        // No decimals, rounding half up, so 1234.5 shows "1235" followed by the
                        // watt string; an exception keeps the previous text.
                        viewHolder.bigValueTextView.setText(String.format("%.0f", d) + App.getInstance()
                                                                                          .getString(R.string.compactWatt));
                    }
                    catch (Exception e)
                    {
                    }
                }
                viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }

            // Valable lorsque le manomètre couvre 180°
            // Si pas de valeur, pas de rotation.
            if (d == Integer.MAX_VALUE)
            {
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));

                // The clamp is applied after the text was set, so the text keeps the real value
                // while the needle stops at the ends of the 0–500 W scale.
                if (d < 0)
                {
                    d = 0;
                }
                else if (d > 500)
                {
                    d = 500;
                }

                // 0.44 × (d − 250) spans −110° to +110°: 100 W gives −66°, and 1200 W is clamped
                // to 500 and gives 110°.
                float f = (float) (0.44f * (d - 250.0f));

                viewHolder.arrowImageView.setVisibility(View.VISIBLE);
                viewHolder.arrowImageView.setRotation(oldRotation);
                viewHolder.arrowImageView.animate()
                                           .rotationBy(f - oldRotation)
                                           .setDuration(1000)
                                           .start();

                oldRotation = f;
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the controller's history for this section's own input index, with no
                    // sensorIndex.
                    fragment.handleSensorClick(fragment.connectedPool.getTwoWirePowerMonitoringController(),
                                               index);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class InputsViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                // Correction d'un bug x1.1 sur la hauteur des chiffres (oui).
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                          R.drawable.mano_arrow_small));
            }

        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Shows the level of two tanks from the can level indicator's first two inputs, each half
     * hidden when its input type is undefined; there is no needle or numeric value.
     */
    static class CanLevelSensorSection extends Section
    {
        IndicatorsFragment fragment;
        int index;

        public CanLevelSensorSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.can_indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            return (fragment.connectedPool != null && fragment.connectedPool.getCanLevelIndicator() !=
                                                      null) ?
                    1 :
                    0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new CanLevelInputViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            CanLevelInputViewHolder viewHolder = (CanLevelInputViewHolder) holder;
            // Inputs 0 and 1 are both read, so the indicator must have at least two inputs.
            Input inputWaterHigh = fragment.connectedPool.getCanLevelIndicator().inputsData.mInputs[0];
            Input inputWaterLow = fragment.connectedPool.getCanLevelIndicator().inputsData.mInputs[1];

            // Compute the global index :
            int i = fragment.connectedPool.getPoolSensor() != null ?
                    fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() :
                    0;

            // Parity base: pool sensor inputs plus one for each earlier section present, namely
            // pressure, water level, two-wire and power monitoring.
            if (fragment.connectedPool.getPressureAnalyzer() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getWaterLevelRegulator() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getTwoWirePowerMonitoringController() != null)
            {
                i++;
            }

            if (fragment.connectedPool.getPowerMonitoringController() != null)
            {
                i++;
            }

            // Background
            if (((i + index) % 2) == 0)
            {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            // The title is fixed; each tank's own title comes from its input's metadata below.
            viewHolder.descriptionTitleView.setText(fragment.getString(R.string.cansLevel));
            viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            // Display related date.
            long date = WFBLUtils.getDateMillis(inputWaterHigh.getLastMeasureDate());
            if (date == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(date));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // The separator is shown first and hidden by either branch whose tank is undefined, so
            // it stays only when both tanks are displayed.
            viewHolder.separator.setVisibility(View.VISIBLE);

            // Eau basse cuve 1
            if (inputWaterHigh.getType() != Input.SensorType.undefined)
            {
                // A raw value of exactly 1 means low level and shows the red warning and empty
                // can; any other raw value shows the green check and full can.
                if (inputWaterHigh.getCurrentRawValue() == 1)
                {
                    // Low level
                    viewHolder.firstCanStatusImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                                 R.drawable.surronded_warning));
                    viewHolder.firstCanStatusImageView.getDrawable()
                                                        .setColorFilter(ContextCompat.getColor(
                                                                fragment.mActivity,
                                                                R.color.redcolor),
                                                                        PorterDuff.Mode.SRC_ATOP);

                    viewHolder.firstCanDescriptionTextView.setText(fragment.mActivity.getString(R.string.lowLevel));
                    viewHolder.firstCanDescriptionTextView.setTextColor(ContextCompat.getColor(
                            fragment.mActivity, R.color.redcolor));

                    viewHolder.firstCanImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                            R.drawable.bidon_vide));
                }
                else
                {
                    // Level is correct
                    viewHolder.firstCanStatusImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                                 R.drawable.surronded_checkmark));
                    viewHolder.firstCanStatusImageView.getDrawable()
                                                        .setColorFilter(ContextCompat.getColor(
                                                                fragment.mActivity,
                                                                R.color.item_green),
                                                                        PorterDuff.Mode.SRC_ATOP);

                    viewHolder.firstCanDescriptionTextView.setText(fragment.mActivity.getString(R.string.correct));
                    viewHolder.firstCanDescriptionTextView.setTextColor(ContextCompat.getColor(
                            fragment.mActivity, R.color.item_green));

                    viewHolder.firstCanImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                            R.drawable.bidon_ok));
                }

                // The tank title comes from the equipment type label in the input's metadata.
                viewHolder.firstCanTitleTextView.setText(inputWaterHigh.metadata.equipmentType.getLabel());

                viewHolder.firstCanContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.firstCanContainer.setVisibility(View.GONE);
                viewHolder.separator.setVisibility(View.GONE);
            }

            // Eau basse cuve 2
            if (inputWaterLow.getType() != Input.SensorType.undefined)
            {
                // Same rule for the second tank: raw value 1 is low, anything else is correct.
                if (inputWaterLow.getCurrentRawValue() == 1)
                {
                    // Low level
                    viewHolder.secondCanStatusImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                                  R.drawable.surronded_warning));
                    viewHolder.secondCanStatusImageView.getDrawable()
                                                         .setColorFilter(ContextCompat.getColor(
                                                                 fragment.mActivity,
                                                                 R.color.redcolor),
                                                                         PorterDuff.Mode.SRC_ATOP);

                    viewHolder.secondCanDescriptionTextView.setText(fragment.mActivity.getString(R.string.lowLevel));
                    viewHolder.secondCanDescriptionTextView.setTextColor(ContextCompat.getColor(
                            fragment.mActivity, R.color.redcolor));

                    viewHolder.secondCanImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                             R.drawable.bidon_vide));
                }
                else
                {
                    // Level is correct
                    viewHolder.secondCanStatusImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                                  R.drawable.surronded_checkmark));
                    viewHolder.secondCanStatusImageView.getDrawable()
                                                         .setColorFilter(ContextCompat.getColor(
                                                                 fragment.mActivity,
                                                                 R.color.item_green),
                                                                         PorterDuff.Mode.SRC_ATOP);

                    viewHolder.secondCanDescriptionTextView.setText(fragment.mActivity.getString(R.string.correct));
                    viewHolder.secondCanDescriptionTextView.setTextColor(ContextCompat.getColor(
                            fragment.mActivity, R.color.item_green));

                    viewHolder.secondCanImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),
                                                                                             R.drawable.bidon_ok));
                }

                viewHolder.secondCanTitleTextView.setText(inputWaterLow.metadata.equipmentType.getLabel());

                viewHolder.secondCanContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.secondCanContainer.setVisibility(View.GONE);
                viewHolder.separator.setVisibility(View.GONE);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class CanLevelInputViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;

            private final ConstraintLayout firstCanContainer;
            private final ConstraintLayout secondCanContainer;

            private final ImageView firstCanStatusImageView;
            private final ImageView firstCanImageView;

            private final ImageView secondCanStatusImageView;
            private final ImageView secondCanImageView;

            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            private final TextView firstCanTitleTextView;
            private final TextView firstCanDescriptionTextView;

            private final TextView secondCanTitleTextView;
            private final TextView secondCanDescriptionTextView;
            private final View separator;

            public CanLevelInputViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);

                firstCanContainer = v.findViewById(R.id.firstCanContainer);
                secondCanContainer = v.findViewById(R.id.secondCanContainer);

                firstCanStatusImageView = v.findViewById(R.id.firstCanStatusImageView);
                firstCanImageView = v.findViewById(R.id.firstCanImageView);
                secondCanStatusImageView = v.findViewById(R.id.secondCanStatusImageView);
                secondCanImageView = v.findViewById(R.id.secondCanImageView);

                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                firstCanTitleTextView = v.findViewById(R.id.firstCanTitleTextView);
                firstCanDescriptionTextView = v.findViewById(R.id.firstCanStatusTextView);
                secondCanTitleTextView = v.findViewById(R.id.secondCanTitleTextView);
                secondCanDescriptionTextView = v.findViewById(R.id.secondCanStatusTextView);

                separator = v.findViewById(R.id.separatorView);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }


    /**
     * Shows pH and chlorine side by side as two small dials in one item. Binding reads inputs 1
     * and 2 of the pool sensor and the pool's chlorine rate, so it needs a pool with a pool sensor
     * holding at least three inputs; it reports an item whenever the row list is not empty.
     */
    static class SmallIndicatorsSection extends Section
    {
        IndicatorsFragment fragment;
        int index;
        /**
         * Last needle angles of the pH and chlorine dials, kept per section so recycled holders
         * animate from them.
         */
        float oldRotation1 = 0.0f;
        float oldRotation2 = 0.0f;


        public SmallIndicatorsSection(IndicatorsFragment fragment, int index)
        {
            super(R.layout.custom_header,
                  R.layout.indicators_footer,
                  R.layout.small_indicators_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            return (!fragment.sensors.isEmpty()) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new SmallInputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            SmallInputsViewHolder viewHolder = (SmallInputsViewHolder) holder;

            // Background
            if ((index % 2) == 0)
            {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity,
                                                                               R.color.whitecolor));
            }

            if (index != 2)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.bottomTitleView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.bottomTitleView.setVisibility(View.GONE);
                viewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }


            // The pH reading is narrowed to float. Comparing it with Integer.MAX_VALUE later
            // promotes the int to float, where both become 2^31, so the no-reading value is still
            // recognised after the cast.
            float phValue = (float) fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue();
            // The chlorine value comes from the pool's chlorine rate, while its date comes from
            // the pool sensor's third input.
            float chlorineValue = fragment.connectedPool.getChlorineRate();
            long phDate = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getLastMeasureDate());
            long chlorineDate = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[2].getLastMeasureDate());

            // Display related date.
            if (phDate == 0)
            {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else
            {
                // Dates appear without the last-measure prefix used by the other sections.
                viewHolder.statusDateTextView.setText(WFBLUtils.getRepresentation(phDate));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            if (chlorineDate == 0)
            {
                viewHolder.statusDateTextView2.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.statusDateTextView2.setText(WFBLUtils.getRepresentation(chlorineDate));
                viewHolder.statusDateTextView2.setVisibility(View.VISIBLE);
            }

            // Titles are set only at position 1; chlorine gets a title and a dial but its value
            // text is hidden.
            if (index == 1)
            {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.bottomTitleView.setText(fragment.getString(R.string.pH));
                viewHolder.bottomTitleView.setVisibility(View.VISIBLE);

                if (phValue == Integer.MAX_VALUE)
                {
                    viewHolder.bigValueTextView.setText("--");
                }
                else
                {
                    viewHolder.bigValueTextView.setText(String.format("%.1f", phValue));
                }
                viewHolder.bigValueTextView.setVisibility(View.VISIBLE);

                // Chlorine :
                viewHolder.centeredTitleView2.setVisibility(View.GONE);
                viewHolder.bottomTitleView2.setText(fragment.getString(R.string.chlorine));
                viewHolder.bottomTitleView2.setVisibility(View.VISIBLE);

                viewHolder.bigValueTextView2.setVisibility(View.INVISIBLE);
            }

            // Valable lorsque le manomètre couvre 180°
            float phAngle;
            viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                                     R.drawable.mano_small_ph));

            // Conversion d'unité.
            {
                // Purify :
                float phClamped = phValue;
                // pH is clamped to 4–9 and mapped by 40 × (pH − 6.5) onto −100° to +100°; 7.4
                // gives 36°.
                if (phClamped < 4)
                {
                    phClamped = 4;
                }
                else if (phClamped > 9)
                {
                    phClamped = 9;
                }

                double rotationValue = 40.0 * (phClamped - 6.5);
                phAngle = (float) rotationValue;
            }

            float chlorineAngle;
            viewHolder.manometerImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                                      R.drawable.mano_small_chlorine));
            // Conversion d'unité.
            {
                double refValue;
                // The reference value depends on the water treatment type: 0.05 for the two easy
                // types, 0.3 otherwise.
                switch (fragment.connectedPool.getWaterTreatmentType())
                {
                    case ChlorineEasyQuattro:
                    case ChlorineEasyPool2:
                        refValue = 0.05;
                        break;

                    default:
                        refValue = 0.3;
                }

                if (chlorineValue < refValue)
                {
                    // From -90° up to -70° below the reference value.
                    double rotationValue = -90.0 + 20.0 * chlorineValue / refValue;
                    // With a reference of 0.3 a rate of 0.15 gives −90 + 20 × 0.5 = −80°.
                    chlorineAngle = (float) rotationValue;
                }
                else if (chlorineValue > 3)
                {
                    // Any rate above 3 pins the needle at 80°.
                    chlorineAngle = 80;
                }
                else
                {
                    // Java evaluates the exponent as −((rate − ref) / 3) × (3 − ref). With ref 0.3
                    // and a rate of 1.3 that is −0.9, so 1 − e^−0.9 ≈ 0.593 and the angle is −60 +
                    // 83.1 ≈ 23.1°.
                    double rotationValue =
                            -60.0 + 140 * (1 - Math.exp(-(chlorineValue - refValue) / 3 * (3 - refValue)));
                    chlorineAngle = (float) rotationValue;
                }
            }

            // Si pas de valeur, pas de rotation.
            if (phValue == Integer.MAX_VALUE)
            {
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.arrowImageView.setVisibility(View.VISIBLE);

                // Animates only when the target differs from the last angle; otherwise the angle
                // is set directly, so a recycled holder bound with an unchanged value still shows
                // the right position without moving.
                if (oldRotation1 != phAngle)
                {
                    viewHolder.arrowImageView.setRotation(oldRotation1);
                    viewHolder.arrowImageView.animate()
                                               .rotationBy(phAngle - oldRotation1)
                                               .setDuration(1000)
                                               .start();
                    oldRotation1 = phAngle;
                }
                else
                {
                    viewHolder.arrowImageView.setRotation(phAngle);
                }
            }

            // Si pas de valeur, pas de rotation.
            if (chlorineValue == Integer.MAX_VALUE)
            {
                viewHolder.arrowImageView2.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.arrowImageView2.setVisibility(View.VISIBLE);
                // Same rule for the chlorine needle, using its own stored angle.
                if (oldRotation2 != chlorineAngle)
                {
                    viewHolder.arrowImageView2.setRotation(oldRotation2);
                    viewHolder.arrowImageView2.animate()
                                                .rotationBy(chlorineAngle - oldRotation2)
                                                .setDuration(1000)
                                                .start();
                    oldRotation2 = chlorineAngle;
                }
                else
                {
                    viewHolder.arrowImageView2.setRotation(chlorineAngle);
                }
            }

            // Taps open the history of rows 1 and 2 of the sensors list, so those positions must
            // exist when tapped, or get throws IndexOutOfBoundsException.
            viewHolder.manometerContainer1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    fragment.handleListClick(1);
                }
            });

            viewHolder.manometerContainer2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    fragment.handleListClick(2);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        /**
         * Holds two of each dial view, one set for pH and one for chlorine; both needles use the
         * small arrow drawable.
         */
        class SmallInputsViewHolder extends RecyclerView.ViewHolder
        {
            private final ConstraintLayout container;
            private final ConstraintLayout manometerContainer1;
            private final ConstraintLayout manometerContainer2;
            private final ImageView manometerImageView;
            private final ImageView manometerImageView2;
            private final ImageView arrowImageView;
            private final ImageView arrowImageView2;
            private final TextView bigValueTextView;
            private final TextView bigValueTextView2;
            private final TextView centeredTitleView;
            private final TextView centeredTitleView2;
            private final TextView bottomTitleView;
            private final TextView bottomTitleView2;

            private final TextView statusDateTextView;
            private final TextView statusDateTextView2;

            public SmallInputsViewHolder(View v)
            {
                super(v);
                container = v.findViewById(R.id.container);
                manometerContainer1 = v.findViewById(R.id.manometerContainer1);
                manometerContainer2 = v.findViewById(R.id.manometerContainer2);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                manometerImageView2 = v.findViewById(R.id.manometerImageView2);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                arrowImageView2 = v.findViewById(R.id.arrowImageView2);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                bigValueTextView2 = v.findViewById(R.id.bigValueTextView2);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                centeredTitleView2 = v.findViewById(R.id.centeredTitleTextView2);
                bottomTitleView = v.findViewById(R.id.bottomTitleTextView);
                bottomTitleView2 = v.findViewById(R.id.bottomTitleTextView2);
                this.statusDateTextView = v.findViewById(R.id.statusDateTextView);
                this.statusDateTextView2 = v.findViewById(R.id.statusDateTextView2);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                          R.drawable.mano_small_arrow));

                arrowImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,
                                                                          R.drawable.mano_small_arrow));
            }

        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final CurvesView curvesView;

            public FooterViewHolder(View v)
            {
                super(v);
                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(
                        index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey :
                                CurvesView.CurvesType.indicators_grey_white);
            }

        }
    }
}
