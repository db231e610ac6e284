/*
 * Draws an animated bar chart with Compose. Each of the most recent entries gets a slot of
 * overlapping stacked bars beside a single bar. Horizontal grid lines sit behind the bars, Y-axis
 * labels are drawn on those lines, X-axis labels are centred under each entry, and a legend with a
 * unit caption follows below. Bar values are percentages of maxHeight and animate linearly over
 * 300 ms each time a value changes. The label helpers crop and measure the labels to size the
 * chart row; the outer Row's drawBehind paints the labels and the inner Row paints the grid and
 * bars.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.Dimension

import kotlinx.coroutines.launch

@Composable
fun EcoModeBarChart(
    modifier: Modifier = Modifier,
    values: List<FloatGroupedEntry>,
    legends: List<EcoModeLegendEntry>,
    yDimension: Dimension,
    maxHeight: Dp = defaultMaxHeight,
    maxBars: Int = 6,
    chartPadding: Dp = 16.dp,
    yAxisLabels: List<String>,
    xAxisLabels: List<String>,
    labelSpacing: Dp = 5.dp,
    bottomPadding: Dp = 5.dp,
    yAxisStyle: TextStyle = TextStyle(color = Color.Gray),
    xAxisStyle: TextStyle = TextStyle(color = Color.Gray),
    yAxisMaxChars: Int = 3,
    xAxisMaxChars: Int = 4,
    barEndPadding: Dp = 5.dp,
    barStartPadding: Dp = 20.dp,
    showYAxisLine: Boolean = false,
    showGridLines: Boolean = true,
    gridColor: Color = Color.LightGray,
    gridStrokeWidth: Dp = 1.dp,
    firstStackColor: Color? = null,
    secondStackColor: Color? = null,
    simpleBarColor: Color? = null
) {

    // Keeps only the newest maxBars entries: with 10 values and the default of 6, entries 4 to 9
    // are drawn. Shorter lists are kept whole.
    val correctValues = values.takeLast(maxBars)

    val density = LocalDensity.current
    // Converted once here because drawLine takes pixels, not Dp.
    val gridStrokeWidthPx = density.run { gridStrokeWidth.toPx() }
    val textMeasurer = rememberTextMeasurer()

    // Reversed so the last given label is index 0 and is drawn on the top grid line. The Y labels
    // are cut to yAxisMaxChars with no dot.
    val formattedYAxisLabels = cropToXChars(yAxisLabels.reversed(), yAxisMaxChars, false)
    // Only the last correctValues.size labels are kept, so there is one label per entry. They are
    // truncated with a trailing dot.
    val formattedXAxisLabels = cropToXChars(xAxisLabels.takeLast(correctValues.size), xAxisMaxChars, true)

    // One gap fewer than labels, since the first and last labels sit on the top and bottom lines.
    val yGridLinesCount = formattedYAxisLabels.size - 1
    val xLabelsCount = formattedXAxisLabels.size


    val highestYLabelHeight = highestStringHeightSize(
        formattedYAxisLabels,
        density,
        textMeasurer
    )
    val highestXLabelHeight = highestStringHeightSize(
        formattedXAxisLabels,
        density,
        textMeasurer
    )
    // Pixel height passed, halved and negated, to CustomVerticalAlignment.
    val highestYLabelHeightInt = highestStringHeightSizeInt(
        formattedYAxisLabels,
        density,
        textMeasurer
    )
    // The chart row comes first, then the two rows that ChartLegend emits, stacked in this Column.
    Column{
        // Height is the plot plus room for the tallest Y and X labels: 200dp + 18dp + 18dp + 5dp
        // gives 241dp with the defaults.
        Row(
            modifier = modifier.then(
                Modifier
                    .padding(vertical = chartPadding)
                    .padding(start = chartPadding + labelSpacing, end = chartPadding - labelSpacing)
                    .fillMaxWidth()
                    .height(maxHeight + highestYLabelHeight + highestXLabelHeight + bottomPadding)
                    .drawBehind {
                        // For example, 200dp at density 2 is 400px, and five labels give 4 gaps of
                        // 100px, so labels sit at y 0, 100, 200, 300 and 400.
                        val gridLineSpacing = maxHeight.toPx() / yGridLinesCount.toFloat()

                        formattedYAxisLabels.forEachIndexed { i, text ->
                            val textSize = textMeasurer.measure(text).size
                            // Places the label's right edge labelSpacing to the left of the
                            // drawing area, inside the start padding.
                            val x = -textSize.width.toDp().toPx() - labelSpacing.toPx()
                            // The label's top edge lines up with grid line i drawn by the inner
                            // Row.
                            val y = gridLineSpacing * i
                            drawText(
                                textMeasurer = textMeasurer,
                                text = text,
                                topLeft = Offset(x, y),
                                style = yAxisStyle,
                            )
                        }

                        // One equal slot per X label, matching the weighted bar slots.
                        val xLabelSpacing = size.width / xLabelsCount

                        formattedXAxisLabels.forEachIndexed { i, text ->
                            val textSize = textMeasurer.measure(text).size
                            val textWidth = textSize.width.toDp().toPx()
                            val textHeight = textSize.height.toDp().toPx()
                            // Centres the label in its slot: width 600px with 6 labels gives 100px
                            // slots, so a 30px label at i = 2 starts at 200 + 50 − 15 = 235.
                            val x = (xLabelSpacing * i) + (xLabelSpacing / 2 - textWidth / 2)
                            // Puts the labels below the plot, past bottomPadding, shifted down by
                            // half their height.
                            val y = (maxHeight + bottomPadding).toPx() + (textHeight / 2)

                            drawText(
                                textMeasurer = textMeasurer,
                                text = text,
                                topLeft = Offset(x, y),
                                style = xAxisStyle,
                            )
                        }
                    }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = CustomVerticalAlignment(-(highestYLabelHeightInt / 2)),
        ) {
            // Plot area, exactly maxHeight tall. Bars are bottom-aligned, so each one rises from
            // the baseline.
            Row(
                modifier = Modifier
                    .height(maxHeight)
                    .drawBehind {
                        val gridLineSpacing = maxHeight.toPx() / yGridLinesCount.toFloat()

                        // Draws yGridLinesCount + 1 lines, one per Y label, at the same y offsets
                        // the labels use.
                        if (showGridLines) repeat(yGridLinesCount + 1) { i ->
                            drawLine(
                                start = Offset(0f, gridLineSpacing * i),
                                end = Offset(size.width, gridLineSpacing * i),
                                color = gridColor,
                                strokeWidth = gridStrokeWidthPx
                            )
                        }

                        if (showYAxisLine) drawLine(
                            start = Offset(0f, 0f),
                            end = Offset(0f, size.height),
                            color = gridColor,
                            strokeWidth = gridStrokeWidthPx
                        )
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Each entry adds two weight(1f) children, the stacked Box and the simple Bar, so
                // 6 entries split the width into 12 equal slots.
                correctValues.forEach { entry ->

                    Box(modifier = Modifier.weight(1f)) {
                        val entryList = entry.stackedEntry.entries()

                        entryList.forEachIndexed { index, stackedEntry ->

                            val stackedEntryFloat = stackedEntry.toFloat()

                            // All parts start at the bottom and overlap rather than pile up. The
                            // zIndex keeps part 0 in front of the others.
                            Column(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .zIndex (if (index == 0) 2F else 1f)
                            ) {

                                // Starts at 0, so a newly composed bar grows up from the baseline.
                                val barHeightZero = remember { Animatable(0f) }

                                // The key is the bar's value, so the bar grows from where it
                                // stands to each new value, such as another period's.
                                LaunchedEffect(key1 = stackedEntryFloat) {
                                    launch {
                                        // Value is a percentage of maxHeight: 50 with 200dp
                                        // targets 100 (Dp units).
                                        barHeightZero.animateTo(
                                            targetValue = (stackedEntryFloat * maxHeight.value / 100),
                                            animationSpec = tween(
                                                durationMillis = 300,
                                                easing = LinearEasing
                                            )
                                        )
                                    }
                                }

                                // Stacked bars get half of barStartPadding on the left and half of
                                // barEndPadding on the right. Bar mirrors this, so with the
                                // defaults the pair has 10dp outside and 5dp between them.
                                Canvas(
                                    modifier = Modifier
                                        .run { Modifier.padding(start = barStartPadding / 2, end = barEndPadding / 2) }
                                        .fillMaxWidth(),
                                ) {
                                    // Part 0 uses the first color; every later part uses the
                                    // second. An argument color overrides the entry's own. The
                                    // negative height draws the rectangle upward from y = 0.
                                    drawRoundRect(
                                        color = if (index == 0)  firstStackColor ?: entry.firstStackedColor
                                        else secondStackColor ?: entry.secondStackedColor,
                                        topLeft = Offset(x = size.height, y = 0f),
                                        size = Size(
                                            width = size.width,
                                            height = -barHeightZero.value.dp.toPx()
                                        ),
                                        cornerRadius = CornerRadius.Zero,
                                    )
                                }
                            }
                        }
                    }

                    // Drawn in the slot after the stacked bars, in the same percentage scale.
                    Bar(
                        value = entry.simpleEntry,
                        color = simpleBarColor ?: entry.simpleEntryColor,
                        maxHeight = maxHeight,
                        barStartPadding = barStartPadding,
                        barEndPadding = barEndPadding,
                    )
                }
            }
        }
        
        // Caption and legend chips; at most two chips per row.
        ChartLegend(
            entries = legends,
            chartYDimension = yDimension,
            maxItemsInEachRow = 2,
            entriesStyle = MaterialTheme.typography.labelSmall,
            spacing = 10.dp,
            values = PaddingValues(horizontal = 12.dp),
            dotWidth = 20.dp,
            dotHeight = 10.dp,
        )
    }

}

/**
 * Single animated bar. It is declared on RowScope so it can take weight(1f) in the plot row, and
 * it uses the same 300 ms linear growth and upward drawing as the stacked parts.
 */
