/*
 * Models a garden that groups products and links to connected pools, holding those pools only as
 * remote identifier strings and resolving them through DataManager on each read. It serialises
 * itself in two JSON shapes, a plain list of identifiers for jsonEncode/jsonDecode and a list of
 * objects with an "id" for the IJC variants. The product helpers split the garden's products into
 * relay, watering, lighting and NX groups, and notificationCards merges the garden's own cards
 * with those of its pools. importAccountData chains networking callbacks to attach the first known
 * pool and then hands over to importMyWelmevioDataAccount, which adds a relay and the devices it
 * covers.
 */
package fr.welmevio.connectedpool.data_model.models

import android.os.Handler
import android.os.Looper

import fr.welmevio.connectedpool.com.DeviceCommunicationWrapper
import fr.welmevio.connectedpool.com.Worker
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.concurrent.CountDownLatch

import org.json.JSONArray
import org.json.JSONObject

class ConnectedGarden : DeviceGroup() {
    companion object {
        /**
         * Key under which jsonIJCDecode reads the notifications object.
         */
        const val JSON_CTES_NOTIFICATIONS = "notifications"
    }
    // <editor-fold defaultstate="collapsed" desc="### VARIABLES ### ">
    private var currentDailyWaterConsumption: Double? = null
    private var dailyWateringTime: Int? = null
    private var notifications: JSONObject? = null
    /**
     * Source of truth for the linked pools; connectedPools is derived from this list, and neither
     * decoder stores an empty string in it.
     */
    var connectedPoolRemoteIdentifiers: ArrayList<String> = ArrayList()
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="### OVERRIDING METHODS ### ">
    public override fun clone(): ConnectedGarden {
        // The copy is rebuilt from whatever jsonEncode writes, so only that data can reach the new
        // instance.
        val gardenCopyData = JSONObject()
        jsonEncode(gardenCopyData)
        return DataManager.getInstance().initConnectedGardenFromJSON(gardenCopyData)
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="### GETTERS SETTERS ### ">
    // The getter always rebuilds the list from the known remote identifiers
    public var connectedPools: ArrayList<ConnectedPool> = ArrayList()
        get() = connectedPoolRemoteIdentifiers.filter { s -> s.isEmpty().not()}.filter { s -> DataManager.getInstance().getConnectedPool(s) != null}.map { s -> DataManager.getInstance().getConnectedPool(s)
        } as ArrayList<ConnectedPool>
        set(value) {
            field = value
        }
    fun getCurrentDailyWaterConsumption(): Double? {
        return currentDailyWaterConsumption
    }
    fun setCurrentDailyWaterConsumption(currentDailyWaterConsumption: Double?) {
        this.currentDailyWaterConsumption = currentDailyWaterConsumption
    }
    fun getDailyWateringTime(): Int? {
        return dailyWateringTime
    }
    fun setDailyWateringTime(dailyWateringTime: Int?) {
        this.dailyWateringTime = dailyWateringTime
    }
    fun getNotifications(): JSONObject? {
        return notifications
    }
    fun setNotifications(notifications: JSONObject?) {
        this.notifications = notifications
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="### JSON ### ">
    override fun jsonEncode(json: JSONObject) {
        super.jsonEncode(json)
        try {
            val pools = ArrayList<String?>()
            // A pool is written only if its identifier resolves in DataManager and is non-empty,
            // so stale identifiers are dropped on encode.
            connectedPools.filterNot { connectedPool -> connectedPool.remoteIdentifier.isEmpty() }.forEach { pools.add(it.remoteIdentifier) }
            // If anything in the try throws, the exception is swallowed and "pools" is simply
            // absent from the output.
            json.put("pools", JSONArray(pools))
        } catch (ignored: Exception) { }
    }
    override fun jsonDecode(jsonRepresentation: JSONObject) {
        super.jsonDecode(jsonRepresentation)
        // Both the inner and outer assignment target the same property; on success it ends up as
        // the built list, on any failure (e.g. no "pools" key) it becomes an empty list. Example:
        // ["p1","","p2"] yields ["p1","p2"].
        connectedPoolRemoteIdentifiers = try {
            this.connectedPoolRemoteIdentifiers = ArrayList()
            val pools = jsonRepresentation.getJSONArray("pools")
            for (i in 0 until pools.length()) {
                val poolRemoteIdentifier = pools.getString(i)
                if (poolRemoteIdentifier.isNotEmpty()) this.connectedPoolRemoteIdentifiers.add(
                    poolRemoteIdentifier
                )
            }
            connectedPoolRemoteIdentifiers
        } catch (ignored: Exception) {
            ArrayList()
        }
    }
    /**
     * Unlike jsonEncode there is no try here, so an exception while building the list propagates
     * to the caller.
     */
    override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)
        val pools = ArrayList<String?>()
        connectedPools.filterNot { connectedPool -> connectedPool.remoteIdentifier.isEmpty() }.forEach { pools.add(it.remoteIdentifier) }
        json.put("pools", JSONArray(pools))
    }
    override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        super.jsonIJCDecode(jsonRepresentation)

