/*
 * Groups products by serial number, stores a location and weather data for the group, converts the
 * group to and from two JSON layouts, and runs remote reads or writes over its products one at a
 * time. Each instance registers on the default EventBus when built. The batch methods fill
 * batchProducts and batchPhase and start the first product. onProductEvent then removes the
 * finished head, starts the next product, and posts a batch-complete ProductEvent with a null
 * product once the queue is empty.
 */
package fr.welmevio.connectedpool.data_model.models

import android.location.Address

import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
open class DeviceGroup {
    /**
     * An empty string means the value is unset. jsonEncode and jsonIJCEncode leave out the key
     * when its identifier is empty.
     */
    var remoteIdentifier = ""
    var ownerIdentifier = ""
    var siteIdentifier = ""
    /**
     * This list may hold empty or unknown serial numbers. The products getter filters them out,
     * but the list itself keeps them.
     */
    var productsSerialNumbers = ArrayList<String>()
    var locationLabel = ""
    /**
     * Double.MAX_VALUE marks a coordinate as unset. isLocationSet checks for it, and jsonDecode
     * uses the same default when the key is missing.
     */
    var latitude = Double.MAX_VALUE
    var longitude = Double.MAX_VALUE
    var dailyWeather: JSONObject? = null
    var hourlyWeather: JSONObject? = null
    var weeklyWeather: JSONObject? = null
    /**
     * Null here means absent. The encoders skip null values, and the decoders only overwrite these
     * fields when the key is present.
     */
    var name: String? = null
    var limitedAccess: Boolean? = null

    init {
        // Without this registration onProductEvent would never be called, so a batch would stop
        // after its first product. Instances made by clone register too.
        EventBus.getDefault().register(this)
    }

    // Resolved from the serial numbers; only devices known to the DataManager are returned
    var products: ArrayList<Product> = ArrayList()
        get() {
            // The getter builds a new list on each call and never reads the backing field, so
            // changing the returned list does not change the group. Example: serials ["A", "",
            // "B"] with only B known to DataManager gives [product B].
            val ret = ArrayList<Product>()
            val realProductsSerialNumbers = ArrayList<String>()
            for (serialNumber in productsSerialNumbers) {
                if (serialNumber.isEmpty()) {
                    continue
                }
                // The device is looked up again in the second loop, and the !! there assumes it is
                // still known to DataManager between the two loops.
                if (DataManager.getInstance().getDevice(serialNumber) == null) {
                    continue
                }
                realProductsSerialNumbers.add(serialNumber)
            }
            for (serialNumber in realProductsSerialNumbers) {
                ret.add(DataManager.getInstance().getDevice(serialNumber)!!)
            }
            return ret
        }

    /**
     * This is the queue of the running batch. Its head is the product whose request is in flight,
     * and onProductEvent removes that head when a matching event arrives.
     */
    var batchProducts: ArrayList<Product>? = null
        get() = field
        set(value) {
            field = value
        }
    /**
     * Holds Requester.PHASE_STATUS or PHASE_CONFIG. onProductEvent uses it to decide whether the
     * next product gets a read or a write.
     */
    var batchPhase: Int = 0
        get() {
            return field
        }
        set(value) {
            field = value
        }

    open fun getLocationString(address: Address): String {
        var ret: String = ""
        for (i in 0..address.maxAddressLineIndex){
            ret += address.getAddressLine(i)
            if(i < address.maxAddressLineIndex)
                ret += ", "
        }
        return ret
    }

    /**
     * Works like getLocationString but starts at index 1, so the first line is dropped. An address
     * with one line (max index 0) gives "".
     */
    open fun getLocationStringWithoutFirst(address: Address): String {
        var ret: String = ""
        for (i in 1..address.maxAddressLineIndex){
            ret += address.getAddressLine(i)
            if(i < address.maxAddressLineIndex)
                ret += ", "
        }
        return ret
    }


    /**
     * The label stores the full joined address, including its first line.
     */
    open fun setLocation(address: Address) {  this.locationLabel = getLocationString(address);this.latitude = address.latitude;this.longitude = address.longitude }
    /**
     * All three values must be set. A label left with default coordinates counts as unset, but
     * coordinates of 0.0 count as set.
     */
    fun isLocationSet(): Boolean {
        if (locationLabel.isEmpty())
            return false
        if (latitude == Double.MAX_VALUE)
            return false
        if (longitude == Double.MAX_VALUE)
            return false
        return true
    }

