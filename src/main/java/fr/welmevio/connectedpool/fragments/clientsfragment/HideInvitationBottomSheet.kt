package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * hide() suspends until the slide-out animation ends, so the flag clears only afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideInvitationBottomSheet(
    state: SheetState,
    onSetClientInvitationSheetState: (Boolean) -> Unit,
) {
    // Hide the bottom sheet
    state.hide()

    // Notify that the invitation bottom sheet should be hidden
    onSetClientInvitationSheetState(false)
}