@Composable
private fun RowScope.Bar(
    value: Float,
    color: Color,
    maxHeight: Dp,
    barEndPadding: Dp,
    barStartPadding: Dp,
) {

    val barHeightZero = remember { Animatable(0f) }

    LaunchedEffect(key1 = value) {
        launch {
            barHeightZero.animateTo(
                targetValue = (value * maxHeight.value / 100),
                animationSpec = tween(
                    durationMillis = 300,
                    easing = LinearEasing
                )
            )
        }
    }

    // Padding is mirrored from the stacked canvas: barEndPadding/2 at the start and
    // barStartPadding/2 at the end.
    Canvas(
        modifier = Modifier
            .run { Modifier.padding(start = barEndPadding / 2, end = barStartPadding / 2) }
            .weight(1f)
    ) {
        drawRoundRect(
            color = color,
            topLeft = Offset(x = size.height, y = 0f),
            size = Size(
                width = size.width,
                height = -barHeightZero.value.dp.toPx()
            ),
            cornerRadius = CornerRadius.Zero,
        )
    }
}

/**
 * Lays out legend chips in a wrapping flow, then adds a caption naming the Y unit. It emits two
 * sibling layouts, and modifier applies only to the flow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChartLegend(
    modifier: Modifier = Modifier,
    entries: List<EcoModeLegendEntry>,
    chartYDimension: Dimension,
    maxItemsInEachRow: Int = 2,
    entriesStyle: TextStyle,
    spacing: Dp,
    textSpacing: Dp = 10.dp,
    values: PaddingValues = PaddingValues(horizontal = 6.dp),
    dotWidth: Dp,
    dotHeight: Dp
) {

    // Wraps to a new row after maxItemsInEachRow chips, with the same spacing between columns and
    // rows.
    FlowRow(
        modifier = modifier.padding(values),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        maxItemsInEachRow = maxItemsInEachRow,
    ) {
        entries.forEach { entry ->
            Row(
                modifier = Modifier.wrapContentSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // RoundedCornerShape(50) rounds corners by 50 percent, so a 20×10dp chip becomes a
                // pill.
                Box(
                    modifier = Modifier
                        .size(width = dotWidth, height = dotHeight)
                        .background(
                            color = entry.color,
                            shape = RoundedCornerShape(50)
                        )
                )

                Spacer(modifier = Modifier.size(textSpacing))

                // The explicit fontSize of 15sp takes precedence over the size in entriesStyle.
                Text(
                    text = entry.text,
                    color = entry.textColor,
                    fontSize = 15.sp,
                    style = entriesStyle,
                )
            }
        }
    }

    // Resolves the unit symbol from the dimension's string resource and inserts it into the
    // consumption caption.
    val dimensionSymbol = stringResource(chartYDimension.symbol)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = stringResource(
            R.string.consumptionInX,
            dimensionSymbol
        ), style = MaterialTheme.typography.labelSmall)
    }
}



/**
 * Default plot height, also the 100 percent height for bar values.
 */
