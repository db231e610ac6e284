/*
 * Holds reusable Compose content as `internal` lambda values so they can be passed directly as
 * slot parameters: a direction-aware back arrow and a small muted note for list items.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

/**
 * A null `contentDescription` means accessibility services skip the icon. The auto-mirrored
 * variant flips in right-to-left layouts.
 */
internal val ecoModeBackIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

/**
 * The `LazyItemScope` receiver lets this be passed as lazy-list item content. The start inset of
 * 16 + 6 = 22dp offsets it from the list edge.
 */
internal val impreciseConsumptionNote: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        stringResource(R.string.equipmentDoesNotAllowPreciseConsumptionCalculation),
        modifier = Modifier.padding(start = 16.dp + 6.dp, top = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline
    )
}
