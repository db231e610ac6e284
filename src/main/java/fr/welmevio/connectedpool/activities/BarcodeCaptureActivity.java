/*
 * Drives a camera QR-code scan that identifies, pairs and registers one product, then opens the
 * setup screen that fits it. A Mobile Vision detector feeds BarcodeGraphicTracker. The tracker
 * checks each code with checkScannedValue and draws its outline through BarcodeGraphic. The first
 * valid code goes to handleDeviceScanned, which picks a parser from productCategory. That leads
 * either to a Bluetooth read, a server registration, or an inventory search on the current device.
 * Results come back as ProductEvent and BluetoothEvent callbacks, and these end in
 * startDeviceSetupActivity. The shared flags hasBeenFound, hasBeenScanned, willPing and pairing
 * keep each stage from running twice.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.card.MaterialCardView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.camera.CameraSource;
import fr.welmevio.connectedpool.data_model.camera.CameraSourcePreview;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity presenting the barcode reader used to scan and pair devices.
 */
public class BarcodeCaptureActivity extends WFBLActivity {
    private static final String TAG = "Barcode-reader";
    public static final int QRCODE_SCANNED = 3;
    /**
     * Passed as the request code to the Google Play services error dialog that startCameraSource
     * shows when the services are not available.
     */
    private static final int RC_HANDLE_GMS = 9001;

    public static final int HELP_QR_ACTIVITY = 4835;

    private TextView textViewInfo;

    private MenuItem torchButton;

    private MenuItem manualEntryButton;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    /**
     * Intent extra keys read in onCreate: a missing AutoFocus counts as true and a missing
     * UseFlash as false.
     */
    public static final String UseFlash = "UseFlash";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private boolean autoFocus;
    private boolean useFlash;
    /**
     * Set once a board scanned by QR code has been matched to a nearby Bluetooth device. Both
     * handleDeviceScanned and the BLUETOOTH_SCAN handler check it first, so the lookup and
     * setupRead run at most once.
     */
    private boolean hasBeenScanned = false;
    /**
     * Parameters decoded from the last distribution-board QR code. For a composed board this is
     * the first controller entry. onBluetoothEvent reuses it to retry the nearby-device lookup
     * after each scan.
     */
    private JSONObject scannedQRCodeParams;
    /**
     * Start of the inventory polling window. It is set on DEVICE_WRITTEN and compared against a
     * five-minute limit on DEVICE_UPDATED.
     */
    private long startTime;
    /**
     * Module name searched for in the current device's IPX inventory. checkScannedValue sets it
     * while it validates a code, and the manual entry dialog sets it too.
     */
    private String nameIpx;
    /**
     * Raised by the tracker when it hands the first valid code to handleDeviceScanned, so later
     * frames do not start a second pairing. It is cleared again on a communication error or when
     * the polling window runs out.
     */
    private boolean hasBeenFound;
    /**
     * Toggled by pairDevice: true while an association command is outstanding. A second call while
     * it is set is reported as an association failure.
     */
    private boolean pairing = false;
    /**
     * Set when a LoRa child is connected while the pool has a gateway. The next empty
     * DEVICE_UPDATED then triggers one testLora round before setup, and the flag is cleared so it
     * runs once.
     */
    private boolean willPing = false;
    private boolean replacingDevice = false;
    /**
     * Records that the dissociation of deviceToReplace has been handled, so DEVICE_WRITTEN does
     * not attempt it again.
     */
    private boolean oldDeviceUnpaired = false;

    private boolean fromInstallation = true;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private boolean fromDeviceUpdate = false;
    private boolean delayedRefresh = false;
    /**
     * Set when the polled inventory contains the module named by nameIpx. It stops the five-second
     * re-polling in the non-board DEVICE_UPDATED handler.
     */
    private boolean found = false;
    private String deviceSerialNumber;

    private AlertDialog instructionsPopup;
    private MaterialCardView manualButton;
    private MaterialCardView demoButton;
    /**
     * Together with device, selects the scan flow. A null category means the screen was opened for
     * an existing device. Each category value has its own parser in handleDeviceScanned and
     * checkScannedValue.
     */
    private Product.ProductCategory productCategory;



