/*
 * Shows a maintenance screen for one connected product as a list of card sections, and starts
 * maintenance operations on that product. configureSections builds an ordered map from section
 * kind to row kinds, based on what the product supports. The adapter turns each map entry into a
 * Section whose rows are bound from the live product state, and updateUI repeats both steps so
 * every refresh recomputes the rows. Row clicks either open other activities or send commands
 * through the product: factory reset, frequency write, dissociation and identification. Their
 * results come back as ProductEvent messages on the main thread, and moduleStatus records which
 * command was sent so the DEVICE_UPDATED handler picks the right follow-up.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from WFBLActivity, above all the device field that almost every method
 * reads. onCreate finishes the activity when device is null, and the methods below then
 * dereference it without further checks.
 */
public class ControllerMaintenanceActivity extends WFBLActivity {

	/**
	 * Ordered map from section kind to the row kinds it shows. Insertion order in
	 * configureSections is the on-screen section order, and each list's size is that section's row
	 * count. The whole map is replaced on every configureSections call.
	 */
	LinkedHashMap<SectionType, ArrayList<RowType>> sections;
	private RecyclerView recyclerView;
	private ControllerMaintenanceRecyclerViewAdapter recyclerViewAdapter;
	/**
	 * pH calibration values supplied by the caller. Integer.MAX_VALUE marks a value that was not
	 * supplied. calibration1pt is shown when set; otherwise the two-point pair is shown only if
	 * both parts are set.
	 */
	public int calibration1pt;
	public int calibration2ptsA;
	public int calibration2ptsB;
	/**
	 * Serial number forwarded as an extra to the remote access, sensor reading and relay ping
	 * screens.
	 */
	private String deviceSerialNumber;
	private CurvesView curvesView;
	/**
	 * Records which command was last sent, so the DEVICE_UPDATED handler knows whether to show
	 * update popups, report a frequency change or do nothing. The handler sets it back to NONE
	 * after each update.
	 */
	private Status moduleStatus = Status.NONE;

	//region LIFE CYCLE
	///////////////////////////////
	/// LIFE CYCLE
	///////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_maintenance_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		// On recreation the saved bundle takes precedence over the intent, so values first read
		// from the intent survive through onSaveInstanceState. Missing calibration ints default to
		// Integer.MAX_VALUE, the not-supplied marker.
		if (savedInstanceState != null) {
			deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
			calibration1pt = savedInstanceState.getInt("calibration1pt", Integer.MAX_VALUE);
			calibration2ptsA = savedInstanceState.getInt("calibration2ptsA", Integer.MAX_VALUE);
			calibration2ptsB = savedInstanceState.getInt("calibration2ptsB", Integer.MAX_VALUE);
		} else if (getIntent() != null) {
			deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
			calibration1pt = getIntent().getIntExtra("calibration1pt", Integer.MAX_VALUE);
			calibration2ptsA = getIntent().getIntExtra("calibration2ptsA", Integer.MAX_VALUE);
			calibration2ptsB = getIntent().getIntExtra("calibration2ptsB", Integer.MAX_VALUE);
		}
		// Must run before any step that touches the product, because configureSections and every
		// row binding dereference device.
		if (device == null) {
			finish();
			return;
		}
		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(this.getString(R.string.maintenance));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Builds the section map now. The adapter only receives Section objects when updateUI runs
		// from onResume.
		configureSections();

