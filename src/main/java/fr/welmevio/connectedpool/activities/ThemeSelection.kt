/*
 * Lists the selectable app themes, each with a string resource for its display name.
 */
package fr.welmevio.connectedpool.activities

import fr.welmevio.connectedpool.R

enum class ThemeSelection(val readableName: Int) {
    LIGHT(R.string.light),
    DARK(R.string.dark),
    SYSTEM(R.string.auto_system_default)
}
