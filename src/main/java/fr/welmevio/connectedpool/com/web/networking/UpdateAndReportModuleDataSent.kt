/*
 * Pushes the device's module data to the server and records the outcome. A success clears the
 * just-created flag, saves the device and sends a report. A failure stamps the current time into
 * sentAt and saves.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

suspend fun updateAndReportModuleDataSent(device: Product) {
    NetworkingModule.updateIJCModule(device).let {
        if (it.isSuccess) {
            device.generalData.setJustCreated(false)
            DataManager.getInstance().saveProduct(device)
            NetworkingModule.IJCReportModuleDatasSent(device)
        }
        // A Result is either a success or a failure, so exactly one of these two branches runs.
        if(it.exceptionOrNull() != null) {
            val time = WFBLUtils.getTimeRepresentation()
            device.generalData.sentAt = time
            DataManager.getInstance().saveProduct(device)
        }
    }
}
