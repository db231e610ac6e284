/*
 * Lists nearby Bluetooth products whose manufacturer types were requested, and installs the one
 * the user picks. A demo product can be picked instead. Picking a product starts a chain driven by
 * product events: an optional firmware update, an optional input fix and reboot, an optional
 * server check or warning when replacing a device, a setup read, an optional unpairing of the
 * replaced device and a LoRa test with the pool gateway. The chain ends by routing to a setup
 * activity chosen by product kind. The shared state behind each step is the inherited device,
 * deviceToReplace and connectedPool plus the replacingDevice, oldDeviceUnpaired and
 * fromDeviceUpdate flags. Alongside, onCreate builds installation-guide request parameters per
 * product label, and onStart or the toolbar button fetches the guide URL and opens it in a
 * browser.
 */
package fr.welmevio.connectedpool.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.DemoListAdapter;
import fr.welmevio.connectedpool.adapters.HelpBlAdapter;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InstallationGuideURL so this activity can be handed to
 * NetworkingModule.getInstallationGuideURL, whose result is read back from installationGuideURL in
 * the success callbacks.
 */
public class HelpBlActivity extends WFBLActivity implements InstallationGuideURL {

    public final static int HELP_BL_ACTIVITY=4846;

    private String mBleName;
    private int mKeyCode;

    /**
     * Manufacturer types to offer, read from saved state or the intent. It must be non-empty, or
     * onCreate finishes. Its first element picks the demo product type and decides whether the
     * demo list is shown.
     */
    private ArrayList<Integer> mBlTypes;
    /**
     * Extra type filter handed to the list adapter; when mBlTypes contains MTYPE_IPX, onCreate
     * finishes if this is null or empty.
     */
    private ArrayList<Integer> ipxTypes;
    private boolean keepDevices;
    /**
     * Defaults to true when neither saved state nor the intent provides it, and is forwarded as
     * the "fromInstallation" extra to every setup activity.
     */
    private boolean fromInstallation = true;
    /**
     * Whether the phone reports the Bluetooth LE feature; when false a warning is shown and
     * onResume skips the list refresh.
     */
    private boolean mBleFeature;
    private HelpBlAdapter mHelpAdapter;

    /**
     * Passed through untouched as the "featureSteps" extra to whichever setup activity is started.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    /**
     * When false, onCreate clears the inherited deviceToReplace. It also picks the header text and
     * enables the unpair-before-LoRa-test path in continueSetup.
     */
    private boolean replacingDevice = false;
    /**
     * Set once the gateway reports DEVICE_WRITTEN after unpairing, so later continueSetup calls go
     * on to the LoRa check instead of unpairing again.
     */
    private boolean oldDeviceUnpaired = false;
    /**
     * Handler and runnable used to batch list refreshes: the runnable refreshes the adapter and
     * clears delayedRefresh.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * Set by a successful return from the firmware update activity; onResume then resumes the fix
     * or install for the same device.
     */
    private boolean fromDeviceUpdate = false;
    /**
     * True while a scan-triggered refresh is queued, so further scans in that window don't push
     * the refresh back.
     */
    private boolean delayedRefresh = false;
    private CurvesView curvesView;
    /**
     * Optional product family from the intent; it sets metadata flags on the chosen product and
     * picks among setup activities.
     */
    private Product.ProductCategory productCategory;

    /**
     * Maps a display label to the request parameters for that product's installation guide; the
     * labels are the choices in the document popup.
     */
    private Map<String, JSONObject> paramsListForDocumentation;
    /**
     * Parameters used for the next guide fetch; preset in onCreate only when exactly one entry
     * exists, otherwise set by the popup choice.
     */
    private JSONObject paramsForDocumentation;

    /**
     * Stays null until a guide URL is stored through setInstallationGuideURL.
     */
    public String installationGuideURL;
    public String polyConnectSupportURL;
    /**
     * Kept so the asynchronous guide fetch in onStart can re-enable and re-tint the icon once a
     * URL arrives.
     */
    private MenuItem installationGuideButton;

