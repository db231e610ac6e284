/*
 * Shows the Bluetooth products found nearby in a one-section list sorted by signal strength, and
 * turns a tap into a maintenance read, a firmware-update launch or a LoRa range test. updateUI
 * asks the adapter to copy the data manager's nearby list, keep only relay products if asked, sort
 * it and redraw; scan events trigger this through a one-second main-thread delay. Event-bus
 * callbacks finish each tap: an update of the tapped product opens the maintenance activity with
 * any calibration values, and a ping result for the test device plays a sound and shows a popup.
 * onActivityCreated must run before the handler and adapter are used.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerMaintenanceActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothNearbyDevicesFragment extends WFBLFragment
{
	private RecyclerView recyclerView;
	private BluetoothNearbyDevicesAdapter recyclerViewAdapter;
	protected SwipeRefreshLayout swipeLayout;
	private ArrayList<Product> nearbyDevices;
	private CurvesView curvesView;
	private View appBarBackground;
	private Handler UIRefreshHandler;
	private Runnable UIRefreshRunnable;
	/**
	 * True while a refresh is waiting on UIRefreshHandler; the runnable clears it just before
	 * calling updateUI, so scan events arriving in between queue nothing more.
	 */
	private boolean delayedRefresh = false;
	/**
	 * When true, the list keeps only relay products and a tap runs a range test from
	 * testPingDevice instead of opening maintenance; testPingDevice must then be non-null, since
	 * handleListClick calls testLora on it.
	 */
	private boolean filterDeviceIsRelay = false;
	private Product testPingDevice;

	private static BluetoothNearbyDevicesFragment instance;

	/**
	 * Each call builds a new fragment and overwrites the static field, which therefore holds only
	 * the latest one.
	 */
	public static BluetoothNearbyDevicesFragment getInstance()
	{
		instance = new BluetoothNearbyDevicesFragment();
		return instance;
	}

	public void setFilterDeviceIsRelay(boolean filterDeviceIsRelay, Product device)
	{
		this.filterDeviceIsRelay = filterDeviceIsRelay;
		this.testPingDevice = device;
	}

	/**
	 * Removes non-relay products in place and returns the same list, so the caller must pass a
	 * copy; update passes a clone of the data manager's list. With the filter off the list comes
	 * back untouched.
	 */
	private ArrayList<Product> filterDeviceByType(ArrayList<Product> allDevices)
	{
		if (filterDeviceIsRelay)
		{
			Iterator<Product> iter = allDevices.iterator();
			while (iter.hasNext())
			{
				if (!iter.next().isRelayProduct())
				{
					iter.remove();
				}
			}
		}

		return allDevices;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.bluetooth_nearby_devices_fragment, container, false);

		recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
		swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
		// Pull-to-refresh stays off; the list refreshes from onResume, scan events and pool
		// updates instead.
		swipeLayout.setEnabled(false);
		curvesView = (CurvesView)v.findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		appBarBackground = v.findViewById(R.id.appBarBackground);
		nearbyDevices = new ArrayList<>();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		recyclerViewAdapter = new BluetoothNearbyDevicesAdapter(this);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		// The divider reads the orientation from the layout manager, so this must come after
		// setLayoutManager.
		recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()));

		// Gestion du fond de l'app bar selon l'activité hôte
		if(mActivity instanceof GardenMainActivity)
		{
			// Si hébergé par GardenMainActivity, on cache le fond de l'app bar
			appBarBackground.setVisibility(View.GONE);
		}
		else
		{
			// Sinon on ajoute la hauteur de la barre d'état
			ViewGroup.LayoutParams lp = appBarBackground.getLayoutParams();
			// Grows the background by the status bar height so it also fills the area behind the
			// status bar.
			lp.height += Utilitaires.getStatusBarHeight(mActivity);
			appBarBackground.setLayoutParams(lp);
		}

		swipeLayout.setOnRefreshListener(null);
		swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

		// Bound to the main looper so the delayed updateUI runs on the UI thread.
		UIRefreshHandler = new Handler(Looper.getMainLooper());

		UIRefreshRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				delayedRefresh = false;
				updateUI();
			}
		};
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ensureBleIsAvailable();

		// Mise à jour de l'interface
		updateUI();
	}

	public void handleListClick(Product nearbyDevice)
	{
		if (filterDeviceIsRelay) // Filtrage sur le type d'equipement servant pour test de portée
		{
			showBusy(true);
			// Asks testPingDevice to test the link to the tapped product's serial number; the
			// answer comes back as DEVICE_UPDATED for testPingDevice in onProductEvent, which
			// clears the busy state.
			testPingDevice.testLora(nearbyDevice.manufacturerData.getSN());
		}
		else
		{
			// Keeps the registered nearby product in the inherited device field so onProductEvent
			// can match later events to this tap; if none matches, nothing happens.
			this.device = DataManager.getInstance().getNearbyBluetoothDevice(nearbyDevice);  // sélection de l'appareil dans la liste
			if(device != null)
			{
				// A product in DFU mode goes to the firmware-update screen; otherwise
				// maintenanceRead is answered by DEVICE_UPDATED or ERROR_COM for this device.
				if(device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU)
					launchBleDfuActivity(device);
				else
				{
					showBusy(true);
					device.maintenanceRead();
				}
			}
		}
	}

	@Override
	public void updateUI()
	{
		super.updateUI();

		// The adapter exists only after onActivityCreated, so earlier calls just skip the list.
		if (recyclerViewAdapter != null)
			recyclerViewAdapter.update();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedPoolEvent(ConnectedPoolEvent event)
	{
		super.onConnectedPoolEvent(event);

		if(isResumed)
		{
			switch (event.type)
			{
				case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
					showBusy(false);
					updateUI();
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event)
	{
		// The range-test branch is checked before isResumed, so ping results are handled even
		// while the fragment is not resumed.
		if (filterDeviceIsRelay && event.product != null && event.product.equals(testPingDevice) && event.type == ProductEvent.DEVICE_UPDATED)
		{
			// The "ping" flag in the event body says whether the test device reached the tapped
			// product.
			if (event.body.getBoolean("ping"))
			{
				SoundPlayer.getInstance().playSound(true);
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCheck(mActivity.mThisActivity, getString(R.string.testSucceeded));
			}
			else
			{
				SoundPlayer.getInstance().playSound(false);
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mActivity.mThisActivity, getString(R.string.testFailed));
			}
		}
		else if(isResumed)
		{
			// Evenements déclenchés suite à un clic
			if (event.product != null && event.product.equals(device))
			{
				switch (event.type)
				{

					case ProductEvent.ERROR_COM:
						SoundPlayer.getInstance().playSound(false);
						BleManager.getInstance().endConnection();
						showBusy(false);
						// If Bluetooth LE is not started, the user is asked to turn Bluetooth on.
						if (!App.getInstance().isBluetoothLEStarted())
							askBTActivation();

						break;

					case ProductEvent.DEVICE_UPDATED:
						// Si l'équipement n'est pas enregistré, on l'enregistre
						if (DataManager.getInstance().getDevice(device) == null)
							DataManager.getInstance().addProductToDevicesList(device);

						Intent intent = new Intent(mActivity, ControllerMaintenanceActivity.class);

						// Si besoin d'une calibration, on la transmet à l'activité de maintenance
						Bundle bundle = device.getFrameManager().getInfoBundle();

						if (bundle != null)
						{
							// Integer.MAX_VALUE marks a missing key. One-point calibration wins;
							// the two-point pair is passed only when both values exist. Example:
							// calibration1pt=7 with both pair values present sends only
							// calibration1pt=7.
							if(bundle.getInt("calibration1pt",Integer.MAX_VALUE)!=Integer.MAX_VALUE)
								intent.putExtra("calibration1pt", bundle.getInt("calibration1pt"));
							else if(bundle.getInt("calibration2ptsA",Integer.MAX_VALUE)!=Integer.MAX_VALUE &&
									bundle.getInt("calibration2ptsB",Integer.MAX_VALUE)!=Integer.MAX_VALUE  )
							{
								intent.putExtra("calibration2ptsA", bundle.getInt("calibration2ptsA"));
								intent.putExtra("calibration2ptsB", bundle.getInt("calibration2ptsB"));
							}
						}

						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						break;
				}
			}
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
		super.onBluetoothEvent(event);

		if(isResumed)
		{
			switch (event.type)
			{
				case BluetoothEvent.BLUETOOTH_SCAN:
					/**
					 * Etant donné que la recherche du bluetooth arrête et redémarre périodiquement
					 * On peut avoir ce message plusieurs fois. Le flag 'delayedRefresh' permet
					 * de s'assurer qu'on ne lance pas plusieurs rafraichissement à la suite
					 */
					if(!delayedRefresh)
					{
						delayedRefresh = true;
						// Clears anything still pending on this handler, so a burst of scan events
						// gives one refresh 1000 ms after the first of them.
						UIRefreshHandler.removeCallbacksAndMessages(null);
						UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
					}
					break;
			}
		}
	}

		/*///////////////////////////////////////////////////////////////////////////////////
		//                               SECTIONS / ADAPTER                               //
		/////////////////////////////////////////////////////////////////////////////////*/

	static class BluetoothNearbyDevicesSection extends Section
	{
		int index;
		/**
		 * Reads the fragment's nearbyDevices field on each call, so counts and bindings follow
		 * every list update makes.
		 */
		BluetoothNearbyDevicesFragment fragment;

		public BluetoothNearbyDevicesSection(BluetoothNearbyDevicesFragment fragment, int index)
		{
			super(R.layout.nearby_device_listitem);

			this.fragment = fragment;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal()
		{
			return fragment.nearbyDevices.size();
		}

		@Override
		public int getItemViewTypeForPosition(int i)
		{
			// Every row uses the same layout, so one view type is enough.
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View v, int i)
		{
			return new DevicesViewHolder(v);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
		{
			final DevicesViewHolder holder = (DevicesViewHolder) viewHolder;

			// The position indexes the filtered list, sorted by signal strength, that update last
			// built.
			final Product device = fragment.nearbyDevices.get(position);

			int blackColor = ContextCompat.getColor(fragment.mActivity, R.color.blackcolor);

			holder.nameTextView.setText(device.generalData.getName());
			holder.nameTextView.setTextColor(blackColor);

			// If the data manager has a cached product for this device, its name replaces the
			// advertised one.
			Product list19Device = DataManager.getInstance().getDeviceCache(device);

			if(list19Device != null)
				holder.nameTextView.setText(list19Device.generalData.getName());

			// Affichage du RSSI
			String name = String.format(Locale.FRANCE, "rssi%d", device.generalData.getRssi());
			// The drawable is looked up by a name built from the signal value, for example getRssi
			// 3 gives "rssi3", so a drawable named that way must exist for each value getRssi
			// returns; Locale.FRANCE fixes how the digits are written.
			int drawable = fragment.getResources().getIdentifier(name, "drawable", App.getInstance().getPackageName());
			Drawable d = ContextCompat.getDrawable(fragment.mActivity, drawable);
			holder.rssiImageView.setImageDrawable(d);

			holder.container.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The product bound to this row is captured here, so the click uses the row's
					// product as of the last bind.
					fragment.handleListClick(device);
				}
			});
		}

		/***********************************************************************************
		 *                                 VIEW HOLDERS                                    *
		 ***********************************************************************************/

		class DevicesViewHolder extends RecyclerView.ViewHolder
		{
			View container;
			TextView nameTextView;
			ImageView rssiImageView;

			public DevicesViewHolder(View v)
			{
				super(v);

				container = v.findViewById(R.id.container);
				nameTextView = (TextView) v.findViewById(R.id.nameTextView);
				rssiImageView = (ImageView) v.findViewById(R.id.rssiImageView);
			}
		}
	}

	private class BluetoothNearbyDevicesAdapter extends SectionedRecyclerViewAdapter
	{
		public BluetoothNearbyDevicesAdapter(BluetoothNearbyDevicesFragment fragment)
		{
			// The adapter holds one section under key "0", which shows the whole list.
			addSection(String.valueOf(0), new BluetoothNearbyDevicesSection(fragment, 0));
		}

		/**
		 * Rebuilds nearbyDevices from a copy of the data manager's list, so filtering and sorting
		 * never touch the shared list, then redraws.
		 */
		public void update()
		{
			// Récupération des équipements Bluetooth à proximité
			nearbyDevices = (ArrayList<Product>)DataManager.getInstance().getNearbyBluetoothDevicesList().clone();

			// Filtrage des types d'équipements éventuels
			nearbyDevices = filterDeviceByType(nearbyDevices);

			// Tri par RSSI
			Collections.sort(nearbyDevices, new Comparator<Product>()
			{
				@Override
				public int compare(Product dev1, Product dev2)
				{
					// Sorts by signal strength, strongest first: -40 comes before -70, and equal
					// values give 0 so Collections.sort keeps their order.
					return (dev1.generalData.getRssi()  > dev2.generalData.getRssi()) ? -1 : (dev1.generalData.getRssi()  < dev2.generalData.getRssi()) ? 1 : 0;
				}
			});

			// Uses the fragment's adapter field, which is this same adapter once onActivityCreated
			// has set it.
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public String getTitle()
	{
		return App.getInstance().getString(R.string.maintenance);
	}

	@Override
	public int getPositionInActivity()
	{
		// Puts this fragment first in its host activity.
		return 0;
	}
}
