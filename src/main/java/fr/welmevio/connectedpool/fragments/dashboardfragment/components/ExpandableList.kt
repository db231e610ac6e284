/*
 * Draws a collapsible section for a lazy list: a tappable header row with a rotating chevron, then
 * the section's composable content only while expanded. The caller owns the state and passes
 * isExpanded plus a callback, so a tap only reports the click and nothing changes until the caller
 * flips the flag.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.connectedPoolTypography

/**
 * As an extension on LazyItemScope, this can only be called from inside a lazy list item block.
 */
@Composable
fun LazyItemScope.ExpandableSection(
    modifier: Modifier = Modifier,
    sectionData: SectionData,
    color: Color,
    isExpanded: Boolean,
    triggerExpandedState: () -> Unit
) {
    // isExpanded turns the chevron and decides whether the body below is composed.
    Column(modifier = modifier) {
        SectionHeader(
            text = sectionData.headerText,
            color = color,
            isExpanded = isExpanded,
            onHeaderClick = triggerExpandedState
        )
        // When collapsed, the body leaves composition, so state remembered inside content is lost
        // and rebuilt on the next expand.
        if (isExpanded) {
            SectionBody(content = sectionData.content)
        }
    }
}

@Composable
fun SectionHeader(
    text: String,
    color: Color,
    isExpanded: Boolean,
    onHeaderClick: () -> Unit
) {
    // The interaction source is remembered so it survives recomposition, and indication null
    // removes the tap ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clickable(interactionSource = interactionSource, indication = null) { onHeaderClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text all the width the icon leaves, so long headers wrap and the
        // chevron stays at the end, aligned with the first line.
        Text(
            modifier = Modifier.weight(1f),
            text = text,
            style = connectedPoolTypography.titleMedium,
            color = color,
        )
        // Chevron points down when the section is expanded
        val angle by animateFloatAsState(
            if (isExpanded) 90f else 0f,
            label = "sectionRotation",
            animationSpec = tween(durationMillis = 500)
        )
        // The angle animates between 0 and 90 degrees over 500 ms, and a toggle mid-turn continues
        // from the current angle.
        Icon(
            modifier = Modifier.rotate(angle),
            painter = painterResource(id = R.drawable.ic_chevron_right),
            tint = color,
            contentDescription = null
        )
    }
}

@Composable
fun SectionBody(
    content: @Composable () -> Unit
) {
    // No wrapping layout is added, so content lays out directly in the section's Column.
    content()
}
