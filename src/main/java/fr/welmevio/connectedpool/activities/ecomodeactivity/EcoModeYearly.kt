/*
 * Renders a yearly summary card with three equal-width columns: consumption with a saving
 * percentage, a national ranking icon, and consumed versus maximum cost. YearlyEstimationCard
 * passes one YearlyConsumption to the consumption and cost columns and only its evaluation to the
 * ranking column. Each numeric figure goes through AutoResizedText, which keeps its font size in
 * remembered state and shrinks it over repeated layout passes, hiding the text until it fits. The
 * caller supplies the card modifier, the gap between columns and the caption font size.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.CostUtils
import fr.welmevio.connectedpool.data_model.models.Evaluation
import fr.welmevio.connectedpool.ui.theme.dark_Green
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius

/**
 * Each column's caption takes fontSize, while its figures use the headlineSmall style and may be
 * shrunk independently of the caption.
 */
@Composable
fun YearlyEstimationCard(
    modifier: Modifier,
    yearlyData: YearlyConsumption,
    interPadding: Dp,
    fontSize: TextUnit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(dashboardCardsRadius),
        tonalElevation = 3.dp,
        shadowElevation = 0.dp,
        border = null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(interPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every column gets weight 1f, so the row width left after the 16.dp padding and the
            // two interPadding gaps is split into three equal parts.
            YearlyConsumption(Modifier.weight(1f), yearlyData, fontSize)
            NationalRanking(Modifier.weight(1f), yearlyData.evaluation, fontSize)
            YearlyCost(Modifier.weight(1f), yearlyData, fontSize)
        }
    }
}

/**
 * Shows the cost of the consumed value above the cost of the maximum consumable value, both
 * formatted and suffixed by the unit symbol of the dimension that CostUtils returns.
 */
@Composable
fun YearlyCost(
    modifier: Modifier,
    consumption: YearlyConsumption,
    fontSize: TextUnit,
    consumedColor: Color = dark_Green,
    maxColor: Color = Color.Gray,
) {
    // Both costs are computed on every recomposition, since nothing here caches them.
    val consumedCost = CostUtils.getCostInEuro(consumption.consumedValue)
    val maxCost = CostUtils.getCostInEuro(consumption.maxConsumableValue)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The dimension formats the number and its symbol is a string resource id, so the visible
        // text is the formatted value followed directly by the localized unit, with no space
        // between them.
        AutoResizedText(
            text = consumedCost.dimension.format(consumedCost.value) +
                    stringResource(consumedCost.dimension.symbol),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier,
            color = consumedColor,
        )
        AutoResizedText(
            text = maxCost.dimension.format(maxCost.value) +
                    stringResource(maxCost.dimension.symbol),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier,
            color = maxColor,
        )
        Text(
            text = stringResource(id = R.string.yearlyEstimatedCost),
            fontSize = fontSize,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows only the evaluation's icon in its color plus a fixed caption, so the ranking itself is
 * conveyed by which icon and tint the Evaluation carries.
 */
@Composable
fun NationalRanking(
    modifier: Modifier,
    evaluation: Evaluation,
    fontSize: TextUnit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weighted spacer takes the free height above the icon, so the icon and caption sit
        // at the bottom of the column, in line with the captions of the other two columns.
        Spacer(Modifier.weight(1f))
        Icon(
            painter = painterResource(id = evaluation.iconId),
            contentDescription = "evaluation",
            modifier = Modifier.size(32.dp),
            tint = evaluation.color
        )
        Text(
            text = stringResource(R.string.nationalRanking),
            fontSize = fontSize,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows the consumed value in its own unit and, below it, the saving as a negative percentage.
 */
@Composable
fun YearlyConsumption(
    modifier: Modifier,
    consumption: YearlyConsumption,
    fontSize: TextUnit,
    consumedColor: Color = dark_Green,
    savingColor: Color = Color.Gray,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Formats with one decimal using the default locale, so 12.34 becomes "12.3", or "12,3"
        // where the comma is the decimal separator.
        val percentage = "%.1f".format(consumption.savingInPercent)
        AutoResizedText(
            text = consumption.consumedValue.dimension
                .format(consumption.consumedValue.value) +
                    stringResource(consumption.consumedValue.dimension.symbol),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier,
            color = consumedColor,
        )
        // The minus sign is always prepended, so a savingInPercent of 12.3 shows "-12.3%", and a
        // negative saving would show two signs.
        AutoResizedText(
            text = "-$percentage%",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier,
            color = savingColor,
        )
        Text(
            text = stringResource(R.string.yearlyEstimatedConsumption),
            fontSize = fontSize,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Text that shrinks its font size by 5% on each layout pass until it no longer
 * overflows its width; drawing is deferred until a fitting size is found.
 */
@Composable
private fun AutoResizedText(
    text: String,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    modifier: Modifier,
    color: Color,
    texts: List<String>? = null,
    colors: List<Color>? = null,
) {
    // The style is captured only on first composition, so a different style passed later is
    // ignored while this call site stays in the composition.
    var resizedTextStyle = remember { mutableStateOf(style) }
    // Starts false, so the text is laid out but not painted until one layout pass reports no width
    // overflow.
    var shouldDraw by remember { mutableStateOf(false) }
    // Fallback base size, used when the given style leaves fontSize unspecified and multiplying it
    // would have no meaning.
    val labelFontSize = MaterialTheme.typography.labelLarge.fontSize
    // The multi-text path runs only when both lists are given and have equal length; otherwise
    // only the single text is shown. All texts share one style state and one draw flag, so an
    // overflow in any of them shrinks all of them.
    if (texts != null && colors != null && texts.size == colors.size) {
        texts.forEachIndexed { index, s ->
            Text(
                text = s,
                modifier = modifier.drawWithContent {
                    if (shouldDraw) drawContent()
                },
                color = colors[index],
                textAlign = TextAlign.Center,
                onTextLayout = { result ->
                    if (result.didOverflowWidth) {
                        if (style.fontSize.isUnspecified) {
                            resizedTextStyle.value = resizedTextStyle.value.copy(
                                fontSize = labelFontSize
                            )
                        }
                        // Each overflowing pass stores a size 5% smaller, which triggers
                        // recomposition and a new layout, for example 24sp, then 22.8sp, then
                        // 21.66sp.
                        resizedTextStyle.value = resizedTextStyle.value.copy(
                            fontSize = resizedTextStyle.value.fontSize * 0.95
                        )
                    } else {
                        // Set once a layout fits; it is never reset here, so later overflowing
                        // layouts stay visible while they shrink.
                        shouldDraw = true
                    }
                },
                style = resizedTextStyle.value
            )
        }
    } else {
        // Same shrink-until-fit logic as the list branch, applied to one string with one color.
        Text(
            text = text,
            modifier = modifier.drawWithContent {
                if (shouldDraw) drawContent()
            },
            color = color,
            textAlign = TextAlign.Center,
            onTextLayout = { result ->
                if (result.didOverflowWidth) {
                    if (style.fontSize.isUnspecified) {
                        resizedTextStyle.value = resizedTextStyle.value.copy(
                            fontSize = labelFontSize
                        )
                    }
                    resizedTextStyle.value = resizedTextStyle.value.copy(
                        fontSize = resizedTextStyle.value.fontSize * 0.95
                    )
                } else {
                    shouldDraw = true
                }
            },
            style = resizedTextStyle.value
        )
    }
}
