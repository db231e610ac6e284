/*
 * Shows the garden's or pool's pending notification cards as a list of tappable rows and lets the
 * user act on each one. On each resume and after data changes, updateUI rebuilds the shared
 * notifications list from the cards, keeping only cards whose device is known and belongs to the
 * garden or pool, then tells the single-section adapter to redraw from that same list. Tapping a
 * row runs the action stored with it: removing the card on the server, refreshing a module,
 * opening a guided activity or showing a help dialog. Removal sends the reduced notification set,
 * then fetches the pool status again, and the screen redraws when that fetch fails or when a
 * pool-updated event arrives while resumed.
 */
package fr.welmevio.connectedpool.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputMetaData
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Screen state lives in the fields below. Each refresh ends in updateUI, which must rebuild the
 * notifications list before the adapter is notified, because the section reads that list directly.
 */
class NotificationsActivity : WFBLActivity() {
    internal lateinit var toolbar: Toolbar
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Holds one section that reads notifications through the activity reference given to it.
     */
    internal lateinit var mRecyclerViewAdapter: NotificationsRecyclerViewAdapter
    /**
     * Shown only when the rebuilt list is empty. It is separate from the "no action" row that the
     * section can show.
     */
    internal lateinit var noNotificationPlaceHolder: TextView
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    internal lateinit var curvesView: CurvesView