    companion object {
        /**
         * Maps a numeric weather code to a one-glyph string. Codes with no case, such as 9, 10,
         * 27, 28 or anything above 44, return the else glyph.
         */
        fun getWeatherIconString(code: Int): String {
            when(code) {
                1 ->  return "\uf00d"
                2 ->  return "\uf00d"
                3 ->  return "\uf00c"
                4 ->  return "\uf00c"
                5 ->  return "\uf0b6"
                6 ->  return "\uf002"
                7 ->  return "\uf002"
                8 ->  return "\uf07d"
                11 -> return "\uf003"
                12 -> return "\uf009"
                13 -> return "\uf009"
                14 -> return "\uf009"
                15 -> return "\uf010"
                16 -> return "\uf010"
                17 -> return "\uf010"
                18 -> return "\uf019"
                19 -> return "\uf01b"
                20 -> return "\uf00a"
                21 -> return "\uf00a"
                22 -> return "\uf01b"
                23 -> return "\uf00a"
                24 -> return "\uf076"
                25 -> return "\uf0b5"
                26 -> return "\uf019"
                29 -> return "\uf017"
                30 -> return "\uf055"
                31 -> return "\uf053"
                32 -> return "\uf021"
                33 -> return "\uf02e"
                34 -> return "\uf02e"
                35 -> return "\uf083"
                36 -> return "\uf083"
                37 -> return "\uf031"
                38 -> return "\uf080"
                39 -> return "\uf029"
                40 -> return "\uf029"
                41 -> return "\uf02d"
                42 -> return "\uf02d"
                43 -> return "\uf02a"
                44 -> return "\uf02a"
                else -> return "\uf07b"
            }
        }
    }

    /**
     * Writes into the caller's object. "modules" is always written, even as an empty array. Any
     * exception is swallowed, so the object can be left partly filled.
     */
    open fun jsonEncode(json: JSONObject) {
        try {
            if (remoteIdentifier.isNotEmpty())
                json.put("id", remoteIdentifier)
            if (ownerIdentifier.isNotEmpty())
                json.put("owner", ownerIdentifier)
            if (siteIdentifier.isNotEmpty())
                json.put("site", siteIdentifier)
            val pSerialNumbers = ArrayList<String>()
            val realProductsSerialNumbers = ArrayList<Product>()
            // Serial numbers come from the resolved products, so serials that DataManager does not
            // know are not written.
            for (product in products) {
                if (product.manufacturerData.getSN().isEmpty()) {
                    continue
                }
                if (DataManager.getInstance().getDevice(product) == null) {
                    continue
                }
                realProductsSerialNumbers.add(product)
            }
            for (currentProduct in realProductsSerialNumbers) {
                pSerialNumbers.add(currentProduct.manufacturerData.getSN())
            }
            json.put("modules", JSONArray(pSerialNumbers))
            if (isLocationSet()) {
                json.put("address", locationLabel)
                json.put("latitude", latitude)
                json.put("longitude", longitude)
            }
            if (name != null)
                json.put("name", name)
            if (limitedAccess != null)
                json.put("limitedAccess", limitedAccess)
        } catch (e: Exception) {}
    }

    /**
     * Identifiers, address and coordinates are always overwritten. A missing "id", "owner" or
     * "site" becomes "" through optString, while name and limitedAccess keep their old values
     * unless present.
     */
    open fun jsonDecode(jsonRepresentation: JSONObject) {

        remoteIdentifier = jsonRepresentation.optString("id")

        val jsonOwner = jsonRepresentation.optJSONObject("owner")
        // Accepts either an object with "id" or a plain string. Example: {"owner":{"id":"u1"}}
        // gives "u1". With {"owner":"u1"}, optJSONObject returns null and the fallback reads "u1".
        ownerIdentifier = jsonOwner?.optString("id")?: jsonRepresentation.optString("owner")

        val jsonSite = jsonRepresentation.optJSONObject("site")
        siteIdentifier = jsonSite?.optString("id")?: jsonRepresentation.optString("site")

        try {
            productsSerialNumbers = ArrayList()
            // getJSONArray throws when "modules" is missing or not an array, and so can getString
            // on an element. In both cases the catch leaves an empty list, not a partial one.
            val jsonSerialNumbers = jsonRepresentation.getJSONArray("modules")
            for (i in 0 until jsonSerialNumbers.length()) {
                val currentSerialNumber = jsonSerialNumbers.getString(i)
                if (currentSerialNumber.isEmpty())
                    continue
                productsSerialNumbers.add(currentSerialNumber)
            }
        } catch (e: Exception) {
            productsSerialNumbers = ArrayList()
        }
        locationLabel = jsonRepresentation.optString("address")
        // A missing coordinate gets the MAX_VALUE default, so isLocationSet returns false after
        // decoding.
        latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
        if (jsonRepresentation.has("name"))
            name = jsonRepresentation.optString("name")
        if (jsonRepresentation.has("limitedAccess"))
            limitedAccess = jsonRepresentation.optBoolean("limitedAccess")
    }

