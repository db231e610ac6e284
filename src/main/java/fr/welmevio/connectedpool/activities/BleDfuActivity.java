/*
 * Runs a Bluetooth LE firmware update for one product and shows its progress in a dialog that the
 * user cannot cancel. onCreate looks up the product from the "dfu" extra. startDfu then builds
 * either an IPXUpdater, for IPX products, or a BLDFU, and hands both mDfuHandler. The updaters
 * report steps as Messages, which mDfuHandler turns into dialog updates and a result code.
 * mEndDfuHandler carries the delayed end and a 120 s inactivity timeout, which each accepted
 * message cancels and re-arms. endDfu releases the updater and the BLE connection, returns
 * mResultCode to the caller and finishes; App.ongoingDFU stays true from onCreate until onDestroy.
 */
package fr.welmevio.connectedpool.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.CtesBLEWFV4;
import fr.welmevio.connectedpool.com.ble.IPXUpdater;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.NumberFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleDfuActivity extends BaseActivity {
    public static final int BLE_DFU_ACTIVITY= 4641;
    /**
     * Result returned when the update reports a failure or the updater could not be built; success
     * returns RESULT_OK, and every other ending, including the timeout, leaves RESULT_CANCELED.
     */
    public static final int RESULT_DFU_BLE_ERROR= RESULT_FIRST_USER;

    /**
     * Main-thread handler shared by the delayed end (mEndDfuRunnable) and the timeout
     * (mTimeoutRunnable); endDfu and onDestroy remove all its callbacks, so neither runs after the
     * activity ends.
     */
    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;

    private BLDFU mBlDfu;
    private IPXUpdater mIPXUpdater;
    private Product mProduct;

    private ProgressDialog mProgressDialog;

    private static final int GPS_REQ= 5555;
    /**
     * Latest progression, part index and part count from the updater, kept in fields so the UI
     * runnables can read them; an mProgress of 100 is the success condition checked at
     * FIN_INSTALLATION.
     */
    private int mProgress;
    private int mTotalParts;
    /**
     * Set to RESULT_CANCELED in startDfu; once it becomes RESULT_OK or RESULT_DFU_BLE_ERROR,
     * mDfuHandler ignores any further message.
     */
    private int mResultCode;
    private int mCurrentPart;

    /**
     * Optional firmware source read from the "custom" extra bundle and passed unchanged to
     * whichever updater is built.
     */
    private String customPath;
    private Uri customUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any early finish. onDestroy clears it on every path, and it dereferences
        // mEndDfuHandler, so that handler is created here first as well.
        App.getInstance().ongoingDFU= true;

        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable() {
            @Override
            public void run() {
                endDfu();
            }
        };
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        };

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle customBundle= getIntent().getExtras().getBundle("custom");
            if (customBundle != null) {
                this.customPath= customBundle.getString("path");
                this.customUri= customBundle.getParcelable("uri");
            }
            // The "dfu" extra is the device address; an unknown address, or missing extras, ends
            // the activity before any dialog or connection exists.
            this.mProduct = DataManager.getInstance().getDeviceWithAddress(getIntent().getExtras().getString("dfu"));
            if (this.mProduct == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        ensureBleIsAvailable();

        startDfu();
    }
    @Override
    protected void onDestroy() {
        mEndDfuHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
        }
        App.getInstance().ongoingDFU= false;
        super.onDestroy();
    }

    /**
     * The dialog starts indeterminate, with no number or percent text, and cannot be dismissed by
     * the user; the progression handlers switch the counts on later. updateProgressTitle
     * dereferences mProgressDialog, so this must run before it is used.
     */
    private void setWidgets() {
        mProgressDialog= new ProgressDialog(BleDfuActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressTitle(mProduct.generalData.getName());
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }


    private void updateProgressTitle(String title) {
        mProgressDialog.setTitle(title);
    }


    /**
     * Inserts the separator after every second character but never after the last one. Example:
     * "AABBCCDDEEFF" with ':' gives "AA:BB:CC:DD:EE:FF"; the loop stops one character short, and
     * the final 'F' is appended after it with no trailing separator. An empty input returns an
     * empty string.
     */
    private String macAdrWithSeparator(String macAdrWithNoSeparator, char separator) {
        String macAdrWithSeparator = "";
        if (macAdrWithNoSeparator.length() != 0) {
            for (int i = 0; i < macAdrWithNoSeparator.length() - 1; i++) {
                macAdrWithSeparator += macAdrWithNoSeparator.charAt(i);
                if ((i + 1) % 2 == 0) {
                    macAdrWithSeparator += separator;
                }
            }
            macAdrWithSeparator += macAdrWithNoSeparator.charAt(macAdrWithNoSeparator.length() - 1);
        }
        return macAdrWithSeparator;
    }

    /**
     * Finishes whichever updater exists, closes the BLE connection and drops pending timeout and
     * end callbacks before setting the result. A timeout queued alongside this end therefore
     * cannot fire afterwards.
     */
    private void endDfu() {
        if (getmBlDfu() != null) {
            getmBlDfu().finish();
            setmBlDfu(null);
        }
        if (mIPXUpdater != null) {
            getmIPXUpdater().finish();
            setmIPXUpdater(null);
        }
        BleManager.getInstance().endConnection();
        mEndDfuHandler.removeCallbacksAndMessages(null);
        setResult(mResultCode);
        finish();
    }

    private void startDfu() {
        setWidgets();
        try {
            // initialiser les variables
            mProgress = 0;
            // Any earlier updater is finished before a new one is built, so a restart does not
            // leave the previous one running.
            if (getmBlDfu() != null) {
                getmBlDfu().finish();
                setmBlDfu(null);
            }
            if (mIPXUpdater != null) {
                getmIPXUpdater().finish();
                setmIPXUpdater(null);
            }
            mResultCode = RESULT_CANCELED;

            // Ajoute les séparateurs à l'adresse MAC si besoin
            String macAdress;
            if (mProduct.manufacturerData.getBleAddress().contains(":")) {
                macAdress = mProduct.manufacturerData.getBleAddress();
            } else {
                macAdress = macAdrWithSeparator(mProduct.manufacturerData.getBleAddress(), ':');
            }
            // The normalized address is written back into the product, so the updater built below
            // sees the colon form.
            mProduct.manufacturerData.setBleAddress(macAdress);
            // IPX products also get a BluetoothIPXRequester set on them before the IPXUpdater is
            // created; every other product goes through BLDFU.
            if (mProduct.isIpxProduct()) {
                mProduct.setRequester(new BluetoothIPXRequester(mProduct));
                setmIPXUpdater(new IPXUpdater(BleDfuActivity.this, mProduct, mDfuHandler, customPath, customUri));
            }
            // Sinon, on lance le BLDFU avec l'handler pour la messagerie
            else {
                setmBlDfu(new BLDFU(App.getInstance(), BleDfuActivity.this, mProduct, mDfuHandler, customPath, customUri));
            }
        } catch (Exception e) {
            // If building an updater throws, the failure title shows and the end runs 2 s later;
            // endDfu then removes the timeout posted below.
            mResultCode = RESULT_DFU_BLE_ERROR;
            updateProgressTitle(getString(R.string.updateFailed));
            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
        }
        // Arms the 120 s inactivity timeout; mDfuHandler cancels it and posts it again for each
        // accepted message.
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
    }

    /**
     * Shows the failure title and ends 2 s later without changing mResultCode.
     */
    private void timeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressTitle(getString(R.string.updateFailed));
            }
        });
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
    }

    // Handler pour gerer la messagerie
    protected Handler mDfuHandler= new Handler() {
        // Messages are handled only while the activity is resumed and no final result (OK or
        // error) is set. Each accepted message cancels the pending timeout. A result value other
        // than 1 marks the update failed and schedules the end without re-arming the timeout.
        @Override
        public void handleMessage(Message message) {
            if (mThisActivity != null && isResumed && (mResultCode != RESULT_DFU_BLE_ERROR && mResultCode != RESULT_OK)) {
                int etape_resultat = message.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

                // Canceling the time out call back
                mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

                if(etape_resultat != 1) {
                    mResultCode = RESULT_DFU_BLE_ERROR;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressTitle(getString(R.string.updateFailed));
                        }
                    });
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                } else {
                    // Each case below only updates fields and the dialog; an unlisted 'what' value
                    // goes straight to re-arming the timeout.
                    switch (message.what) {
                        case CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION:
                            int progression = message.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                            int part = message.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2");
                            int parts = message.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3");
                            mProgress = progression;
                            mCurrentPart = part;
                            mTotalParts = parts;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress, mCurrentPart, mTotalParts);
                                }
                            });
                            break;
                        case CtesBLEWFV4.DFUNOTIFICATION_ADVERTISE:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuAdvI();
                                }
                            });
                            break;
                        case CtesBLEWFV4.DFUNOTIFICATION_DFU_START:
                            // doNotDisconnect is raised for the transfer and lowered again at
                            // DFUNOTIFICATION_DFU_FIN.
                            doNotDisconnect = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuStart();
                                }
                            });
                            break;
                        // Reaching 100 here is the precondition for DFUNOTIFICATION_FIN_INSTALLATION to report success.
                        case CtesBLEWFV4.DFUNOTIFICATION_DFU_FIN:
                            doNotDisconnect = false;
                            mProgress = 100;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress);
                                }
                            });
                            break;
                        // End of update. Success requires mProgress to have reached 100 through
                        // DFUNOTIFICATION_DFU_FIN. The end is scheduled 2 s later so the final message stays
                        // visible.
                        case CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION:
                            int etape_resultat2 = message.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");
                            // A result value of 2 here counts as failure even when mProgress is
                            // 100.
                            if(mProgress == 100 && etape_resultat2 != 2)
                                mResultCode = RESULT_OK;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuEnd();
                                }
                            });
                            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                            break;
                    }
                    // Every accepted message other than an error or a successful end re-arms the
                    // timeout, so it measures time since the last message.
                    if (mResultCode != RESULT_OK) {
                        // Demarrage du timeout : si la mise a jour n'avance pas au bout de 2 minutes, on arrete la connexion et on termine
                        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
                    }
                }
            }
        }
    };

    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getString(R.string.updating));
    }

    private void updateProgressOnDfuProgression(int progression) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgress(progression);
    }

    /**
     * With several parts, each part gets an equal share of 100, and the part's own percentage is
     * scaled into that share using integer division. Example: progression 50, part 2, parts 4
     * gives 50/4 + (1*100)/4 = 12 + 25 = 37, shown with "2/4". With one part or fewer, the raw
     * value is used.
     */
    private void updateProgressOnDfuProgression(int progression, int part, int parts) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        if (parts > 1) {
            progression = progression/parts + ((part-1)*100)/parts;
            mProgressDialog.setProgressNumberFormat(String.valueOf(part)+"/"+String.valueOf(parts));
        }
        mProgressDialog.setProgress(progression);
    }

    /**
     * Returns the dialog to the connecting state, an indeterminate bar with no counts, when the
     * device advertises again.
     */
    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Chooses the message from mResultCode, which the FIN_INSTALLATION case sets before posting
     * this.
     */
    private void updateProgressOnDfuEnd() {
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);
        if (mResultCode == RESULT_OK) {
            mProgressDialog.setMessage(getString(R.string.updateCompleted));
        } else {
            mProgressDialog.setMessage(getString(R.string.updateFailed));
        }
    }

    public void setmBlDfu(BLDFU mBlDfu) {
        this.mBlDfu = mBlDfu;
    }

    public BLDFU getmBlDfu() {
        return mBlDfu;
    }

    public void setmIPXUpdater(IPXUpdater mIPXUpdater) {
        this.mIPXUpdater = mIPXUpdater;
    }

    public IPXUpdater getmIPXUpdater() {
        return mIPXUpdater;
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // No action needed during the update
    }
}
