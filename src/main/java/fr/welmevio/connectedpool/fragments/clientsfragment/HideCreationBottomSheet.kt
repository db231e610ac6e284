package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * hide() suspends until the slide-out animation ends, so the flag clears only afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideCreationBottomSheet(
    state: SheetState,
    onSetClientCreationSheetState: (Boolean) -> Unit,
) {
    // Hide the bottom sheet
    state.hide()

    // Notify that the creation bottom sheet should be hidden
    onSetClientCreationSheetState(false)
}
