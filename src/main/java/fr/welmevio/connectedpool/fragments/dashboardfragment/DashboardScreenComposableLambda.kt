/*
 * Stores one complete set of dashboard screen arguments so they can be passed around as a single
 * function of a Composer and an Int. Each invoke forwards every stored value unchanged to
 * dashboardScreenContent, including `$changed`, `$changed1` and `$default`. The composer and flags
 * it receives go last.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class DashboardScreenComposableLambda(
    private val modifier: Modifier,
    private val temperature: Double?,
    private val weatherIcon: Int,
    private val uvIndex: Int?,
    private val waterTemperature: Double?,
    private val photoUrl: String,
    private val swimStatus: String,
    private val manualTemperatureReadState: Boolean,
    private val canReadTemperatureManually: Boolean,
    private val onReadTemperature: () -> Unit,
    private val onPhotoClick: () -> Unit,
    private val deletePhoto: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Only composer and changedFlags vary per call, so the same object can be invoked repeatedly
   * with fresh flags.
   */
  public override fun invoke(composer: Composer?, changedFlags: Int) {
    dashboardScreenContent(modifier, temperature, weatherIcon, uvIndex, waterTemperature,
        photoUrl, swimStatus, manualTemperatureReadState, canReadTemperatureManually,
        onReadTemperature, onPhotoClick, deletePhoto, `$changed`, `$changed1`, `$default`,
        composer, changedFlags)
  }
}