    /**
     * The layout is like jsonEncode, but modules are written as idIJC values and limitedAccess is
     * not written. There is no try/catch, so exceptions from put reach the caller.
     */
    open fun jsonIJCEncode(json: JSONObject) {
        if (remoteIdentifier.isNotEmpty())
            json.put("id", remoteIdentifier)
        if (ownerIdentifier.isNotEmpty())
            json.put("owner", ownerIdentifier)
        if (siteIdentifier.isNotEmpty())
            json.put("site", siteIdentifier)
        val pSerialNumbers = JSONArray()
        val realProductsSerialNumbers = ArrayList<Product>()
        for (product in products) {
            // Products with an empty idIJC are left out of "modules".
            if (product.manufacturerData.idIJC.length > 0) {
                realProductsSerialNumbers.add(product)
            }
        }
        for (currentProduct in realProductsSerialNumbers) {
            pSerialNumbers.put(currentProduct.manufacturerData.idIJC)
        }
        json.put("modules", pSerialNumbers)
        if (isLocationSet()) {
            json.put("address", locationLabel)
            json.put("latitude", latitude)
            json.put("longitude", longitude)
        }
        if (name != null)
            json.put("name", name)
    }

    /**
     * Each field is only overwritten when its key is present, so this can apply a partial update
     * on top of the current state.
     */
    open fun jsonIJCDecode(jsonRepresentation: JSONObject) {

        if (jsonRepresentation.has("id"))
            remoteIdentifier = jsonRepresentation.optString("id")

        if (jsonRepresentation.has("owner")) {
            val jsonOwner = jsonRepresentation.optJSONObject("owner")
            ownerIdentifier = jsonOwner?.optString("id") ?: jsonRepresentation.optString("owner")
        }

        if (jsonRepresentation.has("site")) {
            val jsonSite = jsonRepresentation.optJSONObject("site")
            siteIdentifier = jsonSite?.optString("id") ?: jsonRepresentation.optString("site")
        }

        if (jsonRepresentation.has("modules")) {
            try {
                productsSerialNumbers = ArrayList()
                val jsonProducts = jsonRepresentation.getJSONArray("modules")
                for (i in 0 until jsonProducts.length()) {
                    // Entries are objects whose "id" is a platform identifier. That identifier is
                    // turned back into a serial number through DataManager, so non-object entries
                    // and identifiers unknown to DataManager are dropped. Devices must therefore
                    // be loaded before decoding.
                    val jsonProduct = jsonProducts.optJSONObject(i) ?: continue
                    val remoteProductIdentifier = jsonProduct.optString("id")
                    if (remoteProductIdentifier.isEmpty())
                        continue
                    if (DataManager.getInstance().getDeviceWithPlatformId(remoteProductIdentifier) == null)
                        continue
                    productsSerialNumbers.add(DataManager.getInstance().getDeviceWithPlatformId(remoteProductIdentifier)!!.manufacturerData.getSN())
                }
            } catch (e: Exception) {
                productsSerialNumbers = ArrayList()
            }
        }

        if (jsonRepresentation.has("address"))
            locationLabel = jsonRepresentation.optString("address")
        if (jsonRepresentation.has("latitude"))
            latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        if (jsonRepresentation.has("longitude"))
            longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
        if (jsonRepresentation.has("name"))
            name = jsonRepresentation.optString("name")
        // This layout reads the flag from "limited", while jsonDecode reads "limitedAccess".
        if (jsonRepresentation.has("limited"))
            limitedAccess = jsonRepresentation.optBoolean("limited")
    }

    /**
     * Copies by a jsonEncode/jsonDecode round trip, so the copy holds only what jsonEncode writes.
     * Weather data, batch state and serials unknown to DataManager are not carried over.
     */
    open fun clone(): DeviceGroup {
        val obj = JSONObject()
        this.jsonEncode(obj)
        val copy = DeviceGroup()
        copy.jsonDecode(obj)
        return copy
    }

    /**
     * The serial list is copied into a new ArrayList, so the two groups do not share it. The
     * weather JSONObjects are shared by reference. weeklyWeather, limitedAccess and batch state in
     * other are left as they were.
     */
    open fun copyFieldsTo(other: DeviceGroup) {
        other.remoteIdentifier = this.remoteIdentifier
        other.ownerIdentifier = this.ownerIdentifier
        other.siteIdentifier = this.siteIdentifier
        other.productsSerialNumbers = ArrayList(this.productsSerialNumbers)
        other.locationLabel = this.locationLabel
        other.latitude = this.latitude
        other.longitude = this.longitude
        other.dailyWeather = this.dailyWeather
        other.hourlyWeather = this.hourlyWeather
        other.name = this.name
    }