private val defaultMaxHeight = 200.dp

/**
 * With dots, a label longer than charCount keeps charCount − 1 characters plus ".", so "January"
 * with 4 becomes "Jan.". Without dots, the label is simply truncated. Shorter labels come back
 * unchanged.
 */
private fun cropToXChars(
    list: List<String>,
    charCount: Int,
    needDots: Boolean
) = list.map { if (needDots && it.length > charCount) "${it.take(charCount -1)}." else it.take(charCount) }

/**
 * Tallest measured label height in Dp, used for layout sizing; 0.dp for an empty list.
 */
private fun highestStringHeightSize(
    list: List<String>,
    density: Density,
    textMeasurer: TextMeasurer
): Dp {
    var height = 0.dp
    list.forEach {
        val currentHeight = (density.run { textMeasurer.measure(it).size.height.toDp() })

        if (currentHeight > height) height = currentHeight
    }

    return height
}

/**
 * Same maximum as highestStringHeightSize, but in whole pixels; 0 for an empty list.
 */
private fun highestStringHeightSizeInt(
    list: List<String>,
    density: Density,
    textMeasurer: TextMeasurer
): Int {
    var height = 0
    list.forEach {
        val currentHeight = textMeasurer.measure(it).size.height

        if (currentHeight > height) height = currentHeight
    }

    return height
}

/**
 * The chosen lambda builds on a fresh Modifier, and the result is appended to this chain. The
 * default ifFalse appends nothing.
 */
public inline fun Modifier.conditional(
    condition: Boolean,
    ifTrue: Modifier.() -> Modifier,
    ifFalse: Modifier.() -> Modifier = { this },
): Modifier = if (condition) {
    then(ifTrue(Modifier))
} else {
    then(ifFalse(Modifier))
}
