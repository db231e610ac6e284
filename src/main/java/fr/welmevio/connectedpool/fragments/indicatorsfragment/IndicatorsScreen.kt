/*
 * Renders a connected pool's indicators screen with Jetpack Compose. It shows a collapsing top bar
 * above a pull-to-refresh lazy list that holds sensor sections and a last-communication line, or a
 * single not-ready placeholder. IndicatorsScreen reads an IndicatorsUiState.Loaded, splits its
 * sensor rows in two with isWaterQuality and passes each group to a section composable.
 * IndicatorSection lays cards out in a FlowRow, at most maxItemsInEachRow per row, and pads an
 * uneven last row with a weighted spacer. Each IndicatorCard picks its title and body by device
 * kind: can level, water level regulator, shutter or plain measure, the last drawn by
 * GaugeOrTextIndicator. Clicks and refreshes change no state here; they go back through the
 * callbacks the caller passes in.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.AutoResizedText
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.backgroundGradientColors
import fr.welmevio.connectedpool.ui.theme.createGradientBrush
import fr.welmevio.connectedpool.ui.theme.dark_Blue
import fr.welmevio.connectedpool.ui.theme.dark_Green
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius
import fr.welmevio.connectedpool.ui.theme.indicator_Gradient_Dark_Blue
import fr.welmevio.connectedpool.ui.theme.light_Blue

/**
 * Composes the whole screen from one Loaded state, and the caller owns all data and receives every
 * action through the callbacks. The only state remembered here is the top bar scroll state and the
 * pull-refresh state, so a new uiState simply recomposes the list. onClickDiagnosis defaults to
 * null and is handed to PoolIndicators as is.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class, ExperimentalMaterialApi::class)
@Composable
fun IndicatorsScreen(
    pool: ConnectedPool,
    uiState: IndicatorsUiState.Loaded,
    onClickIndicator: (SensorRow) -> Unit,
    onClickEcoIndicator: (EcoIndicator) -> Unit,
    onClickRefresh: () -> Unit,
    onClickDiagnosis: (() -> Unit)? = null
) {
    // exitUntilCollapsed shrinks the medium bar as the list scrolls up and expands it again only
    // once the list is back at its top. rememberTopAppBarState keeps that height across
    // recompositions.
    val topAppBarScrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())
    // The refresh state mirrors uiState.refreshing and calls onClickRefresh when the user pulls
    // past the threshold. The spinner keeps showing until the caller sets refreshing back to
    // false.
    val refreshState = rememberPullRefreshState(uiState.refreshing, onClickRefresh)
    // The outer Box lets the PullRefreshIndicator below overlay the column instead of being laid
    // out inside it.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // pullRefresh and nestedScroll sit on the parent, so scroll deltas from the LazyColumn
        // inside reach both the refresh gesture and the collapsing bar. The gradient is drawn
        // behind everything, the bar included, which is why the bar's container colors are
        // transparent.
        Column(
            modifier = Modifier
                .background(createGradientBrush(backgroundGradientColors, true))
                .pullRefresh(refreshState)
                .nestedScroll(topAppBarScrollBehavior.nestedScrollConnection)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Color.Transparent is black at zero alpha, so copying it with alpha .2f gives a 20%
            // black tint once content scrolls under the bar.
            MediumTopAppBar(
                title = {
                    Text(
                        text = stringResource(id = R.string.indicators),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent.copy(alpha = .2f),
                    navigationIconContentColor = Color.Transparent
                ),
                scrollBehavior = topAppBarScrollBehavior
            )

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                val sensors = uiState.sensorRows
                // Every row lands in exactly one list, since the second filter is the negation of
                // the first, and order is kept. Example: rows A (water quality), B (not) and C
                // (water quality) give poolSensors [A, C] and ecoModeSensors [B].
                val poolSensors = sensors.filter { it.sensor.type.isWaterQuality() }
                val ecoModeSensors = sensors.filter { !it.sensor.type.isWaterQuality() }
                // When data is not ready, the single placeholder item is centered both ways;
                // otherwise items stack from the top left.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = if (uiState.isDataReady) Arrangement.Top else Arrangement.Center,
                    horizontalAlignment = if (uiState.isDataReady) Alignment.Start else Alignment.CenterHorizontally,
                ) {
                    if (uiState.isDataReady) {
                        // region sensors
                        if (uiState.sensorRows.isNotEmpty() == true) {
                            // Each section is one lazy item, so it is composed as a whole rather
                            // than card by card. An empty group adds no item at all.
                            if (poolSensors.isNotEmpty() == true) {
                                item {
                                    PoolIndicators(
                                        pool,
                                        poolSensors,
                                        onClickIndicator,
                                        onClickEcoIndicator,
                                        onClickDiagnosis
                                    )
                                }
                            }
                            if (ecoModeSensors.isNotEmpty() == true) {
                                item {
                                    // Unlike the pool section, this one also receives the whole
                                    // uiState and gets no diagnosis callback.
                                    EcoModeIndicators(
                                        pool,
                                        ecoModeSensors,
                                        uiState,
                                        onClickIndicator,
                                        onClickEcoIndicator
                                    )
                                }
                            }
                        }
                        // endregion sensors

                        // region lastconson
                        uiState.lastComOn?.let {
                            // Added only when lastComOn is non-null, and always after the sensor
                            // sections.
                            item {
                                LastComOn(it)
                            }
                        }
                        // endregion lastconson
                    } else {
                        item {
                            // NotReady is the only item while data is not ready, even if
                            // sensorRows or lastComOn already hold values.
                            NotReady()
                        }
                    }
                }
            }
        }

        // Declared after the Column so it draws on top of it; align is available because the
        // parent is a Box.
        PullRefreshIndicator(
            modifier = Modifier.align(Alignment.TopCenter),
            refreshing = uiState.refreshing,
            state = refreshState,
        )
    }
}

/**
 * Lays out one titled section: eco mode cards first, then one IndicatorCard per sensor row, in a
 * FlowRow of at most maxItemsInEachRow cards per row. The diagnosis row follows when the pool has
 * a poolSensor. Every card takes weight 1f, so the cards in a row share its width equally.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IndicatorSection(
    pool: ConnectedPool,
    modifier: Modifier = Modifier,
    indicatorSectionData: IndicatorSectionData,
    maxItemsInEachRow: Int = 2,
    onClickIndicator: (SensorRow) -> Unit,
    onClickEcoIndicator: (EcoIndicator) -> Unit,
    onClickDiagnosis: (() -> Unit)? = null
) {
    // Counts both card kinds so the trailing spacer test below sees the real total. A null
    // ecoModeIndicators counts as 0.
    val numberOfIndicator = indicatorSectionData.indicators.size + (indicatorSectionData.ecoModeIndicators?.size ?: 0)
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            modifier = Modifier.padding(bottom = 8.dp),
            text = indicatorSectionData.sectionTitle,
            color = ConnectedPoolTheme.colors.onGradient,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = maxItemsInEachRow
        ) {
            // Eco cards open the flow, ahead of every regular card.
            indicatorSectionData.ecoModeIndicators?.let {
                it.forEach { indicator ->
                    val progress = indicator.savableValue
                    val lower = indicator.measureToString()
                    // The gauge shows what remains after the savable share, while the text shows
                    // measureToString() unchanged. Example: a savableValue of 30 gives a gauge
                    // value of 70.
                    val delta = 100f - progress
                    // Same 170dp weighted tile as IndicatorCard, but on the opaque surface color
                    // and always clickable.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(170.dp)
                            .clip(RoundedCornerShape(dashboardCardsRadius))
                            .background(ConnectedPoolTheme.colors.surface)
                            .clickable {
                                onClickEcoIndicator(indicator)
                            }
                            .padding(horizontal = 8.dp)
                            .padding(top = 8.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            IndicatorTitle(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                title = stringResource(id = indicator.labelResId),
                                icon = indicator.evaluation.iconId,
                                iconColor = indicator.evaluation.color,
                                hasChevron = true
                            )
                            // dimension comes from the indicator's realValue, not from
                            // savableValue.
                            TextEcoModeGauge(
                                value = delta,
                                textValue = lower,
                                textColor = ConnectedPoolTheme.colors.onSurface,
                                dimension = indicator.realValue.dimension,
                                backgroundColor = dark_Green,
                                progressColor = dark_Blue,
                            )

                        }
                    }
                    // Fills the rest of the row when there is no regular indicator
                    if (indicatorSectionData.indicators.isEmpty()) {
                        // With maxItemsInEachRow 2, a single eco card followed by this spacer
                        // keeps half the row width instead of stretching across it.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
            // The index is used only to find the last row for the spacer check.
            indicatorSectionData.indicators.forEachIndexed { index, row ->
                IndicatorCard(
                    pool,
                    modifier = Modifier
                        .weight(1f)
                        .height(170.dp),
                    row,
                    onClickIndicator
                )
                // Pads the last row when the total does not divide evenly. With 1 eco and 2
                // regular cards and maxItemsInEachRow 2, 3 % 2 = 1, so a spacer follows the final
                // card and that card keeps half width. With 4 cards, 4 % 2 = 0 and no spacer is
                // added. maxItemsInEachRow must not be 0, or the modulo throws
                // ArithmeticException.
                if (numberOfIndicator % maxItemsInEachRow != 0 && index == indicatorSectionData.indicators.lastIndex) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }

        // Diagnosis shows only for pools with a poolSensor. It sits outside the FlowRow, so
        // maxItemsInEachRow and the card weights do not apply to it.
        if (pool.poolSensor != null)
            DiagnosisRow(Modifier, onClickDiagnosis = onClickDiagnosis)
    }
}

/**
 * Draws a rounded diagnosis tile with a chevron. It becomes clickable only when onClickDiagnosis
 * is non-null; with null it gets no click handler and no ripple.
 */
