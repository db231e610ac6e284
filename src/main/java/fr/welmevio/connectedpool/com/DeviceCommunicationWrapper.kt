/*
 * Adapts a Product to the CommunicationProtocol interface by reporting every outcome through two
 * callbacks. Every operation except inventory runs the error callback at once, on the caller's
 * thread. Inventory subscribes this object to the default EventBus and starts the product's own
 * inventory. The answer arrives later in onProductEvent, which runs exactly one callback and
 * unsubscribes. The three lateinit fields must be set, by the secondary constructor or by direct
 * assignment, before any method is called; otherwise Kotlin throws
 * UninitializedPropertyAccessException.
 */
package fr.welmevio.connectedpool.com

import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.http.Hotspot
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Open, so a subclass can override single operations; any it leaves alone still fall through to
 * notifyError.
 */
open class DeviceCommunicationWrapper(): CommunicationProtocol {
    /**
     * Target of inventory, and the filter onProductEvent uses to ignore events about other
     * products.
     */
    lateinit var product: Product
    /**
     * Run once when a matching ProductEvent of any type other than ERROR_COM arrives.
     */
    lateinit var successRunnable: Runnable
    /**
     * Run by every unsupported operation, and by a matching ERROR_COM event.
     */
    lateinit var errorRunnable: Runnable

    constructor(product: Product, successRunnable: Runnable, errorRunnable: Runnable) : this() {
        this.product = product
        this.successRunnable = successRunnable
        this.errorRunnable = errorRunnable
    }

    override fun identification() {
        // Like the stubs below, this fails synchronously without touching the product, so the
        // caller's error callback runs before this method returns.
        notifyError()
    }

    override fun identificationInstall() {
        notifyError()
    }

    override fun exitBleInstall(newName: String?, newKey: Int) {
        notifyError()
    }

    override fun exitBleInstall(newName: String?, newKey: Int, isMisting: Boolean) {
        notifyError()
    }

    override fun getHotspots() {
        notifyError()
    }

    override fun wifiConfig(name: String?, hotspot: Hotspot?, password: String?) {
        notifyError()
    }

    override fun writeName(newName: String?) {
        notifyError()
    }

    override fun writeInternetParams(data: GeneralData?, blacklistOperation: Boolean) {
        notifyError()
    }

    override fun inventory() {
        // Registration comes before the product call so that an event posted while inventory is
        // still running is not missed. Calling inventory again before the first matching event
        // arrives registers a second time, which EventBus rejects with an exception.
        EventBus.getDefault().register(this)
        this.product.inventory()
    }

    override fun readSecurityCode() {
        notifyError()
    }

    override fun writeSecurityCode(cle: Int) {
        notifyError()
    }

    override fun readConfiguration() {
        notifyError()
    }

    override fun writeConfiguration(product: Product?, requesterType: Requester.RequesterType?) {
        notifyError()
    }

    override fun readState(requesterType: Requester.RequesterType?) {
        notifyError()
    }

    override fun readWifiStatus() {
        notifyError()
    }

    override fun association(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun dissociation(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun maintenanceDissociation(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun testLora(serialNumber: String?) {
        notifyError()
    }

    override fun readSensorValue(inputIndex: Int) {
        notifyError()
    }

    override fun readSensorsValue() {
        notifyError()
    }

    override fun resetSensorData(inputIndex: Int) {
        notifyError()
    }

    override fun ackInputsAlerts() {
        notifyError()
    }

    override fun writeCellularConfiguration(product: Product?) {
        notifyError()
    }

    override fun calibrate(parameters: JSONObject?) {
        notifyError()
    }

    override fun eraseSensorCalibration(parameters: JSONObject?) {
        notifyError()
    }

    override fun writeExternalSensorCalibration(parameters: JSONObject?) {
        notifyError()
    }

    override fun maintenanceSwitchOutputState(stationState: Boolean, station: Int) {
        notifyError()
    }

    override fun startBusScan(parameters: JSONObject?) {
        notifyError()
    }

    override fun setupRead() {
        notifyError()
    }

    override fun setupWrite() {
        notifyError()
    }

    override fun readNetworkConfiguration() {
        notifyError()
    }

    override fun writeNetworkConfiguration(product: Product?) {
        notifyError()
    }

    override fun sendManualCommand(command: JSONObject?) {
        notifyError()
    }

    override fun sensorPreFeed(inputIndex: Int, isStartCommand: Boolean) {
        notifyError()
    }

    override fun exitWiFiInstall() {
        notifyError()
    }

    override fun exitWiFiInstall(apInfo: InstalleWFEnAP?) {
        notifyError()
    }

    override fun exitWiFiInstall(clientInfo: InstalleWFEnClient?) {
        notifyError()
    }

    override fun ackOutputsAlerts() {
        notifyError()
    }

    override fun cellularMaintenance(action: Int) {
        notifyError()
    }

    override fun writeLoRaWANConfiguration(product: Product?) {
        notifyError()
    }

    override fun writePowerSourceType(product: Product?) {
        notifyError()
    }

    override fun changeMode(mistingMode: Boolean?) {
        notifyError()
    }

    override fun postIpxInventory(name: String?, ipxModule: Int) {
        notifyError()
    }

    override fun getIpxInventory() {
        notifyError()
    }

    override fun dissociateIpx(index: Int) {
        notifyError()
    }

    override fun factoryReset() {
        notifyError()
    }

    override fun maintenanceRead() {
        notifyError()
    }

    override fun maintenanceWrite(parameters: JSONObject?) {
        notifyError()
    }

    override fun fixNumberOfInputsOfBPC2() {
        notifyError()
    }

    override fun reboot() {
        notifyError()
    }

    protected fun notifyError() {
        // Runs on whatever thread invoked the operation, unlike the event path, which is delivered
        // on the main thread.
        this.errorRunnable.run()
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the Android main thread, so both callbacks reached
     * through inventory run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onProductEvent(event: ProductEvent) {
        // Compared with ==, that is Product.equals. An event for another product is ignored and
        // leaves the subscription active, so the wrapper keeps waiting.
        if (event.product == this.product) {
            // Only ERROR_COM counts as failure; every other event type is treated as success. For
            // example, any non-error type posted for this product runs successRunnable.
            when (event.type) {
                ProductEvent.ERROR_COM -> {
                    this.errorRunnable.run()
                }
                else -> {
                    this.successRunnable.run()
                }
            }

            // Unsubscribes after the first matching event, so one inventory call yields one
            // callback. A later inventory call registers afresh.
            EventBus.getDefault().unregister(this)
        }
    }
}
