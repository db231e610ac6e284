/*
 * Lets the user switch one irrigation device, or one station of an agricultural (MTYPE_BLAG)
 * device, on or off, where off is either permanent or for 1 to 15 days. The shared field
 * mOffStateNew holds the choice, and the radio buttons, the picker and setOnOff all write it.
 * updateSendButton compares it with the device's current state to decide whether the send button
 * shows. onClickTransmit either fakes the change for demo devices or sends a command in one of
 * three JSON shapes, depending on device type and access mode. Product events arriving on the main
 * thread end the busy state with a success or failure sound.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class OnOffActivity extends WFBLActivity {

	private FloatingActionButton mSendButton;
	String[] mOffDays;
	int[] mOffDaysValues;
	/**
	 * Chosen state: 0 means on, the value of permanent means permanent off, and 1 to 15 means off
	 * for that many days, which matches the picker index except at index 0.
	 */
	int mOffStateNew;
	private int permanent;
	private CustomNumberPicker mPicker;
	private RadioGroup mOnOffRadioGroup;
	/**
	 * Zero-based station index, left at -1 for non-agricultural devices; commands send it plus
	 * one.
	 */
	int indiceStation = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onoff_ng_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = findViewById(R.id.enteteTextView);
		tv.setText(getString(R.string.on).toUpperCase() + " / " + getString(R.string.off).toUpperCase());

		// Agricultural systems (type 98) work on a single station given by the "indice" extra
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
			if ((getIntent() != null) && (getIntent().getExtras() != null)) {
				indiceStation = getIntent().getExtras().getInt("indice");
			} else {
				finish();
			}
		}

		// Must be set before populateOffDays runs, because that method copies it into
		// mOffDaysValues[0].
		permanent = 255;

		mSendButton = findViewById(R.id.sendButton);
		mOnOffRadioGroup = findViewById(R.id.onOffRadioGroup);
		RadioButton onRadioButton = findViewById(R.id.onRadioButton);
		onRadioButton.setText(getString(R.string.on).toUpperCase());
		RadioButton offRadioButton = findViewById(R.id.offRadioButton);
		offRadioButton.setText(getString(R.string.off).toUpperCase());

		onRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing On hides the picker and, when the device is online, transmits at once;
				// the send button stays hidden because mOffStateNew is not above 0.
				mOffStateNew = 0;

				mPicker.setVisibility(View.INVISIBLE);

				updateSendButton();

				if (device.communicationData.isOnline())
					onClickTransmit(null);
			}
		});

		offRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Coming from On, the choice defaults to permanent off and the picker shows index
				// 0; a day count chosen earlier, for example 3, is kept and shown at index 3.
				if (mOffStateNew == 0)
					mOffStateNew = permanent;

				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else
					mPicker.setValue(0);

				mPicker.setVisibility(View.VISIBLE);

				updateSendButton();
			}
		});

		// The radio listeners only read mPicker when clicked, so assigning it after they are
		// attached is enough.
		mPicker = findViewById(R.id.offDaysPicker);

		populateOffDays();

		// Sixteen labels give picker indexes 0 to 15.
		mPicker.setMaxValue(mOffDays.length - 1);
		mPicker.setMinValue(0);
		mPicker.setLongClickable(false);
		mPicker.setClickable(false);
		mPicker.setDisplayedValues(mOffDays);

		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				handleListClick(newVal);
			}
		});

		// setOnOff checks a radio button first, because updateSendButton reads the checked id.
		setOnOff();
		updateSendButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the device state if a push arrived while this screen was in the background.
		if (App.getInstance().pushHasBeenReceived) {
			handleDeviceUpdate(device);
		}
	}

	/**
	 * Copies the device's current off state into the radio group, the picker and mOffStateNew.
	 * Permanent off is shown at picker index 0, and a day count n is shown at index n.
	 */
	protected void setOnOff() {
		int checkedRadioButton = 0;
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
			if (device.agriculturalStatusData.getOffState(indiceStation) == 0) {
				mPicker.setVisibility(View.INVISIBLE);
				checkedRadioButton = R.id.onRadioButton;
			} else {
				mPicker.setVisibility(View.VISIBLE);

				mOffStateNew = device.agriculturalStatusData.getOffState(indiceStation);
				checkedRadioButton = R.id.offRadioButton;
				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else
					mPicker.setValue(0);
			}
		} else {
			if (device.irrigationStatusData.getOffState() == 0) {
				mPicker.setVisibility(View.INVISIBLE);
				checkedRadioButton = R.id.onRadioButton;

			} else {
				mPicker.setVisibility(View.VISIBLE);
				mOffStateNew = device.irrigationStatusData.getOffState();
				checkedRadioButton = R.id.offRadioButton;
				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else
					mPicker.setValue(0);

			}
		}
		mOnOffRadioGroup.check(checkedRadioButton);

	}

	/**
	 * Maps a picker index to a state: 0 becomes permanent (255), and any other index n means off
	 * for n days, so index 5 means 5 days.
	 */
	private void handleListClick(int position) {
		if (position == 0)
			mOffStateNew = permanent;
		else
			mOffStateNew = position;

		if (mOffStateNew != permanent) {
			mPicker.setValue(mOffStateNew);
		} else
			mPicker.setValue(0);

		updateSendButton();
	}

	/**
	 * Index 0 is permanent off, 1 is today, 2 is today and tomorrow, and 3 to 15 read as that many
	 * days. Locale.FRANCE fixes how the day number is formatted.
	 */
	private void populateOffDays() {
		mOffDays = new String[16];
		mOffDaysValues = new int[16];

		mOffDays[0] = getString(R.string.off).toUpperCase() + " " + getString(R.string.permanent);
		mOffDaysValues[0] = permanent;
		mOffDays[1] = getString(R.string.off).toUpperCase() + " - " + getString(R.string.today);
		mOffDaysValues[1] = 1;
		mOffDays[2] = getString(R.string.off).toUpperCase() + " - " + getString(R.string.todayAndTomorrow);
		mOffDaysValues[2] = 2;
		for (int i = 3; i <= 15; i++) {
			mOffDays[i] = (getString(R.string.off).toUpperCase() + " " + String.format(Locale.FRANCE, "%d %s", i,
					getString(R.string.jours)));
			mOffDaysValues[i] = i;
		}

	}

	/**
	 * The button shows only when a radio button is checked (the id is -1 otherwise), the choice is
	 * an off state (above 0), and it differs from the device's state. Asynchronously accessed
	 * non-agricultural devices skip the difference test. For example, a device off for 3 days with
	 * 3 chosen hides the button unless it is asynchronous. A visible button is enabled only while
	 * the device is online.
	 */
	protected void updateSendButton() {
		int checkedRadioButton = mOnOffRadioGroup.getCheckedRadioButtonId();

		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
			if ((checkedRadioButton >= 0)
					&& (mOffStateNew != device.agriculturalStatusData.getOffState(indiceStation)) && mOffStateNew > 0) {
				mSendButton.setVisibility(View.VISIBLE);
			} else {
				mSendButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if ((checkedRadioButton >= 0) && (mOffStateNew > 0) && (device.isAsynchronouslyAccessed() || (mOffStateNew != device.irrigationStatusData
					.getOffState()))) {
				mSendButton.setVisibility(View.VISIBLE);
			} else {
				mSendButton.setVisibility(View.INVISIBLE);
			}
		}
		if (mSendButton.getVisibility() == View.VISIBLE) {
			if (device.communicationData.isOnline())
				enableView(mSendButton, true);
			else
				enableView(mSendButton, false);
		}
	}

	/**
	 * Also called with a null view from the On radio button. Shows progress and disables the
	 * button before sending. Demo devices get the new state written locally after 2000 ms.
	 */
	@Override
	public void onClickTransmit(View v) {
		App.getInstance().getInfoManager().showProgress(this);

		enableView(mSendButton, false);

		if (mOnOffRadioGroup.getCheckedRadioButtonId() == R.id.onRadioButton) {
			if (device.isDemo()) {
				emulateCommunication(2000, new Runnable() {
					@Override
					public void run() {
						if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG)
							device.agriculturalStatusData.setOffState(indiceStation, 0);
						else
							device.irrigationStatusData.setOffState(0);
						SoundPlayer.getInstance().playSound(true);
						updateSendButton();
					}
				});
			} else
				manualOnRequest();
		} else {
			if (device.isDemo()) {
				emulateCommunication(2000, new Runnable() {
					@Override
					public void run() {
						if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG)
							device.agriculturalStatusData.setOffState(indiceStation, mOffStateNew);
						else
							device.irrigationStatusData.setOffState(mOffStateNew);
						SoundPlayer.getInstance().playSound(true);
						updateSendButton();
					}
				});
			} else
				manualOffRequest(mOffStateNew);
		}
	}

	@Override
	public void enableView(View sendButton, boolean b) {
		sendButton.setEnabled(b);
	}

	/**
	 * Agricultural devices get an ON command for their station, and synchronous devices get a
	 * plain ON command. Asynchronously accessed devices instead queue a watering status command
	 * whose two callbacks play the success or failure sound and end the busy state.
	 */
	protected void manualOnRequest() {
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
			JSONObject json = new JSONObject();
			try {
				json.put("command", "ON");
				// The device numbers its outputs from 1, while indiceStation counts from 0.
				json.put("outputIndex", indiceStation + 1);
			} catch (Exception e) {
			}
			device.sendManualCommand(json);
		} else {
			if (!device.isAsynchronouslyAccessed()) {
				JSONObject content2BeSent = new JSONObject();
				try {
					content2BeSent.put("command", "ON");
				} catch (Exception e) {
				}

				device.sendManualCommand(content2BeSent);
			} else {
				JSONObject statusCommand = new JSONObject();
				JSONObject content = new JSONObject();
				try {
					content.put("state", 1);
					statusCommand.put("watering", content);

				} catch (JSONException e) {
				}
				NetworkingModule.INSTANCE.setStatusCommandToSend(device, statusCommand, new Runnable() {
					@Override
					public void run() {
						SoundPlayer.getInstance().playSound(true);
						showBusy(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						SoundPlayer.getInstance().playSound(false);
						showBusy(false);
					}
				});
			}
		}
	}

	/**
	 * Same three paths as manualOnRequest, with the off duration sent as rainDelay.
	 */
	protected void manualOffRequest(int value) {
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
			JSONObject json = new JSONObject();
			try {
				json.put("command", "OFF");
				json.put("outputIndex", indiceStation + 1);
				json.put("rainDelay", value);
			} catch (Exception e) {
			}
			device.sendManualCommand(json);
		} else {
			if (!device.isAsynchronouslyAccessed()) {
				JSONObject content2BeSent = new JSONObject();
				try {
					content2BeSent.put("command", "OFF");
					content2BeSent.put("rainDelay", value);
				} catch (Exception e) {
				}

				device.sendManualCommand(content2BeSent);
			} else {
				JSONObject statusCommand = new JSONObject();
				JSONObject content = new JSONObject();
				try {
					content.put("state", 0);
					// In the status-command form, permanent off (255) is sent as rainDelay 0. The
					// two command forms pass 255 unchanged.
					if (value == 255)
						content.put("rainDelay", 0);
					else
						content.put("rainDelay", value);
					statusCommand.put("watering", content);

				} catch (JSONException e) {
				}
				NetworkingModule.INSTANCE.setStatusCommandToSend(device, statusCommand, new Runnable() {
					@Override
					public void run() {
						SoundPlayer.getInstance().playSound(true);
						showBusy(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						SoundPlayer.getInstance().playSound(false);
						showBusy(false);
					}
				});
			}
		}
	}

	@Override
	protected void updateUI() {
		setOnOff();
		updateSendButton();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent productEvent) {
		super.onProductEvent(productEvent);

		// Ignores events while the screen is paused, and events for any other device.
		if (!isResumed || (productEvent.product == null) || (!productEvent.product.equals(device)))
			return;

		switch (productEvent.type) {
			case ProductEvent.ERROR_COM:
				SoundPlayer.getInstance().playSound(false);
				showBusy(false);
				// mWarningTold limits the connection-lost message to one per screen.
				if (!mWarningTold) {
					App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
					mWarningTold = true;
				}

				if (App.getInstance().pushHasBeenReceived) {
					handleDeviceUpdate(device);
				}
				updateUI();
				break;

			case ProductEvent.DEVICE_UPDATED:
				SoundPlayer.getInstance().playSound(true);
				showBusy(false);
				break;

			default:
		}
	}

}
