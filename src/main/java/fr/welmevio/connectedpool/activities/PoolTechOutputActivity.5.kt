package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

class PoolTechOutputActivity : WFBLActivity() {
    /**
     * Used both for the header's communication date and for the configuration codes that choose
     * the section layout.
     */
    private lateinit var poolTechDevice: Product
    private var input: Input? = null
    private lateinit var pumpProgram: PoolProgramming.PoolProgram
    private lateinit var poolTechOutput: PoolTech.Output
    private var output: Output? = null
    /**
     * Holds modes the user has chosen but the device has not yet confirmed. A null mode means
     * nothing is pending for that kind.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output

    private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter

    class ModeSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ModeViewHolder(view)
        }

        /**
         * A mode section always holds exactly one row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * Every row uses the same layout, so a single view type is enough.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * The header is matched against section "0" by equality, so a mode section placed under
         * any other key hides its title.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val _holder = holder as HeaderViewHolder
            _holder.tvTitle.isAllCaps = true

            // Only the first section of the list shows the last communication date
            if (activity.mRecyclerViewAdapter.getSection("0").equals(this)) {
                val product = activity.poolTechDevice

                if (product.ipxData.lastIPXCommunication != null) {
                    _holder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(product.ipxData.lastIPXCommunication!!)))
                } else {
                    _holder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
                }

                _holder.tvTitle.visibility = View.VISIBLE
            } else {
                _holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val _holder = holder as FooterViewHolder

            // All four pending modes are checked whatever this output's type is, so any unsent
            // change shows the synchronisation notice.
            val controllerMode = activity.pendingPoolTechOutput.getControllerMode()
            val electrolyzerMode = activity.pendingPoolTechOutput.getElectrolyzerMode()
            val phMode = activity.pendingPoolTechOutput.getPHMode()
            val dispenserMode = activity.pendingPoolTechOutput.getDispenserMode()

            if (controllerMode != null || electrolyzerMode != null || phMode != null || dispenserMode != null) {
                _holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                _holder.tvTitle.visibility = View.VISIBLE
            } else {
                _holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val _holder = holder as ModeViewHolder

            _holder.tvTitle.text = activity.getString(R.string.mode)

            // A pending mode set by the user wins over the mode last reported by the device. When
            // neither exists, the row shows the waiting-for-data text.
            if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                var controllerMode = activity.pendingPoolTechOutput.getControllerMode()

                if (controllerMode == null) {
                    controllerMode = activity.poolTechOutput.getControllerMode()
                }

                if (controllerMode != null) {
                    _holder.tvStatus.text = controllerMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                var electrolyzerMode = activity.pendingPoolTechOutput.getElectrolyzerMode()

                if (electrolyzerMode == null) {
                    electrolyzerMode = activity.poolTechOutput.getElectrolyzerMode()
                }

                if (electrolyzerMode != null) {
                    _holder.tvStatus.text = electrolyzerMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                var dispenserMode = activity.pendingPoolTechOutput.getDispenserMode()

                if (dispenserMode == null) {
                    dispenserMode = activity.poolTechOutput.getDispenserMode()
                }

                if (dispenserMode != null) {
                    _holder.tvStatus.text = dispenserMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                var phMode = activity.pendingPoolTechOutput.getPHMode()

                if (phMode == null) {
                    phMode = activity.poolTechOutput.getPHMode()
                }

                if (phMode != null) {
                    // Unlike the other modes, the pH mode's name does not depend on input.
                    _holder.tvStatus.text = phMode.displayName()
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }

            // Active alarms take priority over the mode popup. With no alarms and an inactive pump
            // program, a tap does nothing.
            _holder.itemView.setOnClickListener{
                val activeAlarms = activity.poolTechOutput.getStateAlarms()

                // A null alarm list is treated like an empty one.
                if (activeAlarms != null && activeAlarms.isNotEmpty()) {
                    activity.deviceAlertPopup()
                } else if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    activity.modePopup()
                }
            }
        }

        /**
         * The shared list-item layout also holds a switch and a product image, which this row
         * hides so that it shows only title and status.
         */
        class ModeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Construction reads poolTechDevice and poolTechOutput, so both must be initialised before
     * this adapter is created; binding later also needs pendingPoolTechOutput and pumpProgram.
     */
    class PoolTechOutputRecyclerViewAdapter(poolTechOutputActivity: PoolTechOutputActivity) : SectionedRecyclerViewAdapter() {
        init {
            val electrolysisData = poolTechOutputActivity.poolTechDevice

            // Electrolyzers with configuration codes BC 42 and GH 34 also get the UV and electrolysis ratio sections
            val hasRatioUV = PoolTech.parseConfigurationCodeBCValue(electrolysisData.ipxData.ipxDataJson) == "42" && PoolTech.parseConfigurationCodeGHValue(electrolysisData.ipxData.ipxDataJson) == "34"
            val poolTechOutputType = poolTechOutputActivity.poolTechOutput.type

            // Section keys follow display order, and key "0" decides which section's header shows
            // the last communication date. With the UV and ratio sections first, the mode section
            // sits at "2", so its header stays hidden. An output type matched by no branch gets no
            // sections and an empty list.
            if (hasRatioUV && poolTechOutputType == PoolTech.IpxOutputType.ELECTROLYZER) {
                addSection("0", UVRatioSection(poolTechOutputActivity, "", 0))
                addSection("1", ElectrolysisRatioSection(poolTechOutputActivity, "", 0))
                addSection("2", ModeSection(poolTechOutputActivity, "", 0))
                addSection("3", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("4", StateSection(poolTechOutputActivity, "", 0))
                addSection("5", BoostSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.ELECTROLYZER || poolTechOutputType == PoolTech.IpxOutputType.CONTROLLER) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
                addSection("3", BoostSection(poolTechOutputActivity, "", 0))
                addSection("4", SaltSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.PHREGULATOR) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
            }
        }

        /**
         * Rebinds every section, which also refreshes the footer after the pending modes change.
         */
        fun update() {
            notifyDataSetChanged()
        }
    }

}
