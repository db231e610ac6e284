/*
 * Hosts a Compose client list inside a fragment and connects its clicks to caller callbacks and to
 * client onboarding. onCreateView builds ClientsViewModel with updateData as its loader, and
 * onResume then relies on that viewModel to refresh the screen. updateData posts a ProductEvent
 * and asks NetworkingPool for connected pools; on success it posts a ConnectedPoolEvent before
 * calling back. A companion keeps one shared fragment whose callbacks are replaced on each
 * getInstance call until clearInstance drops it.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.PoolSettingsActivity
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.fragments.BaseFragment
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import org.greenrobot.eventbus.EventBus

/**
 * Each callback gets the chosen pool plus a function that refreshes the list; the defaults ignore
 * both.
 */
class ClientsFragment(
    var onClickClientPool: (ConnectedPool, ()->Unit) -> Unit = { _, _ -> },
    var onEditClientPool: (ConnectedPool, ()->Unit) -> Unit = { _, _ -> }
) : BaseFragment() {

    private val TAG = javaClass.simpleName
    lateinit var viewModel: ClientsViewModel

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Dispose of the Composition when the view's LifecycleOwner is destroyed
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // The factory is handed updateData, so the view model reloads through the same network
        // path as onResume.
        viewModel = ViewModelProvider(this@ClientsFragment,  ClientsViewModel.provideFactory(this@ClientsFragment::updateData)).get(ClientsViewModel::class.java)
        setContent {
            ConnectedPoolTheme {
                ClientsScreen(viewModel,{
                    // The second argument lets the caller refresh the list once it has finished
                    // with the pool.
                    pool-> onClickClientPool(pool) {
                        viewModel.onRefresh()
                    }
                }, this@ClientsFragment::startOnboarding, {
                        pool-> onEditClientPool(pool) {
                            viewModel.onRefresh()
                        }
                })
            }
        }
    }

    // Opens PoolSettingsActivity to configure a client's pool as that client's responder.
    private fun startOnboarding(poolCustomer: PoolCustomerElement) {
        val intent = Intent(mActivity, PoolSettingsActivity::class.java)
        intent.putExtra("fromInstallation", true)
        intent.putExtra("configuringClientPool", true)

        // store currently selected pool id in the intent
        connectedPool?.takeIf { pool ->
            pool.remoteIdentifier.isNotBlank()
        }?.run {
            // Reached only when a current pool exists and its remoteIdentifier is not blank;
            // otherwise no previous pool id is put in the intent.
            Log.i(TAG, "Saving current pool id: " + remoteIdentifier)

            intent.putExtra("previouslySelectedPool", remoteIdentifier)
        }

        App.getInstance().currentUserId?.let {
            intent.putExtra("previousCurrentUserId", it)
        }

        // These overwrites come after the previous pool and user ids were copied into the intent,
        // so the old values are captured first.
        App.getInstance().currentConnectedPool = null
        App.getInstance().currentUserId = poolCustomer.responder.id

        startActivity(intent)
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }


    override fun getTitle() = ""

    override fun onResume() {
        super.onResume()
        // Every resume reloads pools and refreshes the view model only on success; failure does
        // nothing.
        updateData({
            viewModel.onRefresh()
        }, {

        })
    }

    private fun updateData( onSuccess: ()->Unit, onFailure: ()->Unit) {
        EventBus.getDefault().post(ProductEvent(null, 16))

        NetworkingPool.getConnectedPools({
            EventBus.getDefault().post(ConnectedPoolEvent(null, 1))
            onSuccess()
        }, {
            onFailure()
        })
    }

    companion object {

        /**
         * Shared across calls, so getInstance returns the same fragment until clearInstance runs.
         */
        private var instance: ClientsFragment? = null

        fun getInstance(
            onClickClientPool: (ConnectedPool, ()->Unit) -> Unit,
            onEditClientPool: (ConnectedPool, ()->Unit) -> Unit) : ClientsFragment? {
            // After either branch, instance is non-null and holds the callbacks passed in this
            // call.
            if (instance == null) {
                instance = ClientsFragment(onClickClientPool, onEditClientPool)
            } else {
                instance?.also {
                    it.onClickClientPool = onClickClientPool
                    it.onEditClientPool = onEditClientPool
                }
            }
            return instance
        }


        @JvmStatic
        fun clearInstance() {
            instance?.let { instance = null }
        }
    }
}
