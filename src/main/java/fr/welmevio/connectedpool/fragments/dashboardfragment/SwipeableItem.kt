/*
 * Wraps a dashboard row so it can be dragged left to reveal an optional action button. A hidden
 * copy of the action is measured to set maxOffset and the End anchor of the drag state. The drag
 * offset moves the row, and the ratio of that offset to maxOffset sets how wide the visible action
 * is and when it fades in. Tapping the action snaps the row back and then reports the action text,
 * and a change of recomposeValue also snaps it back. Action draws the rounded button used by both
 * copies.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.snapTo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SwipeableItem(
    leftAction: String?,
    clickableItem: Boolean,
    onClickItem: () -> Unit,
    onClickAction: (String) -> Unit,
    recomposeValue: Any,
    item: @Composable RowScope.() -> Unit
) {

    val density = LocalDensity.current

    // Width in pixels of the measured action. It stays 0 until the hidden copy reports its size.
    var maxOffset by remember { mutableIntStateOf(0) }

    // Built on every recomposition but only applied inside onSizeChanged. For example, a 240 px
    // action gives End at -240f.
    val anchors = DraggableAnchors {
        DragValue.Start at 0f
        DragValue.End at -maxOffset.toFloat()
    }

    // Created once. On release, the row settles on the next anchor if it passed 40% of the gap
    // between anchors, or if it was flung faster than the 100 dp threshold converted with the
    // first density.
    val dragState = remember {
        AnchoredDraggableState(
            initialValue = DragValue.Start,
            positionalThreshold = { distance -> distance * 0.4f },
            velocityThreshold = {
                with(density) { 100.dp.toPx() }
            },
            snapAnimationSpec = tween(),
            decayAnimationSpec = exponentialDecay(),
        )
    }

    // Returns the row to rest whenever recomposeValue changes, so an action revealed for earlier
    // content does not stay open.
    LaunchedEffect(recomposeValue) {
        dragState.snapTo(DragValue.Start)
    }

    // This value drives both the reveal width and the fade below. For example, an offset of -120
    // with a maxOffset of 240 gives 0.5.
    val swipeProgress by remember { derivedStateOf { abs(dragState.offset / maxOffset) } }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Row height in pixels, fed to Action so the button matches the item. It reads 0 until the
        // row is first measured.
        var height by remember { mutableStateOf(0) }

        val coroutineScope = rememberCoroutineScope()

        if (leftAction != null) {
            // Invisible copy of the action, measured to know how far the item can be swiped
            Row(
                modifier = Modifier
                    .alpha(0f)
                    .onSizeChanged { size ->
                        maxOffset = size.width
                        // Until this runs, the state has no End anchor, so the row cannot be
                        // dragged open.
                        dragState.updateAnchors(anchors)
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Action(leftAction, with(density) { height.toDp() })
            }

            // Appears once past 30% of the way. For example, with maxOffset 240 and offset -90,
            // progress is 0.375 and the action is 90 px wide.
            AnimatedVisibility(
                visible = swipeProgress > 0.3f,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Row(
                    modifier = Modifier.width(with(density) { (maxOffset * swipeProgress).toDp() })
                ) {
                    Action(
                        action = leftAction,
                        height = with(density) { height.toDp() },
                        Modifier.clickable {
                            // Closes the row first, so it is already sliding back when the caller
                            // handles the action.
                            coroutineScope.launch { dragState.snapTo(DragValue.Start) }
                            onClickAction(leftAction)
                        }
                    )
                }
            }
        } else {
            // Without an action there is nowhere to swipe to, so the item rests on Start only.
            SideEffect { dragState.updateAnchors(DraggableAnchors { DragValue.Start at 0f }) }
        }

        // The offset is read in the placement lambda, so each drag frame moves the row without
        // recomposing its content.
        Row(
            modifier = Modifier
                .offset { IntOffset(dragState.requireOffset().roundToInt(), 0) }
                .clip(RoundedCornerShape(dashboardCardsRadius))
                .background(
                    ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f),
                )
                .onSizeChanged { size ->
                    height = size.height
                }
                .then(
                    if (clickableItem)
                        Modifier.clickable(onClick = onClickItem)
                    else Modifier
                )
                .padding(16.dp)
                .anchoredDraggable(dragState, Orientation.Horizontal),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Caller content is laid out inside the padded, draggable row.
            item()
        }
    }
}

/**
 * Draws the rounded action button. It is used both for the hidden measured copy and for the
 * visible clickable one.
 */
@Composable
fun Action(
    action: String,
    height: Dp,
    modifier: Modifier = Modifier
) {
    // The caller modifier comes after clip, so a clickable ripple stays inside the rounded shape.
    // The start padding keeps an 8 dp gap from the row.
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .height(height)
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .then(modifier)
            .background(
                ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f),
            )
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A single line keeps the text from wrapping while the visible copy is narrower than its
        // full width.
        Text(text = action, modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), maxLines = 1)
    }
}
