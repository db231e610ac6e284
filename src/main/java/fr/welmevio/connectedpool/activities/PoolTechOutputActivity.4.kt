package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import java.util.Locale

// Boost and electrolysis ratio sections with their view holders, which render
// the rows and handle their clicks.
class PoolTechOutputActivity : WFBLActivity() {

    // region properties
    private lateinit var poolTechOutput: PoolTech.Output
    /**
     * Non-null fields here are values sent but not yet confirmed by the device. The sections read
     * them before the reported state, and they all need these lateinit properties set before
     * binding, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private lateinit var input: Input
    private lateinit var output: Output
    private lateinit var pumpProgram:PoolProgramming.PoolProgram
    // endregion

    // region BoostSection
    class BoostSection(val activity: PoolTechOutputActivity, val title:String, val index:Int)
        :Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // Title
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = FooterViewHolder(view)
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val FooterViewHolder = holder as FooterViewHolder
            val poolTechOutputRequesting = activity.pendingPoolTechOutput
            // Waiting for synchronization
            if (poolTechOutputRequesting.boostCommand != null) {
                FooterViewHolder.tvTitle.text =
                    activity.getString(R.string.waitingForSynchronization)
                FooterViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                FooterViewHolder.tvTitle.visibility = View.GONE
            }
        }

        /**
         * Each section holds exactly one row, with a single view type.
         */
        override fun getContentItemsTotal() = 1
        override fun getItemViewTypeForPosition(position: Int) = 0
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = BoostViewHolder(view)
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as BoostViewHolder
            itemViewHolder.tvTitle.text = activity.getText(R.string.boost)
            val pendingPoolTechOutput = activity.pendingPoolTechOutput
            val poolTechBoostCommand = pendingPoolTechOutput.boostCommand
            val boostRemainingTime = activity.poolTechOutput.boostRemainingTime
            val boostEnabled = activity.poolTechOutput.boostEnabled
            // A pending boost command takes priority over the reported state, so the row shows the
            // requested command until synchronization clears it.
            if (poolTechBoostCommand != null) {

                // Pending command synchronization
                itemViewHolder.tvStatus.text = poolTechBoostCommand.displayName()
            } else if (boostEnabled != null && boostRemainingTime != null) {
                if (boostEnabled && boostRemainingTime > 0) {
                    // The remaining time is treated as minutes and shown as hours:minutes, e.g.
                    // 135 becomes "02:15". A zero remaining time shows "off" even when boost is
                    // enabled.
                    val hours = (boostRemainingTime / 60)
                    val minutes = boostRemainingTime % 60
                    itemViewHolder.tvStatus.text = String.format("%02d:%02d", hours, minutes)
                } else {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.off)
                }
            } else if (activity.output.ipxDataJSON != null) {
                itemViewHolder.tvStatus.text = activity.getString(R.string.off)
            } else {
                itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
            }
            itemViewHolder.itemView.setOnClickListener {
                // Active alarms take priority over any edit. When the pump program is inactive, a
                // click does nothing.
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    val poolTechIsWintered = activity.poolTechOutput.isWintered
                    // Winter program voluntary blocking
                    if (poolTechIsWintered != null && !poolTechIsWintered) {
                        activity.boostPopup()
                    }
                }

            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class BoostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            /**
             * Rows are text only, so the switch and the product image are hidden once when the
             * holder is created.
             */
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    // endregion

    // region ElectrolysisRatioSection
    class ElectrolysisRatioSection(
        val activity: PoolTechOutputActivity, val title: String, val index: Int
    ) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // Title
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = FooterViewHolder(view)
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val FooterViewHolder = holder as FooterViewHolder
            val pendingPoolTechOutput = activity.pendingPoolTechOutput

            // Waiting for synchronization
            if (pendingPoolTechOutput.electrolysisRatioPercentageSetpoint != null) {
                FooterViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                FooterViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                FooterViewHolder.tvTitle.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal() = 1
        override fun getItemViewTypeForPosition(position: Int) = 0
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = RatioViewHolder(view)
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as RatioViewHolder
            itemViewHolder.tvTitle.text = activity.getString(R.string.electrolysisRatio)
            // A pending setpoint overrides the reported one. When both are null, the status text
            // is not written.
            val ecl =
                activity.pendingPoolTechOutput.electrolysisRatioPercentageSetpoint ?: activity.poolTechOutput.electrolysisRatioPercentageSetpoint
            if (ecl != null) {
                // Zero or less shows "off". A positive value shows as a percentage, e.g. 45
                // becomes "45 %".
                if (ecl > 0) {
                    itemViewHolder.tvStatus.text =
                        String.format(Locale.getDefault(), "%d", ecl) + " %"
                } else {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.off)
                }
            }
            itemViewHolder.itemView.setOnClickListener {
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    // Pool Tech electrolysis ratio percentage mode is used
                    var mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    // Bounds and input pattern come from the percentage mode for the current
                    // input. The popup opens only when all three are available.
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regex = mode.getRegularExpression(activity.input)
                    if (min != null && max != null && regex != null) {
                        activity.setpointPopup(true, min, max, regex,
                            "electrolysisRatioPercentageSetpoint")
                    }
                }
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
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

    }

    // endregion

}
