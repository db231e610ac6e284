/*
 * Builds the medium top app bar for the loaded clients screen, with a title from the clients
 * string resource and an actions slot filled by ClientLoadedTopBarActions. The coroutine scope,
 * both sheet states and their setter callbacks pass unchanged to the actions, so the bar holds no
 * state of its own. The given scroll behaviour controls how the bar collapses when linked content
 * scrolls.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import fr.welmevio.connectedpool.R
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class ClientLoadedTopBar(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val scope: CoroutineScope,
    private val onSetClientCreationSheetState: (Boolean) -> Unit,
    private val creationBottomSheetState: SheetState,
    private val onSetClientInvitationSheetState: (Boolean) -> Unit,
    private val invitationBottomSheetState: SheetState
) {
    @Composable
    operator fun invoke() {
        // Both container colours are transparent, so the screen behind the bar shows whether or
        // not content has scrolled under it.
        val colors = TopAppBarDefaults.mediumTopAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
            navigationIconContentColor = Color.Transparent
        )
        // Inside actions, invoke(this) hands the slot's RowScope to the actions object, which
        // builds a fresh instance on each recomposition.
        MediumTopAppBar(
            title = { Text(stringResource(id = R.string.clients)) },
            actions = {
                ClientLoadedTopBarActions(
                    scope = scope,
                    onSetClientCreationSheetState = onSetClientCreationSheetState,
                    creationBottomSheetState = creationBottomSheetState,
                    onSetClientInvitationSheetState = onSetClientInvitationSheetState,
                    invitationBottomSheetState = invitationBottomSheetState
                ).invoke(this)
            },
            colors = colors,
            scrollBehavior = scrollBehavior
        )
    }
}
