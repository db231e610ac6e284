/*
 * Builds the pool management screen from the devices of the connected pool, as a single shared
 * fragment. Two lists drive it: poolProgrammingItems holds the controllable rows and
 * poolSensorItems the sensor rows, and updateUI rebuilds both before it calls the update() of
 * whichever sectioned adapter the ui_v3 flag chose. Sections read these lists at bind time, while
 * update() only shows or hides sections and switches footers, so the lists must be current before
 * the adapter is notified. Status is read in batch on resume, on pull to refresh and on the 30000
 * ms timer, and edits are sent in batch from the send button. Taps set the shared device field and
 * open a screen with indices taken from the item lists; after an edit screen returns, mLaunched
 * makes onResume save and upload what changed.
 */
package fr.welmevio.connectedpool.fragments;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import fr.welmevio.connectedpool.activities.A2EVoltageRegulatorActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.PolytropicHeatPumpActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.SmartEnergyActivity;
import fr.welmevio.connectedpool.activities.SterilorEvoOutputActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorProgramActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.SterilorEvo;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.util.TypedValue;
import android.widget.TextView;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import androidx.annotation.ColorRes;
import fr.welmevio.connectedpool.activities.PolytropicMode;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import android.widget.LinearLayout;
import fr.welmevio.connectedpool.activities.LightActivity;
import com.airbnb.lottie.LottieAnimationView;

/**
 * Fragment whose programming list drives the merged pool section. Item positions in the section
 * are indices into poolProgrammingItems.
 *
 * Shows commands, indicator and sensor sections and a single OPilot row in one sectioned list.
 * Each section is found again by a string key, so the constructor and update() must build the same
 * keys.
 */
public class MergedPoolFragment extends WFBLFragment
{
    /**
     * The instance is made on the first call to getInstance, and every later call returns that
     * same object. Its item lists, mLaunched and hasBeenRead therefore last between uses until
     * clearInstance runs.
     */
    private static MergedPoolFragment instance = null;
    public static MergedPoolFragment getInstance()
    {
        // Lazy creation: nothing is built until the first caller asks for the fragment.
        if(instance == null)
        {instance = new MergedPoolFragment();}
        return instance;
    }

    /**
     * Only the static reference is dropped, and the old fragment is left as it is. The next
     * getInstance builds a new fragment with empty lists, mLaunched at its default 0
     * (LAUNCHED_NONE) and hasBeenRead false.
     */
    public static void clearInstance(){if(instance!=null){instance=null;}}

    /**
     * One sensor row. It holds the device that owns the input, the Input to display (a top-level
     * input or one of its bus sub-sensors), and the two indices that handleIndicatorClick sends to
     * SensorHistoryActivity as inputIndex and sensorIndex.
     */
    static class PoolSensorItem{

        /**
         * Position of the sub-sensor in the parent input's getSensors() list, or Integer.MAX_VALUE
         * when the row is a plain input with no sub-sensor.
         */
        int sensorIndex;
        /**
         * Slot in device.inputsData.mInputs. For a sub-sensor this is the slot of the parent
         * input.
         */
        int inputIndex;
        /**
         * The Input bound on the card. For a bus row this is the sub-sensor object, so its type
         * and value are the sub-sensor's own.
         */
        Input input;
        /**
         * Device whose data the row shows. ConnectedGardenIndicatorsSection skips binding when
         * this is null.
         */
        Product device;

        /**
         * Constructor for a bus sub-sensor row. index is the parent input slot and index2 the
         * sub-sensor position, e.g. (1, 0) for the first sensor on input 1.
         */
        public PoolSensorItem(Product device, Input in, int index,int index2){
            this.device=device;
            input=in;
            inputIndex=index;
            sensorIndex=index2;
        }

        //used when the input has no sub-sensor
        public PoolSensorItem(Product device, Input in, int index){
            this.device=device;
            input=in;
            inputIndex=index;
            // Integer.MAX_VALUE is sent unchanged as the sensorIndex extra for rows that have no
            // sub-sensor.
            sensorIndex=Integer.MAX_VALUE;
        }

}

    /**
     * Pull-to-refresh container. Its spinner is stopped by showBusy(false) and by requestStatus
     * when no batch read is issued.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Clock picture of the placeholder holder. onActivityCreated sets it to a tinted, mutable copy
     * of the clock drawable.
     */
    protected ImageView holderPicto;

    private ConstraintLayout parentLayout;
    private RecyclerView recyclerView;
    /**
     * Either MergedRecyclerViewAdapter or ConnectedGardenMergedRecyclerViewAdapter, chosen once in
     * onActivityCreated. It stays null before then. updateUI tests the runtime type to call the
     * matching update().
     */
    private SectionedRecyclerViewAdapter recyclerViewAdapter;
    private View appBarBackground;
    /**
     * Local send button. It is hidden when the host is GardenMainActivity, which uses its own fab
     * instead. updateSendButton decides its visibility and enabled state.
     */
    private FloatingActionButton mSendButton;
    /**
     * Placeholder container, public so other code can reach it. This fragment only looks it up.
     */
    public RelativeLayout holder;

    /**
     * Devices read with batchDevicesStatus and written with batchDevicesWrite. The list is filled
     * only in onActivityCreated. While it is empty, onResume skips every status read and
     * configRequest only re-renders.
     */
    private ArrayList<Product> controlDevices = new ArrayList<>();

    /**
     * Set on the first BATCH_DEVICES_UPDATED. From then on onResume calls onClickRefresh directly
     * instead of initialChoice.
     */
    private boolean hasBeenRead=false;

    /**
     * mLaunched is set to 3, the value of LAUNCHED_PROGRAM, before an edit screen opens. The next
     * onResume then sees a value other than LAUNCHED_NONE, resets it, and runs checkDifferences
     * once.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;
    private int mLaunched;

    /**
     * Rows of the programming sections in display order. PoolProgrammingSection and
     * ConnectedGardenPoolProgrammingSection use the row position directly as an index into this
     * list, and handlePoolProgramClick receives that same position.
     */
    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();
    /**
     * Rows of ConnectedGardenIndicatorsSection, and the table handleIndicatorClick(Product, int)
     * reads its indices from. It is rebuilt on every updateUI.
     */
    private ArrayList<PoolSensorItem> poolSensorItems = new ArrayList<>();


    /**
     * Kind of a programming row. It selects the bind branch in both programming sections and the
     * screen that handlePoolProgramClick opens.
     */
    public enum PoolProgrammingItemType {POOLCOMMAND, POOLTECH, WATERLEVELREGULATOR, SWEELERROBOT, POOLEXTENDER, LOWI, A2EVOLTAGEREGULTOR, STERILORXP, AEROXP, POLYTROPICHEATPUMP, STERILOR_EVO, OPILOT}

    /**
     * One programming row. The meaning of index depends on type: program slot for POOLCOMMAND,
     * position in outputsWithIpxDataSetted() for POOLTECH and STERILOR_EVO, lighting line for
     * POOLEXTENDER and OPILOT, and 0 for the single-row devices.
     */
    static class PoolProgrammingItem{

