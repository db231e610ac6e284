/*
 * Displays the pool specialist's page as a sectioned list. Each PoolSpecialistSection held by the
 * fragment becomes one ItemSection, which shows an optional title header followed by its items.
 * Each item's PoolSpecialistItemType, as its int value, picks both the row layout and the view
 * holder, so getItemViewTypeForPosition, getItemResourceId, getItemViewHolder and
 * onBindItemViewHolder must all use the same mapping. Logo rows load an image through the app's
 * shared Volley ImageLoader, message rows show a text and a date, and every other type shares one
 * generic row whose taps are handed back to the fragment.
 */
package fr.welmevio.connectedpool.activities

import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.ImageLoader

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Utilitaires

import org.json.JSONArray

class PoolSpecialistAdapter(val fragment: MyProFragment):
    SectionedRecyclerViewAdapter() {
    /**
     * Sections are registered only once, here, keyed "0", "1", ... by their order in the
     * fragment's collection, so sections the fragment adds later are never registered.
     */
    init {
        var sectionCount = 0
        for (section in fragment.poolSpecialistSections) {
            this.addSection(
                    "$sectionCount",
                    ItemSection(
                            fragment,
                            section
                    )
            )
            sectionCount++
        }
    }

    /**
     * Redraws from the section objects captured at construction, so changes to their titles or
     * items arrays show up, but the set of sections stays fixed.
     */
    fun update() {
        this.notifyDataSetChanged()
    }

    class ItemSection(val fragment: MyProFragment, var poolSpecialistSection: PoolSpecialistSection) : Section(
            R.layout.custom_header, R.layout.account_custom_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            // A null title hides the header row entirely, with zero text size and GONE, so the
            // section starts directly with its items.
            if (poolSpecialistSection.title != null) {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.tvTitle.text = poolSpecialistSection.title
                headerHolder.tvTitle.isAllCaps = true
            } else {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.tvTitle.textSize = 0f
                headerHolder.itemView.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal(): Int {
            return poolSpecialistSection.items.size
        }

        /**
         * The view type is the item's enum int value. For example, a Message item gives 9, which
         * getItemViewHolder and getItemResourceId turn back into the enum.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return poolSpecialistSection.items[position].type.intValue
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            val type = PoolSpecialistItemType.fromIntValue(viewType)
            // Header here means the company logo row, not the section title. All types other than
            // Message and Header share ItemViewHolder.
            return when (type) {
                PoolSpecialistItemType.Message -> MessageViewHolder(view)
                PoolSpecialistItemType.Header -> LogoViewHolder(view)
                else -> ItemViewHolder(view)
            }
        }

        override fun getItemResourceId(viewType: Int): Int {
            val type = PoolSpecialistItemType.fromIntValue(viewType)
            return when (type) {
                PoolSpecialistItemType.Message -> R.layout.pool_specialist_agency_message_item
                PoolSpecialistItemType.Header -> R.layout.pool_specialist_header_item
                else -> R.layout.account_custom_listitem
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The type is recomputed from the item at this position, so each cast below matches
            // the holder created for that same type.
            val type = PoolSpecialistItemType.fromIntValue(getItemViewTypeForPosition(position))
            when (type) {
                PoolSpecialistItemType.Header -> {
                    val headerHolder = holder as LogoViewHolder
                    // The item's data is taken as the logo URL, and a non-String gives null
                    // through as?. Volley's listener shows no placeholder while loading (0) and
                    // shows logo_app on error.
                    App.getInstance().imageLoader.get(
                            poolSpecialistSection.items[position].data as? String,
                            ImageLoader.getImageListener(headerHolder.companyLogo, 0, R.drawable.logo_app)
                    )
                }

                PoolSpecialistItemType.Message -> {
                    val messageHolder = holder as MessageViewHolder
                    val item = poolSpecialistSection.items[position]
                    // Message data must be a String or null, and null shows as empty text. The
                    // item's text field is shown as the date.
                    messageHolder.message.text = item.data as String? ?: ""
                    // Selectable and focusable so the message text can be selected.
                    messageHolder.message.setTextIsSelectable(true)
                    messageHolder.message.isFocusable = true
                    messageHolder.date.text = item.text
                }

                else -> {
                    // Rows are recycled, so every property changed below (alpha, listener, text
                    // color, layout) is set again on each bind.
                    val itemHolder = holder as ItemViewHolder
                    val item =  poolSpecialistSection.items[position]
                    item.icon?.let {
                        itemHolder.itemImage.setImageResource(it)
                        // mutate() gives this view its own drawable state, so the color filter
                        // does not tint other users of the same drawable resource.
                        itemHolder.itemImage.drawable.mutate()
                        itemHolder.itemImage.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    }
                    itemHolder.itemName.text = item.text
                    itemHolder.itemName.visibility = View.VISIBLE
                    itemHolder.itemName.isFocusable = true
                    itemHolder.itemView.isEnabled = true
                    // -1, -1 is MATCH_PARENT for both width and height.
                    itemHolder.itemName.layoutParams = LinearLayout.LayoutParams(-1, -1)
                    itemHolder.itemName.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    itemHolder.itemName.alpha = 1F
                    itemHolder.itemImage.alpha = 1F
                    itemHolder.itemName.setTextColor(ContextCompat.getColor(itemHolder.itemView.context, R.color.blackcolor))
                    // Advice and Shop entries without content are dimmed and not clickable
                    val hasList = item.type == PoolSpecialistItemType.Advice || item.type == PoolSpecialistItemType.Shop
                    // Any listener from a previous bind is cleared first, leaving the row inert
                    // unless the else branch below installs a fresh one.
                    itemHolder.itemView.setOnClickListener(null)
                    itemHolder.itemView.isClickable = false
                    // The null test must come before the JSONArray cast, which would throw on
                    // null, so Advice and Shop data must be null or a JSONArray. For example, a
                    // Shop item with an empty array is dimmed to half opacity and gets no
                    // listener, while a Contact_phone item gets a listener whatever its data.
                    if (hasList && item.data == null) {
                        itemHolder.itemName.alpha = 0.5F
                        itemHolder.itemImage.alpha = 0.5F
                    } else if (hasList && (item.data as JSONArray).length() == 0) {
                        itemHolder.itemName.alpha = 0.5F
                        itemHolder.itemImage.alpha = 0.5F
                    } else {
                        // When tapped, the listener reads the item at the bound position and
                        // passes it to the fragment.
                        itemHolder.itemView.setOnClickListener { fragment.handleSectionItemOnClick(poolSpecialistSection.items[position]) }
                    }
                }
            }
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)

            init {
                // Adds 8dp above the title, converted to pixels for the device density.
                tvTitle.setPadding(0, Utilitaires.convertDpToPixel(8F, view.context).toInt(), 0, 0)
            }
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemImage: ImageView = view.findViewById(
                    R.id.productImageView
            )
            val itemName: TextView = view.findViewById(
                    R.id.titleTextView
            )

            init {
                // The alert icon of the shared row layout is hidden once, when the holder is
                // created, and this adapter never shows it again.
                view.findViewById<ImageView>(R.id.alertImageView).visibility = View.GONE
            }
        }

        inner class LogoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val companyLogo: ImageView = view.findViewById(
                    R.id.logo
            )
        }

        inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val message: TextView = view.findViewById(R.id.message_text_view)
            val date: TextView = view.findViewById(R.id.date_text_view)
        }
    }


}
