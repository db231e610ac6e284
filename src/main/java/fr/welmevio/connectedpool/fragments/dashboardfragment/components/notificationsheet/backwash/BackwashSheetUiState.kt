/*
 * Holds the pool controller product, possibly null, that the backwash sheet shows.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash

import fr.welmevio.connectedpool.data_model.products.Product

data class BackwashSheetUiState(
    val poolController: Product?
)
