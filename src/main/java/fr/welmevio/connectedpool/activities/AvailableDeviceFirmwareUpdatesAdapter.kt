/*
 * Feeds the firmware-update screen with two sections built on SectionedRecyclerViewAdapter:
 * section "0" for products whose update can go ahead and section "1" for those needing
 * verification. update() empties both lists and gathers the products of the activity's connected
 * pool and garden. It keeps those that VersionManager reports as having a BLE update and splits
 * them by their reported software version. Each ItemSection holds the very list object the adapter
 * fills, so the lists are cleared and refilled in place; replacing them would leave the sections
 * reading the old ones.
 */
package fr.welmevio.connectedpool.activities

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.ble.BLDFU
import fr.welmevio.connectedpool.com.ble.IPXUpdater
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.VersionManager
import fr.welmevio.connectedpool.data_model.products.Product

class AvailableDeviceFirmwareUpdatesAdapter(val activity: AvailableDeviceFirmwareUpdatesActivity) : SectionedRecyclerViewAdapter() {
    var products = java.util.ArrayList<Product>()
    var productsWithDefaultVersion = java.util.ArrayList<Product>()

    /**
     * The keys "0" and "1" are looked up again through getSection; the index passed chooses which
     * header the section binds.
     */
    init {
        addSection("0", ItemSection(products, 0))
        addSection("1", ItemSection(productsWithDefaultVersion, 1))
    }

    internal fun update() {
        products.clear()
        productsWithDefaultVersion.clear()
        val allProducts = ArrayList<Product>()
        // Either source may be null and is then skipped. With neither present both lists stay
        // empty, and section "0" shows its no-update header.
        if (activity.connectedPool != null) allProducts.addAll(activity.connectedPool.products)
        if (activity.connectedGarden != null) allProducts.addAll(activity.connectedGarden.products)
        for (product in allProducts) {
            if (VersionManager.isBleUpdateAvailable(App.getInstance(), product, App.getInstance().packageName)) {
                // Products reporting firmware "6.0.0" are listed apart, in the section needing verification
                if (product.manufacturerData.vSoftString == "6.0.0") {
                    productsWithDefaultVersion.add(product)
                } else {
                    products.add(product)
                }
            }
        }
        // Only section "1" is hidden when empty; section "0" stays visible so that its header can
        // say that no update is available.
        getSection("1").isVisible = productsWithDefaultVersion.isNotEmpty()
        // A full refresh, since the item counts of both sections can change on each call.
        notifyDataSetChanged()
    }

    /**
     * Index 0 binds the updates or no-updates header; any other index binds the
     * verification-required header.
     */
    class ItemSection(var products: ArrayList<Product>, val index: Int) : Section(R.layout.custom_header, R.layout.custom_listitem) {
        override fun getContentItemsTotal(): Int {
            return products.size
        }
        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val viewHolder = holder as HeaderViewHolder
            if (index == 0) {
                // With an empty list the header is centred and serves as the empty-state message.
                // defaultGravity puts the alignment back once items return, because header holders
                // are recycled.
                if (products.isNotEmpty()) {
                    viewHolder.tvTitle.text = holder.itemView.context.getString(R.string.availableDeviceFirmwareUpdates)
                    viewHolder.tvTitle.gravity = viewHolder.defaultGravity
                } else {
                    viewHolder.tvTitle.text = holder.itemView.context.getString(R.string.noUpdateAvailable)
                    viewHolder.tvTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
            } else {
                viewHolder.tvTitle.text = holder.itemView.context.getString(R.string.verificationRequired)
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as ItemViewHolder
            itemViewHolder.name.text = products[position].generalData.name
            itemViewHolder.name.visibility = View.VISIBLE
            itemViewHolder.name.isFocusable = true
            // IPX products get their version from IPXUpdater; others look it up in BLDFU by
            // manufacturer type.
            itemViewHolder.version.text = if (products[position].isIpxProduct) IPXUpdater.CREATOR.getVersion(products[position]) else BLDFU.getFirmwareVersion(products[position].manufacturerData.type)!!
            itemViewHolder.version.visibility = View.VISIBLE
            itemViewHolder.version.isFocusable = true
        }
        /**
         * Every item uses the same view type.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }
        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            /**
             * Captured from the inflated layout before any binding changes it.
             */
            internal val defaultGravity: Int = tvTitle.gravity
        }
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name = view.findViewById<TextView>(R.id.titleTextView)
            val version = view.findViewById<TextView>(R.id.infoTextView)
            /**
             * The shared list-item layout's images are hidden, so these rows show only name and
             * version.
             */
            init {
                (view.findViewById<View>(R.id.productImageView) as ImageView).visibility = View.GONE
                (view.findViewById<View>(R.id.alertImageView) as ImageView).visibility = View.GONE
            }
        }
    }
}
