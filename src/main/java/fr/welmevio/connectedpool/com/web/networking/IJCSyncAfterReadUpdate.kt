/*
 * Non-suspending wrapper that passes the device to NetworkingModule.updateAndReportModuleDataSent.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.products.Product

fun ijcSyncAfterReadUpdate(
    device:Product
) {
    NetworkingModule.updateAndReportModuleDataSent(device)
}
