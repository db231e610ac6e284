/*
 * Drives a firmware update of one product over BLE as a step machine: mStep holds the current
 * stage, and each stage's runnable sends frames from the product's ipxFrameManager through
 * BleIPXManager. Results come back as BluetoothEvents on the EventBus, and a success event runs
 * the matching end function, which advances mStep and puts Step in mWaitHandle. The worker thread
 * in run() takes those signals and posts the next stage's runnable onto mIPXUpdaterHandler, so the
 * stages run on that handler's thread while the queue only orders them. Stop ends the worker, and
 * every outcome reaches the caller as a Message sent to the client handler.
 */
package fr.welmevio.connectedpool.com.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.CommunicationData
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import no.nordicsemi.android.dfu.DfuServiceController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Building an instance starts the thread and the update at once; only finish() clears the handler,
 * ends the BLE connection and unregisters from the EventBus.
 */
class IPXUpdater(usrContext: Context?, productToUse: Product?, clientHandler: Handler?, path: String? = null, uri: Uri? = null) : Thread(), UpdateProgressionListener {

    /**
     * Signals the worker takes from mWaitHandle: Step runs the stage held in mStep, and Stop ends
     * the loop.
     */
    private enum class Event {
        Step,
        Stop
    }

    /**
     * Values mStep takes, in the order the stages run; mStep starts at 1, the CHECK_STATE stage.
     */
    private val CHECK_STATE: Int = 1
    private val START_BOOTLOADER: Int = 2
    private val WRITE_FIRMWARE: Int = 3
    private val END_FIRMWARE_UPDATE: Int = 4
    private val END_BOOTLOADER: Int = 5

    /**
     * Added to 30000 in runRunnableCheckState, giving a scan timeout of 31000 ms.
     */
    private val DFU_TIME: Int = 1000

    /**
     * Only finish() reads it, aborting the controller if one is set.
     */
    private var DFUController: DfuServiceController? = null
    /**
     * Raw bytes of the firmware image, rebuilt on each setupFileToUpdate call; it stays null if
     * the file never opens.
     */
    private var dataFile: ArrayList<Byte>? = null
    /**
     * Frame count of the current upload and the base for the progression percentage;
     * firmwareFramesSent is derived from it and the remaining count.
     */
    private var firmwareFramesLength: Int = 0
    private var firmwareFramesSent: Int = 0
    /**
     * Result and parameter of the last message the handler accepted; endCheckState branches on the
     * result.
     */
    private var mParametreLastSsAction: Int = 0
    private var mResultatLastSsAction: Int = 0
    /**
     * Created with the updater, before the worker thread starts, so a put made before run() is
     * kept for the worker.
     */
    private var mWaitHandle: BlockingQueue<Event>? = LinkedBlockingQueue()


    /**
     * finish() sets it to null, after which every ?.post on it does nothing.
     */
    private var mIPXUpdaterHandler: Handler? = null
    private var mStep = 1
    /**
     * True only from the start of the check scan until notifyDevice or endCheckState runs; scan
     * events are ignored while it is false.
     */
    private var isScanning = false
    private var mCustomPath: String? = null
    private var mCustomUri: Uri? = null

    private var mProduct: Product? = null
    private var mContext: Context? = null
    private var mClientHandler: Handler? = null

    // Scanner
    private var scanTimeoutRunnable: Runnable? = null

    ///////////////////////////////////////////////////////////////////////////
    // RUNNABLES
    ///////////////////////////////////////////////////////////////////////////

    private var mRunnableCheckState: Runnable? = null
    private fun runRunnableCheckState() {
        //Scan custom de l'IPX le temps du DFU
        BLE_Scanner.getInstance().stopBLEScanDevices()
        DataManager.getInstance().nearbyBluetoothDevicesList.clear()
        // notifyDevice cancels this timeout by clearing all handler callbacks; if it fires
        // instead, notifyScanTimeout feeds result 14 to endCheckState, which stops the update.
        if (scanTimeoutRunnable != null && mIPXUpdaterHandler != null) {
            mIPXUpdaterHandler!!.postDelayed(scanTimeoutRunnable!!, DFU_TIME + 30000L)
        }
        isScanning = true
        BLE_Scanner.getInstance().startBLEScanDevices()
    }