		recyclerView = findViewById(R.id.recyclerView);
		// The adapter's sections call back into this activity's click handlers, hence the cast of
		// the inherited activity reference.
		recyclerViewAdapter = new ControllerMaintenanceRecyclerViewAdapter((ControllerMaintenanceActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
	}

	/**
	 * Builds the section map from the product's capabilities, in display order: info, outputs,
	 * device, frequency, settings, factoryReset. Each section gets a fresh list, so rebuilding
	 * never mutates lists held from an earlier call. Example: a non-relay product that is not a
	 * pool sensor, has no battery, 2 outputs, 3 inputs, an empty parent serial and is not a LoRa
	 * child gives info [name], outputs [output, output], device [noRelay, sensorsReading,
	 * testOutputs], settings [softwareUpdate], factoryReset [factoryReset].
	 */
	void configureSections() {
		sections = new LinkedHashMap<>();

		ArrayList<RowType> rows = new ArrayList<>();
		rows.add(RowType.name); //always
		// The battery row needs both a battery product and a reported voltage; a null voltage
		// leaves the row out.
		if (device.isBattery() && (device.generalData.getBatteryVoltage() != null)) {
			rows.add(RowType.battery);
		}
		if (device.isPoolSensorProduct()) {
			rows.add(RowType.calibration);
		}
		this.sections.put(SectionType.info, rows);

		// One row per output. The row's position later indexes the pool program or lighting
		// channel for that output, so the count here must match those arrays.
		if (device.manufacturerData.getNbOut() > 0) {
			rows = new ArrayList<>();
			for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
				rows.add(RowType.output);
			}
			this.sections.put(SectionType.outputs, rows);
		}

		// For a relay, the device section lists one row per associated device, and the row
		// position indexes associatedDevices.
		if (device.isRelayProduct()) {
			rows = new ArrayList<>();
			for (int i = 0; i < device.relayInventory.associatedDevices.size(); i++) {
				rows.add(RowType.associatedDevice);
			}
			this.sections.put(SectionType.device, rows);
		} else {
			rows = new ArrayList<>();
			if (device.isPoolSensorProduct()) {
				rows.add(RowType.calibrate);
			}
			// A non-empty parent serial adds remoteAccess; otherwise noRelay takes its place, so
			// exactly one of the two rows is present.
			if (!(device.generalData.getParentSN().isEmpty())) {
				rows.add(RowType.remoteAccess);
			} else {
				rows.add(RowType.noRelay);
			}
			if (device.manufacturerData.getNbIn() > 0) {
				rows.add(RowType.sensorsReading);
			}
			if (device.manufacturerData.getNbOut() > 0) {
				rows.add(RowType.testOutputs);
			}
			if (device.isLoRaChild()) {
				rows.add(RowType.testRelay);
			}
			this.sections.put(SectionType.device, rows);
		}

		// Inserted after the device section, so it appears between device and settings.
		if (device.isA2EVoltageRegulatorController()) {
			rows = new ArrayList<>();
			rows.add(RowType.frequency); //always
			this.sections.put(SectionType.frequency, rows);
		}

		// Every product gets a settings section with one row: network settings for relays,
		// software update for everything else.
		if (device.isRelayProduct()) {
			rows = new ArrayList<>();
			rows.add(RowType.networkSettings); //always
			this.sections.put(SectionType.settings, rows);
		} else {
			rows = new ArrayList<>();
			rows.add(RowType.softwareUpdate); //always
			this.sections.put(SectionType.settings, rows);
		}

		rows = new ArrayList<>();
		rows.add(RowType.factoryReset); //always
		this.sections.put(SectionType.factoryReset, rows);
	}

