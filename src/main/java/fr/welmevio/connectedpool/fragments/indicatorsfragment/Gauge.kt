package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.AutoResizedText
import fr.welmevio.connectedpool.ui.theme.connectedPoolTypography
import kotlin.math.cos
import kotlin.math.sin

/**
 * Multi-color Gauge
 *
 * This gauge displays a track, a colored arc between two values, and a thumb indicator.
 *
 * @param trackColor The color of the background track.
 * @param strokeWidth The width of the gauge track.
 * @param thumbColor The color of the thumb.
 * @param thumbInnerColor The color of the ring drawn around the thumb.
 * @param gaugeBrush The brush for the colored arc.
 * @param startValue The value from which to start drawing the colored arc.
 * @param minValue The minimum value for the gauge scale.
 * @param maxValue The maximum value for the gauge scale.
 * @param endValue The value at which to stop drawing the colored arc.
 * @param indicatorValue The current value to be displayed by the thumb indicator.
 */
@Composable
fun Gauge(
    trackColor: Color = MaterialTheme.colorScheme.scrim,
    gaugeBrush: Brush,
    strokeWidth: Dp = 8.dp,
    thumbColor: Color = MaterialTheme.colorScheme.onBackground,
    thumbInnerColor: Color = MaterialTheme.colorScheme.background,
    minValue: Double,
    maxValue: Double,
    startValue: Double,
    endValue: Double,
    indicatorValue: Double?
) {
    // A null value is animated toward 0f while the thumb is hidden, so the next non-null value
    // animates from wherever that left off.
    val animatedIndicatorValue by animateFloatAsState(
        targetValue = indicatorValue?.toFloat() ?: 0f,
        animationSpec = tween(
            easing =
                EaseInOutQuad
        ), label = ""
    )
    // The 1.2 ratio makes the canvas shorter than the square arc box. The arc ends reach about
    // r·(1 + sin 40°) ≈ 1.64r, just inside the 1.67r height.
    Canvas(
        modifier = Modifier
            .aspectRatio(1.2f, true)
            .fillMaxSize()
    ) {
        // Angles run clockwise from 3 o'clock. The track spans −220° to +40°, leaving a 100° gap
        // centered on the bottom.
        val r = size.width / 2
        val arcWidth = 2 * r - strokeWidth.toPx()
        val arcSize = Size(arcWidth, arcWidth)
        // The arc box is inset by half the stroke so the stroke stays within the width. Its center
        // lands at (r, r).
        val arcTopLeft = Offset(strokeWidth.toPx() / 2f, strokeWidth.toPx() / 2f)

        //Gauge background track
        drawArc(
            color = trackColor,
            startAngle = -220f,
            sweepAngle = 260f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
        )

        //Colored arc
        val range = maxValue - minValue
        // Values outside min..max are pinned to the ends of the track.
        val startFraction = ((startValue - minValue) / range).coerceIn(0.0, 1.0)
        val endFraction = ((endValue - minValue) / range).coerceIn(0.0, 1.0)
        val startAngle = 260f * startFraction.toFloat() - 220f
        val sweepAngle = 260f * endFraction.toFloat() - 260f * startFraction.toFloat()
        drawArc(
            brush = gaugeBrush,
            startAngle = startAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
        )


        // Draw the thumb indicator
        if (indicatorValue != null) {
            // This is a Float minus a Double, so the math runs in Double. The value is clamped so
            // the thumb stays on the arc. With min 0, max 14 and value 7, it gives 50% and 260·0.5
            // − 220 = −90°, the top.
            val percentage =
                ((animatedIndicatorValue - minValue) / range * 100).coerceIn(0.0, 100.0)
            val angle = 260 * (percentage / 100) - 220

            val thumbOffset = Offset(r, r) // Center point

            // The radius r − stroke/2 puts the thumb on the stroke's centerline, the same circle
            // drawArc uses.
            val x = thumbOffset.x + (r - strokeWidth.toPx() / 2) * cos(Math.toRadians(angle)).toFloat()
            val y = thumbOffset.y + (r - strokeWidth.toPx() / 2) * sin(Math.toRadians(angle)).toFloat()

            val thumbPosition = Offset(x, y) // Combine x and y

            drawCircle(
                color = thumbColor,
                radius = strokeWidth.toPx() / 2,
                center = thumbPosition
            )

            // The +2 in this radius is in pixels, while the ring width is in dp.
            drawCircle(
                color = thumbInnerColor,
                radius = strokeWidth.toPx() / 2 + 2,
                center = thumbPosition,
                style = Stroke(width = 2.dp.toPx())
            )
        }
    }
}

/**
 * This single-color variant uses butt stroke ends and always draws the thumb.
 */
