/*
 * Wraps the clients search bar as a callable object that a lazy list item invokes with its
 * LazyItemScope. The bar fills the row width with 16dp of vertical padding and takes its state
 * from the loaded UI state. Changes to that state, as an Int, and to the search text go back
 * through the two callbacks and are not stored here.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.fragments.clientsfragment.component.ClientsSearchBar

internal class ClientLoadedSearchBarItem(
    private val uiState: ClientsUiState.Loaded,
    private val setSearchState: (Int) -> Unit,
    private val updateSearchFilter: (String) -> Unit
) {
    /**
     * The opt-in lets this composable call APIs marked ExperimentalMaterial3Api.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.apply {
            ClientsSearchBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                searchState = uiState.searchBarState,
                setSearchState = setSearchState,
                setSearchValue = updateSearchFilter
            )
        }
    }
}