    //==============================================================================================
    // Activity Methods
    //==============================================================================================

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BarcodeCaptureActivity.this.onBackPressed();
            }
        });


        // Saved state takes precedence over the launching intent, so a recreated activity keeps
        // its flow. Both sources fall back to fromInstallation = true when the key is absent.
        if (icicle != null) {
            deviceSerialNumber = icicle.getString("deviceSerialNumber");
            fromInstallation = icicle.getBoolean("fromInstallation", true);
            featureSteps = icicle.getParcelableArrayList("featureSteps");
            productCategory = (Product.ProductCategory) icicle.getSerializable("productCategory");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", true);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            productCategory = (Product.ProductCategory) getIntent().getSerializableExtra("productCategory");
        }

        // The device is looked up only for a non-empty serial number. Otherwise the inherited
        // device field stays as it is.
        if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // With neither a target device nor a category to scan for, there is nothing to pair, so
        // the activity closes before any view or camera setup. Later lifecycle methods guard
        // against the resulting null preview and camera source.
        if(device == null && productCategory == null) {
            finish();
        } else {
            mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
            mEnteteTextView.setText(R.string.QRCode);

            textViewInfo = findViewById(R.id.textViewInfo);
            if (productCategory != null) {
                textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
            } else {
                textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
            }

            mPreview = findViewById(R.id.preview);
            mGraphicOverlay = findViewById(R.id.graphicOverlay);

            // read parameters from the intent used to launch the activity.
            autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
            useFlash = getIntent().getBooleanExtra(UseFlash, false);

            // Check for the camera permission before accessing the camera.  If the
            // permission is not granted yet, request permission.
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            // The camera source is built only once permission is held. Otherwise it is created
            // later in onRequestPermissionsResult, and until then startCameraSource finds a null
            // source and does nothing.
            if (rc == PackageManager.PERMISSION_GRANTED) {
                createCameraSource(autoFocus, useFlash);
            } else {
                requestCameraPermission();
            }

            initRunnableStatusDetect();

            // Built once and reused. The board flow shows it when the scanned board is not among
            // nearby Bluetooth devices, and its OK button calls ensureBleIsAvailable so the user
            // can enable Bluetooth and the scan can continue.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
            dialogBuilder.setTitle(getString(R.string.installation));
            dialogBuilder.setMessage(getString(R.string.didacBL1) + ". " + getString(R.string.didacBL2));

            dialogBuilder.setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ensureBleIsAvailable();
                        }
                    }
            );

            instructionsPopup = dialogBuilder.create();

            manualButton = findViewById(R.id.manualButton);
            // The manual button does nothing without a category. For distribution boards and pool
            // edges it replaces this screen with HelpBlActivity and forwards the same installation
            // extras. For pool-techno devices it opens the serial number dialog instead.
            manualButton.setOnClickListener(view -> {
                if(productCategory == null)
                    return;

                if(productCategory == Product.ProductCategory.distributionBoard || productCategory == Product.ProductCategory.poolEdge) {
                    ArrayList<Integer> types = new ArrayList<>(productCategory.getTypes());
                    Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                    intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    intent.putExtra("productCategory", productCategory);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                } else if (productCategory == Product.ProductCategory.poolTechnoTreatementDevice) {
                    poolTechnoManualEntry();
                }
            });

            // Categories in this list, and the null category, offer no manual alternative to
            // scanning, so the button is hidden for them.
            if(productCategory == null ||
                    Arrays.asList(
                        Product.ProductCategory.distributionBoard,
                        Product.ProductCategory.twoWirePowerMonitoringController,
                        Product.ProductCategory.lrph,
                        Product.ProductCategory.lrpc,
                        Product.ProductCategory.polytropicHeatPump)
                    .contains(productCategory)) {
                manualButton.setVisibility(View.GONE);
            }


            demoButton = findViewById(R.id.demoButton);
            demoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Demo mode builds a fake pool and product without scanning. It registers them
                    // in DataManager, then opens the product's controller view and finishes this
                    // screen.
                    ConnectedPool connectedPool = new ConnectedPool();
                    connectedPool.initDataForDemo();
                    int channel = 0;
                    // A pool-techno demo first adds an LRPC demo product with one preset IPX
                    // module to the pool, and moves the main demo product to channel 1.
                    if(productCategory == Product.ProductCategory.poolTechnoTreatementDevice) {
                        //Push PoolTechno sensor
                        Product device = DataManager.getInstance().createDemoProductWithManufacturerType(
                                CtesWFBL.MTYPE_LRPC_EU,
                                mThisActivity.getPackageName(),
                                1);
                        DataManager.getInstance().addProductToDevicesList(device);

                        ArrayList<String> modules = new ArrayList<String>();
                        modules.add("FD00010202086BD72C7B010001");
                        device.ipxData.setIpxModules(modules);

                        connectedPool.addDevice(device);
                        channel = 1;
                    }

                    // The main demo product takes the first manufacturer type of the category, so
                    // getTypes() must not be empty. A null category cannot reach this point
                    // because the button is hidden when the category is null.
                    int type = productCategory.getTypes().get(0);
                    Product device = DataManager.getInstance().createDemoProductWithManufacturerType(
                            type,
                            mThisActivity.getPackageName(),
                            channel);
                    DataManager.getInstance().addProductToDevicesList(device);

                    BarcodeCaptureActivity.this.device = device;

                    // Only products that can join a pool and are not lighting products are
                    // attached to the demo pool. The pool is registered and becomes the activity's
                    // current pool.
                    if(device.canBeAddedToPool() && !device.isLightingProduct()) {
                        connectedPool.addDevice(BarcodeCaptureActivity.this.device);
                        DataManager.getInstance().addConnectedPoolToList(connectedPool);
                        BarcodeCaptureActivity.this.connectedPool = connectedPool;
                    }
                    //push controller view intent
                    Intent intent = App.getControllerViewIntent(mThisActivity, device);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                }
            });

            // The demo button stays visible only in garden-based builds, and only when the
            // category is null, pool-techno or distribution board. Every other combination hides
            // it.
            if(App.getInstance().isConnectedGardenBased() &&
                    productCategory != null &&
                    productCategory != Product.ProductCategory.poolTechnoTreatementDevice &&
                    productCategory != Product.ProductCategory.distributionBoard) {
                demoButton.setVisibility(View.GONE);
            } else if(!App.getInstance().isConnectedGardenBased()) {
                demoButton.setVisibility(View.GONE);
            }

            // Pool-techno pairing relies on Bluetooth, so availability is checked as soon as the
            // screen opens rather than after a scan.
            if(productCategory == Product.ProductCategory.poolTechnoTreatementDevice) {
                ensureBleIsAvailable();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These three values are restored first in onCreate when the activity is recreated.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        outState.putSerializable("productCategory", productCategory);
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When Android reports that a rationale should be shown, the explanation dialog comes
        // first and its OK button sends the permission request. Otherwise the request is sent at
        // once.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
            dialogBuilder.setMessage(R.string.cameraPermissionInfo);

            dialogBuilder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mThisActivity, permissions, CtesWFBL.CAMERA_PERMISSIONS_REQUEST);
                        }
                    }
            );
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(mThisActivity, permissions, CtesWFBL.CAMERA_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Callback for the result from requesting the camera permission. Creates the camera source
     * and enables the torch button once the permission is granted.
     *
     * @param requestCode  The request code passed when requesting the permissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only answers to the camera request sent by requestCameraPermission, which uses this same
        // code, are handled.
        if (requestCode != CtesWFBL.CAMERA_PERMISSIONS_REQUEST) {
            return;
        }

        // The current permission state is read back instead of grantResults. On a denial nothing
        // happens, and the camera source stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
            torchButton.setEnabled(true);
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_barcode_scanner, menu);
        // The torch item is kept so that the permission callback can enable it later.
        torchButton = menu.findItem(R.id.torch);

        // tint the torch icon with the toolbar items color
        Drawable torchIcon = torchButton.getIcon();
        // The icon is mutated before it is tinted, so the colour filter does not spread to other
        // users of the same shared drawable state.
        torchIcon.mutate();
        torchIcon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        // The torch starts enabled only if the camera permission is already held. Otherwise
        // onRequestPermissionsResult enables it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            torchButton.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.torch) {
            setUseFlash();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(null, lowstorageFilter);
        }

        // back-facing camera
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);


        mCameraSource = builder
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The preview is restarted on every resume because onPause stops it.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        // mPreview is null when onCreate finished early.
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        if (mPreview != null) {
            mPreview.release();
        }
        super.onDestroy();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A missing or outdated Play services install only produces the error dialog. The camera
        // start below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Without a camera source nothing is started. This covers a denied permission and a source
        // dropped after an earlier start failure.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // If the start fails, the source is released and cleared, so later resumes skip it
                // until it is created again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // QR Code Handling
    //==============================================================================================

    private void handleDeviceScanned(final String QRCodeString) {
        // The board branch and the other branches all post their work to the main looper. Tracker
        // callbacks can arrive off the main thread, and this work touches views and dialogs.
        if(productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
            Handler mainHandler = new Handler(getMainLooper());
            Runnable scanRunnable = new Runnable() {
                @Override
                public void run() {
                    // The code has already passed checkScannedValue with this category, so the
                    // params and their serial number are expected to be present here.
                    scannedQRCodeParams = Utilitaires.getParamsFromQRCode(QRCodeString, productCategory);
                    //Get Board Kind if in the QRCode
                    MetaData.BoardKind boardKind = MetaData.BoardKind.fromStringValue(scannedQRCodeParams.optString("boardKind"));

                    //if the QRCode contains multiple boards info use the first one to match the right device
                    if(scannedQRCodeParams.optInt("type", 0) == QRCodeType.composedDistributionBoard.intValue) {
                        JSONArray controllers = scannedQRCodeParams.optJSONArray("controllers");
                        try {
                            JSONObject paramHolder = controllers.getJSONObject(0);
                            if(paramHolder != null) {
                                scannedQRCodeParams = paramHolder;
                            }
                        } catch (Exception error) {

                        }
                    }
                    //get the controller serial number
                    String serialNumber = scannedQRCodeParams.optString("serialNumber");
                    //get the type to create the right product
                    int type = Integer.valueOf(serialNumber.substring(0, 2), 16);
                    Product product = DataManager.getInstance().createProductWithManufacturerType(type);
                    product.manufacturerData.setSN(serialNumber);

                    //Adapt Product info depending on productCategory if needed
                    if(productCategory == Product.ProductCategory.taggy) {
                        product.generalData.setName(product.getDefaultName());
                    }

                    // The camera is stopped and released before the Bluetooth lookup, so no
                    // further codes are processed for this scan.
                    if(!hasBeenScanned) {
                        if(mPreview != null) {
                            mPreview.stop();
                            mPreview.release();
                        }
                        //find if the device is nearby by scanning
                        Product btDevice = DataManager.getInstance().getNearbyBluetoothDevice(product);
                        if(btDevice != null) {
                            // A matching nearby device ends the wait, so the instructions popup is
                            // closed if it is showing.
                            if(instructionsPopup.isShowing()) {
                                instructionsPopup.hide();
                            }
                            hasBeenScanned = true;
                            // The nearby device becomes the activity's device. Later ProductEvents
                            // are accepted only when they concern this object.
                            device = DataManager.getInstance().getNearbyBluetoothDevice(product);
                            //Mark board as distribution board type in order to load a different template for the configuration
                            if(boardKind != null) {
                                device.metadata.setDistributionBoard(true);
                                device.metadata.setBoardKind(boardKind);
                            }
                            // Connect to the device

                            if (device != null) {
                                // A device in DFU mode goes to firmware update instead of pairing.
                                // Otherwise setupRead starts the read, and its result comes back
                                // as ProductEvent.DEVICE_UPDATED.
                                if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                    launchBleDfuActivity(device);
                                } else {
                                    // A LoRa child in a pool that has a gateway must pass a radio
                                    // test after the read, so willPing is set here.
                                    willPing = device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null;
                                    showBusy(true);
                                    device.setupRead();
                                }
                            }
                        } else {
                            // When the board is not nearby, the instructions popup is shown. The
                            // BLUETOOTH_SCAN handler retries the lookup with scannedQRCodeParams
                            // each time a scan result arrives.
                            instructionsPopup.show();
                            instructionsPopup.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        }
                    }
                }
            };

            mainHandler.post(scanRunnable);
        } else if(productCategory == Product.ProductCategory.twoWirePowerMonitoringController) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> handleLoWiQrCodeParsing(QRCodeString));

        } else if(productCategory == Product.ProductCategory.lrpc) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> handleWaterairQRCodeForPHRegulation(QRCodeString));
        } else if(productCategory == Product.ProductCategory.polytropicHeatPump) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> handlePolytropicQrCodeParsing(QRCodeString));
        } else {
            Handler mainHandler = new Handler(getMainLooper());
            Runnable startPairingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Remaining categories, including manual pool-techno entry with a null
                    // QRCodeString, post nameIpx to the current device's IPX inventory. The
                    // non-board branch of onProductEvent then follows the progress.
                    if (mPreview != null) {
                        mPreview.stop();

                    }

                    App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.pairingInProgress));
                    device.postIpxInventory(nameIpx, 1);
                }
            };

            mainHandler.post(startPairingRunnable);
        }
    }

    /**
     * Classifies a detected code for the current category. It is called by the tracker on every
     * new item and update, and again from BarcodeGraphic.draw, so it runs several times per frame.
     * As a side effect it sets nameIpx in the final branch.
     */
    private ScannedResult checkScannedValue(Barcode barcode) {
        ScannedResult result = ScannedResult.notFound;

        // A null barcode or an empty raw value stays notFound.
        if(barcode != null && !barcode.rawValue.isEmpty()) {
            if(productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                JSONObject params = Utilitaires.getParamsFromQRCode(barcode.rawValue, productCategory);
                if(params != null) {
                    // fromIntValue returns null for an unknown type number. Such codes, and codes
                    // with no type field (type 0), fall through to the last branch below, which
                    // still checks the serial number.
                    QRCodeType qrCodeType = QRCodeType.fromIntValue(params.optInt("type", 0));
                    if(qrCodeType == QRCodeType.distributionBoard) {
                        // Check the format of the serial number
                        String serialNumber = params.optString("serialNumber");
                        // A well-formed board code whose serial type is not one of the category's
                        // types is reported as wrongType. The graphic then shows it in orange
                        // instead of red.
                        result = checkSerialNumberFormat(serialNumber) ? ScannedResult.found : ScannedResult.wrongType;
                    } else if(qrCodeType == QRCodeType.composedDistributionBoard) {
                        JSONArray controllers = params.optJSONArray("controllers");
                        if(controllers != null && controllers.length() > 0) {
                            try {
                                JSONObject paramHolder = controllers.getJSONObject(0);
                                result = paramHolder != null ?
                                        (checkSerialNumberFormat(paramHolder.optString("serialNumber")) ? ScannedResult.found : ScannedResult.wrongBoardFormat) :
                                        ScannedResult.wrongBoardFormat;
                            } catch (JSONException error) {
                                result = ScannedResult.wrongBoardFormat;
                            }
                        } else {
                            result = ScannedResult.wrongBoardFormat;
                        }
                    } else if (qrCodeType == QRCodeType.irrigationStation) {
                        String serialNumber = params.optString("serialNumber");
                        result = checkSerialNumberFormat(serialNumber) ? ScannedResult.found : ScannedResult.wrongType;
                    } else {
                        String serialNumber = params.optString("serialNumber");
                        result = checkSerialNumberFormat(serialNumber) ? ScannedResult.found : ScannedResult.wrongType;
                    }
                }
            } else if(productCategory == Product.ProductCategory.lrpc) {
                JSONObject params = Utilitaires.getParamsFromQRCode(barcode.rawValue, productCategory);
                if(params != null) {
                    QRCodeType qrCodeType = QRCodeType.fromIntValue(params.optInt("type", 0));
                    if(qrCodeType == QRCodeType.waterairPhPump) {
                        result =  ScannedResult.found;
                    } else {
                        result = ScannedResult.wrongType;
                    }
                }
            } else {
                // The known prefix is 31 characters long, so substring(31) keeps what follows it
                // when the prefix opens the value. That text is stored with a "GEN_" prefix.
                if(barcode.rawValue.contains("https://docs-site-alfa.example/")) {
                    nameIpx = "GEN_" + barcode.rawValue.substring(31);
                } else if(productCategory == Product.ProductCategory.twoWirePowerMonitoringController) {
                    String[] parts = barcode.rawValue.split(":");
                    if(parts.length < 2) {
                        return ScannedResult.notFound;
                    }
                    nameIpx = parts[1];
                } else if(productCategory == Product.ProductCategory.polytropicHeatPump) {
                    if(barcode.rawValue.contains("https://qr.device-vendor-portal.example/")) {
                        nameIpx = barcode.rawValue.substring(40);
                    } else {
                        return ScannedResult.notFound;
                    }
                } else {
                    // Generic codes are split on two spaces, and the second field is stored with
                    // "GEN_". For example, "XYZ  1234" gives "GEN_1234". A code without a double
                    // space is notFound.
                    String[] parts = barcode.rawValue.split("  ");
                    if(parts.length < 2) {
                        return ScannedResult.notFound;
                    }
                    nameIpx = "GEN_" +  parts[1];
                }
                // Every generic code that reaches here is accepted without further checks. The
                // category-specific parsers may still reject it later.
                result = ScannedResult.found;
            }
        }

        return result;

    }

    /**
     * Uses Matcher.matches, so the whole value must fit the pattern, not just part of it.
     */
    private Boolean doesMatchExist(String regex, String value){
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        return m.matches();
    }



    private void handleWaterairQRCodeForPHRegulation(String qrCodeString) {
        JSONObject params = Utilitaires.getParamsFromQRCode(qrCodeString, productCategory);
        // The decrypted serial number is read from tmpParams. params itself is the null check that
        // guards the rest.
        JSONObject tmpParams =  Utilitaires.putDecryptedWaterairSerialNumber(params);

        if(params != null) {
            int productType = tmpParams.optInt("type");
            String serialNumber = tmpParams.optString("serialNumber");

            // Only the pH-pump type combined with one fixed serial number is accepted. That
            // returns RESULT_OK to the caller and closes the scanner. Anything else shows the
            // wrong-QR-code dialog.
            if(productType == QRCodeType.waterairPhPump.intValue && serialNumber.equals("FD00000000FFFFFFFFFFFF0007")) {
                setResult(RESULT_OK);
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mThisActivity.getString(R.string.badQRCode));
                builder.setTitle(mThisActivity.getString(R.string.theQRCodeScannedIsWrong));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.show();
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
            }
        }
    }

    private void handleLoWiQrCodeParsing(String qrCodeString) {
        if(doesMatchExist("[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}", qrCodeString)){
            // The code must be six two-character alphanumeric groups separated by colons. The
            // colons are removed and the result is upper-cased, so "a1:b2:c3:d4:e5:f6" becomes the
            // address "A1B2C3D4E5F6".
            String macAddressFormated = qrCodeString.replace(":", "");
            createLoWiController(macAddressFormated.toUpperCase());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mThisActivity.getString(R.string.badQRCode));
            builder.setTitle(mThisActivity.getString(R.string.theQRCodeScannedIsWrong));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.show();
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    private void handlePolytropicQrCodeParsing(String qrCodeString) {
        if(qrCodeString.contains("https://qr.device-vendor-portal.example/")) {
            // Everything after the known prefix is upper-cased and kept whole as the device
            // identifier. Its SHA-256 hash supplies the short identifier.
            String url = qrCodeString.replace("https://qr.device-vendor-portal.example/", "");
            String urlFormatted = url.toUpperCase();
            String hashed = Utilitaires.getSha256Hash(urlFormatted);
            //keep last 12 characters
            if(hashed.length() > 12) {
                hashed = hashed.substring(hashed.length() - 12);
            }

            if(hashed.length() == 12) {
                createPolytropicController(hashed, urlFormatted);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mThisActivity.getString(R.string.badQRCode));
                builder.setTitle(mThisActivity.getString(R.string.theQRCodeScannedIsWrong));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.show();
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
            }


        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mThisActivity.getString(R.string.badQRCode));
            builder.setTitle(mThisActivity.getString(R.string.theQRCodeScannedIsWrong));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.show();
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Builds a two-wire power monitoring IPX product from a 12-character MAC address. It registers
     * the product locally, adds it to the current pool and opens its step-by-step setup.
     * connectedPool must be set.
     */
    void createLoWiController(String macAddress) {
        Product product = new IPX(false);
        product.ipxData.setmIpxType(CtesWFBL.MIPXTYPE_2WIRE_LOWI);
        // The serial number is the upper-case hex type, then "0006", "01", "05", the MAC and
        // "0001". For example, the MAC AABBCCDDEEFF gives a serial ending in "0006" "01" "05"
        // "AABBCCDDEEFF0001".
        String serialNumber = Integer.toHexString(product.manufacturerData.getType()).toUpperCase()
                                    + String.format("%04X", 6)
                                    + String.format("%02X", 1)
                                    + String.format("%02X", 5)
                                    + macAddress
                                    + "0001";

        product.manufacturerData.setSN(serialNumber);
        // The name takes the ten characters before the last four, minus the last four of those,
        // which is the MAC's final six characters. Continuing the example, the name ends in
        // "-DDEEFF".
        product.generalData.setName(WFBLUtils.DonneLibelleManufacturerType(product.manufacturerData.getType())
                                            + "-" + product.manufacturerData.getSN().substring(product.manufacturerData.getSN().length() - 10, product.manufacturerData.getSN().length() - 4));
        product.manufacturerData.setBleAddress(macAddress);

        // The product is both saved and added to the devices list, so the setup screen can find it
        // again by serial number.
        DataManager.getInstance().saveProduct(product);
        DataManager.getInstance().addProductToDevicesList(product);

        this.device = product;
        connectedPool.addDevice(this.device);
        Intent intent = new Intent(mThisActivity, StepByStepTwoWirePowerMonitoringSetupActivity.class);
        intent.putExtra("fromInstallation", fromInstallation);
        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
        intent.putExtra("featureSteps", featureSteps);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Builds a polytropic heat pump IPX product. The 12-character hash tail serves as its
     * Bluetooth address and sits inside the serial number, while the full identifier becomes its
     * name and metadata. The product is then registered on the server through add.
     */
    void createPolytropicController(String shortHashedValue, String completeValue) {
        Product product = new IPX(false);
        product.ipxData.setmIpxType(CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP);


        product.metadata.setPolytropicIdentifier(completeValue);

        // Same layout as the two-wire serial number, with "0007", "01" and "03", then the
        // 12-character hash and "0001". The whole string is upper-cased when it is stored.
        String serialNumber = Integer.toHexString(product.manufacturerData.getType()).toUpperCase()
                + String.format("%04X", 7)
                + String.format("%02X", 1)
                + String.format("%02X", 3)
                + shortHashedValue
                + "0001";

        product.manufacturerData.setSN(serialNumber.toUpperCase());
        product.generalData.setName(completeValue);
        product.manufacturerData.setBleAddress(shortHashedValue);

        DataManager.getInstance().saveProduct(product);
        this.device = product;
        connectedPool.addDevice(this.device);


        // The default configuration is written into the cached copy before the server
        // registration. getDeviceCache is expected to return a cache for the product that was just
        // saved.
        Product deviceCache = DataManager.getInstance().getDeviceCache(this.device);
        deviceCache.setDefaultConfiguration();

        add(device);
    }





    /**
     * A serial number is valid when it has at least 14 characters and its first two characters,
     * read as hexadecimal, give one of the category's types. For example, "0A" gives 10.
     * Characters that are not hex make Integer.valueOf throw.
     */
    private boolean checkSerialNumberFormat(String serialNumber) {
        boolean res = false;
        if(serialNumber.length() >= 14) {
            int type = Integer.valueOf(serialNumber.substring(0, 2), 16);
            if(productCategory.getTypes().contains(type)) {
                res = true;
            }
        }

        return res;
    }

    //==============================================================================================
    // Native events Handlers
    //==============================================================================================
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the activity is paused, and so are events about any product
        // other than the one being paired.
        if(!isResumed)
            return;

        if (event.product == null || !event.product.equals(device))
            return;

        if(productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
            switch (event.type){
                // In the board flow, a communication error ends the Bluetooth connection and
                // closes the scanner with the failure sound.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    showBusy(false);
                    finish();
                    break;
                // Identifying a device only refreshes the sensor configuration presets. Both
                // callbacks are empty, so the outcome does not affect the flow.
                case ProductEvent.DEVICE_IDENTIFIED:
                    NetworkingModule.INSTANCE.updateSensorsConfigurationPresets(() -> {
                    }, () -> {
                    });
                    break;
                case ProductEvent.DEVICE_UPDATED:
                    // An empty body means the setupRead result has arrived, while a non-empty body
                    // carries the answer to testLora. The device is added to the list if
                    // DataManager does not know it yet.
                    if(event.body.isEmpty()) {
                        if(DataManager.getInstance().getDevice(device) == null) {
                            DataManager.getInstance().addProductToDevicesList(device);
                        }
                        // For a relay, the relay joins the pool. Each virtual child in its
                        // inventory is then re-parented to it, and each child copies the relay's
                        // address, network flags and online state and is marked as reached through
                        // its parent.
                        if(device.isRelayProduct()) {
                            List<String> tmpModulesToPair = new ArrayList<>();

                            if(connectedPool != null) {
                                connectedPool.addDevice(device);

                                //update all virtual relay modules information
                                for (int i = 0; i < device.relayInventory.associatedDevices.size(); i++) {
                                    Product relayChild = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(i));
                                    if (relayChild != null) {
                                        relayChild.generalData.setParentSN(device.manufacturerData.getSN());
                                        relayChild.communicationData.setParentBluetoothDevice(null);
                                        relayChild.communicationData.setAddress(device.communicationData.getAddress());
                                        relayChild.communicationData.setByNet(device.communicationData.isByNet());
                                        relayChild.communicationData.setByWebSrv(device.communicationData.isByWebSrv());
                                        if (device.communicationData.isOnline()) {
                                            relayChild.communicationData.setOnline();
                                        } else {
                                            relayChild.communicationData.setOffLine();
                                        }
                                        relayChild.communicationData.setByParent(true);
                                        relayChild.isPoolSensorProduct();
                                    }
                                }
                            }

                            // Gathers the serial numbers of garden and pool LoRa children that are
                            // attached to a different parent. It stops adding once the list
                            // reaches the relay's available pairing count.
                            if(App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
                                for(Product connectedProduct : connectedGarden.getProducts()) {
                                    if(connectedProduct.isLoRaChild()) {
                                        if(!connectedProduct.generalData.getParentSN().equals(device.manufacturerData.getSN())) {
                                            if(device.relayInventory.getAvailablePairingNumber() > tmpModulesToPair.size()) {
                                                tmpModulesToPair.add(connectedProduct.manufacturerData.getSN());
                                            }
                                        }
                                    }
                                }
                            }

                            if(connectedPool != null) {
                                for(Product connectedProduct : connectedPool.getProducts()) {
                                    if(connectedProduct.isLoRaChild()) {
                                        if(!connectedProduct.generalData.getParentSN().equals(device.manufacturerData.getSN())) {
                                            if(device.relayInventory.getAvailablePairingNumber() > tmpModulesToPair.size()) {
                                                tmpModulesToPair.add(connectedProduct.manufacturerData.getSN());
                                            }
                                        }
                                    }
                                }
                            }

                            doDeviceSetup(device);
                        } else {
                            // Sensor, programming and other LoRa child devices first run one LoRa
                            // test against the gateway when willPing is set. Otherwise they, like
                            // every other device, go straight to setup.
                            if (device.isPoolSensorProduct() || device.isPressureAnalyzer()) {
                                if (willPing) {
                                    willPing = false;
                                    String gateWaySerialNumber = connectedPool.getGateway().manufacturerData.getSN();
                                    device.testLora(gateWaySerialNumber);
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else if (device.isPoolProgrammingProduct()) {
                                if (willPing) {
                                    willPing = false;
                                    String gateWaySerialNumber = connectedPool.getGateway().manufacturerData.getSN();
                                    device.testLora(gateWaySerialNumber);
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else if (device.isLoRaChild()) {
                                if (willPing) {
                                    willPing = false;
                                    String gateWaySerialNumber = connectedPool.getGateway().manufacturerData.getSN();
                                    device.testLora(gateWaySerialNumber);
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else {
                                doDeviceSetup(device);
                            }
                        }
                    } else {
                        // A successful ping confirms the radio link and continues setup. A failed
                        // one offers a choice: OK stops here, and Ignore continues setup without a
                        // working link.
                        if (event.body.getBoolean("ping")) {
                            // = For LoRa enabled devices
                            showBusy(false);
                            SoundPlayer.getInstance().playSound(true);
                            doDeviceSetup(device);
                        } else {
                            showBusy(false);

                            AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                            builder
                                    .setTitle(R.string.testLora)
                                    .setMessage(R.string.deviceCannotCommunicateWithYourRelay)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //cancel the operation
                                        }
                                    })
                                    .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            doDeviceSetup(device);
                                        }
                                    }).show();
                        }
                    }
                    break;
                case ProductEvent.DEVICE_WRITTEN:
                    // Unpairing of the replaced device is attempted once per replacement, and only
                    // when a relay or gateway is online. After that the flow pairs to the gateway
                    // if the device's parent differs, or goes to setup by device kind.
                    if(deviceToReplace != null && !oldDeviceUnpaired && oldDeviceUnpairingAvailable()) {
                        oldDeviceUnpaired = true;
                        if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN())) {
                            pairDevice();
                        }
                        else if ((device.isPoolSensorProduct() && device.isPoolProgrammingProduct())
                                || device.isPoolSensorProduct() || device.isPressureAnalyzer()) {
                            startDeviceSetupActivity(device);
                        }
                        else if (device.isPoolProgrammingProduct()) {
                            doDeviceSetup(device);
                        }
                    } else if(deviceToReplace == null) {
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device,
                                () -> {
                                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device,
                                            () -> {
                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                                startDeviceSetupActivity(device);
                                            }, () -> {
                                                showBusy(false);
                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                            });
                                }, () -> {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                });
                    } else {
                        // A replacement that has already been unpaired, or cannot be unpaired, is
                        // swapped on the server. On success the app restarts at MainActivity with
                        // a cleared task.
                        NetworkingModule.INSTANCE.replaceModule(deviceToReplace, device,
                                () -> {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                    Intent intent = new Intent(mThisActivity, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }, () -> {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                });
                    }
                    break;
                case ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED:
                    if(device.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                        int key = event.body.getInt("key");
                        // Keys outside 0 to 9,999,999 are stored as 0. For example, -5 or
                        // 12,345,678 both become 0.
                        if(key < 0 || key > 9999999) {
                            key = 0;
                        }
                        device.generalData.setBluetoothKey(key);

                        // The key is also copied to the cached copy when one exists, and the
                        // requester is told the change has been applied.
                        Product deviceCache = DataManager.getInstance().getDeviceCache(device);
                        if(deviceCache != null) {
                            deviceCache.generalData.setBluetoothKey(key);
                        }

                        if(device.getRequester() != null){
                            device.getRequester().bluetoothKeyHasBeenHandled();
                        }
                    } else {
                        super.onProductEvent(event);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // For every category other than distribution board, pairing runs through the current
            // device's IPX inventory: a write, then repeated inventory reads until the module
            // appears.
            switch(event.type) {
                // On failure the scan restarts. hasBeenFound is cleared, the camera is started
                // again and the hint text is reset, so the tracker can accept a new code.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                    hasBeenFound = false;
                    startCameraSource();
                    if(productCategory != null) {
                        textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                    } else {
                        textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                    }
                    break;
                case ProductEvent.DEVICE_WRITTEN:
                    try {
                        // Waits five seconds before the first inventory read, blocking the calling
                        // thread, and starts the five-minute polling window.
                        Thread.sleep(5000);
                        startTime = System.currentTimeMillis();
                        device.getIpxInventory();
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;
                case ProductEvent.DEVICE_UPDATED:
                    long currentTimeMillis = System.currentTimeMillis();
                    // keep polling the inventory for 5 minutes
                    if(currentTimeMillis < startTime + (5 * 60 * 1000)){
                        for (Bundle ipxModule : device.ipxData.getIpxInventory()) {
                            String name = ipxModule.getString("name", "");
                            String  macAddress = ipxModule.getString("macAddress", "000000000000");
                            int type = ipxModule.getInt("type");
                            // A module matches when its name equals nameIpx, its MAC address is
                            // not the all-zero default and its type is 1.
                            if (name.equals(nameIpx) && (!macAddress.equals("000000000000")) && type == 1) {

                                // The module's MAC must already belong to a known device.
                                // Otherwise the entry is skipped and polling continues.
                                final Product device = DataManager.getInstance().getDeviceWithAddress(macAddress);
                                if(device != null) {
                                    // The found device is linked to the inventory owner through
                                    // its IJC identifier and named from its type and the six
                                    // serial characters before the last four. Both products are
                                    // saved before setup starts.
                                    device.ipxData.setParentIpxIdentifier(this.device.manufacturerData.getIdIJC());
                                    device.generalData.setName(WFBLUtils.DonneLibelleManufacturerType(device.manufacturerData.getType()) + "-" + device.manufacturerData.getSN().substring(device.manufacturerData.getSN().length() - 10, device.manufacturerData.getSN().length() - 4));
                                    found = true;
                                    DataManager.getInstance().saveProduct(device);
                                    DataManager.getInstance().addProductToDevicesList(device);
                                    DataManager.getInstance().saveProduct(this.device);
                                    this.device = device;
                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            }
                        }

                        // If no match was found, the inventory is read again after five seconds.
                        // An interruption closes the activity.
                        if(!found) {
                            try {
                                Thread.sleep(5000);
                                device.getIpxInventory();
                            } catch (final InterruptedException e) {
                                finish();
                            }
                        }
                    } else {
                        // Once the window has passed, the scan resets just as it does after a
                        // communication error.
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                        hasBeenFound = false;
                        startCameraSource();
                        if(productCategory != null) {
                            textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                        } else {
                            textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                        }
                    }
                default:
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The parent handles every Bluetooth event first, and this class adds the retry of the
        // board lookup only for scan results.
        super.onBluetoothEvent(event);

        if(!isResumed)
            return;

        switch (event.type) {
            case BluetoothEvent.BLUETOOTH_SCAN:
                if(productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                    // Retries the nearby-device match for a board whose QR code was read while the
                    // board was not yet visible. The steps are the same as in handleDeviceScanned,
                    // except that the board kind is not applied.
                    if(scannedQRCodeParams != null && !hasBeenScanned) {
                        String serialNumber = scannedQRCodeParams.optString("serialNumber");
                        int type = Integer.valueOf(serialNumber.substring(0, 2), 16);
                        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
                        product.manufacturerData.setSN(serialNumber);
                        product.generalData.setName(product.getDefaultName());

                        //find if the device is nearby by scanning
                        Product btDevice = DataManager.getInstance().getNearbyBluetoothDevice(product);
                        if(btDevice != null) {
                            if(instructionsPopup.isShowing()) {
                                instructionsPopup.hide();
                            }
                            hasBeenScanned = true;
                            device = DataManager.getInstance().getNearbyBluetoothDevice(product);

                            // Connect to the device

                            if (device != null) {
                                if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                    launchBleDfuActivity(device);
                                } else {
                                    willPing = device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null;
                                    showBusy(true);
                                    device.setupRead();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }



    /**
     * Chooses the next step after connecting. With a gateway, it either unpairs the old device
     * during a replacement, or associates the device to the gateway when its parent differs, or
     * goes straight to setup. Without a gateway it goes straight to setup.
     */
    final void startPairing() {
        if(connectedPool != null && connectedPool.getGateway() != null) {
            if(replacingDevice && !oldDeviceUnpaired && oldDeviceUnpairingAvailable()) {
                unpairOldDevice();
            } else if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN())) {
                pairDevice();
            }
            else {
                doDeviceSetup(device);
            }
        } else {
            doDeviceSetup(device);
        }
    }

    private void pairDevice() {
        // The first call sends an association command naming the gateway's serial number, and the
        // outcome arrives as a product event. A call made while pairing is still set counts as a
        // failure.
        if(!pairing) {
            pairing = true;
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = true;
            commandeAssociation.mTblAssocieDissocie.add(this.connectedPool.getGateway().manufacturerData.getSN());

            this.device.association(commandeAssociation);
        } else {
            pairing = false;
            SoundPlayer.getInstance().playSound(false);
            BleManager.getInstance().endConnection();
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.associationFailed));

            if (!App.getInstance().isBluetoothLEStarted()) {
                askBTActivation();
            }
        }
    }

    private void unpairOldDevice() {
        // The dissociation of the replaced device is sent through the garden relay when it is
        // online, and otherwise through the pool gateway when that is online. If neither is
        // online, nothing is sent.
        if(connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) {
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(this.deviceToReplace.manufacturerData.getSN());

            this.connectedGarden.getRelayProduct().dissociation(commandeAssociation);
        } else if(connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) {
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(this.deviceToReplace.manufacturerData.getSN());

            this.connectedPool.getGateway().dissociation(commandeAssociation);
        }
    }

    /**
     * Unpairing is impossible when the new device has the same serial number as the one it
     * replaces. Otherwise it needs either an online garden relay or an online pool gateway.
     * deviceToReplace must not be null.
     */
    private boolean oldDeviceUnpairingAvailable() {
        if(device.manufacturerData.getSN().equals(deviceToReplace.manufacturerData.getSN())) {
            return false;
        } else if(connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) {
            return true;
        } else if(connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) {
            return true;
        }

        return false;
    }

    /**
     * Both branches call startDeviceSetupActivity, so every product goes to the same routing.
     */
    private void doDeviceSetup(Product device) {

        if (device.isPoolProgrammingProduct()) {
            startDeviceSetupActivity(device);
        } else {
            startDeviceSetupActivity(device);
        }
    }

    private void add(final Product device) {
        // A device with no IJC identifier is first registered to the user. Watering and lighting
        // products then skip the pool registration. Every path ends in handleDeviceAdded, or in
        // the no-internet popup on failure.
        if(device.manufacturerData.getIdIJC().isEmpty()) {
            NetworkingModule.INSTANCE.addModuleToUser(device,
                    () -> {
                        if(!device.isWateringProduct() && !device.isLightingProduct()) {
                            NetworkingPool.INSTANCE.addModuleToPool(device, connectedPool,
                                    () -> handleDeviceAdded(device),
                                    () -> {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            });
                        } else {
                            handleDeviceAdded(device);
                        }
                    }, () -> runOnUiThread(() -> {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }));
        } else {
            if(!device.isWateringProduct() && !device.isLightingProduct()) {
                NetworkingPool.INSTANCE.addModuleToPool(device, connectedPool, () -> handleDeviceAdded(device), () -> {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                });
            } else {
                handleDeviceAdded(device);
            }
        }
    }

    private void handleDeviceAdded(Product device) {
        // Products that need a default configuration get it written into their cache. The cache is
        // sent to the server as module and then program data, and only then is it written to the
        // device through setupWrite. Other products join the pool and go straight to setup.
        if (device.needsToWriteDefaultConfigurationWhenPairing()) {
            Product deviceCache = DataManager.getInstance().getDeviceCache(device);
            deviceCache.setDefaultConfiguration();
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device),
                    () -> NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device),
                            device::setupWrite,
                            () -> {
                                SoundPlayer.getInstance().playSound(false);
                                BleManager.getInstance().endConnection();
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }),
                    () -> {
                        SoundPlayer.getInstance().playSound(false);
                        BleManager.getInstance().endConnection();
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    });
        } else {
            showBusy(false);
            if (connectedPool != null) {
                connectedPool.addDevice(device);
            }
            startDeviceSetupActivity(device);
        }
    }

    /**
     * Routes a paired device to its setup screen. The order of checks matters: relays come first,
     * and devices that are both sensors and programming come before either kind alone. Most
     * branches add the device to connectedPool, which must then be non-null.
     */
    private void startDeviceSetupActivity(Product device) {
        Intent intent;

        if (device.isRelayProduct()) {
            // Relays keep their connection by setting the inherited doNotDisconnect flag. They go
            // to Wi-Fi setup when the relay supports it and to network settings otherwise, and the
            // scanner stays open.
            doNotDisconnect = true;
            if (device.isWifiConfigurable()) {
                intent = new Intent(mThisActivity, WifiSetupActivity.class);
            } else {
                intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
            }

            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        } else if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            connectedPool.addDevice(device);
            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU)
                intent = new Intent(mThisActivity, StepByStepPoolBoxVSSetupActivity.class);
            else intent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if(device.isPoolProgrammingProduct()) {
            if(productCategory == Product.ProductCategory.distributionBoard) {
                device.metadata.setDistributionBoard(true);
            } else if(productCategory == Product.ProductCategory.poolEdge) {
                device.metadata.setPoolEdge(true);
            } else if(productCategory == Product.ProductCategory.emecBoard) {
                device.metadata.setEmecBoard(true);
            }

            connectedPool.addDevice(device);

            intent = new Intent(mThisActivity, StepByStepControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if (device.isPoolSensorProduct() && !device.usesBusConnectedSensor()) {
                connectedPool.addDevice(device);

                if (device.manufacturerData.getType() != 148
                        && device.manufacturerData.getType() != CtesWFBL.MTYPE_LRPS_WAN) {
                    intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                    intent.putExtra("inputIndex", 1);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                }
                else {
                    intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                    intent.putExtra("inputIndex", 1);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                }

                finish();
        } else if (device.isPressureAnalyzer()) {
            connectedPool.addDevice(device);
            intent = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            intent.putExtra("inputIndex", 0);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);

            finish();
        } else if (device.isSweelerRobotController()) {
            connectedPool.addDevice(device);
            intent = new Intent(mThisActivity, SweelerRobotPoolShapeSettingsActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US) {
            if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                intent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                connectedPool.addDevice(device);
                intent = new Intent(mThisActivity, StepByStepLightingControllerSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        } else {
            if(device.isPolytropicHeatPumpDevice()) {
                // A heat pump with connectivity type 1 gets its own setup screen. Any other heat
                // pump shows a success popup and, after 2,000 ms, returns to the equipment screen
                // through CLEAR_TOP.
                if(device.generalData != null && device.ipxData.getConnectivityType() == 1) {
                    intent = new Intent(mThisActivity, StepByStepPolytropicHeatPumpSetupActivity.class);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.success));
                    //wait 2 seconds to display push success and then push the device on the UI
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent =  new Intent(mThisActivity, ConnectedGardenEquipmentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    }, 2000);
                }
            } else {
                intent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    //==============================================================================================
    // Barcode UI
    //==============================================================================================
    void setUseFlash() {
        // The flash state changes only while the camera permission is held, and it is applied to
        // the existing camera source through setFlashMode.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            useFlash = !useFlash;
            mCameraSource.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    //==============================================================================================
    // Manual Entry
    //==============================================================================================

    void poolTechnoManualEntry() {
        // Opens a dialog where the user types a serial number instead of scanning. On OK it
        // becomes nameIpx and the scan handler runs without a code.
        View dialogView = this.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText serialNumberEditText = dialogView.findViewById(R.id.editText);
        serialNumberEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        serialNumberEditText.setFocusable(true);
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.manualEntry);
        dlgBuilder.setMessage(R.string.enterTheSerialNumberOfYourDevice);
        serialNumberEditText.setText("");
        serialNumberEditText.setSelection(serialNumberEditText.length());

        dlgBuilder.setView(dialogView);

        dlgBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(serialNumberEditText.getWindowToken(), 0);
                    }
                });

        dlgBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String serialNumber = serialNumberEditText.getText().toString();
                        nameIpx = "GEN_" +  serialNumber;
                        // A null code is fine for pool-techno entry, because handleDeviceScanned's
                        // generic branch uses only nameIpx.
                        handleDeviceScanned(null);
                    }
                });

        final AlertDialog aDlg = dlgBuilder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        serialNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final Button positiveButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String currentValue = serialNumberEditText.getText().toString();
                // OK is enabled only for four digits, a dash, six digits, a dash and three digits,
                // such as "1234-567890-123". That value becomes "GEN_1234-567890-123".
                if (Pattern.matches("^[0-9]{4}-[0-9]{6}-[0-9]{3}$",currentValue)) {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                }
            }
        });
        // set the color of the Cancel button
        final Button negButton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        negButton.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        // disable the OK button until a valid serial number is entered
        final Button posButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);

        // Set after show(), because AlertDialog buttons exist only once the dialog is displayed.
        // The text watcher then takes over the enabled state.
        posButton.setEnabled(false);
        posButton.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    //==============================================================================================
    // Graphic Barcode Tracker
    //==============================================================================================

    enum ScannedResult {
        /**
         * Outcomes of checkScannedValue. Only found starts pairing, and the other values only
         * choose the outline colour and hint text.
         */
        notFound,
        found,
        wrongType,
        wrongBoardFormat
    }

    /**
     * Type numbers carried in the "type" field of parsed QR parameters, each matched through
     * intValue.
     */
    enum QRCodeType {
        unknown(0),
        irrigationStation(1),
        connectedProbes(2),
        distributionBoard(3),
        waterLevelRegulator(4),
        composedDistributionBoard(5),
        twoWirePowerMonitoring(6),
        poolClean(7),
        waterairPhPump(8),
        polytropic(9);

        int intValue;

        QRCodeType(int value) {
            intValue = value;
        }

        /**
         * Linear search over the values. A number with no matching constant, such as 42, returns
         * null instead of unknown.
         */
        public static QRCodeType fromIntValue(int typeInt) {
            for(QRCodeType type : QRCodeType.values()) {
                if(type.intValue == typeInt) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
     * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
     */
    public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

        public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
            mGraphicOverlay = barcodeGraphicOverlay;
        }

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            // Each tracked barcode gets its own graphic on the shared overlay.
            BarcodeGraphic graphic = new BarcodeGraphic(mThisActivity, mGraphicOverlay);

            return new BarcodeGraphicTracker(
                    mGraphicOverlay, graphic);
        }
    }

    /**
     * Generic tracker which is used for tracking or reading a barcode (and can really be used for
     * any type of item).  This is used to receive newly detected items, add a graphical representation
     * to an overlay, update the graphics as the item changes, and remove the graphics when the item
     * goes away.
     */
    public class BarcodeGraphicTracker extends Tracker<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mOverlay;
        private BarcodeGraphic mGraphic;
        /**
         * Id of the first code this tracker accepted as valid, or -1 before any. Once set, a valid
         * code is drawn and acted on only if the graphic still carries that id.
         */
        private int idSet;

        BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
            mOverlay = overlay;
            mGraphic = graphic;
            idSet = -1;
        }

        /**
         * Start tracking the detected item instance within the item overlay.
         */
        @Override
        public void onNewItem(int id, Barcode item) {
            // A valid code takes the graphic's id only if no id is locked yet or it is the locked
            // one. Invalid codes always relabel the graphic.
            if(checkScannedValue(item) == ScannedResult.found) {
                if(idSet == -1 || id == idSet) {
                    mGraphic.setId(id);
                    idSet = id;
                }
            } else {
                mGraphic.setId(id);
            }
        }

        /**
         * Update the position/characteristics of the item within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
            boolean validBarcode = checkScannedValue(item) == ScannedResult.found;
            // Invalid codes are still drawn, so the user sees the red or orange outline. A valid
            // code triggers handleDeviceScanned only while hasBeenFound is false, which limits
            // each scan session to one start.
            if(!validBarcode || idSet == -1 || mGraphic.getId() == idSet) {

                mOverlay.add(mGraphic);
                mGraphic.updateItem(item);

                if (item != null && !hasBeenFound) {
                    if (validBarcode) {
                        hasBeenFound = true;
                        handleDeviceScanned(item.rawValue);
                    }
                }
            }
        }

        /**
         * Hide the graphic when the corresponding object was not detected.  This can happen for
         * intermittent detections during a single tracking session due to image blur, occlusion, fast
         * camera movements, etc.
         */
        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            // A frame without the code clears the barcode, so the next draw shows the placement
            // hint instead of an outline.
            mGraphic.updateItem(null);
        }

        /**
         * Called when the item is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            // The graphic leaves the overlay once the detector gives up on the code.
            mOverlay.remove(mGraphic);

        }
    }

    //==============================================================================================
    // Graphic Barcode UI
    //==============================================================================================

    /**
     * Graphic instance for rendering barcode position, size, and ID within an associated graphic
     * overlay view.
     */
    public class BarcodeGraphic extends GraphicOverlay.Graphic {
        private Paint mRectPaint;
        private Paint mTextPaint;
        /**
         * Written from the detector's callbacks and read in draw, so volatile makes the latest
         * value visible to the drawing thread.
         */
        private volatile Barcode mBarcode;
        private int mId;
        private Context mContext;

        BarcodeGraphic(Context context, GraphicOverlay overlay) {
            super(overlay);
            mContext = context;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        public Barcode getBarcode() {
            return mBarcode;
        }

        /**
         * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
         * relevant portions of the overlay to trigger a redraw.
         */
        void updateItem(Barcode barcode) {
            mBarcode = barcode;

            postInvalidate();
        }

        /**
         * Draws the bounding box of the barcode on the supplied canvas and updates the info label.
         */
        @Override
        public void draw(Canvas canvas) {
            // With no barcode, draw only restores the hint text, which is chosen by whether a
            // category was given.
            Barcode barcode = getBarcode();
            if (barcode == null) {
                if(productCategory != null) {
                    textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                } else {
                    textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                }
                return;
            }

            // Draws the bounding box around the barcode.
            ScannedResult validCode = checkScannedValue(barcode);
            if (validCode == ScannedResult.found) {
                // GREEN
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_green), canvas, barcode);
                textViewInfo.setText(getString(R.string.qRcodeReadOk));
            } else if (validCode == ScannedResult.wrongType) {
                // ORANGE
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_orange), canvas, barcode);
                textViewInfo.setText(getString(R.string.wrongDeviceType));
            } else if (validCode == ScannedResult.wrongBoardFormat) {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_orange), canvas, barcode);
                textViewInfo.setText(getString(R.string.invalidQRCode));
            } else {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.redcolor), canvas, barcode);
                textViewInfo.setText(getString(R.string.invalidQRCode));
            }
        }

        private void drawGraphicResult(int color, Canvas canvas, Barcode barcode) {
            mRectPaint = new Paint();
            mRectPaint.setColor(color);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(4.0f);

            mTextPaint = new Paint();
            mTextPaint.setColor(color);
            mTextPaint.setTextSize(36.0f);

            // The bounding box is in camera frame coordinates. translateX and translateY map each
            // edge into the overlay's view coordinates before the outline is drawn.
            RectF rect = new RectF(barcode.getBoundingBox());
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, mRectPaint);
        }
    }
}
