/*
 * Supplies the shared base for the app's screens. It rebuilds the current garden, pool, device and
 * device to replace from saved state or launch extras by looking their identifiers up in
 * DataManager, and its startActivity overrides put those identifiers back on every intent, so each
 * screen hands its context to the next. It registers with EventBus after creation and unregisters
 * on destroy, and it handles Bluetooth, product, group, GCM and user events on the main thread,
 * most of them only while isResumed is true. It also holds text input filters, status-icon
 * helpers, the permission, location and Bluetooth enabling chain, and firmware update (DFU) popups
 * and launches. A platform refresh chain fetches the user, asks for data-usage consent when
 * needed, then loads gardens or pools and finally runs the caller's success or error runnable.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleIPXManager;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.web.networking.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingUser;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Activité parent
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Constantes
     */
    public static final int GPS_REQ = 5555;
    /**
     * GPS_REQ and BL_REQ are request codes matched in onActivityResult. GPS_REQ marks the return
     * from the location settings screen opened by ensureBleIsAvailable. BL_REQ marks the return
     * from the Bluetooth enable request sent by askBTActivation.
     */
    public static final int BL_REQ = 4141;
    /**
     * Request code for the chooser started by openFile; its result carries the URI of the firmware
     * file to hand to BleDfuActivity.
     */
    private static final int SELECT_FILE_REQ = 1;

    /**
     * Variables publiques
     */
    public boolean isResumed = false;
    /**
     * When true, onPause keeps the BLE connection open and does not cancel the pending
     * "devicesRequests" requests; when false, every pause ends the connection.
     */
    public boolean doNotDisconnect = false;
    /**
     * The four context fields below are filled in onCreate, written to the bundle in
     * onSaveInstanceState and copied onto outgoing intents by startActivity and
     * startActivityForResult, always as identifiers and never as objects.
     */
    public ConnectedGarden connectedGarden;
    public ConnectedPool connectedPool;
    /**
     * A device is keyed by its serial number when that is non-empty, otherwise by its BLE address;
     * a device with both empty cannot be carried to another screen or across a recreate.
     */
    public Product device;
    public Product deviceToReplace;
    /**
     * Byte limit used by mNameInputFilter. While it is left at 0, any non-empty insertion makes
     * the result longer than 0 bytes, so the filter trims the insertion down to nothing and typing
     * is refused.
     */
    public int mMaxLenghtInputFilter;
    /**
     * Set to this in onCreate and used by the anonymous listeners and dialog builders; it is null
     * until onCreate has run.
     */
    public BaseActivity mThisActivity;
    private static ArrayList<String> modulesToIgnore;
    private static ArrayList<String> modulesPopUpDidAppear;
    /**
     * Set by launchBleDfuActivity and read again when the file chooser returns. If it is still
     * null at that point, no DFU screen is started for the chosen file.
     */
    public String dfuDeviceAddress;

    /**
     * Variables protégées
     */
    protected boolean statusHasBeenDone = false;
    /**
     * Holds the most recent BLE timeout popup so that onPause can dismiss it. onCreate puts an
     * empty dialog here first so that the dismiss call always has an object.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    protected TextView mEnteteTextView;
    protected boolean skipOnResume = false;

    /**
     * Variable privées
     */
    private AlertDialog availableNetworkConfigurationUpdatesPopup;

    /**
     * Restores context with a fixed precedence: a saved bundle wins over the launch intent, and
     * within either source a serial number wins over a BLE address. For example, a bundle holding
     * both "deviceSerialNumber" and "deviceBleAddress" looks up the device by serial only, and the
     * address key is read only when no serial key exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            String connectedGardenIdentifier = savedInstanceState.getString("connectedGarden");
            if (connectedGardenIdentifier != null) {
                connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenIdentifier);
            }
            String connectedPoolIdentifier = savedInstanceState.getString("connectedPool");
            if (connectedPoolIdentifier != null) {
                connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolIdentifier);
            }
            String deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            }
            else {
                String deviceBleAddress = savedInstanceState.getString("deviceBleAddress");
                if (deviceBleAddress != null) {
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                }
            }
            // The device to replace follows the same serial-then-address rule under its own keys,
            // so the two devices can be restored independently.
            String deviceToReplaceSerialNumber = savedInstanceState.getString("deviceToReplaceSerialNumber");
            if (deviceToReplaceSerialNumber != null) {
                deviceToReplace = DataManager.getInstance().getDevice(deviceToReplaceSerialNumber);
            }
            else {
                String deviceToReplaceBleAddress = savedInstanceState.getString("deviceToReplaceBleAddress");
                if (deviceToReplaceBleAddress != null) {
                    deviceToReplace = DataManager.getInstance().getDeviceWithAddress(deviceToReplaceBleAddress);
                }
            }
        }
        else if (getIntent() != null){
            String connectedGardenIdentifier = getIntent().getStringExtra("connectedGarden");
            if (connectedGardenIdentifier != null) {
                connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenIdentifier);
            }
            String connectedPoolIdentifier = getIntent().getStringExtra("connectedPool");
            if (connectedPoolIdentifier != null) {
                connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolIdentifier);
            }
            String deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            if (deviceSerialNumber != null) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            }
            else {
                String deviceBleAddress = getIntent().getStringExtra("deviceBleAddress");
                if (deviceBleAddress != null) {
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                }
            }
            String deviceToReplaceSerialNumber = getIntent().getStringExtra("deviceToReplaceSerialNumber");
            if (deviceToReplaceSerialNumber != null) {
                deviceToReplace = DataManager.getInstance().getDevice(deviceToReplaceSerialNumber);
            }
            else {
                String deviceToReplaceBleAddress = getIntent().getStringExtra("deviceToReplaceBleAddress");
                if (deviceToReplaceBleAddress != null) {
                    deviceToReplace = DataManager.getInstance().getDeviceWithAddress(deviceToReplaceBleAddress);
                }
            }

        }
        // Both lists are static, so creating any screen empties them for every screen.
        BaseActivity.modulesToIgnore = new ArrayList<>();
        BaseActivity.modulesPopUpDidAppear = new ArrayList<>();
        mThisActivity = this;
        // An empty placeholder is created here so that onPause can dismiss
        // mContinueCancelAlertDialog even if no timeout popup was ever shown.
        mContinueCancelAlertDialog = new AlertDialog.Builder(this).create();
        // Builds the network-configuration popup once per activity so that
        // showAvailableNetworkConfigurationUpdatesPopup can check isShowing on the same instance.
        // The popup cannot be cancelled: OK only closes it, and See opens
        // NetworkConfigurationUpdatesActivity.
        availableNetworkConfigurationUpdatesPopup = new AlertDialog.Builder(mThisActivity)
                .setCancelable(false)
                .setTitle(R.string.updatesAvailable)
                .setMessage(R.string.availableNetworkConfigurationUpdates)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(R.string.see, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Goes through the startActivity override below, so the garden, pool and
                        // device identifiers are added to this intent.
                        Intent intent = new Intent(mThisActivity, NetworkConfigurationUpdatesActivity.class);
                        mThisActivity.startActivity(intent);
                    }
                })
                .create();
    }

    /**
     * Saves only identifiers, using the same keys that onCreate reads back. A device whose serial
     * number and BLE address are both empty saves nothing, so device is null after the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (connectedGarden != null) {
            outState.putString("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            outState.putString("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            if (!device.manufacturerData.getSN().isEmpty()) {
                outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
            }
            else if (!device.manufacturerData.getBleAddress().isEmpty()) {
                outState.putString("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            if (!deviceToReplace.manufacturerData.getSN().isEmpty()) {
                outState.putString("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            }
            else if (!deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                outState.putString("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
    }

    /**
     * Plays the reverse transition on every screen except SplashActivity. The check compares class
     * names, so a subclass of SplashActivity would still animate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!mThisActivity.getClass().getName().equals(SplashActivity.class.getName())) {
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        }
    }

    /**
     * An "updateModule" event carries the module's serial number in message, which is passed to
     * the deviceDidUpdate hook. Unlike most handlers here, this one also runs while the screen is
     * paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event) {
        if (event.type.equals("updateModule")) {
            deviceDidUpdate(event.message);
        }
    }

    /**
     * Hook with no body; screens that show a module can override it to refresh when that serial
     * number changes.
     */
    protected void deviceDidUpdate(String serialNumber) {}

    /**
     * Registration happens after onCreate has finished, including a subclass's onCreate, so
     * subscribers never see fields before they are set up. Unregistration waits until onDestroy,
     * so paused screens in the back stack still receive events; this is why most handlers check
     * isResumed.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Clears the resumed flags and hides any progress indicator. Unless doNotDisconnect is set, it
     * ends the BLE connection and cancels queued device requests. It then dismisses the timeout
     * popup before super.onPause.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        statusHasBeenDone = false;
        App.getInstance().getInfoManager().hide();
        if (!doNotDisconnect) {
            BleManager.getInstance().endConnection();
            // annule les requêtes en cours vers les modules
            App.getInstance().cancelPendingRequests("devicesRequests");
        }
        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    /**
     * Filtre de saisie du mot de passe
     */
    protected InputFilter mPwdInputFilter = new InputFilter() {
        // Password filter. In the InputFilter contract, returning null keeps the inserted text as
        // is, and returning a CharSequence replaces it. The filter builds the text that would
        // result and trims the insertion from its end until the UTF-8 size is at most 63 bytes.
        // For example, with 62 ASCII bytes already typed, pasting "ab" gives 64 bytes, which is
        // trimmed to "a" and accepted. Pasting "é" (2 bytes) gives 64 bytes and is trimmed to "",
        // so nothing is inserted.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String srcText = source.toString().substring(start, end);
            String destText = dest.toString();
            String resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());
            // Removes one char per pass and rebuilds the result each time. A deletion has empty
            // source text, so the loop does not run for it.
            while (utf8Length(resultingTxt) > 63 && !srcText.isEmpty()) {
                srcText = srcText.substring(0, srcText.length() - 1);
                resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());

            }
            // Returns null when nothing was removed so the framework keeps the original source
            // text and its spans.
            return srcText.equals(source.toString().substring(start, end)) ? null : srcText;
        }
    };

    /**
     * Filtre de saisie du SSID
     */
    protected InputFilter mSsidInputFilter = new InputFilter() {
        // SSID filter. It first strips each of the ten characters \ / : * ? " < > | & from the
        // insertion, then applies the same byte trimming with a 32-byte limit. Typing "a:b"
        // therefore returns "ab", because the result differs from the source.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String srcText = source.toString().substring(start, end);
            String illegal = "\\/:*?\"<>|&";
            for (int i = 0; i < illegal.length(); i++) {
                srcText = srcText.replace(String.valueOf(illegal.charAt(i)), "");
            }
            String destText = dest.toString();
            String resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());
            while (utf8Length(resultingTxt) > 32 && !srcText.isEmpty()) {
                srcText = srcText.substring(0, srcText.length() - 1);
                resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());

            }
            return srcText.equals(source.toString().substring(start, end)) ? null : srcText;
        }
    };

    /**
     * Filtre de saisie du NOM
     */
    public InputFilter mNameInputFilter = new InputFilter() {
        // Name filter. It strips &, < and > and then trims to mMaxLenghtInputFilter UTF-8 bytes.
        // It is public so that other code can attach it once that limit has been set.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String srcText = source.toString().substring(start, end);
            srcText = srcText.replace("&", "");
            srcText = srcText.replace("<", "");
            srcText = srcText.replace(">", "");
            String destText = dest.toString();
            String resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());
            while (utf8Length(resultingTxt) > mMaxLenghtInputFilter && !srcText.isEmpty()) {
                srcText = srcText.substring(0, srcText.length() - 1);
                resultingTxt = destText.substring(0, dstart) + srcText + destText.substring(dend, destText.length());

            }
            return srcText.equals(source.toString().substring(start, end)) ? null : srcText;
        }
    };

    /**
     * Filtre de saisie de la CLE
     */
    protected class KeyInputFilter implements InputFilter {

        /**
         * Unlike the other filters, KeyInputFilter counts Java chars rather than UTF-8 bytes, and
         * its limit is fixed by the constructor.
         */
        private int length;

        public KeyInputFilter(int length) {
            this.length = length;
        }

        /**
         * Keeps only as much of the insertion as fits. For example, with length 8, existing text
         * "123456" and "abcd" typed at the end, the result would be 10 chars, 2 too many, so it
         * returns "ab". Math.max keeps the end index at or above start, so an overflow larger than
         * the insertion returns an empty string.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String srcText = source.toString();
            String destText = dest.toString();
            String resultingTxt = destText.substring(0, dstart) + srcText.substring(start, end);
            resultingTxt = resultingTxt + destText.substring(dend, destText.length());
            if (resultingTxt.length() > length) {
                return srcText.substring(start, Math.max(start, end - (resultingTxt.length() - length)));
            }
            return null;
        }
    }


    /**
     * Returns the UTF-8 encoded size in bytes, which is what the password, SSID and name limits
     * compare against. For example, "a" is 1 byte, "é" is 2 bytes and "€" is 3 bytes.
     */
    protected int utf8Length(String resultingTxt) {

        byte[] bytes = {0};
        try {
            bytes = resultingTxt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes[0] = 0;
        }
        return bytes.length;
    }

    /**
     * Dims a disabled view by setting its background alpha to 96 out of 255. The text of a button
     * is dimmed as well, but only when the runtime class name is exactly one of the six listed;
     * other Button subclasses, such as a CheckBox, only get the dimmed background.
     */
    public void enableView(View view, boolean enabled) {

        view.setEnabled(enabled);

        Drawable bg = view.getBackground();
        if (bg != null) {
            bg.setAlpha(enabled ? 255 : 96);
        }

        String viewName = view.getClass().getName();
        if ((viewName.equals("android.widget.Button")) || (viewName.equals("android.widget.RadioButton")) || (viewName.equals("android.support.v7.widget.AppCompatButton")) || (viewName.equals("android.support.v7.widget.AppCompatRadioButton"))
                || (viewName.equals("androidx.appcompat.widget.AppCompatButton")) || (viewName.equals("androidx.appcompat.widget.AppCompatRadioButton"))) {
            Button b = (Button) view;
            b.setTextColor(b.getTextColors().withAlpha(enabled ? 255 : 96));
        }
    }

    /**
     * Timeout a la connexion BLE (1ère fois)
     */
    protected void showMsgBleTimeout1() {

        // First BLE timeout popup. It hides any progress indicator and shows a dialog that cannot
        // be cancelled: Cancel calls the bleTimeoutStop hook and Continue calls
        // bleTimeoutContinue. The dialog is kept in mContinueCancelAlertDialog so that onPause can
        // close it.
        if (App.getInstance().getInfoManager() != null){
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Message popup commun
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(String.format("%s %s",getString(R.string.horsdeportee), getString(R.string.appuyercontinuer)));

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });

        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });

        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();

        // Couleurs boutons
        Button negativeButton = mContinueCancelAlertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        // The buttons are colored only after show(), because getButton returns buttons only once
        // the dialog has been shown.
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button positiveButton = mContinueCancelAlertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Timeout a la connexion BLE (2ème fois)
     */
    protected void showMsgBleTimeout2(){

        // Second BLE timeout popup. It has a single OK button that leads to bleTimeoutStop, so no
        // further retry is offered from here.
        if (App.getInstance().getInfoManager() != null){
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Message popup commun
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.horsdeportee);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });

        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();

        // Couleurs boutons
        Button positiveButton = mContinueCancelAlertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Hook with no body that screens can override to undo their connection attempt when the user
     * gives up.
     */
    public void bleTimeoutStop() {}

    /**
     * Shows progress and starts the second timeout on the manager that matches the device. A robot
     * (MIPXTYPE_SWEELER_ROBOT) is also MTYPE_IPX, so it must be tested first. Any other IPX uses
     * BleIPXManager, and every other case, including a null device, uses BleManager.
     */
    public void bleTimeoutContinue() {

        App.getInstance().getInfoManager().showProgress(this);
        if (device != null && device.manufacturerData != null && device.manufacturerData.getType() == CtesWFBL.MTYPE_IPX && device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT ) {
            // Sweeler Robots
            BleSweelerRobotManager.getInstance().startSecondTimeout();
        }
        else if (device != null && device.manufacturerData != null  && device.manufacturerData.getType() == CtesWFBL.MTYPE_IPX) {
            // IPX
            BleIPXManager.getInstance().startSecondTimeout();
        }
        else {
            // Autre
            BleManager.getInstance().startSecondTimeout();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FONCTIONS DE MISE A JOUR LOGICIEL
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean isUpdateAvailable(Product module) {
        // Currently the same as the BLE check; the indirection gives subclasses one place to ask
        // about updates.
        return isBleUpdateAvailable(module);
    }

    /**
     * A demo module is never reported. A module qualifies only when it is reached directly over
     * Bluetooth, with no parent Bluetooth device, and VersionManager says both to ask and that an
     * update exists. Because && short-circuits, VersionManager is not consulted for modules
     * reached through a parent.
     */
    private boolean isBleUpdateAvailable(Product module) {

        if (module.isDemo()) {
            return false;
        }
        return module.communicationData.isByBluetooth() &&
                module.communicationData.getParentBluetoothDevice() == null &&
                VersionManager.mustAskForUpdate(this, module, App.getInstance().getPackageName()) &&
                VersionManager.isBleUpdateAvailable(this, module, App.getInstance().getPackageName());
    }

    /**
     * Same popup with no follow-up runnable.
     */
    public void showControllerUpdateRequiredPopup(Product module) {
        showControllerUpdateRequiredPopup(module, null);
    }

    /**
     * Mandatory-update popup. It cannot be cancelled and offers only Update, so the user can leave
     * it only by starting DFU. The launch is posted to a Handler so that it runs after the click
     * handling and dismiss have finished.
     */
    public void showControllerUpdateRequiredPopup(final Product module, final Runnable afterMandatoryUpdateDoneRunnable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Message popup commun
        builder.setTitle(module.generalData.getName());
        builder.setMessage(String.format("%s. \n %s",getString(R.string.updateRequiredTitle), getString(R.string.updateRequiredText)));

        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(module);
                    }
                });
            }
        });

        builder.setCancelable(false);

        AlertDialog alertDialog = builder.show();
        // Centers the message text; the check allows for a dialog layout without the standard
        // message view.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        // Couleurs boutons
        Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        // No negative button is set on this dialog, so getButton can return null here.
        if (negativeButton != null) {
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
        Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Informational popup that appends the module's current software version, in parentheses, to
     * the description.
     */
    public void showControllerAlreadyUpToDatePopup(final Product module) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(module.generalData.getName());
        builder.setMessage(getString(R.string.controllerAlreadyUpToDateDescription) + " (" + module.manufacturerData.getVSoftString() + ")");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.setCancelable(false);

        AlertDialog alertDialog = builder.show();

        // Couleurs boutons
        Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Offered when a module is found in DFU mode. ongoingDFU is set at once, and onBluetoothEvent
     * ignores scans while it is set, so the popup is not stacked again on every scan. Recover
     * keeps the flag and starts DFU. Ignore puts the module on DataManager's ignore list, which
     * onBluetoothEvent checks, and then clears the flag.
     */
    public void showControllerUpdateRecoveryPopup(final Product module) {

        App.getInstance().ongoingDFU = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Message popup commun
        builder.setTitle(getString(R.string.updateRecovery));
        builder.setMessage(String.format(getString(R.string.updateRecoveryDescription), module.generalData.getName()));

        builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(module);
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                DataManager.getInstance().addProductToDevicesToIgnoreList(module);
                App.getInstance().ongoingDFU = false;
            }
        });

        builder.setCancelable(false);

        AlertDialog alertDialog = builder.show();

        // Couleurs boutons
        Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Records the module's BLE address in dfuDeviceAddress so that a later file-chooser result can
     * reuse it. It starts BleDfuActivity with "dfu" set to that address and, when a file is given,
     * a "custom" bundle holding "uri". The call goes through the startActivityForResult override,
     * so the context extras are added as well.
     */
    public void launchBleDfuActivity(Product module, boolean skipConfirm, Uri uri) {

        dfuDeviceAddress = module.manufacturerData.getBleAddress();
        // Instal du fichier de mise à jour choisi
        final Intent intent = new Intent(BaseActivity.this, BleDfuActivity.class);

        // DFU : adresse BLE du module
        if (dfuDeviceAddress != null) {
            intent.putExtra("dfu", dfuDeviceAddress);
        }
        // Custom : Bundle contenant l'uri du fichier
        if (uri != null) {
            Bundle customBundle = new Bundle();
            customBundle.putParcelable("uri", uri);
            intent.putExtra("custom", customBundle);
        }

        startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
        // animation
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Starts DFU with no chosen file, so no "custom" bundle is sent.
     */
    public void launchBleDfuActivity(Product module) {
        launchBleDfuActivity(module, false, null);
    }

    public void launchBleDfuActivity(Product module, Uri uri) {
        launchBleDfuActivity(module, false, uri);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SELECTON DE FICHIER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void openFile(String minmeType) {

        // Opens a file chooser for the given MIME type. The standard ACTION_GET_CONTENT intent is
        // always built. When some app answers the custom PICK_DATA action, the chooser shows that
        // picker and lists the standard intent as an extra initial choice; otherwise the chooser
        // shows only the standard intent. The result comes back as SELECT_FILE_REQ.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(minmeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooseFile = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        chooseFile.putExtra("CONTENT_TYPE", minmeType);
        chooseFile.addCategory(Intent.CATEGORY_DEFAULT);

        Intent destinationFileIntent;

        if (getPackageManager().resolveActivity(chooseFile, 0) != null) {
            destinationFileIntent = Intent.createChooser(chooseFile, "Open file");
            destinationFileIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intent});
        }
        else {
            destinationFileIntent = Intent.createChooser(intent, "Open file");
        }

        try {
            startActivityForResult(destinationFileIntent, SELECT_FILE_REQ);
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The location and scan permission codes share one path. A denial is stored in
     * noPermissionForBluetoothScan, so ensureBleIsAvailable does not ask again. An empty
     * grantResults, as when the request is interrupted, counts as a denial. ensureBleIsAvailable
     * then runs again to move to its next step. For example, on Android 12 and later, granting
     * BLUETOOTH_SCAN leads to the BLUETOOTH_CONNECT request, and granting that leads to
     * askBTActivation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case CtesWFBL.LOCATION_PERMISSIONS_REQUEST:
            case CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST: {
                App.getInstance().noPermissionForBluetoothScan = ! (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                skipOnResume = true;
                ensureBleIsAvailable();
                break;
            }
            case CtesWFBL.EXTERNAL_STORAGE_PERMISSIONS_REQUEST: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFile("*/*");
                }
                else {
                    Toast.makeText(mThisActivity, "Vous n'avez pas autorisé les permissions", Toast.LENGTH_LONG).show();
                    onResume();
                }
            }

        }
    }

    /**
     * The BL_REQ flag is set before the result-code check, so a refused Bluetooth prompt still
     * counts as asked, and ensureBleIsAvailable will not show the prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BL_REQ) {
            App.getInstance().mJustAskedBTActivation = true;
        }

        // Cancelled or failed results stop here, except from the location settings screen, which
        // never reports success; the file branch below relies on data being non-null.
        if (resultCode != Activity.RESULT_OK && requestCode != GPS_REQ) {
            return;
        }

        switch (requestCode) {

            // A "file" URI starts DFU at once with its path. A "content" URI is queried first for
            // a real "path" column. Either way, DFU starts only if dfuDeviceAddress was recorded
            // earlier.
            case SELECT_FILE_REQ:
                Uri uri = data.getData();
                final String path = uri.getPath();
                // The URI scheme is here 'file' !
                if(uri.getScheme().equals("file")) {

                    Intent intentDfu = new Intent(mThisActivity, BleDfuActivity.class);
                    Bundle customBundle = new Bundle();
                    customBundle.putString("path", path);
                    customBundle.putParcelable("uri", uri);
                    intentDfu.putExtra("custom", customBundle);
                    if (dfuDeviceAddress != null) {
                        intentDfu.putExtra("dfu", dfuDeviceAddress);
                        startActivityForResult(intentDfu, BleDfuActivity.BLE_DFU_ACTIVITY);
                        skipOnResume = true;
                    }
                } else if(uri.getScheme().equals("content") ) {
                    // The URI scheme is here 'content' ! We must look for the real path in the MediaStore
                    final Bundle loaderArgs = new Bundle();
                    loaderArgs.putParcelable("uri", uri);
                    skipOnResume = true;
                    // Loader id 1 is restarted rather than initialised, so every new pick runs a
                    // fresh query instead of reusing the previous cursor.
                    getLoaderManager().restartLoader(1, loaderArgs, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                            final Uri uri = args.getParcelable("uri");
                            return new CursorLoader(mThisActivity, uri, null /* all columns */, null /* no selection */, null /* no selection args */, null /* no grouping */);
                        }

                        @Override
                        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                            // Only the first row is read. If there is no "path" column (index -1),
                            // or the value is empty, the path falls back to uri.getPath(). For
                            // example, a provider that returns no path column gives finalPath =
                            // path.
                            if (data != null && data.moveToNext()) {
                                String newPath = "";
                                final int columnIndex = data.getColumnIndex("path");
                                if (columnIndex != -1) {
                                    newPath = data.getString(columnIndex);
                                }
                                final String finalPath = newPath.isEmpty() ? path : newPath;
                                // Loader callbacks are switched to the UI thread before the
                                // activity is started. An empty final path starts no DFU and
                                // closes this screen instead.
                                mThisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Start new DFU task with new stream
                                        if (!finalPath.isEmpty()) {
                                            Intent intentDfu = new Intent(mThisActivity, BleDfuActivity.class);
                                            Bundle customBundle = new Bundle();
                                            customBundle.putString("path", finalPath);
                                            customBundle.putParcelable("uri", uri);
                                            intentDfu.putExtra("custom", customBundle);
                                            if (dfuDeviceAddress != null) {
                                                intentDfu.putExtra("dfu", dfuDeviceAddress);
                                                startActivityForResult(intentDfu, BleDfuActivity.BLE_DFU_ACTIVITY);
                                            }
                                        }
                                        else {
                                            // Ferme l'activité
                                            mThisActivity.finish();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> loader) {
                        }
                    });
                }


                break;
                
            // Recherche GPS
            case GPS_REQ:
                // On return from the location settings screen, whatever the result code, Bluetooth
                // is asked for only if GPS is now on and BLE is not started. Otherwise nothing
                // happens, and mJustAskedGPSActivation keeps ensureBleIsAvailable from showing the
                // GPS popup again.
                if ((App.getInstance().locationManager != null) && (App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                }
                break;
        }
    }

    protected void launchBleDfuActivity(String moduleName, final String address, int productType, BluetoothDevice bluetoothDevice) {

        Product module = DataManager.getInstance().createProductWithManufacturerType(productType);
        module.generalData.setName(moduleName);
        module.manufacturerData.setBleAddress(address);
        module.communicationData.setBluetoothDevice(bluetoothDevice);
        launchBleDfuActivity(module);
    }

    /////////     UTILITAIRES    /////////////

    protected void updateRssiImage(Product module, ImageView imageView) {

        // Builds a drawable name from "rssi" and a level and resolves it by name. A cellular
        // module uses CSQRawToLevel of its signal quality, any other module uses generalData's
        // RSSI, and an offline module always gets "rssi0". For example, an online Wi-Fi module
        // with RSSI 3 shows the "rssi3" drawable.
        String rssi = "rssi";
        if (module.communicationData.isOnline()) {
            rssi += module.isCellular() ? CommunicationData.CSQRawToLevel(module.communicationData.getCellularSignalQuality()) : module.generalData.getRssi() ;
        }
        else {
            rssi += 0;
        }
        imageView.setImageResource(getResources().getIdentifier(rssi, "drawable",  getPackageName()));
        // mutate() gives this view its own drawable state, so the black color filter does not tint
        // other views that use the same resource.
        imageView.getDrawable().mutate();
        imageView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.blackcolor), PorterDuff.Mode.SRC_ATOP);

        // Signal is shown only for cellular modules, Bluetooth modules reached directly with no
        // parent device, and the two WFIP types; every other module hides the icon and frees its
        // space.
        if (module.isCellular() || (module.isBluetooth() && module.communicationData.isByBluetooth() && module.communicationData.getParentBluetoothDevice() == null) || module.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_EU || module.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_US) {
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * Picks the battery icon. An offline module gets battery0. An online module that is not
     * charging gets the alert animation when in alert, otherwise battery0 to battery5 by level,
     * with any other level falling back to battery0 (for example, level 7 shows battery0). A
     * charging module gets the charging animation, and any other power state shows battery5. The
     * icon is shown only for battery-powered modules.
     */
    protected void updateBatteryImage(Product module, ImageView imageView) {

        Drawable icon;
        boolean needToStartAnimation = false;

        if (module.communicationData.isOnline()) {
            if (module.generalData.getPowerState() == GeneralData.PowerState.notCharging) {
                // Pas de charge solaire : indicateur batterie seul
                if (module.isBatteryAlert()) {
                    // Alerte
                    icon = ContextCompat.getDrawable(this, R.drawable.batteryalert_animation);
                    needToStartAnimation = true;
                }
                else {
                    int batteryLevel = module.getBatteryLevel();
                    switch (batteryLevel) {
                        case 0:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery0);
                            break;
                        case 1:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery1);
                            break;
                        case 2:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery2);
                            break;
                        case 3:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery3);
                            break;
                        case 4:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery4);
                            break;
                        case 5:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery5);
                            break;
                        default:
                            icon = ContextCompat.getDrawable(this, R.drawable.battery0);
                            break;
                    }
                }
                imageView.setImageDrawable(null);
            }
            else {
                // Charge solaire : indicateur batterie + indicateur charge solaire
                if (module.generalData.getPowerState() == GeneralData.PowerState.charging) {
                    // Charge solaire en cours
                    icon = ContextCompat.getDrawable(this, R.drawable.battery_charging_animation);
                    needToStartAnimation = true;

                }
                else {
                    // Batterie pleine
                    icon = ContextCompat.getDrawable(this, R.drawable.battery5);
                }
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.programme_out1));
            }
        }
        else {
            // Pas de communication
            icon = ContextCompat.getDrawable(this, R.drawable.battery0);
        }
        imageView.setImageDrawable(icon);
        // An AnimationDrawable does not run by itself once set. The cast assumes that both
        // animation resources chosen above inflate to AnimationDrawable.
        if (needToStartAnimation) {
            ((AnimationDrawable) icon).start();
        }
        if (module.isBattery()) {
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * The alert icon is first hidden but keeps its space, then at most one alarm is shown in this
     * order: time alarm, irrigation sensor alert, agricultural sensor alert. Each alarm is an
     * animated background that is started explicitly. Offline modules never show an alert.
     */
    protected void updateValveSensorTimeAlert(Product module, ImageView imageView) {

        if (module.communicationData.isOnline()) {
            imageView.setVisibility(View.INVISIBLE);
            if (imageView.getVisibility() == View.INVISIBLE && module.generalData.getAlarmeHeure()) {
                // Alarme horaire
                imageView.setBackgroundResource(R.drawable.timealert_animation);
                imageView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) imageView.getBackground()).start();
            }
            else if (module.irrigationStatusData != null && module.irrigationStatusData.getSensorAlert()) {
                // Alarme capteur irrigation
                imageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                imageView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) imageView.getBackground()).start();
            }
            else if (module.agriculturalStatusData != null && module.agriculturalStatusData.getSensorAlert()) {
                // Alarme capteur agricole
                imageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                imageView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) imageView.getBackground()).start();
            }
        }
        else {
            // Module hors ligne : rien ne s'affiche
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hidden by default. The LoRa status image is shown only for hybrid products that are online
     * and reached either through a parent or, for LoRaWAN products, asynchronously.
     */
    protected void updateLoRaStatus(Product module, ImageView loraStatusImageView) {

        loraStatusImageView.setVisibility(View.GONE);
        if (module.isHybridProduct() && module.communicationData.isOnline() && (module.communicationData.isByParent() || (module.isLoRaWANProduct() && module.isAsynchronouslyAccessed()))) {
            loraStatusImageView.setImageDrawable(module.getLoraStatus().getImage());
            loraStatusImageView.setVisibility(View.VISIBLE);
        }
    }

    protected void checkProductUpdate(Product product) {
        if (product.isBluetooth()) {
            isBleUpdateAvailable(product);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // EVENEMENTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        // Scan events are ignored while the screen is paused or a DFU is under way. A recovery
        // popup is raised only for a product that is in the nearby list, is in DFU communication
        // mode and is not on the ignore list.
        if (!isResumed) {
            return;
        }

        if (App.getInstance().ongoingDFU) {
            return;
        }

        switch (event.type) {
            case BluetoothEvent.BLUETOOTH_SCAN:
                if ((DataManager.getInstance().getNearbyBluetoothDevicesList().contains(event.product)) && (event.product.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) && (!DataManager.getInstance().getDevicesToIgnoreList().contains(event.product))) {
                    showControllerUpdateRecoveryPopup(event.product);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only the screen in the foreground shows the blacklist popup, even though paused screens stay
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        if (!isResumed) {
            return;
        }

        switch (event.type) {
            case ProductEvent.DEVICE_BLACKLISTED:
                showBlackListedPopup(event.product);
                break;

            default:
                break;
        }
    }

    /**
     * Garden and pool identifiers always overwrite any the caller set. Each device is also added
     * to DataManager's devices list so that the next screen's getDevice lookup can find it. A
     * device key is added only when the caller has not set it. For example, if the caller already
     * put "deviceSerialNumber", the serial check fails and the BLE address is added as well, when
     * it is non-empty and not already set.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (connectedGarden != null) {
            intent.putExtra("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if ((intent.getStringExtra("deviceSerialNumber") == null) && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            }
            else if ((intent.getStringExtra("deviceBleAddress") == null) && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            DataManager.getInstance().addProductToDevicesList(deviceToReplace);
            if ((intent.getStringExtra("deviceToReplaceSerialNumber") == null) && !deviceToReplace.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            }
            else if ((intent.getStringExtra("deviceToReplaceBleAddress") == null) && !deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Same context propagation as startActivityForResult, for launches that expect no result.
     */
    @Override
    public void startActivity(Intent intent) {
        if (connectedGarden != null) {
            intent.putExtra("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if ((intent.getStringExtra("deviceSerialNumber") == null) && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            }
            else if ((intent.getStringExtra("deviceBleAddress") == null) && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            DataManager.getInstance().addProductToDevicesList(deviceToReplace);
            if ((intent.getStringExtra("deviceToReplaceSerialNumber") == null) && !deviceToReplace.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            }
            else if ((intent.getStringExtra("deviceToReplaceBleAddress") == null) && !deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
        super.startActivity(intent);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UTILITAIRES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void ensureBleIsAvailable() {
        // Runs one step of the BLE readiness chain per call and is called again from
        // onRequestPermissionsResult. Below Android 12 the steps are: fine location permission,
        // then GPS on (asked once), then Bluetooth enable (asked once). From Android 12 the steps
        // are: BLUETOOTH_SCAN, then BLUETOOTH_CONNECT, then Bluetooth enable, with no location or
        // GPS check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // A rationale is due after an earlier denial that was not permanent. The
                // explanation dialog then asks again on OK, even if noPermissionForBluetoothScan
                // is set.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
                    alertBuilder.setMessage(R.string.locationPermissionInfo);
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    if (!App.getInstance().noPermissionForBluetoothScan) {
                        ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
                    }
                }
            }
            else if ((App.getInstance().locationManager != null) && (!App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                // The flag is set before the popup, so later calls skip the GPS popup for as long
                // as the flag stays true, whichever answer the user gives.
                if (!App.getInstance().mJustAskedGPSActivation) {
                    App.getInstance().mJustAskedGPSActivation = true;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
                    alertDialogBuilder
                            .setMessage(getResources().getString(R.string.locationPermissionInfo) + " "+ getResources().getString(R.string.locationRequest))
                            .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }

                            })
                            .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent locationAvailableServiceIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    mThisActivity.startActivityForResult(locationAvailableServiceIntent, BaseActivity.GPS_REQ);
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.show();
                    // The dialog is made non-cancelable after show(), which still applies to the
                    // dialog already on screen, so only No or Yes can close it.
                    alertDialog.setCancelable(false);
                    // couleur des boutons
                    Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                }
            }
            else if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                askBTActivation();
            }
        }
        else {
            // Android >= 31
            if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (!App.getInstance().noPermissionForBluetoothScan) {
                    ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST);
                }
            }
            else if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (!App.getInstance().noPermissionForBluetoothScan) {
                    ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST);
                }
            }
            else if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                askBTActivation();
            }

        }
    }

    /**
     * The nearby Wi-Fi devices permission exists only from Android 13, so older versions request
     * nothing here.
     */
    public void ensureWiFiScanIsAvailable() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, CtesWFBL.WIFI_SCAN_PERMISSIONS_REQUEST);
        }
    }

    /**
     * The flag is set before the system prompt so that ensureBleIsAvailable does not open a second
     * prompt while this one is pending.
     */
    public void askBTActivation() {
        App.getInstance().mJustAskedBTActivation = true;
        Intent BTAvailableServiceIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(BTAvailableServiceIntent, BL_REQ);
    }

    /**
     * The device parameter shadows the device field, so the popup acts on the blacklisted product
     * from the event. OK writes a new GeneralData with the web fields set as below to that product
     * through writeInternetParams.
     */
    protected void showBlackListedPopup(final Product device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(device.generalData.getName());
        alertDialogBuilder.setMessage(R.string.deviceBlacklistedText);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GeneralData generalData = new GeneralData();
                generalData.setWebSrv(0);
                generalData.setWebURL("");
                generalData.setWebSite("");
                generalData.setWebGID("00000000000000000000000000000000");
                device.writeInternetParams(generalData, true);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        // Couleurs boutons
        Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PULL DATA
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void retrievePlatformData(final Runnable successRunnable, Runnable errorRunnable) {

        // Loops over a clone so that removing from the live devices list does not break the
        // iteration. Every product with an empty IdIJC is dropped, and listeners are told the
        // device list changed before any network call.
        for (Product product : (ArrayList<Product>) (DataManager.getInstance().getDevicesList().clone())) {
            if (product.manufacturerData.getIdIJC().isEmpty()) {
                DataManager.getInstance().getDevicesList().remove(product);
            }
        }

        EventBus.getDefault().post(new ProductEvent(null, ProductEvent.DEVICE_LIST_DID_UPDATE));

        if (App.getInstance().getCurrentUserId() != null) {
            // Recherche des données de l'utilisateur
            NetworkingUser.INSTANCE.getUser(() -> {
                // Rebuilds the user from the JSON that getUser stored in App. A non-professional
                // user loses the selected user id and the garden and pool before the modules are
                // fetched.
                User user = new User(App.getInstance().getUserJSON());
                if (!user.isProfessional()) {
                    App.getInstance().setCurrentUserId(null);
                    connectedGarden = null;
                    connectedPool = null;
                }
                getUserWithHisModules(successRunnable, errorRunnable);
            }, null);
        }
        else {
            getUserWithHisModules(successRunnable, errorRunnable);
        }
    }

    /**
     * Once the user and modules are loaded, the device list is announced again. When the
     * data-usage consent feature is on, the condition is refreshed, and success and failure both
     * lead to the same check: show the consent popup or go on to the groups. A failure to load the
     * modules runs errorRunnable, if one was given.
     */
    private void getUserWithHisModules(final Runnable successRunnable, Runnable errorRunnable) {

        // récupère les informations du user ainsi que les informations de ses modules
        NetworkingUser.INSTANCE.getUserWithHisModules(() -> {

            EventBus.getDefault().post(new ProductEvent(null, ProductEvent.DEVICE_LIST_DID_UPDATE));

            if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                Networking.Companion.updateDataUsageCondition(() -> {
                    if (new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                        showDataUsageConsentPopup(successRunnable, errorRunnable);
                    }
                    else {
                        getConnectedDeviceGroup(successRunnable, errorRunnable);
                    }
                }, () -> {
                    if (new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                        showDataUsageConsentPopup(successRunnable, errorRunnable);
                    }
                    else {
                        getConnectedDeviceGroup(successRunnable, errorRunnable);
                    }
                });
            }
            else {
                getConnectedDeviceGroup(successRunnable, errorRunnable);
            }
        }, () -> {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
        });
    }

    /**
     * Loads gardens or pools depending on the app type, then posts the list-update event before
     * running successRunnable. EventBus MAIN subscribers run at once when the post happens on the
     * main thread, so in that case the group fields are already updated when successRunnable runs.
     */
    private void getConnectedDeviceGroup(final Runnable successRunnable, final Runnable errorRunnable) {
        // Selon le type d'application, choix du groupe à récupérer
        if (App.getInstance().isConnectedGardenBased()) {
            NetworkingGarden.INSTANCE.getConnectedGardens(() -> {
                EventBus.getDefault().post(new ConnectedGardenEvent(null, ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE));
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }, () -> {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            });
        }
        else {
            NetworkingPool.INSTANCE.getConnectedPools(() -> {
                EventBus.getDefault().post(new ConnectedPoolEvent(null, ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE));
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }, () -> {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRODUCT UPDATE CHECK
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void checkModuleUpdates() {

        // Collects the products of the current pool and garden, which may contain the same product
        // twice, and shows the firmware popup if any of them has a BLE update.
        ArrayList<Product> modules = new ArrayList<>();

        if (connectedPool != null) {
            modules.addAll(connectedPool.getProducts());
        }
        if (connectedGarden != null) {
            modules.addAll(connectedGarden.getProducts());
        }
        if (bluetoothUpdatesAreAvailable(modules)) {
            showAvailableSoftwareUpdatesPopup();
        }
    }

    /**
     * Uses only VersionManager.isBleUpdateAvailable. Unlike isBleUpdateAvailable above, it does
     * not exclude demo modules or modules reached through a parent, and it keeps duplicates.
     */
    public ArrayList<Product> bluetoothUpdatesAvailableList(ArrayList<Product> modules) {

        ArrayList<Product> updatableModules = new ArrayList<>();
        for (Product module : modules) {
            if (VersionManager.isBleUpdateAvailable(mThisActivity, module, App.getInstance().getPackageName())) {
                updatableModules.add(module);
            }
        }
        return updatableModules;
    }

    public boolean bluetoothUpdatesAreAvailable(ArrayList<Product> modules) {

        ArrayList<Product> outdatedModules = bluetoothUpdatesAvailableList(modules);
        return (!outdatedModules.isEmpty());
    }

    /**
     * Both buttons record the current app version through setSoftwareUpdatePopupLastAppVersion.
     * See also opens AvailableDeviceFirmwareUpdatesActivity, going through the startActivity
     * override.
     */
    private void showAvailableSoftwareUpdatesPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.updatesAvailable);
        alertDialogBuilder.setMessage(R.string.availableDeviceFirmwareUpdates);
        alertDialogBuilder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().setSoftwareUpdatePopupLastAppVersion(App.getAppVersionString());
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.see, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().setSoftwareUpdatePopupLastAppVersion(App.getAppVersionString());
                Intent intent = new Intent(mThisActivity, AvailableDeviceFirmwareUpdatesActivity.class);
                mThisActivity.startActivity(intent);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        final Button seeButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        seeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        final Button okButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NETWORK CONFIGURATION UPDATE CHECK
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void checkNetworkConfigurationUpdates() {

        // Same collection as checkModuleUpdates, applied to network configuration instead of
        // firmware.
        ArrayList<Product> products = new ArrayList<>();

        if (connectedPool != null) {
            products.addAll(connectedPool.getProducts());
        }
        if (connectedGarden != null) {
            products.addAll(connectedGarden.getProducts());
        }
        if (networkConfigurationUpdatesAreAvailable(products)) {
            showAvailableNetworkConfigurationUpdatesPopup();
        }
    }

    public ArrayList<Product> networkConfigurationUpdatesAvailableList(ArrayList<Product> products) {

        // The contains check drops duplicates by equals. For example, a product listed in both the
        // pool and the garden is counted once.
        ArrayList<Product> updatableProducts = new ArrayList<>();
        for (Product product : products) {
            if (product.networkConfigurationShouldBeUpdated() && !updatableProducts.contains(product)) {
                updatableProducts.add(product);
            }
        }
        return updatableProducts;
    }

    public boolean networkConfigurationUpdatesAreAvailable(ArrayList<Product> products) {

        ArrayList<Product> outdatedProducts = networkConfigurationUpdatesAvailableList(products);
        return (!outdatedProducts.isEmpty());
    }

    /**
     * Shows the single popup built in onCreate. Because the same instance is reused, the isShowing
     * check keeps repeated checks from stacking it.
     */
    private void showAvailableNetworkConfigurationUpdatesPopup() {

        // check if another networkConfigurationPopup is already displayed
        if (availableNetworkConfigurationUpdatesPopup.isShowing()) {
            return;
        }

        availableNetworkConfigurationUpdatesPopup.show();

        final Button okButton = availableNetworkConfigurationUpdatesPopup.getButton(Dialog.BUTTON_NEGATIVE);
        okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        final Button seeButton = availableNetworkConfigurationUpdatesPopup.getButton(Dialog.BUTTON_POSITIVE);
        seeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATA USAGE CONSENT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showDataUsageConsentPopup(Runnable successRunnable, Runnable errorRunnable) {

        // Shows the data-usage conditions in a WebView inside a dialog that cannot be cancelled,
        // so the user must either validate or disconnect.
        WebView wv = new WebView(mThisActivity);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(R.string.termsOfUse);
        alert.setView(wv);

        alert.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Builds {"user": {"id", "personalDataUsage": {"consentDate", "userAgent",
                // "conditionVersion"}}}. The user agent is the user_agent string resource, "/",
                // the version name, a space, then the system http.agent. "user" is put last, so
                // any exception while building leaves body empty.
                JSONObject body = new JSONObject();
                try {
                    JSONObject user = new JSONObject();
                    JSONObject personalDataUsage = new JSONObject();

                    personalDataUsage.put("consentDate", WFBLUtils.getTimeRepresentation());
                    // récupère le user agent sous la forme nomDeLAppli/version (avec le nom personalisé de l'appli) + (user agent par défaut)
                    String userAgent = System.getProperty("http.agent");
                    if (App.getInstance() != null) {
                        try {
                            String versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                            userAgent = App.getInstance().getString(R.string.user_agent) + "/" +  versionName + " " + userAgent;
                        } catch (PackageManager.NameNotFoundException e) {
                            // nop
                        }
                    }
                    personalDataUsage.put("userAgent", userAgent);
                    personalDataUsage.put("conditionVersion", DataManager.getInstance().getDataUsageCondition().optString("version", ""));

                    user.put("personalDataUsage", personalDataUsage);
                    user.put("id", App.getInstance().getUserJSON().getString("id"));
                    body.put("user", user);

                }
                catch (Exception e)
                {
                    // nop
                }
                showBusy(true);
                NetworkingUser.INSTANCE.updateUser(body, new Runnable() {
                    @Override
                    public void run() {
                        // Vérifie à nouveau le consentement
                        showBusy(false);
                        // Whether the update succeeds or fails, consent is checked again. If it is
                        // still needed, the popup comes back; otherwise the whole
                        // retrievePlatformData chain restarts rather than only the group step.
                        if ((App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent) && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage())) {
                            showDataUsageConsentPopup(successRunnable, errorRunnable);
                        }
                        else {
                            retrievePlatformData(successRunnable, errorRunnable);
                        }
                    }
                } , new Runnable() {
                    @Override
                    public void run() {
                        // Vérifie à nouveau le consentement
                        showBusy(false);
                        if ((App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent) && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage())) {
                            showDataUsageConsentPopup(successRunnable, errorRunnable);
                        }
                        else {
                            retrievePlatformData(successRunnable, errorRunnable);
                        }
                    }
                });
            }
        });

        // Disconnect logs out. Only when no main activity instance exists does this screen open
        // LoginActivity in a new cleared task and finish itself.
        alert.setNegativeButton(R.string.disconnect, (dialog, id) -> {
            NetworkingAuthentification.INSTANCE.logout();
            if (App.getMainActivityInstance() == null) {
                Intent newIntent = new Intent(mThisActivity, LoginActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });



        AlertDialog dialog = alert.show();

        // Content is loaded after show(); the condition text is wrapped in a padded div, and a
        // missing "text" gives an empty one.
        wv.loadData(String.format("<div style=\"padding:10px;\">%s</div>", DataManager.getInstance().getDataUsageCondition().optString("text","")),"text/html; charset=UTF-8", null);

        Button buttonPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPos.setTextColor(ContextCompat.getColor(this,R.color.primary));
        buttonPos = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonPos.setTextColor(ContextCompat.getColor(this,R.color.redcolor));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SHOW BUSY
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void showBusy(boolean show) {
        // Shows or hides App's shared progress indicator for this screen.
        if (show) {
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        }
        else {
            App.getInstance().getInfoManager().hide();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GROUP MANAGEMENT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {

        // On a list update, multi-group apps first adopt App's current pool. If there is still
        // none, a garden-based app takes its garden's first pool, or null, and the break exits the
        // whole switch, skipping the pool-based step. A pool-based app picks the first pool only
        // when the feature is off or exactly one pool exists; with three pools and the feature on,
        // it stays null. A kept pool that is no longer listed is cleared.
        switch (event.type) {
            case ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE:
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    connectedPool = App.getInstance().getCurrentConnectedPool();
                }
                if (connectedPool == null) {
                    if (App.getInstance().isConnectedGardenBased()) {
                        if ((connectedGarden != null)) {
                            if (!connectedGarden.getConnectedPools().isEmpty()) {
                                connectedPool = connectedGarden.getConnectedPools().get(0);
                                App.getInstance().setCurrentConnectedPool(connectedPool);
                            }
                            else {
                                connectedPool = null;
                                App.getInstance().setCurrentConnectedPool(null);
                            }
                            break;
                        }
                    }
                    if (App.getInstance().isConnectedPoolBased()) {
                        // Get default group
                        if (!DataManager.getInstance().getConnectedPoolsList().isEmpty()) {
                            if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || (DataManager.getInstance().getConnectedPoolsList().size() == 1)) {
                                connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
                                App.getInstance().setCurrentConnectedPool(connectedPool);

                                // When the chosen pool belongs to someone other than the logged-in
                                // user (by JSON id), that owner becomes the current user id;
                                // otherwise the current user id is cleared.
                                if (!connectedPool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                                    App.getInstance().setCurrentUserId(connectedPool.getOwnerIdentifier());
                                } else {
                                    App.getInstance().setCurrentUserId(null);
                                }
                            }
                        }
                    }
                }
                else {
                    if (!DataManager.getInstance().getConnectedPoolsList().contains(connectedPool)) {
                        connectedPool = null;
                        App.getInstance().setCurrentConnectedPool(null);
                    }
                }
                break;

            case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    connectedPool = App.getInstance().getCurrentConnectedPool();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The garden list logic mirrors the pool-based default above: take App's current garden under
     * multi-group, otherwise the first garden when the feature is off or exactly one exists, and
     * set the current user id from its owner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {

        switch (event.type) {
            case ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE:
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    connectedGarden = App.getInstance().getCurrentGarden();
                }
                if (connectedGarden == null) {
                    // Get default group
                    if (!DataManager.getInstance().getConnectedGardensList().isEmpty()) {
                        if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || (DataManager.getInstance().getConnectedGardensList().size() == 1)) {
                            connectedGarden = DataManager.getInstance().getConnectedGardensList().get(0);
                            App.getInstance().setCurrentGarden(connectedGarden);

                            if (!connectedGarden.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                                App.getInstance().setCurrentUserId(connectedGarden.getOwnerIdentifier());
                            } else {
                                App.getInstance().setCurrentUserId(null);
                            }
                        }
                    }
                }
                break;

            // Keeps the pool in step with the garden. A different first pool replaces it and sets
            // the current user id from that pool's owner. The check compares references, so the
            // same object leaves everything as it is. A garden with no pools, or no garden at all,
            // clears the pool.
            case ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE:
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    connectedGarden = App.getInstance().getCurrentGarden();
                }
                if (connectedGarden != null) {
                    if (!connectedGarden.getConnectedPools().isEmpty()) {
                        if (connectedGarden.getConnectedPools().get(0) != connectedPool) {
                            connectedPool = connectedGarden.getConnectedPools().get(0);
                            App.getInstance().setCurrentConnectedPool(connectedPool);

                            if (!connectedPool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                                App.getInstance().setCurrentUserId(connectedPool.getOwnerIdentifier());
                            } else {
                                App.getInstance().setCurrentUserId(null);
                            }
                        }
                    } else {
                        connectedPool = null;
                        App.getInstance().setCurrentConnectedPool(null);
                    }
                } else {
                    connectedPool = null;
                    App.getInstance().setCurrentConnectedPool(null);
                }
                break;

            default:
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NextpoolApp no longer available message
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void showNextpoolAppNoLongerAvailable() {

        // Marks the popup as shown in App before building it and hides any progress indicator.
        // Download opens a market: URI, and any failure, such as no app able to handle it, is
        // silently ignored.
        App.getInstance().nextpoolAppNoLongerAvailablePopupHasBeenShown = true;
        showBusy(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.warning);
        builder.setMessage(mThisActivity.getString(R.string.nextpoolAppNoLongerAvailable));

        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                try {
                    Uri uri = Uri.parse("market://details?id=fr.welmevio.connected_pool");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myIntent);
                } catch (Exception e) {
                    // nop
                }

            }
        });

        builder.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });


        AlertDialog alertDialog = builder.show();
        Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GERE L'ERREUR D'EXPIRATION DE JETON
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        // Only the screen in the foreground shows the session-expired or deprecated-version
        // popups, so several registered screens do not each open one.
        if (isResumed) {
            if (event.type.equals("session_expired")) {
                App.getInstance().showSessionExpiredPopup(mThisActivity);
            }
            else if (event.type.equals("deprecated_application_version")) {
                App.getInstance().showDeprecatedPopup(mThisActivity);
            }
        }
    }

}
