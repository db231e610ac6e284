/*
 * Holds the optional pool controller product for the backwash sheet and passes it straight into a
 * BackwashSheetUiState.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash

import fr.welmevio.connectedpool.data_model.products.Product

data class BackwashSheetViewModelState(
    val poolController: Product?,
) {
    fun toUiState(): BackwashSheetUiState =
        BackwashSheetUiState(
            poolController
        )
}
