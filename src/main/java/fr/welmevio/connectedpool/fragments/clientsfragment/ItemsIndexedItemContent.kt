/*
 * Renders the client pool at a given index of a lazy list, passing the pool, the loaded state and
 * the four pool callbacks on to ClientPool.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.ConnectedPool

class ItemsIndexedItemContent(
    private val items: List<ConnectedPool>,
    private val uiState: ClientsUiState.Loaded,
    private val onSelectClientPool: (ConnectedPool) -> Unit,
    private val getPoolOwnerName: (ConnectedPool) -> String,
    private val onClickEditPool: (ConnectedPool) -> Unit,
    private val onDeleteCustomerFromPool: (ConnectedPool) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        scope.apply {
            // items[i] throws when i is outside items, so callers must pass a valid index into
            // this list.
            val pool = items[i]
            // Trailing spacing is 12.dp, except at the last index of uiState.clientsPools, which
            // gets 0.dp. For example, with 3 pools, index 2 gets 0.dp. The zero case falls on the
            // last row only when items and clientsPools have the same size.
            ClientPool(
                pool,
                uiState,
                onSelectClientPool,
                getPoolOwnerName,
                onClickEditPool,
                onDeleteCustomerFromPool,
                if (i == uiState.clientsPools.lastIndex) 0.dp else 12.dp
            )
        }
    }
}
