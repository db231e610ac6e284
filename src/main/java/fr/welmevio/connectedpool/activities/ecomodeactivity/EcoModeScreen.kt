/*
 * Shows the eco mode screen. The view model's UI state is collected, and a spinner is drawn while
 * it is loading. Once loaded, a scaffold holds a lazy list with the chart card, the yearly
 * estimation card and swipeable notifications. A tap on a period button is passed up to
 * viewModel.selectEcoPeriod. The highlighted button is read back from uiState.selectedEcoPeriod,
 * so the selection only moves when the state changes. X-axis labels come from date extensions, and
 * month numbers are turned into names by getMonths and getLabelResPerMonthValue.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.EcoModeBarChart
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.EcoChartData
import fr.welmevio.connectedpool.extensions.getLastXMonthsValues
import fr.welmevio.connectedpool.extensions.getLastXYearStringValues
import fr.welmevio.connectedpool.fragments.dashboardfragment.ActionItem
import fr.welmevio.connectedpool.fragments.dashboardfragment.SwipeableItem
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius

import java.util.Date

@Composable
fun EcoModeScreen(
    viewModel: EcoModeViewModel,
    onNavigateBack: () -> Unit
) {
    // Collection follows the lifecycle, so the flow is not collected while the screen is stopped,
    // and each new value triggers recomposition.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Binding the delegated value to a local val lets the compiler smart-cast it to Loaded, which
    // a delegated property cannot be.
    when (val state = uiState) {
        is EcoModeUiState.Loading -> {
            // Afficher un indicateur de chargement
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The Box aligns to TopStart, but this modifier overrides it for the spinner, so
                // the spinner sits centred on screen.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }

        is EcoModeUiState.Loaded -> {
            // The method reference hands period taps straight to the view model without wrapping
            // them in a lambda.
            EcoModeLoadedScreen(state, onNavigateBack, viewModel::selectEcoPeriod)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcoModeLoadedScreen(
    uiState: EcoModeUiState.Loaded,
    onNavigateBack: () -> Unit,
    onSelectEcoPeriod: (EcoPeriod) -> Unit
) {

    // The context is read here during composition because the notification click callback runs
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            R.string.eco_mode_indicator,
                            stringResource(uiState.indicatorType.labelResId)
                        )
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The content description is a literal, not a string resource, so screen
                        // readers get it in one language only.
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back arrow")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(ConnectedPoolTheme.colors.background)
            )
        }
    ) {
       // The scaffold's padding is applied as content padding, so the first item starts below the
       // top bar but the list can still scroll under it.
       LazyColumn (
           contentPadding = it
       ) {

            // The chart card and the water-level text are added only when chart data is non-null.
            // Otherwise the list opens with the yearly card.
            uiState.ecoChartData?.let { ecoChartData ->
                item {
                    EcoModeChartCard(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        selectedEcoPeriod = uiState.selectedEcoPeriod,
                        onSelectEcoPeriod = onSelectEcoPeriod,
                        chartData = ecoChartData
                    )
                }
                // The label is a hard-coded literal and appears only when the equipment has no
                // level regulator.
                if (!uiState.waterEquipment.hasWaterLevelRegulator) {
                    item {Text("Sans gestion de niveau")}
                }

            }

            item {
                YearlyEstimationCard(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        end = 16.dp,
                        top = 16.dp,
                        bottom = 8.dp
                    ),
                    yearlyData = uiState.yearlyConsumption,
                    interPadding = 5.dp,
                    fontSize = 12.sp
                )
            }

            // Each notification becomes one swipeable row. leftAction is null when the
            // notification has no action title. The action callback ignores its own argument and
            // runs the notification's selectionHandler with the captured context; a null handler
            // does nothing.
            items(uiState.notifications) { notification ->
                SwipeableItem(
                    leftAction = notification.actionTitleResId?.let {
                        stringResource(id = it)
                    },
                    false,
                    onClickItem = { },
                    onClickAction = { notif ->
                        notification.selectionHandler?.invoke(context, notification)
                    },
                    recomposeValue = notification
                ) {
                    ActionItem(
                        title = notification.title,
                        date = notification.sinceWhen,
                        message = notification.message ?: ""
                    )
                }
            }
        }

    }
    
}

@Composable
fun EcoModeChartCard(
    modifier: Modifier,
    selectedEcoPeriod: EcoPeriod,
    onSelectEcoPeriod: (EcoPeriod) -> Unit,
    chartData: EcoChartData
) {
    // With no entries, only a centred "no data" text is drawn. The period buttons are then hidden,
    // so the period cannot be changed from this card.
    if (chartData.entries.isNotEmpty()) {
        Surface(
            modifier = modifier,
            tonalElevation = 3.dp,
            shape = RoundedCornerShape(dashboardCardsRadius),
        ) {
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth(),
                    space = 1.dp
                ) {
                    // Each button's shape depends on its index: the first is rounded on the left,
                    // middle ones are rectangles and the last is rounded on the right. With three
                    // periods, lastIndex is 2, so 1..<2 makes only index 1 a rectangle and index 2
                    // falls to the right-rounded else branch. With a single period, it would get
                    // only the left rounding.
                    EcoPeriod.entries.forEachIndexed { index, ecoPeriod ->
                        SegmentedButton(
                            modifier = Modifier,
                            shape = when(index) {
                                0 -> RoundedCornerShape(
                                    topStartPercent = 50,
                                    topEndPercent = 0,
                                    bottomStartPercent = 50,
                                    bottomEndPercent = 0
                                )
                                in 1..<EcoPeriod.entries.lastIndex -> RectangleShape

                                else -> RoundedCornerShape(
                                    topStartPercent = 0,
                                    topEndPercent = 50,
                                    bottomStartPercent = 0,
                                    bottomEndPercent = 50
                                )
                            },
                            selected = (selectedEcoPeriod == ecoPeriod),
                            onClick = { onSelectEcoPeriod(ecoPeriod) }
                        ) {
                            Text(stringResource(ecoPeriod.labelResId))
                        }
                    }
                }
                // Four evenly spaced labels from 0 to the maximum.
                // A maximum of 90 gives "0", "30", "60", "90".
                val ylabels = IntRange(0, 3).map {
                    val localValue = (chartData.maxMetricEntry.value / 3) * it
                    "$localValue"
                }

                // The current date is taken on every recomposition, so the axis labels always
                // count back from now.
                val startDate = Date()
                // Both label lists are built whatever the period is, although only one of them is
                // used below.
                val lastMonthsStringValues =
                    startDate.getLastXYearStringValues(6).reversed()
                val lastMonthsIntValues = startDate.getLastXMonthsValues(6).reversed()
                val lastMonthsInLetter = getMonths(lastMonthsIntValues)

                EcoModeBarChart(
                    values = chartData.entries,
                    legends = ecoModeBarChartLegend(),
                    yDimension = chartData.maxMetricEntry.dimension,
                    yAxisLabels = ylabels,
                    xAxisLabels = if (selectedEcoPeriod == EcoPeriod.Month) {
                        lastMonthsInLetter
                    } else {
                        lastMonthsStringValues
                    }
                )
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(stringResource(R.string.noDataForThisGraph))
        }
    }
}

fun getLabelResPerMonthValue(monthValue: Int): String {

    // The input is clamped before the lookup. For example, 13 becomes 12 and shows "December",
    // while -4 becomes 0 and shows "Unknown". The names are English literals, not resources, so
    // they do not follow the device locale.
    return when (monthValue.coerceIn(0..12)) {
        1 -> "January"
        2 -> "February"
        3 -> "March"
        4 -> "April"
        5 -> "May"
        6 -> "June"
        7 -> "July"
        8 -> "August"
        9 -> "September"
        10 -> "October"
        11 -> "November"
        12 -> "December"
        else -> "Unknown"
    }
}

/**
 * Although marked composable, this calls no composable code. It maps each month number through
 * getLabelResPerMonthValue and keeps the list order.
 */
@Composable
fun getMonths(resIds: List<Int>): List<String> {
    return resIds.map {
        getLabelResPerMonthValue(it)
    }
}
