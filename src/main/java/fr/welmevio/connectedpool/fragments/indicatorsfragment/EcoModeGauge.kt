/*
 * Draws a circular gauge whose coloured arc grows as the input percentage falls, and overlays a
 * value-and-unit label on it. EcoModeGauge clamps the value to 0–100, animates its complement and
 * paints a background ring plus an arc. TextEcoModeGauge stacks that gauge and a centred
 * auto-resizing text row in one square Box.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import android.util.Log
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.AutoResizedText
import fr.welmevio.connectedpool.ui.theme.connectedPoolTypography

@Composable
fun EcoModeGauge(
    modifier: Modifier,
    backgroundColor: Color,
    progressColor: Color,
    value: Float,
    strokeWidth: Dp = 8.dp
) {
    val animatedValue by animateFloatAsState(
        targetValue = value.coerceIn(0f, 100f),
        animationSpec = tween(easing = EaseInOutQuad),
        label = ""
    )
    // The arc shows the complement of the clamped value, so an input of 25 gives an eco value of
    // 75.
    val ecoValue = 100f - value.coerceIn(0f, 100f)
    val animatedEcoValue by animateFloatAsState(
        targetValue = ecoValue,
        animationSpec = tween(easing = EaseInOutQuad),
        label = ""
    )

    Log.e("lol", "animatedValue: ${animatedValue}, ecoValue: ${animatedEcoValue}")

    Canvas(modifier = modifier.aspectRatio(1f)) {
        // Half the canvas width, used both as the ring radius and as the centre coordinate.
        val diameter = size.width / 2
        // Shrinking the arc box by one stroke width and offsetting it by half a stroke keeps the
        // whole stroke inside the canvas; a 200 px canvas with a 16 px stroke gives a 184 px box
        // at (8, 8).
        val arcSize = Size(diameter * 2 - strokeWidth.toPx(), diameter * 2 - strokeWidth.toPx())
        val arcTopLeft = Offset(strokeWidth.toPx() / 2, strokeWidth.toPx() / 2)

        drawCircle(
            color = backgroundColor,
            radius = diameter - strokeWidth.toPx() / 2,
            center = Offset(diameter, diameter),
            style = Stroke(width = strokeWidth.toPx())
        )
        // Maps the 0–100 eco value onto degrees, so 75 becomes 270.
        var sweepAngle = (animatedEcoValue * 360) / 100f
        // Keep the arc visibly short of a full or empty circle unless it is exactly one
        if (sweepAngle > 359 && sweepAngle != 360f)
            sweepAngle = 359f
        // A tiny non-zero value such as 0.1 (0.36°) is raised to 1° so the arc stays visible.
        if (sweepAngle < 1 && sweepAngle != 0f)
            sweepAngle = 1f
        // Starting at -180° puts the arc's origin at the left side of the ring, sweeping
        // clockwise; a NaN sweep falls back to no arc.
        drawArc(
            color = progressColor,
            startAngle = -180f,
            sweepAngle = sweepAngle.takeIf { !it.isNaN() } ?: 0f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth.toPx())
        )
    }
}

@Composable
fun TextEcoModeGauge(
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    progressColor: Color,
    value: Float,
    textValue: String,
    textColor: Color,
    strokeWidth: Dp = 8.dp,
    dimension: Dimension,
) {
    Box(modifier = modifier.aspectRatio(1f), contentAlignment = Alignment.TopStart) {
        EcoModeGauge(
            modifier = Modifier.align(Alignment.Center),
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            value = value,
            strokeWidth = strokeWidth
        )
        // The doubled stroke padding keeps the label clear of the ring, and the intrinsic max
        // width lets the row size to its text.
        Row(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .align(Alignment.Center)
                .padding(strokeWidth * 2),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the value text followed by the unit symbol looked up from the
            // dimension's string resource, both drawn in the same colour.
            AutoResizedText(
                text = "",
                texts = listOf(textValue, stringResource(id = dimension.symbol)),
                colors = listOf(textColor, textColor),
                style = connectedPoolTypography.headlineMedium
            )
        }
    }
}
