/*
 * Picks one server call: if module data changed, the cached device copy is sent through
 * updateIJCModule; otherwise a backup is added under the given name.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

suspend fun addBackupToModule(
    moduleDataHasChanged: Boolean,
    device: Product,
    name: String,
) {
    if (moduleDataHasChanged){
        var deviceCache = DataManager.getInstance().getDeviceCache(device)
        NetworkingModule.updateIJCModule(
            deviceCache
        )
    } else {
        NetworkingModule.addBackup(device, name)
    }
}
