/*
 * Renders a block whose main content is always shown, plus a hidden section that the user opens
 * with a "show more" row and closes with a "show less" row. Open or closed is kept in local state.
 * A click on either row flips it, which adds or removes the extra section. The outer column
 * animates the change in size, and a chevron rotation animates between the two states. Callers
 * learn of each opening through onExpanded.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

@Composable
fun ExpandableBlock(
	modifier: Modifier = Modifier,
	color: Color = Color.Black,
	padding: Dp = 0.dp,
	expandable: Boolean = true,
	content: @Composable ColumnScope.() -> Unit,
	expandedContent: @Composable BoxScope.() -> Unit,
	onExpanded: () -> Unit = {},
) {
	// Starts collapsed and is not hoisted, so callers cannot open or close the block. The state
	// resets if the block leaves composition.
	var expandedState by remember { mutableStateOf(false) }
	// The target is 90 degrees when collapsed and -90 when expanded, so the chevron in the newly
	// shown row animates through 180 degrees.
	val rotation by animateFloatAsState(if (expandedState) -90f else 90f, label = "")

	// animateContentSize comes before the caller's modifier, so the 300 ms tween covers the size
	// change from adding or removing the expanded section.
	Column(
		Modifier
			.animateContentSize(animationSpec = tween(
				300,
				easing = LinearOutSlowInEasing
			))
			.then(modifier),
	) {
		Column(Modifier
			.fillMaxWidth()
			.padding(padding)) {
			content()

			// With expandable false, this row never appears and the block cannot be opened.
			if (!expandedState && expandable) {
				Row(
					Modifier
						.padding(top = 8.dp)
						.fillMaxWidth()
						.clickable { expandedState = !expandedState },
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.CenterVertically
				) {
					Text(
						stringResource(R.string.showMore),
						color = color
					)
					Image(painter = painterResource(R.drawable.ic_chevron_right),
						contentDescription = null,
						modifier = Modifier
							.padding(start = 2.dp)
							.rotate(rotation),
						colorFilter = ColorFilter.tint(color)
					)
				}
			}
		}
		// This sits outside the padded column, so the padding parameter does not apply here. It is
		// not gated on expandable, so an open block stays open even if expandable later becomes
		// false.
		if (expandedState) {
			Column {
				Box(contentAlignment = Alignment.TopStart) {
					// This runs as an effect when the expanded part enters composition, so it
					// fires once per expansion, not on every recomposition.
					LaunchedEffect(Unit) { onExpanded() }
					expandedContent()
				}
				Row(
					Modifier
						.padding(top = 8.dp)
						.fillMaxWidth()
						.clickable { expandedState = !expandedState },
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.CenterVertically
				) {
					Text(
						stringResource(R.string.showLess),
						color = color
					)
					Image(painter = painterResource(R.drawable.ic_chevron_right),
						contentDescription = null,
						modifier = Modifier
							.padding(start = 2.dp)
							.rotate(rotation),
						colorFilter = ColorFilter.tint(color)
					)
				}
			}
		}
	}
}
