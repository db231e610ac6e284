package fr.welmevio.connectedpool.activities.ecomodeactivity

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.EcoModeLegendEntry
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.dark_Blue
import fr.welmevio.connectedpool.ui.theme.dark_Green

/**
 * Must be called from a composable because it reads string resources and theme colours. Entries
 * appear in this order (real consumption, possible saving, consumption without eco mode), all with
 * the same onSurface stroke.
 */
@Composable
fun ecoModeBarChartLegend() = listOf(
    EcoModeLegendEntry(
        label = stringResource(R.string.realConsumption),
        labelColor = dark_Green,
        strokeColor = ConnectedPoolTheme.colors.onSurface
    ),
    EcoModeLegendEntry(
        label = stringResource(R.string.possibleSaving),
        labelColor = dark_Blue,
        strokeColor = ConnectedPoolTheme.colors.onSurface
    ),
    EcoModeLegendEntry(
        label = stringResource(R.string.consumptionWithoutEcoMode),
        labelColor = Color.Gray,
        strokeColor = ConnectedPoolTheme.colors.onSurface
    )
)
