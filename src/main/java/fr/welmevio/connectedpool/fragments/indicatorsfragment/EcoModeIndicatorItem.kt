/*
 * Renders the eco-mode block of the indicators list by handing the stored pool, the eco-mode
 * sensor rows and the loaded state's eco indicators to IndicatorSection. Content extends
 * LazyItemScope, so it can only be called from inside a lazy list item.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow

class EcoModeIndicatorItem(
    private val pool: ConnectedPool,
    private val ecoModeSensors: List<SensorRow>,
    private val uiState: IndicatorsUiState.Loaded,
    private val onClickIndicator: (SensorRow) -> Unit,
    private val onClickEcoIndicator: (EcoIndicator) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Unlike the pool item, this one passes eco indicators and no diagnosis callback. The
        // sensor click is wrapped in a lambda that forwards each row unchanged.
        IndicatorSection(
            pool = pool,
            modifier = Modifier.padding(top = 16.dp),
            indicatorSectionData = IndicatorSectionData(
                sectionTitle = stringResource(R.string.indygoEcoMode),
                indicators = ecoModeSensors,
                ecoModeIndicators = uiState.ecoIndicators
            ),
            onClickIndicator = { onClickIndicator(it) },
            onClickEcoIndicator = onClickEcoIndicator
        )
    }
}
