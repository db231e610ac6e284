/*
 * Shows the connected pool's water chemistry correction protocol as a diagnosis message above a
 * numbered list of steps, and lets the user complete, cancel, pause or resume it. updateUI first
 * parses the pool's protocol JSON into mList, then switches between the placeholder and the list
 * and refreshes the adapter, whose single section reads mList through its fragment reference. Each
 * user action sends one Networking request and, on success, reloads the pool status through
 * NetworkingPool and calls updateUI again, so the screen is rebuilt from the refreshed pool. Views
 * are looked up in onCreateView and the adapter is created in onActivityCreated, and updateUI uses
 * both, so it must not run before them. The ui_v3 feature flag picks the layouts used for the
 * screen and for its rows.
 */
package fr.welmevio.connectedpool.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.networking.Networking
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Preconization
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import java.util.ArrayList
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Relies on the inherited connectedPool, mActivity and showBusy; most methods dereference
 * connectedPool with !!, so a pool must be set before the view is created and refreshed.
 */
class PreconizationOcedisFragment : WFBLFragment() {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mDiagnosisTextView: TextView
    /**
     * Replaced by a new list on every parse rather than cleared; the section reads it through the
     * fragment each time, so a replacement is seen after the adapter is notified.
     */
    private lateinit var mList: MutableList<Preconization>
    private lateinit var mRecyclerViewAdapter: PreconizationOcedisRecyclerViewAdapter
    /**
     * Placeholder layout shown instead of the list and diagnosis when there are no steps.
     */
    private lateinit var mHolder: ConstraintLayout
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var placeHolderTextView: TextView
    /**
     * One button serves both actions: its label and its click handling depend on whether
     * protocolDelayDate is empty.
     */
    private lateinit var pauseButton: Button
    private lateinit var titleTextView: TextView
    private lateinit var background: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Both layouts are expected to contain every id looked up below, since each result goes
        // into a lateinit field that later code uses without a null check.
        val view: View = if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            inflater.inflate(R.layout.preconization_ocedis_fragment_ui_v3, container, false)
        } else {
            inflater.inflate(R.layout.preconization_ocedis_fragment, container, false)
        }

        mRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        mDiagnosisTextView = view.findViewById<TextView>(R.id.diagnosisTextView)
        mHolder = view.findViewById<ConstraintLayout>(R.id.placeHolderLayout)
        mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        pauseButton = view.findViewById<Button>(R.id.pause_button)

        placeHolderTextView = view.findViewById<TextView>(R.id.placeHolderTextView)
        titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        background = view.findViewById(R.id.background)

        // The ui_v3 layout shows neither the title nor the background image.
        if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            titleTextView.visibility = View.GONE
            background.visibility = View.GONE
        } else {
            titleTextView.visibility = View.VISIBLE
            background.visibility = View.VISIBLE
        }
        return view
    }


    /**
     * Holds one shared fragment: initInstance creates it lazily and keeps returning that same
     * object until clearInstance drops the reference, after which the next call builds a new
     * fragment.
     */
    companion object {
        var instance: PreconizationOcedisFragment? = null
        fun initInstance(): PreconizationOcedisFragment {
            if (null == instance) {
                instance = PreconizationOcedisFragment()
            }
            return instance!!
        }

        fun clearInstance() {
            if (null != instance) {
                instance = null
            }
        }
    }

   override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Parsing runs before the adapter is built, so the section's item count reads a filled
        // mList from its first layout pass.
        parseWaterChemistryCorrectionProtocol()

        mRecyclerViewAdapter = PreconizationOcedisRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(mActivity)
        mRecyclerView.adapter = mRecyclerViewAdapter

        // Pull-to-refresh reloads the pool status; see onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener { this.onRefresh() }

        pauseButton.setOnClickListener { view -> this.onClickPause(view) }
    }

    /**
     * An empty title is returned for this screen.
     */
    override fun getTitle(): String = ""

    override fun onResume() {
        super.onResume()

        // onResume runs after onActivityCreated, so the adapter used by updateUI already exists
        // here.
        updateUI()
    }

    /**
     * The order matters: parse first so that showHolderView and the adapter both see the new
     * mList. The pause button has three states: delay date empty with a protocol shows "pause";
     * delay date empty without a protocol hides it; any delay date shows "resume analysis" whether
     * or not a protocol is present.
     */
    override fun updateUI() {
        super.updateUI()

        parseWaterChemistryCorrectionProtocol()
        showHolderView()
        mRecyclerViewAdapter.update()

        if (connectedPool != null) {
            if (connectedPool!!.protocolDelayDate.isEmpty()) {
                if (connectedPool!!.waterChemistryCorrectionProtocol != null) {
                    pauseButton.text = getString(R.string.pause)

                    pauseButton.visibility = View.VISIBLE
                } else {
                    pauseButton.visibility = View.GONE
                }
            } else {
                pauseButton.text = getString(R.string.resumeAnalysis)

                pauseButton.visibility = View.VISIBLE
            }
        } else {
            pauseButton.visibility = View.GONE
        }
    }

    /**
     * Rebuilds mList from the protocol JSON. With no protocol the list stays empty and the
     * diagnosis text keeps its previous value. A missing "diagnosis" object makes the safe call
     * yield null, which leaves the TextView empty. Each "steps" entry is cast to JSONObject, so
     * any entry that is not an object throws here.
     */
    private fun parseWaterChemistryCorrectionProtocol() {
        mList = ArrayList<Preconization>()
        if (connectedPool!!.waterChemistryCorrectionProtocol != null) {
            val waterChemistryCorrectionProtocol = connectedPool!!.waterChemistryCorrectionProtocol

            mDiagnosisTextView.text = waterChemistryCorrectionProtocol!!.optJSONObject("diagnosis")?.optString("message")

            val steps = waterChemistryCorrectionProtocol.optJSONArray("steps")
            if (steps != null) {
                for (i in 0 until steps.length()) {
                    mList.add(Preconization.parseFromJson(steps.get(i) as JSONObject))
                }
            }
        }
    }

    /**
     * An empty list shows the placeholder: with no delay date it tells the user no action is
     * needed; otherwise it shows "paused until" followed, on a second line, by the delay date
     * parsed and formatted through WFBLUtils. The diagnosis is hidden together with the list.
     */
    private fun showHolderView() {

        if (mList.isEmpty()) {
            if (connectedPool!!.protocolDelayDate.isEmpty()) {
                placeHolderTextView.text = getString(R.string.enjoyYourPoolNoActionToTake)
            } else {
                placeHolderTextView.text = getString(R.string.analysisPausedUntil) + "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(connectedPool!!.protocolDelayDate))
            }

            mDiagnosisTextView.visibility = View.GONE
            mHolder.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        } else {
            mDiagnosisTextView.visibility = View.VISIBLE
            mHolder.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The spinner is stopped in both the success and the failure callbacks, so a failed request
     * does not leave it spinning; a failure also shows the no-internet popup.
     */
    private fun onRefresh() {
        NetworkingPool.getConnectedPoolStatus(connectedPool!!, {
            mSwipeRefreshLayout.isRefreshing = false

            updateUI()
        }) {
            mSwipeRefreshLayout.isRefreshing = false

            App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable))
        }
    }

    /**
     * Called on the main thread, so touching views here is allowed; the parent handler runs first,
     * and only CONNECTED_POOL_DID_UPDATE events trigger a redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)

        if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
            updateUI()
        }
    }

    /**
     * Reached from the abort button of the current step row. It sends a cancel request carrying
     * the pool's remote identifier and, on success, reloads the status and redraws; it does
     * nothing when there is no pool or no protocol.
     */
    private fun onClickAbort(view: View) {
        if (connectedPool != null && connectedPool!!.waterChemistryCorrectionProtocol != null) {
            showBusy(true)

            // Backticks are needed because object is a Kotlin keyword.
            val `object` = JSONObject()
            try {
                `object`.put("id", connectedPool!!.remoteIdentifier)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            Networking.cancelCurrentWaterChemistryCorrectionProtocol(`object`, {
                NetworkingPool.getConnectedPoolStatus(connectedPool!!, {
                    showBusy(false)

                    updateUI()
                }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
            }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
        }
    }


    /**
     * With no delay date the protocol is running, so the duration chooser opens; with a delay date
     * it is paused, so a restart request is sent at once and the status is reloaded on success.
     */
    private fun onClickPause(view: View) {
        if (connectedPool != null) {
            if (connectedPool!!.protocolDelayDate.isEmpty()) {
                showPausePopup()
            } else {
                showBusy(true)

                val `object` = JSONObject()
                try {
                    `object`.put("id", connectedPool!!.remoteIdentifier)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Networking.restartWaterChemistryCorrectionProtocolTriggering(`object`, {
                    NetworkingPool.getConnectedPoolStatus(connectedPool!!, {
                        showBusy(false)

                        updateUI()
                    }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
                }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
            }
        }
    }

    /**
     * Reached from the done button of the current step row; it builds the request body holding the
     * pool id and hands it to answerToProtocol.
     */
    private fun onClickDone(view: View) {
        if (connectedPool != null) {
            showBusy(true)

            val params = JSONObject()
            try {
                params.put("id", connectedPool!!.remoteIdentifier)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            answerToProtocol(params)
        }
    }

    /**
     * Asks the server to run the next protocol step, then reloads the status so that mList and the
     * current step are rebuilt from the server's answer. Nothing is sent when the pool has no
     * protocol.
     */
    private fun answerToProtocol(params: JSONObject) {
        showBusy(true)
        if (connectedPool!!.waterChemistryCorrectionProtocol != null) {
            Networking.executeNextWaterChemistryCorrectionProtocolStep(params, {
                NetworkingPool.getConnectedPoolStatus(connectedPool!!, {
                    showBusy(false)

                    updateUI()
                }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
            }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
        }
    }

    /**
     * Offers four pause lengths whose row order must match the when branches below: 0 is one day,
     * 1 is two days, 2 is one week and 3 is two weeks. OK stays disabled until a row is chosen.
     */
    private fun showPausePopup() {
        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle(R.string.pause)
        val pauseMenuList = ArrayList<String>()
        // The count is passed both as the plural quantity and as the format argument, so for
        // example (xDays, 2, 2) picks the plural form for 2 and puts 2 into the text.
        pauseMenuList.add(getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xDays, 1, 1))
        pauseMenuList.add(getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xDays, 2, 2))
        pauseMenuList.add(getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xWeeks, 1, 1))
        pauseMenuList.add(getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xWeeks, 2, 2))

        builder.setSingleChoiceItems(pauseMenuList.toTypedArray<CharSequence>(), -1) { dialog, which ->
            val alert = dialog as AlertDialog
            // The chosen row index is stored on the list view's tag so the OK handler can read it
            // back. OK can also be enabled by key or focus selection, in which case the tag is
            // unset and the selected row position is used instead.
            alert.listView.tag = which
            alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        }
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel) { dialog, button -> }
        builder.setPositiveButton(R.string.ok) { dialog, button ->
            val alert = dialog as AlertDialog
            // A tapped row is read from the tag; with no tag it falls back to the list's selected
            // position, which is set by key or focus selection.
            val index = alert.listView.tag as? Int ?: alert.listView.selectedItemPosition

            showBusy(true)

            val `object` = JSONObject()
            try {
                `object`.put("id", connectedPool!!.remoteIdentifier)

                // The date is counted from now: choosing row 2 adds one week to the current time
                // and sends that moment, formatted by WFBLUtils, as "date". Calendar.add carries
                // into larger fields, so one day after December 31 becomes January 1. An index
                // outside 0..3 adds no "date" key, and the request is sent with only the id.
                val calendar = Calendar.getInstance()
                when (index) {
                    0 -> {
                        calendar.add(Calendar.DAY_OF_YEAR, 1)
                        `object`.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()))
                    }
                    1 -> {
                        calendar.add(Calendar.DAY_OF_YEAR, 2)
                        `object`.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()))
                    }
                    2 -> {
                        calendar.add(Calendar.WEEK_OF_YEAR, 1)
                        `object`.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()))
                    }
                    3 -> {
                        calendar.add(Calendar.WEEK_OF_YEAR, 2)
                        `object`.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()))
                    }
                }

                Networking.preventWaterChemistryCorrectionProtocolTriggering(`object`, {
                    NetworkingPool.getConnectedPoolStatus(connectedPool!!, {
                        showBusy(false)

                        updateUI()
                    }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
                }) { App.getInstance().infoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable)) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The dialog cannot be dismissed by back or an outside tap; only its buttons close it.
        builder.setCancelable(false)
        val dialog = builder.show()
        // This is done after show() because the dialog's buttons exist only once it has been
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false

        // Key or focus selection does not fire the tap listener, so this keeps OK enabled whenever
        // a valid row is highlighted.
        dialog.listView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = position != AdapterView.INVALID_POSITION
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Button colours are also set after show(), for the same reason that the buttons exist
        // only then.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
    }

    /**
     * Holds a single section; update only calls notifyDataSetChanged because the section reads the
     * fragment's mList each time it binds.
     */
    class PreconizationOcedisRecyclerViewAdapter(context: PreconizationOcedisFragment) : SectionedRecyclerViewAdapter() {

        init {
            addSection("1", PreconizationSection(context))
        }

        fun update() {
            notifyDataSetChanged()
        }
    }

    /**
     * The row layout is fixed when the section is built, from the ui_v3 flag at that moment.
     */
    class PreconizationSection(preconizationOcedisFragment: PreconizationOcedisFragment) : Section(if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3))  {
        R.layout.preconization_listitem_ui_v3
    } else {
        R.layout.preconization_listitem
    }) {

        val mPreconizationOcedisFragment: PreconizationOcedisFragment = preconizationOcedisFragment

        // The number of rows always equals the fragment's current number of steps.
        override fun getContentItemsTotal(): Int = mPreconizationOcedisFragment.mList.size

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return PreconizationItemViewHolder(view, mPreconizationOcedisFragment)
        }

        /**
         * Each item will be assigned to this ViewHolder.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val preconizationOcedisHolder = holder as PreconizationItemViewHolder
            val preconization = mPreconizationOcedisFragment.mList[position]
            preconizationOcedisHolder.bind(preconization)

            // Tapping a row other than the current step toggles its expanded flag and rebinds that
            // row at the position captured when it was bound; taps on the current step are
            // ignored.
            preconizationOcedisHolder.itemView.setOnClickListener { view ->
                if (!preconization.isCurrent) {
                    preconization.expanded = !preconization.expanded
                    mPreconizationOcedisFragment.mRecyclerViewAdapter.notifyItemChanged(position)
                }
            }
        }

        // Every row uses the same view type.
        override fun getItemViewTypeForPosition(position: Int): Int = 0

        class PreconizationItemViewHolder(
            view: View,
            private val mPreconizationOcedisFragment: PreconizationOcedisFragment
        ) : RecyclerView.ViewHolder(view) {

            private val mIndex: TextView = view.findViewById<TextView>(R.id.indexTextView)
            private val mIndexLayout: ConstraintLayout = view.findViewById(R.id.index_layout)
            private val mTitle: TextView = view.findViewById<TextView>(R.id.titleTextView)
            private val mSubItem: ConstraintLayout = view.findViewById(R.id.subItemLayout)
            private val mMessage: TextView = view.findViewById<TextView>(R.id.messageTextView)
            private val mPreconizationContainer: ConstraintLayout = view.findViewById(R.id.containerPreconization)
            private val mDoneButton: Button = view.findViewById<Button>(R.id.done_button)
            private val mAbortButton: Button = view.findViewById<Button>(R.id.abort_button)

            /**
             * Collapsed steps are dimmed to 0.35 alpha and their sub-item is hidden. The index is
             * shown one-based, so indexStep 0 shows "1". Listeners are set again on every bind
             * because holders are reused for other steps.
             */
            fun bind(preconization: Preconization) {
                val expanded = preconization.expanded

                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    // Drawable alpha runs from 0 to 255, so 90 makes the background mostly
                    // transparent in the older layout.
                    mPreconizationContainer.background.alpha = 90
                }
                mPreconizationContainer.alpha = if (expanded) 1f else 0.35f
                mIndex.text = (preconization.indexStep + 1).toString()
                mIndexLayout.alpha = if (expanded) 1f else 0.35f
                mTitle.text = preconization.title
                // An empty message hides its TextView so the row takes no space for it.
                if (preconization.message.isEmpty()) {
                    mMessage.visibility = View.GONE
                } else {
                    mMessage.visibility = View.VISIBLE
                    mMessage.text = preconization.message
                }

                mSubItem.visibility = if (expanded) View.VISIBLE else View.GONE

                mAbortButton.background.alpha = 90
                // Only the current step shows done and abort, which is why tapping that row does
                // not toggle it.
                mDoneButton.visibility = if (preconization.isCurrent) View.VISIBLE else View.GONE
                mDoneButton.setOnClickListener { view -> mPreconizationOcedisFragment.onClickDone(view) }
                mAbortButton.visibility = if (preconization.isCurrent) View.VISIBLE else View.GONE
                mAbortButton.setOnClickListener { view -> mPreconizationOcedisFragment.onClickAbort(view) }
            }
        }
    }
}