    /**
     * Swaps the tapped list entry for DataManager's nearby instance of the product; when none is
     * found the tap does nothing. The product is tagged with the category flag, then sent to
     * firmware update if it is in DFU mode, otherwise to the fix or install step.
     */
    public void handleListClick(Product btDevice) {
        this.device = DataManager.getInstance().getNearbyBluetoothDevice(btDevice);
        if (device != null) {
            if( productCategory == Product.ProductCategory.vistaPool ) {
                device.metadata.setVistapool(true);
            } else if( productCategory == Product.ProductCategory.poolPower ) {
                device.metadata.setPoolPower(true);
            } else if( productCategory == Product.ProductCategory.LRPower ) {
                device.metadata.setLRPower(true);
            } else if( productCategory == Product.ProductCategory.emecBoard ) {
                device.metadata.setEmecBoard(true);
            }
            // Products in DFU mode go to the firmware activity first; a RESULT_OK from it sets
            // fromDeviceUpdate and onResume picks the install up again.
            if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                launchBleDfuActivity(device);
            } else {
                // The fix path continues through events: DEVICE_FIXED triggers a reboot, and
                // DEVICE_REBOOT calls handleDeviceInstall, each after a 2-second delay.
                if( device.needsToBeFixedBeforeHandlingDeviceInstall() ) {
                    handleDeviceFix();
                } else {
                    handleDeviceInstall();
                }
            }
        }
    }

    /**
     * Decides whether the chosen product may start its setup read. With no device to replace it
     * reads at once. With a replacement of the same manufacturer type it first asks the server
     * whether this serial already exists. With a different type it asks the user to confirm the
     * data loss. The read's outcome returns as a DEVICE_UPDATED event with an empty body.
     */
    private void handleDeviceInstall() {
        if( deviceToReplace != null ) {
            if( deviceToReplace.manufacturerData.getType() == this.device.manufacturerData.getType() ) {
                // GET request to /api/modules/<serial>/exists on the configured base URL,
                // authenticated with the user token.
                WebRequest deviceExistsRequest = WebConstants.createWebRequest(Request.Method.GET, WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + this.device.manufacturerData.getSN() + "/exists", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a reply without "err" and with an "exists" key counts. If exists is
                        // true the serial is already registered and cannot replace the old device;
                        // if false the setup read starts. Any other reply, or a network error,
                        // shows the no-internet popup.
                        if( response.opt("err") == null && response.has("exists")) {
                            if( response.optBoolean("exists") ) {
                                showDeviceNotAvailableForReplacementPopup(device);
                            } else {
                                showBusy(true);
                                device.setupRead();
                            }
                        } else {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
                // The user token is sent as the raw Authorization header value, with no scheme
                // prefix added here.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                deviceExistsRequest.addHeaders(headers);

                // The serial is also sent as a "module" parameter in addition to being in the
                // path.
                JSONObject params = new JSONObject();
                try {
                    params.put("module", this.device.manufacturerData.getSN());
                } catch (JSONException e) {
                }
                deviceExistsRequest.addParams(params);
                // Volley delivers the listener callbacks on the main thread, which is why they can
                // open dialogs directly.
                App.getInstance().addToRequestQueue(deviceExistsRequest);
            } else {
                // A different product type is allowed as a replacement only after the user accepts
                // that the old product's data will be deleted; Cancel leaves the user on the list.
                AlertDialog.Builder alert = new AlertDialog.Builder(this.mThisActivity);
                alert.setTitle(getString(R.string.replaceTheDevice));
                alert.setMessage(getString(R.string.replacingXwithXWillResultInDeletionOfYourProductData, deviceToReplace.getDefaultName(), device.getDefaultName()));
                alert.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showBusy(true);
                        device.setupRead();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // skip
                    }
                });
                AlertDialog dialog = alert.show();
                // Buttons are only reachable after show(), so the primary colour is applied to
                // them afterwards.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
            }
        } else {
            // Not replacing anything: start the setup read right away.
            showBusy(true);
            device.setupRead();
        }
    }

    /**
     * Shows the busy state and asks the product to fix its input count; success arrives as a
     * DEVICE_FIXED event, which leads to a reboot and then to handleDeviceInstall.
     */
    private void handleDeviceFix() {
        showBusy(true);
        device.fixNumberOfInputsOfBPC2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state wins over the intent so a recreated activity keeps its values; the keys
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mBlTypes = savedInstanceState.getIntegerArrayList("fr.welmevio.connectedpool.types");
            ipxTypes = savedInstanceState.getIntegerArrayList("fr.welmevio.connectedpool.ipxTypes");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", true);
            keepDevices = savedInstanceState.getBoolean("keepDevices", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            replacingDevice = savedInstanceState.getBoolean("replacingDevice", false);
            this.productCategory = (Product.ProductCategory) savedInstanceState.getSerializable("productCategory");
        } else if (getIntent() != null) {
            mBlTypes = getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types");
            ipxTypes = getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.ipxTypes");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", true);
            keepDevices = getIntent().getBooleanExtra("keepDevices", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            replacingDevice = getIntent().getBooleanExtra("replacingDevice", false);
            this.productCategory = (Product.ProductCategory) getIntent().getSerializableExtra("productCategory");
        }

        // deviceToReplace is inherited and may hold a value from elsewhere; clearing it here keeps
        // handleDeviceInstall and the adapter from treating a normal install as a replacement.
        if( !replacingDevice ) {
            deviceToReplace = null;
        }

        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);
        if( !replacingDevice ) {
            enteteTextView.setText(R.string.startUp);
        } else {
            enteteTextView.setText(R.string.deviceReplacement);
        }

        // Protect against invalid help activity use
        if (mBlTypes.size() == 0) {
            // With no types there is nothing to list, so the activity closes and the rest of
            // onCreate is skipped.
            finish();
            return;
        }
        else if (mBlTypes.contains(CtesWFBL.MTYPE_IPX)) {
            // An IPX type needs a list of IPX sub-types to filter on; without one the activity is
            // finished.
            if (ipxTypes == null || ipxTypes.size() == 0) finish();
        }

        // For a distribution board there is one guide entry keyed by the category's display name.
        // Otherwise there is one entry per non-US type, keyed by
        // WFBLUtils.DonneLibelleManufacturerType with the product type from
        // Product.getPlatformType. Two types that share a label collapse into one entry, because
        // the later put replaces the earlier one.
        paramsListForDocumentation = new HashMap<>();

        if (this.productCategory != null && this.productCategory == Product.ProductCategory.distributionBoard) {
            JSONObject params = new JSONObject();
            try {
                params.put("documentType", "installation-guide");
                params.put("product-type", "distribution-board");
            } catch (Exception e) {

            }
            paramsListForDocumentation.put(this.productCategory.getDisplayName(),params);
        }
        else for (int type : mBlTypes) if( !Product.isUSProductType(type) ) {
            JSONObject params = new JSONObject();
            try {
                params.put("documentType", "installation-guide");
                params.put("product-type", Product.getPlatformType(type));
            } catch (Exception e) {

            }
            paramsListForDocumentation.put(WFBLUtils.DonneLibelleManufacturerType(type),params);
        }
        // Example: types [A, B] with different labels give 2 entries, so nothing is preselected
        // and the button shows the chooser. A single entry is preselected so onStart can fetch its
        // URL ahead of time.
        if( paramsListForDocumentation.size() == 1 ) {
            paramsForDocumentation = (JSONObject) paramsListForDocumentation.values().toArray()[0];
        }

        // Queried once here; both the warning below and the refresh in onResume rely on this
        // value.
        mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        NonScrollableListView listView = (NonScrollableListView) findViewById(R.id.helpListView);

        // The adapter works on DataManager's live nearby-device list, so later refreshes only need
        // notifyDataSetChanged rather than a new list.
        mHelpAdapter = new HelpBlAdapter(this, R.layout.help_listitem, DataManager.getInstance().getNearbyBluetoothDevicesList(), mBlTypes, ipxTypes, deviceToReplace, this.productCategory);
        listView.setAdapter(mHelpAdapter);

        if (!mBleFeature) {
            ((TextView) findViewById(R.id.warningTextView)).setVisibility(View.VISIBLE);
        }

        NonScrollableListView demoListView = (NonScrollableListView) findViewById(R.id.demoListView);
        // The demo list is shown only in the connected-garden based app, and even then not when
        // the first requested type is MTYPE_LRBSTCOMPACT_EU or MTYPE_LRCAN_EU.
        if (App.getInstance().isConnectedGardenBased()) {
            if (mBlTypes.get(0) == CtesWFBL.MTYPE_LRBSTCOMPACT_EU || mBlTypes.get(0) == CtesWFBL.MTYPE_LRCAN_EU)
                demoListView.setVisibility(View.GONE);
        } else {
            demoListView.setVisibility(View.GONE);
        }

        // The no-argument Handler binds to the main thread's looper, so the refresh runnable
        // touches the adapter on the UI thread.
        UIRefreshHandler = new Handler();
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                mHelpAdapter.notifyDataSetChanged();
                delayedRefresh = false;
            }
        };

        demoListView.setAdapter(new DemoListAdapter(mThisActivity, R.layout.half_centered_custom_listitem));
        demoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Demo products are created from the first requested type; blVersion is 2 only for
                // the sweelerRobot category and 0 otherwise.
                int blVersion = 0;
                if( productCategory == Product.ProductCategory.sweelerRobot ) {
                    blVersion = 2;
                }
                Product btDevice = DataManager.getInstance().createDemoProductWithManufacturerType(mBlTypes.get(0), mThisActivity.getPackageName(), blVersion);
                if( productCategory == Product.ProductCategory.vistaPool ) {
                    btDevice.metadata.setVistapool(true);
                } else if( productCategory == Product.ProductCategory.poolPower ) {
                    btDevice.metadata.setPoolPower(true);
                } else if( productCategory == Product.ProductCategory.LRPower ) {
                    btDevice.metadata.setLRPower(true);
                } else if( productCategory == Product.ProductCategory.emecBoard ) {
                    btDevice.metadata.setEmecBoard(true);
                }
                // The demo product is registered like a real one so the controller screen can find
                // it.
                DataManager.getInstance().addProductToDevicesList(btDevice);

                device = btDevice;

                // A demo product that can join a pool, and isn't a lighting product, gets its own
                // demo pool. That pool becomes this activity's connectedPool.
                if (btDevice.canBeAddedToPool() && !btDevice.isLightingProduct()) {
                    // Add device product in connected pool
                    ConnectedPool pool = new ConnectedPool();
                    pool.initDataForDemo();
                    pool.addDevice(device);
                    DataManager.getInstance().addConnectedPoolToList(pool);
                    HelpBlActivity.this.connectedPool = pool;
                }

                // The activity finishes after opening the controller screen, so Back from there
                // does not return to this list.
                Intent intent = App.getControllerViewIntent(mThisActivity, btDevice);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        // The guide URL is fetched in the background only when none is known yet and a single
        // entry was preselected. On success the toolbar icon returns to full opacity and is
        // enabled. The failure callback does nothing, so the button stays dimmed.
        super.onStart();

        if (installationGuideURL == null && paramsForDocumentation != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetworkingModule.INSTANCE.getInstallationGuideURL((HelpBlActivity) mThisActivity, paramsForDocumentation.optString("product-type"), new Runnable() {
                        @Override
                        public void run() {
                            // installationGuideButton is null until onCreateOptionsMenu has run,
                            // so the icon update is skipped if the menu isn't built yet.
                            if (installationGuideURL != null && installationGuideButton != null) {
                                Drawable installationGuideButtonIconDrawable = installationGuideButton.getIcon();
                                installationGuideButtonIconDrawable.mutate();
                                installationGuideButtonIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                installationGuideButtonIconDrawable.setAlpha(255);
                                installationGuideButton.setEnabled(true);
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

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The same keys are read back at the start of onCreate; keep the two lists in step when
        // adding state.
        savedInstanceState.putIntegerArrayList("fr.welmevio.connectedpool.types", mBlTypes);
        savedInstanceState.putIntegerArrayList("fr.welmevio.connectedpool.ipxTypes", ipxTypes);
        savedInstanceState.putBoolean("keepDevices", keepDevices);
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
        savedInstanceState.putBoolean("replacingDevice", replacingDevice);
        savedInstanceState.putSerializable("productCategory", this.productCategory);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // skipOnResume is a one-shot flag: it suppresses a single onResume pass and is then
        // cleared.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        // Refreshes the list for any devices found while paused, then lets the base class check
        // that Bluetooth is available.
        if (mBleFeature) {
            mHelpAdapter.notifyDataSetChanged();
        }
        ensureBleIsAvailable();

        // Clears the flag that startDeviceSetupActivity sets for relay products before leaving to
        // their network setup.
        doNotDisconnect = false;

        // Returning from a successful firmware update: the same product continues with the fix or
        // install step it would have taken without DFU.
        if( fromDeviceUpdate ) {
            fromDeviceUpdate = false;
            if( device.needsToBeFixedBeforeHandlingDeviceInstall() ) {
                handleDeviceFix();
            } else {
                handleDeviceInstall();
            }
        } else if( connectedPool != null ) {
            if (this.connectedPool.getGateway() != null && this.connectedPool.getGateway().manufacturerData.getIdIJC().isEmpty()) {
                this.connectedPool.removeDevice(this.connectedPool.getGateway());
            }
            if (this.connectedPool.getPoolSensor() != null && this.connectedPool.getPoolSensor().manufacturerData.getIdIJC().isEmpty()) {
                this.connectedPool.removeDevice(this.connectedPool.getPoolSensor());
            }
            if (this.connectedPool.getPoolController() != null && this.connectedPool.getPoolController().manufacturerData.getIdIJC().isEmpty()) {
                this.connectedPool.removeDevice(this.connectedPool.getPoolController());
            }
            if (this.connectedPool.getPressureAnalyzer() != null && this.connectedPool.getPressureAnalyzer().manufacturerData.getIdIJC().isEmpty()) {
                this.connectedPool.removeDevice(this.connectedPool.getPressureAnalyzer());
            }
        }
    }

    @Override
    protected void onPause() {
        // Clearing here means only a skip requested after this pause affects the next onResume.
        skipOnResume = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The icon is mutated before tinting so the colour filter and alpha changes apply to this
        // menu's drawable only and not to other users of the same resource.
        getMenuInflater().inflate(R.menu.menu_installation_guide, menu);

        this.installationGuideButton = menu.findItem(R.id.installationGuide);
        Drawable installationGuideButtonIconDrawable = installationGuideButton.getIcon();
        installationGuideButtonIconDrawable.mutate();
        installationGuideButtonIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        // With exactly one guide entry the button is dimmed to alpha 80 and disabled until
        // onStart's fetch enables it. With several entries it stays enabled and opens the chooser.
        if( paramsListForDocumentation.size() == 1 ) {
            installationGuideButtonIconDrawable.setAlpha(80);
            installationGuideButton.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;

        // Only the guide button is handled here; any other item, such as home, goes to the base
        // class.
        switch (item.getItemId()) {

            case R.id.installationGuide:
                onClickInstallationGuide();
                toReturn = true;
                break;

            default:
                toReturn =  super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    /**
     * Opens the known URL directly only when it is non-empty and there is a single guide entry; in
     * every other case the user picks a document and it is fetched on demand.
     */
    private void onClickInstallationGuide() {
        if( installationGuideURL == null || installationGuideURL.isEmpty() || paramsListForDocumentation.size() != 1 ) {
            showDocumentChoicePopup();
        } else {
            // Open browser with the associated url
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
            startActivity(intentBrowser);
        }
    }

    /**
     * Builds a chooser whose labels are the map keys. The tapped index is used on
     * values().toArray(), which lines up because both views iterate the same HashMap in the same
     * order while it is unchanged.
     */
    private void showDocumentChoicePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.documentChoice));

        Object[] list = paramsListForDocumentation.keySet().toArray();
        String[] choices = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            choices[i] = (String) list[i];
        }

        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice replaces paramsForDocumentation, so a later onStart or openDocument
                // uses this product type.
                paramsForDocumentation = (JSONObject) paramsListForDocumentation.values().toArray()[i];
                openDocument();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Fetches the guide URL for paramsForDocumentation on a background thread, which overwrites
     * installationGuideURL. A non-empty URL is opened in a browser, an empty or missing one shows
     * the no-document popup, and a failed request shows the no-internet popup; each outcome clears
     * the busy state.
     */
    private void openDocument() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showBusy(true);
                NetworkingModule.INSTANCE.getInstallationGuideURL((HelpBlActivity) mThisActivity, paramsForDocumentation.optString("product-type"), new Runnable() {
                    @Override
                    public void run() {
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            showBusy(false);
                            startActivity(intentBrowser);
                        } else {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.noDocument));
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }).start();
    }


    /**
     * Called on a Bluetooth timeout. It closes the connection and cancels every queued runnable on
     * the refresh handler, then schedules one refresh 1 second later. delayedRefresh stays true
     * until that run clears it. It prompts for Bluetooth if LE is not started.
     */
    @Override
    public void bleTimeoutStop() {
        BleManager.getInstance().endConnection();
        UIRefreshHandler.removeCallbacksAndMessages(null);
        UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
        if (!App.getInstance().isBluetoothLEStarted()) {
            askBTActivation();
        }
    }

    /**
     * Turns the Bluetooth adapter on or off through BluetoothAdapter.enable or disable; when there
     * is no Bluetooth service or adapter it does nothing.
     */
    private void changeBlState(Boolean toEnable) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                if (toEnable) {
                    bluetoothAdapter.enable();
                } else {
                    bluetoothAdapter.disable();
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        super.onProductEvent(productEvent);

        if( isResumed && productEvent.product != null && productEvent.product.equals(this.device) ) {
            switch (productEvent.type) {
                case ProductEvent.DEVICE_UPDATED:
                    // An empty body is the answer to setupRead: the product is added to
                    // DataManager if it is missing, then continueSetup decides the next step. A
                    // non-empty body is the LoRa test result.
                    if( productEvent.body.isEmpty() ) {
                        if (DataManager.getInstance().getDevice(this.device) == null) {
                            DataManager.getInstance().addProductToDevicesList(this.device);
                        }
                        continueSetup(this.device);
                    } else {
                        // Ping true means the product reached the gateway, so setup proceeds with
                        // a success sound. Otherwise a dialog offers OK, which stays here, or
                        // Ignore, which starts setup anyway.
                        if (productEvent.body.getBoolean("ping") == true) {
                            showBusy(false);
                            SoundPlayer.getInstance().playSound(true);
                            startDeviceSetupActivity(this.device);
                        } else {
                            showBusy(false);
                            AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity).setTitle(R.string.testLora).setMessage(R.string.deviceCannotCommunicateWithYourRelay)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // skip
                                        }
                                    }).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startDeviceSetupActivity(device);
                                        }
                                    });
                            alert.show();
                        }
                    }
                    break;
                // A communication error aborts the current attempt: failure sound, Bluetooth
                // connection closed, busy cleared, popup shown, and a Bluetooth prompt if LE is
                // off. The user can then pick again from the list.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.associationFailed));
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                    break;
                // Each step waits 2 seconds before the next command: the fix is followed by a
                // reboot, and the reboot by the install step.
                case ProductEvent.DEVICE_FIXED:
                    new Handler().postDelayed(() -> {
                        this.device.reboot();
                        }, 2000);
                    break;
                case ProductEvent.DEVICE_REBOOT:
                    new Handler().postDelayed(() -> {
                            handleDeviceInstall();
                    }, 2000);
                    break;
            }
        } else if( isResumed && productEvent.product != null && this.connectedPool != null && productEvent.product.equals(this.connectedPool.getGateway()) ) {
            switch (productEvent.type) {
                case ProductEvent.DEVICE_WRITTEN:
                    // oldDeviceUnpairingAvailable reads deviceToReplace's serial without a null
                    // check, so this branch relies on a replacement being in progress.
                    if( !oldDeviceUnpaired && oldDeviceUnpairingAvailable() ) {
                        oldDeviceUnpaired = true;
                        // Continue device set up with the unpaired device
                        continueSetup(this.device);
                    }
                    break;
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.associationFailed));
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-cancelable notice that the chosen product is already registered and cannot replace the
     * old one; OK only dismisses, leaving the list open for another choice.
     */
    private void showDeviceNotAvailableForReplacementPopup(Product device) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setTitle(getString(R.string.deviceReplacement));
        ab.setMessage(getString(R.string.deviceCannotBeUsedForReplacement));

        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        ab.setCancelable(false);
        AlertDialog alert = ab.show();
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * For a LoRa child with a pool gateway, one of three steps is taken. When replacing a device
     * whose old unit can still be unpaired, it unpairs first. When the child's parent serial
     * differs from the gateway's, it tests the LoRa link. When they already match, setup starts.
     * Example: replacing serial X with Y with the gateway online leads to unpairing, then
     * DEVICE_WRITTEN, then the parent check, then testLora, then DEVICE_UPDATED with ping. Every
     * other product goes straight to setup.
     */
    private void continueSetup( Product device ) {
        if( this.connectedPool != null && this.connectedPool.getGateway() != null && device.isLoRaChild() ) {
            if( replacingDevice && !oldDeviceUnpaired && oldDeviceUnpairingAvailable() ) {
                // We need to unpair the old device before we can test lora
                unpairOldDevice();
            } else if( !device.generalData.getParentSN().equals(this.connectedPool.getGateway().manufacturerData.getSN()) ) {
                // Parent differs from the gateway: test the LoRa link with the gateway
                device.testLora(this.connectedPool.getGateway().manufacturerData.getSN());
            } else {
                // The device already has the gateway as parent, let's set it up
                startDeviceSetupActivity(device);
            }
        } else {
            startDeviceSetupActivity(device);
        }
    }

    /**
     * Sends a dissociation for the old device's serial, preferring the garden relay when it is
     * online and otherwise the pool gateway when it is online. If neither is online nothing is
     * sent.
     */
    private void unpairOldDevice() {
        if( this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline() ) {
            // Unpair old device
            CommandeAssociation association = new CommandeAssociation();
            association.mbAssociation = false;
            association.mTblAssocieDissocie.add(this.deviceToReplace.manufacturerData.getSN());
            this.connectedGarden.getRelayProduct().dissociation(association);
        } else if( this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline() ) {
            // Unpair old device
            CommandeAssociation association = new CommandeAssociation();
            association.mbAssociation = false;
            association.mTblAssocieDissocie.add(this.deviceToReplace.manufacturerData.getSN());
            this.connectedPool.getGateway().dissociation(association);
        }
    }

    /**
     * False when the new product has the same serial as the device being replaced, since there is
     * nothing to unpair. Otherwise true only if the garden relay or the pool gateway is online to
     * carry the dissociation. It needs deviceToReplace to be set.
     */
    private boolean oldDeviceUnpairingAvailable() {
        // Check if it is a different device
        if( this.device.manufacturerData.getSN().equals(this.deviceToReplace.manufacturerData.getSN())) {
            return false;
        } else if( this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline() ) {
            return true;
        } else if( this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline() ) {
            return true;
        }
        return false;
    }

    /**
     * Adds a poolable product to the current pool, then starts the first matching setup activity,
     * always passing fromInstallation, deviceSerialNumber and featureSteps. Sensor, controller,
     * pressure analyzer and robot branches finish this activity. Relay, lighting, water level,
     * level indicator, regulator, energy, emec and generic branches keep it on the back stack.
     */
    private void startDeviceSetupActivity( Product device ) {
        if (device.canBeAddedToPool() && this.connectedPool != null) {
            this.connectedPool.addDevice(device);
        }

        // Relay products go to Wi-Fi setup when Wi-Fi configurable and to network settings
        // otherwise; doNotDisconnect is set before leaving and cleared again in onResume.
        if (device.isRelayProduct()) {
            doNotDisconnect = true;
            Intent intent;
            if ( device.isWifiConfigurable() ) {
                intent = new Intent(mThisActivity, WifiSetupActivity.class);
            }
            else {
                intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
            }
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        }
        else if( device.isPoolSensorProduct() && device.isPoolProgrammingProduct() ) {
            Intent intent;
            if( device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU ) {
                intent = new Intent(mThisActivity, StepByStepPoolBoxVSSetupActivity.class);
            } else {
                intent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            }
            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if (device.isPoolProgrammingProduct()) {
            // A distribution board is tagged in metadata before the controller setup reads it.
            if( productCategory == Product.ProductCategory.distributionBoard ) {
                device.metadata.setDistributionBoard(true);
            }
            Intent intent = new Intent(mThisActivity, StepByStepControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if( device.isPoolSensorProduct() ) {
            // Bus-connected sensors are routed by category: poolEdge and emecBoard each have their
            // own flow. In any other category no activity is started, but this activity still
            // finishes below.
            if( device.usesBusConnectedSensor() ) {
                if( productCategory == Product.ProductCategory.poolEdge ) {
                    device.metadata.setPoolEdge(true);
                    Intent intent = new Intent(mThisActivity, StepByStepPRCT2121SetupActivity.class);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else if( productCategory == Product.ProductCategory.emecBoard ) {
                    device.metadata.setEmecBoard(true);
                    Intent intent = new Intent(mThisActivity, StepByStepEmecBoardSetupActivity.class);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            } else if( device.manufacturerData.getType() == 148 ||
                    device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN) {
                // Type 148 and MTYPE_LRPS_WAN go to calibration starting at input 1; other pool
                // sensors use the pool guard flow.
                Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
            }
            finish();
        } else if (device.isPressureAnalyzer()) {
            // The pressure analyzer flow starts at input 0, unlike the sensor flows, which start
            // at 1.
            Intent intent = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            intent.putExtra("inputIndex", 0);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if (device.isSweelerRobotController()) {
            Intent intent = new Intent(mThisActivity, SweelerRobotPoolShapeSettingsActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        }
        else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US)
        {
            // EU and US lighting controllers and both pool extender types share the lighting setup
            // flow.
            Intent intent = new Intent(mThisActivity, StepByStepLightingControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US)
        {
            // All four water-level regulator variants, EU, US, DIN and DIN US, share one setup
            // flow.
            Intent intent = new Intent(mThisActivity, StepByStepWaterLevelRegulatorSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if( Product.isCanLevelIndicator(device.manufacturerData.getType()) ) {
            Intent intent = new Intent(mThisActivity, StepByStepCanLevelIndicatorControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (device.isA2EVoltageRegulatorController() )
        {
            Intent intent = new Intent(mThisActivity, StepByStepA2EVoltageRegulatorSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (device.isPowerMonitoringController() )
        {
            Intent intent = new Intent(mThisActivity, StepByStepEnergyControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if( productCategory == Product.ProductCategory.emecBoard ) {
            device.metadata.setEmecBoard(true);
            Intent intent = new Intent(mThisActivity, StepByStepEmecBoardSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else {
            // Any product not matched above gets the generic setup flow.
            Intent intent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        super.onBluetoothEvent(bluetoothEvent);

        if( isResumed ) {
            switch (bluetoothEvent.type){

                case BluetoothEvent.BLUETOOTH_SCAN:
                    if( !delayedRefresh ) {
                        delayedRefresh = true;
                        UIRefreshHandler.removeCallbacksAndMessages(null);
                        UIRefreshHandler.postDelayed(UIRefreshRunnable, 2000);
                    }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results count. A finished firmware update sets fromDeviceUpdate, which
        // the onResume following this call uses to continue installing the same product.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        switch (requestCode) {

            case BleDfuActivity.BLE_DFU_ACTIVITY:
            fromDeviceUpdate = true;
            break;
            default:
                break;
        }
    }

    @Override
    public String getInstallationGuideURL() {
        return this.installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String url) {
        // Whatever URL is stored here is what onStart's callback and openDocument check after a
        // fetch; null or empty means no document.
        this.installationGuideURL = url;
    }

    @Override
    public String getPolyConnectSupportURL() {
        return this.polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String url) { this.polyConnectSupportURL = url;}
}
