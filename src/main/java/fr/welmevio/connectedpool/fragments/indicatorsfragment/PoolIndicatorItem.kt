/*
 * Renders the pool block of the indicators list through IndicatorSection, passing the pool, its
 * sensor rows and three click callbacks. Content extends LazyItemScope, so it runs only inside a
 * lazy list item.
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

class PoolIndicatorItem(
    private val pool: ConnectedPool,
    private val poolSensors: List<SensorRow>,
    private val onClickIndicator: (SensorRow) -> Unit,
    private val onClickEcoIndicator: (EcoIndicator) -> Unit,
    private val onClickDiagnosis: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // No eco indicators are set, so the section data keeps its null default. The eco callback
        // is still forwarded, and unlike the eco-mode item, a diagnosis callback is passed.
        IndicatorSection(
            pool = pool,
            modifier = Modifier.padding(top = 16.dp),
            indicatorSectionData = IndicatorSectionData(
                sectionTitle = stringResource(R.string.pool_bassin),
                indicators = poolSensors
            ),
            onClickIndicator = { onClickIndicator(it) },
            onClickEcoIndicator = onClickEcoIndicator,
            onClickDiagnosis = onClickDiagnosis
        )
    }
}