    /**
     * Takes a snapshot of products, narrows it to the body's "serialNumbers" when that array is
     * given, and starts a remote read on the first product only. onProductEvent chains the rest.
     */
    open fun batchDevicesStatus(jsonBody: JSONObject?) {
        batchProducts = ArrayList(products)
        batchPhase = Requester.PHASE_STATUS
        val base64encodedModules = jsonBody?.optJSONArray("serialNumbers")
        // Keep only the products whose serial number is listed in the request
        if (batchProducts != null && base64encodedModules != null) {
            // Order follows products, not the request. Example: products A, B, C with
            // serialNumbers ["C", "A"] give [A, C].
            val newBatchProducts = ArrayList<Product>()
            for (product in batchProducts!!) {
                var isIncluded = false
                for (i in 0..base64encodedModules.length()) {
                    val serialNumber = base64encodedModules.optString(i)
                    if (serialNumber == product.manufacturerData.getSN()) {
                        isIncluded = true
                        break
                    }
                }
                if (isIncluded)
                    newBatchProducts.add(product)
            }
            batchProducts = newBatchProducts
        }
        // With a null body or no "serialNumbers", every resolved product is read. With an empty
        // queue, the completion event is posted at once.
        if (batchProducts != null && batchProducts!!.size > 0) {
            batchProducts!![0].readState(Requester.RequesterType.remote)
        } else {
            EventBus.getDefault().post(ProductEvent(null, ProductEvent.BATCH_DEVICES_UPDATED))
        }
    }

    /**
     * The same flow as batchDevicesStatus, but in the config phase, writing each product's
     * configuration instead of reading its state.
     */
    open fun batchDevicesWrite(jsonBody: JSONObject?) {
        batchProducts = ArrayList(products)
        batchPhase = Requester.PHASE_CONFIG
       val base64encodedModules = jsonBody?.optJSONArray("serialNumbers")
        // Keep only the products whose serial number is listed in the request
        if (batchProducts != null && base64encodedModules != null) {
            val newBatchProducts = ArrayList<Product>()
            for (product in batchProducts!!) {
                var isIncluded = false
                for (i in 0..base64encodedModules.length()) {
                    val serialNumber = base64encodedModules.optString(i)
                    if (serialNumber == product.manufacturerData.getSN()) {
                        isIncluded = true
                        break
                    }
                }
                if (isIncluded)
                    newBatchProducts.add(product)
            }
            batchProducts = newBatchProducts
        }
        if (batchProducts != null && batchProducts!!.size > 0) {
            // The configuration to write is taken from DataManager.getDeviceCache at the moment
            // each product's turn starts.
            batchProducts!![0].writeConfiguration(DataManager.getInstance().getDeviceCache(batchProducts!![0]), Requester.RequesterType.remote)
        } else {
            EventBus.getDefault().post(ProductEvent(null, ProductEvent.BATCH_DEVICES_WRITTEN))
        }
    }

    // Advances the batch to the next product once the current one has finished
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onProductEvent(event: ProductEvent) {
        // Only an event about the current head product moves the batch forward. Events for other
        // products, or events arriving while no batch is queued, are ignored.
        if (this.batchProducts != null && this.batchProducts!!.size > 0 && event.product != null && event.product == this.batchProducts!![0]) {
            // ERROR_COM also removes the head, so a product that fails does not stall the batch.
            // Other event types leave the queue as it is.
            if (event.type == ProductEvent.ERROR_COM || event.type == ProductEvent.DEVICE_UPDATED || event.type == ProductEvent.DEVICE_WRITTEN) {
                this.batchProducts!!.removeAt(0)
                // batchPhase holds whatever the last batch method set. Starting a new batch while
                // one is running replaces both the queue and the phase.
                when (this.batchPhase) {
                    Requester.PHASE_STATUS -> {
                        if (this.batchProducts != null && this.batchProducts!!.size > 0) {
                            this.batchProducts!![0].readState(Requester.RequesterType.remote)
                        } else {
                            EventBus.getDefault().post(ProductEvent(null, ProductEvent.BATCH_DEVICES_UPDATED))
                        }
                    }
                    Requester.PHASE_CONFIG -> {
                        // Reports are sent only after a successful write, not after ERROR_COM.
                        if (event.type == ProductEvent.DEVICE_WRITTEN) {
                            NetworkingModule.IJCReportModuleDatasSent(event.product!!, null, null)
                            NetworkingProgram.IJCReportProgramsDatasSent(event.product!!)
                        }
                        if (this.batchProducts != null && this.batchProducts!!.size > 0) {
                            this.batchProducts!![0].writeConfiguration(DataManager.getInstance().getDeviceCache(this.batchProducts!![0]), Requester.RequesterType.remote)
                        } else {
                            // The completion event carries a null product, so it never matches a
                            // batch head here.
                            EventBus.getDefault().post(ProductEvent(null, ProductEvent.BATCH_DEVICES_WRITTEN))
                        }
                    }
                }
            }
        }
    }

}
