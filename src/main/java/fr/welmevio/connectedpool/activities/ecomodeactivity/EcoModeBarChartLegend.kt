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
 * the same onSurface text colour.
 */
@Composable
fun ecoModeBarChartLegend() = listOf(
    EcoModeLegendEntry(
        text = stringResource(R.string.realConsumption),
        color = dark_Green,
        textColor = ConnectedPoolTheme.colors.onSurface
    ),
    EcoModeLegendEntry(
        text = stringResource(R.string.possibleSaving),
        color = dark_Blue,
        textColor = ConnectedPoolTheme.colors.onSurface
    ),
    EcoModeLegendEntry(
        text = stringResource(R.string.consumptionWithoutEcoMode),
        color = Color.Gray,
        textColor = ConnectedPoolTheme.colors.onSurface
    )
)
