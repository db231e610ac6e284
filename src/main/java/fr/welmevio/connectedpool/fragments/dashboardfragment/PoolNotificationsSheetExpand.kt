/*
 * Wraps the backwash sheet's expand call as a suspending function object; the scope argument is
 * ignored, so expand runs in the caller's coroutine.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class PoolNotificationsSheetExpand(
    private val backwashNotificationSheetState: SheetState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        backwashNotificationSheetState.expand()
    }
}
