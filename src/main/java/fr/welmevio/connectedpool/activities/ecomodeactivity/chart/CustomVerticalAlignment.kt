/*
 * Positions content at its own size minus a fixed offset, ignoring the available space.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

import androidx.compose.ui.Alignment

class CustomVerticalAlignment(private val yOffset: Int) : Alignment.Vertical {

    /**
     * For example, size 100 and yOffset 20 give 80.
     */
    override fun align(size: Int, space: Int): Int = size - yOffset

}
