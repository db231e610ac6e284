package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Locale

class PoolTechOutputActivity : WFBLActivity() {

    private var input: Input? = null
    private var output: Output? = null
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private lateinit var poolTechDevice: Product
    private lateinit var poolTechOutput: PoolTech.Output
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    /**
     * List section with a header, a footer and a single row showing the UV ratio setpoint.
     */
    class UVRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
            Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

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

            /**
             * This row shows only a title and a status text, so the switch and product image are
             * hidden.
             */
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal() = 1

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.isAllCaps = true
            // Without a recorded last communication, the header shows the never-communicated
            // message instead of a date.
            activity.poolTechDevice.ipxData.lastIPXCommunication?.let { lastCommunication ->
                headerHolder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastCommunication)))
            } ?: run {
                headerHolder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
            }
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerHolder = holder as FooterViewHolder
            // The footer is visible only while a pending setpoint exists, meaning a change has not
            // yet been synchronized.
            activity.pendingPoolTechOutput.uvRatioPercentageSetpoint?.let {
                footerHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerHolder.tvTitle.visibility = View.VISIBLE
            } ?: run {
                footerHolder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ratioHolder = (holder as RatioViewHolder)
            ratioHolder.tvTitle.text = activity.getString(R.string.uvRatio)
            // A pending setpoint takes precedence over the device's current one, so the row shows
            // the value the user just chose. If both are null, the status text is not set.
            val ratioPercentage = activity.pendingPoolTechOutput.uvRatioPercentageSetpoint ?: activity.poolTechOutput.uvRatioPercentageSetpoint
            ratioPercentage?.let {
                // Zero or below is shown as off. For example, 40 is shown as "40 %".
                if (it > 0) {
                    ratioHolder.tvStatus.text = "${String.format(Locale.getDefault(), "%d", it)} %"
                } else {
                    ratioHolder.tvStatus.text = activity.getString(R.string.off)
                }
            }
            ratioHolder.itemView.setOnClickListener {
                // Active alarms block editing: a non-empty alarm list opens the alert popup
                // instead.
                activity.poolTechOutput.stateAlarms?.let { stateAlarms ->
                    if (stateAlarms.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }
                // The setpoint can be edited only while the pump program is not inactive.
                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    // If any of min, max or the regular expression is missing for this input, no
                    // popup opens.
                    val min = mode.getMin(activity.input) ?: return@setOnClickListener
                    val max = mode.getMax(activity.input) ?: return@setOnClickListener
                    val regEx = mode.getRegularExpression(activity.input) ?: return@setOnClickListener
                    activity.setpointPopup(true, min, max, regEx, "uvRatioPercentageSetpoint")
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int) = 0
    }
}
