/*
 * Shows one product's details and a list of tappable action rows, then runs whichever action the
 * user picks. The rows are sections of a sectioned RecyclerView, and the adapter's update() throws
 * them all away and rebuilds them each time updateUI runs: on resume, after a scan, and after each
 * network or device answer. Actions start other activities, send Bluetooth or network requests, or
 * open a web page. Replies come back on the main thread through the EventBus handlers
 * onProductEvent and onBluetoothEvent. Deletion works through the devicesToRemove queue, one
 * product at a time. Each product is unpaired where possible, then removed on the server from the
 * pool, the garden and the user in that order, and the screen closes once the queue is empty.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*-------------------------------------------------------------------------------------------------------------------------------------*/
// ControllerInformationActivity
// The controller information activity fragment to display the controller information
// Interact with user.
/*-------------------------------------------------------------------------------------------------------------------------------------*/
public class ControllerInformationActivity extends WFBLActivity implements InstallationGuideURL
{
    /**
     * Created in onCreate. Until then it is null, which is why updateUI checks it before
     * rebuilding the sections.
     */
    private ControllerInformationRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Queue of products still to delete, with the next one at index 0. showDeletePopup fills it
     * and removeDeviceFromUser drops the head after each server removal. DEVICE_WRITTEN and the
     * IPX branch of onClickDelete read the head as the product to remove next.
     */
    private ArrayList<Product> devicesToRemove = new ArrayList<>();

    /**
     * Null until the request in onStart succeeds. While it is null, update() adds no
     * installation-guide section.
     */
    public String installationGuideURL; //URL to use to load the active installation guide
    /**
     * Only requested for the product type tested in onStart. Option row 9 stays grey and inert
     * while this is null.
     */
    public String polyConnectSupportURL;//URL to use to show the FAQ or support webpage

    /**
     * Kept only so onCreate can give the header curves their reversed blue style.
     */
    private CurvesView curvesView;
    /**
     * Last reading of the water-level dry-contact input. It is null until a DEVICE_UPDATED arrives
     * for a water level regulator. update() turns 0 into "not reached" footer text, 1 into
     * "reached", and any other value into an empty footer.
     */
    private Double waterLevelCalculatedValue;
    /**
     * Holds the sectioned list. Its adapter and linear layout manager are attached once in
     * onCreate.
     */
    private RecyclerView recyclerView;


    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onCreate
    // Initialize view components.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first. Fields used below, such as device, connectedPool and
        // connectedGarden, are inherited and read without being set here.
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.controller_information_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The curves are styled before the device check, so they are set up even on the path that
        // closes the screen straight away.
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Every later step reads the device. With none selected the screen closes at once and no
        // list is built.
        if (device == null) {
            finish();
            return;
        }