        connectedPoolRemoteIdentifiers = try {
            this.connectedPoolRemoteIdentifiers = ArrayList()
            val pools = jsonRepresentation.getJSONArray("pools")
            for (i in 0 until pools.length()) {
                val pool = pools.getJSONObject(i)
                // An id is kept only if DataManager already knows that pool, so pools must be
                // loaded before this decode or their links are lost.
                if (DataManager.getInstance().getConnectedPool(pool.getString("id")) != null) this.connectedPoolRemoteIdentifiers.add(
                    pool.getString("id")
                )
            }
            connectedPoolRemoteIdentifiers
        } catch (ignored: Exception) {
            ArrayList()
        }

        // A missing or non-numeric value gives null rather than failing the decode.
        currentDailyWaterConsumption = try { jsonRepresentation.getDouble("currentDailyWaterConsumption")
        } catch (e: Exception) { null }
        dailyWateringTime = try { jsonRepresentation.getInt("dailyWateringTime")
        } catch (e: Exception) { null }
        // optJSONObject yields null when the key is absent or not an object.
        notifications = jsonRepresentation.optJSONObject(JSON_CTES_NOTIFICATIONS)
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="### INTERNAL METHODS ### ">
    fun copyFieldsTo(other: ConnectedGarden) {
        super.copyFieldsTo(other)
        // The list is cloned so later edits to either garden's identifiers don't affect the other;
        // the strings themselves are shared.
        other.connectedPoolRemoteIdentifiers = connectedPoolRemoteIdentifiers.clone() as ArrayList<String>
        // Assigned by reference, so both gardens share and see changes to the same JSONObject.
        other.notifications = notifications
    }
    /**
     * Returns the first relay among the products, or null if there is none.
     */
    fun getRelayProduct(): Product? {
        return products.firstOrNull { product -> product.isRelayProduct() }
    }
    fun getWateringProducts(): ArrayList<Product> {
        // Matching uses manufacturerData.mType against the watering type set.
        return products.filter { product -> Product.getWateringTypes().contains(product.manufacturerData.mType) } as ArrayList<Product>
    }
    fun getLightingProducts(): ArrayList<Product> {
        // For the two LRMS RS485 DIN types a product counts as lighting only when isLRPower is
        // true; getNxProducts applies the opposite test to those types.
        return products.filter { product -> Product.getLightingTypes().contains(product.manufacturerData.mType) } .filter { product ->
            if (listOf(CtesWFBL.MTYPE_LRMS_RS485DIN_EU, CtesWFBL.MTYPE_LRMS_RS485DIN_US).contains(product.manufacturerData.type)) return@filter product.metadata.isLRPower
            else return@filter true
        } as ArrayList<Product>
    }
    fun getNxProducts(): ArrayList<Product> {
        return products.filter { product -> Product.getNXTypes().contains(product.manufacturerData.mType) } .filter { product ->
            if (listOf(CtesWFBL.MTYPE_LRMS_RS485DIN_EU, CtesWFBL.MTYPE_LRMS_RS485DIN_US).contains(product.manufacturerData.type)) return@filter !product.metadata.isLRPower
            else return@filter true
        } as ArrayList<Product>
    }
    /**
     * Own notifications come first, then pool cards are appended.
     */
    val notificationCards: ArrayList<ConnectedPool.NotificationCard> get() {
        val notificationCards = ArrayList<ConnectedPool.NotificationCard>()

        val notifications = getNotifications()
        notifications?.let {
            val keysIterator: Iterator<String> = it.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                val notificationJSON =
                    it.getJSONObject(key)
                val notificationCard = ConnectedPool.NotificationCard(key, notificationJSON)
                val deviceConcerned: Product? = DataManager.getInstance().getDeviceWithPlatformId(notificationCard.moduleIdentifier)
                if (deviceConcerned != null) {
                    // A card is kept only if its module resolves to a product that belongs to this
                    // garden and its type is recognised; unknown modules are skipped silently.
                    if (products.contains(deviceConcerned) && notificationCard.type != ConnectedPool.NotificationCard.NotificationCardType.Unknown)
                        notificationCards.add(notificationCard)
                }
            }
        }

        // Pool cards already in the list (by equals) are skipped, so a card reported both by the
        // garden and by a pool appears once.
        connectedPools.forEach { notificationCards.addAll(it.notificationCards.filter { notificationCard ->  !notificationCards.contains(notificationCard)}) }

