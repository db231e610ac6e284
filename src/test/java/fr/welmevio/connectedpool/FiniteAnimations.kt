package fr.welmevio.connectedpool

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlin.coroutines.cancellation.CancellationException

/**
 * Under Robolectric a run of the main looper never ends while a screen asks for a frame at every
 * frame (a popup menu or sheet following its anchor, a spinner turning): the recomposers of the
 * screens end such endless animations, as Compose's own test rule does.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
object FiniteAnimations : InfiniteAnimationPolicy {

    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
        throw CancellationException("an endless animation, ended under test")

    @JvmStatic
    fun install() = WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(this) }

    @JvmStatic
    fun uninstall() = WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
}
