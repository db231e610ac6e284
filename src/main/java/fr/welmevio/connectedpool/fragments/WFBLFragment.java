/*
 * Serves as the abstract base for fragments that talk to a Bluetooth product. When the activity is
 * created it loads the fade animations, a main-looper handler for communication callbacks, and a
 * status-detect handler whose runnable only calls an overridable hook. onPause cancels pending
 * work on both handlers and closes any recovery dialog. Bluetooth events reach the fragment only
 * while it is resumed, and a connected report hides the continue/cancel dialog and shows progress.
 * A numeric key dialog gates product reading: a matching key is stored and starts an inventory for
 * relay products or a configuration read otherwise, while a wrong key reopens the dialog with an
 * error title.
 */
package fr.welmevio.connectedpool.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleIPXManager;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class WFBLFragment extends BaseFragment {

    public boolean isFirstStatus = true;
    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;
    /**
     * Set to true while a key prompt is pending or the last entry was wrong; askForKey reads it to
     * keep the error title on repeat prompts.
     */
    protected Boolean mbluetoothKeyError = false;
    protected Handler communicationHandler;
    protected Animation animFadein;
    protected Animation animFadeout;
    public boolean hasBeenRead = false;
    protected AlertDialog mRecupDialog;
    /**
     * String resource for the key dialog title, switched between the changed-key and the wrong-key
     * texts.
     */
    protected int mAlertDlgTitle;
    protected boolean mWarningTold;

    /**
     * Delay in milliseconds, so 30000 is 30 seconds.
     */
    static final int STATUS_DELAY = 30000;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecupDialog = null;
        animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);
        // Bound to the main looper, so posted callbacks run on the UI thread whichever thread
        // posts them.
        communicationHandler = new Handler(App.getInstance().getMainLooper());
        initRunnableStatusDetect();
    }

    protected void initRunnableStatusDetect() {
        // The no-argument Handler binds to the calling thread's looper, here the thread running
        // onActivityCreated; the runnable is only built here, and posting it is left to
        // subclasses.
        mStatusDetectHandler = new Handler();
        mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {
                fonctionRunnableStatusDetect();
            }
        };
    }

    /**
     * Empty hook run each time the status runnable fires; subclasses put their periodic status
     * check here.
     */
    protected void fonctionRunnableStatusDetect() {
    }

    @Override
    public void onPause() {
        // Clearing the pending status runnable, and every communication message through the null
        // token, stops callbacks from touching the fragment after it leaves the foreground.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        communicationHandler.removeCallbacksAndMessages(null);
        if (mRecupDialog != null) {
            mRecupDialog.dismiss();
            mRecupDialog = null;
        }
        super.onPause();
    }

    @Override
    public void bleTimeoutStop() {
        // On a connection timeout it hides progress, ends the link, plays the failure sound,
        // reports the lost connection and then refreshes the UI.
        showBusy(false);
        BleManager.getInstance().endConnection();
        SoundPlayer.getInstance().playSound(false);
        App.getInstance().getInfoManager().showMessage(mActivity, R.string.connectperdue);
        updateUI();
    }

    @Override
    protected void deviceDidUpdate(String macAdress) {
        super.deviceDidUpdate(macAdress);
        // Passes the fragment's own device field, not the MAC address, to the hook once the base
        // class has handled the update.
        handleDeviceUpdate(device);
    }

    protected void handleDeviceUpdate(Product productUpdated) {
    }

    protected void showBusy(boolean show) {
        if (show) {
            App.getInstance().getInfoManager().showProgress(mActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }
    }

    // Asks the user for the product's bluetooth key; asks again while the entered key is wrong
    public void askForKey(final int mKeyCode, final Product device) {
        // The changed-key title is used only on a first prompt; after a wrong entry the flag is
        // still true, so the wrong-key title set at the retry stays.
        if (!mbluetoothKeyError) mAlertDlgTitle = R.string.clefchangeetitre;
        mbluetoothKeyError = true;
        // Status polling is suspended while the user types, since the product cannot be read until
        // the key is accepted.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        showBusy(false);
        View v = mActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mActivity), false);
        final EditText mKeyEditText = (EditText) v.findViewById(R.id.editText);

        AlertDialog.Builder aDB = new AlertDialog.Builder(getContext());

        aDB.setTitle(getString(mAlertDlgTitle));
        aDB.setMessage(getString(R.string.clefsecuritesaisir));
        mKeyEditText.setHint(R.string.clefsecurite);
        mKeyEditText.setFocusable(true);
        mKeyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        aDB.setView(v);

        mKeyEditText.setFilters(new InputFilter[]{mKeyInputFilter});

        aDB.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Cancelling closes the whole activity, because the product stays unusable without
                // its key.
                mActivity.finish();
            }
        });

        aDB.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mKeyEditText.getWindowToken(), 0);
                final String mKey_Done = mKeyEditText.getText().toString();
                // The length check keeps parseInt away from empty text; for example, with a key of
                // 1234, typing "1234" or "01234" both parse to 1234 and pass.
                if ((mKey_Done.length() != 0) && (mKeyCode == Integer.parseInt(mKey_Done))) {
                    mbluetoothKeyError = false;
                    device.generalData.setBluetoothKey(mKeyCode);
                    showBusy(true);
                    // Relay products are read by inventory and all others by configuration, the
                    // same split that onProductIdentification uses.
                    if (device.isRelayProduct()) {
                        device.inventory();
                    } else {
                        device.readConfiguration();
                    }
                } else {
                    mAlertDlgTitle = R.string.cleferronee;
                    // Posting the retry defers the new dialog until the current click has finished
                    // and the old dialog has closed.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey(mKeyCode, device);
                        }
                    });
                }
            }
        });

        AlertDialog dialog = aDB.show();
        // A non-cancelable dialog cannot be dismissed with back or an outside tap, so the user has
        // to either validate or cancel.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent btEvent) {
        // Events that arrive while the fragment is paused are dropped, because its dialogs may
        // already be gone.
        if (!isResumed) return;
        switch (btEvent.type) {
            case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                showMsgBleTimeout2();
                break;
            case BleManager.BLE_MANAGER_CONNECTED:
                // The dialog is hidden only when the manager confirms the link and the dialog is
                // on screen; progress is then shown while the product is read.
                if (BleManager.getInstance().isConnected() && mContinueCancelAlertDialog.isShowing()) {
                    mContinueCancelAlertDialog.hide();
                    showBusy(true);
                }
                break;
            case BleIPXManager.BLE_IPX_MANAGER_CONNECTED:
                if (BleIPXManager.getInstance().isConnected() && mContinueCancelAlertDialog.isShowing()) {
                    mContinueCancelAlertDialog.hide();
                    showBusy(true);
                }
                break;
            case BleSweelerRobotManager.BLE_SWEELER_ROBOT_MANAGER_CONNECTED:
                if (BleSweelerRobotManager.getInstance().isConnected() && mContinueCancelAlertDialog.isShowing()) {
                    mContinueCancelAlertDialog.hide();
                    showBusy(true);
                }
                break;
        }
    }

    /**
     * Starts reading a product once it is identified, with no key prompt involved.
     */
    protected void onProductIdentification(Product device) {
        if (device.isRelayProduct()) {
            device.inventory();
        } else {
            device.readConfiguration();
        }
    }

    protected void checkDifferences() {
    }

    @Override
    public void updateUI() {
    }

    public void onClickTransmit(View v) {
    }
}
