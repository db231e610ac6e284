/*
 * Shows a dashboard for the current connected pool: weather or a prompt to set the pool's
 * location, water temperature, the shutter state read from the pool controller, a water-state
 * message, a notifications badge and a Bluetooth read button. Views are looked up in onCreateView,
 * and listeners and drawables are set up in onActivityCreated. updateUI repaints everything from
 * the pool model on resume, after the menu is built, when a refresh finishes, and when a matching
 * EventBus event arrives while the fragment is resumed. A swipe calls onClickRefresh, then
 * updateData, then NetworkingPool, whose callback clears the spinner and repaints.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.NotificationsActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends WFBLFragment
{
	private ImageView background;

	private ConstraintLayout locationContainer;
	private ImageView locationImageView;
	private TextView locationTextView;
	private ConstraintLayout weatherContainer;
	private TextView weatherImageView;
	private TextView weatherTemperatureTextView;
	private TextView weatherUVTextView;
	private ImageView weatherUVImageView;
	private ConstraintLayout waterContainer;
	private TextView waterStateTextView;
	private ConstraintLayout poolControllerSensorContainer;
	private TextView poolControllerSensorLabel;
	private TextView poolControllerSensorTextView;
	private ImageView waterWavesImageView;
	private TextView waterTemperatureTextView;
	private ImageView swimmingPoolImageview;
	private TextView poolSensorStateLabel;
	private ConstraintLayout poolSensorStateContainer;
	private TextView poolSensorStateTextView;
	protected SwipeRefreshLayout swipeLayout;

	private Button readButton;

	/**
	 * Shared fragment handed out by getInstance; after clearInstance sets it to null, the next
	 * getInstance call builds a new one.
	 */
	private static DashboardFragment	instance;

	/**
	 * Stays null until onCreateOptionsMenu runs, so updateUI checks it before setting the icon or
	 * visibility.
	 */
	public MenuItem	notificationsButton;

	public DashboardFragment() {
		// Required empty public constructor
	}

	/**
	 * Creates the fragment lazily on the first call, or on the first call after clearInstance, and
	 * returns the same object afterwards.
	 */
	public static DashboardFragment getInstance()
	{
		if (instance == null)
			instance = new DashboardFragment();
		return instance;
	}

	public static void clearInstance()
	{
		if (instance != null)
			instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dashboard_fragment, container, false);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		waterStateTextView = (TextView) v.findViewById(R.id.water_state_textview);
		background = (ImageView) v.findViewById(R.id.background);
		waterContainer = (ConstraintLayout) v.findViewById(R.id.waterLayout);
		waterTemperatureTextView = (TextView) v.findViewById(R.id.waterTextView);
		waterWavesImageView = (ImageView) v.findViewById(R.id.waterImageView);
		poolControllerSensorContainer = (ConstraintLayout) v.findViewById(R.id.pool_controller_sensor_state_layout);
		poolControllerSensorTextView = (TextView) v.findViewById(R.id.pool_controller_sensorTextView);
		poolControllerSensorLabel = (TextView) v.findViewById(R.id.pool_controller_sensorLabel);
		poolSensorStateContainer = (ConstraintLayout) v.findViewById(R.id.pool_sensor_state_layout);
		poolSensorStateTextView = (TextView) v.findViewById(R.id.pool_sensor_sensorTextView);
		poolSensorStateLabel = (TextView) v.findViewById(R.id.pool_sensor_sensorLabel);
		weatherContainer = (ConstraintLayout) v.findViewById(R.id.weatherLayout);
		weatherImageView = (TextView) v.findViewById(R.id.weatherImageView);
		weatherTemperatureTextView = (TextView) v.findViewById(R.id.temperatureTextView);
		weatherUVTextView = (TextView) v.findViewById(R.id.uvTextView);
		weatherUVImageView = (ImageView) v.findViewById(R.id.uvImageView);
		locationContainer = (ConstraintLayout) v.findViewById(R.id.locationLayout);
		locationTextView = (TextView) v.findViewById(R.id.locationTextView);
		locationImageView = (ImageView) v.findViewById(R.id.locationImageView);
		readButton = (Button) v.findViewById(R.id.read_button);
		swimmingPoolImageview = (ImageView) v.findViewById(R.id.swimming_pool_imageview);

		// Without this, onCreateOptionsMenu is not called and the notifications item never
		// appears.
		setHasOptionsMenu(true);
		// Inflate the layout for this fragment
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe gesture reuses the refresh handler, and the null view argument is not
				// read there.
				onClickRefresh(null);
			}
		});

		swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

		// Message
		Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.dashboard_message_background);
		// Mutating first keeps the white filter on this copy, so other users of the same drawable
		// resource keep their original colour.
		drawable.mutate();
		drawable.setColorFilter(ContextCompat.getColor(mActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
		waterStateTextView.setBackground(drawable);

		// Weather
		ConstraintLayout.MarginLayoutParams params = (ConstraintLayout.MarginLayoutParams)weatherContainer.getLayoutParams();
		// Moves the weather block down by the status bar height so it is not drawn underneath the
		// bar. The value is added to whatever margin the layout already holds.
		params.topMargin += Utilitaires.getStatusBarHeight(mActivity);
		weatherContainer.setLayoutParams(params);

		// Passing a null image identifier skips the bitmap overlay step, so only the gradients are
		// drawn.
		background.setImageDrawable(tintedBackground(background, null));

		locationImageView.setBackground(Utilitaires.getShadowDrawable(locationImageView, R.drawable.location_pin));
		weatherUVImageView.setBackground(Utilitaires.getShadowDrawable(weatherUVImageView, R.drawable.weather_uv));
		waterWavesImageView.setBackground(Utilitaires.getShadowDrawable(waterWavesImageView, R.drawable.dashboard_wave));

		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickReadButton();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_notifications, menu);
		notificationsButton = menu.findItem(R.id.notifications);
		// The menu item did not exist when earlier repaints ran, so this call gives it the correct
		// badge and visibility straight away.
		updateUI();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the notifications item is handled here; any other item goes to the superclass.
		switch (item.getItemId())
		{
			case R.id.notifications:
				onClickNotifications();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void onClickNotifications() {
		startActivity(new Intent(mActivity, NotificationsActivity.class));
	}

	private void onClickReadButton() {
		// Checks products in the order controller, sensor, pressure analyzer and reads only from
		// the first one that communicates over Bluetooth. If none do, nothing happens and no
		// progress is shown. The progress indicator is hidden by showBusy(false) when the
		// product's ERROR_COM or DEVICE_UPDATED event arrives.
		if(connectedPool != null && connectedPool.getPoolController() != null && connectedPool.getPoolController().communicationData.isByBluetooth()) {
			App.getInstance().getInfoManager().showProgress(mActivity);
			connectedPool.getPoolController().readSensorsValue();
		} else if ((this.connectedPool != null) && (this.connectedPool.getPoolSensor() != null) && (this.connectedPool.getPoolSensor().communicationData.isByBluetooth())) {
			App.getInstance().getInfoManager().showProgress(mActivity);
			connectedPool.getPoolSensor().readSensorsValue();
		} else if((this.connectedPool != null) && (this.connectedPool.getPressureAnalyzer() != null) && (this.connectedPool.getPressureAnalyzer().communicationData.isByBluetooth())) {
			App.getInstance().getInfoManager().showProgress(mActivity);
			connectedPool.getPressureAnalyzer().readSensorsValue();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateUI();
	}

	private void updateData()
	{
		// With no pool, the spinner that the swipe gesture started is simply stopped. Otherwise
		// the status request's callback clears the busy state and repaints.
		if (connectedPool != null)
		{
			showBusy(true);
			NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, null, new Runnable() {
				@Override
				public void run() {
					showBusy(false);
					updateUI();
				}
			});
		}
		else
			swipeLayout.setRefreshing(false);
	}

	@Override
	public void enableView(View view, boolean enabled)
	{
		// Only toggles the enabled flag; the view's look is left to its own state handling.
		view.setEnabled(enabled);
	}

	public void	handleSection1ListClick(int position)
	{
		// The list position is passed as the "inputIndex" extra, so the history screen opens on
		// that input.
		Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
		intent.putExtra("inputIndex", position);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	public void	onClickProtocol()
	{
		// The bottom navigation selection is changed as well, so the highlighted tab matches the
		// protocol screen just shown.
		App.getMainActivityInstance().setFragment(ProtocolFragment.getInstance());
		App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_diagnosis);
	}

	public void	onClickRefresh(View v)
	{
		// Refreshes are ignored unless the fragment is resumed, so no network request starts while
		// it is in the background.
		if (! isResumed())
			return;

		updateData();
	}

	@Override
	public void updateUI() {
		super.updateUI();

		{
			// The weather, location and notification parts need both an attached activity and a
			// pool; otherwise the else branch hides all of them.
			if ((getActivity() != null) && (connectedPool != null))
			{
				boolean	showweatherContainer = false;
				if (connectedPool.isLocationSet() == true)
				{
					showweatherContainer = true;

					// Placeholders are set first, so any field missing from the weather JSON
					// leaves "--°", "UV -" or icon 0 on screen.
					weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(0));
					weatherTemperatureTextView.setText("--°");
					weatherUVTextView.setText("UV -");

					JSONObject weatherData = connectedPool.getHourlyWeather();
					if (weatherData != null)
					{
						// Each field is parsed on its own, so a missing UVIndex does not stop the
						// temperature from showing. For example
						// {"UVIndex":3,"Temperature":{"Value":21.6}} shows "UV 3" and "22°",
						// because %.0f rounds 21.6 to 22.
						try {
							weatherUVTextView.setText("UV " + String.valueOf(weatherData.getInt("UVIndex")));
						} catch (JSONException e) {
						}

						JSONObject temperatureObject = weatherData.optJSONObject("Temperature");
						if (temperatureObject != null)
						{
							try {
								weatherTemperatureTextView.setText(String.format("%.0f", temperatureObject.getDouble("Value")) + "°");
							} catch (JSONException e) {
							}

						}

						// optInt falls back to 0, which is the same icon as the placeholder.
						weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(weatherData.optInt("WeatherIcon", 0)));
					}
				}

				if (showweatherContainer == true)
				{
						weatherContainer.setVisibility(View.VISIBLE);
						// INVISIBLE rather than GONE keeps the prompt's space in the layout, and
						// removing the listener stops taps on the hidden prompt from opening the
						// map.
						locationContainer.setVisibility(View.INVISIBLE);
						locationContainer.setOnClickListener(null);
				}
				else
				{
					// Without a location, the pin is tinted with the primary dark colour and the
					// whole prompt opens the map screen.
					Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.location_pin);
					if (drawable != null)
					{
						drawable.mutate();
						drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
						locationImageView.setImageDrawable(drawable);
					}

					locationTextView.setText(getString(R.string.enterYourPoolsLocationToBeAbleToDisplayTheWeather));

					weatherContainer.setVisibility(View.INVISIBLE);

					locationContainer.setVisibility(View.VISIBLE);
					locationContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickLocation();
						}
					});
				}

				Drawable badge = null;
				// A red badge appears as soon as there is at least one notification card; an alpha
				// of 205 out of 255 makes it about 80 percent opaque.
				if (connectedPool.getNotificationCards().size() > 0)
				{
					badge = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_2);
					badge.mutate();
					badge.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.redcolor), PorterDuff.Mode.SRC_ATOP);
					badge.setAlpha(205);
				}

				// The base icon depends on whether there is a badge. In the LayerDrawable the
				// badge is the first layer and is drawn first, with the white bell drawn on top of
				// it.
				Drawable notifications = null;
				if (badge != null)
					notifications = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_1);
				else
					notifications = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_none);
				notifications.mutate();
				notifications.setColorFilter(ContextCompat.getColor(App.getInstance(), android.R.color.white), PorterDuff.Mode.SRC_ATOP);
				Drawable[] layers;
				if (badge != null)
					layers = new Drawable[] { badge, notifications };
				else
					layers = new Drawable[] { notifications };
				LayerDrawable layerDrawable = new LayerDrawable(layers);

				if (notificationsButton != null)
				{
					notificationsButton.setIcon(layerDrawable);
					notificationsButton.setVisible(true);
				}
			}
			else
			{
				// Without an activity or a pool, both top blocks are hidden and the notifications
				// item is hidden instead of showing a stale badge.
				weatherContainer.setVisibility(View.INVISIBLE);
				locationContainer.setVisibility(View.INVISIBLE);
				locationContainer.setOnClickListener(null);

				if (notificationsButton != null)
					notificationsButton.setVisible(false);
			}
		}

		if (connectedPool != null)
		{
			// The water section needs a pool sensor or a pool controller; with neither, it stays
			// hidden.
			if ((connectedPool.getPoolSensor() == null) && (connectedPool.getPoolController() == null))
			{
				waterContainer.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Water
				{
					double value = connectedPool.getCurrentWaterTemperature();
					// Integer.MAX_VALUE marks a missing reading, and any double at or above it
					// also casts to MAX_VALUE and shows "--°". A reading such as 26.4 passes the
					// check and is rounded to zero decimals before formatting.
					if ((int) value != Integer.MAX_VALUE)
						waterTemperatureTextView.setText(String.format("%.0f", Utilitaires.roundToDecimal(value, 0)) + "°");
					else
						waterTemperatureTextView.setText("--°");
				}

				// Controller sensor
				if (connectedPool.getPoolController()!= null)
				{
					// Only the controller's second input (index 1) is checked. Its row appears
					// only when that input is set up as a normally open or normally closed
					// shutter.
					Input.SensorType sensorType = connectedPool.getPoolController().inputsData.mInputs[1].getType();
					if ((sensorType == Input.SensorType.shutter_NO) || (sensorType == Input.SensorType.shutter_NC))
					{
						poolControllerSensorLabel.setText(R.string.shutter);

						// The value is truncated to int, so 0.7 becomes 0 and reads as opened. Any
						// nonzero value reads as closed, and MAX_VALUE shows "--".
						int value = (int) connectedPool.getPoolController().inputsData.mInputs[1].getCalculatedCurrentValue();
						if (value == Integer.MAX_VALUE)
							poolControllerSensorTextView.setText("--");
						else
							poolControllerSensorTextView.setText(value != 0 ? getString(R.string.closed) : getString(R.string.opened));

						poolControllerSensorContainer.setVisibility(View.VISIBLE);
					}
					else
						poolControllerSensorContainer.setVisibility(View.GONE);
				}
				else
				{
					poolControllerSensorContainer.setVisibility(View.GONE);
				}

				// State
				if (connectedPool.isDataAvailable() == false)
					waterStateTextView.setText(mActivity.getString(R.string.waitingForData));
				else if (! connectedPool.getProtocolDelayDate().isEmpty())
					waterStateTextView.setText(mActivity.getString(R.string.analysisPaused));
				else if (connectedPool.getWaterChemistryCorrectionProtocol() != null)
				{
					// The state message follows a priority order: waiting for data, then a paused
					// analysis (non-empty delay date), then an active correction protocol, then a
					// known water state, and finally everything fine. A protocol that carries an
					// actionMessage reads as optimisable; otherwise it reads as ongoing treatment.
					if (connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") != null)
						waterStateTextView.setText(mActivity.getString(R.string.canBeOptimised));
					else
						waterStateTextView.setText(mActivity.getString(R.string.ongoingTreatment));
				}
				else if (connectedPool.getWaterState() != null)
					waterStateTextView.setText(mActivity.getString(R.string.canBeOptimised));
				else
					waterStateTextView.setText(mActivity.getString(R.string.everythingIsFine));

				// Read button
				boolean displayReadButton = ((connectedPool.getGateway() == null) && (connectedPool.getPoolController() != null) && (connectedPool.getPoolController().inputsData.getSettedSensorsCount() > 0));

				// The button is shown only when there is no gateway and the controller has at
				// least one configured sensor. It is enabled only while the controller
				// communicates over Bluetooth, and ensureBleIsAvailable is called each time it is
				// shown.
				if (displayReadButton == true)
				{
					ensureBleIsAvailable();

					if ((connectedPool.getPoolController() != null) && (connectedPool.getPoolController().communicationData.isByBluetooth()))
					{
						readButton.setEnabled(true);
					}
					else
						readButton.setEnabled(false);

					readButton.setVisibility(View.VISIBLE);
				}
				else
					readButton.setVisibility(View.GONE);

				// The container is made visible only after every child has its current text, so
				// stale values are not shown.
				waterContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onClickLocation()
	{
		// Clears the superclass's device field before the map screen opens.
		device = null;

		startActivity(new Intent(mActivity, MapActivity.class));
		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedPoolEvent(ConnectedPoolEvent event)
	{
		super.onConnectedPoolEvent(event);

		// The superclass handles the event first. Only pool updates that arrive while the fragment
		// is resumed end the busy state and trigger a repaint.
		if ((isResumed != false) && (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE))
		{
			showBusy(false);
			updateUI();
		}
	}

	@Override
	protected void showBusy(boolean show)
	{
		if (show)
		{
			// A swipe has already started the spinner, so it is only switched on when it is not
			// running.
			if (! swipeLayout.isRefreshing())
				swipeLayout.setRefreshing(true);
		}
		else
		{
			swipeLayout.setRefreshing(false);
			// Also dismisses the progress shown by onClickReadButton, so both busy indicators end
			// together.
			App.getInstance().getInfoManager().hide();
		}
	}
	@Override
	public String getTitle() {
		// The dashboard shows no title text.
		return "";
	}
	/**
	 * Builds a drawable that takes its size from the view at each draw, so the gradients follow
	 * layout changes. It paints a vertical blue gradient over the whole area, then an optional
	 * image overlay, then a white overlay fading across the left half and a blue gradient over the
	 * right half.
	 */
	private Drawable tintedBackground(final View view, final Integer imageIdentifier) {
		return new Drawable() {
			Paint paint = new Paint();

			@Override
			public void draw(Canvas canvas) {
				// The same Paint is reused across draw calls, so the transfer mode is reset to get
				// a plain fill for the base gradient.
				paint.setXfermode(null);
				Rect dstRect = new Rect(0, 0, view.getWidth(), view.getHeight());
				paint.setShader(new LinearGradient(0, 0, 0, view.getHeight(), 0xFF2FB0FA, 0xFF178BF7, Shader.TileMode.MIRROR));
				paint.setAlpha(255);
				canvas.drawRect(dstRect, paint);

				// The image is decoded at about the view's size, cropped, scaled to fit exactly,
				// and drawn in OVERLAY mode at alpha 38 (about 15 percent). The cropped and scaled
				// copies are recycled after drawing.
				if (imageIdentifier != null && imageIdentifier != 0) {
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
					paint.setAlpha(38);

					dstRect = new Rect(0, 0, view.getWidth(), view.getHeight());
					Bitmap bitmap = Utilitaires.decodeSampledBitmapFromResource(App.getInstance().getResources(), imageIdentifier, view.getWidth(), view.getHeight());
					Bitmap croppedBitmap = Utilitaires.cropBitmap(bitmap, dstRect);
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, view.getWidth(), view.getHeight(), false);
					canvas.drawBitmap(scaledBitmap, dstRect, dstRect, paint);
					croppedBitmap.recycle();
					scaledBitmap.recycle();
				}

				// Draw the left side of the background.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
				// For a 1080-pixel-wide view, this covers x 0 to 540 in OVERLAY mode, fading from
				// opaque white to transparent. Alpha 127 halves the effect.
				dstRect = new Rect(0, 0, (int) (view.getWidth() / 2f), view.getHeight());
				paint.setShader(new LinearGradient(0, 0, view.getWidth() / 2f, 0, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.MIRROR));
				paint.setAlpha(127);
				canvas.drawRect(dstRect, paint);

				// Draw the right side of the background.
				paint.setXfermode(null);
				// This covers x 540 to 1080 in normal mode and goes from transparent to opaque
				// blue, so the right edge ends darkest.
				dstRect = new Rect((int) (view.getWidth() / 2f), 0, view.getWidth(), view.getHeight());
				paint.setShader(new LinearGradient(view.getWidth() / 2f, 0, view.getWidth(), 0, 0x001579F5, 0xFF1579F5, Shader.TileMode.MIRROR));
				paint.setAlpha(127);
				canvas.drawRect(dstRect, paint);
			}

			ColorFilter cf;

			@Override
			public void setColorFilter(ColorFilter colorFilter) {
				cf = colorFilter;
			}

			@Override
			public int getOpacity() {
				// TRANSLUCENT because the gradients include transparent colours.
				return PixelFormat.TRANSLUCENT;
			}

			@Override
			public void setAlpha(int alpha) {
			}
		};
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
		super.onBluetoothEvent(event);

		// Scan results for this pool's own products trigger a repaint, which can change whether
		// the read button is enabled.
		if ((isResumed != false) && (connectedPool != null) && (connectedPool.getProducts().contains(event.product)) && (event.type == BluetoothEvent.BLUETOOTH_SCAN))
		{
			updateUI();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event)
	{
		// Both a communication error and a device update end the busy state and repaint, so a
		// failed read still stops its progress indicator. Other event types and other pools'
		// products are ignored.
		if ((isResumed != false) && (connectedPool != null) && (event.product != null) && (connectedPool.getProducts().contains(event.product)))
		{
			switch (event.type)
			{
				case ProductEvent.ERROR_COM:
					showBusy(false);
					updateUI();
					break;
				case ProductEvent.DEVICE_UPDATED:
					showBusy(false);
					updateUI();
					break;
			}
		}
	}

	/**
	 * The dashboard reports position 0 within its activity.
	 */
	@Override
	public int getPositionInActivity() { return 0; }
}
