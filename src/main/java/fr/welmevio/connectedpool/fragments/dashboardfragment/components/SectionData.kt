/*
 * Pairs a section's header text with the composable drawn as its body.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components

import androidx.compose.runtime.Composable

data class SectionData(
    val headerText: String,
    val content: @Composable () -> Unit
)