	/**
	 * Overwrites the input configuration of the in-memory product on each resume. The product-type
	 * branches are tested in order and only the first match applies. Each branch assumes mInputs
	 * has at least as many entries as the indexes it writes. The function strings turn a raw
	 * reading into the display unit and back: "x/100.0" maps a raw 2534 to 25.34, and "x*100.0"
	 * maps it back.
	 */
	private void setInputsDefaultValues() {
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) {
			device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
			device.inputsData.mInputs[0].setInterval(15);
			device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
			device.inputsData.mInputs[0].setFunction("x/100.0");
			device.inputsData.mInputs[0].setReverseFunction("x*100.0");
			device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
			device.inputsData.mInputs[1].setInterval(15);
			device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
			device.inputsData.mInputs[1].setFunction("x/100.0");
			device.inputsData.mInputs[1].setReverseFunction("x*100.0");
			device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
			device.inputsData.mInputs[2].setInterval(15);
			device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
			device.inputsData.mInputs[2].setFunction("x");
			device.inputsData.mInputs[2].setReverseFunction("x");
			// The fourth input gets a one-unit interval and identity functions but no unit type.
			device.inputsData.mInputs[3].setType(Input.SensorType.flowswitch_NO);
			device.inputsData.mInputs[3].setInterval(1);
			device.inputsData.mInputs[3].setFunction("x");
			device.inputsData.mInputs[3].setReverseFunction("x");
		} else if (device.isPoolSensorProduct()) {
			device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
			device.inputsData.mInputs[0].setInterval(15);
			device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
			device.inputsData.mInputs[0].setFunction("x/100.0");
			device.inputsData.mInputs[0].setReverseFunction("x*100.0");
			device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
			device.inputsData.mInputs[1].setInterval(15);
			device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
			device.inputsData.mInputs[1].setFunction("x/100.0");
			device.inputsData.mInputs[1].setReverseFunction("x*100.0");
			device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
			device.inputsData.mInputs[2].setInterval(15);
			device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
			device.inputsData.mInputs[2].setFunction("x");
			device.inputsData.mInputs[2].setReverseFunction("x");
		} else if (device.isPressureAnalyzer()) {
			device.inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
			device.inputsData.mInputs[0].setInterval(1);
			device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
			device.inputsData.mInputs[0].setFunction("(1.5*x-500.0)/1000.0");
			device.inputsData.mInputs[0].setReverseFunction("(x*1000.0+500.0)/1.5");
		} else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU
				|| device.manufacturerData.getType() == CtesWFBL.MTYPE_BLPC
		) {
			device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
			device.inputsData.mInputs[0].setInterval(15);
			device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
			device.inputsData.mInputs[0].setFunction("x/100.0");
			device.inputsData.mInputs[0].setReverseFunction("x*100.0");
			device.inputsData.mInputs[1].setType(Input.SensorType.shutter_NO);
			device.inputsData.mInputs[1].setInterval(1);
			device.inputsData.mInputs[1].setFunction("x");
			device.inputsData.mInputs[1].setReverseFunction("x");
		} else if (device.isLRPoolExtender()) {
			device.inputsData.mInputs[0].setType(Input.SensorType.switch_NO);
			device.inputsData.mInputs[0].setInterval(0);
			device.inputsData.mInputs[0].setFunction("x");
			device.inputsData.mInputs[0].setReverseFunction("x");
			device.inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.electricalSwitch;
			device.inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
			device.inputsData.mInputs[1].setInterval(0);
			device.inputsData.mInputs[1].setFunction("x");
			device.inputsData.mInputs[1].setReverseFunction("x");
		} else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US) {
			device.inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
			device.inputsData.mInputs[1].setInterval(0);
			device.inputsData.mInputs[1].setFunction("x");
			device.inputsData.mInputs[1].setReverseFunction("x");
			device.inputsData.mInputs[1].metadata.equipmentType = InputMetaData.EquipmentType.motionSensor;
		}
	}

	/**
	 * Writes the calibration values even when they are Integer.MAX_VALUE, so the not-supplied
	 * state survives recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("deviceSerialNumber", deviceSerialNumber);
		outState.putInt("calibration1pt", calibration1pt);
		outState.putInt("calibration2ptsA", calibration2ptsA);
		outState.putInt("calibration2ptsB", calibration2ptsB);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Defaults are applied before updateUI so that the rebuilt rows already reflect them; the
		// Bluetooth availability check runs last.
		setInputsDefaultValues();
		updateUI();
		ensureBleIsAvailable();
	}
	//endregion

	//region CLICKS
	///////////////////////////////
	/// CLICKS
	///////////////////////////////

	private void onClickCheckForUpdate(View view) {
		// In DFU mode the choice between the two popups is made locally, without contacting the
		// product. Otherwise an identification is started; its outcome arrives as ProductEvent
		// messages while moduleStatus is NONE, and the DEVICE_UPDATED handler then shows the same
		// popups.
		if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
			if (isUpdateAvailable(device)) {
				showControllerUpdateRequiredPopup(this.device);
			} else {
				showControllerAlreadyUpToDatePopup(this.device);
			}
		} else {
			showBusy(true);
			this.device.identificationInstall();
		}
	}

	/**
	 * Asks for confirmation first. The positive button sets moduleStatus before sending the reset,
	 * so the following DEVICE_UPDATED is treated as a reset and shows no update popup.
	 */
	private void onClickFactoryReset(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.factoryReset));
		builder.setMessage(getString(R.string.areYouSure));
		builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moduleStatus = Status.DEVICE_DID_RESET;
				showBusy(true);
				device.factoryReset();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Button colours can only be set after show(), because getButton returns the dialog's
		// buttons once the dialog has been created.
		AlertDialog alert = builder.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	/**
	 * Rebuilds the section map first, then lets the adapter recreate its sections from it. The
	 * null check covers calls made before onCreate has created the adapter.
	 */
	@Override
	protected void updateUI() {
		super.updateUI();
		configureSections();
		if (recyclerViewAdapter != null) {
			recyclerViewAdapter.update();
		}
	}

	/**
	 * Offers every Frequency constant in declaration order. The tapped index is zero-based, so the
	 * value sent is which + 1; for example the second entry sends frequency 2. outputIndex is the
	 * position of the tapped frequency row.
	 */
	private void frequencyPopup(int outputIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.frequency));

		A2EVoltageRegulatorData.Output.Frequency[] modes = A2EVoltageRegulatorData.Output.Frequency.values();
		String[] items = new String[modes.length];
		for (int i = 0; i < modes.length && i < items.length; i++) {
			items[i] = modes[i].getStringRepresentation();
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showBusy(true);
				JSONObject object = new JSONObject();
				JSONObject frequencyObject = new JSONObject();
				try {
					frequencyObject.put("frequency", which + 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					object.put("frequency", which + 1);
					object.put("outputIndex", outputIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set before the write so that the DEVICE_UPDATED arriving afterwards triggers the
				// frequency report.
				moduleStatus = Status.DEVICE_FREQUENCY_DID_CHANGE;
				device.maintenanceWrite(object);
				updateUI();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = builder.show();
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	/**
	 * Shared by the networkSettings and calibrate rows. It branches on the product kind, not on
	 * the row: relays open Wi-Fi setup or network settings, and other products go to sensor
	 * calibration.
	 */
	private void onActionClick(View view) {
		if (device.isRelayProduct()) {
			final Intent intent;
			if (device.isWifiConfigurable()) {
				intent = new Intent(mThisActivity, WifiSetupActivity.class);
			} else {
				intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
			}
			intent.putExtra("fromInstallation", false);
			startActivity(intent);
		} else {
			startSensorCalibrationActivity(device);
		}
	}

	private void startSensorCalibrationActivity(Product moduleData) {
		// Only pool sensor products start anything; for any other product this method does
		// nothing. Every screen it opens receives inputIndex 1 and fromInstallation false.
		if (moduleData.isPoolSensorProduct()) {
			if (moduleData.manufacturerData.getType() == 148 || moduleData.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN) {
				final Intent installIntent = new Intent(mThisActivity, SensorCalibrationActivity.class);
				installIntent.putExtra("inputIndex", 1);
				installIntent.putExtra("fromInstallation", false);
				startActivity(installIntent);
			} else if (moduleData.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU) {
				final Intent installIntent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
				installIntent.putExtra("inputIndex", 1);
				installIntent.putExtra("fromInstallation", false);
				startActivity(installIntent);
			} else {
				final Intent installIntent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
				installIntent.putExtra("inputIndex", 1);
				installIntent.putExtra("fromInstallation", false);
				startActivity(installIntent);
			}
		}
	}

	/**
	 * Opens the signal strength test for this product and passes the serial so the target screen
	 * can find it.
	 */
	private void onClickRemoteAccess(View v) {
		final Intent intent = new Intent(this, LoraSignalStrengthTestActivity.class);
		intent.putExtra("fromInstallation", false);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void onClickInstantValues(View v) {
		final Intent intent = new Intent(this, ControllerInputsValueReadingActivity.class);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void onClickPingRelay(View v) {
		final Intent intent = new Intent(this, PingRelayMaintenanceActivity.class);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void onClickConfSetup(View v) {
		Intent intent = new Intent(mThisActivity, ConfMaintenanceActivity.class);
		startActivity(intent);
		mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void onClickTestOutput(View v) {
		Intent intent = new Intent(mThisActivity, OutputTestMaintenanceActivity.class);
		startActivity(intent);
		mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * index is the row position inside a relay's device section, resolved through
	 * associatedDevices to a stored product. If DataManager has no such product, no dialog is
	 * shown.
	 */
	private void onClickRelayInventory(int index) {
		final Product relayInnerDevice = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(index));
		if (relayInnerDevice != null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
			builder.setTitle(relayInnerDevice.getDefaultName());
			// The last-communication line appears only when the timestamp converts to non-zero
			// milliseconds; otherwise the dialog message is empty.
			String lastCommunicationString = (WFBLUtils.getDateMillis(relayInnerDevice.communicationData.getLastRadioCommunication()) != 0) ? getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(relayInnerDevice.communicationData.getLastRadioCommunication()))) : "";
			builder.setMessage(lastCommunicationString);
			builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds a request with mbAssociation false, carrying the one serial to
					// dissociate. showBusy stays on until a ProductEvent clears it.
					showBusy(true);
					final CommandeAssociation typeRequestData;
					typeRequestData = new CommandeAssociation();
					typeRequestData.mbAssociation = false;
					typeRequestData.mTblAssocieDissocie.add(relayInnerDevice.manufacturerData.getSN());
					device.maintenanceDissociation(typeRequestData);
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog alert = builder.show();
			alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
		}
	}
	//endregion

	//region INNER CLASSES
	///////////////////////////////
	/// INNER CLASSES
	///////////////////////////////

	class ControllerMaintenanceSection extends Section {

		/**
		 * Section kind this section renders. Its rows are read from the activity's sections map on
		 * every call, so they follow the latest configureSections result.
		 */
		SectionType type;
		ControllerMaintenanceActivity activity;

		public ControllerMaintenanceSection(ControllerMaintenanceActivity activity, SectionType type) {
			super(R.layout.custom_header, R.layout.account_custom_listitem);
			this.activity = activity;
			this.type = type;
		}

		/**
		 * Returns 0 when the map has no list for this kind.
		 */
		@Override
		public int getContentItemsTotal() {
			ArrayList<RowType> rows = sections.get(type);
			if (rows != null) {
				return rows.size();
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		/**
		 * Sets titles only for the info section and a relay's device section; other kinds leave
		 * the title text unchanged. Every title is shown in capitals.
		 */
		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder headerViewHolder = ((HeaderViewHolder) holder);

			switch (type) {
				case info:
					headerViewHolder.tvTitle.setText(getString(R.string.information));
					break;
				case device:
					if (device.isRelayProduct()) {
						headerViewHolder.tvTitle.setText(getString(R.string.pairedDevicesList));
					}
					break;
				case outputs:
					break;
				case settings:
					break;
				case factoryReset:
					break;
				case frequency:
					break;
			}
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		/**
		 * View type codes: 1 information, 2 output, 3 option, 4 frequency. Any other code,
		 * including 0, falls back to an option holder. These codes must stay in step with
		 * getItemViewTypeForPosition and getItemResourceId.
		 */
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			switch (viewType) {
				case 2:
					return new OutputViewHolder(view);
				case 3:
					return new OptionViewHolder(view);
				case 4:
					return new FrequencyViewHolder(view);
				case 1:
					return new ControllerInformationViewHolder(view);
				default:
					return new OptionViewHolder(view);
			}
		}

		/**
		 * Maps each row kind to a holder code. A position past the end of the list, or a missing
		 * list, yields 0.
		 */
		@Override
		public int getItemViewTypeForPosition(int position) {
			ArrayList<RowType> rows = sections.get(type);
			if (rows != null && position < rows.size()) {
				switch (rows.get(position)) {
					case name:
					case battery:
					case calibration:
						return 1;
					case output:
						return 2;
					case associatedDevice:
					case networkSettings:
					case calibrate:
					case remoteAccess:
					case sensorsReading:
					case testOutputs:
					case testRelay:
					case noRelay:
					case softwareUpdate:
					case factoryReset:
						return 3;
					case frequency:
						return 4;
				}
			}
			return 0;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

			// Looks up the row kind by position. The local name shadows the section field, which
			// is why the map is read through this.type.
			RowType type = sections.get(this.type).get(position);
			switch (type) {
				case name:
					ControllerInformationViewHolder informationViewHolder = (ControllerInformationViewHolder) holder;
					informationViewHolder.tvTitle.setText(activity.getString(R.string.defaultName));
					informationViewHolder.tvInfo.setText(device.getDefaultName());
					// Clears any listener left on this holder, because RecyclerView reuses holders
					// across rows.
					informationViewHolder.itemView.setOnClickListener(null);
					informationViewHolder.tvInfo.setVisibility(View.VISIBLE);
					break;
				case battery:
					informationViewHolder = (ControllerInformationViewHolder) holder;
					// When the battery condition holds, the level is shown times 20; for example
					// level 4 shows "80%". Otherwise the row shows the pH calibration text.
					if (device != null && device.isBattery() && (device.generalData.getBatteryVoltage() != null)) {
						informationViewHolder.tvTitle.setText(activity.getString(R.string.battery));
						informationViewHolder.tvInfo.setText(String.format("%d%%", device.getBatteryLevel() * 20));
					} else {
						informationViewHolder.tvTitle.setText("Calibration - pH");
						if (calibration1pt != Integer.MAX_VALUE) {
							if (calibration1pt == 0) {
								informationViewHolder.tvInfo.setText(calibration1pt + " (" + activity.getString(R.string.aucune) + ")");
							} else {
								informationViewHolder.tvInfo.setText(calibration1pt + " (pH 7.01)");
							}
						} else if (calibration2ptsA != Integer.MAX_VALUE && calibration2ptsB != Integer.MAX_VALUE) {
							// The two-point slope is stored scaled by 10000. For example 12345 and
							// B = 3 show "1.2345x + 3".
							informationViewHolder.tvInfo.setText((float) calibration2ptsA / 10000 + "x + " + calibration2ptsB + " (pH 7.01 - pH 10.01)");
						}
					}
					informationViewHolder.itemView.setOnClickListener(null);
					informationViewHolder.tvInfo.setVisibility(View.VISIBLE);
					break;
				case calibration:
					informationViewHolder = (ControllerInformationViewHolder) holder;
					informationViewHolder.tvTitle.setText("Calibration - pH");
					if (calibration1pt != Integer.MAX_VALUE) {
						if (calibration1pt == 0) {
							informationViewHolder.tvInfo.setText(calibration1pt + " (" + activity.getString(R.string.aucune) + ")");
						} else {
							informationViewHolder.tvInfo.setText(calibration1pt + " (pH 7.01)");
						}
					} else if (calibration2ptsA != Integer.MAX_VALUE && calibration2ptsB != Integer.MAX_VALUE) {
						informationViewHolder.tvInfo.setText((float) calibration2ptsA / 10000 + "x + " + calibration2ptsB + " (pH 7.01 - pH 10.01)");
					}
					informationViewHolder.itemView.setOnClickListener(null);
					informationViewHolder.tvInfo.setVisibility(View.VISIBLE);
					break;
				case output:
					OutputViewHolder outputViewHolder = (OutputViewHolder) holder;
					// Titles are one-based: position 0 shows "Output 1".
					String title = activity.getString(R.string.output) + " " + (position + 1);
					outputViewHolder.tvTitle.setText(title);

					String status = "";
					if (device.isPoolProgrammingProduct()) {
						// The row position indexes mPrograms. Status text is only computed while
						// the product is not communicating; otherwise it stays empty.
						PoolProgramming.PoolProgram poolProgram = device.poolProgramming.mPrograms[position];
						if (!CommunicationData.isCommunicating(device)) {
							switch (poolProgram.state) {
								case inactive:
									status = activity.getString(R.string.turnedOff);
									break;
								case active:
									status = activity.getString(R.string.turnedOn);
									break;
								case boost:
									status = activity.getString(R.string.boost).toUpperCase() + " - " + activity.getString(R.string.turnedOn) + " ";
									// remainingDuration is split by 60 into two zero-padded
									// fields; for example 125 shows "02:05".
									status = status + String.format("%02d:%02d", (poolProgram.remainingDuration / 60), (poolProgram.remainingDuration % 60));
									break;
								case manual:
									if (poolProgram.remainingDuration > 0) {
										status = activity.getString(R.string.turnedOn) + " - " + activity.getString(R.string.timeRemaining).toLowerCase() + " ";
										status = status + String.format("%02d:%02d", (poolProgram.remainingDuration / 60), (poolProgram.remainingDuration % 60));
									}
									break;
							}
							// A pool pump under forced filtering overrides whatever state text was
							// set above.
							if ((poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) && (device.poolProgramming.isForceFiltering())) {
								status = activity.getString(R.string.slaveOperation);
							}
						}
					} else if (device.isWateringProduct()) {
						IrrigationStatusData irrigationStatusData = device.irrigationStatusData;
						final StringBuilder sb = new StringBuilder();
						// A positive offState means watering is off. 0xFF shows only the off
						// label, without a count; 1 takes the singular day word and other counts
						// the plural, for example 3 gives the off label, " 3 " and the plural
						// word.
						if (irrigationStatusData.getOffState() > 0) {
							sb.append(App.getInstance().getResources().getString(R.string.off));
							if (irrigationStatusData.getOffState() != 0xFF) {
								sb.append(String.format(Locale.FRANCE, " %d ", irrigationStatusData.getOffState()));
								if (irrigationStatusData.getOffState() == 1) {
									sb.append(App.getInstance().getResources().getString(R.string.jour));
								} else {
									sb.append(App.getInstance().getResources().getString(R.string.jours));
								}
							}
						} else {
							// getEncoursStation is one-based while position is zero-based, so
							// station 2 matches row position 1. Rows of other stations get no text
							// here and fall through to the default message.
							if (position == irrigationStatusData.getEncoursStation() - 1) {
								if (device.isBluetoothAndV5() || device.isBluetoothAndV6() || device.isWifiAndHttpV2()) {
									// The program name is only added for these protocol versions;
									// prog1a26 is a one-based program index, and 0 means no
									// program.
									int prog1a26 = irrigationStatusData.getEncoursPgm();
									if (prog1a26 > 0) {
										String programName = device.irrigationData.mPrograms[prog1a26 - 1].getName();
										if (programName == null || programName.equals("")) {
											programName = App.getInstance().getResources().getString(R.string.programme);
											// Unnamed programs get a letter: the index plus 64
											// cast to char, so 1 becomes 'A' and 3 becomes 'C'.
											prog1a26 += 64;
											programName += " " + (char) prog1a26;
										}
										// Strips the generic program prefix, so the format string
										// receives only the letter or the custom part of the name.
										if (programName.startsWith(App.getInstance().getResources().getString(R.string.programme) + " ")) {
											programName = programName.replaceFirst(App.getInstance().getResources().getString(R.string.programme) + " ", "");
										}
										sb.append(String.format(App.getInstance().getResources().getString(R.string.programIsWatering), programName) + " ");
									}
								}
								// The remaining duration is shown in the same two-field form; for
								// example 90 gives " 01:30".
								sb.append(String.format(Locale.FRANCE, " %02d:%02d", irrigationStatusData.getDureeRestante() / 60, irrigationStatusData.getDureeRestante() % 60));
								// The manual label is inserted at the front after the rest of the
								// text is built.
								if (irrigationStatusData.getOrgManuel()) {
									sb.insert(0, App.getInstance().getResources().getString(R.string.manuel) + " ");
								}
							}
						}
						// Covers every case that produced no text: rows that are not the current
						// station, and an off state without a count while no program is running.
						if (sb.toString().isEmpty()) {
							sb.append(App.getInstance().getResources().getString(R.string.noWateringInProgress));
						}
						status = sb.toString();
					} else if (device.isLightingProduct()) {
						// The lighting channel is reported on whenever its time left is non-zero.
						int remained = device.lightingStatusData.getTimeLeft(position);
						if (remained != 0) {
							status = activity.getString(R.string.turnedOn);
						} else {
							status = activity.getString(R.string.turnedOff);
						}
					} else if (device.isA2EVoltageRegulatorController()) {
					}
					outputViewHolder.tvStatus.setText(status);
					break;
				case associatedDevice:
					OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
					Product product = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position));
					// If the associated product is not stored, the raw associatedDevices entry is
					// shown as text.
					optionViewHolder.tvTitle.setText(product != null ? product.getDefaultName() : String.valueOf(device.relayInventory.associatedDevices.get(position)));
					optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.onClickRelayInventory(position);
						}
					});
					break;
				case networkSettings:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
					// The same pattern follows for several rows: the row is clickable and dark
					// only while a Bluetooth device is known. Otherwise its listener is removed
					// and the title turns grey, so a reused holder does not keep a stale click.
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onActionClick(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case calibrate:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.calibrate));
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onActionClick(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case remoteAccess:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
					// Remote access additionally requires a non-empty parent serial.
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null && !device.generalData.getParentSN().isEmpty()) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickRemoteAccess(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case sensorsReading:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.sensorsReading));
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickInstantValues(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case testOutputs:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.testOutputTitle));
					// Test outputs is always clickable, whatever the connection state.
					optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.onClickTestOutput(v);
						}
					});
					break;
				case testRelay:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.pingTitle));
					// Relay ping is always clickable, like test outputs.
					optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.onClickPingRelay(v);
						}
					});
					break;
				case noRelay:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.noRelay));
					// Uses the same condition and target screen as the remoteAccess row.
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null && !device.generalData.getParentSN().isEmpty()) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickRemoteAccess(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case softwareUpdate:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.softwareUpdate));
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickCheckForUpdate(v);
							}
						});
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case factoryReset:
					optionViewHolder = (OptionViewHolder) holder;
					optionViewHolder.ivProduct.setVisibility(View.GONE);
					optionViewHolder.tvTitle.setText(activity.getString(R.string.factoryReset));
					if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
						optionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickFactoryReset(v);
							}
						});
						// When enabled, factory reset is drawn in red, matching the dialog's red
						// confirm button.
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
					} else {
						optionViewHolder.itemView.setOnClickListener(null);
						optionViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					optionViewHolder.tvTitle.setGravity(Gravity.CENTER);
					break;
				case frequency:
					FrequencyViewHolder frequencyViewHolder = (FrequencyViewHolder) holder;

					// Decodes the first output's data regardless of position. The frequency
					// section is built with exactly one row, so position is 0.
					A2EVoltageRegulatorData.Output output = A2EVoltageRegulatorData.Output.Companion.decode(device.outputs.get(0).getIpxDataJSON());

					frequencyViewHolder.tvStatus.setText(output.getFrequency().getStringRepresentation());
					frequencyViewHolder.tvStatus.setVisibility(View.VISIBLE);
					frequencyViewHolder.tvTitle.setText(activity.getString(R.string.frequency));
					frequencyViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
					frequencyViewHolder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.frequencyPopup(position);
						}
					});
					// The alert slot holds the grey arrow set up in FrequencyViewHolder, marking
					// the row as tappable.
					frequencyViewHolder.ivAlert.setVisibility(View.VISIBLE);
					break;
			}
		}

		/**
		 * Inflates a layout per holder code: 2 and 4 share the programming item, 3 uses the home
		 * item, and 1 and any other code use the generic item.
		 */
		@Override
		public int getItemResourceId(int viewType) {
			switch (viewType) {
				case 2:
					return R.layout.pool_programming_listitem;
				case 3:
					return R.layout.home_listitem;
				case 4:
					return R.layout.pool_programming_listitem;
				default:
					return R.layout.custom_listitem;
			}
		}

		/**
		 * The header title is forced visible, with 8 dp of top padding converted to pixels for the
		 * current screen.
		 */
		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setPadding(0, (int) Utilitaires.convertDpToPixel(8, mThisActivity), 0, 0);
			}
		}

		class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public ControllerInformationViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvInfo = (TextView) view.findViewById(R.id.infoTextView);
				// container holds the root view, not a child looked up by id.
				container = view.getRootView();

				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}

		class OptionViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public OptionViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}

		class OutputViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final LinearLayout container;

			public OutputViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				container = (LinearLayout) view.findViewById(R.id.container);

				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}

		class FrequencyViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public FrequencyViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
				container = (LinearLayout) view.findViewById(R.id.container);

				// mutate() gives this drawable its own state, so the grey colour filter does not
				// affect other users of the same drawable resource.
				final Drawable arrowDrawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				arrowDrawable.mutate();
				arrowDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(arrowDrawable);

				ivProduct.setVisibility(View.GONE);
				// The status text is hidden at construction; the frequency binding makes it
				// visible once it has a value.
				tvStatus.setVisibility(View.GONE);
				tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
				onOffSwitch.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds one ControllerMaintenanceSection per entry of the sections map and rebuilds all of
	 * them on each update.
	 */
	private class ControllerMaintenanceRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		public ControllerMaintenanceRecyclerViewAdapter(ControllerMaintenanceActivity activity) {
		}

		/**
		 * Drops every section and re-adds one per map key, in map order, using the enum name as
		 * the tag. A full notifyDataSetChanged then redraws the list, because row counts may
		 * change between updates.
		 */
		public void update() {
			removeAllSections();
			for (SectionType type : sections.keySet()) {
				ControllerMaintenanceSection section = new ControllerMaintenanceSection((ControllerMaintenanceActivity) mThisActivity, type);
				addSection(type.toString(), section);
			}
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}
	//endregion

	//region EVENT BUS
	///////////////////////////////
	/// EVENT BUS
	///////////////////////////////

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {
		// Ignores events while the activity is not resumed and events about any other product.
		if (!isResumed || event.product == null || !event.product.equals(device)) {
			return;
		}

		switch (event.type) {
			case ProductEvent.DEVICE_IDENTIFIED:
				onProductIdentification(device);
				break;
			case ProductEvent.ERROR_COM:
				// On a communication error: play the failure sound, end the BLE connection, clear
				// the busy state, and ask for Bluetooth if BLE is not started.
				SoundPlayer.getInstance().playSound(false);
				BleManager.getInstance().endConnection();
				showBusy(false);
				if (!App.getInstance().isBluetoothLEStarted()) {
					askBTActivation();
				}
				break;
			case ProductEvent.DEVICE_UPDATED:
				// After a read completes: end the connection, mark the product as read, and
				// refresh rows before the follow-up chosen by moduleStatus.
				BleManager.getInstance().endConnection();
				hasBeenRead = true;
				showBusy(false);
				updateUI();
				switch (this.moduleStatus) {
					case NONE:
						if (isUpdateAvailable(device)) {
							showControllerUpdateRequiredPopup(device);
						} else {
							showControllerAlreadyUpToDatePopup(device);
						}
						// The report's two callbacks are empty, so its outcome does not affect
						// this screen.
						NetworkingModule.INSTANCE.IJCReportIpxDataSent(this.device,
								() -> {
								},
								() -> {
								}
						);
						break;
					case DEVICE_FREQUENCY_DID_CHANGE:
						NetworkingModule.INSTANCE.IJCReportIpxDataSent(this.device,
								() -> {
								},
								() -> {
								}
						);
						break;
					case DEVICE_DID_RESET:
						break;
				}
				// Reset before saving, so the next update starts from NONE whatever command
				// preceded it. The product is then stored locally and pushed through the
				// networking module.
				this.moduleStatus = Status.NONE;
				DataManager.getInstance().saveProduct(device);
				NetworkingModule.INSTANCE.updateIJCModule(device, (Runnable) null, null);
				break;
			case ProductEvent.DEVICE_WRITTEN:
				showBusy(false);
				updateUI();
				break;
			case ProductEvent.KEY_CHANGED: // the key read (readSecurityCode) found a key the app doesn't hold
			case ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED:
				// Keys outside 0 to 9999999 are treated as 0. A key of 0 is stored directly and
				// the requester, if any, is notified; any other value, for example 1234567, goes
				// to askForKey.
				int key = event.body.getInt("key");
				if (key < 0 || key > 9999999) {
					key = 0;
				}
				if (key == 0) {
					device.generalData.setBluetoothKey(key);
					if (device.isRelayProduct()) {
						if (device.getRequester() != null) {
							device.getRequester().bluetoothKeyHasBeenHandled();
						}
					} else {
						if (device.getRequester() != null) {
							device.getRequester().bluetoothKeyHasBeenHandled();
						}
					}
				} else {
					askForKey(key, device);
				}
				break;
			case ProductEvent.DEVICE_RESET:
				// Shows a confirmation popup; its action refreshes the rows and closes this
				// screen.
				App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
					@Override
					public void run() {
						updateUI();
						finish();
					}
				});
				break;
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event) {
		// The base handler runs first, before the resume and product filter below.
		super.onBluetoothEvent(event);
		if (!isResumed || event.product == null || !event.product.equals(device)) {
			return;
		}
		switch (event.type) {
			case BluetoothEvent.BLUETOOTH_SCAN:
				// A scan can change which Bluetooth device is known, and that availability enables
				// or greys out most option rows.
				updateUI();
				break;
		}
	}
	//endregion

	//region ENUMS
	///////////////////////////////
	/// ENUMS
	///////////////////////////////

	enum RowType {
		/**
		 * Row kinds. Display order comes from configureSections, not from this declaration order;
		 * holder codes come from getItemViewTypeForPosition.
		 */
		name, battery, calibration, output, associatedDevice, networkSettings, calibrate, remoteAccess, sensorsReading, testOutputs, testRelay, noRelay, softwareUpdate, factoryReset, frequency
	}

	/**
	 * Section kinds. Their names also serve as the section tags in the adapter, and on-screen
	 * order follows map insertion.
	 */
	enum SectionType {
		info, outputs, device, settings, factoryReset, frequency
	}
	//endregion

	enum Status {
		/**
		 * NONE is the idle state and the default. The other two values are set just before sending
		 * a frequency write or a factory reset.
		 */
		NONE, DEVICE_FREQUENCY_DID_CHANGE, DEVICE_DID_RESET
	}

}
