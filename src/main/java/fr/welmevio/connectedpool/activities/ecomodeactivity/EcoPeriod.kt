/*
 * Lists the selectable eco periods, each tied to its string resource label.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import fr.welmevio.connectedpool.R

enum class EcoPeriod(val labelResId: Int) {
    Month(R.string.month),
    Year(R.string.year)
}
