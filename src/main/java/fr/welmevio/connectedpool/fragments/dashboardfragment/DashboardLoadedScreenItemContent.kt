/*
 * Turns a loaded dashboard state into the inputs for PoolHeaderInfos and draws that header. Invoke
 * reads the pool's hourly weather JSON, its water temperature and its custom photo path, and maps
 * missing or marker values to null, zero or an empty URL. It also builds a photo tap handler that
 * starts PhotoPickerActivity through the launcher passed in, so the picker's result goes back to
 * whoever registered that launcher. The LazyItemScope argument is not read.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.PhotoPickerActivity
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App

internal class DashboardLoadedScreenItemContent(
    private val uiState: DashboardUiState.Loaded,
    private val onReadTemperature: () -> Unit,
    private val deletePhotoRunnable: () -> Unit,
    private val context: Context,
    private val photoPickerActivityLauncher: ManagedActivityResultLauncher<Intent,
        ActivityResult>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ) {
    run {
      val modifier = Modifier.padding(top = 16.dp)
      // A null hourlyWeather or a missing "Temperature" object gives a null temperature.
      val temperature = uiState.pool.hourlyWeather?.optJSONObject("Temperature")?.getDouble("Value")
      // A missing "UVIndex" gives null. It does not fall back to a default the way optInt
      // does below.
      val uvIndex = uiState.pool.hourlyWeather?.takeIf { it.has("UVIndex") }?.getInt("UVIndex")
      // Int.MAX_VALUE stored as a double marks that no water reading exists, and it becomes null
      // here.
      val waterTemperature = if (uiState.pool.currentWaterTemperature == Int.MAX_VALUE.toDouble()) {
        null
      } else {
        uiState.pool.currentWaterTemperature
      }
      val swimStatus = uiState.swimStatus
      // A URL is built only for a non-null path that is neither of the two stock pool images. For
      // example "/images/pools/outdoor-pool.jpg" gives "", while any other path is appended to the
      // base URL.
      val photoUrl = if (uiState.pool.customPhotoUrl != null &&
          uiState.pool.customPhotoUrl != "/images/pools/indoor-pool.jpg" &&
          uiState.pool.customPhotoUrl != "/images/pools/outdoor-pool.jpg") {
        WebConstants.getBaseUrl(App.getInstance()) + uiState.pool.customPhotoUrl
      } else {
        ""
      }
      // optInt gives 0 when "WeatherIcon" is absent or not numeric, and the elvis gives 0 when
      // there is no weather at all.
      val weatherIcon = uiState.pool.hourlyWeather?.optInt("WeatherIcon", 0) ?: 0
      val readState = uiState.manualTemperatureReadState
      val canReadTemperatureManually = uiState.canReadTemperatureManually
      // The transition is overridden right after launch so that the slide animations apply to the
      // picker opening.
      val onPhotoClick: () -> Unit = {
        photoPickerActivityLauncher.launch(Intent(context.findActivity(), PhotoPickerActivity::class.java))
        context.findActivity()?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
      }
      PoolHeaderInfos(modifier, temperature, weatherIcon, uvIndex, waterTemperature, photoUrl,
          swimStatus, readState, canReadTemperatureManually, onReadTemperature, onPhotoClick,
          deletePhotoRunnable)
    }
  }
}
