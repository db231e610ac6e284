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
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergedPoolFragment extends WFBLFragment
{
    /**
     * Lazily created singleton with no synchronisation, so it must only be used from the main
     * thread.
     */
    private static MergedPoolFragment instance = null;
    public static MergedPoolFragment getInstance()
    {
        if(instance == null)
        {instance = new MergedPoolFragment();}
        return instance;
    }

    /**
     * Dropping the instance makes the next getInstance() build a fresh fragment with empty item
     * lists.
     */
    public static void clearInstance(){if(instance!=null){instance=null;}}

    /**
     * input may be a whole input or one sub-sensor of input inputIndex.
     */
    static class PoolSensorItem{

        int sensorIndex;
        int inputIndex;
        Input input;
        Product device;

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
            // Integer.MAX_VALUE marks "no sub-sensor", so sensorIndex only names a real position
            // when the four-argument constructor was used.
            sensorIndex=Integer.MAX_VALUE;
        }

    }

    protected SwipeRefreshLayout swipeLayout;
    protected ImageView holderPicto;

    private ConstraintLayout parentLayout;
    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter recyclerViewAdapter;
    private View appBarBackground;
    private FloatingActionButton mSendButton;
    public RelativeLayout holder;

    private ArrayList<Product> controlDevices = new ArrayList<>();

    /**
     * Decides in onResume whether a plain refresh or initialChoice() runs.
     */
    private boolean hasBeenRead=false;

    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;
    private int mLaunched;

    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();
    private ArrayList<PoolSensorItem> poolSensorItems = new ArrayList<>();


    public enum PoolProgrammingItemType {POOLCOMMAND, POOLTECH, WATERLEVELREGULATOR, SWEELERROBOT, POOLEXTENDER, LOWI, A2EVOLTAGEREGULTOR, STERILORXP, AEROXP, POLYTROPICHEATPUMP, STERILOR_EVO, OPILOT}

    /**
     * The meaning of index depends on type. It is the program slot for POOLCOMMAND, the output
     * position for POOLTECH and STERILOR_EVO, the lighting line for POOLEXTENDER and OPILOT, and 0
     * for the single-item devices.
     */
    static class PoolProgrammingItem{

        int index;
        PoolProgrammingItemType type;
        Product device;

        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index){

            this.index=index;
            this.type=type;
            this.device=device;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.connected_garden_pool_fragment, container, false);

        parentLayout = v.findViewById(R.id.parentLayout);

        recyclerView=v.findViewById(R.id.recyclerView);
        swipeLayout=v.findViewById(R.id.swipe_container);
        holder=v.findViewById(R.id.holder);  holderPicto=v.findViewById(R.id.holder_imageView);
        appBarBackground = v.findViewById(R.id.appBarBackground);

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

        if(!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)){
            recyclerViewAdapter= new MergedRecyclerViewAdapter(this);
        }else{
            // Colour 0 is fully transparent, so the ui_v3 gradient set on parentLayout shows
            // through.
            appBarBackground.setBackgroundColor(0);
            recyclerViewAdapter = new ConnectedGardenMergedRecyclerViewAdapter(this);
        }

        recyclerView.setAdapter(recyclerViewAdapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity))
        {
            // Vertical-only grid; horizontal scrolling is refused.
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
                int viewType = recyclerViewAdapter.getSectionItemViewType(position);

                int spansCount;
                // Every item of an O'Pilot section spans the full row, whatever its view type.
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

        if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3)){
            parentLayout.setBackgroundResource(R.drawable.background_gradient_blue);
        }

        //monitoring devices
        if(connectedPool != null) {
            controlDevices=((BaseActivity) mActivity).connectedPool.getControlDevices();

            ArrayList<Product> devices = ((BaseActivity) mActivity).connectedPool.getProducts();
            for(Product device:devices) {
                // LoRa children copy the gateway's serial number as parent, along with its network
                // and web-server flags. Online status is only ever set here, never cleared.
                if (((BaseActivity) mActivity).connectedPool.getGateway() != null && device.isLoRaChild()) {

                    device.generalData.setParentSN(((BaseActivity) mActivity).connectedPool.getGateway().manufacturerData.getSN());
                    device.communicationData.setByNet(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByNet());
                    device.communicationData.setByWebSrv(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByWebSrv());
                    if(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isOnline()){device.communicationData.setOnline();}
                }
                // A Bluetooth device that has a bound BluetoothDevice is treated as online without
                // a network check.
                if(device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice()!=null){device.communicationData.setOnline();}

            }
        }

        // Pull-to-refresh is disabled in demo mode, but the listener is still registered.
        if(mActivity instanceof DemoFragmentActivity){swipeLayout.setEnabled(false);}
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onClickRefresh(null);

            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary,R.color.primary_dark);

        Drawable btnDrawable=ContextCompat.getDrawable(mActivity,R.drawable.passing_time_clock);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        btnDrawable.mutate();
        btnDrawable.setColorFilter(-657674,PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(btnDrawable);

        Drawable btnDrawable2=ContextCompat.getDrawable(mActivity,R.drawable.ic_send_white_48dp);
        btnDrawable2.mutate();
        btnDrawable2.setColorFilter(ContextCompat.getColor(mActivity,R.color.whitecolor),PorterDuff.Mode.SRC_ATOP);
        // Inside GardenMainActivity this fragment's own button is hidden and only the activity's
        // fab gets the icon. No click listener is attached to that fab here.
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

        ensureBleIsAvailable();

        updateUI();
        if(!controlDevices.isEmpty()) {
            // A value other than LAUNCHED_NONE means the user is coming back from a launched
            // screen. The differences are checked once, the flag is cleared so the next resume
            // takes the refresh path, and status polling restarts after 30000 ms (30 s).
            if (mLaunched != LAUNCHED_NONE) {
                mLaunched = LAUNCHED_NONE;
                checkDifferences();
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                updateUI();
            } else {if (hasBeenRead) {
                onClickRefresh(null);} else {initialChoice();}
            }
        }


//check if new pool module is in need
        Product module = null;
        // Only the first POOLTECH or STERILOR_EVO item is fetched, taken from poolProgrammingItems
        // as it stands when onResume runs.
        for (PoolProgrammingItem item : poolProgrammingItems) {
            if (item.type == PoolProgrammingItemType.POOLTECH || item.type == PoolProgrammingItemType.STERILOR_EVO) {
                module = item.device;
                break;
            }
        }

        // Demo modules are never fetched over the network. Both callbacks clear the busy state.
        if(module != null && !module.isDemo()){
            showBusy(true);
            Networking.getModule(module, new Runnable() {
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
            });
        }

        updateUI();

    }

    protected void initialChoice(){
        // With no control devices there is nothing to request, so only the UI is redrawn.
        if(controlDevices.isEmpty()){updateUI();}
        else{
            // Polling is stopped, the BLE link closed and queued "devicesRequests" cancelled
            // before the new status request, so older work does not run alongside it.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            showBusy(true);
            requestStatus();
        }
    }

    //pool programming

    public void setupPoolProgrammingItems(){
        // The list is rebuilt from scratch on every call. Items are appended in the order of the
        // checks below.
        poolProgrammingItems.clear();

        if(connectedPool != null) {

            Product mPoolController=connectedPool.getPoolController();
            if(mPoolController!=null){

                for(int i=0; i < mPoolController.poolProgramming.mPrograms.length; i++){
                    PoolProgramming.PoolProgram mProgram=mPoolController.poolProgramming.mPrograms[i];
                    // Reset programs are skipped, so the stored i keeps the slot in mPrograms and
                    // indices can have gaps.
                    if(!mProgram.isReset())
                    {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.POOLCOMMAND,mPoolController,i);
                    poolProgrammingItems.add(item);}
                }

                if(mPoolController.ipxData!=null) {
                    for (int i = 0; i < mPoolController.ipxData.getIpxModules().size(); i++) {
                        Product device = DataManager.getInstance().getDevice(mPoolController.ipxData.getIpxModules().get(i));
                        // Only IPX types 1 and 8 are used. Type 1 maps to POOLTECH and type 8 to
                        // STERILOR_EVO.
                        if (device != null && (device.ipxData.getmIpxType() == 1 || device.ipxData.getmIpxType() == 8)){
                            JSONObject moduleRaw=device.ipxData.getIpxDataJson();
                            // A module without "configurationCode" in its IPX JSON adds no item.
                            // Otherwise j is the position within outputsWithIpxDataSetted(), not
                            // within all outputs.
                            if(moduleRaw!=null && moduleRaw.has("configurationCode")){
                                for (int  j=0; j < device.outputsWithIpxDataSetted().size(); j++) {
                                    PoolProgrammingItem item = new PoolProgrammingItem(device.ipxData.getmIpxType() == 1 ? PoolProgrammingItemType.POOLTECH : PoolProgrammingItemType.STERILOR_EVO, device,j);
                                    poolProgrammingItems.add(item);
                                }
                            }
                        }
                    }
                }
            }

            if(connectedPool.getSweelerRobotController()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.SWEELERROBOT,connectedPool.getSweelerRobotController(),0);
            poolProgrammingItems.add(item);}

            if(connectedPool.getWaterLevelRegulator()!=null)
            {PoolProgrammingItem item=new PoolProgrammingItem(PoolProgrammingItemType.WATERLEVELREGULATOR,connectedPool.getWaterLevelRegulator(),0);
            poolProgrammingItems.add(item);}

            // A pool extender takes precedence, so O'Pilot lines are only listed when there is no
            // extender. Lines whose auxiliary type is undefined are skipped in both cases.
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

            if(mPoolSensor!=null)
            {for(int i=0; i<mPoolSensor.inputsData.getSettedSensorsCount(); i++){

                // A bus-connected sensor gives one item per non-reset sub-sensor, with i as the
                // input and j as the sub-sensor. Otherwise each input is one item with no
                // sub-sensor index.
                if(mPoolSensor.usesBusConnectedSensor()){
                    Input mInput=mPoolSensor.inputsData.mInputs[i];
                    for(int j=0; j< mInput.getSensors().size(); j++)
                    {if(!mInput.getSensors().get(j).isReset())
                    {poolSensorItems.add(new PoolSensorItem(mPoolSensor,mInput.getSensors().get(j),i,j));}}}
                else{poolSensorItems.add(new PoolSensorItem(mPoolSensor, mPoolSensor.inputsData.mInputs[i],i));}
            }}
            else{
                // Treatment-controller inputs are only listed when there is no pool sensor, and
                // the Pool Technologies controller wins over the Sterilor one.
                if(mPoolTreatment!=null){
                    for(int i=0; i<mPoolTreatment.inputsData.getSettedSensorsCount(); i++){
                        poolSensorItems.add(new PoolSensorItem(mPoolTreatment, mPoolTreatment.inputsData.mInputs[i],i));
                    }}else if(mSterilorTreatment!=null){
                        for(int i=0; i<mSterilorTreatment.inputsData.getSettedSensorsCount(); i++){
                            poolSensorItems.add(new PoolSensorItem(mSterilorTreatment, mSterilorTreatment.inputsData.mInputs[i],i));
                        }
                    }}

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
                if(mPoolSensor==null || mEmecBoard==null){for(int i=0; i<mPoolController.inputsData.getSettedSensorsCount(); i++){
                    poolSensorItems.add(new PoolSensorItem(mPoolController, mPoolController.inputsData.mInputs[i],i));
                }}else{for(int i=0; i<mPoolController.inputsData.getSettedSensorsCount(); i++){
                    // When both a pool sensor and an EMEC board exist, only the three thermometer
                    // types are dropped. All other controller inputs are still listed.
                    if(!Arrays.asList(new Input.SensorType[]{Input.SensorType.thermometer_PT100_external, Input.SensorType.thermometer_analog, Input.SensorType.thermometer_PT100}).contains(mPoolController.inputsData.mInputs[i].getType()))
                    {poolSensorItems.add(new PoolSensorItem(mPoolController, mPoolController.inputsData.mInputs[i],i));}}}
            }

            // Only input 0 is shown for these single-input devices, so mInputs must hold at least
            // one entry.
            if(mPressureAnalyzer!=null){poolSensorItems.add(new PoolSensorItem(mPressureAnalyzer, mPressureAnalyzer.inputsData.mInputs[0], 0));}

            if(mWaterLeveltRegulator!=null){poolSensorItems.add(new PoolSensorItem(mWaterLeveltRegulator, mWaterLeveltRegulator.inputsData.mInputs[0], 0));}

            if(mPoolSystemPowerSupplyController!=null) {
                poolSensorItems.add(new PoolSensorItem(mPoolSystemPowerSupplyController, mPoolSystemPowerSupplyController.inputsData.mInputs[0], 0));
            }

            if(mPowerMonitoringController!=null) {
                for(int i=0; i<mPowerMonitoringController.inputsData.mInputs.length; i++){
                    // Only modbusRTU1 inputs are scanned, and within them only energyMeter and
                    // energyMeterExport sub-sensors become items.
                    if(mPowerMonitoringController.inputsData.mInputs[i].getType() == Input.SensorType.modbusRTU1){
                        for(int j=0; j<mPowerMonitoringController.inputsData.mInputs[i].getSensors().size(); j++){
                            if(mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j).getType() == Input.SensorType.energyMeter){
                                poolSensorItems.add(new PoolSensorItem(mPowerMonitoringController, mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j), j));
                            }
                            if(mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j).getType() == Input.SensorType.energyMeterExport){
                                poolSensorItems.add(new PoolSensorItem(mPowerMonitoringController, mPowerMonitoringController.inputsData.mInputs[i].getSensors().get(j), j));
                            }
                        }
                    }
                }

            }

            if(canController!=null) {
                // This loop walks the whole mInputs array rather than the set count, and skips
                // reset inputs instead.
                for (int i = 0; i < canController.inputsData.mInputs.length; i++) {
                    if (!canController.inputsData.mInputs[i].isReset()) {
                        poolSensorItems.add(new PoolSensorItem(canController, canController.inputsData.mInputs[i], i));
                    }
                }
            }

        }

    }

    public void onClickRefresh(View view){
        // A refresh arriving while the fragment is not resumed is ignored, since it would restart
        // polling and BLE work for a hidden screen.
        if (!isResumed) {return;}
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");
        requestStatus();
    }

    /**
     * Each periodic status-detect tick simply issues a new status request.
     */
    @Override
    protected void fonctionRunnableStatusDetect(){requestStatus();}

    protected void configRequest()
    {
        showBusy(true);

        if(connectedPool!=null)
        {JSONObject mBatchRequestJson= new JSONObject();
            if(!controlDevices.isEmpty()){
                try{JSONArray serialNumbers = new JSONArray();
                    for(Product controlDevice:controlDevices)
                    {if(!controlDevice.isRelayProduct() && DataManager.getInstance().getLastDevice(controlDevice)!=null) {
                        // LoRa children follow the gateway's web-server flag. Every other device
                        // is forced off the web server for this write.
                        if(connectedPool.getGateway() != null && controlDevice.isLoRaChild()) {
                            controlDevice.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if(connectedPool.getGateway().communicationData.isOnline()){controlDevice.communicationData.setOnline();}
                        }else{controlDevice.communicationData.setByWebSrv(false);}

                        if(controlDevice.communicationData.isByBluetooth() && controlDevice.communicationData.getBluetoothDevice()!=null){controlDevice.communicationData.setOnline();}

                        serialNumbers.put(controlDevice.manufacturerData.getSN());}
                    }
                    mBatchRequestJson.put("serialNumbers", serialNumbers);
                }
                catch (JSONException ignore){}
                // The busy indicator stays on after the batch write is started. It is cleared here
                // only when there is nothing to send.
                connectedPool.batchDevicesWrite(mBatchRequestJson);}
            else{
                showBusy(false);
                updateUI();}
        }else{   showBusy(false);
            updateUI();}

    }

}
