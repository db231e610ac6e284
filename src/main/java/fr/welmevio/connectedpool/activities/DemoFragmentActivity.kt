/*
 * Hosts a single demo screen fragment under a toolbar with back navigation and an optional
 * full-screen background image. onCreate picks the fragment. Connected-pool-based apps get
 * IndicatorsFragment, or PoolProgrammingFragment for pool-programming devices; other apps get
 * MergedPoolFragment. Leaving through back removes the demo pools and demo devices from the shared
 * DataManager state and clears the shown fragment's singleton before finishing, so that a later
 * demo starts fresh.
 */
package fr.welmevio.connectedpool.activities

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.fragments.BaseFragment
import fr.welmevio.connectedpool.fragments.MergedPoolFragment
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorsFragment

class DemoFragmentActivity : BaseActivity() {
    /**
     * The last fragment set; onBackPressed checks its type to clear the matching singleton.
     */
    private var fragment: BaseFragment? = null
    private lateinit var fragmentContainer: FrameLayout
    private var background: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo_fragment)
        fragmentContainer = findViewById(R.id.fragmentContainerView)
        background = findViewById(R.id.background)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (App.getInstance().isConnectedPoolBased) {
            if (!device.isPoolProgrammingProduct) setFragment(IndicatorsFragment.getInstance()) else setFragment(
                PoolProgrammingFragment.getInstance()
            )
        } else {
            setFragment(MergedPoolFragment.getInstance())
        }
    }
    /**
     * Replaces the container's content, then shows the fragment's background image, or hides the
     * image view when the fragment has none; returns true once a fragment has been shown.
     */
    fun setFragment(newFragment: BaseFragment?): Boolean {
        fragment = newFragment
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainerView, fragment!!).commit()
        if (newFragment != null) {
            if (fragment?.getBackground() != null) {
                // The display size in pixels is passed as the target width and height for decoding
                // the background resource.
                val display = windowManager.defaultDisplay
                val size = Point(0, 0)
                display.getSize(size)
                val width = size.x
                val height = size.y
                background?.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(resources, fragment!!.getBackground()!!, width, height))
                background?.visibility = View.VISIBLE
            } else {
                background?.visibility = View.GONE
            }
        } else {
            return false
        }
        return true
    }

    override fun onBackPressed() {
        if (connectedPool.isDemo) {
            // Walks a copy because removePoolFromList changes the live list; iterating that list
            // while removing would risk a ConcurrentModificationException.
            for (pool in ArrayList(DataManager.getInstance().connectedPoolsList)) {
                if (pool.isDemo) DataManager.getInstance().removePoolFromList(pool)
            }
            // After demo pools are removed, the first remaining pool becomes current; when none is
            // left the current pool is kept, because index 0 throws on an empty list.
            if (DataManager.getInstance().connectedPoolsList.isNotEmpty()) {
                connectedPool = DataManager.getInstance().connectedPoolsList[0]
            }
        }
        // Demo devices are removed from the current pool, which after the step above may be the
        // first remaining pool.
        for (prod in DataManager.getInstance().devicesList) {
            if (prod.isDemo) {
                connectedPool.removeDevice(prod)
            }
        }
        // Only the singleton of the fragment type actually shown is cleared.
        if (fragment is MergedPoolFragment) {
            MergedPoolFragment.clearInstance()
        } else if (fragment is PoolProgrammingFragment) {
            PoolProgrammingFragment.clearInstance()
        } else if (fragment is IndicatorsFragment) {
            IndicatorsFragment.clearInstance()
        }
        super.onBackPressed()
    }

}
