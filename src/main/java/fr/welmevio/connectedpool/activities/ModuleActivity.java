/*
 * Drives the screen for one connected device: a sectioned list of irrigation actions, configured
 * input sensors and an add-sensor row, plus header icons, a status line and a send button. Edits
 * live in the device cache from DataManager and are compared with the live device and with a last
 * saved copy, and those comparisons drive the send button, the status text, local saving and
 * remote backups. Devices not accessed asynchronously are read and written through their own
 * methods, with results arriving as ProductEvent in onProductEvent. Asynchronously accessed
 * devices go through NetworkingModule callbacks instead. mLaunched records which child screen was
 * opened, so onResume knows what to copy back when the user returns.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.WindowManager;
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
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleActivity extends WFBLActivity {

    public static final int MODULE_ACTIVITY = 4342;

    /**
     * Codes stored in mLaunched. onResume treats MANUAL, INFO and ON_OFF specially, while the
     * other codes only lead to the shared refresh and difference check on return.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_MANUAL = 2;
    private static final int LAUNCHED_PROGRAM = 3;
    private static final int LAUNCHED_VALVES = 4;
    private static final int LAUNCHED_ON_OFF = 5;
    private static final int LAUNCHED_ADVANCED = 6;
    private static final int LAUNCHED_INPUT = 7;

    /**
     * Écran lancé depuis cette activité (LAUNCHED_*)
     */
    private int mLaunched;

    private RecyclerView recyclerView;
    /**
     * Built in onCreate around the device cache; which sections it holds is fixed at construction,
     * and only their visibility changes afterwards.
     */
    private ModuleRecyclerViewAdapter recyclerViewAdapter;
    private ImageView mBatteryImageView;
    private ImageView mRssiImageView;
    private ImageView mAlertImageView;
    private ImageView mDialogTimeImageView;
    protected FloatingActionButton mSendButton;
    protected SwipeRefreshLayout swipeLayout;
    protected boolean mBatteryReported;
    /**
     * Holds at most one alert dialog; showAlertsPopupIfNeeded dismisses the previous one before
     * showing a new one, so popups never stack.
     */
    protected AlertDialog alertsPopup;
    /**
     * Set by a MODE_CHANGED event and never cleared in this class, so from then on every
     * DEVICE_IDENTIFIED event is ignored for the life of this activity.
     */
    private boolean modeDidChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity);

        // Cleared so the "connection lost" message can be shown once; the ERROR_COM handler and
        // the failure path of ackOutputsAlerts set it back to true after showing it.
        mWarningTold = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSendButton = findViewById(R.id.sendButton);
        // Hidden until updateSendButton runs, which switches between VISIBLE and INVISIBLE rather
        // than back to GONE.
        mSendButton.setVisibility(View.GONE);

        // Starting with no launched screen sends the first onResume into the initial-load branch.
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

        // The banner is decoded at full screen width and one third of the height; a 1080x1920
        // display, for example, asks for 1080x640.
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y/3;

        ImageView banner = findViewById(R.id.banner);

        if (App.getInstance().isConnectedGardenBased()) {
            // INVISIBLE, unlike GONE, keeps the banner's space in the layout.
            banner.setVisibility(View.INVISIBLE);
        } else {
            Bitmap decodedSampledBitmapFromResource = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height);
            banner.setImageBitmap(decodedSampledBitmapFromResource);
        }

        mAlertImageView = findViewById(R.id.alertImageView);

        mDialogTimeImageView = findViewById(R.id.dialogTimeImageView);
        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTimeStatusDetailsPopup();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter wraps the cached copy of the device, so the rows reflect pending edits
        // rather than the live device.
        recyclerViewAdapter = new ModuleRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // Set up a refresh indicator
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe-to-refresh uses the same path as a manual refresh, with no view passed.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // initGUID assigns mEnteteTextView, so it has to run before the name is set on it a few
        // lines below.
        initGUID();

        mBatteryImageView = findViewById(R.id.batteryImageView);
        mRssiImageView = findViewById(R.id.rssiImageView);
        mStateTextView = findViewById(R.id.stateTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        Drawable infoMenuItemDrawable = menu.findItem(R.id.info).getIcon();
        // mutate gives this icon its own drawable state, so the colour filter does not tint other
        // users of the same resource.
        infoMenuItemDrawable.mutate();
        infoMenuItemDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Only the info item is handled here. Every other item, including the up arrow, goes to
        // the superclass and returns its result.
        boolean flag = true;

        if (id == R.id.info) {
            onClickInfo(null);
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected void initGUID(){
        // This is where the header text view is first looked up; onCreate, onResume and updateUI
        // all depend on this assignment.
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        ImageView photoImageView = findViewById(R.id.productImageView);
        photoImageView.setImageDrawable(device.getPhoto(false));
    }

    @Override
    protected void initialChoice(boolean existingDeviceFound) {
        // An offline device is only shown from cached data. An online one is identified, or read
        // over the network when it is accessed asynchronously.
        if (!device.communicationData.isOnline()) {
            updateUI();
        } else {
            requestInfo();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // One-shot skip, set by onActivityResult just before the firmware update screen is
        // launched, so this resume does not start a read.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        // mode lancé
        if (mLaunched != LAUNCHED_NONE) {

            // A push received meanwhile is applied before the cache is compared.
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate(device);
            }

            switch (mLaunched) {
                case LAUNCHED_MANUAL:
                    // After manual or on/off control, the live device status and irrigation status
                    // are copied into the cache so the list shows what the device now reports. The
                    // cache's configuration is left as it is.
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    device.irrigationStatusData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).irrigationStatusData);
                    break;
                case LAUNCHED_INFO:
                    mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                    break;
                case LAUNCHED_ON_OFF:
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    device.irrigationStatusData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).irrigationStatusData);
                    break;
            }

            updateUI();

            // RAZ mode
            mLaunched = LAUNCHED_NONE;

            // contrôle les différences
            checkDifferences();

            // si bluetooth avec une cellulaire, demande statut
            if ((device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_EU ||
                    device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_US) &&
                device.communicationData.getParentBluetoothDevice() != null) {
                requestStatus();
            } else {
                // enclenche la détection
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        } else { // chargement initial
            // Already read once, for example when coming back from the background, so only a
            // silent refresh is run. onClickRefresh returns early unless isResumed.
            if (hasBeenRead) {

                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate(device);
                }

                // relance une lecture silencieuse
                onClickRefresh(null);
            } else {
                // With no last saved copy, any saved intermediate cache is dropped first, so the
                // first read starts from the device itself.
                if (DataManager.getInstance().getLastDevice(device) != null) {
                    initialChoice(true);
                } else {
                    DataManager.getInstance().dropCurrent(device);
                    initialChoice(false);
                }
            }
        }
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        // la configuration ou la programmation a changée ?
        boolean sauvegarderIntermediaire = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) ||
                DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        // Example: editing only a program makes the cache's programming differ from both device
        // and last copy, so the cache is saved locally and only updateIJCPrograms runs.
        boolean backupInConfiguration = false;
        boolean backupInProgramming = false;
        if (DataManager.getInstance().getLastDevice(device) != null) {
            backupInConfiguration = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
            backupInProgramming = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(DataManager.getInstance().getLastDevice(device));
        } else {

            backupInConfiguration = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
            backupInProgramming = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device);
        }


        // Unsent edits survive by being saved. Otherwise the stored intermediate copy is removed
        // so it cannot be restored later.
        if (sauvegarderIntermediaire) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        } else {
            DataManager.getInstance().dropCurrent(device);
        }

        // backup module if needed
        if (backupInConfiguration) {
            // Both callbacks are null, so the result of this update is not acted on here.
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);
        }

        // backup programming if needed
        if (backupInProgramming) {
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
        }
    }

    /**
     * Shows the send button only when the live device and the cache differ in programming or
     * configuration. For example, pending edits while offline give a visible but disabled button.
     */
    protected void updateSendButton() {

        // il y a une différence ?
        boolean different;

        // Asynchronously accessed devices never show the button, so configRequest and nameRequest,
        // which do nothing for them, are not reached through it.
        if (device.isAsynchronouslyAccessed()) {
            different = false;

        } else {
            different = device.isProgrammingDifferent(DataManager.getInstance().getDeviceCache(device)) || device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device));

        }
        // affiche le bouton si sync et différent
        int visibility = different ? View.VISIBLE : View.INVISIBLE;
        mSendButton.setVisibility(visibility);

        if (visibility == View.VISIBLE) {

            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }

    @Override
    public void enableView(final View v, final boolean state) {
        v.setEnabled(state);
    }

    // appelé lors du retour d'une activité lancée par startActivityForResult()
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case InfoNGActivity.INFO_ACTIVITY:
                if (resultCode == InfoNGActivity.INFO_ACTIVITY_RESULT_DFU) {
                    // Setting skipOnResume first stops the next resume from reading the device
                    // while the update screen takes over.
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                break;

            case BleDfuActivity.BLE_DFU_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful update, every read flag is reset and the cache dropped,
                    // so the next onResume reloads as on first open and the next DEVICE_UPDATED
                    // runs the first-status checks again.
                    mLaunched = LAUNCHED_NONE;
                    DataManager.getInstance().dropCurrent(device);
                    hasBeenRead = false;
                    isFirstStatus = true;
                }else{

                    SoundPlayer.getInstance().playSound(false);

                    // After a failed update the device is marked offline, so updateUI disables
                    // sending and later status requests do nothing for a directly accessed device.
                    device.communicationData.setOffLine();
                    updateUI();
                }
                break;
        }
    }

    /**
     * Refreshes the header icons and the status line, then checks the battery. The status starts
     * as "synchro OK" and is overridden in order by the asynchronous status string, or by "new
     * programming to send" when the program or the name differs from the cache.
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

        // update status
        String status = getString(R.string.synchroOK);

        // si asynchrone
        if (device.isAsynchronouslyAccessed()) {
            status = Utilitaires.statusString(device);
        } else {

            // à envoyer ?
            // 1.
            if (device.irrigationData != null) {

                if (device.irrigationData.isProgramDifferent(DataManager.getInstance().getDeviceCache(device).irrigationData)) {
                    status = getString(R.string.newProgrammingToSend);
                }
            }

            // 2.
            if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                status = getString(R.string.newProgrammingToSend);
            }
        }

        // Removing any pending callback before posting keeps at most one status runnable queued;
        // it fires 1.5 s after the text is set.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);

        mStateTextView.setText(status);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);

        // Vérifie le niveau de batterie si l'appareil est sur batterie
        if (device.isBattery()) {
            checkBattery();
        }
    }

    // *******************
    // *******************
    // CALLBACK METHODS
    // *******************
    // *******************

    // Info
    public void onClickInfo(View v) {
        // Set before clickInfo so that onResume refreshes the header name on return.
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    // transmission de la station
    @Override
    public void onClickTransmit(View v) {
        // Disabled at once to stop a second tap. It is re-enabled only by a later
        // updateSendButton, through updateUI.
        enableView(mSendButton, false);

        // contrôle la cohérence si manuel, programme, commande saisie
        String messageConsistency = Utilitaires.checkConsistencyIrrigation(DataManager.getInstance().getDeviceCache(device));
        // An empty message means the cache passed the consistency check; any text is an error list
        // shown in the dialog below.
        if (messageConsistency.length() == 0) {
            // stoppe la détection de transmission
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

            // si name a changé
            if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {

                // en WiFi HTTP v2 hors Bluetooth, le nom part avec la configuration
                if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth()) {
                    // With this combination the name travels with the configuration. Otherwise a
                    // changed name is sent alone, and the configuration is not written in this
                    // call.
                    configRequest();
                } else { // envoi nom
                    nameRequest();
                }
            } else { // envoi config
                configRequest();
            }
        } else {
            // construit la liste
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
            messageDialog.setMessage(messageConsistency);
            messageDialog.setTitle(R.string.erreurspgm);
            messageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // updateUI re-evaluates the send button after the error is shown.
                    updateUI();
                }
            });

            Dialog dialog = messageDialog.show();
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Maps a row of IrrigationSection to a child screen. Row 0 opens manual control and row 1
     * programs. Row 2 opens on/off for this device type or programming type 1, and stations
     * otherwise. Row 3 is listed only when the cache's programming type is 0, and then opens
     * on/off.
     */
    public void handleIrrigationSectionListClick(int position) {

        // sans appareil, ne réagit pas
        if (device != null) {

            Intent intent = new Intent();

            switch (position) {
                case 0:
                    mLaunched = LAUNCHED_MANUAL;
                    intent.setClass(this, ManualActivity.class);
                    break;
                case 1:
                    mLaunched = LAUNCHED_PROGRAM;
                    intent.setClass(this, ProgramActivity.class);
                    break;
                case 2:
                    if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
                        mLaunched = LAUNCHED_ON_OFF;
                        intent.setClass(this, OnOffActivity.class);
                    } else if (device.irrigationData.mProgrammationType == 1) {
                        mLaunched = LAUNCHED_ON_OFF;
                        intent.setClass(this, OnOffActivity.class);
                    } else {
                        mLaunched = LAUNCHED_VALVES;
                        intent.setClass(this, ValvesActivity.class);
                    }
                    break;
                case 3:
                    if (device.irrigationData.mProgrammationType == 1) {
                        mLaunched = LAUNCHED_ADVANCED;
                    } else {
                        mLaunched = LAUNCHED_ON_OFF;
                        intent.setClass(this, OnOffActivity.class);
                    }
                    break;
            }

            // The activity class is chosen in the switch and launched after it; mLaunched tells
            // onResume what to refresh on return.
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * position here is an input index taken from InputsSection. Every index selects a target
     * screen.
     */
    public void handleInputsSectionListClick(int position) {

        Intent intent = new Intent();

        switch (position) {
            default:
                mLaunched = LAUNCHED_INPUT;
                // For type 162, a flowmeter on the selected input opens data collection and anything
                // else opens settings. Type 178 always opens settings. Every other type opens data
                // collection.
                if (device.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
                    if (device.inputsData.mInputs[position].getType() == Input.SensorType.flowmeter) {
                        intent.setClass(this, SensorInputDataCollectionActivity.class);
                    } else {
                        intent.setClass(this, SensorInputSettingsActivity.class);
                    }
                } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
                    intent.setClass(this, SensorInputSettingsActivity.class);
                } else {
                    intent.setClass(this, SensorInputDataCollectionActivity.class);
                }
                // The receiving screen gets the input index through this extra.
                intent.putExtra("fr.welmevio.connectedpool.input", position);
                break;
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleAddSensorSectionListClick(int position) {

        Intent intent = new Intent();

        switch (position) {
            case 0:
                // The add-sensor section has a single row, so only position 0 launches, with input
                // index 0.
                mLaunched = LAUNCHED_INPUT;
                intent.setClass(this, GenericSensorTypesActivity.class);
                intent.putExtra("fr.welmevio.connectedpool.input", 0);
                break;
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Click sur une station
    public void onClickStation(View v) {
        mLaunched = LAUNCHED_VALVES;
        Intent intent = new Intent(this, ValvesActivity.class);
        // SINGLE_TOP reuses a ValvesActivity that is already on top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // rafraichissement, swipedown
    public void onClickRefresh(View v) {

        // Does nothing unless the activity is resumed, so swipes or calls that come in while it is
        // in the background are ignored.
        if (!isResumed) return;

        // stoppe la détection de statut
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        requestStatus();
        // The swipe spinner is stopped right away; showBusy reports progress instead.
        swipeLayout.setRefreshing(false);
    }

    // affiche un popup si nécessaire
    protected void showAlertsPopupIfNeeded() {

        // 1. Outputs
        if (device.irrigationStatusData != null && device.irrigationStatusData.hasAnomaly()) {
            // Builds a 1-based list: anomalies on outputs 0 and 2 give "1, 3". For the type
            // checked below the loop stops at the first anomaly, giving just "1".
            String stations = "";

            for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                if (device.irrigationStatusData.getStationAnomaly(i)) {
                    if (!stations.isEmpty()) {
                        stations += ", ";
                    }
                    stations += String.valueOf(i + 1);

                    // arrête au 1er pour ce type d'appareil
                    if (device.manufacturerData.getType() == CtesWFBL.MTYPE_WFIS) {
                        break;
                    }
                }
            }
            String message = String.format(Locale.FRANCE, "%s %s %s", getString(R.string.station), stations, getString(R.string.endefaut));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.outputsAlerts));
            builder.setMessage(message);
            // Not cancelable, so the user must acknowledge; the button is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // arrête de surveiller
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

                    ackOutputsAlerts();
                }
            });

            // Closes an earlier popup so two alert dialogs are never open at once.
            if (alertsPopup != null) {
                alertsPopup.dismiss();
                alertsPopup = null;
            }

            alertsPopup = builder.show();
            // update the color
            ((AlertDialog) alertsPopup).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

            return;
        }

        // 2. inputs
        if (device.inputsData != null && device.inputsData.hasAlerts()) {

            String title = getString(R.string.inputsAlerts);
            String message = "";

            message += getString(R.string.inputsAlertsMessage) + "\n";

            // pour chaque entrée
            for (int i = 0; i < device.inputsData.mInputs.length && i < device.manufacturerData.getNbIn() ; i++) {

                // récupère l'entrée
                Input input = device.inputsData.mInputs[i];

                // s'il y a une fuite détectée
                boolean hasLeak = false;

                // s'il y a une alerte sur cette entrée
                if (input.hasAlerts()) {
                    // ajoute le nom de l'entrée
                    message += "\n " + (input.getName().isEmpty() ? input.getType().toString() : input.getName()) + "\n\n";

                    // pour toutes les sorties de l'entrée
                    for (int t = 0; t < input.getInputsOutputsSettings().length && t < device.manufacturerData.getNbOut(); t++) {

                        // stocke la configuration d'alerte de cette sortie
                        InputOutputSettings inputOutputSettings = input.getInputOutputsSettings(t);

                        // alerte flux minimal | maximal ?
                        if (inputOutputSettings.outputLowRawValueAlert || inputOutputSettings.outputHighRawValueAlert) {
                            // quelle sortie
                            message += ' ' + device.outputs.get(t).getName() + " :\n";

                            // alerte de flux minimal ?
                            if (inputOutputSettings.outputLowRawValueAlert) {
                                message += "  - " + getString(R.string.theMinimalFlowHasNotBeenReached) + "\n";
                            }

                            // alerte de flux maximal ?
                            if (inputOutputSettings.outputHighRawValueAlert) {
                                message += "  - " + getString(R.string.theMaximalFlowHasBeenReached) + "\n";
                            }
                        }

                        // si la volumétrie est en alerte en raison d'une fuite détectée
                        if (inputOutputSettings.outputLeakAlertVolumeRawValueAlert) {
                            hasLeak = true;
                        }
                    }
                }

                // si une fuite a été détectée, l'ajoute au message
                if (hasLeak) {
                    message += "\n" + getString(R.string.aLeakHasBeenDetected) + "\n";
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ackInputsAlerts();
                }
            });

            if (alertsPopup != null) {
                alertsPopup.dismiss();
                alertsPopup = null;
            }

            alertsPopup = builder.show();
            ((AlertDialog) alertsPopup).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

            return;
        }

        // relance la détection
        if (!device.isBattery()) {
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
        }
    }

    // **************
    // **************
    // PROTECTED METHODS
    // **************
    // **************

    // détection périodique du statut
    @Override
    protected void fonctionRunnableStatusDetect() {

        // si WiFi, on demande le statut
        if (device.isWifi()) {
            requestStatus();
        }
    }

    // envoi la configuration
    protected void configRequest() {

        // Writes the cached configuration for directly accessed devices; completion arrives as
        // DEVICE_WRITTEN. Asynchronously accessed devices are skipped entirely.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    // demande les infos
    protected void requestInfo() {

        // Direct identification answers with DEVICE_IDENTIFIED. Asynchronous devices get a full
        // network read instead.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        } else {
            // charge les données asynchrones
            asynchronousRead();
        }
    }

    // envoi du nom
    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    // demande le statut global
    protected void requestStatus() {

        // An offline, directly accessed device is not read and busy is not shown. Asynchronous
        // devices are read over the network whatever their online flag.
        if (!device.isAsynchronouslyAccessed()) {
            if (device.communicationData.isOnline()) {
                showBusy(true);
                device.readState(null);
            }
        } else {
            // charge les données asynchrones
            asynchronousRead();
        }
    }

    // charge les données asynchrones
    private void asynchronousRead() {

        // Two requests are chained: module data, then alerts. Only when both succeed is the alert
        // popup checked. Each of the three end paths calls updateUI and clears busy.
        showBusy(true);
        NetworkingModule.INSTANCE.getModule(device, new Runnable() {
            @Override
            public void run() {
                // etat des alertes
                NetworkingModule.INSTANCE.getModuleAlerts(device, false, new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        showBusy(false);

                        // affiche un popup si nécessaire
                        showAlertsPopupIfNeeded();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                        showBusy(false);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();
                showBusy(false);
            }
        }, false);

    }

    // acquittement des anomalies inputs
    protected void ackInputsAlerts() {

        // Direct access sends the acknowledgement and returns; busy is cleared when the device's
        // answer event arrives.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackInputsAlerts();
            return;
        }

        showBusy(true);

        // After a remote acknowledgement the status is read again; for these devices that becomes
        // asynchronousRead, which clears busy and re-checks alerts.
        NetworkingModule.INSTANCE.ackInputsAlerts(device, new Runnable() {
            @Override
            public void run() {
                requestStatus();
            }
        }, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();
                showBusy(false);
            }
        });
    }

    // acquittement des anomalies outputs
    protected void ackOutputsAlerts() {

        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.ackOutputsAlerts();
            return;
        }

        showBusy(true);

        // On success requestInfo runs, which for an asynchronous device also ends in
        // asynchronousRead.
        NetworkingModule.INSTANCE.ackOutputsAlerts(device, new Runnable() {
            @Override
            public void run() {
                requestInfo();
            }
        }, new Runnable() {
            @Override
            public void run() {

                // A failure marks the device offline and shows the "connection lost" message at
                // most once, as ERROR_COM does.
                device.communicationData.setOffLine();

                updateUI();

                SoundPlayer.getInstance().playSound(false);

                showBusy(false);

                if (mWarningTold == false) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
            }
        });
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        recyclerViewAdapter.update();
        updateSendButton();
        updateState();
    }

    // **************
    // **************
    // EVENT BUS
    // **************
    // **************

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // The superclass always sees the event. This class only handles it while resumed and only
        // for its own device.
        super.onProductEvent(event);

        if (!isResumed || event.product == null) {
            return;
        }

        if (!event.product.equals(device)) {
            return;
        }

        // One case per event type; event types not listed here are ignored after the superclass
        // call.
        switch (event.type) {
            // non connecté
            case ProductEvent.ERROR_COM:

                SoundPlayer.getInstance().playSound(false);
                showBusy(false);

                // affiche le message
                if (mWarningTold == false) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }

                // efface les modifications restantes
                if (App.getInstance().pushHasBeenReceived) {
                    // A pending push is applied so that edits that could not be sent are
                    // discarded.
                    handleDeviceUpdate(device);
                }

                updateUI();

                break;

            // demande de clé
            case ProductEvent.KEY_CHANGED:
                // The event body carries the number of digits the key must have.
                int nbDigits = event.body.getInt("key");
                askForKey(nbDigits, device);
                break;

            // matériel identifié
            case ProductEvent.DEVICE_IDENTIFIED:

                // ne traite pas la réponse si en train de demander le change de mode puis l'identification
                // car deux réponses
                if (modeDidChange) {
                    break;
                }

                onProductIdentification(device);

                break;

            // statut envoyé
            case ProductEvent.DEVICE_UPDATED:

                // vérifie s'il y a à faire la première fois
                if (isFirstStatus) {

                    // propose de mettre à jour si nécessaire
                    if (isUpdateAvailable(device)) {
                        showControllerUpdateRequiredPopup(device);
                    }

                    // égale à la dernière ?
                    boolean identique = false;

                    if (DataManager.getInstance().getLastDevice(device) != null) {
                        boolean configSync = !device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device));
                        boolean irrigationSync = !device.irrigationData.isProgrammingDifferent(DataManager.getInstance().getLastDevice(device).irrigationData);
                        if (configSync && irrigationSync) {
                            identique = true;
                        }
                    }

                    // si on a un backup
                    if (DataManager.getInstance().getLastDevice(device) != null) {

                        // on reprend la conf du backup
                        DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        // et les valeurs de status du device
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));

                        // et l'ip address
                        DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());

                        IJCSyncAfterRead(identique);

                    } // pas encore de backup
                    else {

                        // Computed before copying, because after copyFieldsTo the cache would
                        // equal the device and no difference could be seen.
                        boolean configurationDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
                        boolean backup = DataManager.getInstance().getDeviceCache(device).irrigationData.isProgrammingDifferent(device.irrigationData) ||
                                configurationDifferent;

                        // copie les données et le statut de l'appareil dans le cache
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));

                        // backup si différent en conf ou prog
                        if (backup && !device.generalData.isJustCreated() && !device.irrigationData.isJustCreated() && !device.hasCellularParent()) {

                            // In this branch no last copy exists, so identique is always false
                            // here.
                            final boolean lastIsIdentical = identique;
                            NetworkingModule.INSTANCE.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                @Override
                                public void run() {
                                    device.generalData.setJustCreated(true);
                                    device.irrigationData.setJustCreated(true);
                                    IJCSyncAfterRead(lastIsIdentical);
                                }
                            }, null);
                        } else {
                            IJCSyncAfterRead(identique);
                        }
                    }
                }

                // Cleared after every status, so the reconciliation above runs only once.
                isFirstStatus = false;

                // 1er statut lu de l'appareil
                hasBeenRead = true;
                statusHasBeenDone = true;

                // update UI
                updateUI();

                // tells IJC to update its current settings
                NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);

                showBusy(false);

                // affiche un popup si nécessaire
                showAlertsPopupIfNeeded();

                break;

            case ProductEvent.MODE_CHANGED:
                modeDidChange = true;
                break;

            // A completed write refreshes the UI and reports the sent module and program data. Any
            // pending push is then applied, and the 30-second detection restarts.
            case ProductEvent.DEVICE_WRITTEN:
                updateUI();
                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

                if (App.getInstance().pushHasBeenReceived) {
                    // efface les modifications restantes
                    handleDeviceUpdate(device);
                }

                showBusy(false);

                // déclenche la surveillance
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                break;
        }
    }

    /**
     * Holds up to three sections with keys "0" (irrigation), "1" (inputs) and "2" (add sensor).
     * The last two exist only for products with inputs data, and they start hidden.
     */
    private class ModuleRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private Product product;

        public ModuleRecyclerViewAdapter(Product product) {

            this.product = product;
            addSection(String.valueOf(0), new IrrigationSection((ModuleActivity) mThisActivity, null, 0));

            // si cette station a des entrées
            if (product != null && product.inputsData != null) {
                addSection(String.valueOf(1), new InputsSection((ModuleActivity) mThisActivity, null, 0));
                addSection(String.valueOf(2), new AddSensorSection((ModuleActivity) mThisActivity, "", 0));
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
            }
        }

        /**
         * Shows inputs when at least one sensor is set, and the add row when a free input exists
         * and the link is direct Bluetooth with no parent device. For example, 2 inputs with 1 set
         * over direct Bluetooth shows both sections, and with 2 set the add row is hidden.
         */
        public void update() {

            // si cette station a des entrées
            if (product != null && product.inputsData != null) {
                if (device.manufacturerData.getNbIn() > 0) {
                    if (product.inputsData.getSettedSensorsCount() > 0) {
                        getSection(String.valueOf(1)).setVisible(true);
                    } else {
                        getSection(String.valueOf(1)).setVisible(false);
                    }

                    // autorise l'ajout de senseur si connecté en bluetooth direct
                    if (!App.getInstance().isConnectedGardenBased() &&
                            product.inputsData.getSettedSensorsCount() < product.manufacturerData.getNbIn() &&
                            device.communicationData.isByBluetooth() &&
                            device.communicationData.getParentBluetoothDevice() == null) {
                        getSection(String.valueOf(2)).setVisible(true);
                    } else {
                        getSection(String.valueOf(2)).setVisible(false);
                    }
                }
            }

            // Refreshes every row, because section visibility and row counts may both have
            // changed.
            ModuleActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the irrigation actions that handleIrrigationSectionListClick maps to screens. Only
     * index 0 has rows: any other index reports no items and binds nothing. It is built with only
     * an item layout, unlike the other two sections.
     */
    static class IrrigationSection extends Section {


        ModuleActivity activity;
        String title;
        int index;

        public IrrigationSection(ModuleActivity activity, String title, int index) {
            super(R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {

            switch (index) {
                case 0:
                    if (DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
                        return 3;
                    }

                    // Programming type 0 adds a fourth, on/off row; this device type and the other
                    // programming types show three.
                    return DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType == 0 ? 4 : 3;

                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new IrrigationSection.CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            String s;
            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            customViewHolder.ivProduct.setImageResource(R.drawable.hand);
                            // Each icon is mutated before tinting so the colour does not leak into
                            // other uses of the same drawable.
                            customViewHolder.ivProduct.getDrawable().mutate();
                            customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            customViewHolder.tvTitle.setText(R.string.commandemanuelle);
                            break;
                        case 1:
                            customViewHolder.ivProduct.setImageResource(R.drawable.program);
                            customViewHolder.ivProduct.getDrawable().mutate();
                            customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                            if (activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
                                customViewHolder.tvTitle.setText(R.string.programme);
                            } else {
                                customViewHolder.tvTitle.setText(R.string.programmes);
                            }
                            break;
                        case 2:

                            if (DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
                                customViewHolder.ivProduct.setImageResource(R.drawable.onoff);
                                customViewHolder.ivProduct.getDrawable().mutate();
                                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                s = activity.getString(R.string.on).toUpperCase() + " / " + activity.getString(R.string.off).toUpperCase();
                                customViewHolder.tvTitle.setText(s);
                            } else if (DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType == 1) {
                                customViewHolder.ivProduct.setImageResource(R.drawable.onoff);
                                customViewHolder.ivProduct.getDrawable().mutate();
                                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                s = activity.getString(R.string.on).toUpperCase() + " / " + activity.getString(R.string.off).toUpperCase();
                                customViewHolder.tvTitle.setText(s);
                            } else {
                                customViewHolder.ivProduct.setImageResource(R.drawable.sprinkler);
                                customViewHolder.ivProduct.getDrawable().mutate();
                                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                customViewHolder.tvTitle.setText(R.string.stations);
                            }

                            break;
                        case 3:
                            if (DataManager.getInstance().getDeviceCache(activity.device).irrigationData.mProgrammationType == 1) {
                                customViewHolder.ivProduct.setImageResource(android.R.drawable.ic_lock_idle_lock);
                                customViewHolder.ivProduct.getDrawable().mutate();
                                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                s = activity.getString(R.string.advanced);
                                customViewHolder.tvTitle.setText(s);
                            } else {
                                customViewHolder.ivProduct.setImageResource(R.drawable.onoff);
                                customViewHolder.ivProduct.getDrawable().mutate();
                                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                s = activity.getString(R.string.on).toUpperCase() + " / " + activity.getString(R.string.off).toUpperCase();
                                customViewHolder.tvTitle.setText(s);
                            }
                            break;
                    }
                    customViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    // The listener passes this row's position, which the activity maps to a child
                    // screen.
                    customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.handleIrrigationSectionListClick(position);
                        }
                    });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Rows show only an icon and a title; the alert icon and info text are hidden in the
         * constructor.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            CustomViewHolder(View itemView) {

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
     * Lists the inputs whose sensor type is set. Row positions are translated to input indices
     * while binding, so a click passes the real index to the activity.
     */
    static class InputsSection extends Section {

        ModuleActivity activity;
        String title;
        int index;

        public InputsSection(ModuleActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            switch (index) {
                case 0:
                    // The row count comes from the cache's count of set sensors; binding finds
                    // nothing for positions beyond the inputs that are scanned.
                    return DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsSection.CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            CustomViewHolder customViewHolder = (CustomViewHolder) holder;

            switch (index) {
                case 0:
                    // j counts the set inputs met so far. For example, with inputs [flowmeter,
                    // undefined, rain], row 0 binds input 0 and row 1 binds input 2.
                    int j = 0;
                    for (int i = 0; i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn() && i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length; i++) {
                        if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType() != Input.SensorType.undefined) {

                            if (position == j) {
                                String txt = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getName();

                                customViewHolder.tvTitle.setText(txt.isEmpty() ? DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().toString() : txt);
                                customViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                                Drawable icon = ContextCompat.getDrawable(activity, DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().getTypePicto());
                                icon.mutate();
                                icon.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                customViewHolder.ivProduct.setImageDrawable(icon);

                                // 0 is View.VISIBLE.
                                customViewHolder.ivProduct.setVisibility(0);

                                // The input index is captured instead of the row position, so a
                                // click opens the matching input.
                                final int selectedInput = i;
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.handleInputsSectionListClick(selectedInput);
                                    }
                                });
                                return;
                            }
                            j++;
                        }
                    }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            CustomViewHolder(View itemView) {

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
     * A single, centred "add a sensor" row under a header whose text is the title given by the
     * adapter.
     */
    static class AddSensorSection extends Section {


        ModuleActivity activity;
        String title;
        int index;

        public AddSensorSection(ModuleActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.centered_custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // Always one row; whether it appears at all is decided by the adapter's visibility
            // switch.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AddSensorSection.CustomViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new AddSensorSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            String s;

            s = activity.getString(R.string.addASensor);
            customViewHolder.tvTitle.setText(s.toUpperCase());
            customViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            // The centred layout shows only text, so the icon is removed.
            customViewHolder.ivProduct.setVisibility(View.GONE);

            customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With one row, position is always 0, which is the only case
                    // handleAddSensorSectionListClick handles.
                    activity.handleAddSensorSectionListClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Among these sections, only this one binds a header: it shows the title in capitals.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            CustomViewHolder(View itemView) {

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
