/*
 * Builds items for the indicators list. Two wrappers fill IndicatorSection with a title and a
 * sensor list: one for the pool's water, and one for eco mode with the pool's eco indicators. Two
 * LazyItemScope items draw the last communication line and the wait-for-first-upload state. Every
 * tap handler is passed straight through, and each section gets 16 dp of top padding.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow

/**
 * Water quality indicators of the pool, with the diagnosis row when a handler is given.
 */
@Composable
fun PoolIndicators(
    pool: ConnectedPool,
    poolSensors: List<SensorRow>,
    onClickIndicator: (SensorRow) -> Unit,
    onClickEcoIndicator: (EcoIndicator) -> Unit,
    onClickDiagnosis: (() -> Unit)?,
) {
    // onClickDiagnosis is passed as given, so a null handler leaves out the diagnosis row.
    IndicatorSection(
        pool = pool,
        modifier = Modifier.padding(top = 16.dp),
        indicatorSectionData = IndicatorSectionData(
            sectionTitle = stringResource(R.string.pool_bassin),
            indicators = poolSensors
        ),
        onClickIndicator = onClickIndicator,
        onClickEcoIndicator = onClickEcoIndicator,
        onClickDiagnosis = onClickDiagnosis
    )
}

/**
 * The other sensors, with the eco-mode indicators of the pool.
 */
@Composable
fun EcoModeIndicators(
    pool: ConnectedPool,
    ecoModeSensors: List<SensorRow>,
    uiState: IndicatorsUiState.Loaded,
    onClickIndicator: (SensorRow) -> Unit,
    onClickEcoIndicator: (EcoIndicator) -> Unit,
) {
    // The eco indicators come from the loaded indicators state; no diagnosis handler is passed for
    // this section.
    IndicatorSection(
        pool = pool,
        modifier = Modifier.padding(top = 16.dp),
        indicatorSectionData = IndicatorSectionData(
            sectionTitle = stringResource(R.string.indygoEcoMode),
            indicators = ecoModeSensors,
            ecoModeIndicators = uiState.ecoIndicators
        ),
        onClickIndicator = onClickIndicator,
        onClickEcoIndicator = onClickEcoIndicator
    )
}

@Composable
fun LazyItemScope.LastComOn(lastCommunication: String) {
    // LastCommunicationText supplies the Content drawn here, built from the given text.
    with(LastCommunicationText(lastCommunication)) { Content() }
}

/**
 * Shown until the first measure has been uploaded.
 */
@Composable
fun LazyItemScope.NotReady() {
    // Inside the Box, this becomes the BoxScope, so the list item's scope is kept here to call
    // Content with it.
    val itemScope = this
    // fillParentMaxSize makes the item as large as the lazy list's viewport.
    Box(modifier = Modifier.fillParentMaxSize()) {
        with(WaitForFirstUploadItem(this)) { itemScope.Content() }
    }
}