        return notificationCards
    }
    /**
     * Every failure in the chain ends in errorRunnable, and each success step starts the next
     * network call. If DataManager holds no pools after the fetch, the pool steps are skipped and
     * only the device import runs.
     */
    fun importAccountData(successRunnable: Runnable, errorRunnable: Runnable) {
        NetworkingPool.getConnectedPools(
            {
                if (DataManager.getInstance().connectedPoolsList.isNotEmpty()) {
                    // Only the first pool in DataManager's list is attached; any others are
                    // ignored here.
                    val connectedPool = DataManager.getInstance().connectedPoolsList[0]
                    NetworkingPool.getConnectedPoolStatus(
                        connectedPool,
                        {
                            NetworkingPool.addConnectedPoolToConnectedGarden(
                                connectedPool,
                                this,
                                {
                                    // The garden's location is copied onto the pool before
                                    // updateIJCLocation is called with it.
                                    connectedPool.locationLabel = locationLabel
                                    connectedPool.longitude = longitude
                                    connectedPool.latitude = latitude
                                    DataManager.getInstance().addConnectedPoolToList(connectedPool)
                                    connectedPools.add(connectedPool)
                                    NetworkingPool.updateIJCLocation(
                                        connectedPool, {
                                            val gateway = connectedPool.gateway
                                            if (gateway != null) {
                                                // The gateway serial is added to this garden before
                                                // the inventory call starts.
                                                productsSerialNumbers.add(gateway.manufacturerData.sn)
                                                DeviceCommunicationWrapper(
                                                    gateway, {
                                                        importMyWelmevioDataAccount( {
                                                            successRunnable.run()
                                                        },
                                                            { errorRunnable.run() }
                                                        )
                                                    }, {
                                                        errorRunnable.run()
                                                    }
                                                ).inventory()
                                            } else importMyWelmevioDataAccount( {
                                                successRunnable.run()
                                            },
                                                { errorRunnable.run() }
                                            )
                                        },
                                        { errorRunnable.run() }
                                    )
                                },
                                { errorRunnable.run() })
                        },
                        { errorRunnable.run() }
                    )
                } else {
                    importMyWelmevioDataAccount( {
                        successRunnable.run()
                    },
                        { errorRunnable.run() }
                    )
                }
            },
            { errorRunnable.run() }
        )
    }
    /**
     * Inserts the single relay and the watering/lighting devices it covers; several situations end
     * with successRunnable and nothing added.
     */
    fun importMyWelmevioDataAccount(successRunnable: Runnable, errorRunnable: Runnable) {
        // Iterates over a shallow copy, so changes to DataManager's list during the loop don't
        // affect this pass.
        val allDevices = DataManager.getInstance().devicesList.clone() as ArrayList<Product>
        val allInsertableDevices = ArrayList<Product>()
        var relayToInsert: Product? = null
        for (product in allDevices) {
            if (Product.getWateringTypes().contains(product.manufacturerData.type) || product.isLightingProduct()) allInsertableDevices.add(product)
            // Any device outside the accepted categories stops the import. Example: devices
            // [relay, sprinkler, unknown] reach the unknown one, call success and return with
            // nothing added.
            if (!(product.canBeAddedToPool() || Product.getWateringTypes().contains(product.manufacturerData.type) || product.isLightingProduct() || product.isRelayProduct())) {
                successRunnable.run()
                return
            }
            if (product.isRelayProduct()) {
                // A second relay also stops the import with success, since it is unclear which
                // relay to insert.
                if (relayToInsert == null) relayToInsert = product
                else {
                    successRunnable.run()
                    return
                }
            }
        }
        // Without a relay no device is added, yet success is still reported.
        if (relayToInsert != null) {
            val insertableDevices = ArrayList<Product>()
            for (device in allInsertableDevices) {
                // Each candidate must be in the relay's inventory by serial or be LoRaWAN; one
                // mismatch aborts the whole insertion.
                if (relayToInsert.relayInventory.containsSN(device.manufacturerData.sn) || device.isLoRaWANProduct()) insertableDevices.add(device) else {
                    successRunnable.run()
                    return
                }
            }
            // One count per device; with no devices the latch starts at zero.
            val countDownLatch = CountDownLatch(insertableDevices.size)
            NetworkingModule.addModuleToGarden(
                relayToInsert,
                this, {
                    // The Worker thread receives the latch and a runnable that posts
                    // successRunnable to the main looper, so the callback runs on the UI thread.
                    Thread(Worker(countDownLatch, Runnable { Handler(Looper.getMainLooper()).post(Runnable { successRunnable.run() }) })).start()
                    insertableDevices.forEach {
                        NetworkingModule.addModuleToGarden(it, this,
                            {
                                // Serials are recorded only on success, but failures also count
                                // down so one failed device doesn't hold up the rest.
                                productsSerialNumbers.add(it.manufacturerData.sn)
                                countDownLatch.countDown()
                            },
                            { countDownLatch.countDown() }
                        )
                    }
                },
                { errorRunnable.run() }
            )
        } else {
            successRunnable.run()
        }
    }
    // </editor-fold>
}
