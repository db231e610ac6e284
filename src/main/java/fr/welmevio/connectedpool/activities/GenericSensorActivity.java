/*
 * Drives the detail screen for one sensor product: header, product picture, signal, battery and
 * alert icons, a state line, and a sectioned list of configured inputs with an optional
 * add-a-sensor row and electricity-generation row. Device operations (identification, status read,
 * name or configuration write) start only when no asynchronous access is in progress, show the
 * busy state, and finish through ProductEvent callbacks on the main thread, which redraw through
 * updateUI. The DataManager device cache holds the values the screen edits and sends; the send
 * button and state line compare it with the live device. onResume chooses between a first read, a
 * refresh, or catch-up after a child activity using mLaunched and hasBeenRead, and status polling
 * is rescheduled 30 seconds after each status read, write or return.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GenericSensorActivity extends WFBLActivity {

    public static final int GENERIC_SENSOR_ACTIVITY = 4322;

    /**
     * onResume only tests mLaunched against LAUNCHED_NONE and LAUNCHED_INFO, so the other values
     * set by the list click handlers (4323, 4330) also take the return-from-child path there.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;

    private ImageView mRssiImageView;
    private ImageView mBatteryImageView;
    private ImageView mAlertImageView;
    private ImageView mDialogTimeImageView;
    private GenericSensorRecyclerViewAdapter recyclerViewAdapter;
    protected SwipeRefreshLayout swipeLayout;
    protected FloatingActionButton mSendButton;
    protected boolean mBatteryReported;
    // ! a cause de l'appel de l'activité secondaire
    private int mLaunched;

    private RecyclerView recyclerView;

    /**
     * Views are looked up here, but the first device request waits for onResume, which reaches
     * initialChoice only when neither hasBeenRead nor mLaunched is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_sensors_activity);

        // Reset per instance so the connection-lost message in onProductEvent is shown at most
        // once while this screen lives.
        mWarningTold = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar title is blanked; the device name is shown in mEnteteTextView instead.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // Stays hidden until updateSendButton decides visibility on the first updateUI.
        mSendButton.setVisibility(View.GONE);
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

        //display resize
        Display display = getWindowManager().getDefaultDisplay();
        // The banner is requested at full screen width and a third of the screen height, e.g. a
        // 1080x1920 display asks for 1080x640.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y / 3;

        //banner
        ImageView bannerImageView = (ImageView) findViewById(R.id.banner);
        // INVISIBLE keeps the banner's layout space while showing no image.
        if (App.getInstance().isConnectedGardenBased()){
            bannerImageView.setVisibility(View.INVISIBLE);
        } else {
            Bitmap banner = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height);
            bannerImageView.setImageBitmap(banner);
        }

        mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
        mDialogTimeImageView = (ImageView) findViewById(R.id.dialogTimeImageView);
        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTimeStatusDetailsPopup();
            }
        });

        //load input recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is bound to the cached copy, so the list reflects edited input settings
        // rather than the live device; all its sections start hidden until update() runs.
        recyclerViewAdapter = new GenericSensorRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        //swipe refresh
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the refresh button path; onClickRefresh stops the spinner
                // at once and relies on showBusy for progress.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // initGUID sets the header text and product picture; the state views below are looked up
        // afterwards because updateState needs them.
        initGUID();

        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // mutate() gives this menu icon its own drawable state so the tint does not spread to
        // other users of the same resource.
        Drawable infoDrawable = menu.findItem(R.id.info).getIcon();
        infoDrawable.mutate();
        infoDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    /**
     * The info item goes through onClickInfo so mLaunched is set before leaving, letting onResume
     * refresh on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        switch (id) {
            case R.id.info:
                onClickInfo(null);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The product picture is chosen by manufacturer type; US and EU variants of the same family
     * share one picture, and every other type leaves picto null, which clears the image view.
     */
    @Override
    protected void initGUID() {

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        Drawable picto = null;

        switch (device.manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRMS_US:
                picto = ContextCompat.getDrawable(this, R.drawable.lr_ms_photo);
                break;
            case 125:
                break;
            case CtesWFBL.MTYPE_LRFL_US:
                picto = ContextCompat.getDrawable(this, R.drawable.lr_fl_photo);
                break;
            case CtesWFBL.MTYPE_LRMS_EU:
                picto = ContextCompat.getDrawable(this, R.drawable.lr_ms_photo);
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
                picto = ContextCompat.getDrawable(this, R.drawable.lr_fl_photo);
                break;
            case 118:
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
                break;
           default:
               break;
        }

        ((ImageView) findViewById(R.id.productImageView)).setImageDrawable(picto);
    }

    /**
     * hasCurrent is not consulted: an online, idle device gets an identification request (answered
     * by DEVICE_IDENTIFIED), otherwise the cached state is just drawn.
     */
    @Override
    protected void initialChoice(boolean hasCurrent) {
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            requestInfo();
        } else {
            updateUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // skipOnResume is set before launching the firmware update activity, so the resume that
        // follows is skipped once and the flag cleared.
        if (skipOnResume) {
            skipOnResume = false;
        } else {
            mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            // Returning from a child activity: apply any pending push update, redraw, clear the
            // launch flag, compare edits, then read status now if a parent Bluetooth device
            // exists, else schedule status detection in 30 s.
            if (mLaunched != LAUNCHED_NONE) {
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate(device);
                }
                if (mLaunched == LAUNCHED_INFO) {
                    // s'il n'y a pas de nom, juste pour qu'il s'affiche
                    mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                }
                updateUI();

                mLaunched = LAUNCHED_NONE;
                // Must follow the mLaunched reset; checkDifferences may save or drop the cached
                // copy and push a changed configuration.
                checkDifferences();
                recyclerViewAdapter.update();
                if (device.communicationData.getParentBluetoothDevice() != null) {
                    requestStatus();
                } else {
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                }
            } else if (hasBeenRead) {
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate(device);
                }
                onClickRefresh(null);
            } else {
                // init
                if (DataManager.getInstance().getLastDevice(device) != null) {
                    initialChoice(true);
                } else {
                    DataManager.getInstance().dropCurrent(device);
                    initialChoice(false);
                }
            }
        }
    }

    /**
     * The cached copy is saved when its name differs from the device's and dropped otherwise; a
     * configuration difference is measured against the last saved device when one exists, else
     * against the live device, and if found the cache is sent with updateIJCModule without
     * callbacks.
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();
        boolean nameCanged = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName());
        boolean configurationDifferent;
        if (DataManager.getInstance().getLastDevice(device) != null) {
            configurationDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
        } else {
            configurationDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
        }
        if (nameCanged) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        } else {
            DataManager.getInstance().dropCurrent(device);
        }
        if (configurationDifferent) {
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);
        }
    }

    /**
     * Visible when the device is idle and either its configuration differs from the cache or the
     * cache is not marked as sent; enabled only while online. INVISIBLE, unlike the GONE set in
     * onCreate, keeps its layout space.
     */
    protected void updateSendButton() {
        boolean visible = !device.isAsynchronouslyAccessed() &&
                (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device)) || !DataManager.getInstance().getDeviceCache(device).generalData.hasBeenSent());
        mSendButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }

    /**
     * Only toggles the enabled flag, with no other visual change.
     */
    @Override
    public void enableView(View v, boolean activivate) {
        v.setEnabled(activivate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case InfoNGActivity.INFO_ACTIVITY:
                // The info screen can ask for a firmware update; skipOnResume stops the onResume
                // logic from running during that hand-off.
                if (resultCode == InfoNGActivity.INFO_ACTIVITY_RESULT_DFU) {
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                break;
            case BleDfuActivity.BLE_DFU_ACTIVITY:
                // Success resets the state so the next onResume takes the first-display path and
                // the next DEVICE_UPDATED is handled as a first status; failure marks the device
                // offline and redraws.
                if (resultCode == Activity.RESULT_OK) {
                    mLaunched = LAUNCHED_NONE;
                    hasBeenRead = false;
                    isFirstStatus = true;
                } else {
                    //LED déconnection
                    SoundPlayer.getInstance().playSound(false);
                    device.communicationData.setOffLine();
                    updateUI();
                }
                break;
        }
    }

    /**
     * Title is the station string, the given name and the default suffix, joined by spaces; the
     * positive button only dismisses.
     */
    protected void showValveDefauts(String name) {
        String titre = String.format("%s %s %s", getString(R.string.station), name, getString(R.string.endefaut));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titre);
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.show();
        // getButton is called after show() because the dialog's buttons exist only once it is
        // shown.
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * State text priority: the status string while an operation runs, then the new-programming
     * notice when the device differs from the cache, else synchronisation OK.
     */
    protected void updateState() {
        if (mRssiImageView != null) {
            updateRssiImage(device, mRssiImageView);
        }

        if (mBatteryImageView != null) {
            updateBatteryImage(device, mBatteryImageView);
        }

        updateValveSensorTimeAlert(device, mAlertImageView);
        updateLoRaStatus(device, mDialogTimeImageView);

        String state = getString(R.string.synchroOK);
        if (device.isAsynchronouslyAccessed()) {
            state = Utilitaires.statusString(device);
        } else if (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device))) {
            state = getString(R.string.newProgrammingToSend);
        }

        // Any pending status-text update is cancelled before the text is set, then re-posted for
        // 1500 ms only when the device is idle.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(state);

        if (!device.isAsynchronouslyAccessed()) {
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);
        }

        if (device.isBattery()) {
            checkBattery();
        }
    }

    /**
     * The flag must be set before clickInfo so the next onResume treats the return as coming from
     * the info screen.
     */
    public void onClickInfo(View v) {
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    /**
     * The send button is disabled and polling cancelled first. If the name changed, Wi-Fi HTTP v2
     * devices not reached by Bluetooth get a configuration write, others a name write; with an
     * unchanged name only the configuration is written.
     */
    @Override
    public void onClickTransmit(View v) {
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
            if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth()) {
                configRequest();
            } else {
                nameRequest();
            }
        } else {
            configRequest();
        }
    }

    /**
     * Left empty, so this screen adds no action to the status-detection hook.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
    }

    /**
     * The argument is the input's index in mInputs, not its row in the list; mLaunched 4323 makes
     * onResume refresh on return.
     */
    public void handleSection1ListClick(int position){
        mLaunched = 4323;
        Intent intent = new Intent(mThisActivity, SensorInputDataCollectionActivity.class);
        intent.putExtra("fr.welmevio.connectedpool.input", position);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleSection2ListClick(int position){
        // Adding a sensor needs a non-empty user token; the extra carries the count of configured
        // sensors, e.g. 2 when two inputs are set.
        if (!App.getInstance().getUserToken().isEmpty()) {
            mLaunched = 4330;
            Intent intent = new Intent(mThisActivity, GenericSensorTypesActivity.class);
            intent.putExtra("fr.welmevio.connectedpool.input", DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount()); // nextFreeInput to add
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }else{
            showAccountConnexionRequiredPopup();
        }
    }

    // refresh
    public void onClickRefresh(View v) {
        // Ignored unless isResumed is set. Pending status detection is cancelled so it does not
        // overlap this read, and the spinner is stopped at once.
        if (!isResumed) {
            return;
        }
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        requestStatus();
        swipeLayout.setRefreshing(false);
    }

    /**
     * Each request below does nothing while an asynchronous access is in progress, and shows the
     * busy state, which the matching ProductEvent handler clears.
     */
    protected void configRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            // The cached copy is what gets written, so edits made on this screen reach the device
            // here.
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    protected void requestInfo() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        }
    }

    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * Also requires the device to be online, unlike the other requests.
     */
    protected void requestStatus() {
        if (!device.isAsynchronouslyAccessed() && device.communicationData.isOnline()) {
            showBusy(true);
            device.readState(null);
        }
    }

    protected void requestRead() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.readConfiguration();
        }
    }

    /**
     * Header, list, send button, then state icons and text, all redrawn from the current device
     * and cache.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        recyclerViewAdapter.update();
        updateSendButton();
        updateState();
    }

    /**
     * Events are acted on only while this screen is resumed and only for its own device, after the
     * base class has seen them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                // key requested
                case ProductEvent.KEY_CHANGED:
                    // The device asked for a key; the value from the event body is passed to
                    // askForKey.
                    askForKey(event.body.getInt("key"), device);
                    break;
                // connection lost
                case ProductEvent.ERROR_COM:
                    //LED déconnection
                    SoundPlayer.getInstance().playSound(false);
                    // Clears the busy state left by the failed request before redrawing with
                    // whatever a received push supplies.
                    showBusy(false);
                    if (mWarningTold == false) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }
                    updateUI();
                    break;
                // configuration sent
                case ProductEvent.DEVICE_WRITTEN:
                    // After a write the screen is redrawn, the sent data reported to the server,
                    // and polling restarted in 30 s.
                    updateUI();
                    showBusy(false);
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);

                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;
                // identification read
                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
                    break;
                // status read
                case ProductEvent.DEVICE_UPDATED:
                    // On the first status only: with a last saved device, its fields go into the
                    // cache, then the live status and IP address on top; without one, the cache is
                    // first compared with the device, then the device's fields and status are
                    // copied in.
                    if (isFirstStatus) {
                        checkProductUpdate(device);
                        if (DataManager.getInstance().getLastDevice(device) != null) {
                            // sauvegarde de la config
                            device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
                        }
                        if (DataManager.getInstance().getLastDevice(device) != null) {
                            DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            // sinon modif ip mais pas de backup
                            DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                        } else {
                            boolean backup = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                            // An automatic backup is added only if the cache differed before the
                            // copy, the device is not just created and has no cellular parent; the
                            // callback does nothing.
                            if (backup && !device.generalData.isJustCreated()) {
                                if (!device.hasCellularParent()){
                                    NetworkingModule.INSTANCE.addBackup(
                                            device,
                                            mThisActivity.getString(R.string.automaticBackup),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                }
                                            },
                                            null);
                                }
                            }
                        }
                    }
                    // Later DEVICE_UPDATED events skip the copy, and hasBeenRead makes onResume
                    // take the refresh path; the status is also reported to the server on every
                    // read.
                    isFirstStatus = false;
                    hasBeenRead = true;
                    statusHasBeenDone = true;
                    updateUI();
                    // s'il y a un catch
                    NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);
                    showBusy(false);
                    // Status detection is scheduled 30 s after every status read, keeping the poll
                    // going.
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;
            }
        }
    }

    /**
     * A single row showing the device's generated power with a green output picture; it is added
     * only for products with a secondary power source.
     */
    static class electricityGenerationSection extends Section {

        GenericSensorActivity activity;
        String title;
        int index;

        public electricityGenerationSection(GenericSensorActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new electricityGenerationSection.CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            electricityGenerationSection.CustomViewHolder itemHolder = (electricityGenerationSection.CustomViewHolder) holder;

            // Only index 0 is filled, and the adapter always creates this section with index 0.
            if (index == 0){
                itemHolder.tvTitle.setText(activity.getString(R.string.electricityGeneration));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                // A value of 250 shows as "250 " followed by the milliwatt unit string.
                itemHolder.tvInfo.setText(activity.device.generalData.getElectricityGeneration() + " " + activity.getString(R.string.compactMilliWatt));
                itemHolder.tvInfo.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                Drawable output = ContextCompat.getDrawable(activity, R.drawable.programme_out1);
                output.mutate();
                output.setColorFilter(ContextCompat.getColor(activity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                itemHolder.ivProduct.setImageDrawable(output);
                itemHolder.ivProduct.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The product image starts GONE and is made visible by onBindItemViewHolder.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }

        }
    }

    // classe interne recyclerviewGenericSensorData
    private class GenericSensorRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private Product product;

        /**
         * Sections are keyed "0" (configured inputs), "1" (add-a-sensor row) and "2" (electricity
         * row, only with a secondary power source); all start hidden until update().
         */
        public GenericSensorRecyclerViewAdapter(Product device) {
            this.product = device;

            addSection(String.valueOf(0), new CustomSection((GenericSensorActivity) mThisActivity, null, 0));
            addSection(String.valueOf(1), new CenteredSection((GenericSensorActivity) mThisActivity, "", 0));

            getSection(String.valueOf(0)).setVisible(false);
            getSection(String.valueOf(1)).setVisible(false);

            if (product != null && product.hasSecondaryPowerSource()){
                addSection(String.valueOf(2), new electricityGenerationSection((GenericSensorActivity) mThisActivity, null, 0));
                getSection(String.valueOf(2)).setVisible(false);
            }
        }

        /**
         * The inputs section is always shown. The add-a-sensor row appears only outside
         * connected-garden builds, when fewer sensors are set than inputs (e.g. 2 of 4), and when
         * the device is reached by Bluetooth with no parent Bluetooth device.
         */
        public void update(){
            getSection(String.valueOf(0)).setVisible(true);

            // "add a sensor" section
            if (!App.getInstance().isConnectedGardenBased()
                    && (product.inputsData.getSettedSensorsCount() < product.manufacturerData.getNbIn())
                 && device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null) {
                getSection(String.valueOf(1)).setVisible(true);
            }else{
                getSection(String.valueOf(1)).setVisible(false);
            }

            if (product.hasSecondaryPowerSource()){
                getSection(String.valueOf(2)).setVisible(true);
            }

            // recyclerViewAdapter is this adapter once onCreate has assigned it, so every section
            // is rebound.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Non-static so it can read the activity's device; with index 0 it lists one row per input
     * whose type is defined in the cache.
     */
    class CustomSection extends Section {

        GenericSensorActivity activity;
        String title;
        int index;

        public CustomSection(GenericSensorActivity activity, String title, int index) {
            super(R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                return DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount();
            } else {
                return 1;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        /**
         * Row position p maps to the p-th defined input, scanning up to the smaller of getNbIn and
         * the mInputs length. With types temp, undefined, pH, position 1 skips index 0 (counter
         * becomes 1), skips undefined index 1 and binds index 2.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CustomViewHolder itemHolder = (CustomViewHolder) holder;
            if (index == 0){
                int counter = 0;
                for (int indexInput = 0; (indexInput < DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbIn()) && (indexInput < DataManager.getInstance().getDeviceCache(device).inputsData.mInputs.length); indexInput++) {
                    if (DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[indexInput].getType() != Input.SensorType.undefined) {
                        if (position == counter) {
                            String inputName = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[indexInput].getName();
                            // An empty input name falls back to the type's text.
                            itemHolder.tvTitle.setText(inputName.isEmpty() ? DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[indexInput].getType().toString() : inputName);
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                            Drawable sensorDrawable = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[indexInput].getType().getTypePicto());
                            // mutate() keeps the tint from changing the shared picture used by
                            // other rows.
                            sensorDrawable.mutate();
                            sensorDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.ivProduct.setImageDrawable(sensorDrawable);

                            itemHolder.ivProduct.setVisibility(View.VISIBLE);

                            final int finalIndex = indexInput;
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.handleSection1ListClick(finalIndex);
                                }
                            });
                            break;
                        } else {
                            counter++;
                        }
                    }
                }
            }
        }

        /**
         * Alert icon and info text are hidden since input rows show only a picture and a name.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }

        }
    }

    /**
     * A single uppercase add-a-sensor row in the primary colour; its header shows the title given
     * by the adapter, which is empty.
     */
    static class CenteredSection extends Section {

        GenericSensorActivity activity;
        String title;
        int index;

        public CenteredSection(GenericSensorActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.centered_custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredSection.CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CenteredSection.CustomViewHolder itemHolder = (CenteredSection.CustomViewHolder) holder;
            itemHolder.tvTitle.setText(activity.getString(R.string.addASensor).toUpperCase());
            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            itemHolder.ivProduct.setVisibility(View.GONE);

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleSection2ListClick(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The title is shown in capitals through setAllCaps, leaving the stored string unchanged.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }

        }

        /**
         * Only the title and click target are used; the alert icon and info text are hidden here
         * and the product image in onBindItemViewHolder.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }

        }
    }
}
