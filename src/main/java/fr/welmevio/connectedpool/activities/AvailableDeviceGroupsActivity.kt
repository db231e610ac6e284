/*
 * Shows the signed-in user's connected gardens or connected pools, depending on the App's
 * garden-based flag, as a sectioned list grouped by site, and lets the user pick one as the
 * current device group. On resume and on pull-to-refresh the list is fetched again through
 * NetworkingGarden or NetworkingPool, an EventBus event announces the new list, and updateUI
 * rebuilds the adapter from DataManager. Tapping a row stores the choice in App, loads its status
 * from the network and then finishes the activity. When the resume fetch fails, a non-cancelable
 * dialog offers a retry.
 */
package fr.welmevio.connectedpool.activities

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.DeviceGroup
import fr.welmevio.connectedpool.data_model.models.User
import org.greenrobot.eventbus.EventBus

class AvailableDeviceGroupsActivity : WFBLActivity()
{
	internal lateinit var toolbar: Toolbar
	private lateinit var mRecyclerView: RecyclerView
	/**
	 * Replaced by a new instance on every updateUI call, because the grouping into sections
	 * happens only in the adapter's init.
	 */
	internal lateinit var mRecyclerViewAdapter: DeviceGroupsRecyclerViewAdapter
	internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
	internal lateinit var curvesView: CurvesView

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		val activity = this

		setContentView(R.layout.available_device_groups_activity)
		toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		if (supportActionBar != null) {
			supportActionBar!!.setDisplayHomeAsUpEnabled(true)
			supportActionBar!!.setDisplayShowHomeEnabled(true)
		}
		toolbar.setNavigationOnClickListener { activity.onBackPressed() }

		mEnteteTextView = findViewById(R.id.enteteTextView)
		// mEnteteTextView and mThisActivity are used here but not declared in this class.
		mEnteteTextView.text = if (App.getInstance().isConnectedGardenBased) getString(R.string.myGardens) else getString(R.string.myPools)

		mRecyclerView = findViewById(R.id.recyclerView)
		mRecyclerView.layoutManager = LinearLayoutManager(mThisActivity)
		// The first build uses whatever DataManager already holds; onResume fetches fresh data and
		// rebuilds again.
		updateUI()

