package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolProgramActivity extends WFBLActivity {
	// Views
	private FloatingActionButton mSendButton;

	private int programIndex;

	private void onClickChangeColor() {

		// The cached program is changed and its differences checked before the send, so a pending
		// edit is detected below.
		DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 300;

		checkDifferences();

		enableView(mSendButton, false);

		// Stop handler for time out
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		// A colour change goes out at once only when the cache matches the device in both
		// configuration and programming. Otherwise pending edits are written first, and the colour
		// change is chained from the write-completion event.
		if(!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) && ! DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
		{
			changeColorRequest();
		}
		else
		{
			// Set before configRequest so the flag is already true when the completion event
			// reaches onProductEvent.
			colorChangeCommand = true;
			configRequest();
		}
	}
	
	private Boolean colorChangeCommand = false;
	
	public void onClickSendStartSeasonBoost() {
		String title = getString(R.string.boostOnStartSeason);
		String message = getString(R.string.boostOnStartSeasonAlert);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( PoolProgramActivity.this.mThisActivity);
		AlertDialog ad;

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("command", "boost");
					jsonObject.put("outputIndex", 0);
					jsonObject.put("boostDuration", 604800);


					showBusy(true);
					device.sendManualCommand(jsonObject);
				} catch (Exception e) {
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		ad = builder.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity , R.color.primary));
    }

	void temperatureSetPointsPopup(int which) {
		LayoutInflater li = getLayoutInflater();
		LinearLayout someLayout = new LinearLayout(mThisActivity);
		View view = li.inflate(R.layout.waterbudget_dialog, someLayout, false);

		final CustomNumberPicker wbPicker = (CustomNumberPicker) view.findViewById(R.id.wbPicker);
		wbPicker.setMaxValue(29);
		wbPicker.setMinValue(0);
		wbPicker.setLongClickable(false);
		wbPicker.setClickable(false);
		// Picker index 0 means no threshold; index i shows i + 9 degrees, so index 1 is 10 and
		// index 29 is 38. The list holds exactly 30 entries to match the 0..29 range.
		wbPicker.setDisplayedValues(new String[]{
				getString(R.string.unused),
				"10", "11","12","13","14","15","16","17","18","19",
				"20", "21","22","23","24","25","26","27","28","29",
				"30","31","32","33","34","35","36","37","38"
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (which == 0) {
			builder.setTitle(R.string.setpoint);
			// Reverse of the picker mapping: a stored 25 becomes index 16, and Integer.MAX_VALUE
			// (no threshold) selects index 0.
			wbPicker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive - 9 : 0);
		} else {
			builder.setTitle(R.string.standbySetpoint);
			wbPicker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive - 9 : 0);
		}
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
				if (which == 0) {
					// Index 0 stores Integer.MAX_VALUE as the no-threshold marker; any other index
					// i stores i + 9, e.g. index 5 becomes 14.
					program.temperatureThresholdActive = wbPicker.getValue() == 0 ? Integer.MAX_VALUE : wbPicker.getValue() + 9;
				} else {
					program.temperatureThresholdInactive = wbPicker.getValue() == 0 ? Integer.MAX_VALUE : wbPicker.getValue() + 9;
				}
				// Hysteresis is -1 while at least one threshold is set and Integer.MAX_VALUE once
				// both are cleared.
				program.temperatureHysteresis = (program.temperatureThresholdActive != Integer.MAX_VALUE || program.temperatureThresholdInactive != Integer.MAX_VALUE) ? -1 : Integer.MAX_VALUE;
				// Runs after the thresholds change so the derived values follow the new ones
				// before the screen is redrawn.
				DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();
				PoolProgramActivity.this.updateUI();
			}
		});
		AlertDialog ad = builder.show();
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	private void onClickFrostFree() {

	}

	@Override
	protected void handleDeviceUpdate(Product thatDevice) {

		// Only updates for this screen's device are handled, and only while resumed; the popup
		// shows whenever a last device state exists.
		if (isResumed && device != null) {
			if (device.equals(thatDevice)) {
				if(DataManager.getInstance().getLastDevice(thatDevice)!=null)
				{
					App.getInstance().showModuleUpdatePopup(mThisActivity);
				}
				else
				{
					App.getInstance().hideModuleUpdatePopup();
				}

				updateUI();
			}
		}
	}

	protected void configRequest() {
		showBusy(true);
		device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
	}

	private void changeColorRequest() {
		JSONObject object = new JSONObject();
		try {
			object.put("command", "colorChange");
			object.put("outputIndex", programIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showBusy(true);
		device.sendManualCommand(object);
	}


	@Override
	public void onClickTransmit(View view) {
		// Disabled and the timeout callback removed before the write, so a second tap or a stale
		// timeout cannot act during the request.
		enableView(mSendButton, false);

		// Stop handler for time out
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		configRequest();
	}

	protected void updateSendButton() {

		// The button is shown only when a last device state exists and the device is online.
		boolean b = device != null && DataManager.getInstance().getLastDevice(device) != null && device.communicationData.isOnline();

		mSendButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

		if(b)
		{
			if(device!=null && device.communicationData.isOnline()){
				enableView(mSendButton, true);
			}
			else{
				enableView(mSendButton, false);
			}
		}

		// Limited access hides the button whatever the online state; it is checked last so it
		// overrides the visibility set above.
		if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())){
			mSendButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void checkDifferences() {
		super.checkDifferences();

		Product product = device;

		Product lastDevice = DataManager.getInstance().getLastDevice(device);
		if(lastDevice!=null)
		{
			product = lastDevice;
		}

		// Compares against the last known device state when there is one, otherwise against the
		// device itself.
		boolean modified = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(product);
		boolean progModified = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(product);

		// Saved locally once if either part differs; module and programs are then pushed
		// separately, each only when it changed.
		if(progModified || modified)
		{
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		}

		if(modified)
		{
			Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
		}

		if(progModified)
		{
			Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent e) {
		if (!isResumed) {
			return;
		}
		// Events for other products are ignored, and so is everything that arrives while the
		// screen is paused.
		if (e.product != null && e.product.equals(this.device)) {
			switch (e.type) {
				case 4:
					colorChangeCommand = false;
					App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
					SoundPlayer.getInstance().playSound(true);
					updateUI();
					break;
				case 1:
					showBusy(false);
					updateUI();
					break;
				case 6:
					DataManager.getInstance().saveProduct(device);
					Networking.IJCReportModuleDatasSent(device);
					Networking.IJCReportProgramsDatasSent(device);

					// With a chained colour change, busy stays on and the flag stays true until
					// the colour-change event (type 4) clears it.
					if(colorChangeCommand)
						changeColorRequest();
					else {
						updateUI();
						showBusy(false);
					}


					break;
				default:
					break;
			}
		}
	}

	static class pHSetPointSection extends Section
	{
		PoolProgramActivity activity;
		String title;
		int index;

		public pHSetPointSection(PoolProgramActivity activity, String title, int index) {
			// Header, footer and item layouts used by every row of this section.
			super(R.layout.custom_header,R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {

			// Two rows only in auto mode when the cached program's metadata holds a pHSetpoint;
			// optDouble returns Integer.MAX_VALUE when the key is absent, which counts as unset.
			if(activity.device != null) {
				PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
				if(program.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {

					if(program.metadata != null ) {
						Double setpoint = program.getMetadata().optDouble("pHSetpoint", Integer.MAX_VALUE);
						if(setpoint != Integer.MAX_VALUE){
							return 2;
						}
					}
				}
			}

			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder header = (HeaderViewHolder) holder;

			header.tvTitle.setText(title);
			header.tvTitle.setAllCaps(true);

			// An empty title collapses the header instead of leaving a blank line.
			if(title.isEmpty())
				header.tvTitle.setVisibility(View.GONE);
			else
				header.tvTitle.setVisibility(View.VISIBLE);
		
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footer = (FooterViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram programRef = activity.device.poolProgramming.mPrograms[activity.programIndex];
			
			footer.tvTitle.setText("");
			footer.tvTitle.setVisibility(View.GONE);

		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new PHSetPointViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			PHSetPointViewHolder itemHolder = (PHSetPointViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram programRef = activity.device.poolProgramming.mPrograms[activity.programIndex];
			boolean modeChanged = (programRef.mode != program.mode);

			switch (position) {

				case 0:
					// Row 0 shows the setpoint from the device's own programming, not from the
					// edited cache copy used in getContentItemsTotal.
					Double setpoint = programRef.getMetadata().optDouble("pHSetpoint", Integer.MAX_VALUE);
					if (setpoint != Integer.MAX_VALUE) {
						itemHolder.tvStatus.setText(String.valueOf(setpoint));
					}
					else
						itemHolder.tvStatus.setText("");
					
					itemHolder.tvTitle.setText(activity.getString(R.string.pHSetpoint));
					itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

					itemHolder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only row 0 is clickable; row 1 clears its listener because holders
							// are recycled between positions.
							activity.onClickSetPHSetPoint(itemHolder.ivAlert);
						}
					});

					itemHolder.ivAlert.setVisibility(View.VISIBLE);
					break;

				case 1:
					Integer remaining = ((PoolProgramActivity) activity).connectedPool.getPHCanRemainingPercentage();
					if (remaining != null) {
						// Formats the percentage with a literal percent sign, e.g. 42 gives "42%".
						itemHolder.tvStatus.setText(String.format(Locale.FRANCE, "%d%%", remaining));
					} else {
						itemHolder.tvStatus.setText("");
					}

					itemHolder.tvTitle.setText(activity.getString(R.string.estimatedPHCanVolumeLeft));
					itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
					itemHolder.container.setOnClickListener(null);
					itemHolder.ivAlert.setVisibility(View.INVISIBLE);
					break;

			}

			// Applied after the switch so it overrides both rows: once the cached mode differs
			// from the device mode, the rows are greyed out and no longer clickable.
			if(modeChanged)
			{
				itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
				itemHolder.container.setOnClickListener(null);
				itemHolder.ivAlert.setVisibility(View.GONE);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		class PHSetPointViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct, ivAlert;
			private final TextView tvTitle, tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public PHSetPointViewHolder(View view) {
				super(view);

				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
				container = (LinearLayout) view.findViewById(R.id.container);

				Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				// mutate() keeps the grey filter on this copy, so other users of the same drawable
				// resource stay untinted.
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(drawable);

				ivProduct.setVisibility(View.GONE);
				tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
				onOffSwitch.setVisibility(View.GONE);
			}
		}
	}
}
