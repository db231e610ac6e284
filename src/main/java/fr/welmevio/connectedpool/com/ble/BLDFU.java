/*
 * Drives a Bluetooth LE firmware update of one Product through a chain of steps, using the Nordic
 * DFU library for the transfer itself. A Handler built on the constructing thread runs each step's
 * action: it scans, sends request frames or starts the DFU service. EventBus events and DFU
 * progress callbacks report the outcomes. This Thread's run loop takes Step or Stop events from a
 * blocking queue and picks the next step from mEtape. The current step, the last scan result and
 * the last frame list are plain fields shared by these threads. Progress and outcomes go to the
 * client Handler as Messages; the loop ends on a Stop event, and otherwise only when finish()
 * interrupts it.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.AvailableDeviceVersion;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BLDFU extends Thread {
    /**
     * onError relaunches the transfer only while the incremented error counter is at or below this
     * cap, so at 0 the first error already ends the run.
     */
    private static final int DFU_MAX_REPRISES = 0;

    private String TAG = "BLDFU";

    /**
     * Controller of the DFU transfer started last, or null; each new launch and finish() abort it
     * first, so this instance never leaves an old transfer beside a new one.
     */
    private DfuServiceController DFUController;

    private Product mProduct;
    /**
     * Frame list last sent through BleManager; BLE_MANAGER_CONNECTED rebuilds it for the
     * frame-based steps and sends it unchanged in any other step.
     */
    private ArrayList<byte[]> mQuestions;
    /**
     * Hand-off from the callback threads to run(): producers put Step when the current step has
     * finished, or Stop to end the loop, and run blocks on take. It is created at the top of run,
     * not in the constructor.
     */
    private BlockingQueue<BLDFU.Event> mWaitHandle;
    /**
     * Result code of the last scan outcome delivered to mBLDFUHandler: 3, 4 or 5 from
     * notifyDevice, or 14 from notifyScanTimeout. The fin* methods branch on it.
     */
    private int mResultatLastSsAction;
    private int mParametreLastSsAction;
    /**
     * DFU errors seen since the last launch; reset to 0 each time a DFU is about to start.
     */
    private int mCptLanceDFU;
    /**
     * Set while a scan started by runRunnableLanceCheckEtat should report; onBluetoothEvent
     * ignores scan events while it is false, and notifyDevice clears it so a later advertisement
     * is not taken twice.
     */
    private boolean isScanning;

    private String mCustomPath = null;
    /**
     * When not null, used as the firmware zip instead of the raw resource chosen from the product
     * type.
     */
    private Uri mCustomUri = null;

    private Context mContext;
    /**
     * Receives the DFUNOTIFICATION_* messages built by EnvoiNotificationClient.
     */
    private Handler mClientHandler;
    /**
     * Bound to the looper of the thread that built this object; every step action runs on it, and
     * finish() clears it to null.
     */
    private Handler mBLDFUHandler;

    /**
     * Possible values of mEtape; run and onBluetoothEvent switch on them, so each must stay
     * distinct.
     */
    private final int ETAPE_CHECK_ETAT = 1;
    private final int ETAPE_FIN_INSTALLATION = 2;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER = 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
    private final int ETAPE_DFU = 6;
    private final int ETAPE_VERIFIE_ADVERTISE = 7;
    private final int ETAPE_IDENTIFICATION = 8;
    private final int ETAPE_FIN_DFU = 9;

    private final int TEMPO_DFU = 10 * 1000;
    private Runnable mRunnableLanceDFU;
    private Runnable mRunnableLanceCheckEtat;
    private Runnable mRunnablePasseEnModeDFU;
    private Runnable mRunnableFinModeInstall;
    private Runnable mRunnableIdentification;
    private Runnable scanTimeoutRunnable;

    /**
     * Registered for the product's BLE address just before each DFU launch. It is unregistered by
     * finEtapeDFU after completion, or by onError once it stops retrying.
     */
    private final DfuProgressListener mDfuUpdateReceiver = new DfuProgressListener() {
        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Tells the client the transfer is starting; the product's BLE address fills the
            // serial-number slot of the message, as in every notification here.
            EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_DFU_START, 1, 0,mProduct.manufacturerData.getBleAddress());
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Uses the six-argument overload so the client also gets the part numbers: for
            // example, 42 percent into part 1 of 2 arrives as parametre 42, PARAMETRE2 1 and
            // PARAMETRE3 2.
            EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION, 1, percent,currentPart, partsTotal,mProduct.manufacturerData.getBleAddress());
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Closes any BleManager connection and reports the end of the transfer; the queued
            // Step then makes run call finEtapeDFU, because mEtape is still ETAPE_DFU.
            BleManager.getInstance().endConnection();
            EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_DFU_FIN, 1, 0,mProduct.manufacturerData.getBleAddress());
            try {
                mWaitHandle.put(Event.Step);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            try {
                mCptLanceDFU++;
                // With DFU_MAX_REPRISES at 0, the first error makes the counter 1, which is above
                // the cap. The else branch then runs: the loop is stopped, the listener is dropped
                // and resultat 13 is sent to the client.
                if (mCptLanceDFU <= DFU_MAX_REPRISES) mBLDFUHandler.post(mRunnableLanceDFU);
                else {
                    mWaitHandle.put(Event.Stop);
                    DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
                    EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_DFU_FIN, 13, 0,mProduct.manufacturerData.getBleAddress());
                }
            } catch (InterruptedException e) {

            }

        }

    };

    /**
     * Starts at the scan step; the constructor sets it again before posting the first action.
     */
    private int mEtape = ETAPE_CHECK_ETAT;

    /**
     * Step makes run handle the end of the step named by mEtape; Stop ends run's loop.
     */
    private enum Event{
        Step,
        Stop
    }

    /**
     * Must be called on a thread with a Looper, because the step Handler uses the no-argument
     * constructor. It starts the worker thread, then posts the first step. Products whose type
     * uses the new DFU go straight to the transfer; the others begin with a scan that finds the
     * device's current mode.
     */
    public BLDFU(App appli,Context context, Product product, Handler clientHandler, String customPath, Uri customUri){
        //Lance la mise en place de la DFU par l'application
        mCptLanceDFU=0;
        isScanning=false;
        mCustomPath =customPath;
        mCustomUri=customUri;
        mProduct =product;
        mQuestions =new ArrayList<>();
        mBLDFUHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // These keys must match the bundle that notifyDevice and notifyScanTimeout
                    // build with WFBLUtils.BundleNotification.
                    int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
                BluetoothDevice device = msg.getData().getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");

                // Only a what-53 message carrying the DFU scan action advances a step. Result and
                // parameter are stored before Step is queued, so the fin* method running on the
                // worker reads this outcome.
                if (msg.what == 53){
                    mResultatLastSsAction = resultat;
                    mParametreLastSsAction = parametre;
                    if (action == CtesWFBL.ACTION_BLE_DFUSCAN) {
                        // The scanned device is stored on the product's communication data before
                        // the step advances.
                        mProduct.communicationData.setBluetoothDevice(device);
                        mWaitHandle.put(Event.Step);
                    }
                }
            } catch (InterruptedException e){
            }
            }
        };
        mContext =context ;
        mClientHandler =clientHandler;
        mRunnableLanceDFU = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceDFU();
            }
        };
        mRunnableLanceCheckEtat= new Runnable() {
            @Override
            public void run() {
                runRunnableLanceCheckEtat();
            }
        };
        mRunnablePasseEnModeDFU= new Runnable() {
            @Override
            public void run() {
                runRunnableLancePassageEnModeDFU();
            }
        };
        mRunnableFinModeInstall= new Runnable() {
            @Override
            public void run() {
                runRunnableLanceFinModeInstall();
            }
        };
        mRunnableIdentification=new Runnable() {
            @Override
            public void run() {
                runRunnableIdentification();
            }
        };
        scanTimeoutRunnable =new Runnable() {
            @Override
            public void run() {
                notifyScanTimeout();
            }
        };
        //S'assure qu'aucune connexion en cours ne risque de perturber l'exécution
        BleManager.getInstance().endConnection();
        // Registered before the first step is posted, so no BluetoothEvent about this product
        // arrives before the subscription.
        EventBus.getDefault().register(this);
        try{
            // The worker starts before any runnable is posted; its run method creates the
            // mWaitHandle queue that the later callbacks put into.
            this.start();
            //Etat initial
            if (mProduct.typeIsNewDFU()){
                // New-DFU types skip the scan and mode changes: the listener is registered and the
                // transfer is launched at once.
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU=0;
                mEtape=ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            }
            else{
                mEtape=ETAPE_CHECK_ETAT;
                mBLDFUHandler.post(mRunnableLanceCheckEtat);
            }
        }
        catch(Exception e){
        }

    }

    /**
     * Order matters: pending runnables are dropped before the handler reference is cleared, and
     * any running DFU is aborted before its service is stopped. Nothing further is posted after
     * this call, and the worker, which may still be waiting on its queue, is interrupted so its
     * loop ends.
     */
    public void finish() {
        interrupt();
        if (mBLDFUHandler!=null) {
            mBLDFUHandler.removeCallbacksAndMessages(null);
            mBLDFUHandler=null;
        }
        if (DFUController!=null) {
            DFUController.abort();
            DFUController=null;
        }
        //S'assure qu'aucune connexion en cours ne risque de perturber l'exécution
        BleManager.getInstance().endConnection();
        // Stops the foreground DFU service that runRunnableLanceDFU started.
        App.getInstance().stopService(new Intent(mContext, DfuService.class));
        // After this, no BluetoothEvent reaches onBluetoothEvent, which could otherwise call
        // notifyDevice on the handler that is now null.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void run() {
        try {
            // Filled from the main thread and from DFU callbacks, and drained only here on the
            // worker.
            mWaitHandle = new LinkedBlockingQueue<>();
            boolean b=true;
            while (b) {
                // Blocks until a callback finishes a step; interrupt() from finish() makes take
                // throw, and the outer catch ends the thread.
                switch (mWaitHandle.take()) {
                    case Step:
                        // mEtape names the step that just finished; each fin* method sets the next
                        // step and posts its action, or puts Stop.
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;
                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;
                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;
                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;
                            case ETAPE_FIN_DFU:
                                // Only a product whose serial number is non-empty and already
                                // known to DataManager gets its software version set to the one
                                // getFirmwareVersion reports for its type. That product is then
                                // saved and passed to NetworkingModule.updateIJCModuleStatus.
                                if (!mProduct.manufacturerData.getSN().isEmpty()){
                                    if (DataManager.getInstance().getDevice(mProduct.manufacturerData.getSN()) != null) {
                                        mProduct.manufacturerData.setVSoft(getFirmwareVersion(mProduct.manufacturerData.getType()));
                                        DataManager.getInstance().saveProduct(mProduct);
                                        NetworkingModule.INSTANCE.updateIJCModuleStatus(mProduct, null, null);
                                    }
                                }
                                // No Stop is queued after success, so the loop keeps waiting until
                                // finish() interrupts it.
                                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 1, 0, mProduct.manufacturerData.getBleAddress());
                                break;
                            default:
                                // An unexpected step value is reported with resultat 13, and the
                                // loop keeps running.
                                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 13, 0,mProduct.manufacturerData.getBleAddress());
                                break;
                        }
                        break;
                    case Stop:
                        b = false;
                }
            }
        } catch(Exception e){
        }
    }

    /**
     * Runs on the worker when the first scan ends, and the result code picks the path. 3 (DFU
     * mode) starts the transfer directly. 4 (mode I) first ends installation. 5 (any other mode)
     * switches to the bootloader. Anything else, such as 14 from a scan timeout, stops the loop
     * with resultat 13.
     */
    private void finEtapeCheckEtat() {
        isScanning=false;
        try {
            if (mResultatLastSsAction == 3) {
                // mEtape is still ETAPE_CHECK_ETAT here, so parametre carries 1.
                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 1, mEtape,mProduct.manufacturerData.getBleAddress());
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU=0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            } else if (mResultatLastSsAction == 4)  {
                mEtape = ETAPE_FIN_INSTALLATION;
                mBLDFUHandler.post(mRunnableFinModeInstall);
            } else if (mResultatLastSsAction == 5) {
                mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
                mBLDFUHandler.post(mRunnablePasseEnModeDFU);
            }
            else {
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 13, 0,mProduct.manufacturerData.getBleAddress());
            }
        } catch(Exception e){
        }
    }

    /**
     * Runs after the bootloader frames succeeded and onBluetoothEvent closed the connection; the
     * second scan then waits for the device to advertise in DFU mode.
     */
    private void finEtapePassageModeBootloader() {
        try{
            //Informe le client du passage en mode DFU puis relance la vérification de l'état
            EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_PASSE_EN_DFU, 1, 0,mProduct.manufacturerData.getBleAddress());
            mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        } catch(Exception e){
        }
    }

    /**
     * Moves to the bootloader step and posts its action, the same transition
     * finEtapeModeInstallation makes.
     */
    private void finEtapeLecture() {
        try{
            mEtape=ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        } catch(Exception e){
        }
    }

    /**
     * Outcome of the second scan, during which only DFU-mode advertisements were accepted.
     */
    private void finEtapeVerifieAdvertiseDFU(){
        try{
            if (mResultatLastSsAction == 3) {
                //Le passage en DFU est bien passé, on peut lancer le DFU
                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_ADVERTISE_EN_DFU, 1, 0,mProduct.manufacturerData.getBleAddress());
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU=0;
                mEtape=ETAPE_DFU;
                // mCptLanceDFU is reset first, so onError counts errors for this launch only; the
                // transfer is posted with a 2000 ms delay.
                mBLDFUHandler.postDelayed(mRunnableLanceDFU, 2000);
            } else {
                //Le passage en DFU n'a pas fonctionné, on le notifie à l'utilisateur
                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_ADVERTISE_EN_DFU, mResultatLastSsAction, mParametreLastSsAction,mProduct.manufacturerData.getBleAddress());
                mWaitHandle.put(Event.Stop);
            }
        } catch(Exception e){
        }
    }

    /**
     * Runs once onDfuCompleted has queued Step. It queues another Step itself, so run handles
     * ETAPE_FIN_DFU straight away without waiting for a device event.
     */
    private void finEtapeDFU(){
        try {
            DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
            mEtape=ETAPE_FIN_DFU;
            mWaitHandle.put(Event.Step);
        } catch(Exception e){
        }
    }

    /**
     * Reports the advertisement and moves to identification, whose frames
     * runRunnableIdentification sends.
     */
    private void finEtapeVerificationAdvertise() {
        try {
            //On permet à la notification de DFU de passer à l'utilisateur puis on lance la connexion à l'appareil
            EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_ADVERTISE, 1, 0, mProduct.manufacturerData.getBleAddress());
            mEtape = ETAPE_IDENTIFICATION;
            mBLDFUHandler.post(mRunnableIdentification);
        } catch(Exception e){
        }
    }

    /**
     * Accepts only mode results 4 or 5 after identification; 3, or a timeout code such as 14, ends
     * the run.
     */
    private void finEtapeVerificationAdvertiseRetour() {
        try {
            if ((mResultatLastSsAction == 4) || (mResultatLastSsAction == 5))  {
                //L'appareil est en Install ou en communication, le DFU a fonctionné, on le lui notifie
                mEtape = ETAPE_FIN_DFU;
                mWaitHandle.put(Event.Step);
            } else {
                //Le passage en DFU n'a pas fonctionné, on le notifie à l'utilisateur
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 13, 0,mProduct.manufacturerData.getBleAddress());
            }
        } catch(Exception e){
        }
    }

    /**
     * After the install-end and time frames succeed, the product goes to the bootloader step, the
     * same path a mode-5 device takes.
     */
    private void finEtapeModeInstallation(){
        try {
            mEtape=ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        } catch(Exception e){
        }
    }

    /**
     * Builds a filter for the DFU library's progress and error broadcasts.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        return intentFilter;
    }

    /**
     * Any previous transfer is aborted and the service stopped before a new one starts, so a
     * relaunch from onError does not run beside the old one. The zip comes from mCustomUri when it
     * is set, otherwise from the raw resource for the product type. The initiator asks for a
     * packet receipt notification every 10 packets, turns resume off and disables the library's
     * own notification while the service runs in the foreground.
     */
    private void runRunnableLanceDFU(){
        if (DFUController!=null){
            DFUController.abort();
            DFUController=null;
        }
        App.getInstance().stopService(new Intent(mContext, DfuService.class));
        DfuServiceInitiator.createDfuNotificationChannel(App.getInstance());
        final DfuServiceInitiator starter = new DfuServiceInitiator(mProduct.manufacturerData.getBleAddress())
                .setDeviceName(mProduct.generalData.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .disableResume()
                .setDisableNotification(true)
                .setForeground(true);
        if (mCustomUri!=null) {
            starter.setZip(mCustomUri, null);
        }
        else {
            starter.setZip(getFirmwareFilePath(mProduct.manufacturerData.getType()), null);
        }

        // The controller is kept so that finish() or the next launch can abort this transfer.
        DFUController = starter.start(mContext, DfuService.class);
    }

    /**
     * Maps a product type to the raw resource name of its firmware; getFirmwareVersion matches the
     * same name against the device version list. Variants that share firmware return the same
     * name, and unknown types return an empty string.
     */
    private static String resourceNameFor(int productType) {
        switch (productType){

            case CtesWFBL.MTYPE_BLNR:
                return "blnr";

            case CtesWFBL.MTYPE_BLIP:
                return "blip";

            case CtesWFBL.MTYPE_BLIS:
                return "blis";

            case CtesWFBL.MTYPE_BLOL:
                return "blol";

            case CtesWFBL.MTYPE_BLAG:
                return "blag";

            case CtesWFBL.MTYPE_LRIP_EU:
                return "lrip";

            case CtesWFBL.MTYPE_LRFL_EU:
                return "lrfl";

            case CtesWFBL.MTYPE_LRFL_US:
                return "lrfl_us";

            case CtesWFBL.MTYPE_LRMS_EU:
                return "lrms";

            case CtesWFBL.MTYPE_LRMS_US:
                return "lrms_us";

            case CtesWFBL.MTYPE_JORO:
                return "joro";

            case CtesWFBL.MTYPE_LRIP_FL_EU:
                return "lripfl";

            case CtesWFBL.MTYPE_LRIP_FL_US:
                return "lripfl_us";

            case CtesWFBL.MTYPE_LRIS_EU:
                return "lris";

            case CtesWFBL.MTYPE_LRIS_US:
                return "lris_us";

            case CtesWFBL.MTYPE_LRAG_EU:
                return "lrag";

            case CtesWFBL.MTYPE_LRAG_US:
                return "lrag_us";

            case CtesWFBL.MTYPE_LROL_EU:
                return "lrol";

            case 148:
                return "lrmas";

            case CtesWFBL.MTYPE_LRMPC_EU:
                return "lrmpc";

            case CtesWFBL.MTYPE_LRPC_EU:
                return "lrpc";

            case CtesWFBL.MTYPE_LRPG_EU:
                return "lrpg";

            case CtesWFBL.MTYPE_LRPR_EU:
                return "lrpr";

            case CtesWFBL.MTYPE_LRPC_VS_EU:
                return "lrpcvs";

            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                return "lrpcvsv2";

            case CtesWFBL.MTYPE_LRPB_LT_EU:
                return "lrpblt";

            case CtesWFBL.MTYPE_LRPG2_EU:
                return "lrpgv2";

            case CtesWFBL.MTYPE_LRPS_WAN:
                return "lrpswan";

            case CtesWFBL.MTYPE_LRNIV_EU:
                return "lrniv";

            case CtesWFBL.MTYPE_LRNIV_DIN:
                return "lrniv24";

            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
                return "lrlight";

            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                return "lrpoolextender";

            case CtesWFBL.MTYPE_LRMS_RS485_EU:
                return "lrmsrs485";

            case CtesWFBL.MTYPE_LRMS_RS485_US:
                return "lrmsrs485_us";

            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                return "lrmsrs485din";

            case CtesWFBL.MTYPE_LRPH:
                return "lrph";

            case CtesWFBL.MTYPE_BLPC:
                return "blpt";

            default:
                return "";

        }
    }

    /**
     * Looks up the version list by the type's resource name and returns the available update
     * version of the first matching entry that has one. Entries without a version are skipped, and
     * when none matches the result is "??.??.??".
     */
    public static String getFirmwareVersion(int productType) {
        for (AvailableDeviceVersion v:DataManager.getDevicesVersion()){
            if (v.getName().equals(resourceNameFor(productType))){
                if (v.getAvailableUpdateVersion()!=null) {
                    return v.getAvailableUpdateVersion().toString();
                }
            }
        }
        return "??.??.??";
    }

    public static Uri getFirmwareFilePath(int productType) {
        return Uri.parse("android.resource://" + App.getInstance().getPackageName() +
            "/raw/" + resourceNameFor(productType));
    }

    /**
     * Restarts the BLE scan from an empty nearby-device list and arms a 40 s timeout. The timeout
     * is posted before isScanning is set and the scan starts, and notifyDevice removes it when a
     * matching device is reported.
     */
    private void runRunnableLanceCheckEtat(){
        BLE_Scanner.getInstance().stopBLEScanDevices();
        DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
        mBLDFUHandler.postDelayed(scanTimeoutRunnable, 40000); // scan for 40 seconds
        isScanning = true;
        BLE_Scanner.getInstance().startBLEScanDevices();
    }

    /**
     * When already connected, the bootloader frames go out now; otherwise it connects, and the
     * BLE_MANAGER_CONNECTED event builds and sends the same frames for the current step.
     */
    private void runRunnableLancePassageEnModeDFU(){
        if (BleManager.getInstance()!=null && BleManager.getInstance().isConnected()){
            mQuestions = mProduct.getFrameManager().bootloaderV5();
            BleManager.getInstance().execRequests(mQuestions);
        }
        else {
            BleManager.getInstance().connect(mProduct);
        }
    }

    /**
     * The install-end frames, built with the product's Bluetooth key, are followed by the
     * time-setting frames in one request list.
     */
    private void runRunnableLanceFinModeInstall() {
        if (BleManager.getInstance()!=null && BleManager.getInstance().isConnected()){
            mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
            mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
            BleManager.getInstance().execRequests(mQuestions);
        }
        else {
            BleManager.getInstance().connect(mProduct);
        }
    }

    /**
     * Same connect-or-send pattern, for the identification frames.
     */
    private void runRunnableIdentification(){
        if (BleManager.getInstance()!=null  && BleManager.getInstance().isConnected()){
            mQuestions = mProduct.getFrameManager().identificationV6();
            BleManager.getInstance().execRequests(mQuestions);
        }
        else {
            BleManager.getInstance().connect(mProduct);
        }
    }

    /**
     * Messages are addressed to mClientHandler with the notification type as what. Any exception
     * is swallowed, so a failed send only leaves the client without that notification.
     */
    private void EnvoiNotificationClient(int type, int resultat, int parametre, String numeroSerie){
        // Renvoi au ClientHandler un message avec un type et deux int en paramètre et une string
        try{
            Message msg = Message.obtain(mClientHandler);
            Bundle data = new Bundle(4);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            data.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie);
            msg.what = type;
            msg.setData(data);
            msg.sendToTarget();
        }
        catch(Exception e){
        }
    }

    /**
     * The only caller is the DFU progress callback; it writes the same keys plus PARAMETRE2 and
     * PARAMETRE3.
     */
    private void EnvoiNotificationClient(int type, int resultat, int parametre, int parametre2, int parametre3, String numeroSerie){
        // Renvoi au ClientHandler un message avec un type et quatre int en paramètre et une string
        try{
            Message msg = Message.obtain(mClientHandler);
            Bundle data = new Bundle(4);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2", parametre2);
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3", parametre3);
            data.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie);
            msg.what = type;
            msg.setData(data);
            msg.sendToTarget();
        }
        catch(Exception e){
        }
    }

    /**
     * Delivered on the main thread and limited to events about this product. Scan results advance
     * a step only while isScanning is set; connection and request outcomes drive the frame-based
     * steps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        if (event.product != null && event.product.equals(mProduct)) {
            switch (event.type) {
                case BluetoothEvent.BLUETOOTH_SCAN:
                    if (isScanning) {
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                notifyDevice();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                // In the scan after the bootloader step, only a DFU-mode
                                // advertisement counts; other modes are ignored until one appears
                                // or the timeout fires.
                                if (mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                    notifyDevice();
                                }
                                break;
                        }
                    }
                    break;
                case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
                    // A connection or request timeout ends the run whatever the step, and is
                    // reported as resultat 13 with the VERIFIE_ETAT type.
                    try {
                        mWaitHandle.put(Event.Stop);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 13, 0,mProduct.manufacturerData.getBleAddress());
                    break;
                case BleManager.BLE_MANAGER_CONNECTED:
                    // Rebuilds the frame list for the step that asked for the connection; in any
                    // other step, the previous mQuestions is sent unchanged.
                    switch (mEtape) {
                        case ETAPE_IDENTIFICATION: {
                            mQuestions = mProduct.getFrameManager().identificationV6();
                            break;
                        }
                        case ETAPE_PASSAGE_MODEBOOTLOADER: {
                            mQuestions = mProduct.getFrameManager().bootloaderV5();
                            break;
                        }
                        case ETAPE_FIN_INSTALLATION: {
                            mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
                            mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
                            break;
                        }
                    }
                    BleManager.getInstance().execRequests(mQuestions);
                    break;
                case BleManager.BLE_MANAGER_SUCCESS:
                    Bundle hm = event.body;
                    // The response counts as a success only when it has no "erreurs" list; then
                    // the step's own handling runs and a Step is queued.
                    if (hm.getStringArrayList("erreurs") == null) {
                        switch (mEtape) {
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                // Closes the link once the bootloader command succeeds, before the
                                // worker starts the second scan.
                                BleManager.getInstance().endConnection();
                                break;
                            case ETAPE_IDENTIFICATION:
                                // Copies each identification field that is present onto the
                                // product. -1 is the default for a missing bluetoothkey, so that
                                // value is never stored as a key.
                                Bundle bundle = hm.getBundle("informations");
                                if (bundle != null) {
                                    if (bundle.getString("nom") != null) {
                                        mProduct.generalData.setName(bundle.getString("nom"));
                                    }
                                    if (bundle.getString("adressemac") != null) {
                                        mProduct.manufacturerData.setBleAddress(bundle.getString("adressemac"));
                                    }
                                    if (bundle.getString("software") != null) {
                                        mProduct.manufacturerData.setVSoft(bundle.getString("software"));
                                    }
                                    if (bundle.getString("hardware") != null) {
                                        mProduct.manufacturerData.setIHard(bundle.getString("hardware"));
                                    }
                                    if (bundle.getString("ssid") != null) {
                                        mProduct.generalData.setSsidInstall(bundle.getString("ssid"));
                                    }
                                    if (bundle.getString("uuid") != null) {
                                        mProduct.manufacturerData.setIDWeb(bundle.getString("uuid"));
                                    }
                                    int bluetoothKey = bundle.getInt("bluetoothkey", -1);
                                    if (bluetoothKey != -1) {
                                        mProduct.generalData.setBluetoothKey(bluetoothKey);
                                    }
                                }
                                break;
                            case ETAPE_FIN_DFU:
                                BleManager.getInstance().endConnection();
                                break;
                        }
                        try {
                            mWaitHandle.put(Event.Step);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            mWaitHandle.put(Event.Stop);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EnvoiNotificationClient(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 13, 0,mProduct.manufacturerData.getBleAddress());
                    }
                    break;
            }
        }
    }

    public void notifyDevice() {
        try{
            mBLDFUHandler.removeCallbacksAndMessages(null);
            isScanning=false;
            int action = mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU ?
                    3 :
                    (mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.I ?
                            4 :
                            5);
            Message msg = Message.obtain(mBLDFUHandler);
            Bundle data = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN, true, action, 0, mProduct.communicationData.getBluetoothDevice());
            msg.what = 53;
            msg.setData(data);
            msg.sendToTarget();
        }
        catch(Exception e){
        }
    }

    /**
     * Sends the same message shape with result 14. finEtapeCheckEtat treats that code as a
     * failure, and finEtapeVerifieAdvertiseDFU forwards it to the client.
     */
    public void notifyScanTimeout() {
        try{
            mBLDFUHandler.removeCallbacksAndMessages(null);
            Message msg = Message.obtain(mBLDFUHandler);
            Bundle data = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN, true, 14, 0, mProduct.communicationData.getBluetoothDevice());
            msg.what = 53;
            msg.setData(data);
            msg.sendToTarget();
        }
        catch(Exception e){
        }
    }
}
