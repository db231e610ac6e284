/*
 * Hosts the preferences screen in Compose, wrapping it in the app theme and feeding it the view
 * model's state, collected with lifecycle awareness. A theme change from the screen relaunches the
 * app's main activity and closes this one.
 */
package fr.welmevio.connectedpool.activities

import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

class PreferencesActivity : AppCompatActivity() {
    private val TAG = "PreferencesActivity"
    private val viewModel: PreferencesViewModel by viewModels { PreferencesViewModel.provideFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val uiState = viewModel.uiState.collectAsStateWithLifecycle()
            // Dark mode is read once and remembered, and nothing here updates it, so this screen's
            // theme does not follow later changes; onThemeChanged relaunches instead.
            val isDarkMode = remember { mutableStateOf(App.getInstance().isInDarkMode) }

            ConnectedPoolTheme(isDarkMode.value) {
                PreferencesScreen(uiState.value as PreferencesUiState.Loaded, ::onBackPressed, ::onThemeChanged)
            }
        }
    }

    fun onThemeChanged() {
        // Chooses the garden or the pool main activity. With CLEAR_TOP, if that activity is
        // already in the task, the activities above it are closed, and finish() closes this one.
        if (App.getInstance().isConnectedGardenBased) {
            val intent = Intent(this, GardenMainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }
}