@Composable
fun DiagnosisRow(modifier: Modifier, onClickDiagnosis: (() -> Unit)? = null) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface.copy(alpha = .8f))
            .then(onClickDiagnosis?.let { Modifier.clickable { onClickDiagnosis() } } ?: Modifier)
            .padding(horizontal = 8.dp)
            .padding(top = 16.dp, bottom = 16.dp)
            .testTag("Diagnosis"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // textColor is set to onBackground here, unlike the other tiles, which keep
        // IndicatorTitle's onSurfaceVariant default.
        IndicatorTitle(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(id = R.string.diagnosis),
            icon = R.drawable.tab_bar_diagnostic_ocedis,
            hasChevron = true,
            textColor = ConnectedPoolTheme.colors.onBackground
        )
    }
}

/**
 * Builds one sensor tile whose title and body depend on the device. Can level indicators show the
 * sensor's name and a level bar and take no clicks. Water level regulators show automatic filling
 * with the pool's waterFillingState. Shutters get a fixed title, and any other sensor gets its
 * body from GaugeOrTextIndicator. The caller sets the size through modifier, for example weight
 * and a fixed height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IndicatorCard(
    pool: ConnectedPool,
    modifier: Modifier,
    sensorRow: SensorRow,
    onClickIndicator: (SensorRow) -> Unit,
) {
    // isShutter only picks the title; the body is still chosen by the device flags below.
    val isShutter =
        sensorRow.sensor.type == Input.SensorType.shutter_NC || sensorRow.sensor.type == Input.SensorType.shutter_NO

    // The regulator tile drops its side padding so its body can span the full card width; its
    // title adds 8dp back on its own.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f))
            .then(
                if (!sensorRow.device.isCanLevelIndicator) {
                    // Can level tiles get no clickable, so they show no ripple and never call
                    // onClickIndicator.
                    Modifier.clickable { onClickIndicator(sensorRow) }
                } else {
                    Modifier
                }
            )
            .padding(horizontal = if (sensorRow.device.isWaterLevelRegulator) 0.dp else 8.dp)
            .padding(top = 8.dp, bottom = 12.dp)
            .testTag("IndicatorCard - ${sensorRow.sensor.type.intValue}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (sensorRow.device.isCanLevelIndicator) {
                // An empty sensor name falls back to the equipment type's label, read through
                // App.getInstance() rather than stringResource.
                val title = sensorRow.sensor.name.ifEmpty {
                    App.getInstance().getString(sensorRow.sensor.metadata.equipmentType.label)
                }
                IndicatorTitle(
                    modifier = Modifier.fillMaxWidth(),
                    title = title,
                    icon = sensorRow.sensor.type.typeDashboardPicto,
                    hasChevron = false
                )
            } else if (isShutter) {
                IndicatorTitle(
                    modifier = Modifier
                        .fillMaxWidth(),
                    title = stringResource(id = R.string.shutter),
                    icon = R.drawable.shutter_picto,
                    hasChevron = true
                )
            } else {
                if (sensorRow.device.isWaterLevelRegulator) {
                    // The padding condition is always true inside this branch, so the title always
                    // gets 8dp side padding, matching what the card removed for regulators.
                    IndicatorTitle(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = if (sensorRow.device.isWaterLevelRegulator) 8.dp else 0.dp),
                        title = stringResource(id = R.string.automaticFilling),
                        icon = R.drawable.all_or_nothing,
                        hasChevron = true
                    )
                } else {
                    // Plain sensors take their label and picto from the sensor type's chartLabel
                    // and typeDashboardPicto.
                    IndicatorTitle(
                        modifier = Modifier.fillMaxWidth(),
                        title = stringResource(id = sensorRow.sensor.type.chartLabel),
                        icon = sensorRow.sensor.type.typeDashboardPicto,
                        hasChevron = true
                    )
                }
            }
            // Can level and regulator devices get their own bodies. Every other card, shutters
            // included, falls through to GaugeOrTextIndicator.
            if (sensorRow.device.isCanLevelIndicator) {
                // The can level body gets the raw current value, not the calculated value that
                // gauges use.
                CanLevelIndicator(level = sensorRow.sensor.currentRawValue)
            } else if (sensorRow.device.isWaterLevelRegulator) {
                // The regulator body reads the pool-wide waterFillingState, not any value from
                // this sensor row.
                WaterLevelRegulatorIndicator(
                    level = pool.waterFillingState
                )
            } else {
                GaugeOrTextIndicator(sensorRow)
            }

            // Cumulative sensor types add a centered "today" caption under the value.
            if (Input.isCumulative(sensorRow.sensor.type)) {
                AutoResizedText(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.today),
                    textAlign = TextAlign.Center,
                    color = ConnectedPoolTheme.colors.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws a 20dp tinted icon, then a title that takes all remaining width through weight 1f and
 * auto-resizes, then an optional 18dp chevron. The weighted text is measured after the icons, so a
 * long title cannot push the chevron out of the row.
 */
