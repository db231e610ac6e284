/*
 * Hosts the eco-mode screen. It reads the requested eco indicator type from the launching intent
 * and passes it to an activity-scoped view model, then shows the Compose screen inside the app
 * theme. The type is set on the view model before any content is set, and the screen's back action
 * is sent to the activity's own back handling.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import fr.welmevio.connectedpool.data_model.models.EcoIndicatorType
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

class EcoModeActivity:AppCompatActivity() {

    /**
     * The `viewModels` delegate creates the view model lazily through the given factory and keeps
     * it across configuration changes, so a rotation reuses the same instance.
     */
    private val viewModel: EcoModeViewModel by viewModels { EcoModeViewModel.provideFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the type from the intent
        if (intent!=null && intent.extras!=null) {
            // Both branches fall back to WATER when the extra is absent. The older
            // branch safely casts whatever the untyped lookup returns.
            val indicatorType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra("ecoIndicatorType", EcoIndicatorType::class.java) ?: EcoIndicatorType.WATER else intent.getSerializableExtra("ecoIndicatorType") as? EcoIndicatorType ?: EcoIndicatorType.WATER
            // This call is skipped when the intent has no extras bundle. In that case the WATER
            // fallback above is never applied.
            viewModel.initIndicatorType(indicatorType)
        }


        setContent {

            ConnectedPoolTheme {
                EcoModeScreen(
                    viewModel = viewModel,
                    onNavigateBack = {
                        onBackPressed()
                    }
                )
            }
        }
    }

}