        int index;
        PoolProgrammingItemType type;
        /**
         * Device acted on by the row. handlePoolProgramClick copies it into the shared device
         * field before it opens a screen.
         */
        Product device;

        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index){

            this.index=index;
            this.type=type;
            this.device=device;

        }

}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.connected_garden_pool_fragment, container, false);

        // Only views are looked up here. Adapters, listeners and drawables need mActivity and are
        // set up in onActivityCreated.
        parentLayout = v.findViewById(R.id.parentLayout);

        recyclerView=v.findViewById(R.id.recyclerView);
        swipeLayout=v.findViewById(R.id.swipe_container);
        holder=v.findViewById(R.id.holder);  holderPicto=v.findViewById(R.id.holder_imageView);
        appBarBackground = v.findViewById(R.id.appBarBackground);

        // The FAB is configured later in onActivityCreated, according to the kind of host
        // activity.
        mSendButton=v.findViewById(R.id.FAB);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //adjust beack size to make room when no title
        if(mActivity instanceof GardenMainActivity || mActivity instanceof DemoFragmentActivity){appBarBackground.setVisibility(View.GONE);}
        else
        {ViewGroup.LayoutParams backparams = appBarBackground.getLayoutParams(); backparams.height+=Utilitaires.getStatusBarHeight(mActivity); appBarBackground.setLayoutParams(backparams); appBarBackground.setVisibility(View.VISIBLE);}

        // Without ui_v3 the list-style adapter is used. With ui_v3 the card-style adapter is used
        // and the app bar background colour is set to 0, a fully transparent colour int.
        if(!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)){
            recyclerViewAdapter= new MergedRecyclerViewAdapter(this);
        }else{
            appBarBackground.setBackgroundColor(0);
            recyclerViewAdapter = new ConnectedGardenMergedRecyclerViewAdapter(this);
        }

        // MergedRecyclerViewAdapter adds its device sections only in its constructor, from the
        // devices present at this moment. Its update() later changes visibility and footers only,
        // so which sensor sections exist is fixed here.
        recyclerView.setAdapter(recyclerViewAdapter);
        // The column count comes from Utilitaires.calculateNoOfColumns. canScrollHorizontally
        // returns false, so the grid only scrolls vertically.
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity))
        {
            @Override
            public boolean canScrollHorizontally()
            {
                return false;
            }
        };

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // O'Pilot sections and view types 0 and 1 take the full row, other items one span
            @Override
            public int getSpanSize(int position) {
                // Example with 3 columns: items of view type 0 or 1 take all 3 spans and any other
                // item takes 1, so three such items share one row.
                int viewType = recyclerViewAdapter.getSectionItemViewType(position);

                int spansCount;
                // The OPilotSection test comes before the view-type switch, so its row fills the
                // whole width whatever view type the adapter reports for it.
                if(recyclerViewAdapter.getSectionForPosition(position) instanceof OPilotSection){
                    spansCount = layoutManager.getSpanCount();
                }else {
                    switch (viewType) {
                        case 0:
                        case 1:
                            spansCount = layoutManager.getSpanCount();
                            break;

                        default:
                            spansCount = 1;
                            break;
                    }
                }
                return spansCount;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // The blue gradient background is set only with ui_v3, the same flag that chose the card
        // adapter above.
        if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3)){
            parentLayout.setBackgroundResource(R.drawable.background_gradient_blue);
        }

        //monitoring devices
        if(connectedPool != null) {
            // controlDevices is filled only here. If connectedPool is null at this point the list
            // stays empty for the life of the fragment, and the status paths in onResume never
            // run.
            controlDevices=mActivity.connectedPool.getControlDevices();

            ArrayList<Product> devices = mActivity.connectedPool.getProducts();
            // Each LoRa child takes the gateway's serial number as its parent, plus the gateway's
            // network and web-service flags, and is marked online when the gateway is. A Bluetooth
            // device with a bound BluetoothDevice is marked online as well. Nothing in this loop
            // marks a device offline.
            for(Product device:devices) {
                if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {

                    device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                    if(mActivity.connectedPool.getGateway().communicationData.isOnline()){device.communicationData.setOnline();}
                }
                if(device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice()!=null){device.communicationData.setOnline();}

            }
        }

        // The demo host disables pull-to-refresh. The listener below is still installed but cannot
        // fire.
        if(mActivity instanceof DemoFragmentActivity){swipeLayout.setEnabled(false);}
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe goes through onClickRefresh, which returns early when the fragment is
                // not resumed.
                onClickRefresh(null);

            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary,R.color.primary_dark);

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable btnDrawable=ContextCompat.getDrawable(mActivity,R.drawable.passing_time_clock);
        btnDrawable.mutate();
        btnDrawable.setColorFilter(-657674,PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(btnDrawable);

        // White send icon on a mutable copy. It goes to the local button or to the activity fab
        // depending on the host.
        Drawable btnDrawable2=ContextCompat.getDrawable(mActivity,R.drawable.ic_send_white_48dp);
        btnDrawable2.mutate();
        btnDrawable2.setColorFilter(ContextCompat.getColor(mActivity,R.color.whitecolor),PorterDuff.Mode.SRC_ATOP);
        // Outside GardenMainActivity the local button sends through onClickTransmit. Inside it,
        // the local button is hidden and only the fab's icon is set here; this fragment sets no
        // click listener on the fab.
        if(!(mActivity instanceof GardenMainActivity)){
            mSendButton.setImageDrawable(btnDrawable2);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {onClickTransmit();}
            });
        }
        else{
            mSendButton.setVisibility(View.GONE);
            ((GardenMainActivity) mActivity).fab.setImageDrawable(btnDrawable2);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // ensureBleIsAvailable runs before the first render and before any status request of this
        // resume.
        ensureBleIsAvailable();

        // The first updateUI shows the data already held right away. It also rebuilds
        // poolProgrammingItems, which the module search below reads.
        updateUI();
        if(!controlDevices.isEmpty()) {
            // This is the return from an edit screen. mLaunched is reset so the branch runs once,
            // checkDifferences saves and uploads the edits, and polling restarts after 30000 ms
            // with no immediate read.
            if (mLaunched != LAUNCHED_NONE) {
                mLaunched = LAUNCHED_NONE;
                checkDifferences();
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                updateUI();
            } else {if (hasBeenRead) {
                // Later resumes refresh at once. Before the first successful read, initialChoice
                // is used, which also shows the busy state.
                onClickRefresh(null);} else {initialChoice();}
            }
        }


//check if new pool module is in need
        Product module = null;
        // Takes the first POOLTECH or STERILOR_EVO row in list order. Only that one module is
        // fetched from the server on resume.
        for (PoolProgrammingItem item : poolProgrammingItems) {
            if (item.type == PoolProgrammingItemType.POOLTECH || item.type == PoolProgrammingItemType.STERILOR_EVO) {
                module = item.device;
                break;
            }
        }

        // Demo modules are skipped. getModule gets a success and a failure callback. Both clear
        // the busy state; success re-renders, and failure shows the no-internet popup.
        if(module != null && !module.isDemo()){
            showBusy(true);
            NetworkingModule.INSTANCE.getModule(module, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                }
            }, false);
        }

        // This render runs at once, before getModule answers. The success callback renders again
        // when the answer arrives.
        updateUI();

    }

    /**
     * With no control devices it only renders. Otherwise it cancels the pending poll, closes any
     * BLE connection and drops queued "devicesRequests" before it shows busy and requests status.
     * This is the same reset onClickRefresh does, plus the busy indicator.
     */
    protected void initialChoice(){
        if(controlDevices.isEmpty()){updateUI();}
        else{
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            showBusy(true);
            requestStatus();
        }
    }

    //pool programming

    public void setupPoolProgrammingItems(){
        // Cleared and rebuilt in a fixed order: controller programs, module outputs, robot, water
        // level regulator, auxiliary lines, A2E regulator, two-wire supply, heat pump. The
        // position in this order is the row position in the programming section and the p of
        // handlePoolProgramClick, so changing the order changes what each row and tap refer to.
        poolProgrammingItems.clear();

        // With no pool the list stays empty, and both adapters then hide the programming section.
        if(connectedPool != null) {

            Product mPoolController=connectedPool.getPoolController();
            if(mPoolController!=null){

                // One POOLCOMMAND row per program slot that is not reset, keeping the slot number.
                // With only slots 0 and 2 in use, the rows at positions 0 and 1 carry indices 0
                // and 2.
                for(int i=0; i < mPoolController.poolProgramming.mPrograms.length; i++){
                    PoolProgramming.PoolProgram mProgram=mPoolController.poolProgramming.mPrograms[i];
                    if(!mProgram.isReset())
                    {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.POOLCOMMAND,mPoolController,i);
                    poolProgrammingItems.add(item);}
                }

                // Modules are found through the controller's IPX module serial numbers and
                // DataManager. Serials DataManager does not know, and IPX types other than the two
                // treatment kinds, add nothing.
                if(mPoolController.ipxData!=null) {
                    for (int i = 0; i < mPoolController.ipxData.getIpxModules().size(); i++) {
                        Product device = DataManager.getInstance().getDevice(mPoolController.ipxData.getIpxModules().get(i));
                        if (device != null && (device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH || device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_STERILOR_EVO)){
                            JSONObject moduleRaw=device.ipxData.getIpxDataJson();
                            // A module adds rows only once its JSON holds configurationCode. It
                            // then adds one row per output with IPX data, numbered by position in
                            // outputsWithIpxDataSetted(); three such outputs give indices 0, 1 and
                            // 2.
                            if(moduleRaw!=null && moduleRaw.has("configurationCode")){
                                for (int  j=0; j < device.outputsWithIpxDataSetted().size(); j++) {
                                    PoolProgrammingItem item = new PoolProgrammingItem(device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH ? PoolProgrammingItemType.POOLTECH : PoolProgrammingItemType.STERILOR_EVO, device,j);
                                    poolProgrammingItems.add(item);
                                }
                            }
                        }
                    }
                }
            }

            // The robot, water level regulator, A2E regulator, two-wire supply and heat pump each
            // add at most one row, with index 0.
            if(connectedPool.getSweelerRobotController()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.SWEELERROBOT,connectedPool.getSweelerRobotController(),0);
            poolProgrammingItems.add(item);}

            if(connectedPool.getWaterLevelRegulator()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.WATERLEVELREGULATOR,connectedPool.getWaterLevelRegulator(),0);
            poolProgrammingItems.add(item);}

            // A pool extender takes precedence, so the O'Pilot lines are skipped whenever one
            // exists. Only lines whose poolAuxiliaryType is not undefined become rows, and each
            // keeps its line number as index.
            if(connectedPool.getPoolExtender() != null) {
                for(int i=0; i<connectedPool.getPoolExtender().lightingData.mLines.length; i++) {
                    if (connectedPool.getPoolExtender().lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.POOLEXTENDER, connectedPool.getPoolExtender(), i);
                        poolProgrammingItems.add(item);
                    }
                }
            }else if(connectedPool.getOPilot() != null) {
                for(int i=0; i<connectedPool.getOPilot().lightingData.mLines.length; i++) {
                    if (connectedPool.getOPilot().lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.OPILOT, connectedPool.getOPilot(), i);
                        poolProgrammingItems.add(item);
                    }
                }
            }

            if(connectedPool.getA2eVoltageRegulator()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.A2EVOLTAGEREGULTOR,connectedPool.getA2eVoltageRegulator(),0);
            poolProgrammingItems.add(item);}

            // The LOWI row comes from the two-wire power monitoring controller, not from
            // getPowerMonitoringController.
            if(connectedPool.getTwoWirePowerMonitoringController()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.LOWI,connectedPool.getTwoWirePowerMonitoringController(),0);
            poolProgrammingItems.add(item);}

            if(connectedPool.getPolytropicHeatPumpController()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.POLYTROPICHEATPUMP,connectedPool.getPolytropicHeatPumpController(),0);
            poolProgrammingItems.add(item);}

        }

    }

    //pool sensors
    public void setupPoolSensorItems(){

        // Rebuilt on every call, in this order: pool sensor (or else a treatment controller),
        // mEmecBoard, pool controller, pressure analyzer, water level regulator, two-wire supply,
        // energy meters, then CAN level inputs. ConnectedGardenIndicatorsSection shows the cards
        // in exactly this order.
        poolSensorItems.clear();
        if(connectedPool!=null){

            Product mPoolSensor=connectedPool.getPoolSensor();
            Product mEmecBoard=connectedPool.getEmecBoard();
            Product mPoolTreatment=connectedPool.getPoolTechnologiesTreatmentController();
            Product mSterilorTreatment=connectedPool.getSterilorEvoTreatmentController();
            Product mPoolController=connectedPool.getPoolController();
            Product mPressureAnalyzer=connectedPool.getPressureAnalyzer();
            Product mWaterLeveltRegulator=connectedPool.getWaterLevelRegulator();
            Product mPowerMonitoringController = connectedPool.getPowerMonitoringController();
            Product mPoolSystemPowerSupplyController=connectedPool.getTwoWirePowerMonitoringController();
            Product canController=connectedPool.getCanLevelIndicator();

            // Only the first getSettedSensorsCount() slots are read; a count of 3 reads mInputs[0]
            // to mInputs[2]. With bus-connected sensors each sub-sensor that is not reset becomes
            // a row with both indices. Otherwise each input becomes one row.
            if(mPoolSensor!=null)
            {for(int i=0; i<mPoolSensor.inputsData.getSettedSensorsCount(); i++){

                if(mPoolSensor.usesBusConnectedSensor()){
                    Input mInput=mPoolSensor.inputsData.mInputs[i];
                    for(int j=0; j< mInput.getSensors().size(); j++)
                    {if(!mInput.getSensors().get(j).isReset())
                    {poolSensorItems.add(new PoolSensorItem(mPoolSensor,mInput.getSensors().get(j),i,j));}}}
                else{poolSensorItems.add(new PoolSensorItem(mPoolSensor, mPoolSensor.inputsData.mInputs[i],i));}
            }}
            else{
                // Without a pool sensor, a treatment controller supplies these rows instead.
                // getPoolTechnologiesTreatmentController is checked first, and the sterilor
                // controller only when it is null.
                if(mPoolTreatment!=null){
                    for(int i=0; i<mPoolTreatment.inputsData.getSettedSensorsCount(); i++){
                        poolSensorItems.add(new PoolSensorItem(mPoolTreatment, mPoolTreatment.inputsData.mInputs[i],i));
                    }}else if(mSterilorTreatment!=null){
                        for(int i=0; i<mSterilorTreatment.inputsData.getSettedSensorsCount(); i++){
                            poolSensorItems.add(new PoolSensorItem(mSterilorTreatment, mSterilorTreatment.inputsData.mInputs[i],i));
                        }
                    }}

            // mEmecBoard follows the same bus or plain-input rules as the pool sensor, and its
            // rows are added after the pool sensor's.
            if(mEmecBoard!=null){for(int i=0; i<mEmecBoard.inputsData.getSettedSensorsCount(); i++)
            {if(mEmecBoard.usesBusConnectedSensor()){
                Input mInput=mEmecBoard.inputsData.mInputs[i];
                for(int j=0; j< mInput.getSensors().size(); j++)
                {if(!mInput.getSensors().get(j).isReset())
                {poolSensorItems.add(new PoolSensorItem(mEmecBoard,mInput.getSensors().get(j),i,j));}}}
            else{poolSensorItems.add(new PoolSensorItem(mEmecBoard, mEmecBoard.inputsData.mInputs[i],i));}
            }
            }

            // thermometers of the pool controller are skipped when both a pool sensor and an EMEC board are present
            if(mPoolController!=null){
                // Example: a pool sensor and no mEmecBoard makes the condition true, so every
                // counted controller input, thermometers included, becomes a row.
                if(mPoolSensor==null || mEmecBoard==null){for(int i=0; i<mPoolController.inputsData.getSettedSensorsCount(); i++){
                    poolSensorItems.add(new PoolSensorItem(mPoolController, mPoolController.inputsData.mInputs[i],i));
                }}else{for(int i=0; i<mPoolController.inputsData.getSettedSensorsCount(); i++){
                    // The three thermometer kinds are filtered by input type, not by slot
                    // position.
                    if(!Arrays.asList(new Input.SensorType[]{Input.SensorType.thermometer_PT100_external, Input.SensorType.thermometer_analog, Input.SensorType.thermometer_PT100}).contains(mPoolController.inputsData.mInputs[i].getType()))
                    {poolSensorItems.add(new PoolSensorItem(mPoolController, mPoolController.inputsData.mInputs[i],i));}}}
            }

            // The pressure analyzer, water level regulator and two-wire supply each add only
            // mInputs[0] with index 0. Any other inputs on these devices get no row.
            if(mPressureAnalyzer!=null){poolSensorItems.add(new PoolSensorItem(mPressureAnalyzer, mPressureAnalyzer.inputsData.mInputs[0], 0));}

            if(mWaterLeveltRegulator!=null){poolSensorItems.add(new PoolSensorItem(mWaterLeveltRegulator, mWaterLeveltRegulator.inputsData.mInputs[0], 0));}

            if(mPoolSystemPowerSupplyController!=null) {
                poolSensorItems.add(new PoolSensorItem(mPoolSystemPowerSupplyController, mPoolSystemPowerSupplyController.inputsData.mInputs[0], 0));
            }

            if(mPowerMonitoringController!=null) {
                // Only the sub-sensors of modbusRTU1 inputs are scanned. Of those, only
                // energyMeter and energyMeterExport types become rows, with input and sub-sensor
                // indices.
                for(int i=0; i<mPowerMonitoringController.inputsData.mInputs.length; i++){
                    if(mPowerMonitoringController.inputsData.mInputs[i].getType() == Input.SensorType.modbusRTU1){
                        for(int j=0; j<mPowerMonitoringController.inputsData.mInputs[i].getSensors().size(); j++){
                            if(mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j).getType() == Input.SensorType.energyMeter){
                                poolSensorItems.add(new PoolSensorItem(mPowerMonitoringController, mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j), i, j));
                            }
                            if(mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j).getType() == Input.SensorType.energyMeterExport){
                                poolSensorItems.add(new PoolSensorItem(mPowerMonitoringController, mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j), i, j));
                            }
                        }
                    }
                }

            }

            // The whole mInputs array is scanned here rather than a set-sensor count. Every input
            // that is not reset becomes a row.
            if(canController!=null) {
                for (int i = 0; i < canController.inputsData.mInputs.length; i++) {
                    if (!canController.inputsData.mInputs[i].isReset()) {
                        poolSensorItems.add(new PoolSensorItem(canController, canController.inputsData.mInputs[i], i));
                    }
                }
            }

        }

    }

    /**
     * Ignored while not resumed. The scheduled poll is cancelled, any BLE connection closed and
     * queued "devicesRequests" dropped before a new batch read. Unlike initialChoice, it does not
     * call showBusy(true).
     */
    public void onClickRefresh(View view){
        if (!isResumed) {return;}
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");
        requestStatus();
    }

    @Override
    protected void fonctionRunnableStatusDetect(){requestStatus();}

    /**
     * Sends pending edits. Busy is shown, then one batch write covers the control devices that are
     * not relay products and have a saved copy in DataManager, identified by serial number. With
     * no pool or no control devices it only clears busy and renders.
     */
    protected void configRequest()
    {
        showBusy(true);

        if(connectedPool!=null)
        {JSONObject mBatchRequestJson= new JSONObject();
            if(!controlDevices.isEmpty()){
                try{JSONArray serialNumbers = new JSONArray();
                    for(Product controlDevice:controlDevices)
                    {if(!controlDevice.isRelayProduct() && DataManager.getInstance().getLastDevice(controlDevice)!=null) {
                        // LoRa children take the gateway's web-service flag and come online with
                        // the gateway. Every other device has its web-service flag cleared before
                        // the write.
                        if(connectedPool.getGateway() != null && controlDevice.isLoRaChild()) {
                            controlDevice.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if(connectedPool.getGateway().communicationData.isOnline()){controlDevice.communicationData.setOnline();}
                        }else{controlDevice.communicationData.setByWebSrv(false);}

                        // A Bluetooth route with a bound BluetoothDevice also marks the device
                        // online before it is listed.
                        if(controlDevice.communicationData.isByBluetooth() && controlDevice.communicationData.getBluetoothDevice()!=null){controlDevice.communicationData.setOnline();}

                        serialNumbers.put(controlDevice.manufacturerData.getSN());}
                    }
                    mBatchRequestJson.put("serialNumbers", serialNumbers);
                }
                catch (JSONException ignore){}
                // The write is issued even when no device qualified; serialNumbers is then an
                // empty array. onProductEvent is where the busy state ends for the batch events.
                connectedPool.batchDevicesWrite(mBatchRequestJson);}
            else{
                showBusy(false);
                updateUI();}
        }else{   showBusy(false);
            updateUI();}

    }

    /**
     * Reads every control device in one batch by serial number, after the same route-flag update
     * as configRequest but with no backup filter. Without a pool or control devices it stops the
     * spinner and falls back to updateData.
     */
    protected void requestStatus()
    {
        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject params = new JSONObject();
                try {
                    // add serial numbers of controlDevices
                    JSONArray serialNumbers = new JSONArray();
                    for (Product device : controlDevices) {
                        // A LoRa child uses the gateway's web-service flag and comes online with
                        // it. The flag is cleared for every other device.
                        if (connectedPool.getGateway() != null && device.isLoRaChild()) {
                            device.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if (connectedPool.getGateway().communicationData.isOnline()) {
                                device.communicationData.setOnline();
                            }
                        } else {
                            device.communicationData.setByWebSrv(false);
                        }
                        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                            device.communicationData.setOnline();
                        }
                        serialNumbers.put(device.manufacturerData.getSN());
                    }
                    params.put("serialNumbers", serialNumbers);
                } catch (JSONException ignored) {
                }
                connectedPool.batchDevicesStatus(params);
            }
            else
            {
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateData();
            }
        }
        else
        {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateData();
        }
    }

    /**
     * Fetches the pool status through NetworkingPool. Success and failure run the same code,
     * clearing busy and re-rendering, so a failed fetch just shows the previous data without a
     * message.
     */
    private void updateData()
    {
        if(connectedPool!=null)
        {
            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                    new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    }
            );
        }
        else
        {
            showBusy(false);
            updateUI();
        }
    }

    /**
     * Only the enabled state changes. A disabled send button stays visible.
     */
    @Override
    public void enableView(View view, boolean enable) {
        view.setEnabled(enable);
    }

    /**
     * Maps a list-style indicator index to a device. A pool sensor takes the index as is. With a
     * pool controller, index 0 is its own input and index n is input n-1 of the first IPX module,
     * so index 2 opens the module with 1. Nothing opens when the module is unknown.
     */
    public void handleIndicatorClick(int p) {
        if (connectedPool.getPoolSensor() != null) {
            handleIndicatorClick(connectedPool.getPoolSensor(), p);
        }
        else if (connectedPool.getPoolController() != null) {
            if (p == 0) {
                handleIndicatorClick(connectedPool.getPoolController(), p);
            } else {
                String productSN = connectedPool.getPoolController().ipxData.getIpxModules().get(0);
                Product productController = DataManager.getInstance().getDevice(productSN);
                if (productController != null) {
                    handleIndicatorClick(productController, p - 1);
                }
            }
        }
    }

    public void handleIndicatorClick(Product productController, int p) {

        // CAN level indicators open nothing. For other devices the shared device field is set
        // first, and the extras come from poolSensorItems at position p, so p must be a valid
        // position in that list.
        if (productController.isCanLevelIndicator())
            return;

        device = productController;

        Intent i = new Intent(mActivity, SensorHistoryActivity.class);
        // sensorIndex is Integer.MAX_VALUE for rows that have no sub-sensor.
        i.putExtra("inputIndex", poolSensorItems.get(p).inputIndex);
        i.putExtra("sensorIndex", poolSensorItems.get(p).sensorIndex);
        startActivity(i);
        // Each screen opened from this fragment uses the same slide animation pair, applied right
        // after startActivity.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * p is the row position in poolProgrammingItems. The row's device goes into the shared device
     * field before dispatch, and OPilotSection reads that field later. Branches that set mLaunched
     * to 3 make onResume run checkDifferences on return.
     */
    private void handlePoolProgramClick(int p) {
        PoolProgrammingItem item = poolProgrammingItems.get(p);
        device = item.device;
        switch (item.type) {
            case STERILOR_EVO: {
                JSONObject ipxData = poolProgrammingItems.get(p).device.ipxData.getIpxDataJson();
                if (ipxData != null && ipxData.has("configurationCode")) {

                    // When the module has its own poolProgramming, its count of set programs is
                    // subtracted from p before p is used as a row position. For example, p = 5
                    // with 2 set programs passes 3. item.index selects the output.
                    if (device.poolProgramming != null)
                        launchSterilorEvoOutputManagement(p - device.poolProgramming.numberOfSettedPrograms(), item.index);
                    else
                        launchSterilorEvoOutputManagement(p, item.index);
                }
                break;
            }

            // POOLTECH rows follow the same rules as STERILOR_EVO, with the PoolTech output
            // screen.
            case POOLTECH: {
                JSONObject ipxData = poolProgrammingItems.get(p).device.ipxData.getIpxDataJson();
                if (ipxData != null && ipxData.has("configurationCode")) {

                    if (device.poolProgramming != null)
                        launchPoolTechOutputManagement(p - device.poolProgramming.numberOfSettedPrograms(), item.index);
                    else
                        launchPoolTechOutputManagement(p, item.index);
                }
                break;
            }

            case POOLCOMMAND: {
                // 3 equals LAUNCHED_PROGRAM. programIndex is the program slot kept in the row, not
                // the row position.
                mLaunched = 3;
                Intent i = new Intent(mActivity, PoolProgramActivity.class);
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case SWEELERROBOT: {
                // The robot screen opens without setting mLaunched, so returning from it does not
                // run checkDifferences.
                startActivity(new Intent(mActivity, SweelerRobotActivity.class));
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case WATERLEVELREGULATOR: {
                // The water level regulator has a single program, sent as index 0.
                mLaunched = 3;
                Intent i = new Intent(mActivity, WaterLevelRegulatorProgramActivity.class);
                i.putExtra("programIndex", 0);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case OPILOT:
            case POOLEXTENDER: {
                // Both auxiliary kinds open the lighting program screen, with the line number as
                // programIndex.
                mLaunched = 3;
                Intent i = new Intent(mActivity, LightingProgramActivity.class);
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case A2EVOLTAGEREGULTOR: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, A2EVoltageRegulatorActivity.class);
                // The regulator is named by the serial number from connectedPool rather than by
                // the row's device; outputIndex is fixed at 0.
                i.putExtra("voltageRegulatorSerialNumber", connectedPool.getA2eVoltageRegulator().manufacturerData.getSN());
                i.putExtra("outputIndex", 0);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case LOWI: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, SmartEnergyActivity.class);
                i.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case POLYTROPICHEATPUMP: {
                mLaunched = 3;
                // The pool identifier and the row index are both sent; for this single-row type
                // the index is 0.
                Intent i = new Intent(mActivity, PolytropicHeatPumpActivity.class);
                i.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case STERILORXP: {
                // If the package is not installed, getLaunchIntentForPackage returns null and the
                // tap does nothing.
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.sterilor.app");
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                }
                break;
            }
            case AEROXP: {
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.aspool.app.aero");
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                }
                break;
            }
        }
    }

    /**
     * Launch PoolTech output management activity
     *
     * @param p pool programming item index
     */
    public void launchPoolTechOutputManagement(int p, int outputIndex) {
        // Opens the editor for one PoolTech output. The device is taken from poolProgrammingItems
        // at p, so p must be a valid row position, and outputIndex selects from
        // outputsWithIpxDataSetted(). Nothing opens without a pool controller, whose serial number
        // is sent as pumpControllerSerialNumber.
        Intent i = new Intent(mActivity, PoolTechOutputActivity.class);
        Product poolTechDevice = poolProgrammingItems.get(p).device;
        Product poolController = connectedPool.getPoolController();

        if (poolTechDevice == null || poolController == null)
            return;

        i.putExtra("poolTechDeviceSerialNumber", poolTechDevice.manufacturerData.getSN());
        i.putExtra("pumpControllerSerialNumber", poolController.manufacturerData.getSN());


        // The output's IPX JSON decides which input is sent. Controller, electrolyzer and chlorine
        // dispenser outputs use the first chlorine or redox input, and pH regulators the first pH
        // input. Any other type, or a device with no matching input, sends -1.
        PoolTech.Output poolTechOutput = PoolTech.Output.Companion.parseFromJson(poolTechDevice.outputsWithIpxDataSetted().get(outputIndex).getIpxDataJSON());
        int inputIndex = -1;
        if (poolTechOutput.getType() == PoolTech.IpxOutputType.CONTROLLER ||
                poolTechOutput.getType() == PoolTech.IpxOutputType.ELECTROLYZER || poolTechOutput.getType() == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
            for (int k = 0; k < poolTechDevice.inputsData.mInputs.length; k++) {
                Input iInput = poolTechDevice.inputsData.mInputs[k];
                if (iInput.getType() == Input.SensorType.chlorine || iInput.getType() == Input.SensorType.redoxSensor) {
                    inputIndex = k;
                    break;
                }
            }
        } else if (poolTechOutput.getType() == PoolTech.IpxOutputType.PHREGULATOR) {
            for (int k = 0; k < poolTechDevice.inputsData.mInputs.length; k++) {
                Input iInput = poolTechDevice.inputsData.mInputs[k];
                if (iInput.getType()== Input.SensorType.pHSensor) {
                    inputIndex = k;
                    break;
                }
            }
        }

        i.putExtra("inputIndex", inputIndex);
        i.putExtra("outputIndex", outputIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void launchSterilorEvoOutputManagement(int p, int outputIndex) {
        // Same flow as launchPoolTechOutputManagement for a SterilorEvo module. Its output types
        // have no CONTROLLER case, so only electrolyzer and dispenser outputs look for a chlorine
        // or redox input.
        Intent i = new Intent(mActivity, SterilorEvoOutputActivity.class);
        Product sterilorEvoDevice = poolProgrammingItems.get(p).device;
        Product poolController = connectedPool.getPoolController();

        if (sterilorEvoDevice == null || poolController == null)
            return;

        i.putExtra("sterilorEvoDeviceSerialNumber", sterilorEvoDevice.manufacturerData.getSN());
        i.putExtra("pumpControllerSerialNumber", poolController.manufacturerData.getSN());


        // outputIndex must be a valid position in outputsWithIpxDataSetted(), as in the row build
        // step.
        SterilorEvo.Output sterilorEvoOutput = SterilorEvo.Output.Companion.parseFromJson(sterilorEvoDevice.outputsWithIpxDataSetted().get(outputIndex).getIpxDataJSON());
        int inputIndex = -1;
        if (sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.ELECTROLYZER
                || sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
            for (int k = 0; k < sterilorEvoDevice.inputsData.mInputs.length; k++) {
                Input iInput = sterilorEvoDevice.inputsData.mInputs[k];
                if (iInput.getType() == Input.SensorType.chlorine || iInput.getType() == Input.SensorType.redoxSensor) {
                    inputIndex = k;
                    break;
                }
            }
        } else if (sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.PHREGULATOR) {
            for (int k = 0; k < sterilorEvoDevice.inputsData.mInputs.length; k++) {
                Input iInput = sterilorEvoDevice.inputsData.mInputs[k];
                if (iInput.getType()== Input.SensorType.pHSensor) {
                    inputIndex = k;
                    break;
                }
            }
        }

        i.putExtra("inputIndex", inputIndex);
        i.putExtra("outputIndex", outputIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void updateUI() {
        // The base update runs first, then both lists are rebuilt before the adapter update, so
        // sections bind against the current data.
        super.updateUI();

        setupPoolProgrammingItems();
        setupPoolSensorItems();

        // The adapter is null until onActivityCreated; an earlier call rebuilds the lists only.
        if (recyclerViewAdapter != null) {
            if (recyclerViewAdapter instanceof MergedRecyclerViewAdapter)
                ((MergedRecyclerViewAdapter) recyclerViewAdapter).update();
            else if (recyclerViewAdapter instanceof ConnectedGardenMergedRecyclerViewAdapter)
                ((ConnectedGardenMergedRecyclerViewAdapter) recyclerViewAdapter).update();
        }

        // The send button is refreshed last, from controlDevices and the backups held in
        // DataManager.
        updateSendButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) {
            return;
        }

        switch (event.type) {
            // A failed batch read or write only clears busy and re-renders. No poll is posted
            // here, so polling stays stopped until the next resume or refresh.
            case ProductEvent.BATCH_DEVICES_ERROR_COM: {
                showBusy(false);
                updateUI();
            }
            break;

            case ProductEvent.BATCH_DEVICES_UPDATED: {
                // The first successful read seeds the DataManager cache. Programming comes from
                // the saved copy when one exists, else from the live device, and status always
                // comes from the live device. checkDifferences later compares this cache with the
                // saved copy.
                if (isFirstStatus) {
                    // copy the last saved (or current) programming and the status into the cache
                    for (Product device : controlDevices) {
                        if (DataManager.getInstance().getLastDevice(device) != null)
                            DataManager.getInstance().getLastDevice(device).copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                        else
                            device.copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    }
                }

                // isFirstStatus and statusHasBeenDone are inherited flags. hasBeenRead switches
                // later resumes from initialChoice to onClickRefresh.
                isFirstStatus = false;
                hasBeenRead = true;
                statusHasBeenDone = true;
                updateUI();
                showBusy(false);
                // Each successful read schedules the next poll 30000 ms later.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
            break;

            // After a batch write the screen re-renders and polling resumes. The button disabled
            // in onClickTransmit is re-enabled by updateSendButton inside updateUI when some
            // device is reachable.
            case ProductEvent.BATCH_DEVICES_WRITTEN: {
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
            break;
        }
    }

    public void onClickTransmit() {
        // The button is disabled at once, so a second tap cannot start another write. Polling is
        // stopped so no status read overlaps the write.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * mSendButton handler
     */
    protected void updateSendButton() {
        // The local button starts invisible on every call. The loop stops at the first device that
        // has a saved copy and is reachable, leaving the button visible and enabled. Devices
        // without a saved copy are skipped, and unreachable ones disable the button and move on,
        // so if none is reachable the button ends disabled.
        mSendButton.setVisibility(View.INVISIBLE);

        for (Product device : controlDevices) {

            boolean hasBackup = DataManager.getInstance().getLastDevice(device) != null;

            // In GardenMainActivity the same rules drive the activity fab, while the local button
            // stays invisible.
            if (mActivity instanceof GardenMainActivity) {
                if (!hasBackup)
                    continue;

                ((GardenMainActivity) mActivity).fab.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_send_white_48dp));
                ((GardenMainActivity) mActivity).fab.setVisibility(View.VISIBLE);
                ((GardenMainActivity) mActivity).fab.setEnabled(true);

                // A device counts as reachable when it is online itself, or when it is a LoRa
                // child and the gateway is online. lora_child_offline is true whenever the gateway
                // path does not apply.
                boolean lora_child_offline = (connectedPool.getGateway() == null || !connectedPool.getGateway().communicationData.isOnline() || !device.isLoRaChild());
                if (!device.communicationData.isOnline() && lora_child_offline) {
                    ((GardenMainActivity) mActivity).fab.setEnabled(false);
                    continue;
                }
                else
                    ((GardenMainActivity) mActivity).fab.setEnabled(true);
            } else {
                if (!hasBackup)
                    continue;

                // The local button becomes visible as soon as one device has a saved copy, even if
                // it ends disabled.
                mSendButton.setVisibility(View.VISIBLE);

                boolean lora_child_offline = (connectedPool.getGateway() == null || !connectedPool.getGateway().communicationData.isOnline() || !device.isLoRaChild());
                if (!device.communicationData.isOnline() && lora_child_offline) {
                    enableView(mSendButton, false);
                    continue;
                }
                else
                    enableView(mSendButton, true);
            }

            break;

        }

        // Limited-access pools hide the local button whatever the loop decided. The activity fab
        // is not hidden here.
        if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {

        // The base handler runs before the resumed check, so it also sees events that arrive in
        // the background.
        super.onConnectedPoolEvent(event);

        if (!isResumed) {
            return;
        }

        if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
            // On CONNECTED_POOL_DID_UPDATE the control devices get the same gateway and Bluetooth
            // route refresh as in onActivityCreated, then the screen re-renders.
            if (connectedPool != null) {
                for (Product device : controlDevices) {
                    if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                        device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                        device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }

                    if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                        device.communicationData.setOnline();
                    }
                }
            }
            updateUI();
        }
    }

    @Override
    protected void checkDifferences() {
        // The base check runs first. Then each control device's DataManager cache, the edited
        // copy, is compared with its saved copy, or with the live device when nothing is saved.
        super.checkDifferences();

        // Iterates the pool's current getControlDevices(), not the controlDevices field filled in
        // onActivityCreated.
        for (Product device : mActivity.connectedPool.getControlDevices()) {

            Product backupDevice = DataManager.getInstance().getLastDevice(device);
            if (backupDevice == null)
                backupDevice = device;

            final Product finalBackupDevice = backupDevice;

            boolean isConfigurationDifferentTmpe = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(finalBackupDevice);
            boolean isProgramDifferentTmpe = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(finalBackupDevice);

            // Any difference saves the cache as the current copy. A configuration difference
            // uploads the module and a programming difference uploads the programs, each on its
            // own.
            if (isProgramDifferentTmpe || isConfigurationDifferentTmpe) {
                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
            }

            if (isConfigurationDifferentTmpe) {
                // No callbacks are passed, so nothing waits for the upload or reacts to it
                // failing.
                NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), null, (Runnable) null);
            }

            if (isProgramDifferentTmpe) {
                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
            }

        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base handler runs before the resumed check.
        super.onBluetoothEvent(event);
        if (!isResumed) {
            return;
        }

        // For a control device, a scan only refreshes the route flags, with no redraw. Other
        // products of the pool re-render on a scan. Events for products outside the pool are
        // ignored.
        if (connectedPool != null && !controlDevices.isEmpty() && (controlDevices.contains(event.product))) {
            switch (event.type) {
                case BluetoothEvent.BLUETOOTH_SCAN: {
                    // The DataManager instance of the product is updated, not event.product
                    // itself.
                    Product device = DataManager.getInstance().getDevice(event.product);

                    if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                        device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                        device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }

                    if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                        device.communicationData.setOnline();
                    }
                }
                break;
            }
        } else if (isResumed && connectedPool != null && connectedPool.getProducts().contains(event.product)) {
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                updateUI();
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        // Only pool controller updates count, and only while resumed. The module update popup is
        // shown when a saved copy exists and hidden otherwise, then the screen re-renders.
        if (!isResumed)
            return;

        if (device.isPoolControllerProduct()) {
            if (DataManager.getInstance().getLastDevice(device) != null)
                App.getInstance().showModuleUpdatePopup(mActivity);
            else
                App.getInstance().hideModuleUpdatePopup();

            updateUI();
        }
    }

    @Override
    public void showBusy(boolean busy) {
        super.showBusy(busy);
        // Clearing busy also stops the pull-to-refresh spinner, which ends every refresh path in
        // one place.
        if (!busy && swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(false);
    }

    @Override
    public String getTitle() {
        // The title follows the same ui_v3 flag as the adapter choice, with a separate title for
        // garden-based apps.
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
            return App.getInstance().getString(R.string.management);
        else if (App.getInstance().isConnectedGardenBased())
        {
            return App.getInstance().getString(R.string.pool);
        }
        else
            return App.getInstance().getString(R.string.commands);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_dashboard_background;
    }

    @Override
    public int getPositionInActivity() {
        return 2;
    }

    /**
     * List-style section with one row for the water level regulator's input at index. It has no
     * rows when the pool or the regulator is missing.
     */
    static class WaterLevelSensorSection extends Section {
        MergedPoolFragment fragment;
        int                index;
        String             title;

        public WaterLevelSensorSection(MergedPoolFragment fragment, String title, int index) {
            // Custom header, indicator footer and indicator item layouts; the footer carries a
            // CurvesView.
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero rows hides the content without removing the section, so the adapter can keep it
            // under its key.
            if (fragment.connectedPool == null || fragment.connectedPool.getWaterLevelRegulator() == null)
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new InputsViewHolder(view);
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout  container;
            private final ImageView         manometerImageView;
            private final ImageView         arrowImageView;
            private final TextView          bigValueTextView;
            private final TextView          centeredTitleView;
            private final TextView          descriptionTitleView;
            private final TextView          statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                manometerImageView = view.findViewById(R.id.manometerImageView);
                arrowImageView = view.findViewById(R.id.actionArrowImageView);
                bigValueTextView = view.findViewById(R.id.bigValueTextView);
                centeredTitleView = view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = view.findViewById(R.id.statusDateTextView);

                // Text size is fixed at 30 sp and the needle drawable set once per holder. Binding
                // hides both dial pictures for this section.
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));

            }
}

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
}

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            // The title is grey and hidden when empty. The adapter passes "" unless its first pass
            // set the sensors title.
            holder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Background alternation continues after the pool sensor's rows. The offset is the pool
         * sensor's input count, plus one when a pressure analyzer exists. With 4 inputs and an
         * analyzer the offset is 5, so index 0 gives 5, which is odd, and the white background is
         * not set.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            InputsViewHolder holder = (InputsViewHolder)viewHolder;
            // Reads mInputs[index] of the regulator; the adapter creates this section with index
            // 0.
            Input ip = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[index];
            int sensorOffset = 0;
            if (fragment.connectedPool.getPoolSensor() != null) {
                sensorOffset = fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }

            if (fragment.connectedPool.getPressureAnalyzer() != null) {
                ++sensorOffset;
            }

            if (((index + sensorOffset) % 2) == 0)
                holder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            // Only the description title is used; the centred title stays hidden.
            holder.centeredTitleView.setVisibility(View.GONE);
            holder.descriptionTitleView.setVisibility(View.VISIBLE);

            double    value = ip.getCalculatedCurrentValue();
            // A last-measure time of 0 ms hides the date line. Otherwise the date is prefixed with
            // the last-measure label.
            long      msecs = WFBLUtils.getDateMillis(ip.getLastMeasureDate());
            if (msecs == 0)
                holder.statusDateTextView.setVisibility(View.GONE);
            else {
                holder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(msecs));
                holder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            holder.descriptionTitleView.setText(fragment.getString(R.string.automaticFilling));
            holder.descriptionTitleView.setVisibility(View.VISIBLE);
            holder.manometerImageView.setVisibility(View.INVISIBLE);
            holder.arrowImageView.setVisibility(View.INVISIBLE);
            // Any non-zero value shows the ok label and zero shows the low label.
            holder.bigValueTextView.setText(value != 0 ? R.string.ok : R.string.low);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The section index is passed as p, and handleIndicatorClick reads
                    // poolSensorItems at that position.
                    fragment.handleIndicatorClick(fragment.connectedPool.getWaterLevelRegulator(), index);
                }
            });
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView = view.findViewById(R.id.curvesView);
                // Curve direction follows index parity: even indices go white to grey and odd ones
                // grey to white.
                curvesView.setType((index % 2) == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
}
}

    /**
     * List-style section for the pressure analyzer's input at index, drawn as a needle on a 0 to 3
     * bar dial.
     */
    static class PressureSensorSection extends Section {
        MergedPoolFragment fragment;
        int                index;
        String             title;
        /**
         * Last needle angle in degrees. It is kept across binds so each new value animates from
         * the previous one.
         */
        float              oldRotation = 0;

        public PressureSensorSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero rows when the pool or the analyzer is missing.
            if (fragment.connectedPool == null || fragment.connectedPool.getPressureAnalyzer() == null)
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new InputsViewHolder(view);
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout  container;
            private final ImageView         manometerImageView;
            private final ImageView         arrowImageView;
            private final TextView          bigValueTextView;
            private final TextView          centeredTitleView;
            private final TextView          descriptionTitleView;
            private final TextView          statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                manometerImageView = view.findViewById(R.id.manometerImageView);
                // The needle is the rightIndicatorImageView here, as in IndicatorsSection.
                arrowImageView = view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = view.findViewById(R.id.bigValueTextView);
                centeredTitleView = view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = view.findViewById(R.id.statusDateTextView);

                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));

            }
}

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
}

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            holder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            InputsViewHolder holder = (InputsViewHolder)viewHolder;
            Input ip = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[index];
            // The alternation offset is the pool sensor's input count. With 3 inputs and index 0
            // the sum is 3, which is odd, so no white background.
            int sensorOffset = 0;
            if (fragment.connectedPool.getPoolSensor() != null) {
                sensorOffset = fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }
            if (((index + sensorOffset) % 2) == 0)
                holder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            holder.centeredTitleView.setVisibility(View.GONE);
            holder.descriptionTitleView.setVisibility(View.VISIBLE);

            double    value = ip.getCalculatedCurrentValue();
            // The date line is hidden at 0 ms, as in the water level section.
            long      msecs = WFBLUtils.getDateMillis(ip.getLastMeasureDate());
            if (msecs == 0)
                holder.statusDateTextView.setVisibility(View.GONE);
            else {
                holder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(msecs));
                holder.statusDateTextView.setVisibility(View.VISIBLE);
            }
            if (index == 0) {
                holder.centeredTitleView.setVisibility(View.GONE);
                holder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                holder.descriptionTitleView.setVisibility(View.VISIBLE);
                // Integer.MAX_VALUE from getCalculatedCurrentValue means no measurement and shows
                // "--". Otherwise the pressure relative to the atmosphere is shown with one
                // decimal and the bar unit, e.g. 1.23 as 1.2.
                if (value == Integer.MAX_VALUE)
                    holder.bigValueTextView.setText("--");
                else {
                    holder.bigValueTextView.setText(String.format("%.1f", ip.calculatedPressureRelativeToAtmospheric(value)) + " " + fragment.getString(R.string.compactBar));
                }
                holder.bigValueTextView.setVisibility(View.VISIBLE);
            }
            float   angle = 0;
            if (index == 0) {
                // The 0 to 3 bar dial picture is set only for index 0.
                holder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                // Clamp the pressure to the 0..3 bar dial, then map it to -90..90 degrees
                angle = (float) ip.calculatedPressureRelativeToAtmospheric(value);
                if (angle < 0)
                    angle = 0;
                else if (angle > 3)
                    angle = 3;
                // Example: 2.1 bar stays 2.1, minus 1.5 is 0.6, times 60 is 36 degrees. 0 bar or
                // less gives -90, and 3 bar or more gives 90.
                angle -= 1.5;
                angle *= 60;
            }

            // Without a measurement the needle is hidden and oldRotation is kept. Otherwise the
            // needle is set to the last angle, then turned by the difference over 1000 ms, e.g.
            // from 36 to -30 it turns by -66 degrees, and the new angle is stored.
            if (value == Integer.MAX_VALUE)
                holder.arrowImageView.setVisibility(View.INVISIBLE);
            else {
                holder.arrowImageView.setVisibility(View.VISIBLE);
                holder.arrowImageView.setRotation(oldRotation);
                holder.arrowImageView.animate().rotationBy(angle - oldRotation).setDuration(1000).start();
                oldRotation = angle;
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap opens the history through handleIndicatorClick with the section index.
                    fragment.handleIndicatorClick(fragment.connectedPool.getPressureAnalyzer(), index);
                }
            });
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView = view.findViewById(R.id.curvesView);
                curvesView.setType((index % 2) == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
}
}

    /**
     * List-style programming section with one row per poolProgrammingItems entry, the row position
     * being the list index. The footer is switched on by the adapter while the pool controller is
     * communicating.
     */
    static class PoolProgrammingSection extends Section {
        MergedPoolFragment fragment;
        String             title;
        int                index;

        public PoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            // Section header, custom footer and programming item layouts.
            super(R.layout.section_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The count follows the fragment's list, so each updateUI rebuild shows up after
            // notifyDataSetChanged.
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
}

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // The footer text is fixed when the holder is created; onBindFooterViewHolder adds
                // nothing.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
}

        /**
         * Fills title, status text and icon per row type. poolPump is the pool controller's first
         * program of type poolPump; it decides whether treatment icons are coloured or grey.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int finalProgramIndex) {

            PoolProgrammingViewHolder poolProgrammingViewHolder = (PoolProgrammingViewHolder) holder;

            final PoolProgrammingItem item = fragment.poolProgrammingItems.get(finalProgramIndex);

            Product poolController = fragment.connectedPool.getPoolController();
            PoolProgram poolPump = null;

            if (poolController != null) {
                for (PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                        poolPump = program;
                        break;
                    }
                }
            }

            String status = "";
            // status starts empty, and colorID is the darker grey used for the inactive icon
            // gradients.
            @ColorRes int colorID = android.R.color.darker_gray;

            switch (item.type) {
                case A2EVOLTAGEREGULTOR:

                    // The A2E icon gets the blue gradient only when a poolPump program exists and
                    // is not inactive. Otherwise both gradient ends are darker grey.
                    Boolean poolPumpActive = false;

                    if (fragment.connectedPool.getPoolController() != null) {
                        for (PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                            if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                                poolPump = program;
                                break;
                            }
                        }

                        if (poolPump != null && poolPump.state != PoolProgram.PoolProgramState.inactive) {
                            poolPumpActive = true;
                        }
                    }

                    Drawable drawableA2E = ContextCompat.getDrawable(App.getInstance(), R.drawable.voltage_variator);
                    LayerDrawable layerDrawableA2E = new LayerDrawable(new Drawable[]{drawableA2E});
                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                            Utilitaires.drawableToBitmap(layerDrawableA2E),
                            ContextCompat.getColor(App.getInstance(), poolPumpActive?R.color.gardient_blue_light:colorID),
                            ContextCompat.getColor(App.getInstance(), poolPumpActive?R.color.gardient_blue_dark:colorID)
                    ));

                    // The title is the category display name and the status line is hidden.
                    poolProgrammingViewHolder.tvTitle.setText(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);

                    break;
                case POOLCOMMAND:

                    // The program comes from the row's device at its slot index. An empty name
                    // falls back to the program's default name.
                    PoolProgram pp = item.device.poolProgramming.mPrograms[item.index];
                    String name = pp.mName;
                    String title = name.isEmpty() ? pp.getDefaultName() : name;
                    poolProgrammingViewHolder.tvTitle.setText(title);

                    String statusDescription = "";
                    // Mode text is OFF or ON in upper case, or the automatic label. Backwash
                    // programs show no mode.
                    switch (pp.mode) {
                        case off:
                            statusDescription = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            statusDescription = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            statusDescription = fragment.getString(R.string.automatic);
                    }
                    if (pp.programType == PoolProgram.PoolProgramType.backwash) {
                        statusDescription = "";
                    }

                    // State details are added only while the device is not communicating. For a
                    // pool pump in auto mode and active state this gives "automatic, active". A
                    // mode that already matches the state, such as on with active, adds nothing.
                    if (!CommunicationData.isCommunicating(item.device)) {

                        switch (pp.programType) {

                            case poolPump:

                                switch (pp.state) {

                                    case inactive:
                                        if (pp.mode != PoolProgram.PoolProgramMode.off) {
                                            statusDescription += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (pp.mode != PoolProgram.PoolProgramMode.on) {
                                            statusDescription += ", " + fragment.getString(R.string.active).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        // Manual with 75 remaining gives the forced-on label and
                                        // "01:15" from 75 / 60 and 75 % 60. With 0 remaining the
                                        // mode text stays.
                                        if (pp.remainingDuration > 0) {
                                            statusDescription = fragment.getString(R.string.forcedOn) + " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                    case boost:
                                        // Boost shows the remaining time even at 0, as "00:00".
                                        statusDescription = fragment.getString(R.string.boost) + " ";
                                        statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        break;
                                    // Frost protection shows its label, and the remaining time
                                    // only when it is above 0.
                                    case frostFree:
                                        statusDescription = fragment.getString(R.string.frostProtection);
                                        if (pp.remainingDuration > 0) {
                                            statusDescription += " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                }

                                // Pause days replace all earlier text. 1 shows the today label and
                                // 3 shows "3" followed by the days label.
                                if (pp.pauseDays > 0) {
                                    String poolPumpDaysName = pp.pauseDays == 1 ? fragment.getString(R.string.today) : pp.pauseDays + " " + fragment.getString(R.string.days);

                                    statusDescription = fragment.getString(R.string.paused) + " : " + poolPumpDaysName;
                                }

                                status = statusDescription;

                                // When the controller is in forced filtering, the status becomes
                                // the slave-operation label, whatever state text was built above.
                                if (item.device.poolProgramming.isForceFiltering()) {

                                    item.device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    status = fragment.getString(R.string.slaveOperation);

                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, pp));
                                }

                                statusDescription = status;
                                break;

                            default:

                                switch (pp.state) {

                                    case inactive:
                                        if (pp.mode != PoolProgram.PoolProgramMode.off) {
                                            statusDescription += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (pp.mode != PoolProgram.PoolProgramMode.on) {
                                            statusDescription += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        if (pp.remainingDuration > 0) {
                                            statusDescription = fragment.getString(R.string.forcedOn) + " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                }

                                if (pp.pauseDays > 0) {
                                    String poolPumpDaysName = pp.pauseDays == 1 ? fragment.getString(R.string.today) : pp.pauseDays + " " + fragment.getString(R.string.days);

                                    statusDescription = fragment.getString(R.string.paused) + " : " + poolPumpDaysName;
                                }

                                // For backwash, status holds the in-progress label while time
                                // remains, else its initial empty text, and it replaces any pause
                                // text.
                                if (pp.programType == PoolProgram.PoolProgramType.backwash) {

                                    if (pp.remainingDuration > 0) {
                                        status = fragment.getString(R.string.backwashInProgress);
                                    }
                                    statusDescription = status;
                                }
                                break;
                        }
                    }

                    // The status line is shown for every command row, even when the text is empty.
                    poolProgrammingViewHolder.tvStatus.setText(statusDescription);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                    // The icon is set after the switch for every command row, so it replaces the
                    // one set in the forced-filtering branch.
                    poolProgrammingViewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, pp));

                    break;

                case POOLTECH:

                    Product device = item.device;

                    JSONObject poolTechJSON = device.ipxData.getIpxDataJson();

                    // Until the module JSON holds configurationCode the row shows only the waiting
                    // label and hides the arrow, and no output is read.
                    if (poolTechJSON == null || !poolTechJSON.has("configurationCode")) {
                        poolProgrammingViewHolder.tvTitle.setText(R.string.waitingForData);
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.GONE);

                    } else {
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.VISIBLE);

                        // item.index is a position in outputsWithIpxDataSetted(), as
                        // setupPoolProgrammingItems numbered the rows.
                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output techOutput = PoolTech.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        PoolTech.IpxOutputType type = techOutput.getType();
                        String outputTitle = null;
                        int titleID = 0;
                        if (type != null) {
                            outputTitle = type.displayName();
                            // A type without an icon leaves titleID at 0. The row then gets no
                            // title, status or icon from this branch.
                            titleID = type.icon() != null?type.icon():titleID;

                            //uvLight for key 4234
                            if (poolTechJSON != null && PoolTech.Companion.parseConfigurationCodeBCValue(device.ipxData.getIpxDataJson()).equals("42") && PoolTech.Companion.parseConfigurationCodeGHValue(device.ipxData.getIpxDataJson()).equals("34")) {
                                if (type == PoolTech.IpxOutputType.ELECTROLYZER) {
                                    outputTitle = fragment.getString(R.string.uvTreatment);
                                    titleID = R.drawable.picto_uv_treatment;
                                }
                            }
                        }

                        if (outputTitle != null && titleID != 0) {

                            poolProgrammingViewHolder.tvTitle.setText(outputTitle);
                            Input inputSensor = null;

                            // The first chlorine or redox input, if any, is passed to the mode's
                            // displayName. pH regulator modes take no input.
                            for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                                if (device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                    inputSensor = device.inputsData.mInputs[i];
                                    break;
                                }
                            }

                            switch (techOutput.getType()) {

                                case ELECTROLYZER:
                                    status = techOutput.getElectrolyzerMode().displayName(inputSensor);
                                    break;

                                case CHLORINEDISPENSER:
                                    status = techOutput.getDispenserMode().displayName(inputSensor);
                                    break;

                                case CONTROLLER:
                                    status = techOutput.getControllerMode().displayName(inputSensor);
                                    break;

                                case PHREGULATOR:
                                    status = techOutput.getPHMode().displayName();
                                    break;
                            }

                            poolProgrammingViewHolder.tvStatus.setText(status);
                            poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                            Drawable icon = ContextCompat.getDrawable(App.getInstance(), titleID);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{icon});


                            // Icon colour rules: grey without a pump program or with an inactive
                            // pump, and grey when any of the four modes is OFF. Blue when the
                            // alarm list and winter flag are known, there are no alarms and no
                            // winter. Grey when both are known otherwise, and blue when either is
                            // unknown.
                            if(poolPump == null || poolPump.state == PoolProgram.PoolProgramState.inactive){
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if((techOutput.getPHMode() != null && techOutput.getPHMode() == PoolTech.PHMode.OFF) ||
                                        (techOutput.getControllerMode() != null && techOutput.getControllerMode() == PoolTech.ControllerMode.OFF) ||
                                        (techOutput.getElectrolyzerMode() != null && techOutput.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF) ||
                                        (techOutput.getDispenserMode() != null && techOutput.getDispenserMode() == PoolTech.DispenserMode.OFF)) {

                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if(techOutput.isWintered() != null && techOutput.getStateAlarms() != null){
                                if(techOutput.getStateAlarms().size() == 0 && !techOutput.isWintered()){
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                    ));
                                }else{
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), colorID),
                                            ContextCompat.getColor(App.getInstance(), colorID)
                                    ));
                                }
                            }else{
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                ));
                            }
                        }
                    }

                    // The status line is hidden after the case for every PoolTech row, after being
                    // filled above.
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    break;

                // Same layout as POOLTECH for SterilorEvo modules, whose outputs have no
                // CONTROLLER mode.
                case STERILOR_EVO:
                    Product sterilorEvo = item.device;

                    JSONObject sterilorEvoJSON = sterilorEvo.ipxData.getIpxDataJson();

                    if (sterilorEvoJSON == null || !sterilorEvoJSON.has("configurationCode")) {
                        poolProgrammingViewHolder.tvTitle.setText(R.string.waitingForData);
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.GONE);

                    } else {
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.VISIBLE);

                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        SterilorEvo.Output techOutput = SterilorEvo.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        SterilorEvo.IpxOutputType type = techOutput.getType();
                        String outputTitle = null;
                        int titleID = 0;
                        if (type != null) {
                            outputTitle = type.displayName();
                            titleID = type.icon() != null?type.icon():titleID;

                            //uvLight for key 4234
                            if (sterilorEvoJSON != null && SterilorEvo.Companion.parseConfigurationCodeBCValue(sterilorEvo.ipxData.getIpxDataJson()).equals("42") && SterilorEvo.Companion.parseConfigurationCodeGHValue(sterilorEvo.ipxData.getIpxDataJson()).equals("34")) {
                                if (type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                                    outputTitle = fragment.getString(R.string.uvTreatment);
                                    titleID = R.drawable.picto_uv_treatment;
                                }
                            }
                        }

                        if (outputTitle != null && titleID != 0) {

                            poolProgrammingViewHolder.tvTitle.setText(outputTitle);
                            Input inputSensor = null;

                            for (int i = 0; i < sterilorEvo.inputsData.mInputs.length; i++) {
                                if (sterilorEvo.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || sterilorEvo.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                    inputSensor = sterilorEvo.inputsData.mInputs[i];
                                    break;
                                }
                            }

                            switch (techOutput.getType()) {

                                case ELECTROLYZER:
                                    status = techOutput.getElectrolyzerMode().displayName(inputSensor);
                                    break;

                                case CHLORINEDISPENSER:
                                    status = techOutput.getDispenserMode().displayName(inputSensor);
                                    break;

                                case PHREGULATOR:
                                    status = techOutput.getPHMode().displayName();
                                    break;
                            }

                            poolProgrammingViewHolder.tvStatus.setText(status);
                            poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                            Drawable icon = ContextCompat.getDrawable(App.getInstance(), titleID);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{icon});


                            // The colour rules match POOLTECH with three modes instead of four.
                            if(poolPump == null || poolPump.state == PoolProgram.PoolProgramState.inactive){
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if((techOutput.getPHMode() != null && techOutput.getPHMode() == SterilorEvo.PHMode.OFF) ||
                                    (techOutput.getElectrolyzerMode() != null && techOutput.getElectrolyzerMode() == SterilorEvo.ElectrolyzerMode.OFF) ||
                                    (techOutput.getDispenserMode() != null && techOutput.getDispenserMode() == SterilorEvo.DispenserMode.OFF)) {

                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if(techOutput.isWintered() != null && techOutput.getStateAlarms() != null){
                                if(techOutput.getStateAlarms().size() == 0 && !techOutput.isWintered()){
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                    ));
                                }else{
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), colorID),
                                            ContextCompat.getColor(App.getInstance(), colorID)
                                    ));
                                }
                            }else{
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                ));
                            }
                        }
                    }

                    // The status line ends hidden for SterilorEvo rows too.
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    break;



                case POOLEXTENDER:
                case OPILOT:

                    // item.index is the lighting line number on the extender or O'Pilot.
                    RelayLine opilot = item.device.lightingData.mLines[item.index];

                    PoolProgram.PoolProgramType opilotType = opilot.poolAuxiliaryType;
                    String defName = opilotType.getDefaultName();
                    // Only a generic auxiliary with a non-empty custom name shows that name; every
                    // other type shows its default name.
                    defName = opilotType == PoolProgram.PoolProgramType.genericPoolAuxiliary && !opilot.getName().isEmpty() ? opilot.getName() : defName;

                    // Time left for this line as reported in the lighting status data.
                    Integer timeLeft = item.device.lightingStatusData.getTimeLeft(item.index);

                    poolProgrammingViewHolder.tvTitle.setText(defName);

                    //Filtration must be inactive to show inactive auxiliary
                    if(opilotType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {

                        // This check comes first. A filtering-dependent line on a device whose
                        // input 1 has raw value 0 shows the filtration-inactive label whatever its
                        // mode or forcing.
                        status = fragment.getString(R.string.filtrationInactive);

                    }else if(item.device.lightingStatusData.getState(item.index) == 1) {

                        // State 1 shows the forced-on label. timeLeft is split as / 60 and % 60,
                        // so 90 gives "01:30", and it is left out when 0.
                        status = fragment.getString(R.string.forcedOn);
                        status += " ";
                        if (timeLeft>0) {
                            status += String.format("%02d:%02d", timeLeft / 60, timeLeft % 60);
                        }

                    }else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off) {

                        status = fragment.getString(R.string.off).toUpperCase();

                    } else if(item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.on) {

                        status = fragment.getString(R.string.on).toUpperCase();

                    } else if(item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.auto) {

                        status = fragment.getString(R.string.auto).toUpperCase();
                    }

                    poolProgrammingViewHolder.tvStatus.setText(status);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                    // The icon comes from LightingData for this device and line.
                    poolProgrammingViewHolder.ivProduct.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));
                    break;

                case WATERLEVELREGULATOR:

                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getText(R.string.filling));
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);

                    // The filling picture is tinted primary on a mutable copy.
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);

                    // An off state of 0xFF shows OFF and any other value AUTO. A device without
                    // agricultural status data shows OFF.
                    if (item.device.agriculturalStatusData != null) {
                        if (item.device.agriculturalStatusData.getOffState(0) == 0xFF) {
                            status = fragment.getString(R.string.off).toUpperCase();

                        } else {
                            status = fragment.getString(R.string.auto).toUpperCase();
                        }

                    } else {
                        status = fragment.getString(R.string.off).toUpperCase();
                    }

                    poolProgrammingViewHolder.tvStatus.setText(status);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);
                    break;

                case POLYTROPICHEATPUMP:

                    // mutiAdress only picks the icon tint; the status text is the mode in both
                    // branches. The pending IPX JSON wins when it has a mode, else the current
                    // JSON. The flag is true for any mode but OFF, when no mode is stored at all,
                    // and when reading throws.
                    Boolean mutiAdress = false;

                    PolytropicMode mode = PolytropicMode.OFF;

                    try {
                        if(item.device.outputs.get(0).getPendingIpxDataJson() != null && item.device.outputs.get(0).getPendingIpxDataJson().has("mode")){

                            mode = fr.welmevio.connectedpool.activities.PolytropicMode.fromValue(item.device.outputs.get(0).getPendingIpxDataJson().getInt("mode"));

                            if (mode != PolytropicMode.OFF) {
                                mutiAdress = true;
                            }
                        }else if(item.device.outputs.get(0).getIpxDataJSON() != null && item.device.outputs.get(0).getIpxDataJSON().has("mode")){
                            mode = fr.welmevio.connectedpool.activities.PolytropicMode.fromValue(item.device.outputs.get(0).getIpxDataJSON().getInt("mode"));

                            if (mode != PolytropicMode.OFF) {
                                mutiAdress = true;
                            }
                        }else{
                            mutiAdress = true;
                        }
                    } catch (JSONException e) {
                        mutiAdress = true;
                        mode = PolytropicMode.OFF;
                        e.printStackTrace();
                    }

                    // Title and icon are fixed; only the tint depends on mutiAdress.
                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getString(R.string.polytropicHeatPump));

                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_pac);
                    drawable.mutate();

                    if (mutiAdress) {
                        poolProgrammingViewHolder.tvStatus.setText(mode.getStringRepresentation());
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        poolProgrammingViewHolder.tvStatus.setText(mode.getStringRepresentation());
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case SWEELERROBOT:

                    // Nothing is set when the robot controller is null at bind time.
                    if (fragment.connectedPool.getSweelerRobotController() != null) {
                        poolProgrammingViewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                        poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);

                        drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    }

                    break;

                case STERILORXP:
                    // External-app rows use a fixed centred title, a label taken from resources
                    // and a logo.
                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_sterilor);

                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);
                    poolProgrammingViewHolder.tvTitle.setText("Stérilor XP");
                    poolProgrammingViewHolder.tvStatus.setText(fragment.mActivity.getString(R.string.application));
                    poolProgrammingViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case AEROXP:
                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_aero);

                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);
                    poolProgrammingViewHolder.tvTitle.setText("Abriblue");
                    poolProgrammingViewHolder.tvStatus.setText(fragment.mActivity.getString(R.string.cover));
                    poolProgrammingViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case LOWI:
                    Boolean usesSmartEnergy = false;

                    // usesSmartEnergy is read from output 0's IPX JSON. A missing key or wrong
                    // value throws JSONException, which is printed and leaves the flag false.
                    if(item.device.outputs.get(0).getIpxDataJSON() != null){

                        try {
                            usesSmartEnergy = item.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getString(R.string.smartEnergy));

                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);
                    drawable.mutate();

                    // Active shows in primary colour, inactive in darker grey, on a mutable copy
                    // of the picture.
                    if (usesSmartEnergy) {
                        poolProgrammingViewHolder.tvStatus.setText(fragment.getString(R.string.active));
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        poolProgrammingViewHolder.tvStatus.setText(fragment.getString(R.string.inactive));
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);

                    break;
            }

            poolProgrammingViewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tap passes the bound position, which updateUI keeps in step with
                    // poolProgrammingItems through its rebuild and notify.
                    fragment.handlePoolProgramClick(finalProgramIndex);
                }
            });
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                // The arrow is a grey-tinted mutable copy made once per holder. ivAlert visibility
                // is then switched per row.
                Drawable action = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                action.mutate();
                action.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(action);

            }
}

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }
}

    /**
     * Single row that opens the lighting screen. MergedRecyclerViewAdapter.update() shows or hides
     * it under the "opilot" key, and the span lookup gives it the full grid width.
     */
    static class OPilotSection extends Section {

        MergedPoolFragment fragment;
        String title;
        int index;

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                // The footer text is fixed at creation.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);

            }
}

        /**
         * Picture and status are hidden once, and the title is set in getItemViewHolder. Binding
         * only installs the click handler.
         */
        class OPiloteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public OPiloteViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                Drawable action = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                action.mutate();
                action.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(action);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);


            }
}

        public OPilotSection(MergedPoolFragment fragment, String title, int index) {
            // Custom header, custom footer and programming item layouts, the same item layout as
            // PoolProgrammingSection.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            // The header is shown in capitals; the adapter passes an empty title.
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewTypeId) {
            OPiloteViewHolder oPiloteViewHolder = new OPiloteViewHolder(view);
            oPiloteViewHolder.tvTitle.setText(R.string.oPilot);
            return oPiloteViewHolder;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            OPiloteViewHolder viewHolder = (OPiloteViewHolder) holder;

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing opens when the pool has no lighting products, because the code below
                    // takes the first one.
                    if (fragment.connectedPool.getLightingProducts().size() > 0) {

                        Intent intent = new Intent(fragment.getContext(), LightActivity.class);

                        Product deviceToCommunicate = null;
                        // fragment.device is whatever the last row or indicator tap set. If it is
                        // an LR pool extender, the pool extender is opened; otherwise the first
                        // lighting product is.
                        if (fragment.device != null) {
                            if (fragment.device.isLRPoolExtender()) {
                                deviceToCommunicate = fragment.connectedPool.getPoolExtender();
                            } else {
                                deviceToCommunicate = fragment.connectedPool.getLightingProducts().get(0);
                            }
                        } else {
                            deviceToCommunicate = fragment.connectedPool.getLightingProducts().get(0);
                        }
                        // Route flags are refreshed before opening. A LoRa child goes through the
                        // gateway, with setByParent true and online when the gateway is. A
                        // Bluetooth-bound device is marked direct.
                        if (fragment.connectedPool.getGateway() != null && deviceToCommunicate.isLoRaChild()) {
                            deviceToCommunicate.generalData.setParentSN(fragment.connectedPool.getGateway().manufacturerData.getSN());
                            deviceToCommunicate.communicationData.setByNet(fragment.connectedPool.getGateway().communicationData.isByNet());
                            deviceToCommunicate.communicationData.setByWebSrv(fragment.connectedPool.getGateway().communicationData.isByWebSrv());

                            deviceToCommunicate.communicationData.setByParent(true);

                            if(fragment.connectedPool.getGateway().communicationData.isOnline()) {
                                deviceToCommunicate.communicationData.setOnline();
                            }
                        } else {
                            deviceToCommunicate.communicationData.setByParent(false);
                        }

                        if (deviceToCommunicate.communicationData.isByBluetooth()) {
                            if (deviceToCommunicate.communicationData.getBluetoothDevice() != null) {
                                deviceToCommunicate.communicationData.setOnline();
                                deviceToCommunicate.communicationData.setByParent(false);
                            }
                        }
                        // isAccessible decides last and overrides any earlier online mark.
                        if (deviceToCommunicate.communicationData.isAccessible()) {
                            deviceToCommunicate.communicationData.setOnline();
                        } else {
                            deviceToCommunicate.communicationData.setOffLine();
                        }
                        intent.putExtra("deviceSerialNumber", deviceToCommunicate.manufacturerData.getSN());
                        fragment.startActivity(intent);

                        fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is fixed at one; visibility alone hides it.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }


}

    /**
     * List-style adapter. Every section is created in this constructor from the devices present
     * then, so which device sections exist is fixed at construction.
     */
    private class MergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        MergedPoolFragment fragment;

        public MergedRecyclerViewAdapter(MergedPoolFragment fragment) {
            super();
            this.fragment = fragment;

            // Key "0" is the programming section. update() reads it by this key for visibility and
            // its footer.
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, getString(R.string.commands), 0));

            // Sensor section keys follow the input index; sectionIndex is the key after the last one added
            int sectionIndex = 2;

            // Add indicators
            if (connectedPool != null) {
                if (connectedPool.getPoolSensor() != null) {
                    String sectionTitle;
                    sectionTitle = getResources().getString(R.string.indicators);
                    // Key "1" is the placeholder that update() shows when no indicator has a
                    // value.
                    addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, sectionTitle, 0));



                    // One IndicatorsSection per defined pool sensor input, keyed i+2. With 4
                    // inputs and input 2 undefined, keys 2, 3 and 5 are added and sectionIndex
                    // ends at 6.
                    for (int i = 0; i < connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        if (connectedPool.getPoolSensor().inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                            addSection(String.valueOf(i + 2), new IndicatorsSection(fragment, "", i));
                            sectionIndex = i + 3;
                        }
                    }
                } else if (connectedPool.getPoolController() != null) {
                    String sectionTitle;
                    sectionTitle = getResources().getString(R.string.indicators);
                    // With a pool controller, key 2 is its own input 0, added only when the
                    // controller has inputs. sectionIndex is then set to 3 even if that section
                    // was not added.
                    if (connectedPool.getPoolController().manufacturerData.getNbIn() > 0) {
                        addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, sectionTitle, 0));


                        addSection(String.valueOf(2), new IndicatorsSection(fragment, "", 0));
                    }

                    sectionIndex = 3;
                    // The first IPX module is looked up through DataManager by serial number.
                    if (connectedPool.getPoolController() != null && fragment.connectedPool.getPoolController().ipxData.getIpxModules().size() > 0) {
                        Product ipx = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                        // Each defined module input i gets key i+3 and section index i+1, matching
                        // the p-1 mapping in handleIndicatorClick. Module inputs 0 and 1 give keys
                        // 3 and 4, and sectionIndex 5.
                        for (int i = 0; i < ipx.manufacturerData.getNbIn(); i++) {
                            if (ipx.inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                                addSection(String.valueOf(i + 3), new IndicatorsSection(fragment, "", i + 1));
                                sectionIndex = i + 4;
                            }
                        }
                    }
                }

                // Pressure takes the next key and advances it, and water level takes the key
                // after. In the pool sensor example these are keys 6 and 7.
                if (connectedPool.getPressureAnalyzer() != null) {
                    addSection(String.valueOf(sectionIndex++), new PressureSensorSection(fragment, "", 0));
                }
                if (connectedPool.getWaterLevelRegulator() != null) {
                    addSection(String.valueOf(sectionIndex), new WaterLevelSensorSection(fragment, "", 0));
                }
            }

            // The first sensor-type section found gets the sensors title and a header, and later
            // ones none. Each of these sections loses its footer.
            boolean first = true;
            for (Section section : getSectionsMap().values()) {
                if (section instanceof IndicatorsSection) {
                    if (first == true) {
                        ((IndicatorsSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                } else if (section instanceof PressureSensorSection) {
                    if (first == true) {
                        ((PressureSensorSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                } else if (section instanceof WaterLevelSensorSection){
                    if (first == true) {
                        ((WaterLevelSensorSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                }
            }

            // This pass then turns headers and footers off for every section added so far, so the
            // first pass leaves only its title change.
            for (Section section : getSectionsMap().values()) {
                section.setHasHeader(false);
                section.setHasFooter(false);
            }

            // The OPilot section has a key of its own, so it never takes the place of a sensor,
            // pressure or water level section. update() looks it up by the same key.
            addSection("opilot", new OPilotSection(fragment,"",0));
        }

        /**
         * notifyDataSetChanged runs first, then visibility changes. Without ui_v3, indicator,
         * pressure and placeholder sections are hidden. With ui_v3, no gateway and no LoRaWAN pool
         * sensor, every section is hidden until the code below sets the programming section again.
         */
        public void update() {
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();
            if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false)
            {
                for (Section section : getSectionsMap().values()) {
                    if ((section instanceof IndicatorsSection) ||
                            (section instanceof PressureSensorSection) ||
                            (section instanceof IndicatorsPlaceHolderSection)) {
                        section.setVisible(false);
                    }
                }
            }
            else if ((this.fragment.connectedPool == null) || (this.fragment.connectedPool.getGateway() == null && !(this.fragment.connectedPool.getPoolSensor() != null && this.fragment.connectedPool.getPoolSensor().isLoRaWANProduct()))) {

                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            } else {
                // haveIndicator is true when a pool sensor, pressure analyzer or water level
                // regulator input is defined and has a value other than Integer.MAX_VALUE. It is
                // also true whenever a pool controller without pool sensor, a robot or a heat pump
                // exists.
                boolean haveIndicator = false;

                if (this.fragment.connectedPool.getPoolSensor() != null) {
                    for (int i = 0; i < this.fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                } else if (this.fragment.connectedPool.getPoolController() != null) {
                    haveIndicator = true;
                }

                if (this.fragment.connectedPool.getPressureAnalyzer() != null)
                {
                    for (int i = 0; i < this.fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];

                        if(input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                }

                if (this.fragment.connectedPool.getWaterLevelRegulator() != null)
                {
                    for (int i = 0; i < this.fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];

                        if(input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                }

                if (this.fragment.connectedPool.getSweelerRobotController() != null)
                {
                    haveIndicator  = true;

                }

                if (this.fragment.connectedPool.getPolytropicHeatPumpController() != null)
                {
                    haveIndicator  = true;
                }

                // Indicator and pressure sections follow haveIndicator, and the placeholder shows
                // the opposite. Water level sections are not switched here.
                for (Section section : getSectionsMap().values()) {
                    if (section instanceof IndicatorsSection || section instanceof PressureSensorSection) {
                        section.setVisible(haveIndicator);
                    }
                    else if (section instanceof IndicatorsPlaceHolderSection) {
                        section.setVisible(!haveIndicator);

                    }
                }
            }
            if (this.fragment.connectedPool != null) {
                // The programming section shows when there is at least one row. Its
                // synchronization footer appears while the pool controller is communicating.
                getSection(String.valueOf(0)).setVisible(!MergedPoolFragment.this.poolProgrammingItems.isEmpty());

                if (this.fragment.connectedPool.getPoolController() != null) {
                    if(CommunicationData.isCommunicating(this.fragment.connectedPool.getPoolController()) )
                        getSection(String.valueOf(0)).setHasFooter(true);
                    else {
                        getSection(String.valueOf(0)).setHasFooter(false);
                    }
                } else {
                    getSection(String.valueOf(0)).setHasFooter(false);
                }

                // Without ui_v3 the O'Pilot row is shown only when the pool has lighting products,
                // with no footer either way.
                if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false) {
                    if (connectedPool.getLightingProducts().size() > 0) {
                        getSection("opilot").setVisible(true);
                        getSection("opilot").setHasFooter(false);
                    } else {
                        getSection("opilot").setVisible(false);
                        getSection("opilot").setHasFooter(false);
                    }
                }
            } else {
                // With no pool the programming section is hidden, and without ui_v3 the O'Pilot
                // row as well.
                getSection(String.valueOf(0)).setVisible(false);
                if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false) {
                    getSection("opilot").setVisible(false);
                }
            }
        }

}

    /**
     * Card-style programming section. It uses the same rows and taps as PoolProgrammingSection,
     * but shows top, big and bottom texts and a small icon.
     */
    static class ConnectedGardenPoolProgrammingSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public ConnectedGardenPoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            // Card header, custom footer and card item layouts.
            super(R.layout.connected_garden_fragments_section_header, R.layout.custom_footer, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;

            // The footer is turned off at construction.
            setHasFooter(false);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new PoolProgrammingViewHolder(view);
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView, bigTextView, bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = (TextView) itemView.findViewById(R.id.topTextView);
                bigTextView = (TextView) itemView.findViewById(R.id.bigTextView);
                bottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
                smallImageView = (ImageView) itemView.findViewById(R.id.smallImageView);
                bigImageView = (LottieAnimationView) itemView.findViewById(R.id.bigImageView);
                // The animated picture is hidden; these cards use only the small icon.
                bigImageView.setVisibility(View.GONE);
            }
}

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
}

        /**
         * Binds one card per row type. poolPump, the controller's first poolPump program, decides
         * whether treatment and A2E icons are coloured.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int finalProgramIndex) {
            final PoolProgrammingViewHolder viewHolder = (PoolProgrammingViewHolder)holder;
            PoolProgrammingItem item = fragment.poolProgrammingItems.get(finalProgramIndex);

            // First pool pump program of the pool controller, if any
            PoolProgramming.PoolProgram poolPump = null;
            if(fragment.connectedPool.getPoolController() !=null) {
                for (PoolProgramming.PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        poolPump = program;
                        break;
                    }
                }
            }

            String statusText = "";
            PoolProgramming.PoolProgram program = null;
            switch(item.type){
                case POOLCOMMAND:{
                    Product device = item.device;
                    program = item.device.poolProgramming.mPrograms[item.index];
                    // The title comes from the DataManager cache copy, so an unsent rename shows
                    // at once, while mode and state come from the live program.
                    PoolProgramming.PoolProgram programInCache = DataManager.getInstance().getDeviceCache(item.device).poolProgramming.mPrograms[item.index];

                    String programName = programInCache.mName;
                    if(programName.isEmpty()) {
                        programName = programInCache.getDefaultName();
                    }

                    viewHolder.topTextView.setText(programName);

                    String programMode;
                    // Mode text is OFF, ON or AUTO in upper case, or empty for other modes and for
                    // backwash.
                    switch (program.mode) {
                        case off:
                            programMode = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            programMode = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            programMode = fragment.getString(R.string.auto).toUpperCase();
                            break;
                        default:
                            programMode = "";
                            break;
                    }

                    if(program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash){
                        programMode = "";
                    }
                    viewHolder.bigTextView.setText(programMode);
                    // State details are added only while the device is not communicating, and here
                    // without the mode prefix: auto with active gives just the active label.
                    if(!CommunicationData.isCommunicating(device)) {
                        switch (program.programType) {
                            case poolPump: {

                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            statusText += fragment.getString(R.string.inactive);
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            statusText += fragment.getString(R.string.active);
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            statusText = fragment.getString(R.string.forcedOn) + " ";
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                    case boost:
                                        statusText = fragment.getString(R.string.boost) + " ";
                                        // Boost over 24 hours shows whole days rounded up. 1500
                                        // gives 1500 / 60 = 25, above 24, then 1500 / 1440 = 1
                                        // plus 1 for the remainder of 60, so 2 days. 1440 gives
                                        // 24, which is not above 24, so "24:00".
                                        if (program.remainingDuration / 60 > 24) {
                                            statusText += String.format("%01d ", (program.remainingDuration / (24 * 60) + (program.remainingDuration % (24 * 60) > 0 ? 1 : 0)));
                                            statusText += fragment.getString(R.string.days).toLowerCase();
                                        } else
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        break;
                                }

                                // Pause days replace the state text, e.g. 1 gives the today label.
                                if (program.pauseDays > 0) {
                                    statusText = fragment.getString(R.string.paused) + " : ";
                                    statusText += program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days);
                                }

                                //Cas poolPump
                                if (device.poolProgramming.isForceFiltering()) {
                                    device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    statusText = fragment.getString(R.string.slaveOperation);

                                    viewHolder.smallImageView.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                                }
                                break;
                            }
                            default: {
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            statusText += fragment.getString(R.string.turnedOff);
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            statusText += fragment.getString(R.string.turnedOn);
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            statusText = fragment.getString(R.string.forcedOn) + " ";
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                }

                                if (program.pauseDays > 0) {
                                    statusText = fragment.getString(R.string.paused) + " : ";
                                    statusText += program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days);
                                }

                                // Backwash shows the in-progress label while time remains and an
                                // empty line otherwise, replacing any pause text.
                                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                                    if (program.remainingDuration > 0) {
                                        statusText = fragment.getString(R.string.backwashInProgress);
                                    } else {
                                        statusText = "";
                                    }
                                }

                                break;
                            }
                        }
                    }
                    viewHolder.bottomTextView.setText(statusText);
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);

                    // Every command card gets its status icon. The tag joins "CommandCard - " with
                    // the program type's integer value, naming the card by type.
                    viewHolder.smallImageView.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                    viewHolder.container.setTag("CommandCard - " + program.programType.getIntValue());
                    break;
                }

                case POOLTECH:{
                    Product device = item.device;
                    JSONObject ipxDataJson = item.device.ipxData.getIpxDataJson();

                    // Without configurationCode the card only shows the waiting label.
                    if(ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        Output deviceOutput = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output poolTechOutput = PoolTech.Output.Companion.parseFromJson(deviceOutput.getIpxDataJSON());
                        PoolTech.IpxOutputType type = poolTechOutput.getType();

                        String text = null;
                        int icon = 0;
                        if(type != null) {
                            text = type.displayName();
                            if(type.icon() != null) {
                                icon = type.icon();
                            }

                            // Both configuration code parts are read from the module JSON. When
                            // they match and the output is an electrolyzer, the card shows the UV
                            // treatment text and picture.
                            if (PoolTech.Companion.parseConfigurationCodeBCValue(item.device.ipxData.getIpxDataJson()).equals("42")
                                    && PoolTech.Companion.parseConfigurationCodeGHValue(item.device.ipxData.getIpxDataJson()).equals("34")
                                    && type == PoolTech.IpxOutputType.ELECTROLYZER) {
                                text = fragment.getString(R.string.uvTreatment);
                                icon = R.drawable.picto_uv_treatment;
                            }
                        }

                        if(text != null && icon != 0) {
                            viewHolder.topTextView.setText(text);

                            Input phOrchlorInput = null;
                            for(int i = 0; i < device.inputsData.mInputs.length; i++){
                                if(device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor){
                                    phOrchlorInput = device.inputsData.mInputs[i];
                                    break;
                                }

                            }
                            String mode = "";
                            // The first chlorine or redox input, when found, is passed to the
                            // electrolyzer, dispenser and controller mode names.
                            switch (poolTechOutput.getType()){
                                case PHREGULATOR:
                                    mode = poolTechOutput.getPHMode().displayName();
                                    break;
                                case ELECTROLYZER:
                                    mode = poolTechOutput.getElectrolyzerMode().displayName(phOrchlorInput);
                                    break;
                                case CHLORINEDISPENSER:
                                    mode = poolTechOutput.getDispenserMode().displayName(phOrchlorInput);
                                    break;
                                case CONTROLLER:
                                    mode = poolTechOutput.getControllerMode().displayName(phOrchlorInput);
                                    break;
                            }
                            viewHolder.bigTextView.setText(mode);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), icon)});
                            {
                                // Same colour rules as the list-style section, written with plain
                                // darker grey.
                                boolean poolPumpIsRunning = poolPump != null && poolPump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                if (poolPumpIsRunning) {
                                    if(poolTechOutput.getPHMode() != null && poolTechOutput.getPHMode() == PoolTech.PHMode.OFF
                                            || poolTechOutput.getControllerMode() != null && poolTechOutput.getControllerMode() == PoolTech.ControllerMode.OFF
                                            || poolTechOutput.getElectrolyzerMode() != null && poolTechOutput.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF
                                            || poolTechOutput.getDispenserMode() != null && poolTechOutput.getDispenserMode() == PoolTech.DispenserMode.OFF){
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    }
                                    else if(poolTechOutput.isWintered() != null && poolTechOutput.getStateAlarms() != null) {
                                        if(poolTechOutput.getStateAlarms().size() == 0 && !poolTechOutput.isWintered()) {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                        else{
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    }
                                    else{
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.topTextView.setText(R.string.waitingForData);
                    }
                    // The bottom line stays visible but is never filled for module cards in this
                    // branch.
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case STERILOR_EVO:{
                    Product device = item.device;
                    JSONObject ipxDataJson = item.device.ipxData.getIpxDataJson();

                    if(ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        Output deviceOutput = item.device.outputsWithIpxDataSetted().get(item.index);
                        SterilorEvo.Output sterilOutput = SterilorEvo.Output.Companion.parseFromJson(deviceOutput.getIpxDataJSON());
                        SterilorEvo.IpxOutputType type = sterilOutput.getType();

                        String text = null;
                        int icon = 0;
                        if(type != null) {
                            text = type.displayName();
                            if(type.icon() != null) {
                                icon = type.icon();
                            }
                        }

                        if(text != null && icon != 0) {
                            viewHolder.topTextView.setText(text);

                            Input phOrchlorInput = null;
                            for(int i = 0; i < device.inputsData.mInputs.length; i++){
                                if(device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor){
                                    phOrchlorInput = device.inputsData.mInputs[i];
                                    break;
                                }

                            }
                            String mode = "";
                            switch (sterilOutput.getType()){
                                case PHREGULATOR:
                                    mode = sterilOutput.getPHMode().displayName();
                                    break;
                                case ELECTROLYZER:
                                    // The sensor input goes to displayName only when redox
                                    // servoing is reported true; null or false passes null.
                                    boolean servoing = Boolean.TRUE.equals(sterilOutput.getRedoxServoing());
                                    mode = sterilOutput.getElectrolyzerMode().displayName(servoing?phOrchlorInput:null);
                                    break;
                                case CHLORINEDISPENSER:
                                    mode = sterilOutput.getDispenserMode().displayName(phOrchlorInput);
                                    break;
                            }
                            viewHolder.bigTextView.setText(mode);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), icon)});
                            {
                                boolean poolPumpIsRunning = poolPump != null && poolPump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                if (poolPumpIsRunning) {
                                    if(sterilOutput.getPHMode() != null && sterilOutput.getPHMode() == SterilorEvo.PHMode.OFF
                                            || sterilOutput.getElectrolyzerMode() != null && sterilOutput.getElectrolyzerMode() == SterilorEvo.ElectrolyzerMode.OFF
                                            || sterilOutput.getDispenserMode() != null && sterilOutput.getDispenserMode() == SterilorEvo.DispenserMode.OFF){
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    }
                                    else if(sterilOutput.isWintered() != null && sterilOutput.getStateAlarms() != null) {
                                        if(sterilOutput.getStateAlarms().size() == 0 && !sterilOutput.isWintered()) {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                        else{
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    }
                                    else{
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.topTextView.setText(R.string.waitingForData);
                    }
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case SWEELERROBOT:{
                    // The bottom line is made invisible for robot cards.
                    viewHolder.topTextView.setText(fragment.getString(R.string.sweelerRobot));
                    viewHolder.bottomTextView.setVisibility(View.INVISIBLE);

                    Drawable swlrRobot = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.sweeler_robot);
                    swlrRobot.mutate();
                    {
                        swlrRobot.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.smallImageView.setImageDrawable(swlrRobot);
                    }

                    // Connected means a Bluetooth route with a bound BluetoothDevice; no other
                    // route counts here.
                    if(fragment.connectedPool.getSweelerRobotController().communicationData.isByBluetooth() && fragment.connectedPool.getSweelerRobotController().communicationData.getBluetoothDevice() != null)
                        viewHolder.bigTextView.setText(fragment.getString(R.string.connected));
                    else
                        viewHolder.bigTextView.setText(fragment.getString(R.string.disconnected));
                    break;
                }

                case WATERLEVELREGULATOR:{
                    viewHolder.topTextView.setText(this.fragment.mActivity.getText(R.string.filling));
                    Drawable fillingRegulator = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.picto_filling);
                    fillingRegulator.mutate();

                    if (item.device.agriculturalStatusData != null) {
                        // An off state of 0xFF shows OFF in grey. Otherwise origin 1 shows MAN,
                        // with the remaining duration split as / 3600 and % 3600 / 60, so 5400
                        // gives "01:30". Origin 2 shows AUTO active in blue and origin 0 AUTO
                        // inactive in grey. Other origins show AUTO and leave the bottom text and
                        // icon unchanged.
                        if (item.device.agriculturalStatusData.getOffState(0) == 0xFF) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                        } else {
                            if (item.device.agriculturalStatusData.getOrigin(0) == 1) {
                                viewHolder.bigTextView.setText("MAN");
                                viewHolder.bottomTextView.setText(String.format("%02d:%02d", item.device.agriculturalStatusData.getDureeRestante(0) / 3600, (item.device.agriculturalStatusData.getDureeRestante(0) % 3600) / 60));
                                viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                            } else {
                                viewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                                if (item.device.agriculturalStatusData.getOrigin(0) == 2) {
                                    viewHolder.bottomTextView.setText(fragment.getString(R.string.active));
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                } else if (item.device.agriculturalStatusData.getOrigin(0) == 0) {
                                    viewHolder.bottomTextView.setText(fragment.getString(R.string.inactive));
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                    }

                    viewHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case POOLEXTENDER:
                case OPILOT:{
                    // item.index is the lighting line on the extender or O'Pilot.
                    RelayLine line = item.device.lightingData.mLines[item.index];
                    PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType = line.poolAuxiliaryType;
                    String auxiliaryName = poolAuxiliaryType.getDefaultName();
                    // A custom name replaces the default only for a generic auxiliary with a
                    // non-empty name.
                    if(line.poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty()){
                        auxiliaryName = line.getName();
                    }
                    Integer dureeTimeLeft = item.device.lightingStatusData.getTimeLeft(item.index);

                    viewHolder.topTextView.setText(auxiliaryName);
                    // Here the filtration check applies only to LR pool extenders.
                    if (item.device.isLRPoolExtender() && poolAuxiliaryType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {
                        viewHolder.bigTextView.setText(fragment.getString(R.string.filtrationInactive));
                    } else if (item.device.lightingStatusData.getState(item.index) == 1) {    // forcage
                        viewHolder.bigTextView.setText(fragment.getString(R.string.forcedOn));
                        // With no time left the bottom line gets statusText, which is still empty
                        // for this type.
                        viewHolder.bottomTextView.setText(dureeTimeLeft > 0 ? String.format("%02d:%02d", dureeTimeLeft / 60, (dureeTimeLeft % 60)) : statusText);
                    } else {
                        if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                        } else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.on) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.on).toUpperCase());
                        } else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.auto) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                        }
                    }

                    // The icon comes from LightingData for this device and line.
                    viewHolder.smallImageView.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));
                    break;
                }

                case A2EVOLTAGEREGULTOR:{
                    // The A2E icon is blue while the controller's first poolPump program is not
                    // inactive, and grey otherwise or without a controller.
                    boolean poolPumpIsRunning = false;
                    if (fragment.connectedPool.getPoolController() != null) {
                        PoolProgramming.PoolProgram poolTechPrgogram = null;
                        for (PoolProgramming.PoolProgram prog : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                            if (prog.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                poolTechPrgogram = prog;
                                break;
                            }
                        }
                        if (poolTechPrgogram != null) {
                            poolPumpIsRunning = poolTechPrgogram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                        }
                    }

                    LayerDrawable iconBackground = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), R.drawable.voltage_variator)});
                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(iconBackground),
                            ContextCompat.getColor(App.getInstance(), poolPumpIsRunning ? R.color.gardient_blue_light : android.R.color.darker_gray),
                            ContextCompat.getColor(App.getInstance(), poolPumpIsRunning ? R.color.gardient_blue_dark : android.R.color.darker_gray)));

                    viewHolder.topTextView.setText(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
                    // The big text is hidden; only title and icon show.
                    viewHolder.bigTextView.setVisibility(View.GONE);

                    viewHolder.smallImageView.setVisibility(View.VISIBLE);
                    break;
                }

                case LOWI:{
                    boolean usesSmartEnergy = false;
                    // usesSmartEnergy comes from output 0's IPX JSON, and a read error leaves it
                    // false.
                    if (item.device.outputs.get(0).getIpxDataJSON() != null) {
                        try {
                            usesSmartEnergy = item.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.smartEnergy));
                    Drawable smartEnergy = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);
                    smartEnergy.mutate();
                    if(usesSmartEnergy){
                        String auto = fragment.getString(R.string.active);
                        viewHolder.bigTextView.setText(auto);

                        smartEnergy.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        String inactive = fragment.getString(R.string.inactive);
                        viewHolder.bigTextView.setText(inactive);

                        smartEnergy.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    viewHolder.smallImageView.setImageDrawable(smartEnergy);
                    break;
                }

                case POLYTROPICHEATPUMP: {
                    PolytropicMode polytropicMode = PolytropicMode.OFF;
                    // The mode is read from the cached device: the pending IPX JSON first, then
                    // the current JSON if that throws (missing JSON, output or key). If both
                    // throw, the mode is OFF while polytropicIsActive keeps its initial true.
                    boolean polytropicIsActive = true;
                    try {
                        polytropicMode = PolytropicMode.fromValue(DataManager.getInstance().getDeviceCache(item.device).outputs.get(0).getPendingIpxDataJson().getInt("mode"));
                        polytropicIsActive = polytropicMode != PolytropicMode.OFF;
                    } catch (Exception e) {
                        try {
                            polytropicMode = PolytropicMode.fromValue(DataManager.getInstance().getDeviceCache(item.device).outputs.get(0).getIpxDataJSON().getInt("mode"));
                            polytropicIsActive = polytropicMode != PolytropicMode.OFF;
                        } catch (Exception e2) {
                            polytropicMode = PolytropicMode.OFF;
                            e2.printStackTrace();
                        }
                    }

                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.polytropicHeatPump));
                    Drawable polytropic = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_pac);
                    polytropic.mutate();
                    if (polytropicIsActive) {
                        // The big text is the mode in both branches. The bottom label and the tint
                        // show active or inactive.
                        viewHolder.bigTextView.setText(polytropicMode.getStringRepresentation());
                        viewHolder.bottomTextView.setText(fragment.getString(R.string.active).toUpperCase());

                        polytropic.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        viewHolder.bigTextView.setText(polytropicMode.getStringRepresentation());
                        viewHolder.bottomTextView.setText(fragment.getString(R.string.inactive).toUpperCase());

                        polytropic.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                    viewHolder.smallImageView.setImageDrawable(polytropic);

                    break;
                }

                case STERILORXP: {
                    // External-app cards use a logo, a fixed big text and a label taken from
                    // resources.
                    Drawable sterilor = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.logo_sterilor);
                    viewHolder.smallImageView.setVisibility(View.VISIBLE);

                    viewHolder.bigTextView.setText("Stérilor XP");
                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.application));

                    viewHolder.smallImageView.setImageDrawable(sterilor);
                    break;
                }

                case AEROXP: {
                    Drawable aeroxp = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.logo_aero);
                    viewHolder.smallImageView.setVisibility(View.VISIBLE);

                    viewHolder.bigTextView.setText("Abriblue");
                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.cover));

                    viewHolder.smallImageView.setImageDrawable(aeroxp);
                    break;
                }

                default:
                    break;
            }

            // The tap passes the card position, the same index the bind read from
            // poolProgrammingItems.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fragment.handlePoolProgramClick(finalProgramIndex);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

    /**
     * List-style section for one input, chosen by index, with a dial picture and a rotating
     * needle. It has one row while a pool sensor or pool controller exists. oldRotation keeps the
     * needle angle between binds.
     */
    static class IndicatorsSection extends Section {
        MergedPoolFragment fragment;
        String title;
        float oldRotation = 0;
        int index;

        public IndicatorsSection(MergedPoolFragment fragment, String title, int index) {
            // Built with header and item layouts only.
            super(R.layout.section_header, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool == null || (fragment.connectedPool.getPoolSensor() == null && fragment.connectedPool.getPoolController() == null))
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder) holder;

            Input input;
            // A pool sensor wins, and index is its input slot. With a pool controller, index 0 is
            // its own input and index n is input n-1 of the first IPX module, so index 2 reads
            // module input 1. The row is left unbound when that module is unknown.
            if (fragment.connectedPool.getPoolSensor() != null)
                input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[index];
            else if (fragment.connectedPool.getPoolController() != null) {
                if (index == 0)
                    input = fragment.connectedPool.getPoolController().inputsData.mInputs[index];
                else {
                    // the other inputs come from the first IPX module of the controller
                    Product product = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                    if (product == null)
                        return;
                    input = product.inputsData.mInputs[index - 1];
                }
            } else
                return;

            // Even indices get a white background; odd ones keep the layout's.
            if (index % 2 == 0)
                inputsHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            // Index 2 starts with the centred title instead of the description. The type switch
            // below switches back to the description for every type it lists.
            if (index != 2) {
                inputsHolder.centeredTitleView.setVisibility(View.GONE);
                inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                inputsHolder.descriptionTitleView.setVisibility(View.GONE);
                inputsHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // Integer.MAX_VALUE marks a missing measurement
            double value = input.getCalculatedCurrentValue();
            float newAngle = 0;

            // A last-measure time of 0 ms hides the date line.
            long lastMeasureDate = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            if (lastMeasureDate == 0)
                inputsHolder.statusDateTextView.setVisibility(View.GONE);
            else {
                inputsHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn)+" "+WFBLUtils.getRepresentation(lastMeasureDate));
                inputsHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Each listed type shows "--" for the Integer.MAX_VALUE marker. Temperature, pH and
            // pressure use one decimal, redox and chlorine none.
            switch (input.getType()) {
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--°");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", value)+"°");
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pHSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", value));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case redoxSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.orp));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.0f", value));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pressureSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(value)) + fragment.getString(R.string.compactBar));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case flowswitch_NO:
                case flowswitch_NC:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(R.string.filtering);
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(((int) value) != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case chlorine:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.chlorine));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.0f", value) + fragment.getString(R.string.ppm));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
            }

            if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                // Each type is clamped to its dial range and centred on 0 degrees. Temperature 0
                // to 35 maps to -110 to 110, so 25.0 gives (25 - 17.5) * 6.285714 = 47.1.
                if (input.getType() == Input.SensorType.thermometer_analog || input.getType() == Input.SensorType.thermometer_PT100 || input.getType() == Input.SensorType.thermometer_PT100_external) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 35) input_value = 35;
                    newAngle = (input_value - 17.5f) * 6.285714f;
                } else if (input.getType() == Input.SensorType.pHSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 6.1f) input_value = 6.1f;
                    else if (input_value > 8.3f) input_value = 8.3f;
                    // pH 6.1 to 8.3 maps to -110 to 110, so 7.5 gives (7.5 - 7.2) * 100 = 30.
                    newAngle = (input_value - 7.2f) * 100;
                } else if (input.getType() == Input.SensorType.redoxSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 0);
                    if (input_value < 300) input_value = 300.0f;
                    else if (input_value > 900) input_value = 900;
                    // Redox 300 to 900 maps to -110 to 110, so 700 gives 100 * 0.36666667 = 36.7.
                    newAngle = (input_value - 600.0f) * 0.36666667f;
                } else if (input.getType() == Input.SensorType.pressureSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    float input_value = (float) input.calculatedPressureRelativeToAtmospheric(value);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 3) input_value = 3;
                    // Pressure 0 to 3 bar maps to -90 to 90, so 2.0 gives 30.
                    newAngle = (input_value - 1.5f) * 60;
                } else if (input.getType() == Input.SensorType.flowswitch_NC || input.getType() == Input.SensorType.flowswitch_NO) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                } else if (input.getType() == Input.SensorType.chlorine) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    float input_value = (float) value;
                    if (input_value < 0.1f) input_value = 0.1f;
                    else if (input_value > 5.5f) input_value = 5.5f;
                    // Chlorine is clamped to 0.1 to 5.5. 2.0 gives 1.5 / 5.4 * 180 - 90 = -40, and
                    // the limits give about -103.3 and 76.7.
                    newAngle = (float) ((input_value - 0.5) / 5.4 * 180.0f - 90.0f);
                }
            } else {
                // Without ui_v3 the same angle formulas are used with one shared dial picture.
                // Pressure and flow switches get no dial.
                if (input.getType() == Input.SensorType.thermometer_analog || input.getType() == Input.SensorType.thermometer_PT100 || input.getType() == Input.SensorType.thermometer_PT100_external) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 35) input_value = 35;
                    newAngle = (input_value - 17.5f) * 6.285714f;
                } else if (input.getType() == Input.SensorType.pHSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 6.1f) input_value = 6.1f;
                    else if (input_value > 8.3f) input_value = 8.3f;
                    newAngle = (input_value - 7.2f) * 100;
                } else if (input.getType() == Input.SensorType.redoxSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 0);
                    if (input_value < 300) input_value = 300.0f;
                    else if (input_value > 900) input_value = 900;
                    newAngle = (input_value - 600.0f) * 0.36666667f;
                } else if (input.getType() == Input.SensorType.pressureSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                } else if (input.getType() == Input.SensorType.flowswitch_NC || input.getType() == Input.SensorType.flowswitch_NO) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                }
            }

            // The needle is hidden with no measurement, and at index 3 for any type other than a
            // pressure sensor. Otherwise it is set to the last angle and turned by the difference
            // over 1000 ms, so from 30 to 47.1 it turns by 17.1.
            if (value == Integer.MAX_VALUE || (index == 3 && input.getType() != Input.SensorType.pressureSensor))
                inputsHolder.arrowImageView.setVisibility(View.INVISIBLE);
            else {
                inputsHolder.arrowImageView.setVisibility(View.VISIBLE);
                inputsHolder.arrowImageView.setRotation(oldRotation);

                inputsHolder.arrowImageView.animate().rotationBy(newAngle - oldRotation).setDuration(1000).start();

                oldRotation = newAngle;
            }

            inputsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The section index is passed on; handleIndicatorClick(int) turns it into a
                    // device and a position.
                    fragment.handleIndicatorClick(index);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionIndex) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);

                curvesView = (CurvesView) view.findViewById(R.id.curvesView);


                // Curve direction follows index parity, as in the other indicator footers.
                curvesView.setType((index % 2 == 0) ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
}

        class InputsViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout container;
            private final ImageView manometerImageView, arrowImageView;
            private final TextView bigValueTextView, centeredTitleView, descriptionTitleView, statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container = (ConstraintLayout) view.findViewById(R.id.container);
                manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                arrowImageView = (ImageView) view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // The needle picture follows the ui_v3 flag, matching the dials chosen in
                // onBindItemViewHolder.
                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano_arrow));
                else
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
}
}

    /**
     * One placeholder row with a clock picture, shown by update() when no indicator has a value.
     * Its bind adds nothing to the creation-time setup.
     */
    static class IndicatorsPlaceHolderSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public IndicatorsPlaceHolderSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_placeholder_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // The single row is hidden through section visibility, not through the count.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            // The title is grey and hidden when empty.
            headerHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int sectionIndex) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}

        class InputsViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout holder;
            private final ImageView holderPicto;

            public InputsViewHolder(View view) {
                super(view);

                holder = (RelativeLayout) view.findViewById(R.id.holder);
                holderPicto = (ImageView) view.findViewById(R.id.holder_imageView);
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.passing_time_clock);
                drawable.mutate();
                // The clock picture is mutated before tinting, so the shared resource is not
                // changed.
                drawable.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);

                holderPicto.setImageDrawable(drawable);
            }
}
}

    /**
     * Card-style adapter with fixed string keys. Garden-based apps get the sensor placeholder,
     * sensor card and programming sections; other apps get only the programming section, with an
     * empty title.
     */
    private class ConnectedGardenMergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        MergedPoolFragment fragment;


        public ConnectedGardenMergedRecyclerViewAdapter(MergedPoolFragment fr) {
            super();
            fragment = fr;
            // Garden-based apps add the sensor sections before programs, so sensors come first.
            if (App.getInstance().isConnectedGardenBased()) {
                addSection("inputsPlaceholder", new MergedPoolFragment.ConnectedGardenIndicatorsPlaceHolderSection(this.fragment, getString(R.string.sensors), 0));
                addSection("inputs", new MergedPoolFragment.ConnectedGardenIndicatorsSection(this.fragment, getString(R.string.sensors), 0));
                addSection("programs", new MergedPoolFragment.ConnectedGardenPoolProgrammingSection(this.fragment, getString(R.string.commands), 0));
            } else {
                addSection("programs", new MergedPoolFragment.ConnectedGardenPoolProgrammingSection(this.fragment, "", 0));
            }

        }



        public void update() {
            // hasPlaceHolder means some sensor-bearing device exists, and hasContent means
            // something has a value to show. 2.147483647E9 equals Integer.MAX_VALUE as a double. A
            // pool sensor whose inputs all report it sets only hasPlaceHolder, so the placeholder
            // card shows instead of the sensors.
            boolean hasPlaceHolder = false;
            boolean hasContent = false;
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();
            if (fragment.connectedPool != null) {
                // 2.147483647E9 marks an input without a measured value
                if (fragment.connectedPool.getPoolSensor() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                        if (in.getType() != Input.SensorType.undefined) {
                            // With bus-connected sensors any sub-sensor with a value counts. The
                            // break leaves only the sub-sensor loop, which does not change the
                            // result.
                            if (fragment.connectedPool.getPoolSensor().usesBusConnectedSensor()) {
                                for (Input sensor : in.getSensors()) {
                                    if (sensor.getCalculatedCurrentValue() != 2.147483647E9) {
                                        hasContent = true;
                                        break;
                                    }
                                }
                            } else {
                                if (in.getCalculatedCurrentValue() != 2.147483647E9) {
                                    hasContent = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (fragment.connectedPool.getPoolController() != null) {
                    // A pool controller without pool sensor counts as content without its values
                    // being checked.
                    hasPlaceHolder = true;
                    hasContent = true;
                }
                if (fragment.connectedPool.getPressureAnalyzer() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }
                if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }
                // CAN level indicators count the same way as pressure and water level devices.
                if (fragment.connectedPool.getCanLevelIndicator() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getCanLevelIndicator().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getCanLevelIndicator().inputsData.mInputs[i];
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }

                // A heat pump adds content but not a placeholder source, so on its own it shows no
                // sensor section.
                if (fragment.connectedPool.getPolytropicHeatPumpController() != null) {
                    hasContent = true;
                }


                for (Section section : getSectionsMap().values()) {
                    if (section instanceof ConnectedGardenIndicatorsSection) {
                        // Either sensor section needs a gateway, or a pool sensor that is a
                        // LoRaWAN product, on top of the flags above.
                        section.setVisible(hasPlaceHolder && hasContent && (MergedPoolFragment.this.connectedPool.getGateway() != null || (MergedPoolFragment.this.connectedPool.getPoolSensor() != null && MergedPoolFragment.this.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    }else if(section instanceof ConnectedGardenIndicatorsPlaceHolderSection) {
                        section.setVisible(hasPlaceHolder && !hasContent  && (MergedPoolFragment.this.connectedPool.getGateway() != null || (MergedPoolFragment.this.connectedPool.getPoolSensor() != null && MergedPoolFragment.this.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    }

                }
                // The programs section shows when poolProgrammingItems has rows. It exists under
                // this key in both constructor variants.
                getSection("programs").setVisible(!MergedPoolFragment.this.poolProgrammingItems.isEmpty());
            } else {
                // Without a pool every section is hidden, including programs.
                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            }
        }
}

    /**
     * Single card telling the user to wait for the first data upload. The adapter shows it when
     * sensor devices exist but none has a value.
     */
    static class ConnectedGardenIndicatorsPlaceHolderSection extends Section {

        String title;
        int index;
        MergedPoolFragment fragment;


        public ConnectedGardenIndicatorsPlaceHolderSection(MergedPoolFragment fr, String title, int index) {
            // Built with the item layout only.
            super(R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fr;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // One card; section visibility decides whether it shows.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder itemHolder = (ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder) holder;



                itemHolder.bigTextView.setText(fragment.getString(R.string.wait1HourForTheFirstDataUpload));

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder h = (ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder) viewHolder;
            h.tvTitle.setText(title);
            if (title.isEmpty()) {
                h.tvTitle.setVisibility(View.GONE);
            } else {
                h.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder footerHolder = (ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder) holder;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
}


        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);
                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                bigImageView.setVisibility(View.GONE);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                curvesView = itemView.findViewById(R.id.curvesView);
                // Curve direction follows index parity; the adapter passes 0.
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
}

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

    /**
     * Card-style sensor section with one card per poolSensorItems row, in the order
     * setupPoolSensorItems built. The card position is the list position passed to
     * handleIndicatorClick on tap.
     */
    static class ConnectedGardenIndicatorsSection extends Section {


        float oldRotation = 0;
        String title;
        int index;

        MergedPoolFragment fragment;

        public ConnectedGardenIndicatorsSection(MergedPoolFragment fr, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fr;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // The count follows the fragment's list, rebuilt on every updateUI.
            return this.fragment.poolSensorItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
            return new ConnectedGardenIndicatorsSection.InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ConnectedGardenIndicatorsSection.InputsViewHolder itemHolder = (ConnectedGardenIndicatorsSection.InputsViewHolder) holder;
            // A row without a device leaves the card as it was last bound, with no click handler
            // change.
            final Product device = this.fragment.poolSensorItems.get(position).device;
            if (device == null) {
                return;
            }
            final Input in = this.fragment.poolSensorItems.get(position).input;
            // 2.147483647E9 means no value has been measured
            double value = in.getCalculatedCurrentValue();
            // The bottom line shows the last measure time and is hidden at 0 ms.
            long timestamp = WFBLUtils.getDateMillis(in.getLastMeasureDate());
            if (timestamp == 0) {
                itemHolder.bottomTextView.setVisibility(View.GONE);
            } else {
                itemHolder.bottomTextView.setText(WFBLUtils.getRepresentation(timestamp));
                itemHolder.bottomTextView.setVisibility(View.VISIBLE);
            }
            // The small icon is the type's dashboard picture tinted primary. The filling cases
            // below replace it.
            Drawable smallIcon = ContextCompat.getDrawable(this.fragment.mActivity,in.getType().getTypeDashboardPicto());
            smallIcon.mutate();
            smallIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            itemHolder.smallImageView.setImageDrawable(smallIcon);
            // The main picture is hidden and the big text shown first, because only the water
            // level case uses the picture.
            itemHolder.mainImageView.setVisibility(View.GONE);
            itemHolder.bigTextView.setVisibility(View.VISIBLE);

            switch (in.getType()) {
                case shutter_NO:
                case shutter_NC:
                    itemHolder.topTextView.setText(R.string.shutter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    // A shutter value of 0 shows opened, anything else closed.
                    itemHolder.bigTextView.setText(value == 0 ? R.string.opened : R.string.closed);
                    itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                case pHSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.pH));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.1f", value));
                    }
                    break;
                case chlorine:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.chlorine));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + this.fragment.getString(R.string.ppm));
                    }
                    break;
                case pressureSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.pressure));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // The value is shown as read with the bar unit, without the
                        // relative-to-atmosphere conversion of the list-style sections.
                        itemHolder.bigTextView.setText(String.format("%.1f", value) + this.fragment.getString(R.string.compactBar));
                    }
                    break;
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.compactWaterTemperature));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--\u00b0");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.1f", value) + "\u00b0");
                    }
                    break;
                case powerExport:
                    itemHolder.topTextView.setText(R.string.powerExport);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // Power export is shown with no decimals and the compact watt unit; the
                        // two energy meters use kWh.
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + this.fragment.getString(R.string.compactWatt));
                    }
                    break;
                case energyMeter:
                    itemHolder.topTextView.setText(R.string.energyMeter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + " kWh");
                    }
                    break;
                case energyMeterExport:
                    itemHolder.topTextView.setText(R.string.exportedEnergyMeter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + " kWh");
                    }
                    break;
                case redoxSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.orp));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value));
                    }
                    break;
                case flowswitch_NC:
                case flowswitch_NO:
                    itemHolder.topTextView.setText(R.string.filtering);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // Flow switches show active for any non-zero integer part of the value.
                        itemHolder.bigTextView.setText((int) value != 0 ? this.fragment.getString(R.string.active) : this.fragment.getString(R.string.inactive));
                    }
                    break;
                case genericTor_NC:
                case genericTor_NO:
                    // On a CAN level indicator, on/off inputs are labelled by equipment type and
                    // show correct at 0, else low level. On other devices they show the
                    // automatic-filling label, low at 0 and high otherwise.
                    if(device.isCanLevelIndicator()){
                        itemHolder.topTextView.setText(in.metadata.equipmentType.getLabel());
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        itemHolder.bigTextView.setText(value == 0.0 ? R.string.correct : R.string.lowLevel);
                        itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    }else {
                        Drawable fillingIcon = ContextCompat.getDrawable(this.fragment.mActivity,R.drawable.picto_filling);
                        fillingIcon.mutate();
                        fillingIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.smallImageView.setImageDrawable(fillingIcon);
                        itemHolder.topTextView.setText(R.string.automaticFilling);
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        itemHolder.bigTextView.setText(value == 0.0 ? R.string.low : R.string.high);
                        itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    }
                    break;
                case turbine_flowmeter:
                    // Only a water level regulator shows the level picture: the filling picture
                    // when the pool's filling state is 0, the ok picture otherwise, including when
                    // the state is null. Other devices show no top or big text.
                    if (device.isWaterLevelRegulator()) {
                        Drawable fillingIcon = ContextCompat.getDrawable(this.fragment.mActivity,R.drawable.picto_filling);
                        fillingIcon.mutate();
                        fillingIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.smallImageView.setImageDrawable(fillingIcon);
                        itemHolder.topTextView.setText(R.string.waterLevel);
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        if(this.fragment.mActivity.connectedPool.getWaterFillingState() != null && this.fragment.mActivity.connectedPool.getWaterFillingState() == 0) {
                            itemHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),R.drawable.water_level_fill));
                        }else{
                            itemHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),R.drawable.water_level_ok));
                        }
                        itemHolder.mainImageView.setVisibility(View.VISIBLE);
                        itemHolder.bigTextView.setVisibility(View.GONE);
                        itemHolder.bottomTextView.setVisibility(View.GONE);
                    } else {
                        itemHolder.topTextView.setVisibility(View.GONE);
                        itemHolder.bigTextView.setVisibility(View.GONE);
                    }
                    break;
            }
            // The tap passes the card position, a poolSensorItems position as
            // handleIndicatorClick(Product, int) expects. CAN level indicators open nothing there.
            itemHolder.container.setOnClickListener(v -> this.fragment.handleIndicatorClick(device, position));
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ConnectedGardenIndicatorsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            ConnectedGardenIndicatorsSection.HeaderViewHolder h = (ConnectedGardenIndicatorsSection.HeaderViewHolder) viewHolder;
            h.tvTitle.setText(title);
            if (title.isEmpty()) {
                h.tvTitle.setVisibility(View.GONE);
            } else {
                h.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new ConnectedGardenIndicatorsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            ConnectedGardenIndicatorsSection.FooterViewHolder footerHolder = (ConnectedGardenIndicatorsSection.FooterViewHolder) holder;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
}


        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;
            ImageView mainImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);
                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                bigImageView.setVisibility(View.GONE);
                mainImageView = itemView.findViewById(R.id.mainImageView);
                // The main picture starts hidden; only the water level case shows it.
                mainImageView.setVisibility(View.GONE);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                curvesView = itemView.findViewById(R.id.curvesView);
                // Curve direction follows index parity, as in the other sensor footers.
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
}

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

}