@Composable
fun IndicatorTitle(
    modifier: Modifier = Modifier,
    title: String,
    icon: Int,
    iconColor: Color = MaterialTheme.colorScheme.primary,
    hasChevron: Boolean,
    textColor: Color = ConnectedPoolTheme.colors.onSurfaceVariant,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is a fixed string, the same for every tile.
        Icon(
            painter = painterResource(icon),
            contentDescription = "indicatorType",
            modifier = Modifier.size(20.dp),
            tint = iconColor
        )
        AutoResizedText(
            modifier = Modifier.weight(1f),
            text = title,
            textAlign = TextAlign.Start,
            color = textColor
        )

        if (hasChevron) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = "indicatorChevron",
                modifier = Modifier.size(18.dp),
                tint = ConnectedPoolTheme.colors.onSurfaceVariant
            )
        }
    }
}

/**
 * Turns a sensor's calculated value into display text, then draws it as big text for torChart
 * types or as a gauge for every other chart type. The ColumnScope receiver lets both take weight
 * 1f, so the body fills the card height left under the title.
 */
@Composable
fun ColumnScope.GaugeOrTextIndicator(sensorRow: SensorRow) {

    // Int.MAX_VALUE marks a missing measure
    val value =
        if (sensorRow.sensor.calculatedCurrentValue == Int.MAX_VALUE.toDouble()) null else sensorRow.sensor.calculatedCurrentValue
    // A null value shows "--" for every chart type, since this case is checked before the torChart
    // one.
    val lowerText: String = when {
        value == null -> {
            "--"
        }

        sensorRow.sensor.type.chartType == Input.ChartType.torChart -> {
            // On/off types map 0.0 and non-zero values to labels. Rain sensors and pressure
            // switches read any non-zero value as rain. Shutters read 0.0 as opened and anything
            // else as closed. Any other torChart type reads 0.0 as inactive.
            when (sensorRow.sensor.type) {
                Input.SensorType.rainSensor,
                Input.SensorType.pressureSwitchNC,
                Input.SensorType.pressureSwitchNO,
                    -> stringResource(id = if (value != 0.0) R.string.rain else R.string.noRain)

                Input.SensorType.shutter_NC,
                Input.SensorType.shutter_NO,
                    -> stringResource(id = if (value == 0.0) R.string.opened else R.string.closed)

                else -> stringResource(id = if (value == 0.0) R.string.inactive else R.string.active)
            }
        }

        // Whole numbers drop their decimals, so 7.0 gives "7".
        value % 1.0 == 0.0 -> {
            String.format("%.0f", value)
        }

        else -> {
            // Other values use the unit's numberOfDecimals; for example, 2 turns 7.346 into
            // "7.35". String.format uses the default locale, so the decimal separator may be a
            // comma.
            String.format("%." + sensorRow.sensor.unitType.numberOfDecimals + "f", sensorRow.sensor.calculatedCurrentValue)
        }
    }

    val minRange = sensorRow.sensor.type.minValue
    val maxRange = sensorRow.sensor.type.maxValue
    var lowerRange =
        if (sensorRow.sensor.type == Input.SensorType.pHSensor) 6.5 else minRange
    var higherRange =
        if (sensorRow.sensor.type == Input.SensorType.pHSensor) 8.5 else maxRange
    // For pH the gauge's highlighted band is the sensor's own lowThreshold to highThreshold, which
    // replaces the 6.5 to 8.5 set above. Every other type highlights its whole min to max range.
    if (sensorRow.sensor.type == Input.SensorType.pHSensor) {
        lowerRange = sensorRow.sensor.lowThreshold
        higherRange = sensorRow.sensor.highThreshold
    }
    // unit is the text that the unitType's toString() returns.
    val unit = sensorRow.sensor.unitType.toString()

    // torChart types never reach the gauge branch, so the non-null assertions below run only for
    // gauge types.
    if (sensorRow.sensor.type.chartType == Input.ChartType.torChart) {
        BigTextIndicator(
            modifier = Modifier.weight(1f),
            number = value,
            text = lowerText,
            textSize = 30.sp,
            unit = unit,
            unitSize = 26.sp
        )
    } else {
        // minValue to maxValue is the gauge scale, and startValue to endValue is the band inside
        // it. All four must be non-null here, or !! throws a NullPointerException. A null
        // indicatorValue is passed on together with the "--" text.
        TextGauge(
            modifier = Modifier.weight(1f),
            trackColor = ConnectedPoolTheme.colors.onBackground.copy(alpha = 0.1f),
            gaugeBrush = Brush.verticalGradient(
                colors = listOf(
                    light_Blue,
                    MaterialTheme.colorScheme.primary,
                    indicator_Gradient_Dark_Blue
                )
            ),
            minValue = minRange!!,
            maxValue = maxRange!!,
            startValue = lowerRange!!,
            endValue = higherRange!!,
            indicatorValue = value,
            text = lowerText,
            textSize = 30.sp,
            unit = unit,
            unitSize = 26.sp
        )
    }
}

