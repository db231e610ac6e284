/*
 * Shows a pool's indicators as a Compose screen hosted in this fragment: a pull-to-refresh loading
 * view or IndicatorsScreen, chosen from the view model's uiState. A refresh runs onClickRefresh,
 * then updateData, which fetches the pool status and then its treatment controller module. Each
 * completion path clears the refreshing flag and calls updateUI, which hands connectedPool to the
 * view model. CONNECTED_POOL_DID_UPDATE events also push the pool while the fragment is resumed.
 * Taps on rows, eco indicators or diagnosis open other activities with a slide transition. A
 * companion object keeps one shared instance.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.PreconizationOcedisActivity
import fr.welmevio.connectedpool.activities.SensorHistoryActivity
import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoModeActivity
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.fragments.WFBLFragment
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.backgroundGradientColors
import fr.welmevio.connectedpool.ui.theme.createGradientBrush
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IndicatorsFragment : WFBLFragment() {
    private val TAG = javaClass.simpleName

    private lateinit var viewModel: IndicatorsViewModel

    companion object {
        /**
         * Shared cached fragment: getInstance creates it lazily and reuses it, and clearInstance
         * drops it so the next getInstance call builds a new one.
         */
        private var instance: IndicatorsFragment? = null
        
        @JvmStatic
        fun getInstance(): IndicatorsFragment {
            if (instance == null) {
                instance = IndicatorsFragment()
            }
            // Non-null here because the branch above assigns it whenever it was null.
            return instance!!
        }

        @JvmStatic
        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }

    }

    override fun getTitle(): String {
        return ""
    }

    /**
     * Fixed position value of 1, with the empty string from getTitle as its title.
     */
    override fun getPositionInActivity(): Int {
        return 1
    }

    @OptIn(ExperimentalMaterialApi::class)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before the composition reads viewModel, since reading an unassigned lateinit
        // property throws.
        initViewModel()
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so each
            // onCreateView starts a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ConnectedPoolTheme {
                    // Collects the state only while the lifecycle is at least STARTED, and
                    // recomposes on each new value.
                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                    when (uiState) {
                        is IndicatorsUiState.Loading -> {
                            Box(modifier = Modifier.fillMaxSize()) {
                                // refreshing is read from the base IndicatorsUiState type. A pull
                                // calls onClickRefresh, which does nothing unless the fragment is
                                // resumed.
                                val pullrefreshState = rememberPullRefreshState(refreshing = uiState.refreshing,
                                        onRefresh = {
                                            onClickRefresh()
                                        })
                                // Background for loading screen
                                Box(
                                        modifier = Modifier
                                                .pullRefresh(pullrefreshState)
                                                .background(createGradientBrush(
                                                        backgroundGradientColors,
                                                        true
                                                ))
                                                .fillMaxSize()
                                ) {
                                    // An empty scrollable box fills the parent so the pull gesture
                                    // has nested scroll events to react to, even though the
                                    // loading text itself does not scroll.
                                    Box(modifier = Modifier.matchParentSize().verticalScroll(rememberScrollState()))
                                    Text(
                                            text = stringResource(R.string.loading),
                                            modifier = Modifier.align(Alignment.Center),
                                            color = ConnectedPoolTheme.colors.onGradient,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold
                                    )
                                    // Declared last so it draws above the loading text.
                                    PullRefreshIndicator(
                                            refreshing = uiState.refreshing,
                                            state = pullrefreshState,
                                            modifier = Modifier.align(Alignment.TopCenter),
                                    )
                                }
                            }
                        }
                        is IndicatorsUiState.Loaded -> {
                            // Explicit cast because uiState is a delegated property, which Kotlin
                            // cannot smart-cast inside the when branch.
                            IndicatorsScreen(
                                    pool = connectedPool,
                                    uiState = uiState as IndicatorsUiState.Loaded,
                                    onClickIndicator = { row ->
                                        onClickIndicator(row)
                                    },
                                    onClickEcoIndicator = ::onClickEcoIndicator,
                                    onClickRefresh = ::onClickRefresh,
                                    onClickDiagnosis = ::onClickDiagnosis,
                            )
                        }
                    }
                }
            }

        }
    }


    private fun initViewModel() {
        // The factory captures connectedPool at creation. ViewModelProvider scoped to this
        // fragment returns the existing view model if one is already stored for it.
        val viewModelFactory = IndicatorsViewModel.provideFactory(connectedPool)
        viewModel = ViewModelProvider(this, viewModelFactory)[IndicatorsViewModel::class.java]
    }

    override fun onResume() {
        super.onResume()

        // Pushes the current pool into the view model on each resume, which also covers events
        // skipped while paused.
        updateUI()
    }


    fun onClickRefresh() {
        // Pull-to-refresh and other callers only trigger a network refresh while the fragment is
        // resumed.
        if (isResumed()) {
            updateData()
        }
    }

    private fun updateData() {
        if (connectedPool != null) {
            // Set before the request. Every success, failure and no-treatment path below resets it
            // to false, so the spinner does not stay on.
            viewModel.setRefreshing(true)
            NetworkingPool.getConnectedPoolStatus(connectedPool,
                    {
                        // Uses the poolTechnologies controller first and falls back to the
                        // sterilorEvo one if the first is null.
                        var treatment = connectedPool!!.poolTechnologiesTreatmentController

                        if (treatment == null) {
                            treatment = connectedPool!!.sterilorEvoTreatmentController
                        }

                        if (treatment != null) {
                            // The module fetch has success and failure callbacks, and both clear
                            // refreshing and update the UI the same way.
                            NetworkingModule.getModule(treatment,
                                    {
                                        viewModel.setRefreshing(false)
                                        updateUI()
                                    }, {
                                viewModel.setRefreshing(false)
                                updateUI()
                            })
                        } else {
                            // No treatment controller: the refresh ends after the status call
                            // alone.
                            viewModel.setRefreshing(false)
                            updateUI()
                        }
                    }) {
                viewModel.setRefreshing(false)
                updateUI()
            }
        } else {
            // Without a pool, no request is made and the view model simply receives the current
            // null pool.
            updateUI()
        }
    }

    override fun updateUI() {
        super.updateUI()
        
        // Runs after the base class's updateUI and gives the view model the current connectedPool
        // to rebuild its state from.
        viewModel.updatePool(connectedPool)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)

        // Don't do anything if paused
        if (!this.isResumed) {
            return
        }

        if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
            viewModel.updatePool(connectedPool)
        }
    }

    internal fun onClickIndicator(sensorRow: SensorRow) {
        // Stores the row's device in the inherited device property before the history activity
        // starts.
        device = sensorRow.device

        val intent = Intent(activity, SensorHistoryActivity::class.java)
        // The row index is a pair: first goes out as inputIndex and second as sensorIndex.
        intent.putExtra("inputIndex", sensorRow.index.first)
        intent.putExtra("sensorIndex", sensorRow.index.second)
        startActivity(intent)
        // The safe call skips the transition if the fragment is no longer attached to an activity.
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    internal fun onClickEcoIndicator(ecoIndicator: EcoIndicator) {
        val intent = Intent(activity, EcoModeActivity::class.java)
        // Only the indicator's type is passed. EcoModeActivity gets nothing else from this call.
        intent.putExtra("ecoIndicatorType", ecoIndicator.type)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    internal fun onClickDiagnosis() {
        // Starts the diagnosis activity with no extras, using the same slide transition as the
        // other clicks.
        val intent = Intent(activity, PreconizationOcedisActivity::class.java)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }
}
