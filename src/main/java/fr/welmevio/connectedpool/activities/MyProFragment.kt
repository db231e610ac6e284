/*
 * Builds a screen showing the pool professional's contact card and advice, shop and message
 * sections in a sectioned RecyclerView, and turns taps on its rows into external intents.
 * setupData reads the agency and professional maps, the document lists and the message from
 * connectedPool, then fills poolSpecialistSections. The adapter is built with this fragment, and
 * updateUI refreshes it and shows holder only when no professional is set. Taps come back through
 * handleSectionItemOnClick, which routes each row by type to a dial, mail, map, browser or
 * document handler. onCreateView must run before onActivityCreated, and both before updateUI,
 * because the lateinit views, list and adapter are assigned in that order.
 */
package fr.welmevio.connectedpool.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.fragments.WFBLFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class MyProFragment : WFBLFragment() {

    companion object {
        /**
         * Shared fragment: getInstance creates it on the first call and returns the same object
         * afterwards, until clearInstance drops it so the next call builds a new one.
         */
        private var instance: MyProFragment? = null

        fun getInstance(): MyProFragment {
            if (instance == null) {
                instance = MyProFragment()
            }
            return instance!!
        }

        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }
    }

    /**
     * Shown by updateUI only while connectedPool has no professional, hidden otherwise.
     */
    lateinit var holder : RelativeLayout

    lateinit var recyclerView: RecyclerView
    lateinit var poolSpecialistSections: ArrayList<PoolSpecialistSection>
    lateinit var poolSpecialistAdapter: PoolSpecialistAdapter
    lateinit var appBarBackground: View


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.my_pro_fragment, container, false)

        recyclerView = root.findViewById(R.id.recyclerView) as RecyclerView
        holder = root.findViewById(R.id.holder) as RelativeLayout
        appBarBackground = root.findViewById(R.id.appBarBackground) as View
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The list must exist before setupData, which clears and fills it; calling setupData first
        // would touch an uninitialized lateinit.
        poolSpecialistSections = ArrayList()
        setupData()

        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        poolSpecialistAdapter = PoolSpecialistAdapter(this)
        poolSpecialistAdapter.recyclerViewSectionMode = SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview
        recyclerView.adapter = poolSpecialistAdapter

        // Inside GardenMainActivity the bar background is hidden; elsewhere its height grows by
        // the status bar height, e.g. 56 px plus a 24 px status bar gives 80 px.
        if (mActivity is GardenMainActivity) {
            appBarBackground.visibility = View.GONE
        } else {
           val layoutParams = appBarBackground.layoutParams
            layoutParams.height += Utilitaires.getStatusBarHeight(mActivity)
            appBarBackground.setLayoutParams(layoutParams)
        }
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }
    /**
     * Runs on every resume but does not call setupData, so the sections built in onActivityCreated
     * are not rebuilt here.
     */
    override  fun updateUI() {
        super.updateUI()
        poolSpecialistAdapter.update()
        if(connectedPool?.professional != null) {
            holder.visibility = View.GONE
        }
        else {
            holder.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the sections from scratch on each call; clear() keeps a second call from appending
     * duplicate sections.
     */
    fun setupData() {
        poolSpecialistSections.clear()

        // resolve data
        val agency : Map<String,Any?>? = connectedPool?.agency
        val professional : Map<String,Any?>? = connectedPool?.professional

        // The safe casts give null both for a missing key and for a value that is not a String, so
        // every later check treats the two alike.
        var agencyLogo = agency?.get("logo") as? String
        var agencyName : String? = agency?.get("name") as? String
        var agencyWebsite : String? =  agency?.get("website") as? String

        val agencyAddressLine1 : String? =  professional?.get("addressLine1") as? String
        val agencyPostalCode : String?  =  professional?.get("postalCode") as? String
        val agencyCity : String?  =  professional?.get("city") as? String
        // The address row is built from the professional's fields, not the agency's.
        var agencyAddress : String? = buildAddress(agencyAddressLine1, agencyPostalCode, agencyCity)

        var companyName : String? = professional?.get("company") as? String
        val firstName : String? = professional?.get("firstName") as? String
        val lastName : String? = professional?.get("lastName") as? String
        // A string template prints a missing part as "null", so with only firstName "A" set this
        // yields "A null".
        var contactName: String = "$firstName $lastName"
        var contactPhone : String? = professional?.get("phoneNumber") as? String
        var contactEmail : String? =  professional?.get("email") as? String
        // the professional's website and logo take precedence over the agency's
        var companyWebsite : String? =  professional?.get("website") as? String
        if (companyWebsite != null) {
            agencyWebsite = companyWebsite
        }
        var companyLogo : String? = professional?.get("logo") as? String
        if (companyLogo != null) {
            agencyLogo = companyLogo
        }

        var message : String = connectedPool?.message ?: ""
        var messageTimestamp : String = connectedPool?.messageCreatedAt ?: ""
        // Only real timestamps are reformatted; blank text and the literal text "null" are left as
        // they are.
        if (!messageTimestamp.isNullOrBlank() && messageTimestamp != "null") {
            messageTimestamp = getDateFormat(messageTimestamp)
        }

        // build items
        val agencyItem = PoolSpecialistItem(PoolSpecialistItemType.Header, null, null, agencyLogo)
        val professionalItem = PoolSpecialistItem(PoolSpecialistItemType.Contact, R.drawable.picto_suitcase, companyName)
        val nameItem = PoolSpecialistItem(PoolSpecialistItemType.Contact, R.drawable.picto_professional, contactName)
        // The shown text falls back to "--" while the last argument keeps the raw value, which
        // stays null when the field is absent.
        val phoneItem = PoolSpecialistItem(PoolSpecialistItemType.Contact_phone, R.drawable.phone, contactPhone ?: "--", contactPhone)
        val mailItem = PoolSpecialistItem(PoolSpecialistItemType.Contact_mail, R.drawable.mail, contactEmail ?: "--", contactEmail)
        val addrItem = PoolSpecialistItem(PoolSpecialistItemType.Contact_address, R.drawable.location_pin, agencyAddress ?: "--", agencyAddress)
        val websiteItem = PoolSpecialistItem(PoolSpecialistItemType.Contact_website, R.drawable.picto_web, agencyWebsite ?: "--", agencyWebsite)

        val items = ArrayList<PoolSpecialistItem>()
        // Header and company rows are added only when present; name, phone, mail and address rows
        // are always added, so the contact section has at least four rows.
        if (!agencyLogo.isNullOrEmpty()) items.add(agencyItem)
        if (!companyName.isNullOrEmpty()) items.add(professionalItem)
        items.add(nameItem)
        items.add(phoneItem)
        items.add(mailItem)
        items.add(addrItem)

        // Tested after the professional's website may have replaced the agency's, so either source
        // makes this row appear.
        if (!agencyWebsite.isNullOrEmpty()) {
            items.add(websiteItem)
        }
        val section1 = PoolSpecialistSection(App.getInstance().getString(R.string.myContact), items.toTypedArray())

        // Advice and shop rows carry the document collections that handleDocumentRowSelected later
        // reads back as a JSONArray.
        val item1 = PoolSpecialistItem(PoolSpecialistItemType.Advice, R.drawable.picto_maintenance, resources.getString(R.string.maintenance), connectedPool?.maintenanceDocuments)
        val item2 = PoolSpecialistItem(PoolSpecialistItemType.Advice, R.drawable.picto_news, resources.getString(R.string.maintenanceProcedures), connectedPool?.newsDocuments)
        val section2 = PoolSpecialistSection(App.getInstance().getString(R.string.advice), arrayOf(item1, item2))

        val item3 = PoolSpecialistItem(PoolSpecialistItemType.Shop, R.drawable.picto_catalog, resources.getString(R.string.catalog), connectedPool?.catalogDocuments)
        val item4 = PoolSpecialistItem(PoolSpecialistItemType.Shop, R.drawable.picto_offer, resources.getString(R.string.promotionalOffer), connectedPool?.offersDocuments)
        val section3 = PoolSpecialistSection(App.getInstance().getString(R.string.shop), arrayOf(item3, item4))


        val messageItem = PoolSpecialistItem(PoolSpecialistItemType.Message, null, messageTimestamp, message)
        val section4 = PoolSpecialistSection(App.getInstance().getString(R.string.message), arrayOf(messageItem))


        poolSpecialistSections.add(section1)
        poolSpecialistSections.add(section2)
        poolSpecialistSections.add(section3)
        // The message section comes last and only when the message is neither blank nor the
        // literal "null", so there are three or four sections.
        if (!message.isNullOrBlank() &&  message != "null") {
            poolSpecialistSections.add(section4)
        }
    }

    /**
     * Reads a UTC timestamp with milliseconds and a literal Z, then reprints it in the default
     * time zone as a long weekday form or, under the 12-hour setting, a month-first form with
     * AM/PM. Text not matching the input pattern makes parse throw ParseException.
     */
    fun getDateFormat(date: String): String {
        val dateFormat1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat1.timeZone = TimeZone.getTimeZone("GMT")
        val parsedDate: Date? = dateFormat1.parse(date)

        val dateFormat2: SimpleDateFormat
        if (DateFormat.is24HourFormat(mActivity)) {
            dateFormat2 = SimpleDateFormat("EEEE dd MMMM yyyy, HH:mm")
        } else {
            dateFormat2 = SimpleDateFormat("MMMM dd, yyyy, hh:mm a")
        }
        return dateFormat2.format(parsedDate)
    }

    /**
     * Joins the parts only while each earlier part exists: ("A", "B", "C") gives "A, B C", ("A",
     * null, "C") gives just "A", and an empty or null address gives null.
     */
    fun buildAddress(address: String?, postalCode: String?, city: String?) : String? {
        if (address.isNullOrEmpty()) return null
        var result = address
        if (!postalCode.isNullOrEmpty()) {
            result += ", $postalCode"
            if (!city.isNullOrEmpty()) {
                result += " $city"
            }
        }
        return result
    }

    override fun getTitle() : String {
        return App.getInstance().getString(R.string.myPro)
    }

    /**
     * Company, Advice and Shop rows have their own handlers; every other type, Header and Message
     * included, goes to handleContactRowSelected, whose empty else ignores types it does not
     * handle.
     */
    fun handleSectionItemOnClick(poolSpecialistItem : PoolSpecialistItem) {
        val itemType = poolSpecialistItem.type
        when (itemType) {
            PoolSpecialistItemType.Company -> {
                handleCompanyRowSelected(poolSpecialistItem)
            }
            PoolSpecialistItemType.Advice -> {
                handleDocumentRowSelected(poolSpecialistItem)
            }
            PoolSpecialistItemType.Shop -> {
                handleDocumentRowSelected(poolSpecialistItem)
            }
            else -> {
                handleContactRowSelected(poolSpecialistItem)
            }
        }
    }

    fun handleCompanyRowSelected(poolSpecialistItem : PoolSpecialistItem) {
        val data =poolSpecialistItem.data
        if (data is String) {
            val value : String = data
            var uri: Uri = Uri.parse(value)
            val scheme = uri.scheme
            if (scheme.isNullOrEmpty()) {
                uri = Uri.parse("https://$value")
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    fun handleContactRowSelected(poolSpecialistItem : PoolSpecialistItem) {
        val data =poolSpecialistItem.data
        if (data is String) {
            val value : String = data
            when (poolSpecialistItem.type) {
                PoolSpecialistItemType.Contact_phone -> {
                    // ACTION_DIAL only fills in the dialer and does not place the call.
                    val uri : Uri = Uri.parse("tel:" + value)
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    startActivity(intent)
                }
                PoolSpecialistItemType.Contact_mail -> {
                    // SENDTO with a bare mailto: URI limits the choice to mail apps, and the
                    // address travels in EXTRA_EMAIL; this is the only branch that catches a
                    // missing handler.
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:")
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(value))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show()
                    }
                }
                PoolSpecialistItemType.Contact_address -> {
                    // The address goes into a geo query and the intent is tied to the Google Maps
                    // package, so only that app can handle it.
                    val uriString = String.format(Locale.getDefault(), "geo:0,0?q=" + value)
                    val uri : Uri = Uri.parse(uriString)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.setPackage("com.google.android.apps.maps")
                    startActivity(intent)
                }
                PoolSpecialistItemType.Contact_website -> {
                    // Same scheme rule as company rows: text with no scheme is opened over https.
                    var uri : Uri = Uri.parse(value)
                    val scheme = uri.scheme
                    if (scheme.isNullOrEmpty()) {
                        uri = Uri.parse("https://" + value)
                    }
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                else -> {
                }
            }
        }
    }


    /**
     * A single document opens straight in a viewer; several go to a chooser dialog labelled by
     * owner name.
     */
    fun handleDocumentRowSelected(poolSpecialistItem : PoolSpecialistItem) {

        val data = poolSpecialistItem.data
        if (data is JSONArray) {
            val documents : JSONArray = data
            // A document whose url is missing or empty is silently ignored. An empty array takes
            // the else branch.
            if (documents.length() == 1) {
                val document : JSONObject? = documents.optJSONObject(0)
                val url = document?.optString("url")
                if (url.isNullOrEmpty()) {
                    return
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
            else {
                // several documents: let the user pick one by its owner's name
                val buttons = LinkedHashMap<String, String>()
                // optJSONObject gives null at an index holding no object, so page is null there
                // and the url check skips it.
                for (index in 0..documents.length()) {
                    val page = documents.optJSONObject(index)
                    val type = page?.optString("type")
                    val url = page?.optString("url")
                    if (url.isNullOrEmpty()) {
                        continue
                    }


                    // Dialog labels are the map keys; a repeated label replaces the earlier url
                    // but keeps its first position.
                    if (type == "agency") {
                        val agency : Map<String,Any?>? = connectedPool?.agency
                        // An agency document with no agency name is dropped by the continue in the
                        // put call.
                        val name : String? = agency?.get("name") as? String?
                        buttons.put(name ?: continue, url)

                    }
                    else if (type == "professional") {
                        val professional : Map<String,Any?>? = connectedPool?.professional
                        if (professional != null) {
                            // A non-empty company name wins over the person's name as the label.
                            val company : String? = professional?.get("company") as? String?
                            val firstName : String? = professional?.get("firstName") as? String?
                            val lastName : String? = professional?.get("lastName") as? String?
                            if (company.isNullOrEmpty()) {
                                // Without a company and a full name the whole method returns here,
                                // so no dialog is shown for any document.
                                if (firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) {
                                    return
                                }
                                buttons.put("$firstName $lastName", url)
                            }
                            else {
                                buttons.put(company, url)
                            }
                        }
                    }
                }

                val alertDialog = AlertDialog.Builder(mActivity)
                // LinkedHashMap keeps insertion order, so index which of the tapped label matches
                // the same position in values.
                alertDialog.setItems(buttons.keys.toTypedArray()) { dialog, which ->
                    val url = buttons.values.elementAt(which)
                    if (!url.isNullOrEmpty()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                }.show()
            }

        }
    }
}
