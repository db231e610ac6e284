/*
 * Base for the app's screens that work with a connected garden, connected pool and product, and
 * with the Bluetooth or Wi-Fi link to it. onActivityCreated resolves these objects from saved
 * state or the host intent. Both start overrides write their identifiers back into each outgoing
 * intent, so the next screen can resolve them the same way. While the fragment is started it
 * listens on EventBus and keeps the current pool and garden in step with App and DataManager. It
 * also gathers the permission, location and Bluetooth checks done before scanning, the
 * firmware-update popups and file-picker flow, and the input filters that cap text by UTF-8 byte
 * length.
 */
package fr.welmevio.connectedpool.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.BleDfuActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

    /**
     * Set true in onResume and false at the start of onPause, so it is true only between those two
     * callbacks.
     */
    public boolean isResumed = false;
    /**
     * Cleared in every onPause; nothing in this class sets it true.
     */
    public boolean statusHasBeenDone = false;
    /**
     * Set true before this fragment sends the user to a permission prompt, DFU screen or file
     * loader, so code that handles the return can tell it came back from one of those flows.
     */
    protected boolean skipOnResume = false;
    /**
     * When true, onPause keeps the current Bluetooth connection instead of calling
     * BleManager.endConnection().
     */
    public boolean doNotDisconnect = false;

    /**
     * Host activity cast once in onActivityCreated; most methods below use it, so they must not
     * run before that callback.
     */
    public BaseActivity mActivity;

    public ConnectedPool connectedPool;
    protected ConnectedGarden connectedGarden;
    protected Product device;

    /**
     * Created empty in onActivityCreated so onPause can always dismiss it; showMsgBleTimeout2
     * replaces it with the dialog it shows.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    /**
     * Maximum UTF-8 byte length enforced by mNameInputFilter. It starts at 0, which makes that
     * filter reject any insertion, so set it before attaching the filter.
     */
    public int mMaxLenghtInputFilter;

    /**
     * Request code used by openFile and matched in onActivityResult to handle the picked file.
     */
    private static final int SELECT_FILE_REQ = 1;

    /**
     * Resolves the garden, pool and device, using saved state after recreation and the host intent
     * on first creation. The same string keys are written by onSaveInstanceState and by
     * startActivity/startActivityForResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (BaseActivity)getActivity();

        if (savedInstanceState != null) {
            String connectedGardenUID = savedInstanceState.getString("connectedGarden");
            if (connectedGardenUID != null) {
                connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenUID);
            }
            String connectedPoolUID = savedInstanceState.getString("connectedPool");
            if (connectedPoolUID != null) {
                connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolUID);
            }
            // A serial number takes precedence; the BLE address is only looked up when no serial
            // number was stored.
            String deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            } else {
                String deviceBleAddress = savedInstanceState.getString("deviceBleAddress");
                if (deviceBleAddress != null) {
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                }
            }
        } else {
            if (mActivity.getIntent() != null) {
                String connectedGardenUID = mActivity.getIntent().getStringExtra("connectedGarden");
                if (connectedGardenUID != null) {
                    connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenUID);
                }
                String connectedPoolUID = mActivity.getIntent().getStringExtra("connectedPool");
                if (connectedPoolUID != null) {
                    connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolUID);
                }
                String deviceSerialNumber = mActivity.getIntent().getStringExtra("deviceSerialNumber");
                if (deviceSerialNumber != null) {
                    device = DataManager.getInstance().getDevice(deviceSerialNumber);
                } else {
                    String deviceBleAddress = mActivity.getIntent().getStringExtra("deviceBleAddress");
                    if (deviceBleAddress != null) {
                        device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                    }
                }
            }
        }
        // After these two checks connectedGarden and connectedPool always equal the host
        // activity's fields, null included; only device keeps the value looked up above.
        if (connectedGarden == null || connectedGarden != mActivity.connectedGarden) {
            connectedGarden = mActivity.connectedGarden;
        }
        if (connectedPool == null || connectedPool != mActivity.connectedPool) {
            connectedPool = mActivity.connectedPool;
        }
        // Empty placeholder so onPause's dismiss() has a non-null dialog even if no alert was ever
        // shown.
        mContinueCancelAlertDialog = new AlertDialog.Builder(mActivity).create();
    }

    /**
     * Writes the same keys onActivityCreated reads back. The device is stored by serial number if
     * it has one, otherwise by BLE address, and is not stored when both are empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
            } else if (!device.manufacturerData.getBleAddress().isEmpty()) {
                outState.putString("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
    }

    /**
     * Runs on the main thread. Only messages of type "updateModule" reach deviceDidUpdate; other
     * types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event) {
        if (event.type.equals("updateModule")) {
            deviceDidUpdate(event.message);
        }
    }

    /**
     * Hook for subclasses, called with the push message text; does nothing by default.
     */
    protected void deviceDidUpdate(String message) {
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Order matters: state flags are cleared, the info banner is hidden and the BLE link is closed
     * before super.onPause(). The dialog is dismissed so it does not outlive the screen.
     */
    @Override
    public void onPause() {
        isResumed = false;

        // Si on quitte cette activit, alors pas dtat dcouverte / transport / etc. en cours d'achvemment imminent
        statusHasBeenDone = false;

        // si quitte l'interface pendant un message 'xxx a ajout le module Y' => annulation
        App.getInstance().getInfoManager().hide();

        if (!doNotDisconnect) {
            BleManager.getInstance().endConnection();
        }

        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    /**
     * Returns the number of bytes the string takes in UTF-8; the input filters compare this, not
     * the character count, with their limits. For example "é" counts as 2 and "a" as 1.
     */
    protected int utf8Length(String s) {
        byte[] byteArray = {0};
        try {
            byteArray = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e){
            byteArray[0] = 0;
        }
        return byteArray.length;
    }

    /**
     * Removes &, < and > from the inserted text, then drops its last character repeatedly until
     * the whole resulting field fits mMaxLenghtInputFilter UTF-8 bytes.
     */
    public InputFilter mNameInputFilter = new InputFilter() {
            public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
                String werewolf = cs.toString().substring(start, end);
                werewolf = werewolf.replace("&", "");
                werewolf = werewolf.replace("<", "");
                werewolf = werewolf.replace(">", "");

                String oldSpanned = spanned.toString();
                // Rebuilds the text the field would hold after the edit: the part before dstart,
                // the new text, and the part from dend on.
                String tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());

                int error = utf8Length(tempString);
                // Worked case: limit 5, field "abcd", typing "é" gives "abcdé" at 6 bytes. "é" is
                // removed and "" is returned, so the keystroke is refused. The loop stops once the
                // inserted part is empty, even if the existing text alone is over the limit.
                while(error > mMaxLenghtInputFilter) {
                    if(!werewolf.isEmpty()) {
                        werewolf = werewolf.substring(0, werewolf.length() - 1);
                    } else break;

                    tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());
                    error = utf8Length(tempString);
                }

                // Per the InputFilter contract, null keeps the original insertion with its spans,
                // while a returned string replaces it.
                return werewolf.equals(cs.toString().substring(start, end)) ? null : werewolf;
            }
        };

    /**
     * Same trimming as mNameInputFilter but with a fixed 63-byte limit and no characters removed.
     */
    protected InputFilter mPwdInputFilter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Part représentant le texte actuellement rentré dans le EditText
                String werewolf = source.toString().substring(start, end);

                // Construction de la chaine de caractère représentant la chaine qui vas etre en entrée
                // SI le texte est entré par l'utilisateur
                String oldSpanned = dest.toString();
                String tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());

                //Test l'encodage UTF-8 basique du nouveau texte
                int error = utf8Length(tempString);
                // Stops at 63 bytes: a field of 62 ASCII characters accepts one more ASCII
                // character, but not a two-byte one.
                while(error > 63) {
                    if(!werewolf.isEmpty()) {
                        // Retire le dernier charactère si il y a erreur
                        werewolf = werewolf.substring(0, werewolf.length() - 1);
                    } else break;

                    tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());
                    error = utf8Length(tempString);
                }

                // return null si la chaine n'a pas été modifiée
                return werewolf.equals(source.toString().substring(start, end)) ? null : werewolf;

        }

    };

    /**
     * Removes each character of charBlacklist from the insertion, then trims it until the whole
     * field fits in 32 UTF-8 bytes.
     */
    protected InputFilter mSsidInputFilter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Filtrage des charactères et signes speciaux non accèpter par la norme
                String werewolf = source.toString().substring(start, end);
                // In Java source this literal holds the ten characters \ / : * ? " < > | and &.
                String charBlacklist = "\\/:*?\"<>|&";
                int charBacklistLength = charBlacklist.length();
                for(int i = 0; i < charBacklistLength; i++) {
                    String blackedChar = String.valueOf(charBlacklist.charAt(i));
                    werewolf = werewolf.replace(blackedChar, "");
                }

                // Part représentant le texte actuellement rentré dans le EditText
                String oldSpanned = dest.toString();
                String tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());

                //Test l'encodage UTF-8 basique du nouveau texte
                int error = utf8Length(tempString);
                // Example: a field of 31 ASCII characters plus a pasted "ab" gives 33 bytes, so
                // "b" is dropped and "a" is returned.
                while(error > 32) {
                    if(!werewolf.isEmpty()) {
                        // Retire le dernier charactère si il y a erreur
                        werewolf = werewolf.substring(0, werewolf.length() - 1);
                    } else break;

                    tempString = oldSpanned.substring(0, dstart) + werewolf + oldSpanned.substring(dend, oldSpanned.length());
                    error = utf8Length(tempString);
                }

                // return null si la chaine n'a pas été modifiée
                return werewolf.equals(source.toString().substring(start, end)) ? null : werewolf;
        }
    };

    // Limite la saisie à 7 caractères
    protected InputFilter mKeyInputFilter = new InputFilter() {

            // Unlike the filters above, this counts characters, not bytes.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String sourceString = source.toString();
                String oldSpanned = dest.toString();
                String tempString = oldSpanned.substring(0, dstart) + sourceString.substring(start, end) + oldSpanned.substring(dend, oldSpanned.length());
                if (tempString.length() > 7) {
                    // Keeps as much of the insertion as fits. With field "12345" and "abc" typed
                    // at the end, the total is 8, so end - 1 gives "ab". Math.max keeps the end
                    // index from falling below start when the field is already over 7, in which
                    // case "" is returned.
                    return sourceString.substring(start, Math.max(start, end - (tempString.length() - 7)));
                }
                return null;
        }
    };

    /**
     * Enables or disables the view and dims it: background alpha 96 when disabled, 255 when
     * enabled. Text colour is dimmed only when the runtime class name is exactly one of the listed
     * button classes; other subclasses keep their text colour.
     */
    public void enableView(View v, boolean enabled) {
        v.setEnabled(enabled);
        Drawable background = v.getBackground();
        if (background != null) {
            background.setAlpha(enabled ? 255 : 96);
        }
        String viewClass = v.getClass().getName();
        if (viewClass.equals("android.widget.Button") || viewClass.equals("android.widget.RadioButton") || viewClass.equals("android.support.v7.widget.AppCompatButton") || viewClass.equals("android.support.v7.widget.AppCompatRadioButton")
                || viewClass.equals("androidx.appcompat.widget.AppCompatButton") || viewClass.equals("androidx.appcompat.widget.AppCompatRadioButton")) {
            // The cast holds for every listed class, since the radio buttons also extend Button.
            Button b = (Button) v;
            b.setTextColor(b.getTextColors().withAlpha(enabled ? 255 : 96));
        }
    }

    // --------------------------------------------
    // Actions globales et Alertes / Erreurs globales
    // --------------------------------------------

    protected void showMsgBleTimeout2() {
        // Hides any info banner first so it does not stay on screen behind this alert.
        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.connexionimpossible).setMessage(R.string.horsdeportee);
        // Add the buttons
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        // Not cancelable, so the only way out is the button, which always calls bleTimeoutStop.
        builder.setCancelable(false);
        // Create the AlertDialog
        mContinueCancelAlertDialog = builder.show();
        // The colour is applied after show() because AlertDialog buttons do not exist until the
        // dialog is shown.
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Hook run when the user acknowledges the Bluetooth timeout alert; does nothing by default.
     */
    public void bleTimeoutStop() {
    }

    /**
     * Entry point for subclasses; it currently checks only the Bluetooth update path.
     */
    protected boolean isUpdateAvailable(Product device) {
        return isBleUpdateAvailable(device);
    }

    /**
     * Returns true only for a non-demo product that uses Bluetooth directly (no parent Bluetooth
     * device) and for which both VersionManager checks pass. In all other cases it returns false.
     */
    private boolean isBleUpdateAvailable(Product device) {
        if (device.isDemo()) {
            return false;
        }
        boolean hasUpdate = false;
        if (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null) {
            if (VersionManager.mustAskForUpdate(mActivity, device, App.getInstance().getPackageName())) {
                if (VersionManager.isBleUpdateAvailable(mActivity, device, App.getInstance().getPackageName())) {
                    hasUpdate = true;
                }
            }
        }
        return hasUpdate;
    }

    /**
     * Shows a non-cancelable alert titled with the product name. Its message is the two strings
     * joined as "title. \n text", and its only button starts the DFU screen for the product.
     */
    public void showControllerUpdateRequiredPopup(final Product device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(device.generalData.getName());
        String message = String.format("%s. \n %s", getString(R.string.updateRequiredTitle), getString(R.string.updateRequiredText));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Launching through a posted Runnable lets the dismiss finish before the new
                // activity starts.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(device);
                    }
                });
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        TextView message_DialogBox = (TextView) dialog.findViewById(android.R.id.message);
        if (message_DialogBox != null) {
            message_DialogBox.setGravity(Gravity.CENTER);
        }
        // Only a positive button is configured, so the negative button is null-checked before
        // styling.
        Button btnUpdate = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(btnUpdate != null){
            btnUpdate.setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Informational alert showing the product name and its current software version string in
     * parentheses; the OK button only closes it.
     */
    public void showControllerAlreadyUpToDatePopup(final Product device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(device.generalData.getName());
        builder.setMessage(getString(R.string.controllerAlreadyUpToDateDescription) + " ("+device.manufacturerData.getVSoftString()+")");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Opens BleDfuActivity for the device's BLE address, passed under "dfu" when non-null. The
     * call goes through this class's startActivityForResult, so garden, pool and device extras are
     * also attached. The result comes back under BleDfuActivity.BLE_DFU_ACTIVITY.
     */
    public void launchBleDfuActivity(Product device, boolean ignoreSameHardwareVersion) {
        String bleAddress = device.manufacturerData.getBleAddress();

        Intent bleDfuIntent = new Intent(mActivity, BleDfuActivity.class);
        if (bleAddress != null) {
            bleDfuIntent.putExtra("dfu", bleAddress);
        }
        startActivityForResult(bleDfuIntent, BleDfuActivity.BLE_DFU_ACTIVITY);

        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Same launch with ignoreSameHardwareVersion set to false.
     */
    public void launchBleDfuActivity(Product device) {
        launchBleDfuActivity(device, false);
    }

    // --------------------------------------------
    // Fonctions "Contrôleur Immergé"
    // --------------------------------------------

    // call the system file picker to select a dfu file
    public void openFile(String mimeType) {

        // Standard content picker for the given MIME type; CATEGORY_OPENABLE limits results to
        // items that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Vendor-specific pick action. It is used only if some installed activity resolves it,
        // checked just below.
        Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungIntent.putExtra("CONTENT_TYPE", mimeType);
        samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When the vendor action resolves, the chooser opens on it and lists the standard picker
        // as an extra initial intent, so both choices are offered.
        if (mActivity.getPackageManager().resolveActivity(samsungIntent, 0) != null) {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(samsungIntent, "Open file");
            chooserIntent.putExtra
                    (
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[]{intent}
                    );
        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        // The picked file comes back to onActivityResult under SELECT_FILE_REQ. If no activity can
        // handle the chooser, a toast is shown instead.
        try {
            startActivityForResult(chooserIntent, SELECT_FILE_REQ);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity.getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both Bluetooth-scan request codes record whether the first requested permission was refused
     * and then run ensureBleIsAvailable again to move to its next step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CtesWFBL.LOCATION_PERMISSIONS_REQUEST:
            case CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST:
                App app = App.getInstance();
                // A value of 0 is PERMISSION_GRANTED. An empty result array, for example when the
                // request was interrupted, also counts as refused. Once this flag is true,
                // ensureBleIsAvailable stops requesting the permission again without a rationale,
                // so a refusal cannot cause a request loop.
                app.noPermissionForBluetoothScan = (grantResults.length > 0) ? grantResults[0] != 0 : true;// rempli par la réponse.
                skipOnResume = true;
                ensureBleIsAvailable();
                break;

            // On grant, goes straight to the file picker with any MIME type. On refusal, shows a
            // toast and calls onResume() directly to refresh the screen.
            case CtesWFBL.EXTERNAL_STORAGE_PERMISSIONS_REQUEST: // not for BLE, for file
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFile("*/*");
                } else {
                    Toast.makeText(mActivity, "Vous n'avez pas autorisé les permissions", Toast.LENGTH_LONG).show();
                    onResume();
                }
                break;
        }
    }

    /**
     * Handles the Bluetooth-enable prompt, the file picked via openFile and the return from
     * location settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recorded before the RESULT_OK check, so a refused Bluetooth prompt also counts as asked
        // and ensureBleIsAvailable will not prompt again.
        if (requestCode == BaseActivity.BL_REQ) {
            App.getInstance().mJustAskedBTActivation = true;
        }
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case SELECT_FILE_REQ:
                Uri uri = data.getData();
                String path = uri.getPath();
                // A "file" URI already holds a usable path, so BleDfuActivity is started at once.
                // It only starts when the host activity has a dfuDeviceAddress.
                if (uri.getScheme().equals("file")) {
                    Intent bleDfuIntent = new Intent(mActivity, BleDfuActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putParcelable("uri", uri);
                    bleDfuIntent.putExtra("custom", bundle);
                    if(mActivity.dfuDeviceAddress != null) {
                        bleDfuIntent.putExtra("dfu", mActivity.dfuDeviceAddress);
                        startActivityForResult(bleDfuIntent, BleDfuActivity.BLE_DFU_ACTIVITY);
                        skipOnResume = true;
                    }
                } else if (uri.getScheme().equals("content")) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", uri);

                    skipOnResume = true;
                    // restartLoader with id 1 discards any earlier loader of that id, so every
                    // picked file is queried afresh.
                    mActivity.getLoaderManager().restartLoader(1, bundle, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                            Uri uri = bundle.getParcelable("uri");
                            return new CursorLoader(mActivity, uri, null, null, null, null);
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                            // Only the first row is read, and a null or empty cursor leaves the
                            // screen unchanged.
                            if (cursor != null && cursor.moveToNext()) {
                                final String path;
                                int index = cursor.getColumnIndex("path");
                                if (index != -1) {
                                    String temp = cursor.getString(index);
                                    path = temp != null ? temp : "";
                                } else {
                                    path = "";
                                }

                                // Uses the "path" column when present and non-empty, otherwise the
                                // URI's own path.
                                final String finalPath = !path.isEmpty() ? path : uri.getPath();

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty path in the end closes the host activity; a
                                        // non-empty one starts DFU only when dfuDeviceAddress is
                                        // set.
                                        if (!finalPath.isEmpty()) {
                                            Intent bleDfuIntent = new Intent(mActivity, BleDfuActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("path", finalPath);
                                            bundle.putParcelable("uri", uri);
                                            bleDfuIntent.putExtra("custom", bundle);
                                            if (mActivity.dfuDeviceAddress != null) {
                                                bleDfuIntent.putExtra("dfu", mActivity.dfuDeviceAddress);
                                                startActivityForResult(bleDfuIntent, BleDfuActivity.BLE_DFU_ACTIVITY);
                                            }
                                        } else {
                                            mActivity.finish();
                                        }
                                    }
                                });
                            }
                        }
                        @Override
                        public void onLoaderReset(Loader<Cursor> cursorLoader) { }
                    });
                }
                break;
            // After returning from the location settings, if GPS is now on and Bluetooth LE is not
            // yet started, the user is asked to turn Bluetooth on.
            case BaseActivity.GPS_REQ:
                if (App.getInstance().locationManager != null && App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                }
                break;
        }
    }

    /**
     * Adds the current garden and pool identifiers and the device identity to every intent started
     * for a result, matching the keys read in onActivityCreated.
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
            // The device is added to DataManager's list so the next screen can find it again by
            // serial number or BLE address.
            DataManager.getInstance().addProductToDevicesList(device);
            // A serial number the caller already set is not overwritten; in that case the BLE
            // address may be added instead.
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Same extras as startActivityForResult, for activities started without a result.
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
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }

        super.startActivity(intent);
    }

    // ON vas verifier si on arrive a scanner
    public void ensureBleIsAvailable() {
        // Handles only the first missing requirement per call. Before Android 12 (S) that means
        // fine location, then the GPS provider, then Bluetooth. From S on it means BLUETOOTH_SCAN,
        // then BLUETOOTH_CONNECT, then Bluetooth. onRequestPermissionsResult calls this method
        // again to move to the next step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the explanation dialog is
                // shown first and the request is made only after the user taps OK.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.locationPermissionInfo)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    // Skipped once the user has refused, to avoid asking again without an
                    // explanation.
                    if (!App.getInstance().noPermissionForBluetoothScan) {
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
                    }
                }
            } else if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Guarded by a flag that is set before the dialog is shown and never cleared here,
                // so this GPS prompt appears at most once while the flag stays true.
                if (!App.getInstance().mJustAskedGPSActivation) {
                    App.getInstance().mJustAskedGPSActivation = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                    builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intentEnableLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Launched from the activity, not the fragment, so the result is
                            // delivered to the activity's onActivityResult under GPS_REQ.
                            mActivity.startActivityForResult(intentEnableLocation, BaseActivity.GPS_REQ);

                        }
                    });
                    AlertDialog dialog = builder.show();
                    dialog.setCancelable(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
                }
            } else if (!App.getInstance().isBluetoothLEStarted()) {
                if (!App.getInstance().mJustAskedBTActivation) {
                    askBTActivation();
                }
            }
        } else {
            // Both Bluetooth permissions use the same request code and are asked one at a time:
            // SCAN first, then CONNECT on the next call once SCAN is granted.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (!App.getInstance().noPermissionForBluetoothScan) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST);
                }
            } else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (!App.getInstance().noPermissionForBluetoothScan) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT},  CtesWFBL.BLUETOOTH_SCAN_PERMISSIONS_REQUEST);
                }
            } else if (!App.getInstance().isBluetoothLEStarted()) {
                if (!App.getInstance().mJustAskedBTActivation) {
                    askBTActivation();
                }
            }
        }
    }

    /**
     * From Android 13 on, requests NEARBY_WIFI_DEVICES if it is not yet granted; on earlier
     * versions this method does nothing.
     */
    public void ensureWiFiScanIsAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, CtesWFBL.WIFI_SCAN_PERMISSIONS_REQUEST);
            }
        }
    }


    /**
     * Sets the flag before launching so other paths through ensureBleIsAvailable do not open a
     * second enable prompt. The answer arrives in onActivityResult under BL_REQ.
     */
    public void askBTActivation() {
        App.getInstance().mJustAskedBTActivation = true;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BaseActivity.BL_REQ);
    }

    /**
     * Refresh hook for subclasses; empty by default.
     */
    public void updateUI() {
    }

    /**
     * Runs on the main thread and keeps connectedPool and App's current pool in step when pools
     * change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        switch (event.type) {
            case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    this.connectedPool = App.getInstance().getCurrentConnectedPool();
                }
                break;
            // When no pool is current, one is chosen by mode. A garden-based app takes the
            // garden's first pool, or null if it has none. A pool-based app takes the first listed
            // pool only when the multi-device feature is off or exactly one pool exists; with the
            // feature on and two pools, none is chosen. A pool no longer in DataManager's list is
            // cleared.
            case ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE: {
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    this.connectedPool = App.getInstance().getCurrentConnectedPool();
                }
                if (this.connectedPool == null) {
                    if (App.getInstance().isConnectedGardenBased() && this.connectedGarden != null) {
                        if (!this.connectedGarden.getConnectedPools().isEmpty()) {
                            this.connectedPool = this.connectedGarden.getConnectedPools().get(0);
                            App.getInstance().setCurrentConnectedPool(this.connectedPool);
                        } else {
                            this.connectedPool = null;
                            App.getInstance().setCurrentConnectedPool(this.connectedPool);
                        }
                    } else if (App.getInstance().isConnectedPoolBased()) {
                        if (!DataManager.getInstance().getConnectedPoolsList().isEmpty() && (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || DataManager.getInstance().getConnectedPoolsList().size() == 1)) {
                            this.connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
                            App.getInstance().setCurrentConnectedPool(this.connectedPool);
                        }
                    }
                } else if (!DataManager.getInstance().getConnectedPoolsList().contains(this.connectedPool)) {
                    this.connectedPool = null;
                    App.getInstance().setCurrentConnectedPool(this.connectedPool);
                }
                break;
            }
        }
    }

    /**
     * Runs on the main thread and keeps the garden, its first pool and the current user id in step
     * when gardens change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        switch (event.type) {
            case ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE: {

                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    this.connectedGarden = App.getInstance().getCurrentGarden();
                }
                if (this.connectedGarden != null) {
                    if (!this.connectedGarden.getConnectedPools().isEmpty()) {
                        // The current user id becomes the pool owner's id when it differs from the
                        // logged-in user's "id", and null when the user owns the pool. This only
                        // runs when the first pool changed.
                        if (this.connectedGarden.getConnectedPools().get(0) != this.connectedPool) {
                            this.connectedPool = this.connectedGarden.getConnectedPools().get(0);

                            App.getInstance().setCurrentConnectedPool(this.connectedPool);
                            if (!this.connectedPool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                                App.getInstance().setCurrentUserId(this.connectedPool.getOwnerIdentifier());
                            } else {
                                App.getInstance().setCurrentUserId(null);
                            }
                        }
                    } else {
                        this.connectedPool = null;
                        App.getInstance().setCurrentConnectedPool(this.connectedPool);
                    }
                } else {
                    this.connectedPool = null;
                    App.getInstance().setCurrentConnectedPool(this.connectedPool);
                }
                break;
            }
            case ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE: {
                if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                    this.connectedGarden = App.getInstance().getCurrentGarden();
                }
                if (this.connectedGarden == null) {
                    // Picks the first garden only when the multi-device feature is off or exactly
                    // one garden exists, then sets the current user id by ownership as above.
                    if (!DataManager.getInstance().getConnectedGardensList().isEmpty() && (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || DataManager.getInstance().getConnectedGardensList().size() == 1)) {
                        this.connectedGarden = DataManager.getInstance().getConnectedGardensList().get(0);
                        App.getInstance().setCurrentGarden(this.connectedGarden);
                        if (!this.connectedGarden.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                            App.getInstance().setCurrentUserId(this.connectedGarden.getOwnerIdentifier());
                        } else {
                            App.getInstance().setCurrentUserId(null);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Default position of this fragment within its host activity; subclasses may override it.
     */
    public int getPositionInActivity() {
        return 0;
    }

    /**
     * Background resource for the host; null means none is provided.
     */
    public Integer getBackground() {
        return null;
    }

    /**
     * Title text each concrete fragment must supply.
     */
    public abstract String getTitle();


}