		swipeRefreshLayout = findViewById(R.id.swipe_container)
		swipeRefreshLayout.setOnRefreshListener { activity.onClickRefresh() }
		swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
	}

	override fun onResume()
	{
		super.onResume()

		// on update les données
		val activity = this
		// updateUI runs only after the list fetch succeeds; on failure the retry dialog is shown
		// instead.
		updateData {
			activity.updateUI()
		}
	}

	/**
	 * onSuccess runs after the list-updated event has been posted, so subscribers see the event
	 * before the UI is rebuilt.
	 */
	private fun updateData(onSuccess: () -> Unit = {})
	{
		val activity = this
		// Posted before the network call starts, so it goes out even when the fetch later fails.
		EventBus.getDefault().post(ProductEvent(null, ProductEvent.DEVICE_LIST_DID_UPDATE));
		if (App.getInstance().isConnectedGardenBased) {
			NetworkingGarden.getConnectedGardens({
				EventBus.getDefault().post(ConnectedGardenEvent(null, ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE))
				onSuccess()
			}, {
				activity.showErrorNetworkNotAvailablePopup()
			})
		} else {
			NetworkingPool.getConnectedPools({
				EventBus.getDefault().post(ConnectedPoolEvent(null, ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE))
				onSuccess()
			}, {
				activity.showErrorNetworkNotAvailablePopup()
			})
		}
	}

	private fun showErrorNetworkNotAvailablePopup()
	{
		val activity = this
		// The dialog cannot be cancelled, so the only way out is the retry button. setTextColor is
		// applied after show() because AlertDialog's buttons only exist once the dialog is shown.
		AlertDialog.Builder(this)
				.setTitle(getString(R.string.errorInternetNotAvailable))
				.setMessage(getString(R.string.errorInternetNotAvailableMessage))
				.setPositiveButton(
						R.string.tryAgain
				) { dialog, which ->
					dialog.dismiss()

					// On retry, retrievePlatformData gets no success callback and an error
					// callback that shows this dialog again, so a failed retry opens the same
					// popup once more.
					Handler().post {
						activity.retrievePlatformData(null, {
							activity.showErrorNetworkNotAvailablePopup()
						})
					}
				}.setCancelable(false).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
	}

	override fun updateUI()
	{
		// Sections are built in the adapter's init, so a new adapter is created to regroup the
		// device groups fetched since.
		mRecyclerViewAdapter = DeviceGroupsRecyclerViewAdapter(this)
		mRecyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview)
		mRecyclerView.adapter = mRecyclerViewAdapter
	}

	/**
	 * Pull-to-refresh handler. Both outcomes stop the spinner. A failure shows a cross popup with
	 * no retry, unlike the onResume path.
	 */
	fun onClickRefresh()
	{
		if (App.getInstance().isConnectedGardenBased) {
			val activity = this
			NetworkingGarden.getConnectedGardens({
				activity.swipeRefreshLayout.isRefreshing = false
				EventBus.getDefault().post(ConnectedGardenEvent(null, ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE))
				activity.updateUI()
			}, {
				activity.swipeRefreshLayout.isRefreshing = false
				App.getInstance().infoManager.showPopupCross(activity.mThisActivity, activity.mThisActivity.getString(R.string.errorInternetNotAvailable))
			})
		} else {
			val activity = this
			NetworkingPool.getConnectedPools({
				activity.swipeRefreshLayout.isRefreshing = false
				EventBus.getDefault().post(ConnectedPoolEvent(null, ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE))
				activity.updateUI()
			}, {
				activity.swipeRefreshLayout.isRefreshing = false
				App.getInstance().infoManager.showPopupCross(activity.mThisActivity, activity.mThisActivity.getString(R.string.errorInternetNotAvailable))
			})
		}
	}

	/* DeviceGroupsRecyclerViewAdapter */
	class DeviceGroupsRecyclerViewAdapter(deviceGroupsActivity: AvailableDeviceGroupsActivity) : SectionedRecyclerViewAdapter()
	{
		/**
		 * Map key for device groups whose siteIdentifier is empty.
		 */
		val noSiteKey = "No site"

		fun update()
		{
			this.notifyDataSetChanged()
		}

		/**
		 * Creates the list for a key the first time it is seen, then appends, so groups keep their
		 * iteration order within each site.
		 */
		private fun addDeviceGroupToKey(map: HashMap<String, ArrayList<DeviceGroup>>, deviceGroup: DeviceGroup, key:String)
		{
			if (map[key] == null)
				map[key] = ArrayList()
			val list = map[key]
			list?.add(deviceGroup)
		}

		init {
			// on construit une map pour trier les groupes de devices par site.
			val siteIdentifierDeviceGroups = HashMap<String, ArrayList<DeviceGroup>>()
			// Only pools are sorted, by owner full name. An owner who cannot be resolved gives a
			// null key, and Kotlin's sortedBy puts nulls first. Gardens keep DataManager's order.
			val deviceGroups = if (App.getInstance().isConnectedGardenBased) DataManager.getInstance().connectedGardensList else DataManager.getInstance().connectedPoolsList.sortedBy {
				// The owner is the signed-in user when ownerIdentifier equals the user JSON's
				// "id". Otherwise the owner is looked up in DataManager's customer list, and the
				// result may be null.
				val user = if (it.ownerIdentifier != App.getInstance().getUserJSON().optString("id")) {
					DataManager.getInstance().customerList.firstOrNull { u -> u.id == it.ownerIdentifier }
				} else {
					User(App.getInstance().getUserJSON())
				}

				if (user != null) {
					"${user.firstName} ${user.lastName}"
				} else {
					null
				}
			}

			// Example: groups with site ids "A", "A" and "" produce keys "A" (two groups) and
			// noSiteKey (one group), so two sections are built.
			for (deviceGroup in deviceGroups) {
				if(deviceGroup.siteIdentifier.isEmpty()) {
					addDeviceGroupToKey(siteIdentifierDeviceGroups, deviceGroup, noSiteKey)
				} else {
					addDeviceGroupToKey(siteIdentifierDeviceGroups, deviceGroup, deviceGroup.siteIdentifier)
				}
			}

			// Si un seul site, une seule section sans titre
			if (siteIdentifierDeviceGroups.keys.size == 1) {
				// With a single key, even when that key is noSiteKey, the section is registered
				// under "0" with an empty title and index 0.
				for (siteIdentifier in siteIdentifierDeviceGroups.keys) {
					val list = siteIdentifierDeviceGroups[siteIdentifier]!!
					addSection("0", DeviceGroupsSection(deviceGroupsActivity, "", 0, list))
				}
			} else {
				// par site
				for ((index, siteIdentifier) in siteIdentifierDeviceGroups.keys.withIndex()) {
					// A key with no matching site, such as noSiteKey, gets the R.string.noSite
					// title. Section order follows HashMap key order, not insertion order.
					val title = DataManager.getInstance().siteList.firstOrNull { s -> s.id == siteIdentifier }?.name ?: deviceGroupsActivity.getString(R.string.noSite)
					val list = siteIdentifierDeviceGroups[siteIdentifier]!!
					addSection(siteIdentifier, DeviceGroupsSection(deviceGroupsActivity, title, index, list))
				}
			}
		}

	}

	class DeviceGroupsSection(var activity: AvailableDeviceGroupsActivity, var title: String, var index: Int, val deviceGroupList: ArrayList<DeviceGroup>) : Section(R.layout.available_device_group_listheader, R.layout.custom_footer, R.layout.available_device_group_listitem)
	{
		override fun getContentItemsTotal(): Int
		{
			// nombre de devices
			return deviceGroupList.size
		}

		override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder
		{
			// return a custom instance of ViewHolder for the items of this section
			return DeviceGroupsViewHolder(view)
		}

		override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
		{
			// return a custom instance of ViewHolder for the header of this section
			return DeviceGroupsViewHolderHeader(view)
		}

		override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder
		{
			return super.getFooterViewHolder(view)
		}

		/**
		 * Every item in a section uses the single view type 0.
		 */
		override fun getItemViewTypeForPosition(position: Int): Int
		{
			return 0

		}

		/**
		 * The header shows the section title, which is empty when there is only one section.
		 */
		override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)
		{
			var mItemViewHolder = holder as DeviceGroupsViewHolderHeader
			mItemViewHolder.titleTextView.text = title
		}

		/**
		 * Binds one row. The garden and pool branches each resolve the owner, set the selection
		 * indicator, the title and a click handler. The subtitle is set after both branches.
		 */
		override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
		{
			val mItemViewHolder = holder as DeviceGroupsViewHolder
			var deviceGroup: DeviceGroup
			if (App.getInstance().isConnectedGardenBased) {
				deviceGroup = this.deviceGroupList[position] as ConnectedGarden

				val user = if (deviceGroup.ownerIdentifier != App.getInstance().getUserJSON().optString("id")) {
					DataManager.getInstance().customerList.firstOrNull { u -> u.id == deviceGroup.ownerIdentifier }
				} else {
					User(App.getInstance().getUserJSON())
				}

				// The check mark is visible only on the garden equal to App's currentGarden.
				holder.rightIndicatorImageView.visibility = if (App.getInstance().currentGarden != deviceGroup) View.INVISIBLE else View.VISIBLE

				var name = (deviceGroup as ConnectedGarden).name ?: ""

				val textView = mItemViewHolder.titleTextView
				// The title is the garden name only when the garden has a site and a non-empty
				// name. Otherwise it is the owner's full name when the owner is found, and
				// otherwise the generic R.string.myGarden text.
				textView.text = if (deviceGroup.siteIdentifier.isNotEmpty() && name.isNotEmpty()) {
					name
				} else if (user != null) {
					name = "${user.firstName} ${user.lastName}"
					name ?: activity.getString(R.string.myGarden)
				} else {
					activity.getString(R.string.myGarden)
				}
				holder.container.setOnClickListener {
					// A click is ignored when this garden is already current and the activity has
					// a connectedGarden.
					if (activity.connectedGarden == null || App.getInstance().currentGarden != deviceGroup) {
						// Cached data is cleared before the new garden and owner are made current.
						DataManager.getInstance().clearDatas()
						activity.showBusy(true)
						App.getInstance().currentUserId = deviceGroup.ownerIdentifier
						App.getInstance().currentGarden = deviceGroup as ConnectedGarden
						// The garden-status success and failure callbacks run the same steps. Each
						// makes the garden's first pool current and loads its status, or clears
						// the current pool when there is none, and each ends with finish().
						NetworkingGarden.getConnectedGardenStatus(deviceGroup as ConnectedGarden, {

							val connectedGarden = deviceGroup as ConnectedGarden
							if (connectedGarden.connectedPools.isNotEmpty()) {
								App.getInstance().currentConnectedPool = connectedGarden.connectedPools[0]
								NetworkingPool.getConnectedPoolStatus(connectedGarden.connectedPools[0], {
									activity.finish()
								}, {
									activity.finish()
								})
							} else {
								App.getInstance().currentConnectedPool = null
								activity.finish()
							}
						}, {
							val connectedGarden = deviceGroup as ConnectedGarden
							// Comme si ça marchait !
							if (connectedGarden.connectedPools.isNotEmpty()) {
								App.getInstance().currentConnectedPool = connectedGarden.connectedPools[0]
								NetworkingPool.getConnectedPoolStatus(connectedGarden.connectedPools[0], {
									activity.finish()
								}, {
									activity.finish()
								})
							} else {
								App.getInstance().currentConnectedPool = null
								activity.finish()
							}
						})
					}
				}
			} else {
				deviceGroup = this.deviceGroupList[position] as ConnectedPool

				val user = if (deviceGroup.ownerIdentifier != App.getInstance().getUserJSON().optString("id")) {
					DataManager.getInstance().customerList.firstOrNull { u -> u.id == deviceGroup.ownerIdentifier }
				} else {
					User(App.getInstance().getUserJSON())
				}

				// Pools are matched by remoteIdentifier for the check mark, while the click check
				// below uses equality with currentConnectedPool.
				holder.rightIndicatorImageView.visibility = if (App.getInstance().currentConnectedPool?.remoteIdentifier != deviceGroup.remoteIdentifier) View.INVISIBLE else View.VISIBLE


				mItemViewHolder.titleTextView.text = if (user != null) {
					"${user.firstName} ${user.lastName}"
				} else {
					activity.getString(R.string.myPool)
				}
				holder.container.setOnClickListener {
					// When this pool is already current and the activity has a connectedPool, the
					// click does nothing. Otherwise the owner and pool are made current before the
					// status request, and the activity finishes whether the request succeeds or
					// fails.
					if (activity.connectedPool == null || App.getInstance().currentConnectedPool != deviceGroup) {
						App.getInstance().currentUserId = deviceGroup.ownerIdentifier
						activity.showBusy(true)
						App.getInstance().currentConnectedPool = deviceGroup
						NetworkingPool.getConnectedPoolStatus(deviceGroup, {
							activity.finish()
						}, {
							activity.finish()
						})
					}
				}
			}
			// Runs for both branches, filling the subtitle with the group's locationLabel.
			mItemViewHolder.subtitleTextView.text = deviceGroup.locationLabel
		}

		/**
		 * Holds the views of R.layout.available_device_group_listitem: the clickable container,
		 * title, subtitle and selection indicator.
		 */
		inner class DeviceGroupsViewHolder(view: View) : RecyclerView.ViewHolder(view)
		{
			internal val container: View = view.findViewById(R.id.container)
			internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
			internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
			internal val rightIndicatorImageView: ImageView = view.findViewById(R.id.rightIndicatorImageView)
		}

		/**
		 * Holds the header layout's container and title views. Only the title is bound.
		 */
		inner class DeviceGroupsViewHolderHeader(view: View) : RecyclerView.ViewHolder(view)
		{
			internal val container: View = view.findViewById(R.id.container)
			internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
		}
	}
}