        // The header title comes from the first test that matches, so the order of the tests
        // matters. A product that is both a pool sensor and a pool programming product gets the
        // combined title and never reaches the separate programming or sensor branches below.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        if(device.isRelayProduct()) {
            mEnteteTextView.setText(getString(R.string.myRelay));
        } else if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            mEnteteTextView.setText(getString(R.string.myOAssistIn));
        } else if (device.isPoolProgrammingProduct()){
            // Among programming products, a distribution board wins over the LRPH type check. Any
            // other programming product falls back to the lrpc category name.
            if (device.metadata.isDistributionBoard()) {
                mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.distributionBoard.getDisplayName()));
            } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) {
                mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.lrph.getDisplayName()));
            } else {
                mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
            }
        } else if(device.isPoolSensorProduct()) {
            mEnteteTextView.setText(getString(R.string.myOAssist));
        } else if(device.isPressureAnalyzer()) {
            mEnteteTextView.setText(getString(R.string.myPressureAnalyzer));
        } else if(device.isPoolTechIPXTreatmentDevice() || device.isSterilorEvoIPXTreatmentDevice()) {
            mEnteteTextView.setText(getString(R.string.myIpxTreatmentDevice));
        } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER || device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
            mEnteteTextView.setText(getString(R.string.myOPilot));
        } else if (device.isA2EVoltageRegulatorController()) {
            mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.a2eVoltageRegulator.getDisplayName()));
        } else if(device.isTwoWirePowerMonitoringController()) {
            mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.twoWirePowerMonitoringController.getDisplayName()));
        } else if (device.isPolytropicController()){
            mEnteteTextView.setText(R.string.myPolytropicHeatPump);
        } else if (device.isPowerMonitoringController()) {
            mEnteteTextView.setText(R.string.myPowerAnalyzer);
        } else {
            // Fallback for a product that matches none of the categories above: the header shows
            // the product's own name.
            mEnteteTextView.setText(device.generalData.getName());
        }

        // The toolbar's up arrow behaves exactly like the system back button.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter needs the concrete activity so its sections can call the private click
        // handlers and read device, connectedPool and the URL fields.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ControllerInformationRecyclerViewAdapter((ControllerInformationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Card mode must be set on the adapter before the first update() fills it.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // Starts the support-URL request with the user's first name. Its success callback
        // refreshes the list.
        getSupportURL();

        //Ensure BLE is available & switched ON
        ensureBleIsAvailable();

        // First build of the sections. onResume rebuilds them again straight after, through
        // updateUI.
        recyclerViewAdapter.update();
    }


    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* onResume */
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the list on every return to the screen. Changes made by the activities launched
        // from here, such as wintering state, calibration or a new device after a LoRaWAN switch,
        // then show up in the row labels and in which rows are enabled.
        updateUI();
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* getSupportURL */
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void getSupportURL(){
        // Builds the request body with a single "pseudo" entry holding the user's first name. If
        // the put fails, the exception is only printed and the request still goes out with the
        // body built so far.
        JSONObject params = new JSONObject();
        User user = new User(App.getInstance().getUserJSON());
        try {
            params.put("pseudo", user.getFirstName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This overload takes the params body. onStart calls a different getSupportUrl overload
        // without params. Success refreshes the list so that row 9 can become active. The failure
        // callback is empty, so the row stays grey.
        NetworkingModule.INSTANCE.getSupportUrl(this, device, params, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* onClickInstallationGuide */
    /* This method will load an URL with the installation guide.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickInstallationGuide() {
        // Opens the URL only if it is non-null and non-empty. ACTION_VIEW lets the system choose
        // which app shows the page.
        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(installationGuideURL)));
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* onClickSupportFAQ */
    /* This method will load an URL with the support page.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickSupportFAQ() {
        // Same guard as the installation guide. Row 9 is already disabled while the URL is null,
        // and this check also rejects an empty string.
        if (polyConnectSupportURL != null && !polyConnectSupportURL.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(polyConnectSupportURL)));
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* readWaterlevelInput */
    /* This method will read the state of the connected input.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void readWaterlevelInput() {
        // Shows a progress message, then asks the device to read the first input whose sensor type
        // is a generic dry contact, either NC or NO. The break makes sure only one read request is
        // sent. The value comes back as DEVICE_UPDATED, where the water-level branch of
        // onProductEvent stores it in waterLevelCalculatedValue.
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        for(int i=0;i<device.inputsData.mInputs.length;i++) {
            if (device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NC || device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NO){
                device.readSensorValue(i);
                break;
            }
        }

    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* onStart */
    /* This method will try to get the installation guide URL.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onStart() {
        // Each time the screen starts, the guide URL is fetched only if it is not known yet, so
        // coming back after a success does not fetch it again. The request is sent from a new
        // background thread.
        super.onStart();
        if (installationGuideURL == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(),  new Runnable() {
                        @Override
                        public void run() {
                            // The callback checks the field rather than a return value. The URL is
                            // expected to have been stored, through setInstallationGuideURL,
                            // before this runs, and only then is the guide section added.
                            if (installationGuideURL != null){
                                updateUI();//Add "installation guide" to the views
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }).start();
        }
        // The support URL is fetched only for manufacturer type value 7, and only if it is still
        // unknown. getSupportURL in onCreate may already have filled it.
        if (device.manufacturerData.getType() == 7 && polyConnectSupportURL == null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetworkingModule.INSTANCE.getSupportUrl(mThisActivity, device, new Runnable() {
                        @Override
                        public void run() {
                            if (polyConnectSupportURL != null){
                                // Refreshes the list only when a URL was stored, so row 9 turns
                                // active.
                                updateUI();//Add "support" to the views
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }).start();
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onClickCheckForUpdate
    // This method will check if a software update is available.
    // This method will perform a button click feedback but not perform a update. The update must be done by step by step
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickCheckForUpdate(View v) {

        // Check if we the device is in DFU (bootloader) or not.
        if (this.device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
            // In DFU mode the update check is answered from the state already known, with no round
            // trip to the device.
            if (isUpdateAvailable(this.device)) {
                showControllerUpdateRequiredPopup(this.device);
            } else {
                showControllerAlreadyUpToDatePopup(this.device);
            }
        } else {
            // In normal mode the device is asked to identify itself. The busy indicator stays on
            // until DEVICE_IDENTIFIED in onProductEvent clears it and shows the matching update
            // popup.
            showBusy(true);
            device.identificationInstall();
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onClickDelete
    // This method will initiate a dissociation to the relay controller
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickDelete(Product device) {
        // The parameter hides the device field, so every test here applies to the product passed
        // in, normally the head of devicesToRemove. Each branch either ends in a device reply
        // handled by onProductEvent or goes straight to the server removal chain.
        showBusy(true);

        // A relay is first re-read, over Bluetooth if a Bluetooth device is known, otherwise
        // online. The DEVICE_UPDATED reply then dissociates the children listed in the relay's
        // inventory before the relay itself is removed.
        if (device.isRelayProduct()) {
            if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                device.setupRead();
            } else if (device.communicationData.isOnline()) {
                device.inventory();
            }
        } else if (device.isPoolTechIPXTreatmentDevice() || device.isSterilorEvoIPXTreatmentDevice()) {
            // An IPX treatment device is detached through the pool controller with
            // dissociateIpx(0). The controller's DEVICE_WRITTEN event passes the filter in
            // onProductEvent and then removes the queue head or starts the replacement.
            if (connectedPool.getPoolController() != null) {
                connectedPool.getPoolController().dissociateIpx(0);
            } else {
                // With no pool controller, the queue head is removed at once, or replaceDevice
                // runs if a replacement is pending.
                Product devToRemove = devicesToRemove.get(0);
                if (deviceToReplace == null) {
                    removeDevice(devToRemove);
                } else {
                    replaceDevice();
                }
            }
        } else if (device.isLoRaChild()) {
            // A LoRa child reachable over Bluetooth gets a forced dissociation sent to the child
            // itself. No serial list is needed because the command goes to the device being
            // dropped.
            if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                CommandeAssociation cmde = new CommandeAssociation();
                cmde.mbAssociation = false;
                cmde.mForced = true;
                device.dissociation(cmde);
            } else if (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) {
                CommandeAssociation cmde = new CommandeAssociation();
                cmde.mbAssociation = false;
                cmde.mTblAssocieDissocie.add(device.manufacturerData.getSN());
                connectedGarden.getRelayProduct().dissociation(cmde);
            } else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) {
                CommandeAssociation cmde = new CommandeAssociation();
                cmde.mbAssociation = false;
                cmde.mTblAssocieDissocie.add(device.manufacturerData.getSN());
                connectedPool.getGateway().dissociation(cmde);
            } else {
                // No route reaches the child, so it is only removed from the server records.
                removeDevice(device);
            }
        } else {
            removeDevice(device);
        }
    }

    /**
     * super.updateUI runs first, then the sections are rebuilt. The null check covers any call
     * made before onCreate has created the adapter.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onClickWintering
    // This method will go into the wintering activity process if the pool is not WINTERED
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickWintering(View view) {

        // The current wintering state picks the flow: a wintered device starts the
        // back-into-operation steps, anything else starts the wintering steps. Row 4 shows the
        // matching label.
        if (device.generalData.isWintered()) {
            Intent intent = new Intent(mThisActivity, StepByStepBackIntoOperationActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(mThisActivity, StepByStepWinteringActivity.class);
            startActivity(intent);
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // showDeletePopup
    // This method asks the user to confirm deleting the device
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void showDeletePopup() {
        // Default texts. The message is swapped below when the device cannot be reached but other
        // products still depend on it.
        String title = getString(R.string.deleteTheDevice);
        String message = getString(R.string.deleteTheDeviceDescription);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(title);

        // A queue left by a cancelled confirmation is dropped. The device is then queued first so
        // that the modules inserted at index 0 below end up ahead of it. With two known modules
        // the queue reads module, module, controller, and the controller is deleted last.
        this.devicesToRemove.clear();
        this.devicesToRemove.add(0, this.device);


        // Only these five manufacturer types add their attached IPX modules to the queue. Each
        // module serial is looked up in DataManager, and serials it does not know are skipped.
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_BLPC
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) {

            for (String sn : device.ipxData.getIpxModules()) {
                Product dev = DataManager.getInstance().getDevice(sn);
                if (dev != null) {
                    devicesToRemove.add(0, dev);
                }
            }
        }

        // The dialog acts on the queue head. This is the last module found if there were any,
        // otherwise the device shown on this screen.
        final Product deviceToRemove = devicesToRemove.get(0);

        // For a relay, unpairing needs a known Bluetooth device or an online connection. For any
        // other product, unpairing is possible if it is an IPX treatment device, or reachable over
        // Bluetooth, or if the garden relay or pool gateway is online. Example: a Bluetooth-less
        // sensor in a pool whose gateway is online gives true.
        final boolean unpairingAvailable = deviceToRemove.isRelayProduct()
                ? (deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null)
                  || deviceToRemove.communicationData.isOnline()
                : (deviceToRemove.isPoolTechIPXTreatmentDevice() || deviceToRemove.isSterilorEvoIPXTreatmentDevice())
                   || (deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null)
                   || (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline())
                   || (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline());

        // When unpairing is not possible, the message changes only if other products depend on the
        // one being deleted. For a relay that means a garden with more than one product, or a pool
        // with a sensor, controller or pressure analyzer. For any other product it means a garden
        // relay or a pool gateway exists. Because && binds tighter than ||, each side is tested on
        // its own.
        if (!unpairingAvailable) {
            if (deviceToRemove.isRelayProduct()){
                if (connectedGarden != null && connectedGarden.getProducts().size() > 1
                    || connectedPool != null && (connectedPool.getPoolSensor() != null || connectedPool.getPoolController() != null || connectedPool.getPressureAnalyzer() != null)) {
                    message = getString(R.string.deleteNotAccessibleGatewayDeviceDescription);
                }
            } else {
                if (connectedGarden != null && connectedGarden.getRelayProduct() != null || connectedPool != null && connectedPool.getGateway() != null) {
                    message = getString(R.string.deleteNotAccessibleDeviceDescription);
                }
            }
        }


        builder.setMessage(message);
        // Confirming either runs the unpair path in onClickDelete or goes straight to the server
        // removal. Both keep the queue, so the remaining products follow through
        // handleDeviceRemoved.
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (unpairingAvailable) {
                    onClickDelete(deviceToRemove);
                } else {
                    removeDevice(deviceToRemove);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The dialog buttons exist only after show(), so the red and primary colours are applied
        // after that call.
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // showReplacePopup
    // This method asks the user to confirm replacing the device and keeps a copy of the device to replace.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void showReplacePopup() {
        String title = getString(R.string.replaceTheDevice);
        String message = getString(R.string.replaceTheDeviceDescription);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(title);
        // Replacement is allowed for a relay, when the garden relay or the pool gateway is online,
        // or for an A2E voltage regulator. The A2E test sits inside the last parenthesised group
        // joined by ||, so it is enough on its own.
        boolean unpairingAvailable = this.device.isRelayProduct()
                                        || (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline())
                                        || (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()
                                            || (device.isA2EVoltageRegulatorController()));


        builder.setMessage(message);
        builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The clone is taken when the user confirms, before replaceDevice clears the
                // device field. A non-null deviceToReplace also makes the DEVICE_WRITTEN,
                // DEVICE_UPDATED and IPX delete branches replace instead of remove.
                deviceToReplace = device.clone();
                if(unpairingAvailable) {
                    replaceDevice();
                }
                else{
                    // When replacement is not allowed, only a network error popup is shown and no
                    // scan starts.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onClickSwitchLoRaWANToLoRa
    // This method will launch the activity changing the product from LoRaWAN to LoRa network
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickSwitchLoRaWANToLoRa(View view) {
        // Started for a result. onActivityResult then reloads device from the serial number the
        // switch flow returns, because the product may come back under a different record.
        Intent intentLatch = new Intent(mThisActivity, StepByStepSwitchLoRaWANToLoRaActivity.class);
        startActivityForResult(intentLatch, StepByStepSwitchLoRaWANToLoRaActivity.SWITCH_LORAWAN_TO_LORA_ACTIVITY);
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    /* onActionClick */
    /* start the Calibrate activity for a sensor, according to the type
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onActionClick(View v) {

        // A relay opens the WiFi setup or the network settings screen. A polytropic heat pump
        // opens its own setup screen with its serial number. Anything else goes to
        // startSensorCalibrationActivity. Row 7 also lands here, and for an A2E device that ends
        // in the cleaning-threshold calibration.
        if (device.isRelayProduct()) {

            // Different intent for WiFi configurable devices
            Intent networkSettingsIntent;

            // A WiFi-configurable relay gets the WiFi setup screen. Other relays get the generic
            // network settings screen.
            if (device.isWifiConfigurable()) {
                networkSettingsIntent = new Intent(mThisActivity, WifiSetupActivity.class);
            } else {
                networkSettingsIntent = new Intent(mThisActivity, NetworkSettingsActivity.class);
            }
            // "fromInstallation" false tells the started screen it was opened from this
            // information page, not during installation.
            networkSettingsIntent.putExtra("fromInstallation", false);
            startActivity(networkSettingsIntent);
        } else {
            if (device.isPolytropicHeatPumpDevice()) {
                Intent intent = new Intent(mThisActivity, StepByStepPolytropicHeatPumpSetupActivity.class);
                intent.putExtra("fromInstallation", false);
                // The heat-pump setup screen receives the serial number, while the sensor screens
                // below receive an input index.
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                startActivity(intent);
            } else {
                startSensorCalibrationActivity(device);
            }

        }
    }


    /**
     * Start the right sensor calibration activity.
     * @param device product related to the sensor
     */
    private void startSensorCalibrationActivity(Product device) {

        // The checks run in order, so a product that is both sensor and programming always gets
        // the pool-box setup before the plain sensor test. A product matching none of the four
        // tests does nothing.
        if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            Intent oAssistInSetupIntent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            oAssistInSetupIntent.putExtra("inputIndex", 1);
            oAssistInSetupIntent.putExtra("fromInstallation", false);
            startActivity(oAssistInSetupIntent);
        } else if (device.isPoolSensorProduct()) {

            Intent sensorCalibrationIntent;
            // Manufacturer type value 148 and LRPS_WAN use the direct calibration screen. Every
            // other pool sensor uses the step-by-step guard setup. Both are given input index 1.
            if (device.manufacturerData.getType() == 148 || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN ) {
                sensorCalibrationIntent = new Intent(mThisActivity, SensorCalibrationActivity.class);
            } else {
                sensorCalibrationIntent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
            }
            sensorCalibrationIntent.putExtra("inputIndex", 1);
            sensorCalibrationIntent.putExtra("fromInstallation", false);
            startActivity(sensorCalibrationIntent);
        } else if(device.isPressureAnalyzer()) {
            Intent pressureSensorSetupIntent = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            // Pressure analyzers and A2E regulators work on input index 0, while the sensor
            // screens above use index 1.
            pressureSensorSetupIntent.putExtra("inputIndex", 0);
            pressureSensorSetupIntent.putExtra("fromInstallation", false);
            startActivity(pressureSensorSetupIntent);

        }else if (device.isA2EVoltageRegulatorController()){
            Intent intent = new Intent(mThisActivity, StepByStepCleaningThresholdCalibrationActivity.class);
            intent.putExtra("inputIndex", 0);
            intent.putExtra("fromInstallation", false);
            startActivity(intent);

        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onClickRemoteAccess
    // This method will start the remote access activity to set controller remote access of selected device.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onClickRemoteAccess(View v) {
        // Before the signal test opens, the device's parent serial is set to the garden relay, or
        // if there is none, to the pool gateway. When neither exists the parent serial is left as
        // it was.
        if (device != null) {
            if (App.getInstance().isConnectedGardenBased() && connectedGarden != null
                    && connectedGarden.getRelayProduct() != null) {
                device.generalData.setParentSN(connectedGarden.getRelayProduct().manufacturerData.getSN());
            } else if (App.getInstance().isConnectedPoolBased() && connectedPool != null
                    && connectedPool.getGateway() != null) {
                device.generalData.setParentSN(connectedPool.getGateway().manufacturerData.getSN());
            }

            Intent intent = new Intent(mThisActivity, LoraSignalStrengthTestActivity.class);
            startActivity(intent);
            mThisActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onSetupClick
    // This method will start the controller setup activity to set controller settings.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void onSetupClick(View v) {
        // Opens controller setup with the same slide transition as the remote-access screen.
        Intent intent = new Intent(mThisActivity, ControllerSetupActivity.class);
        startActivity(intent);
        mThisActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the screen is not resumed and when they carry no product.
        if (!isResumed || event.product == null) {
            return;
        }

        // Events for other products are dropped, except those from the pool gateway, the pool
        // controller or the garden relay. Cases without their own device check, ERROR_COM and
        // DEVICE_WRITTEN, therefore also react to those parent products, and that is how a
        // controller's write reply moves the deletion queue on.
        if (!event.product.equals(device)){
            if ((connectedPool == null || (!event.product.equals(connectedPool.getGateway()) && !event.product.equals(connectedPool.getPoolController())))
                    && (connectedGarden == null || !event.product.equals(connectedGarden.getRelayProduct())) ){
                return ;
            }
        }

        switch (event.type) {
            case ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED:
                if (event.product.equals(device)) {
                    // Any key outside 0 to 9999999 is treated as 0. For example 12345678 becomes 0
                    // and is stored without asking the user.
                    int key = event.body.getInt("key");

                    if (key < 0 || key > 9999999){
                        key = 0;
                    }
                    // A zero key is stored and the waiting requester, if there is one, is told the
                    // key is handled. Any other key is handed to askForKey.
                    if (key == 0) {
                        device.generalData.setBluetoothKey(key);
                        if (device.getRequester() != null) {
                            device.getRequester().bluetoothKeyHasBeenHandled();
                        }
                    } else {
                        askForKey(key, device);
                    }
                }
                break;
            case ProductEvent.DEVICE_UPDATED:
                if (event.product.equals(device)) {
                    // Reached after the relay re-read started by onClickDelete. Every product the
                    // relay still lists in its inventory must be dissociated before the relay
                    // itself can be removed.
                    if (device.isRelayProduct()) {
                        // Dissociate the children still known by the relay before removing it
                        ArrayList<String> tblSnToRemove = new ArrayList<>();
                        if (connectedGarden != null) {
                            for (Product p: connectedGarden.getProducts() ) {
                                // Only LoRa children of the garden that the relay's inventory
                                // contains are gathered. Children the relay no longer knows need
                                // no dissociation.
                                if (p.isLoRaChild() && device.relayInventory.containsSN(p.manufacturerData.getSN()) ) {
                                    tblSnToRemove.add(p.manufacturerData.getSN());
                                }
                            }
                        }

                        // The pool's sensor, controller and pressure analyzer are each added only
                        // if present and listed in the relay's inventory.
                        if (connectedPool != null) {
                            if (connectedPool.getPoolSensor() != null && device.relayInventory.containsSN(connectedPool.getPoolSensor().manufacturerData.getSN())){
                                tblSnToRemove.add(connectedPool.getPoolSensor().manufacturerData.getSN());
                            }
                            if (connectedPool.getPoolController() != null && device.relayInventory.containsSN(connectedPool.getPoolController().manufacturerData.getSN())){
                                tblSnToRemove.add(connectedPool.getPoolController().manufacturerData.getSN());
                            }
                            if (connectedPool.getPressureAnalyzer() != null && device.relayInventory.containsSN(connectedPool.getPressureAnalyzer().manufacturerData.getSN())){
                                tblSnToRemove.add(connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                            }
                        }

                        // With no children left, the relay is removed, or replaced if a
                        // replacement is pending.
                        if (tblSnToRemove.isEmpty()) {
                            if (deviceToReplace == null) {
                                removeDevice(device);
                            } else {
                                replaceDevice();
                            }
                        } else {
                            // All gathered serials go out in one dissociation command. Example: a
                            // pool sensor and one garden child in the inventory give a two-serial
                            // command. The DEVICE_WRITTEN reply then removes the queue head.
                            CommandeAssociation associationToDissociate = new CommandeAssociation();
                            associationToDissociate.mbAssociation = false;
                            associationToDissociate.mTblAssocieDissocie.addAll(tblSnToRemove);
                            device.dissociation(associationToDissociate);
                        }
                    } else if (event.product.isWaterLevelRegulator()){
                        // The answer to readWaterlevelInput: the value of the first dry-contact
                        // input is stored, and the list rebuild shows it as the read-sensor
                        // footer.
                        showBusy(false);
                        for(int i=0;i<device.inputsData.mInputs.length;i++) {
                            if ((device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NC || device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NO)){
                                waterLevelCalculatedValue = device.inputsData.mInputs[i].getCalculatedCurrentValue();
                                updateUI();
                                break;
                            }
                        }
                    } else {
                        // For any other product this is the answer to a read. The screen is marked
                        // read and refreshed, the update popup is chosen from the new data, and
                        // the module status is sent to the server with no callbacks.
                        hasBeenRead = true;
                        showBusy(false);

                        updateUI();
                        if (isUpdateAvailable(device)) {
                            showControllerUpdateRequiredPopup(device);
                        } else {
                            showControllerAlreadyUpToDatePopup(device);
                        }

                        NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);
                    }
                }
                break;
            case ProductEvent.DEVICE_IDENTIFIED:
                // The answer to identificationInstall from onClickCheckForUpdate. The busy state
                // is cleared, the matching update popup is shown, and the module status is
                // reported.
                if (event.product.equals(device)) {
                    showBusy(false);

                    if (isUpdateAvailable(device)) {
                        showControllerUpdateRequiredPopup(device);
                    } else {
                        showControllerAlreadyUpToDatePopup(device);
                    }

                    NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);
                }

                break;

            case ProductEvent.ERROR_COM:
                // A failed exchange plays the failure sound, closes the BLE connection and shows a
                // transmit error. If Bluetooth LE is not running, the user is also asked to turn
                // it on.
                SoundPlayer.getInstance().playSound(false);
                BleManager.getInstance().endConnection();
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.echectransmit));

                if (!App.getInstance().isBluetoothLEStarted()) {
                    askBTActivation();
                }
                break;

            case ProductEvent.DEVICE_WRITTEN:

                // A finished write, from the device or a parent that passed the filter above, ends
                // a dissociation. The queue head is then removed from the server, or the
                // replacement flow starts.
                Product devToRemove = devicesToRemove.get(0);

                if (deviceToReplace == null) {
                    removeDevice(devToRemove);
                } else {
                    replaceDevice();
                }
                break;
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // removeDevice
    // This method will start removing a device from pool or from garden or from user.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void removeDevice(Product device) {
        // Starts the server removal chain of pool, then garden, then user. Each step calls the
        // next one only after the previous server call succeeds. A failure clears the busy state
        // and shows a network error.
        showBusy(true);

        removeDeviceFromPool(device);
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // replaceDevice
    // This method will start offline device inspection to replace selected device.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void replaceDevice() {
        this.device = null;
        Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
        intent.putExtra("replacingDevice", true);
        ArrayList<Integer> installTypes = new ArrayList<>();
        if (deviceToReplace.isPoolProgrammingProduct()) {
            installTypes = Product.ProductCategory.lrpc.getTypes();
        } else {
            installTypes.add(deviceToReplace.manufacturerData.getType());
        }
        ArrayList<Integer> ipxInstallType = new ArrayList<>();
        if(deviceToReplace.isA2EVoltageRegulatorController()){
            ipxInstallType.addAll(Arrays.asList(CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR));
        }
        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", installTypes);
        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.ipxTypes", ipxInstallType);
        startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
        mThisActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        finish();
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // removeDeviceFromPool
    // This method will remove a device from pool on the server side
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void removeDeviceFromPool(final Product device) {
        // With a pool, a product that can belong to a pool is removed from it on the server. Only
        // after success is it dropped from the local pool, which is then saved, before moving on
        // to the garden. Other products skip this step.
        if (connectedPool != null) {
            if (device.canBeAddedToPool()) {
                NetworkingPool.INSTANCE.removeModuleFromPool(device, connectedPool,
                        new Runnable() {
                            @Override
                            public void run() {
                                connectedPool.removeDevice(device);
                                DataManager.getInstance().saveConnectedPool(connectedPool);
                                removeDeviceFromGarden(device);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
            } else {
                removeDeviceFromGarden(device);
            }
        } else {
            // With no pool, a pool-based app cannot take a pool-capable product through this step,
            // so it stops with a network error. Any other case carries on to the garden step.
            if (!App.getInstance().isConnectedPoolBased() || !device.canBeAddedToPool()) {
                removeDeviceFromGarden(device);
            } else {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // removeDeviceFromGarden
    // This method will remove a device from garden on the server side
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void removeDeviceFromGarden(final Product device) {
        // Works like the pool step. A garden-capable product is removed on the server, and only on
        // success is its serial dropped from the local garden list, the garden saved, and the user
        // step started.
        if (connectedGarden != null) {
            if (!device.canBeAddedToGarden()) {
                removeDeviceFromUser(device);
            } else {
                NetworkingModule.INSTANCE.removeModuleFromGarden(device, connectedGarden,
                        new Runnable() {
                            @Override
                            public void run() {
                                connectedGarden.getProductsSerialNumbers().remove(device.manufacturerData.getSN());
                                DataManager.getInstance().saveConnectedGarden(connectedGarden);
                                removeDeviceFromUser(device);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
            }
        } else {
            // With no garden, a garden-based app stops with a network error for a garden-capable
            // product. Otherwise the user step runs.
            if (!App.getInstance().isConnectedGardenBased() || !device.canBeAddedToGarden()) {
                removeDeviceFromUser(device);
            } else {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // removeDeviceFromUser
    // This method will remove remove device from user list
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void removeDeviceFromUser(Product device) {
        // The last server step. Only the success callback is given, so the head of the queue
        // leaves only after the user record is removed, and then the next product is started.
        NetworkingModule.INSTANCE.removeProduct(device, true, new Runnable() {
            @Override
            public void run() {
                devicesToRemove.remove(0);
                handleDeviceRemoved();
            }
        });
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // handleDeviceRemoved
    // This method will handle device after removing the device from user
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private void handleDeviceRemoved() {
        // Takes the next queued product and applies the same unpairing rule as showDeletePopup,
        // this time without asking the user. Example: a queue of module A, module B and the
        // controller runs A, then B, then the controller. Once it is empty the busy state clears
        // and the screen closes.
        if (devicesToRemove.size() > 0) {
            final Product deviceToRemove = devicesToRemove.get(0);

            // Here a && b || c groups as (a && b) || c, so the relay and non-relay tests are the
            // same as the expression in showDeletePopup.
            final boolean unpairingAvailable = deviceToRemove.isRelayProduct()
                    ? (deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null || deviceToRemove.communicationData.isOnline())
                    : (deviceToRemove.isPoolTechIPXTreatmentDevice() || deviceToRemove.isSterilorEvoIPXTreatmentDevice() || deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null)
                        || (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline())
                        || (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline());
            if (unpairingAvailable) {
                onClickDelete(deviceToRemove);
            } else {
                removeDevice(deviceToRemove);
            }
        } else {
            showBusy(false);
            finish();
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // onBluetoothEvent
    // This method handle the bluetooth events.
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base handler always runs. The list rebuild happens only while resumed and only for
        // this device.
        super.onBluetoothEvent(event);

        if (!isResumed || event.product == null) {
            return;
        }

        if (event.product.equals(device)) {
            // Most rows are enabled only when a Bluetooth device is known, so a scan result can
            // change which rows are active.
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                updateUI();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the LoRaWAN switch result is handled here. The device is reloaded only when the
        // result is OK with data, but the list is rebuilt in every case.
        if (requestCode == StepByStepSwitchLoRaWANToLoRaActivity.SWITCH_LORAWAN_TO_LORA_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                // Retrieve device SN
                String sn = data.getStringExtra("deviceSerialNumber");

                // Get associated device
                this.device = DataManager.getInstance().getDevice(sn);

            }

            // Reload UI
            updateUI();
        }
    }

    @Override
    public String getInstallationGuideURL() {
        // Part of the InstallationGuideURL interface. The success callback in onStart reads the
        // same field.
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String installationGuideURL) {
        // Stores the guide URL. A non-null value makes update() add the guide section on the next
        // rebuild.
        this.installationGuideURL = installationGuideURL;
    }

    @Override
    public String getPolyConnectSupportURL() {
        // Read through the interface. Row 9 reads the field directly.
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String polyConnectSupportURL) {
        // Stores the support URL. Once it is non-null, row 9 turns active on the next rebuild.
        this.polyConnectSupportURL = polyConnectSupportURL;
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // OptionSection
    // View to section to be displayed in the RecyclerView
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    static class OptionSection extends Section
    {
        /**
         * A single-row action section. The index picks which action the row shows and runs, from 0
         * to 10 as laid out in onBindItemViewHolder.
         */
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // OptionSection
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        public OptionSection(ControllerInformationActivity act, String t, String f, int i)
        {
            // Uses the header, footer and option-row layouts. The footer text must not be null,
            // since isEmpty is called on it. An empty footer hides the footer view.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.controller_information_listitem);
            activity = act;
            title = t;
            footer = f;
            index = i;

            if (footer.isEmpty()) {
                setHasFooter(false);
            } else {
                setHasFooter(true);
            }
        }

        @Override
        public int getContentItemsTotal()
        {
            // Every option section has exactly one row, so only position 0 is ever bound.
            return 1;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // Every OptionSection created in update() passes an empty title, so the header text is
            // empty. It is still set and upper-cased on each bind.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getFooterViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindFooterViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText(footer);
        }


        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new OptionViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindItemViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // View holders are recycled between sections, so the alert icon is hidden first. Only
            // row 1 turns it back on.
            OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
            optionViewHolder.ivAlert.setVisibility(View.INVISIBLE);
            switch (index) {
                case 0: { // case to display the calibrate option
                    if (position == 0) {
                        // The row is labelled network settings for a relay or for a polytropic
                        // heat pump with connectivity type 1. Otherwise it reads calibrate. Both
                        // labels lead to onActionClick.
                        if (activity.device.isRelayProduct() ||
                                (activity.device.isPolytropicHeatPumpDevice() && activity.device.ipxData.getConnectivityType() == 1)) {
                            optionViewHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
                        } else {
                            optionViewHolder.tvTitle.setText(activity.getString(R.string.calibrate));
                        }

                        // The row is active when a Bluetooth device is known, or for that
                        // heat-pump case even without Bluetooth. A disabled row gets a null
                        // listener and grey text. Both the listener and the colour are set in
                        // every branch, because a recycled holder may still carry the previous
                        // section's values.
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)
                                || (activity.device.isPolytropicHeatPumpDevice() && activity.device.ipxData.getConnectivityType() == 1)) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onActionClick(view);
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 1:{ // case to display software update option
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.softwareUpdate));

                        // The alert arrow shows only if the app feature flag is on and
                        // VersionManager reports a Bluetooth update for this device.
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                && VersionManager.isBleUpdateAvailable(activity, activity.device, App.getInstance().getPackageName())) {
                            optionViewHolder.ivAlert.setVisibility(View.VISIBLE);
                        } else {
                            optionViewHolder.ivAlert.setVisibility(View.INVISIBLE);
                        }

                        // The update check needs the device over Bluetooth. Otherwise the row is
                        // inert and grey.
                        if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickCheckForUpdate(view);
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 2:{ // case to display remote access option
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));

                        // Remote access needs a known Bluetooth device. update() adds this section
                        // only for LoRa children or pool extenders that have a relay or gateway.
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickRemoteAccess(view);
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 3:{ // case to display delete option
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.deleteTheDevice));
                        // Delete is active for every product except an IPX treatment device whose
                        // pool controller is not reachable over Bluetooth. The detach is sent
                        // through that controller. When disabled, the row uses dark grey instead
                        // of the grey used elsewhere.
                        if (!(activity.device.isPoolTechIPXTreatmentDevice() || activity.device.isSterilorEvoIPXTreatmentDevice())
                                || (activity.connectedPool.getPoolController().communicationData.isByBluetooth() && activity.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.showDeletePopup();
                                }
                            });
                        } else {
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey));
                            optionViewHolder.itemView.setOnClickListener(null);
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 4:{ // case to display wintering option
                    if (position == 0) {
                        // The label follows the current wintering state, matching the flow
                        // onClickWintering will start. This row is always active.
                        if (activity.device.generalData.isWintered()) {
                            optionViewHolder.tvTitle.setText(activity.getString(R.string.putBackIntoOperation));
                        } else {
                            optionViewHolder.tvTitle.setText(activity.getString(R.string.wintering));
                        }

                        optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onClickWintering(view);
                            }
                        });
                        optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 5:{ // case to display replace option
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.replaceTheDevice));
                        // Replace is always active. Whether it can really proceed is decided in
                        // showReplacePopup.
                        optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showReplacePopup();
                            }
                        });
                        optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 6:{ // case to pair with a Relay gateway
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.pairWithARelay));

                        // Pairing with a relay starts the LoRaWAN to LoRa switch and needs a known
                        // Bluetooth device.
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickSwitchLoRaWANToLoRa(view);
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 7:{ // case A2E cleaningThresholds
                    if (position == 0) {
                        // Added only for an A2E regulator in a pool without a pressure analyzer.
                        // Tapping goes through onActionClick, which for such a device opens the
                        // cleaning-threshold calibration.
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.calibrateCleaningThreshold));
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.itemView.setOnClickListener(v -> activity.onActionClick(v));
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 8: {// Go to the installation guide
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.guide));


                        // The guide row is active only with a known Bluetooth device, even though
                        // it opens a web page. The section exists only once the URL is known.
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickInstallationGuide();
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 9:{ // Go to the polyConnect wifi configuration FAQ
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.polytropicSupport));

                        // Active as soon as the support URL is known. No Bluetooth link is needed.
                        if (activity.polyConnectSupportURL != null) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickSupportFAQ();
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
                case 10:{ // case to show Read Sensor state option (water regulator)
                    if (position == 0) {
                        optionViewHolder.tvTitle.setText(activity.getString(R.string.readSensorState));

                        // Reading the sensor state needs a known Bluetooth device. The last value
                        // read appears as this section's footer.
                        if ((activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null)) {
                            optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.readWaterlevelInput();
                                }
                            });
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        } else {
                            optionViewHolder.itemView.setOnClickListener(null);
                            optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        }

                        optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                }
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewType
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public int getItemViewTypeForPosition(int position) {
            // One view type for all rows, so the adapter never asks for another layout.
            return 0;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // OptionSection.OptionViewHolder
        // View holder for an option
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class OptionViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * An inner, non-static class, so it reads the enclosing section's activity for
             * colours. Each holder is therefore built by a section instance in getItemViewHolder.
             */
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public OptionViewHolder(View itemView)
            {
                super(itemView);

                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

                // The update arrow is tinted white over a blue background, then hidden until row 1
                // asks for it.
                ivAlert.setImageResource(R.drawable.update_arrow_down);
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // OptionSection.HeaderViewHolder
        // View holder for a header
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Holds the header title view bound in onBindHeaderViewHolder.
             */
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // OptionSection.FooterViewHolder
        // View holder for a footer
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * The footer text is forced visible here. The section's hasFooter setting decides
             * whether a footer row exists at all.
             */
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // ControllerInformationSection
    // View to section to be displayed in the RecyclerView
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    static class ControllerInformationSection extends Section
    {
        /**
         * The read-only information section. Only index 0 is bound: default name, battery levels,
         * and for pressure analyzers the pressure thresholds. How many rows there are depends on
         * the product, as worked out in getContentItemsTotal.
         */
        ControllerInformationActivity activity;
        String title;
        int index;
        /**
         * Chooses between one maximal-pressure row and the three per-speed rows. The constructor
         * sets it to false.
         */
        private boolean plugInEnabled;

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ControllerInformation
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        public ControllerInformationSection(ControllerInformationActivity act, String t, int i)
        {
            // No footer layout is given, so this section has only a header and rows.
            super(R.layout.custom_header, R.layout.custom_picto_listitem);
            activity = act;
            title = t;
            index = i;

            plugInEnabled = false;
        }

        @Override
        public int getContentItemsTotal()
        {
            // A product without a battery shows only its default name, so 1 row. Battery products
            // show at least the name and the battery.
            Product product = activity.device;
            if (product != null && product.isBattery())
            {
                if (activity.device.isPressureAnalyzer()) {
                    // Pressure analyzers need a pool, since its filtering type is read. The
                    // cartridge filter types show only name and battery, so 2 rows. Other types
                    // add thresholds: (false ? 3 : 1) + 2 = 3 rows, up to maximal pressure, or
                    // (true ? 3 : 1) + 2 = 5 rows with the three per-speed limits.
                    switch (activity.connectedPool.getFilteringType()) {
                        case CartridgeFcs:
                        case CartridgeFcsEcoR:
                        case CartridgeEscawat:
                        case CartridgeEscatop:
                        case CartridgeEscaform: {
                            return 2;
                        }
                        default:{
                            return (plugInEnabled ? 3 : 1) + 2; // Name, Battery, then the pressure thresholds
                        }
                    }
                } else if (activity.device.isWaterLevelRegulator() && activity.device.hasSecondaryPowerSource()) {
                    // A water level regulator with a secondary power source gets a third row for
                    // that battery.
                    return 3;
                } else {
                    return 2;
                }
            }
            else
            {
                return 1;
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ControllerInformationViewHolder controllerInformationViewHolder = (ControllerInformationViewHolder) holder;
            if (index == 0) {
                // The battery image is hidden on every row, even the battery rows, which show a
                // percentage as text.
                controllerInformationViewHolder.batteryImage.setVisibility(View.GONE);
                switch (position)
                {
                    case 0: //Default Name
                    {
                        controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.defaultName));
                        // Row 0 always shows the product's default name and is never clickable.
                        controllerInformationViewHolder.tvInfo.setText(activity.device.getDefaultName());

                        controllerInformationViewHolder.itemView.setOnClickListener(null);
                        controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 1: // Display the name of the battery used
                    {

                        // With a secondary power source, the main battery is labelled as the
                        // nine-volt battery. Otherwise it is simply "battery".
                        if(activity.device.hasSecondaryPowerSource()) {
                            controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.nineVoltBattery));
                        } else {
                            controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.battery));
                        }
                        if (activity.device.generalData.getBatteryVoltage() != null) {
                            // The percentage is the battery level times 20, so level 3 shows
                            // "60%". Until a voltage has been read, the row shows "--".
                            controllerInformationViewHolder.tvInfo.setText(String.format("%d%%", activity.device.getBatteryLevel() * 20));
                        } else {
                            controllerInformationViewHolder.tvInfo.setText("--");
                        }

                        controllerInformationViewHolder.itemView.setOnClickListener(null);
                        controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 2: //Maximal Pressure
                    {

                        // For a water level regulator, row 2 is the secondary battery. Its label
                        // adds the source type, a zero voltage shows "--", and other values use
                        // the same ×20 scale.
                        if (activity.device.isWaterLevelRegulator()){ // Secondary battery level
                            controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.battery) + " " + activity.device.generalData.getSecondaryPowerSourceType().toString());

                            if (activity.device.generalData.getSecondaryBatteryVoltage() != 0){
                                controllerInformationViewHolder.tvInfo.setText(String.format("%d%%", activity.device.getSecondaryBatteryLevel() * 20));
                            } else {
                                controllerInformationViewHolder.tvInfo.setText("--");
                            }

                            controllerInformationViewHolder.itemView.setOnClickListener(null);
                            controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        } else {
                            if (!plugInEnabled){
                                controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.maximalPressure));

                                // The threshold comes from input 0's pressure-alert JSON, is
                                // converted relative to atmospheric pressure, and is printed to
                                // three decimals followed by the compactBar string. Any failure
                                // along the way, such as a missing key or input, shows "--".
                                try {
                                    Double maximalPressure = activity.device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressure");
                                    controllerInformationViewHolder.tvInfo.setText(String.format("%.3f %s", activity.device.inputsData.mInputs[0].calculatedPressureRelativeToAtmospheric(maximalPressure), activity.getString(R.string.compactBar)));

                                } catch (Exception ignored) {
                                    controllerInformationViewHolder.tvInfo.setText("--");
                                }
                            } else {
                                controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.winteringMaximumPressure));

                                try {
                                    // With per-speed limits on, row 2 shows the speed 1 limit.
                                    // Math.abs is applied before conversion, so a stored negative
                                    // value shows as positive.
                                    Double maximalPressure = activity.device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressureForSpeed1");
                                    controllerInformationViewHolder.tvInfo.setText(String.format("%.3f %s", activity.device.inputsData.mInputs[0].calculatedPressureRelativeToAtmospheric(Math.abs(maximalPressure)), activity.getString(R.string.compactBar)));

                                } catch (Exception ignored) {
                                    controllerInformationViewHolder.tvInfo.setText("--");
                                }
                            }

                            controllerInformationViewHolder.itemView.setOnClickListener(null);
                            controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case 3: //Maximal Pressure for Speed 2(performance)
                    {
                        // Rows 3 and 4 exist only in the five-row case, when the per-speed limits
                        // are on. They show the speed 2 and speed 3 limits with the same
                        // absolute-value conversion.
                        controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.performanceMaximumPressure));
                        try {
                            Double maximalPressure = Math.abs(activity.device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressureForSpeed2"));
                            controllerInformationViewHolder.tvInfo.setText(String.format("%.3f %s", activity.device.inputsData.mInputs[0].calculatedPressureRelativeToAtmospheric(maximalPressure), activity.getString(R.string.compactBar)));
                        } catch (Exception ignored) {
                            controllerInformationViewHolder.tvInfo.setText("--");
                        }

                        controllerInformationViewHolder.itemView.setOnClickListener(null);
                        controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 4: //Maximal Pressure for Speed 3 (Boost)
                    {
                        controllerInformationViewHolder.tvTitle.setText(activity.getString(R.string.boostMaximumPressure));
                        try {
                            Double maximalPressure = Math.abs(activity.device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressureForSpeed3"));
                            controllerInformationViewHolder.tvInfo.setText(String.format("%.3f %s",  activity.device.inputsData.mInputs[0].calculatedPressureRelativeToAtmospheric(maximalPressure), activity.getString(R.string.compactBar)));
                        } catch (Exception ignored) {
                            controllerInformationViewHolder.tvInfo.setText("--");
                        }

                        controllerInformationViewHolder.itemView.setOnClickListener(null);
                        controllerInformationViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewType
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public int getItemViewTypeForPosition(int position) {
            // One view type for all information rows.
            return 0;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ControllerInformationActivity.ControllerInformationViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class ControllerInformationViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * The picto-row layout has product and alert images that this section never uses, so
             * they are hidden once when the holder is built.
             */
            private final ImageView ivProduct;
            private final ImageView ivAlert;

            private final ImageView batteryImage;
            private final TextView tvTitle;
            private final TextView tvInfo;

            private final View container;

            public ControllerInformationViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);

                batteryImage = (ImageView) itemView.findViewById(R.id.batteryImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);

                // Keeps the root of the row's view hierarchy next to the direct views.
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                batteryImage.setVisibility(View.GONE);
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ControllerInformationActivity.HeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Holds the header title, which update() sets to the localised "information" string.
             */
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // ControllerInformationRecyclerViewAdapter
    // RecyclerViewAdapter which is used to show the sectioned list
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    private class ControllerInformationRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        /**
         * The activity whose device and pools decide which sections are built. The same instance
         * is also reached as ControllerInformationActivity.this.
         */
        ControllerInformationActivity activity;

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ControllerInformationRecyclerViewAdapter
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        public ControllerInformationRecyclerViewAdapter(ControllerInformationActivity act)
        {
            super();
            activity = act;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // update
        // Update the sectioned Recycler view sections
        // This method must be called after each modification in the device list.
        // This method will be called in onResume() method.
        // This method will fill the adapter according to the device currently edited
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        public void update()
        {
            //Remove all the previous sections
            removeAllSections();

            // Add the information section for the controller.
            addSection("information", new ControllerInformationSection(activity, ControllerInformationActivity.this.getString(R.string.information), 0));

            // LoRaWAN product in a garden or pool having a relay
            if (ControllerInformationActivity.this.device.isLoRaWANProduct() && ((App.getInstance().isConnectedGardenBased() && ControllerInformationActivity.this.connectedGarden != null
                    && ControllerInformationActivity.this.connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && ControllerInformationActivity.this.connectedPool != null
                    && ControllerInformationActivity.this.connectedPool.getGateway() != null))) {
                // The LoRaWAN to LoRa switch is offered only when there is something to pair with:
                // a garden relay in a garden-based app, or a pool gateway in a pool-based app.
                addSection("switchLoRaWANToLoRa", new OptionSection(activity, "", "", 6));
            }
            // A relay gets a single network-settings row, with the stay-close footer, before the
            // shared sections at the end.
            if (ControllerInformationActivity.this.device.isRelayProduct()) {
                addSection("networkSettings", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 0));
            } else {
                // special sections for pool programming product
                if (ControllerInformationActivity.this.device.isPoolProgrammingProduct() && ControllerInformationActivity.this.device.isPoolSensorProduct()) {
                    // For a combined sensor and programming product, a configuration row appears
                    // only for the LRPB_VS_EU type. Calibration and software update always follow.
                    if (ControllerInformationActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) {
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));
                    }
                    addSection("calibration", new OptionSection(activity, "", "", 0));

                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (ControllerInformationActivity.this.device.isLoRaChild() && ControllerInformationActivity.this.connectedPool != null
                            && ControllerInformationActivity.this.connectedPool.getGateway() != null) {
                        // When remote access is added, the stay-close footer moves from the update
                        // section to the remote-access section, so it appears once, under the last
                        // Bluetooth row.
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else if (ControllerInformationActivity.this.device.isPoolProgrammingProduct()) {
                    // A programming product gets a configuration row only with more than one
                    // output or with at least one input. For example, one output and no inputs
                    // gets none.
                    if (ControllerInformationActivity.this.device.manufacturerData.getNbOut() > 1 || ControllerInformationActivity.this.device.manufacturerData.getNbIn() > 0) {
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));
                    }
                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (ControllerInformationActivity.this.device.isLoRaChild() && ControllerInformationActivity.this.connectedPool != null
                        && ControllerInformationActivity.this.connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else if (ControllerInformationActivity.this.device.isPoolSensorProduct()) {
                    addSection("calibration", new OptionSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (ControllerInformationActivity.this.device.isLoRaChild() && ControllerInformationActivity.this.connectedPool != null
                            && ControllerInformationActivity.this.connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                    // Only manufacturer type value 148 and these three sensor types get the
                    // wintering row.
                    if(ControllerInformationActivity.this.device.manufacturerData.getType() == 148  ||
                            ControllerInformationActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU ||
                            ControllerInformationActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU ||
                            ControllerInformationActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN){
                        addSection("wintering", new OptionSection(activity, "", "", 4));
                    }
                } else if (ControllerInformationActivity.this.device.isPressureAnalyzer()) {
                    addSection("calibration", new OptionSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (ControllerInformationActivity.this.device.isLoRaChild() && ControllerInformationActivity.this.connectedPool != null
                            && ControllerInformationActivity.this.connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else if (ControllerInformationActivity.this.device.isIpxProduct()) {
                    // An A2E regulator shows the cleaning-threshold row only when the pool has no
                    // pressure analyzer. This reads connectedPool, so it relies on a pool being
                    // present.
                    if (ControllerInformationActivity.this.device.isA2EVoltageRegulatorController()) {
                        if(ControllerInformationActivity.this.connectedPool.getPressureAnalyzer() == null) {
                            addSection("A2ECleaningThresholds", new OptionSection(activity, "", "", 7));
                        }
                        addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    } else if(ControllerInformationActivity.this.device.isPolytropicHeatPumpDevice()){
                        // A polytropic heat pump with connectivity type 1 gets a network-settings
                        // row. Other heat pumps get no action rows here.
                        if (ControllerInformationActivity.this.device.ipxData.getConnectivityType() == 1) {
                            addSection("networkSettings", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 0));
                        }
                    }
                } else if (ControllerInformationActivity.this.device.isLRPoolExtender()) {
                    addSection("configuration", new ConfigurationSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    // Unlike the other branches, a pool extender is offered remote access whenever
                    // a relay or gateway exists, without the LoRa-child test.
                    if ((App.getInstance().isConnectedGardenBased() && ControllerInformationActivity.this.connectedGarden != null
                            && ControllerInformationActivity.this.connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && ControllerInformationActivity.this.connectedPool != null
                            && ControllerInformationActivity.this.connectedPool.getGateway() != null)) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else { // Other devices

                    // Other products get configuration only if they have inputs and are not a
                    // water level regulator, a cookie product, or a bus-connected sensor.
                    if (ControllerInformationActivity.this.device.manufacturerData.getNbIn() != 0
                            && !ControllerInformationActivity.this.device.isWaterLevelRegulator()
                            && !ControllerInformationActivity.this.device.isCookieProduct()
                            && !ControllerInformationActivity.this.device.usesBusConnectedSensor()){
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));}
                    addSection("softwareUpdate", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    if (ControllerInformationActivity.this.device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && ControllerInformationActivity.this.connectedGarden != null
                            && ControllerInformationActivity.this.connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && ControllerInformationActivity.this.connectedPool != null
                            && ControllerInformationActivity.this.connectedPool.getGateway() != null))) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                    if (ControllerInformationActivity.this.device.isWaterLevelRegulator()) { //display Read Sensor State for water level regulator
                        // The footer text comes from the last reading. null, or a value other than
                        // 0 or 1, gives an empty footer, which the section hides.
                        String waterLevelInfo = "";
                        if (ControllerInformationActivity.this.waterLevelCalculatedValue != null){
                            if(ControllerInformationActivity.this.waterLevelCalculatedValue == 0){
                                waterLevelInfo = activity.getString(R.string.theWaterLevelIsNotReached);
                            } else if (ControllerInformationActivity.this.waterLevelCalculatedValue == 1){
                                waterLevelInfo = activity.getString(R.string.theWaterLevelIsReached);
                            }
                        }
                        addSection("readSensorState", new OptionSection(activity, "", waterLevelInfo, 10));
                    }
                }
            }

            // The guide section appears only after onStart's request has stored a URL. The rebuild
            // in that request's callback is what adds it.
            if (ControllerInformationActivity.this.installationGuideURL != null) {
                addSection("installationGuide", new OptionSection(activity, "", "", 8)); // Add "installationGuide" to the views
            }
            // The FAQ row is offered only for an IPX product whose IPX subtype is the polytropic
            // heat pump. It stays grey until the support URL is known.
            if (ControllerInformationActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_IPX && ControllerInformationActivity.this.device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP){
                addSection("polyConnectSupportURL", new OptionSection(activity, "", "", 9)); // Add "FAQ" to the views
            }
            // Replace and delete are added for every product, with delete always the last section.
            addSection("replaceDevice", new OptionSection(activity, "", "", 5));
            addSection("deleteDevice", new OptionSection(activity, "", "", 3));

            // A pure pool sensor hides its calibration while wintered. The section stays
            // registered, so its key can still be found.
            if (ControllerInformationActivity.this.device.isPoolSensorProduct() && !ControllerInformationActivity.this.device.isPoolProgrammingProduct() && getSection("calibration") != null) {
                getSection("calibration").setVisible(!ControllerInformationActivity.this.device.generalData.isWintered());
            }

            if (getSection("wintering") != null) {
                getSection("wintering").setVisible(true);
            }

            // A full refresh, because every section was removed and added again.
            ControllerInformationActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /*---------------------------------------------------------------------------------------------------------------------------------*/
    // ConfigurationSection
    // View to section to be displayed in the RecyclerView
    /*---------------------------------------------------------------------------------------------------------------------------------*/
    static class ConfigurationSection extends Section
    {
        /**
         * A single "Setup" row that opens the controller setup screen. Every creation in update()
         * passes index 0 with an empty title and footer.
         */
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ConfigurationSection
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        public ConfigurationSection(ControllerInformationActivity act, String t, String f, int i)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            activity = act;
            title = t;
            footer = f;
            index = i;

            // Same footer rule as OptionSection: a non-null string is required, and an empty one
            // hides the footer.
            setHasFooter(!footer.isEmpty());
        }

        @Override
        public int getContentItemsTotal()
        {
            // Exactly one row, so only position 0 is bound.
            return 1;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindHeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The title is upper-cased here. The instances built in update() all pass an empty
            // title.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getFooterViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindFooterViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // Binds the footer text. With the empty footers used in update() this row is never
            // shown.
            footerHolder.tvTitle.setText(footer);
        }


        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // Every row uses the home list item layout given to the constructor.
            return new ConfigurationViewHolder(view);
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // onBindItemViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ConfigurationViewHolder configurationViewHolder = (ConfigurationViewHolder) holder;

            if (index == 0) {
                if (position == 0) {
                    // The product image in the home list layout is hidden, leaving a centred text
                    // row.
                    configurationViewHolder.ivProduct.setVisibility(View.GONE);
                    configurationViewHolder.tvTitle.setText(activity.getString(R.string.setup));

                    // Setup needs a known Bluetooth device. Otherwise the listener is cleared and
                    // the text greyed, which also resets a recycled holder.
                    if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                        configurationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onSetupClick(view);
                            }
                        });
                        configurationViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    } else {
                        configurationViewHolder.itemView.setOnClickListener(null);
                        configurationViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                    }

                    configurationViewHolder.tvTitle.setGravity(Gravity.CENTER);
                }
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // getItemViewType
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        @Override
        public int getItemViewTypeForPosition(int position) {
            // One view type, since the section has a single row.
            return 0;
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ConfigurationSection.ConfigurationViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class ConfigurationViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ConfigurationViewHolder(View itemView)
            {
                super(itemView);

                // Looks up the views of the home list item. The alert image is hidden once, here.
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

                ivAlert.setVisibility(View.GONE);
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ConfigurationSection.HeaderViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            /**
             * Holds the header title bound in onBindHeaderViewHolder.
             */
            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        /*---------------------------------------------------------------------------------------------------------------------------------*/
        // ConfigurationSection.FooterViewHolder
        /*---------------------------------------------------------------------------------------------------------------------------------*/
        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                // Forced visible. The hasFooter setting made in the constructor is what controls
                // whether the footer row exists.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
