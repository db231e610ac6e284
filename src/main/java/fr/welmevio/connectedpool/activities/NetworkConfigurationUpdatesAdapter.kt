/*
 * Feeds the network configuration screen from a single section whose rows are the products that
 * report their network configuration needs updating. update() refills one shared list in place,
 * and ItemSection reads that same list instance, so changes show up without adding the section
 * again. The header shows a selection prompt or a no-update message depending on whether the list
 * is empty, and the footer shows a fixed hint. A row click makes the product the activity's
 * device, then either writes internet parameters over Bluetooth or posts ERROR_COM for the
 * activity to handle.
 */
package fr.welmevio.connectedpool.activities

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.EventBus

class NetworkConfigurationUpdatesAdapter(val activity: NetworkConfigurationUpdatesActivity) : SectionedRecyclerViewAdapter() {
    /**
     * The same instance is handed to the section in init. Replacing it with a new list, instead of
     * mutating it, would leave the section reading the old one.
     */
    var products = ArrayList<Product>()

    init {
        addSection("0", ItemSection(activity, products, 0))
    }

    internal fun update() {
        // Cleared in place so that the section, which holds this same reference, sees the new
        // contents.
        products.clear()
        val productList = ArrayList<Product>()
        // Pool- or garden-based apps take candidates from the activity's connectedPool and
        // connectedGarden, either of which may be null. Other apps use every device known to
        // DataManager.
        if (App.getInstance().isConnectedPoolBased || App.getInstance().isConnectedGardenBased) {
            if (activity.connectedPool != null)
                productList.addAll(activity.connectedPool.products)
            if (activity.connectedGarden != null)
                productList.addAll(activity.connectedGarden.products)
        } else {
            productList.addAll(DataManager.getInstance().devicesList)
        }
        // The contains check drops duplicates, for example a product listed under both pool and
        // garden. For instance, candidates [A, B, A], all needing an update, become [A, B].
        for (product in productList) {
            if (product.networkConfigurationShouldBeUpdated() && !products.contains(product))
                products.add(product)
        }
        // A full refresh is used because the header text also depends on whether the list is
        // empty.
        notifyDataSetChanged()
    }

    class ItemSection(var activity: NetworkConfigurationUpdatesActivity, var products: ArrayList<Product>, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem) {
        /**
         * With zero products the section has no rows, but the header still binds and shows the
         * no-update message.
         */
        override fun getContentItemsTotal(): Int = products.size

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }


        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            /**
             * The layout's gravity is captured once so that a recycled header can be restored
             * after it was centered.
             */
            internal val defaultGravity: Int = tvTitle.gravity

        }


        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            if (products.isNotEmpty()) {
                (holder as HeaderViewHolder).tvTitle.text = holder.itemView.context.getString(R.string.selectTheModuleYouWantToUpdate)
                holder.tvTitle.gravity = holder.defaultGravity
            } else {
                (holder as HeaderViewHolder).tvTitle.text = holder.itemView.context.getString(R.string.noUpdateAvailable)
                holder.tvTitle.gravity = Gravity.CENTER
            }
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }


        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            (holder as FooterViewHolder).tvTitle.text = holder.itemView.context.getString(R.string.keepYourSmartphoneOrTabletCloseToTheModuleToBeAbleToUpdateTheNetworkConfiguration)
        }


        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            public val tvTitle: TextView = view.findViewById(R.id.tvTitle)

            init {
                tvTitle.visibility = View.VISIBLE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView
            val version: TextView

            init {
                val productImageView: ImageView = view.findViewById(R.id.productImageView)
                val alertImageView: ImageView = view.findViewById(R.id.alertImageView)
                name = view.findViewById<View>(R.id.titleTextView) as TextView
                version = view.findViewById<View>(R.id.infoTextView) as TextView
                // Both images are hidden, so each row shows only the product name and an info
                // line.
                productImageView.visibility = View.GONE
                alertImageView.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as ItemViewHolder
            val deviceName = products[position].generalData.name
            itemViewHolder.name.text = deviceName
            itemViewHolder.name.visibility = View.VISIBLE
            itemViewHolder.name.isFocusable = true
            // The info line is blanked on every bind so a recycled row never keeps earlier text.
            itemViewHolder.version.text = ""
            itemViewHolder.version.visibility = View.VISIBLE
            itemViewHolder.version.isFocusable = true
            itemViewHolder.itemView.setOnClickListener {
                // The product is looked up by the bound position at click time. This is the device
                // the activity compares incoming events against.
                activity.device = products[position]
                // The write is attempted only for Bluetooth products with a known bluetoothDevice.
                // Anything else goes straight to the activity's ERROR_COM path, which may ask to
                // enable Bluetooth.
                if (activity.device.communicationData.isByBluetooth &&
                        activity.device.communicationData.bluetoothDevice != null) {
                    // The activity clears this busy indicator when it receives ERROR_COM.
                    activity.showBusy(true)
                    // The web fields of generalData are filled with fixed values and the domain
                    // from WebConstants before writeInternetParams sends that same generalData to
                    // the device.
                    activity.device.generalData.webSrv = 1
                    activity.device.generalData.webURL = WebConstants.getDomain(App.getInstance())
                    activity.device.generalData.webSite = "PlaceHolder"
                    activity.device.generalData.webGID = "00000000000000000000000000000001"
                    activity.device.writeInternetParams(activity.device.generalData, false)
                } else
                    EventBus.getDefault().post(ProductEvent(activity.device, ProductEvent.ERROR_COM))
            }
        }

        /**
         * Every content row uses the same view type, so all rows share ItemViewHolder.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }
    }
}