    /**
     * Shared with NotificationsSection, which reads it on every count and bind. It is cleared and
     * refilled in place by updateNotifications, never reassigned.
     */
    var notifications = ArrayList<Notification>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notifications_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // The navigation arrow acts like the system back button.
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.notifications)

        noNotificationPlaceHolder = findViewById(R.id.noNotificationPlaceHolderTextView)

        mRecyclerView = findViewById(R.id.recyclerView)

        mRecyclerViewAdapter = NotificationsRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(mThisActivity)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // Pull-to-refresh fetches the pool status. The spinner is stopped in both callbacks of
        // onClickRefresh.
        swipeRefreshLayout.setOnRefreshListener {
            onClickRefresh()
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.primary,
                R.color.primary_dark)

    }

    /**
     * Rebuilding on every resume picks up changes whose events were ignored while paused, since
     * the event handlers only act when resumed.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * The order matters: the list is rebuilt first, then the adapter redraws from it, then the
     * placeholder is shown or hidden by the same emptiness test.
     */
    override fun updateUI() {
        updateNotifications()
        mRecyclerViewAdapter!!.update()
        if (notifications.isEmpty()) {
            noNotificationPlaceHolder.visibility = View.VISIBLE
        } else {
            noNotificationPlaceHolder.visibility = View.GONE
        }
    }

    /**
     * Turns each notification card into at most one Notification row. A row needs a device found
     * by the card's module identifier that is in the garden's or pool's product list. Card types
     * with no branch fall to the empty else and are dropped. Branches inside try/catch silently
     * drop a card whose parsing or lookup throws. The list ends sorted newest first.
     */
    private fun updateNotifications() {
        notifications.clear()
        // Uses the garden's cards when the garden and its card list are both non-null, otherwise
        // the pool's cards, otherwise an empty list, so the loop below may run zero times.
        val notificationCards = connectedGarden?.notificationCards ?: connectedPool?.notificationCards ?: ArrayList()
        for (notificationCard in notificationCards) {
            val deviceWithPlatformId = DataManager.getInstance().getDeviceWithPlatformId(notificationCard.moduleIdentifier)
            when (notificationCard.type) {
                ConnectedPool.NotificationCard.NotificationCardType.BatteryLow -> {
                    if (deviceWithPlatformId != null) {
                        // Because && binds tighter than ||, this reads as "the garden's products
                        // contain the device, or the pool's products contain it". Each branch
                        // below repeats the same test.
                        if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                            val n = Notification()
                            n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                            n.subtitle = (getString(R.string.theBatteriesAreAlmostEmpty)
                                    + "\n" + getString(R.string.changeTheBatteries))
                            n.date = notificationCard.date
                            // Tapping asks for a fresh module status. On success the card is
                            // removed, and that chain ends in updateData. On failure the busy
                            // state is cleared here.
                            n.clickEventRunnable = Runnable {
                                showBusy(true)
                                val previousBattery = deviceWithPlatformId.generalData.batteryVoltage
                                // The voltage is nulled before the request and put back only in
                                // the failure callback, so a failed refresh leaves the device's
                                // local battery value as it was.
                                deviceWithPlatformId.generalData.batteryVoltage = null

                                NetworkingModule.updateIJCModuleStatus(deviceWithPlatformId, {
                                    removePoolNotification(notificationCard.key)
                                }, {
                                    deviceWithPlatformId.generalData.batteryVoltage = previousBattery
                                    showBusy(false)
                                    updateUI()
                                })

                            }
                            notifications.add(n)
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.DischargeValveClosedAlert,
                ConnectedPool.NotificationCard.NotificationCardType.FilterAlmostCloggedAlert,
                ConnectedPool.NotificationCard.NotificationCardType.FilterCloggedAlert,
                ConnectedPool.NotificationCard.NotificationCardType.PreFilterBasketCloggedAlert,
                ConnectedPool.NotificationCard.NotificationCardType.SuctionValveClosedAlert,
                ConnectedPool.NotificationCard.NotificationCardType.WaterLevelLowAlert -> {
                    if (deviceWithPlatformId != null) {
                        try {
                            if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                                val n = Notification()
                                n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                                // Only the almost-clogged alert fills a value into its text. Every
                                // other type in this group uses its named string resource with no
                                // arguments.
                                when (notificationCard.type) {

                                    ConnectedPool.NotificationCard.NotificationCardType.FilterAlmostCloggedAlert -> {
                                        // The percentage is read from the card's JSON at
                                        // variables.filterCloggingPercentage and formatted with no
                                        // decimals, so 87.6 gives "88". A missing key throws, and
                                        // the catch below drops the card.
                                        n.subtitle = Utilitaires.getStringResourceByName(notificationCard.type.stringValue, String.format("%.0f", notificationCard.jsonRepresentation.getJSONObject("variables").getDouble("filterCloggingPercentage")))

                                    }

                                    else -> {
                                        n.subtitle = Utilitaires.getStringResourceByName(notificationCard.type.stringValue)
                                    }

                                }
                                n.date = notificationCard.date
                                // For these alerts, tapping only removes the card from the pool's
                                // notifications.
                                n.clickEventRunnable = Runnable {
                                    removePoolNotification(notificationCard.key)
                                }
                                notifications.add(n)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                ConnectedPool.NotificationCard.NotificationCardType.GatewayConnectivityLost -> {
                    if (deviceWithPlatformId != null) {
                        if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                            val n = Notification()
                            // The title fills the product's display name into the
                            // disconnected-device string.
                            n.title = getString(R.string.XDisconnected, Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                            n.subtitle = getString(R.string.checkYourSetup)
                            n.date = notificationCard.date
                            n.clickEventRunnable = Runnable {
                                removePoolNotification(notificationCard.key)
                            }
                            notifications.add(n)
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.LoraConnectivityLost -> {
                    if (deviceWithPlatformId != null) {
                        if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                            val n = Notification()
                            n.title = getString(R.string.XDisconnected, Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                            // The row is added only when the formatted title is non-empty. The
                            // date and action are set inside this check too.
                            if (n.title.isNotEmpty()) {
                                n.subtitle =
                                        getString(R.string.yourXNoLongerCommunicatesWithTheY,
                                                Product.getDisplayName(deviceWithPlatformId.manufacturerData.type),
                                                Product.getDisplayName(connectedPool?.gateway?.manufacturerData?.type
                                                        ?: CtesWFBL.MTYPE_LRMB_10_EU))
                                n.date = notificationCard.date
                                // Tapping does not remove this card. It opens a dialog of setup
                                // steps: unplug the gateway, then either check the batteries or
                                // cut the device's power, then a note about when the card goes
                                // away.
                                n.clickEventRunnable = Runnable {
                                    val builder = AlertDialog.Builder(mThisActivity)
                                    var message = getString(R.string.unplugReconnectPowerCableFromYourX, Product.getDisplayName(connectedPool?.gateway?.manufacturerData?.type
                                            ?: CtesWFBL.MTYPE_LRMB_10_EU))
                                    // isBattery() is compared to true, so a null result picks the
                                    // power-cut line.
                                    message += if (deviceWithPlatformId.isBattery() == true) {
                                        "\n" + getString(R.string.checkTheConditionOfYourXsBatteries, Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                                    } else {
                                        "\n" + getString(R.string.rebootYourXByCuttingOffThePower, Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                                    }
                                    message += "\n\n" + getString(R.string.thisNotificationWillDisappearOnItsOwn24hAfterYourIntervention)
                                    builder.setTitle(getString(R.string.checkYourSetup))
                                    builder.setMessage(message)
                                    builder.setPositiveButton(R.string.ok) { dialog, which -> }

                                    val dialog: AlertDialog = builder.show()
                                    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                                    // The button colour is set after show(), because getButton
                                    // only returns the button once the dialog has been created.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))

                                }
                                notifications.add(n)
                            }
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.LeakDetected -> {
                    if (deviceWithPlatformId != null) {
                        try {
                            if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                                val n = Notification()
                                n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                                n.subtitle = getString(R.string.aLeakHasBeenDetected)
                                n.date = notificationCard.date
                                // Tapping shows the busy state and asks the device to acknowledge
                                // its input alerts. No step in this branch clears the busy state.
                                // In onProductEvent, an acknowledged product event for the water
                                // level regulator removes the LeakDetected card, and every other
                                // qualifying product event clears the busy state.
                                n.clickEventRunnable = Runnable {
                                    showBusy(true)
                                    deviceWithPlatformId.ackInputsAlerts()
                                }
                                notifications.add(n)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.ShouldBeWintered -> {
                    if (deviceWithPlatformId != null) {
                        if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                            val n = Notification()
                            n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                            n.subtitle = getString(R.string.yourXShouldBeWintered,
                                    Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                            n.date = notificationCard.date
                            // Opens the guided wintering flow for this device. The flow is given
                            // the device's serial number under the "deviceSerialNumber" extra.
                            n.clickEventRunnable = Runnable {
                                val intent = Intent(mThisActivity, StepByStepWinteringActivity::class.java)
                                intent.putExtra("deviceSerialNumber", deviceWithPlatformId.manufacturerData.sn)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                            }
                            notifications.add(n)
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.ShouldBePutBackIntoOperation -> {
                    if (deviceWithPlatformId != null) {
                        if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                            val n = Notification()
                            n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                            n.subtitle = getString(R.string.yourXCanBePutBackIntoOperation,
                                    Product.getDisplayName(deviceWithPlatformId.manufacturerData.type))
                            n.date = notificationCard.date
                            // Opens the guided back-into-operation flow, passing the serial number
                            // under the same extra key used for wintering.
                            n.clickEventRunnable = Runnable {
                                val intent = Intent(mThisActivity, StepByStepBackIntoOperationActivity::class.java)
                                intent.putExtra("deviceSerialNumber", deviceWithPlatformId.manufacturerData.sn)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                            }
                            notifications.add(n)
                        }
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.PumpHasStartedAlert -> {
                    try {
                        if (deviceWithPlatformId != null) {
                            if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                                val n = Notification()
                                n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                                // The pool controller's name is filled into the text. When the
                                // pool has no controller type, the name of CtesWFBL.MTYPE_LRPC_EU
                                // is used.
                                n.subtitle = getString(R.string.pumpHasStartedWhenYourXDidNotOrderIt, Product.getDisplayName(connectedPool?.poolController?.manufacturerData?.type ?: CtesWFBL.MTYPE_LRPC_EU))
                                n.date = notificationCard.date
                                n.clickEventRunnable = Runnable {
                                    removePoolNotification(notificationCard.key)
                                }
                                notifications.add(n)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.ProbeUnplugged -> {
                    try {
                        if (deviceWithPlatformId != null) {
                            if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                                val n = Notification()
                                n.title = Product.getDisplayName(deviceWithPlatformId.manufacturerData.type)
                                n.subtitle = getString(R.string.yourXProbeIsNoLongerDetected,
                                        Product.getDisplayName(deviceWithPlatformId.manufacturerData.type).lowercase(Locale.ROOT))
                                n.date = notificationCard.date
                                n.clickEventRunnable = Runnable {
                                    removePoolNotification(notificationCard.key)
                                }
                                notifications.add(n)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                ConnectedPool.NotificationCard.NotificationCardType.CanShouldBeReplaced -> {
                    try {
                        if (deviceWithPlatformId != null) {
                            if (connectedGarden?.products != null && connectedGarden!!.products!!.contains(deviceWithPlatformId) || connectedPool?.products != null && connectedPool!!.products!!.contains(deviceWithPlatformId)) {
                                val n = Notification()
                                // The card names one input of the device by its identifier. If no
                                // input matches, the card produces no row.
                                val input = deviceWithPlatformId.inputsData.mInputs.find{it.id == notificationCard.inputIdentifier}
                                if (input != null) {
                                    n.title = getString(R.string.canShouldBeReplaced)
                                    // The equipment type's string form is filled in only when the
                                    // type is not undefined. Otherwise an empty string is used.
                                    n.subtitle = getString(R.string.theLowThresholdOfXCanIsReachedPleaseReplaceItToMaintainTheTreatment,
                                            if (input.metadata.equipmentType != InputMetaData.EquipmentType.undefined) input.metadata.equipmentType.stringRepresentation else "")
                                    n.date = notificationCard.date
                                    // The action is non-null, so the bound card gets a click
                                    // listener, but a tap does nothing.
                                    n.clickEventRunnable = Runnable {
                                    }
                                    notifications.add(n)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                else -> {
                }
            }
        }

        // Ordonner les cellules de la plus récente à la plus ancienne
        notifications.sortWith { o1, o2 ->
            val d1 = WFBLUtils.getDateMillis(o1.date)
            // The comparator orders rows by date in milliseconds, largest first. For example, d1 =
            // 2000 and d2 = 1000 returns -1, so o1 comes first. Equal times return 0.
            val d2 = WFBLUtils.getDateMillis(o2.date)

            if (d1 > d2) {
                -1
            } else if (d1 == d2) {
                0
            } else {
                1
            }
        }
    }

    /**
     * Removes the key from the pool's notification collection in memory, then sends the remaining
     * collection under "notifications" as a pool update. Both callbacks, and any exception here,
     * go to updateData. A null pool or null collection throws inside the try, so it still reaches
     * updateData, which then does nothing.
     */
    fun removePoolNotification(key: String) {
        try {
            val notifications = connectedPool!!.notifications!!
            // The local removal comes before the request, so the request body already lacks the
            // removed key.
            notifications.remove(key)
            showBusy(true)
            val jsonBody = JSONObject()
            jsonBody.put("notifications", notifications)
            NetworkingPool.updateConnectedPool(connectedPool, jsonBody, {
                updateData()
            }, {
                updateData()
            })
        } catch (e: Exception) {
            updateData()
        }
    }

    /**
     * Does nothing without a pool. On success the busy indicator set here is cleared in
     * onConnectedPoolEvent; on failure it is cleared in this request's failure callback.
     */
    private fun updateData() {
        if (connectedPool != null) {
            showBusy(true)

            NetworkingPool.getConnectedPoolStatus(connectedPool, null, {
                showBusy(false)
                updateUI()
            })
        }
    }

    /**
     * Stops the pull-to-refresh spinner whether the status fetch succeeds or fails. The list is
     * rebuilt only on success, and a failure shows the no-internet popup instead.
     */
    fun onClickRefresh() {
        NetworkingPool.getConnectedPoolStatus(connectedPool, {
            swipeRefreshLayout.isRefreshing = false
            updateUI()
        }, {
            swipeRefreshLayout.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    /**
     * Runs on the main thread because it changes views. Events that arrive while the screen is not
     * resumed are ignored here and covered by the rebuild in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)
        if (isResumed) {
            // Only the pool-updated event clears the busy state and rebuilds. This is where the
            // success path of updateData ends.
            if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
                showBusy(false)
                updateUI()
            }
        }
    }

    /**
     * Handles only error and device-updated events for products in the pool's product list. Garden
     * products are not checked here. Each path ends either in showBusy(false) plus updateUI, or in
     * removePoolNotification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        if (isResumed) {
            if (event.product != null && connectedPool?.products != null && connectedPool!!.products!!.contains(event.product)) {
                if (event.type == ProductEvent.ERROR_COM || event.type == ProductEvent.DEVICE_UPDATED) {
                    // For the water level regulator, the event body is read for
                    // "acknowledgedAlerts"; a missing key counts as false.
                    if (event.product.equals(connectedPool?.waterLevelRegulator) && event.body.getBoolean("acknowledgedAlerts")) {
                        NetworkingModule.ackInputsAlerts(event.product, {
                            // Finds the first LeakDetected card. If there is one, it is removed,
                            // which chains to updateData. If there is none, the screen is simply
                            // redrawn.
                            val notificationCard = connectedPool?.notificationCards?.firstOrNull { it.type == ConnectedPool.NotificationCard.NotificationCardType.LeakDetected }
                            val leakDetectedNotificationKey = notificationCard?.key
                            if (leakDetectedNotificationKey != null) {
                                removePoolNotification(leakDetectedNotificationKey)
                            } else {
                                showBusy(false)
                                updateUI()
                            }
                        }, {
                            showBusy(false)
                            updateUI()
                        })
                    } else {
                        showBusy(false)
                        updateUI()
                    }
                }
            }
        }
    }


    /**
     * Wraps the single NotificationsSection. update() redraws everything because the section has
     * no per-item change tracking of its own.
     */
    class NotificationsRecyclerViewAdapter(notificationsActivity: NotificationsActivity) : SectionedRecyclerViewAdapter() {
        fun update() {
            notifyDataSetChanged()
        }

        init {
            // The section key is "0", with an empty title and index 0. Index 0 is what lets the
            // no-action row get its text in onBindItemViewHolder.
            addSection("0", NotificationsSection(notificationsActivity,
                    "",
                    0))
        }
    }

    /**
     * Maps the activity's notifications list onto rows. View type 0 uses the notification layout
     * with NotificationsViewHolder, and view type 1 uses the no-notification layout with
     * NoActionViewHolder. getItemViewTypeForPosition and getItemResourceId must agree on these
     * numbers.
     */
    class NotificationsSection(var activity: NotificationsActivity, var title: String, var index: Int) : Section(R.layout.notification_listitem) {
        override fun getContentItemsTotal(): Int {
            // Returns 0 for an empty list, otherwise one item per notification.
            return if (activity.notifications.isEmpty()) 0 else activity.notifications.size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is returned only when the list is empty, matching
            // getItemViewTypeForPosition.
            return if (viewType == 1) {
                NoActionViewHolder(view)
            } else {
                NotificationsViewHolder(view)
            }
        }

        /**
         * Row views are recycled, so each visibility and click listener is set on both branches.
         * Otherwise a reused view could keep a previous row's subtitle, image, date or listener.
         * The holder cast must match the view type chosen for the same state of the list.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (!activity.notifications.isEmpty()) {
                val itemHolder = holder as NotificationsViewHolder
                val notification = activity.notifications[position]
                itemHolder.titleTextView.text = notification.title
                if (notification.subtitle.isNotEmpty()) {
                    itemHolder.subtitleTextView.text = notification.subtitle
                    itemHolder.subtitleTextView.visibility = View.VISIBLE
                } else {
                    itemHolder.subtitleTextView.visibility = View.GONE
                }

                if (notification.illustration != null) {
                    itemHolder.illustration.setImageDrawable(notification.illustration)
                    itemHolder.illustration.visibility = View.VISIBLE
                } else {
                    itemHolder.illustration.visibility = View.GONE
                }
                // The date is hidden when it is null or when it converts to 0 milliseconds.
                if (notification.date != null && WFBLUtils.getDateMillis(notification.date) != 0L) {
                    itemHolder.dateTextView.text = WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(notification.date))
                    itemHolder.dateTextView.visibility = View.VISIBLE
                } else {
                    itemHolder.dateTextView.visibility = View.GONE
                }
                if (notification.clickEventRunnable != null) {
                    itemHolder.cardView.setOnClickListener {
                        notification.clickEventRunnable!!.run()

                    }
                } else {
                    // Clears any listener left from a previous row bound to this view.
                    itemHolder.cardView.setOnClickListener(null)
                }
                // With no colour set, the card keeps whatever background it already has.
                if (notification.backgroundColor != null) {
                    itemHolder.cardView.setCardBackgroundColor(notification.backgroundColor!!)
                }
            } else {
                val noActionViewHolder = holder as NoActionViewHolder
                if (index == 0) {
                    noActionViewHolder.titleTextView.text = activity.getString(R.string.enjoyYourPoolNoActionToTake)
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // The type depends only on whether the list is empty, not on the position.
            return if (activity.notifications.isEmpty()) 1 else 0
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder? {
            return HeaderViewHolder(view)
        }

        inner class NoActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
            internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)

            init {
                subtitleTextView.visibility = View.GONE
            }
        }

        inner class NotificationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val cardView: CardView = view.findViewById(R.id.cardView)
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
            internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
            internal val dateTextView: TextView = view.findViewById(R.id.dateTextView)
            internal val illustration: ImageView = view.findViewById(R.id.illustration)

            /**
             * The subtitle starts with the "resolve" text. onBindItemViewHolder replaces it when a
             * subtitle is present, and hides it otherwise.
             */
            init {
                subtitleTextView.text = activity.getString(R.string.resolve)
            }
        }

        /**
         * The "actions to take" header is visible only when there is at least one notification.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.setText(R.string.actionsToTake)
            if (!activity.notifications.isEmpty()) {
                headerHolder.tvTitle.visibility = View.VISIBLE
            } else {
                headerHolder.tvTitle.visibility = View.GONE
            }
        }

        /**
         * Must map view types the same way as getItemViewHolder: 0 gives the notification layout,
         * and any other value gives the no-notification layout.
         */
        override fun getItemResourceId(viewType: Int): Int {
            return if (viewType == 0) {
                R.layout.notification_listitem
            } else {
                R.layout.no_notification_listitem
            }
        }


        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)

        }
    }

    /**
     * Plain row model built by updateNotifications. Empty title or subtitle strings and null
     * fields tell the binder to hide a part or leave it unchanged.
     */
    class Notification {
        var illustration: Drawable? = null
        /**
         * A colour int passed to setCardBackgroundColor. A null value leaves the card's colour as
         * it is.
         */
        var backgroundColor: Int? = null
        var title: String = ""
        /**
         * Stored as text and converted with WFBLUtils.getDateMillis both for sorting and for
         * display.
         */
        var date: String? = null
        var subtitle: String = ""
        /**
         * Run when the card is tapped. A null value leaves the card without a click listener.
         */
        var clickEventRunnable: Runnable? = null
    }
}
