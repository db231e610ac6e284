/*
 * Suspending wrapper that passes the device to NetworkingModule.IJCReportModuleDatasSent.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.products.Product

suspend fun ijcSyncAfterReadReport(
    device: Product
) {
    NetworkingModule.IJCReportModuleDatasSent(device)
}
