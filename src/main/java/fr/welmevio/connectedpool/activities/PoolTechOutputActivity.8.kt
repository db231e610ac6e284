package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import org.json.JSONArray
import org.json.JSONException

class PoolTechOutputActivity : WFBLActivity() {
    /**
     * Both lateinit fields must be set before any StateSection binds or gets tapped. Otherwise
     * reading them throws UninitializedPropertyAccessException.
     */
    private lateinit var poolTechOutput: PoolTech.Output
    private lateinit var pumpProgram: PoolProgramming.PoolProgram
    private var output: Output? = null

    class SetpointSection : Section() {
        public override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        public override fun getContentItemsTotal(): Int {
            return 1
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        class SetpointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView
            val tvTitle: TextView
            val tvStatus: TextView
            val ivAlert: ImageView
            val onOffSwitch: Switch
            val container: LinearLayout

            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    /**
     * A single-row section whose content is read from the activity's pumpProgram and
     * poolTechOutput at bind time.
     */
    class StateSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
        public override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        public override fun getContentItemsTotal(): Int {
            return 1
        }

        public override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        public override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        public override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder { // init the item view's
            return StateViewHolder(view)
        }

        public override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) { // bind your header view here
            val headerHolder: HeaderViewHolder = holder as HeaderViewHolder
            // The header layout is inflated, but its title stays hidden.
            headerHolder.tvTitle.visibility = View.GONE
        }

        public override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) { // bind your footer view here
            val footerHolder: FooterViewHolder = holder as FooterViewHolder
        }

        public override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val stateViewHolder: StateViewHolder = holder as StateViewHolder
            stateViewHolder.tvTitle.setText(activity.getString(R.string.state))
            // Holders are recycled, so the alert icon is hidden on every bind and shown again only
            // when alarms are present.
            stateViewHolder.ivAlert.setVisibility(View.GONE)
            // Status priority: an inactive program shows "turned off" even if wintered or alarmed,
            // then winter mode, then alarms, then OK.
            if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                stateViewHolder.tvStatus.setText(activity.getString(R.string.turnedOff))
            } else if (activity.poolTechOutput.isWintered() != null && activity.poolTechOutput.isWintered() == true) {
                stateViewHolder.tvStatus.setText(activity.getString(R.string.wintered))
            } else {
                // A null alarm list means no data has arrived yet and shows "waiting for data". An
                // empty list means no alarms and shows OK.
                if (activity.poolTechOutput.stateAlarms != null) {
                    val stateAlarms: ArrayList<String>? = activity.poolTechOutput.stateAlarms
                    if (stateAlarms != null) {
                        if (stateAlarms.size > 0) {
                            stateViewHolder.ivAlert.setVisibility(View.VISIBLE)
                            stateViewHolder.tvStatus.setText(activity.getString(R.string.alarm))
                        } else stateViewHolder.tvStatus.setText(activity.getString(R.string.ok))
                    }
                } else stateViewHolder.tvStatus.setText(activity.getString(R.string.waitingForData))
            }
            // On tap, an inactive program opens the inactive-filtration popup. Otherwise the alarm
            // list opens only when alarms are non-empty and winter mode is known to be false. A
            // null winter flag or null alarm list does nothing.
            stateViewHolder.itemView.setOnClickListener { view: View? ->
                try {
                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        val stateAlarms: ArrayList<String>? = activity.poolTechOutput.stateAlarms
                        val winterMode: Boolean? = activity.poolTechOutput.isWintered()
                        if (stateAlarms != null && winterMode != null && stateAlarms.size > 0 && !winterMode) {
                            activity.showAlarms(JSONArray(stateAlarms))
                        }
                    } else {
                        activity.inactiveFiltrationAlertPopup()
                    }
                } catch (e: JSONException) {

                }
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        class StateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ivProduct: ImageView
            var tvTitle: TextView
            var tvStatus: TextView
            var ivAlert: ImageView
            var onOffSwitch: Switch
            var container: LinearLayout

            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)
                // This shared list-item layout has a switch and product image that this row never
                // uses.
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

}
