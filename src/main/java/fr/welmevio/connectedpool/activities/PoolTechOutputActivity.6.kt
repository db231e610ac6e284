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
import fr.welmevio.connectedpool.data_model.models.PoolTech
import java.util.Locale

class PoolTechOutputActivity : WFBLActivity() {

    /**
     * Section holding a single salt row; its header and footer are inflated but their titles are
     * always hidden.
     */
    class SaltSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(
        R.layout.custom_header,
        R.layout.custom_footer,
        R.layout.pool_programming_listitem
    ) {
        /**
         * Exactly one content row, the salt reading.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return SaltViewHolder(view)
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as SaltViewHolder).apply {
                tvTitle.text = activity.getString(R.string.salt)
                ivAlert.visibility = View.GONE

                // poolTechOutput is lateinit, so binding this row before it is assigned throws
                // UninitializedPropertyAccessException.
                val saltValue = activity.poolTechOutput.saltValue
                if (saltValue != null) {
                    // One decimal in the device locale: 4.04 becomes "4.0" in an English locale
                    // and "4,0" in a French one.
                    val salt = String.format(Locale.getDefault(), "%.1f", saltValue)
                    tvStatus.text = "$salt g/L"
                } else {
                    // A null salt value means no reading has arrived yet, not zero.
                    tvStatus.text = activity.getString(R.string.waitingForData)
                }

                itemView.setOnClickListener {
                    println("click section 4")
                }
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as FooterViewHolder
            h.tvTitle.visibility = View.GONE
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as HeaderViewHolder
            h.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class SaltViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            /**
             * The salt row never uses the switch or product image, so they are hidden once when
             * the holder is created.
             */
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    /**
     * Section with four content rows whose footer tells the user that setpoint changes are still
     * pending on the device.
     */
    class SetpointSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(
        R.layout.custom_header,
        R.layout.custom_footer,
        R.layout.pool_programming_listitem
    ) {
        /**
         * Four content rows, all created as SetpointViewHolder.
         */
        override fun getContentItemsTotal(): Int {
            return 4
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return SetpointViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as FooterViewHolder

            // Reads the pending copy rather than poolTechOutput, so the notice reflects edits that
            // are not yet confirmed.
            val orpSetpoint = activity.pendingPoolTechOutput.orpSetpoint
            val percentageSetpoint = activity.pendingPoolTechOutput.percentageSetpoint
            val phSetpoint = activity.pendingPoolTechOutput.pHSetpoint
            val chlorineSetpoint = activity.pendingPoolTechOutput.chlorineSetpoint
            val dosageSetpoint = activity.pendingPoolTechOutput.dosageSetpoint

            // The footer shows the synchronization notice while any one of the five pending
            // setpoints is non-null, and hides it only when all five are null.
            if (orpSetpoint != null || percentageSetpoint != null || phSetpoint != null || chlorineSetpoint != null || dosageSetpoint != null) {
                h.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                h.tvTitle.visibility = View.VISIBLE
            } else {
                h.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as HeaderViewHolder
            h.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    private lateinit var output: Output
    private lateinit var poolTechOutput: PoolTech.Output
}