    private var mRunnableStartBootloader: Runnable? = null
    /**
     * Each stage runnable goes through launchRequest: while the link is down it only connects, and
     * the BLE_IPX_MANAGER_CONNECTED event then posts the runnable again for the current mStep.
     */
    private fun runRunnableStartBootloader() {
        //LAUNCH BT
        launchRequest {
            //ONLY BOOTLOAD
            mProduct?.let {
                val requests = it.ipxFrameManager?.bootloader()
                BleIPXManager.getInstance().execRequests(requests)
            }
        }
    }
    private var mRunnableStartStream: Runnable? = null
    private fun runRunnableStartStream() {
        launchRequest {
            mProduct?.let {
                val requests = it.ipxFrameManager?.startStream()
                BleIPXManager.getInstance().execRequests(requests)
            }
        }
    }
    private var mRunnableEndStream: Runnable? = null
    private fun runRunnableEndStream() {
        launchRequest {
            mProduct?.let {
                val requests = it.ipxFrameManager?.endStream()
                BleIPXManager.getInstance().execRequests(requests)
            }
        }
    }

    private var mRunnableWriteFirmware: Runnable? = null
    /**
     * Builds every frame of the image at once and hands them all to BleIPXManager with this object
     * as listener, so onProgressionReceived reports the progress.
     */
    private fun runRunnableWriteFirmware() {

        launchRequest {
            var requests = ArrayList<ByteArray>()
            dataFile?.let {
                val datas = mProduct?.ipxFrameManager?.writeFirmware(it)
                datas?.let {
                    requests.addAll(it)
                }
            }
            // Reset here so the percentages restart at 0 for this upload.
            firmwareFramesLength = requests.size
            firmwareFramesSent = 0
            //PROGRESSION
            mProduct?.let { notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION, 1, (100*0.0/firmwareFramesLength).toInt(), null, null, it.manufacturerData.bleAddress) }

            BleIPXManager.getInstance().execRequests(requests, this)
        }
    }

    override fun onProgressionReceived(remainingFramesToSend: Int) {
        // Converts the remaining count into frames sent: with 200 frames and 50 remaining, 150 are
        // sent and 100*150.0/200 reports 75%.
        this.firmwareFramesSent = firmwareFramesLength - remainingFramesToSend
        val progression = firmwareFramesSent
        mProduct?.let { notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION, 1, (100*progression.toDouble()/firmwareFramesLength).toInt(), null, null, it.manufacturerData.bleAddress) }
    }

    private var mRunnableEndFirmwareUpdate: Runnable? = null
    /**
     * Sends the end-of-upload request. The runnable built in init always passes the fixed CRC32
     * from the companion.
     */
    private fun runRunnableEndFirmwareUpdate(crc32: ByteArray) {
        launchRequest {
            mProduct?.let {
                val requests = it.ipxFrameManager?.endFirmwareUpload(crc32)
                BleIPXManager.getInstance().execRequests(requests)
            }
        }
    }
    private fun runRunnableIdentification() {
        launchRequest {
            mProduct?.let {
                val requests = it.ipxFrameManager?.identification()
                BleIPXManager.getInstance().execRequests(requests)
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // DECLARATION / INIT
    ///////////////////////////////////////////////////////////////////////////

    init {
        // Handler() takes the Looper of the constructing thread, so the updater must be built on a
        // thread that has one; every runnable posted here, including those the worker posts, runs
        // on that thread.
        mIPXUpdaterHandler = object : Handler() {
            override fun handleMessage(msg: Message) {

                try {
                    // A missing key reads as 0, so a message without these keys fails the checks
                    // below and is ignored.
                    val urlAction: Int = msg.data.getInt("fr.welmevio.wfblbases.cteswfbl.urlaction")
                    val resultat: Int = msg.data.getInt("fr.welmevio.wfblbases.cteswfbl.resultat")
                    val parametre: Int = msg.data.getInt("fr.welmevio.wfblbases.cteswfbl.parametre")
                    val bluetoothDevice: BluetoothDevice? =
                        msg.data.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice")

                    // Only a what of 53 with a url action of 51 is acted on; notifyDevice and
                    // notifyScanTimeout send what 53 here, and the scan result they carry becomes
                    // mResultatLastSsAction for endCheckState.
                    if (msg.what == 53) {
                        mResultatLastSsAction = resultat
                        mParametreLastSsAction = parametre

                        if (urlAction == 51) {
                            // The device from the scan replaces the product's stored one before
                            // the worker runs the CHECK_STATE stage.
                            mProduct?.communicationData?.bluetoothDevice = bluetoothDevice
                            mWaitHandle?.put(Event.Step)
                            return
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }
        }

        mCustomPath = path
        mCustomUri = uri

        mProduct = productToUse
        mContext = usrContext
        mClientHandler = clientHandler

        // Each stage is wrapped once in a Runnable so the same instance can be posted and later
        // removed through mIPXUpdaterHandler.
        mRunnableCheckState = Runnable { runRunnableCheckState() }
        mRunnableStartBootloader = Runnable { runRunnableStartBootloader() }
        mRunnableStartStream = Runnable { runRunnableStartStream() }
        mRunnableEndStream = Runnable { runRunnableEndStream() }
        mRunnableWriteFirmware = Runnable { runRunnableWriteFirmware() }
        mRunnableEndFirmwareUpdate = Runnable { runRunnableEndFirmwareUpdate(CRC32) }
        scanTimeoutRunnable = Runnable { notifyScanTimeout() }

        //Deconnexion BleManager
        BleIPXManager.getInstance().endConnection()
        // Registration comes before the bootloader request is posted, so the events that request
        // causes reach onBluetoothEvent.
        EventBus.getDefault().register(this)
        // The worker starts before the file is read and blocks on mWaitHandle until a Step or Stop
        // arrives.
        start()

        // If the image stays null or empty, the else branch stops the worker and sends
        // VERIFIE_ETAT with result 13 instead.
        setupFileToUpdate()
        //LANCEMENT IPXUPDATER
        if (dataFile?.isEmpty() == false) {
            // Skips the CHECK_STATE scan and posts the bootloader stage after a 2000 ms delay.
            mStep = START_BOOTLOADER
            mRunnableStartBootloader?.let {
                mIPXUpdaterHandler?.postDelayed(it, 2000)
            }

        } else {
            mWaitHandle?.put(Event.Stop)
            val product = mProduct
            // A product is required here; with none, the !! throws out of the constructor.
            val numSerie = product!!.manufacturerData.bleAddress
            notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 13, 0, null, null, numSerie)
        }
    }

    /**
     * The handler is cleared first so no pending stage runnable runs afterwards. Then the worker
     * gets Stop, any DFU controller is aborted, the link is closed, DfuService is stopped and the
     * EventBus registration is dropped.
     */
    fun finish() {
        mIPXUpdaterHandler?.removeCallbacksAndMessages(null)
        mIPXUpdaterHandler = null
        mWaitHandle?.put(Event.Stop)

        DFUController?.abort()
        DFUController = null

        BleIPXManager.getInstance().endConnection()
        App.getInstance().stopService(Intent(mContext, DfuService::class.java))
        EventBus.getDefault().unregister(this)
    }

    ///////////////////////////////////////////////////////////////////////////
    // THREAD
    ///////////////////////////////////////////////////////////////////////////

    override fun run() {
        // Any exception, including an interrupt during take(), ends the loop without a report.
        try {
            var isRunning = true
            mWaitHandle = mWaitHandle ?: LinkedBlockingQueue()
            while (isRunning) {
                // take() blocks until a signal arrives, and each Step acts on mStep as it is at
                // that moment, which is why every end function sets mStep before putting Step.
                when (mWaitHandle?.take()) {
                    Event.Step -> {
                        // STEP 1 CHECK_STATE
                        if (mStep == CHECK_STATE) {
                            // CHECK_STATE is handled directly on the worker thread instead of
                            // being posted.
                            endCheckState()

                        } else if (mStep == START_BOOTLOADER) {
                            mRunnableStartBootloader?.let {
                                mIPXUpdaterHandler?.post(it)
                            }

                        } else if (mStep == WRITE_FIRMWARE) {
                            mRunnableWriteFirmware?.let {
                                // The 10000 ms delay passes before the firmware frames are built
                                // and sent.
                                mIPXUpdaterHandler?.postDelayed(it, 10000)
                            }



                        } else if (mStep == END_FIRMWARE_UPDATE) {
                            mRunnableEndFirmwareUpdate?.let {
                                mIPXUpdaterHandler?.post(it)
                            }



                        } else if (mStep == END_BOOTLOADER) {
                            Log.d("END_BOOTLOADER", "END_BOOTLOADER -> update version saved.")
                            mProduct?.let {
                                // The product is saved only when it has a serial number and
                                // DataManager already knows it; the client notification below is
                                // sent either way.
                                if (it.manufacturerData.sn.isNotEmpty()) {
                                    if (DataManager.getInstance().getDevice(it.manufacturerData.sn) != null) {
                                        // getVersion throws when no version entry matches the
                                        // product code, and the outer catch then ends this thread.
                                        it.manufacturerData.vSoft = getVersion(it)
                                        // Unlike the CONNECTED branch of onBluetoothEvent, this
                                        // branch also sets the communication mode to N.
                                        it.communicationData.communicationMode = CommunicationData.CommunicationMode.N
                                        DataManager.getInstance().saveProduct(it)
                                        NetworkingModule.updateIJCModuleStatus(it, null, null)
                                    }
                                }

                                // This worker thread has no Looper, so the delayed notification goes to the main one
                                Handler(Looper.getMainLooper()).postDelayed({
                                    notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 1, 0, null, null, it.manufacturerData.bleAddress)
                                }, 15000)
                            }
                        }
                    }
                    // Stop can be queued more than once (on an error, a timeout or finish), but
                    // only the first is taken, since the loop ends there.
                    Event.Stop -> isRunning = false
                    // Needed because take() is read through a nullable queue, so the when must
                    // also cover null.
                    null -> {}
                }
            }
        } catch (e: Exception) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setup
    ///////////////////////////////////////////////////////////////////////////

    private fun setupFileToUpdate() {
        // With no product, fileUri is null and the !! below throws into the catch, leaving
        // dataFile unchanged.
        val fileUri = if (mProduct != null) getFirmwareFilePath(product = mProduct!!) else null
        var flux: InputStream
        try {
            val cr = App.getInstance().getContentResolver()
            // If the stream cannot be opened, dataFile is not reset, so the earlier image, or
            // null, stays in place.
            flux = cr.openInputStream(fileUri!!)!!
            val buffer = ByteArray(1000)
            var inFlux = 0
            dataFile = ArrayList<Byte>()
            // read() returns -1 at the end of the stream. Each chunk is limited to the inFlux
            // bytes actually read, so a 2500-byte file appends 1000, 1000 and then 500 bytes.
            while (flux.read(buffer).also { inFlux = it } >= 0) {
                val entrant = ByteArrayInputStream(buffer, 0, inFlux)
                dataFile?.addAll(entrant.readBytes().toList())
            }
            flux.close()
            // After the loop inFlux holds -1, so the log shows that value next to the total size.
            Log.e("TOTAL ", "TOTAL(" + inFlux + ")  " + dataFile?.size)
        } catch (e: Exception) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UTILS
    ///////////////////////////////////////////////////////////////////////////


    private fun endCheckState() {
        isScanning = false
        try {
            // Results 3 (DFU mode) and 5 (any other mode) reload the image and move to the
            // bootloader stage, while 4 (mode I) changes nothing. Any other value, such as 14 from
            // the scan timeout, stops the worker and reports FIN_INSTALLATION with result 13.
            if (mResultatLastSsAction == 3) {
                setupFileToUpdate()
                mStep = START_BOOTLOADER
                mWaitHandle?.put(Event.Step)
            } else if (mResultatLastSsAction != 4) {
                if (mResultatLastSsAction == 5) {
                    setupFileToUpdate()
                    mStep = START_BOOTLOADER
                    mWaitHandle?.put(Event.Step)
                } else {
                    mWaitHandle?.put(Event.Stop)
                    mProduct?.let {
                        val numeroSerie = it.manufacturerData.bleAddress
                        notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 13, 0, null, null, numeroSerie)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the success event of the bootloader request: it tells the client the DFU has started
     * and queues the firmware write.
     */
    private fun endBootloader() {
        mProduct?.let {
            val numeroSerie = it.manufacturerData.bleAddress
            notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_DFU_START, 1, 0, null, null, numeroSerie)
        }
        mStep = WRITE_FIRMWARE
        mWaitHandle?.put(Event.Step)


    }

    private fun endStartStream() {
        mProduct?.let {
            val numeroSerie = it.manufacturerData.bleAddress
            notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION, 1, 0, null, null, numeroSerie)
        }
        mStep = WRITE_FIRMWARE
        mWaitHandle?.put(Event.Step)
    }

    /**
     * Runs when the frame upload succeeds: it reports 100% and queues the end-of-upload request.
     */
    private fun endWriteFirmware() {
        mProduct?.let {
            val numeroSerie = it.manufacturerData.bleAddress
            notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_DFU_PROGRESSION, 1, 100, null, null, numeroSerie)
        }
        mStep = END_FIRMWARE_UPDATE
        mWaitHandle?.put(Event.Step)
    }
    /**
     * Reports the end of installation with result 1 and parameter 100, then queues END_BOOTLOADER,
     * where the worker saves the version and sends a second FIN_INSTALLATION with parameter 0
     * after 15 s.
     */
    private fun endFirmwareUpdate() {
        mProduct?.let {
            notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 1, 100, null, null, it.manufacturerData.bleAddress)
        }
        mStep = END_BOOTLOADER
        mWaitHandle?.put(Event.Step)
    }


    ///////////////////////////////////////////////////////////////////////////
    // GESTION BLE
    ///////////////////////////////////////////////////////////////////////////

    private fun launchRequest(function: () -> Unit) {
        // When connected, the request goes out at once; otherwise only a connection is started,
        // and the request waits for BLE_IPX_MANAGER_CONNECTED to post the stage runnable again.
        if (BleIPXManager.getInstance() != null && BleIPXManager.getInstance().isConnected()) {
            function()
        } else {
            mProduct?.let {
                BleIPXManager.getInstance().connect(it)
            }
        }
    }

    //Bus Events
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothEvent(event: BluetoothEvent) {
        // Events for another product, or with no product, are dropped entirely.
        if (event.product != null && event.product == mProduct) {
            event.body?.let {
                // A parsed payload with an error key reports FIN_INSTALLATION with result 2 and
                // stops the worker; the type switch below still runs for the same event.
                if (it.containsKey("parsedData")) {
                    val jsonObject = it["parsedData"]?.toString()?.let {
                        JSONObject(it)
                    }

                    if (jsonObject != null) {
                        if (jsonObject.has("error")) {
                            mProduct?.let {
                                val numSerie = it.manufacturerData.bleAddress
                                notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 2, 0, null, null, numSerie)
                            }
                            mWaitHandle?.put(Event.Stop)
                        }
                    }
                }
            }

            when (event.type) {
                // Scan events count only during the CHECK_STATE scan; the first one makes
                // notifyDevice cancel the timeout and post the result.
                BluetoothEvent.BLUETOOTH_SCAN -> {
                    if (isScanning == true){

                        if (mStep == CHECK_STATE) {
                            notifyDevice()
                        }
                    }

                }

                // On each connection the current stage's runnable is posted again, and this time
                // launchRequest finds the link up.
                BleIPXManager.BLE_IPX_MANAGER_CONNECTED -> {
                    if (mStep == CHECK_STATE) {
                        mRunnableCheckState?.let {
                            mIPXUpdaterHandler?.post(it)
                        }


                    } else if (mStep == START_BOOTLOADER) {
                        mRunnableStartBootloader?.let {
                            mIPXUpdaterHandler?.post(it)
                        }

                    } else if (mStep == WRITE_FIRMWARE) {
                        mRunnableWriteFirmware?.let {
                            mIPXUpdaterHandler?.postDelayed(it, 10000)
                        }

                    } else if (mStep == END_FIRMWARE_UPDATE) {
                        mRunnableEndFirmwareUpdate?.let {
                            mIPXUpdaterHandler?.post(it)
                        }
                    } else if (mStep == END_BOOTLOADER) {
                        Log.d("END_BOOTLOADER", "END_BOOTLOADER -> update version saved.")
                        mProduct?.let {
                            if (it.manufacturerData.sn.isEmpty() == false) {
                                if (DataManager.getInstance().getDevice(it.manufacturerData.sn) != null) {
                                    it.manufacturerData.vSoft = getVersion(it)
                                    DataManager.getInstance().saveProduct(it)
                                    NetworkingModule.updateIJCModuleStatus(it, null, null)
                                }
                            }

                            // With ThreadMode.MAIN, this Handler() is bound to the main Looper.
                            Handler().postDelayed({
                                notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_FIN_INSTALLATION, 1, 0, null, null, it.manufacturerData.bleAddress)
                            }, 15000)
                        }
                    } else {
                        // Any mStep outside the five stages drops the connection.
                        BleIPXManager.getInstance().endConnection()
                    }
                }
                // A success event closes the current stage through its end function, which
                // advances mStep and signals the worker.
                BleIPXManager.BLE_MANAGER_SUCCESS -> {
                    if (mStep == CHECK_STATE) {
                        endCheckState()
                    } else if (mStep == START_BOOTLOADER) {
                        endBootloader()
                    } else if (mStep == WRITE_FIRMWARE) {
                        endWriteFirmware()
                    } else if (mStep == END_FIRMWARE_UPDATE) {
                        endFirmwareUpdate()
                    } else if (mStep == END_BOOTLOADER) {
                        Log.d("END_BOOTLOADER", "END_BOOTLOADER -> BLE DISCONNECTED")
                        BleIPXManager.getInstance().endConnection()
                    }
                }
                // Any connection or request timeout stops the worker and reports VERIFIE_ETAT with
                // result 13 to the client.
                BleIPXManager.BLE_MANAGER_CONNECT_TIMEOUT, BleIPXManager.BLE_MANAGER_CONNECT_TIMEOUT_2, BleIPXManager.BLE_MANAGER_REQUEST_TIMEOUT -> {
                    mWaitHandle?.put(Event.Stop)
                    mProduct?.let {
                        notifyCustomer(CtesBLEWFV4.DFUNOTIFICATION_VERIFIE_ETAT, 13, 0, null, null, it.manufacturerData.bleAddress)
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // NOTIFY
    ///////////////////////////////////////////////////////////////////////////

    private fun notifyCustomer(
        what: Int,
        resultat: Int,
        parametre: Int,
        parametre2: Int?,
        parametre3: Int?,
        numeroSerie: String
    ) {
        try {
            // The notification kind goes in what and the values go in a Bundle under fixed keys,
            // with mClientHandler as target. The second and third parameters are added only when
            // non-null, and every call here passes null.
            val message = Message.obtain(mClientHandler)
            val data = Bundle(4)
            data.putInt(
                "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT",
                resultat
            )
            data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre)
            parametre2?.let { data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2", parametre2) }
            parametre3?.let { data.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3", parametre3) }
            data.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie)
            message.what = what
            message.data = data
            message.sendToTarget()
        } catch (e: Exception) {
        }
    }

    fun notifyDevice() {
        try {
            mIPXUpdaterHandler?.removeCallbacksAndMessages(null)
            isScanning = false

            mProduct?.let {
                val resultat = when (it.communicationData.communicationMode) {
                    CommunicationData.CommunicationMode.DFU -> 3
                    CommunicationData.CommunicationMode.I -> 4
                    else -> 5
                }

                // Sent to this updater's own handler, not the client's, so it passes through the
                // what 53 check in handleMessage.
                val message = Message.obtain(mIPXUpdaterHandler)

                val bundleCommandAction = WFBLUtils.BundleNotification(
                    CtesWFBL.ACTION_BLE_DFUSCAN,
                    true,
                    resultat,
                    0,
                    it.communicationData.bluetoothDevice
                )

                message.what = 53
                message.data = bundleCommandAction
                message.sendToTarget()

            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fires 31000 ms after the check scan starts if no scan event has arrived; result 14 makes
     * endCheckState stop the update.
     */
    fun notifyScanTimeout() {
        try {
            mIPXUpdaterHandler?.removeCallbacksAndMessages(null)
            val message = Message.obtain(mIPXUpdaterHandler)

            val bundleCommandAction = WFBLUtils.BundleNotification(
                CtesWFBL.ACTION_BLE_DFUSCAN,
                true,
                14,
                0,
                mProduct?.communicationData?.bluetoothDevice
            )
            message.what = 53
            message.data = bundleCommandAction
            message.sendToTarget()
        } catch (e: Exception) {
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // COMPANION
    ///////////////////////////////////////////////////////////////////////////

    companion object CREATOR {

        /**
         * Fixed checksum sent with the end-of-upload request; it is not computed from dataFile.
         */
        private val CRC32 = Utilitaires.hexStringToByteArray("186df098")
        fun getCRC32(): ByteArray {
            return CRC32
        }

        /**
         * Only MIPXTYPE_A2E_VOLTAGE_REGULATOR has a code, and any other type gets an empty string.
         */
        fun getCode(product: Product): String {
            return when (product.ipxData.getmIpxType()) {
                CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR -> "plug"
                else -> ""
            }
        }

        /**
         * Takes the first version entry whose name equals the product code. With no match,
         * filteredList[0] throws, and a null version becomes the text "null".
         */
        fun getVersion(product: Product): String {
            val filteredList =
                DataManager.getDevicesVersion()!!.filter { f -> f.name.equals(getCode(product)) }
            return filteredList[0]?.availableUpdateVersion.toString()
        }

        private fun getFirmwareFilePath(product: Product): Uri? {
           // Builds an android.resource URI for a raw resource; for a type with no resource name,
           // the null is joined into the text and the path ends in "null".
           return Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/raw/" + resourceNameFor(product))
        }

        /**
         * Matches getCode for the one known type but returns null for any other.
         */
        private fun resourceNameFor(product: Product): String? {
            return when (product.ipxData.getmIpxType()) {
                CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR -> "plug"
                else -> null
            }
        }
    }

}
