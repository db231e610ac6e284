/*
 * Bundles a section's title and sensor rows with optional eco indicators, which stay null unless a
 * caller sets them.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow

data class IndicatorSectionData(
    val sectionTitle: String,
    val indicators: List<SensorRow>,
    val ecoModeIndicators: List<EcoIndicator>? = null)