/**
 * Preview that only applies the theme and an empty background surface, rendered in light and dark.
 */
@PreviewLightDark
@Composable
fun IndicatorsTestPreview() {
    ConnectedPoolTheme {
        // A surface container using the 'background' color from the theme
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {

        }
    }
}

/**
 * Non-interactive copy of DiagnosisRow for previews. It has no click handler, 8dp top and 12dp
 * bottom padding instead of 16dp each, and IndicatorTitle's default text color. It is declared on
 * FlowRowScope but uses no weight.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.DiagnosisRowPreview() {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface.copy(alpha = .8f))
            .padding(horizontal = 8.dp)
            .padding(top = 8.dp, bottom = 12.dp)
            .testTag("Diagnosis"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        IndicatorTitle(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(id = R.string.diagnosis),
            icon = R.drawable.tab_bar_diagnostic_ocedis,
            hasChevron = true
        )
    }
}

/**
 * Preview tile with a fixed chlorine title and redox icon around CanLevelIndicator. The
 * FlowRowScope receiver is what makes weight(1f) available, and the click handler does nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.CanLevelIndicatorPreview(level: Int) {
    Row(
        modifier = Modifier
            .weight(1f)
            .height(170.dp)
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface)
            .clickable { }
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Built from Icon and Text directly, with a 12sp title, instead of going through
            // IndicatorTitle.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.dashboard_redox),
                    contentDescription = "indicatorType",
                    modifier = Modifier.size(20.dp),
                    tint = ConnectedPoolTheme.colors.onSurfaceVariant
                )
                Text(
                    text = stringResource(id = R.string.chlorine),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = ConnectedPoolTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = "indicatorChevron",
                    modifier = Modifier.size(18.dp),
                    tint = ConnectedPoolTheme.colors.onSurfaceVariant
                )
            }
            CanLevelIndicator(level = level)
        }
    }
}

/**
 * Regulator tile on the same 170dp weighted card with vertical padding only. It has an inline
 * automatic filling header padded 8dp at the sides and a WaterLevelRegulatorIndicator body fed the
 * given waterFillingState. Its click handler does nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.WaterLevelRegulator(waterFillingState: Int) {
    Column(
        modifier = Modifier
            .weight(1f)
            .height(170.dp)
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface)
            .clickable { }
            .padding(top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.dashboard_wave),
                    contentDescription = "indicatorType",
                    modifier = Modifier.size(20.dp),
                    tint = ConnectedPoolTheme.colors.onSurfaceVariant
                )
                Text(
                    text = stringResource(id = R.string.automaticFilling),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = ConnectedPoolTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = "indicatorChevron",
                    modifier = Modifier.size(18.dp),
                    tint = ConnectedPoolTheme.colors.onSurfaceVariant
                )
            }
            WaterLevelRegulatorIndicator(
                level = waterFillingState
            )
        }
    }
}
