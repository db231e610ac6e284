/*
 * Rating levels for an indicator; all three use the same medal drawable and differ only in their
 * theme color.
 */
package fr.welmevio.connectedpool.data_model.models

import androidx.compose.ui.graphics.Color

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.Dark_Yellow
import fr.welmevio.connectedpool.ui.theme.Gray
import fr.welmevio.connectedpool.ui.theme.Light_Brown

enum class Evaluation(val color: Color, val iconId : Int) {

    Good(Dark_Yellow, R.drawable.ic_medal),

    Average(Gray, R.drawable.ic_medal),

    Bad(Light_Brown, R.drawable.ic_medal)

}
