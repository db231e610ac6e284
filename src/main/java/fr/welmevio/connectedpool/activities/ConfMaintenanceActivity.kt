/*
 * Shows a device's maintenance settings as a card-style sectioned list: an outputs section listing
 * its programs, added only for pool programming products, and an inputs section listing its
 * configured inputs. Each row opens InputOutputConfActivity for that channel. The device is found
 * by a serial number read from saved state or the launching intent, and onSaveInstanceState writes
 * it back. Rows read DataManager's device cache each time they are bound, so updateUI, run from
 * onResume and from product events, only has to tell the adapter to redraw. A DEVICE_WRITTEN event
 * saves the product, reports the sent data, plays a sound and clears the busy indicator.
 */
package fr.welmevio.connectedpool.activities

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.Arrays

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Most reads go through the inherited device property and DataManager's device cache, not mDevice,
 * so the rows show whatever that cache holds when they are bound.
 */
class ConfMaintenanceActivity : WFBLActivity() {
    var testStatus: String? = null
    /**
     * Used as the key for the DataManager lookup and passed on to InputOutputConfActivity; an
     * empty value makes onCreate fall back to the inherited device.
     */
    private lateinit var serialNumber: String
    private var toolbar: Toolbar? = null
    private var mDevice: Product? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Created at the end of onCreate; updateUI uses it, so updateUI must not run before onCreate
     * has finished or the lateinit read throws.
     */
    private lateinit var recyclerViewAdapter: ConfMaintenanceRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conf_maintenance_activity)

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Must come before supportActionBar is read, which is null until a toolbar or action bar
        // is set.
        setSupportActionBar(toolbar)

        // Set toolbar config
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            actionbar.setDisplayShowHomeEnabled(true)
        }
        val blueCurvesView = findViewById<CurvesView>(R.id.blueCurves)

        // Gets serial number
        serialNumber = blueCurvesView.toString()
        // Saved state is checked before the intent so that a recreated activity keeps the device
        // it showed; both use the "deviceSerialNumber" key, which onSaveInstanceState writes and
        // the click handlers pass on.
        if (savedInstanceState != null)
            serialNumber = savedInstanceState.getString("deviceSerialNumber").toString()
        else if (intent != null)
            serialNumber = intent.getStringExtra("deviceSerialNumber").toString()
        // An empty serial number uses the inherited device; any other value is looked up in
        // DataManager.
        if (serialNumber.isEmpty())
            mDevice = device
        else
            mDevice = DataManager.getInstance().getDevice(serialNumber)
        mEnteteTextView = findViewById<View>(R.id.enteteTextView) as TextView
        mEnteteTextView.text = getString(R.string.confMaintenanceTitle)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        recyclerView = findViewById(R.id.recyclerView)
        // The adapter's init reads device.isPoolProgrammingProduct here, so whether the outputs
        // section exists is settled once per activity instance and not on later updates.
        recyclerViewAdapter = ConfMaintenanceRecyclerViewAdapter(mThisActivity as ConfMaintenanceActivity)
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.layoutManager = LinearLayoutManager(mThisActivity)
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that onCreate reads back, so a recreated activity keeps showing the same
        // device.
        outState.putString("deviceSerialNumber", serialNumber)
    }

    override fun onResume() {
        super.onResume()
        // Redraws each time the screen comes back, for example after InputOutputConfActivity
        // returns, so edits made there show up in the rows.
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        // update calls notifyDataSetChanged, so every section recounts and rebinds from the
        // current device cache.
        recyclerViewAdapter.update()
    }

    /**
     * indexChannel is the program's index in mPrograms; for outputs it equals the row position, as
     * no program is skipped when binding.
     */
    private fun handleOutputsListClick(indexChannel: Int) {
        val outputIntent = Intent(mThisActivity, InputOutputConfActivity::class.java)
        outputIntent.putExtra("deviceSerialNumber", serialNumber)
        outputIntent.putExtra("programIndex", indexChannel)
        outputIntent.putExtra("confType", "Output")
        startActivity(outputIntent)
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * indexChannel is the input's index in mInputs, which can differ from the row position because
     * reset inputs are skipped when binding.
     */
    private fun handleInputsListClick(indexChannel: Int) {
        val inputIntent = Intent(mThisActivity, InputOutputConfActivity::class.java)
        inputIntent.putExtra("deviceSerialNumber", serialNumber)
        inputIntent.putExtra("inputIndex", indexChannel)
        inputIntent.putExtra("confType", "Input")
        startActivity(inputIntent)
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * Sends connectedPool to the server; on success it plays the confirmation sound, clears the
     * busy indicator and redraws, and on failure it shows the no-internet popup.
     */
    private fun updateConnectedPool() {
        NetworkingPool.updateConnectedPool(connectedPool, {
            SoundPlayer.getInstance().playSound(true)
            showBusy(false)
            updateUI()
        }, {
            App.getInstance().infoManager.showPopupCross(
                mThisActivity,
                getString(R.string.errorInternetNotAvailable)
            )
        })
    }

    // Lets the user pick the equipment type of the first unset program
    private fun proposeAvailableProgramTypes() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.selectAnEquipment))
        // The order of this list is the order of the dialog items, and the click's which value
        // indexes back into it, so names and types must stay in the same order.
        val availableTypes = ArrayList<PoolProgramming.PoolProgram.PoolProgramType>()
        availableTypes.addAll(
            Arrays.asList(
                PoolProgramming.PoolProgram.PoolProgramType.lighting,
                PoolProgramming.PoolProgram.PoolProgramType.poolTreatment,
                PoolProgramming.PoolProgram.PoolProgramType.poolRobot,
                PoolProgramming.PoolProgram.PoolProgramType.heatPump,
                PoolProgramming.PoolProgram.PoolProgramType.backwash,
                PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary
            )
        )
        val size = availableTypes.size
        val typeNames = arrayOfNulls<String>(size)
        var i = 0
        while (i < availableTypes.size && i < size) {
            typeNames[i] = availableTypes[i].defaultName
            i++
        }
        // which is the tapped item's position in typeNames, hence in availableTypes: tapping the
        // third item picks poolRobot.
        builder.setItems(typeNames) { _, which ->
            setProgramType(availableTypes[which])
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        val dialog = builder.show()
        // The dialog is not cancelable, so back presses and outside taps do not close it; only
        // choosing an item or Cancel, which does nothing, dismisses it.
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Edits a clone, so the cached device changes only after the server accepts the update. The
     * busy indicator set here is cleared by the type 6 product event, or when the update fails.
     */
    private fun setProgramType(programType: PoolProgramming.PoolProgram.PoolProgramType) {
        showBusy(true)
        // firstNonSettedProgram is read from the cache, but the clone was just made from it, so
        // the same index applies to both and is used again on the cache after success.
        val product = DataManager.getInstance().getDeviceCache(device).clone()
        val firstNonSettedProgram =
            DataManager.getInstance().getDeviceCache(device).poolProgramming.firstNonSettedProgram
        // Resetting first clears the old program's fields so that only the defaults set below
        // carry over to the new type.
        product.poolProgramming.mPrograms[firstNonSettedProgram].doReset()
        product.poolProgramming.mPrograms[firstNonSettedProgram].programType = programType
        // Types that force filtering get auxiliarySpeed 1, but only on devices that use a variable
        // speed pump.
        if (programType.forcesFiltering() && device.usesVariableSpeedPump())
            product.poolProgramming.mPrograms[firstNonSettedProgram].auxiliarySpeed = 1
        // Per-type defaults: poolTreatment gets a cyclic duration of 60, lighting 500, and
        // backwash is set to auto mode; the other types keep their reset values.
        if (programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
            product.poolProgramming.mPrograms[firstNonSettedProgram].auxiliaryCyclicDuration = 60
        else if (programType == PoolProgramming.PoolProgram.PoolProgramType.lighting)
            product.poolProgramming.mPrograms[firstNonSettedProgram].auxiliaryCyclicDuration = 500
        else if (programType == PoolProgramming.PoolProgram.PoolProgramType.backwash)
            product.poolProgramming.mPrograms[firstNonSettedProgram].mode =
                PoolProgramming.PoolProgram.PoolProgramMode.auto
        // Runs after the program has been edited, so it sees the new type and values on the clone.
        product.poolProgramming.setupMicroFilteringValues()
        // The Runnable is run at once on the calling thread; it does not move the request to
        // another thread.
        Runnable {
            NetworkingProgram.updateIJCPrograms(product, {
                // On success the server-side programming timestamp and the edited program are
                // copied into the cached device, and setupWrite then starts the write that ends in
                // a DEVICE_WRITTEN event.
                DataManager.getInstance().getDeviceCache(device).generalData
                    .setProgrammingUpdatedAt(product.generalData.programmingUpdatedAt)
                product.poolProgramming.mPrograms[firstNonSettedProgram].copyFieldsTo(
                    DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[firstNonSettedProgram]
                )
                device.setupWrite()
            }, {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(
                    mThisActivity,
                    getString(R.string.errorInternetNotAvailable)
                )
            })
        }.run()
    }

    // Links the device module to the given input, then runs the programs update
    private fun linkInputModules(finalInput: Input, updateProgramsRunnable: Runnable) {
        // Builds the body {"modules": [idIJC]} from the device's manufacturer data; a
        // JSONException is only logged, and the request is still sent with whatever was built.
        val modules = JSONObject()
        val modulesArray = JSONArray()
        try {
            modulesArray.put(device.manufacturerData.idIJC)
            modules.put("modules", modulesArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // updateProgramsRunnable runs only after the link succeeds; on failure only the
        // no-internet popup is shown and the programs update never runs.
        NetworkingModule.addLinkedModules(finalInput, modules, {
            updateProgramsRunnable.run()
        }, {
            App.getInstance().infoManager.showPopupCross(
                mThisActivity,
                getString(R.string.errorInternetNotAvailable)
            )
        })
    }

    private fun showInternetError() {
        App.getInstance().infoManager.showPopupCross(
            mThisActivity,
            getString(R.string.errorInternetNotAvailable)
        )
    }

    inner class ConfMaintenanceRecyclerViewAdapter(mActivity: ConfMaintenanceActivity) :
        SectionedRecyclerViewAdapter() {
        /**
         * Inputs (key "2") are always added; outputs (key "0") are added only for pool programming
         * products, so they are shown first when present.
         */
        init {
            if (device.isPoolProgrammingProduct) {
                addSection(
                    "0", OutputsSetupSection(
                        mActivity,
                        getString(R.string.outputConf),
                        0
                    )
                )
            }
            addSection(
                "2", InputsConfSection(
                    mActivity,
                    getString(R.string.inputConf),
                    0
                )
            )
        }

        /**
         * Goes through the outer reference to the same adapter, so every row is recounted and
         * rebound from the cache.
         */
        fun update() {
            this@ConfMaintenanceActivity.recyclerViewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Declared inner, so it can reach the activity's members directly as well as through its
     * activity parameter.
     */
    inner class OutputsSetupSection(
        var activity: ConfMaintenanceActivity,
        var title: String,
        var index: Int
    ) :
        Section(
            R.layout.custom_header,
            R.layout.custom_footer,
            R.layout.pool_programming_listitem
        ) {
        /**
         * A null device gives no rows. Example: nbOut 4 with 6 programs gives 4 rows, and programs
         * 4 and 5 are not listed.
         */
        override fun getContentItemsTotal(): Int {
            // The count is capped at nbOut, as binding also stops there.
            return if (activity.device != null)
                DataManager.getInstance().getDeviceCache(activity.device).let { minOf(it.manufacturerData.nbOut, it.poolProgramming.mPrograms.size) }
            else
                0
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = title
            headerHolder.tvTitle.isAllCaps = true
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerHolder = holder as FooterViewHolder
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return OutputsSetupViewHolder(view)
        }

        /**
         * Nothing is skipped, so visibleIndex stays equal to i and row position p binds program p;
         * the cache is looked up again on each pass of the loop.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val outputsViewHolder = holder as OutputsSetupViewHolder
            var i = 0
            var visibleIndex = 0
            while (i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.nbOut && i < DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms.size) {
                val channel = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[i]
                if (position == visibleIndex) {
                    var name = channel.mName
                    // mName must not be null; an empty name falls back to the program type's
                    // defaultName.
                    name = if (name!!.isEmpty()) channel.programType.defaultName else name
                    outputsViewHolder.tvTitle.text = name
                    outputsViewHolder.ivProduct.setImageDrawable(null)
                    // Copied into a val so the click listener keeps this program's index rather
                    // than the loop variable.
                    val index = i
                    outputsViewHolder.container.setOnClickListener {
                        activity.handleOutputsListClick(index)
                    }
                    break
                }
                visibleIndex++
                i++
            }
        }

        /**
         * Every row in the section uses the same single view type.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        /**
         * Built on the shared list item layout, keeping only the title and arrow; the switch,
         * status text and product image are hidden once when the holder is created.
         */
        inner class OutputsSetupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            private val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            private val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            private val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                tvStatus.visibility = View.GONE
                // mutate gives this view its own drawable state, so the grey colour filter does
                // not spread to other drawables loaded from the same resource.
                val drawable = ContextCompat.getDrawable(this@OutputsSetupSection.activity, R.drawable.action_arrow)
                drawable!!.mutate()
                drawable.setColorFilter(
                    ContextCompat.getColor(this@OutputsSetupSection.activity, android.R.color.darker_gray),
                    PorterDuff.Mode.SRC_ATOP
                )
                ivAlert.setImageDrawable(drawable)
                ivProduct.visibility = View.GONE
            }
        }
    }

    /**
     * A nested, not inner, class, so it reaches the activity only through its activity parameter.
     */
    class InputsConfSection(var activity: ConfMaintenanceActivity, var title: String, var index: Int) : Section(
        R.layout.custom_header,
        R.layout.custom_footer,
        R.layout.pool_programming_listitem
    ) {
        override fun getContentItemsTotal(): Int {
            // The row count comes from settedSensorsCount, while binding walks the non-reset
            // inputs among the first min(nbIn, mInputs.size); rows are filled correctly only when
            // the two agree.
            return if (activity.device != null) DataManager.getInstance().getDeviceCache(activity.device).inputsData.settedSensorsCount else 0
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = title
            headerHolder.tvTitle.isAllCaps = true
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerHolder = holder as FooterViewHolder
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return InputsSetupViewHolder(view)
        }

        /**
         * Row positions count only non-reset inputs. Example: with nbIn 4 and mInputs [reset, A,
         * reset, B], position 0 binds index 1 and position 1 binds index 3.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val inputsViewHolder = holder as InputsSetupViewHolder
            var visibleIndex = 0
            var i = 0
            while (i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.nbIn && i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.size) {
                if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].isReset) {
                    i++
                    continue
                }
                if (position == visibleIndex) {
                    // name must not be null; an empty name shows the input type's toString
                    // instead.
                    val name = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].name!!
                    inputsViewHolder.tvTitle.text =
                        if (name.isEmpty()) DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].type
                            .toString() else name
                    inputsViewHolder.tvTitle.setTextColor(
                        ContextCompat.getColor(activity, R.color.blackcolor)
                    )
                    // A picto resource of 0 means no icon: the image is cleared and hidden.
                    // Otherwise a tinted copy is shown, and visibility must be set again because
                    // the holder starts hidden and holders are reused.
                    val typePictoResid = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].type.typePicto
                    if (typePictoResid != 0) {
                        val drawable = ContextCompat.getDrawable(activity, typePictoResid)
                        drawable!!.mutate()
                        drawable.setColorFilter(
                            ContextCompat.getColor(activity, R.color.primary_dark),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        inputsViewHolder.ivProduct.setImageDrawable(drawable)
                    } else
                        inputsViewHolder.ivProduct.setImageDrawable(null)
                    inputsViewHolder.ivProduct.visibility = if (typePictoResid != 0) View.VISIBLE else View.GONE
                    val index = i
                    inputsViewHolder.container.setOnClickListener {
                        activity.handleInputsListClick(index)
                    }
                    break
                }
                visibleIndex++
                i++
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        inner class InputsSetupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            private val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            private val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            private val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                tvStatus.visibility = View.GONE
                val drawable = ContextCompat.getDrawable(this@InputsConfSection.activity, R.drawable.action_arrow)
                drawable!!.mutate()
                drawable.setColorFilter(
                    ContextCompat.getColor(this@InputsConfSection.activity, android.R.color.darker_gray),
                    PorterDuff.Mode.SRC_ATOP
                )
                ivAlert.setImageDrawable(drawable)
                ivProduct.visibility = View.GONE
            }
        }
    }

    /**
     * Events arrive on the main thread, so the UI can be touched here; they are ignored unless the
     * activity is resumed and the event is about this device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onProductEvent(productEvent: ProductEvent) {
        if (isResumed) {
            if ((productEvent.product != null) && (productEvent.product == device)) {
                when (productEvent.type) {
                    // Both a communication error and a device update only redraw the list from the
                    // cache.
                    ProductEvent.ERROR_COM -> {
                        this.updateUI()
                    }
                    ProductEvent.DEVICE_UPDATED -> {
                        this.updateUI()
                    }
                    // A finished write saves the product, reports the module and program data as
                    // sent, plays the confirmation sound, clears the busy indicator set by
                    // setProgramType and redraws.
                    ProductEvent.DEVICE_WRITTEN -> {
                        DataManager.getInstance().saveProduct(device)
                        NetworkingModule.IJCReportModuleDatasSent(device, null, null)
                        NetworkingProgram.IJCReportProgramsDatasSent(device)
                        if (device != null)
                            for (program in device.poolProgramming.mPrograms) {
                                if (program.programType != PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
                                    continue
                                break
                            }
                        SoundPlayer.getInstance().playSound(true)
                        this.showBusy(false)
                        this.updateUI()
                    }
                }
            }
        }
    }
}