@Composable
fun Gauge(
    trackColor: Color = MaterialTheme.colorScheme.scrim,
    gaugeColor: Color,
    strokeWidth: Dp = 8.dp,
    thumbColor: Color = MaterialTheme.colorScheme.onBackground,
    thumbInnerColor: Color = MaterialTheme.colorScheme.background,
    minValue: Float,
    maxValue: Float,
    startValue: Float,
    endValue: Float,
    value: Float
) {
    // This stays 0 until onSizeChanged reports the canvas width. It drives every radius below.
    var gaugeRadius by remember {
        mutableFloatStateOf(0f) // Add a state for gauge radius
    }
    val animatedIndicatorValue by animateFloatAsState(
        targetValue = value,
        animationSpec = tween(easing = EaseInOutQuad),
        label = ""
    )

    Canvas(
        modifier = Modifier.onSizeChanged { size ->
            gaugeRadius = size.width.toFloat() / 2f
        }
    )
    {
        val r = gaugeRadius
        val arcWidth = 2 * r - strokeWidth.toPx()
        val arcSize = Size(arcWidth, arcWidth)
        val arcTopLeft = Offset(strokeWidth.toPx() / 2f, strokeWidth.toPx() / 2f)

        //Gauge background track
        drawArc(
            color = trackColor,
            startAngle = -220f,
            sweepAngle = 260f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(strokeWidth.toPx())
        )

        //Colored arc
        val arcSweepAngle =
            260 * ((endValue - startValue) / (maxValue - minValue)) //Convert from value to sweep angle
        // The start is measured from minValue, so the colored arc spans startValue..endValue.
        // With min 0, max 10, start 2, end 6: the span fraction is 0.4, the sweep is 104° and the
        // start is 0.2·260 − 220 = −168°, ending at −64°.
        val arcstartAngle = 260 * ((startValue - minValue) / (maxValue - minValue)) - 220

        drawArc(
            color = gaugeColor,
            startAngle = arcstartAngle,
            sweepAngle = arcSweepAngle,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(strokeWidth.toPx())
        )


        //Thumb indicator
        val thumbAngle =
            260 * ((animatedIndicatorValue - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)

        // The value is taken as a fraction of the range measured from minValue, and it is clamped
        // to the track. With min 0, max 10 and value 5, this gives 130° − 220° = −90°, straight
        // up.
        val angle = thumbAngle - 220.0

        val thumbOffset = Offset(r, r) // Center point

        val x = thumbOffset.x + (r - strokeWidth.toPx() / 2) * cos(Math.toRadians(angle)).toFloat()
        val y = thumbOffset.y + (r - strokeWidth.toPx() / 2) * sin(Math.toRadians(angle)).toFloat()

        val thumbPosition = Offset(x, y) // Combine x and y

        drawCircle(
            color = thumbColor,
            radius = strokeWidth.toPx() / 2,
            center = thumbPosition
        )
        //Thumb indicator outline
        drawCircle(
            color = thumbInnerColor,
            radius = strokeWidth.toPx() / 2 + 2,
            center = thumbPosition,
            style = Stroke(
                2.dp.toPx()
            )
        )
    }
}

/**
 * Draws the brush gauge with its value text centered over it.
 */
@Composable
fun TextGauge(
    modifier: Modifier = Modifier,
    trackColor: Color = MaterialTheme.colorScheme.scrim,
    gaugeBrush: Brush,
    strokeWidth: Dp = 8.dp,
    thumbColor: Color = MaterialTheme.colorScheme.onBackground,
    thumbInnerColor: Color = MaterialTheme.colorScheme.background,
    textColor: Color = MaterialTheme.colorScheme.onBackground,
    minValue: Double,
    maxValue: Double,
    startValue: Double,
    endValue: Double,
    indicatorValue: Double?,
    text: String,
    textSize: TextUnit,
    unit: String,
    unitSize: TextUnit
) {
    Box(
        modifier = modifier,
    ) {
        Gauge(
            trackColor = trackColor,
            gaugeBrush = gaugeBrush,
            strokeWidth = strokeWidth,
            thumbColor = thumbColor,
            thumbInnerColor = thumbInnerColor,
            minValue = minValue,
            maxValue = maxValue,
            startValue = startValue,
            endValue = endValue,
            indicatorValue = indicatorValue
        )

        // Matches the gauge's 1.2 ratio. Padding of twice the stroke keeps the text inside the
        // arc.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1.2f)
                .align(Alignment.Center)
                .padding(top = strokeWidth * 2)
                .padding(horizontal = strokeWidth * 2),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two lists are parallel: the text and unit are each paired with the color at the
            // same index.
            AutoResizedText(
                text = "",
                style = connectedPoolTypography.headlineMedium,
                texts = listOf(
                    text, unit
                ),
                colors = listOf(
                    textColor, textColor
                )
            )
        }
    }
}

/**
 * Draws the single-color gauge with its value and unit stacked in the center.
 */
@Composable
fun TextGauge(
    modifier: Modifier = Modifier,
    trackColor: Color = MaterialTheme.colorScheme.scrim,
    gaugeColor: Color,
    thumbColor: Color = MaterialTheme.colorScheme.onBackground,
    thumbInnerColor: Color = MaterialTheme.colorScheme.background,
    minValue: Float,
    maxValue: Float,
    startValue: Float,
    endValue: Float,
    value: Float,
    valueSize: TextUnit,
    unit: String,
    unitSize: TextUnit
) {
    Box(
        modifier = modifier,
    ) {
        Gauge(
            trackColor = trackColor,
            gaugeColor = gaugeColor,
            thumbColor = thumbColor,
            thumbInnerColor = thumbInnerColor,
            minValue = minValue,
            maxValue = maxValue,
            startValue = startValue,
            endValue = endValue,
            value = value
        )

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows the raw target value, not the animated one, so the text jumps while the thumb
            // glides.
            Text(text = value.toString(), fontSize = valueSize)
            Text(text = unit, fontSize = unitSize)
        }
    }
}
