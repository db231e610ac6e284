/*
 * Hosts the pool dashboard as a Compose screen backed by DashboardViewModel, and keeps that view
 * model fed with the current connected pool. The fragment builds the view model with callbacks
 * into its own helpers (notification removal, BLE check, busy indicator, popups), then pushes the
 * pool into it through updateUI on resume, on refresh and on matching EventBus events. Server
 * refreshes go through NetworkingPool, whose completion calls updateUI again. Removing a
 * notification writes the pruned list back to the server and then re-fetches status, whether the
 * write succeeded or failed.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.fragments.WFBLFragment
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class DashboardFragment : WFBLFragment() {
    /**
     * One shared fragment is kept here; getInstance creates it lazily on first call and
     * clearInstance drops it so the next call builds a fresh one.
     */
    companion object {
        private var instance: DashboardFragment? = null

        @JvmStatic
        fun getInstance(): DashboardFragment {
            if (instance == null) {
                instance = DashboardFragment()
            }
            return instance!!
        }

        @JvmStatic
        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }
    }

    private val TAG = javaClass.simpleName
    internal lateinit var viewModel: DashboardViewModel


    /**
     * initViewModel must run before setContent because the composable reads viewModel, a lateinit
     * field that throws if read unset. DisposeOnViewTreeLifecycleDestroyed ties the composition to
     * the fragment's view lifecycle rather than to the ComposeView's window attachment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initViewModel()
        val composeView = ComposeView(requireContext())
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent { ConnectedPoolTheme {
            DashboardScreen(
                viewModel = viewModel,
                onClickRefresh = ::onClickRefresh
            )
        } }
        return composeView
    }

    /**
     * Copies gateway state onto LoRa child products: parent serial number, net and web-server
     * flags, and online status when the gateway is online. A product using Bluetooth with a known
     * device is also marked online. Nothing here ever marks a product offline.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (connectedPool != null) {
            for (product in mActivity.connectedPool!!.products) {
                if (mActivity.connectedPool!!.gateway != null) {
                    if (product!!.isLoRaChild) {
                        product.generalData.parentSN = mActivity.connectedPool!!.gateway!!.manufacturerData.sn
                        product.communicationData.setByNet(mActivity.connectedPool!!.gateway!!.communicationData.isByNet())
                        product.communicationData.setByWebSrv(mActivity.connectedPool!!.gateway!!.communicationData.isByWebSrv())
                        if (mActivity.connectedPool!!.gateway!!.communicationData.isOnline()) {
                            product.communicationData.setOnline()
                        }
                    }
                }
                if (product.communicationData.isByBluetooth && product.communicationData.bluetoothDevice != null) {
                    product.communicationData.setOnline()
                }
            }
        }
    }

    /**
     * The provider is scoped to this fragment, so the same view model survives view recreation;
     * the popup lambdas read mActivity when called, so popups show on the current host activity.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(
            this,
            DashboardViewModel.provideFactory(
                ::removePoolNotification,
                ::ensureBleIsAvailable,
                ::showBusy,
                { msg: String -> App.getInstance().infoManager.showPopupCheck(mActivity, msg) },
                { msg: String -> App.getInstance().infoManager.showPopupCross(mActivity, msg) },
            ))[DashboardViewModel::class.java]
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Does nothing when no pool is loaded; otherwise the status request's completion calls
     * updateUI to push the fetched data into the view model.
     */
    private fun updateData() {
        if (connectedPool != null) {
            NetworkingPool.getConnectedPoolStatus(connectedPool, null) { this.updateUI() }
        }
    }

    /**
     * The key is removed from the pool's notifications, which are then sent as {"notifications":
     * ...}. The success callback, the error callback and any exception thrown while building the
     * request, such as null notifications, all end in updateData so the screen follows the server
     * state.
     */
    internal fun removePoolNotification(key: String) {
        Log.e(TAG, "Trying to remove notification: $key")
        try {
            val notifications = connectedPool.notifications
            notifications!!.remove(key)
            val payload = JSONObject()
            payload.put("notifications", notifications)
            NetworkingPool.updateConnectedPool(
                connectedPool,
                payload,
                {
                    Log.e(TAG, "Success trying to remove notification: $key"); updateData()
                },
            ) { Log.e(TAG, "Error trying to remove notification: $key"); updateData() }
        } catch (e: Exception) { updateData() }
    }

    /**
     * Ignored while not resumed. updateUI first shows the cached pool at once, then runs again
     * when updateData's request completes.
     */
    fun onClickRefresh() {
        if (!isResumed()) return
        updateData()
        updateUI()
    }

    /**
     * With no pool set, refreshPool is skipped and the screen keeps its previous state.
     */
    override fun updateUI() {
        super.updateUI()
        if (connectedPool != null) {
            viewModel.refreshPool(connectedPool!!)
        }
    }

    override fun getPositionInActivity(): Int = 0

    override fun enableView(v: View, enable: Boolean) {
        v.isEnabled = enable
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)
        if (isResumed) {
            if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
                updateUI()
            }
        }
    }

    override fun getTitle(): String {
        return ""
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onBluetoothEvent(event: BluetoothEvent) {
        super.onBluetoothEvent(event)
        if (isResumed) {
            if (connectedPool != null && connectedPool!!.products != null && connectedPool!!.products.contains(event.product)) {
                if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                    updateUI()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProductEvent(event: ProductEvent) {
        if (isResumed && event.product != null) {
            if (connectedPool != null && connectedPool!!.products != null && connectedPool!!.products.contains(
                    event.product
                )
            ) {
                // For the water level regulator, when alerts were acknowledged, the ack is sent to
                // the server first. The busy indicator is then cleared in its success or error
                // callback.
                if (event.type == ProductEvent.ERROR_COM || event.type == ProductEvent.DEVICE_UPDATED) {
                    // The ack path runs only for the pool's water level regulator with
                    // acknowledgedAlerts true; every other ERROR_COM or DEVICE_UPDATED event for a
                    // pool product clears the busy indicator and refreshes immediately.
                    if (event.product == connectedPool?.waterLevelRegulator
                        && event.body.getBoolean("acknowledgedAlerts")
                    ) {
                        NetworkingModule.ackInputsAlerts(
                            event.product, {
                            // After the ack, remove the LeakDetected card if present
                            val key = connectedPool?.notificationCards
                                ?.firstOrNull { it.type == ConnectedPool.NotificationCard.NotificationCardType.LeakDetected }
                                ?.key
                            // If no LeakDetected card exists, no notification is removed; the busy
                            // indicator is cleared and the screen refreshed either way.
                            if (key != null) removePoolNotification(key)
                            showBusy(false)
                            updateUI()
                        },
                            { showBusy(false); updateUI() })
                    } else {
                        showBusy(false)
                        updateUI()
                    }
                }
            }
        }
    }
}
