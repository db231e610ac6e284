/*
 * Runs a step-by-step wizard for a pool module: it connects to the device, walks the user through
 * pH probe calibration (two buffer points, or skipped), and during installation runs a pairing
 * test before restarting the setup wizard. The single piece of navigation state is currentStep.
 * Toolbar button clicks, answer-row clicks and ProductEvent callbacks each replace it and then
 * call updateUI, which fades in the new title, image and answer rows and sets up the button.
 * Calibration is an event-driven loop. Erasing or pre-feeding starts the probe, sensor values are
 * polled every 500 ms until 20 readings agree, then calibrate is sent and pre-feed is stopped. The
 * counters, window, offset and step index it uses are fields shared across these callbacks.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
public class StepByStepPoolBoxSetupActivity extends WFBLActivity implements InstallationGuideURL {
	//==================================================================================== CONSTANTS
	private static final int PH_MARGIN = 150;
	//===================================================================================== ATTRIBUTS
	private TextView titleTextView;
	private ImageView imageView;
	private Button button;
	private RecyclerView recyclerView;
	private StepByStepPoolBoxSetupRecyclerViewAdapter recyclerViewAdapter;
	private CurvesView curvesView;
	private PoolBoxSetupStep currentStep;
	/**
	 * Outcome of the pairing test: an empty string means not started yet, "success" means paired,
	 * and "timeout" means failed or lost, which turns the button into Retry.
	 */
	private String testResult = "";
	private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
	private ArrayList<Input.SensorType> availableFlowswitchTypes = new ArrayList<>();
	/**
	 * True when the wizard runs as part of installation; it selects the entry step, adds the
	 * pairing test after calibration and changes what back navigation does.
	 */
	private Boolean fromInstallation = false;
	public  Product device;
	private Input	input;
	/**
	 * Clone of the shared device cache; input defaults are written here and only reach the shared
	 * cache when the pairing test has succeeded.
	 */
	private Product localDeviceCacheCopy;
	private String deviceSerialNumber;
	private int inputIndex;
	/**
	 * Index into multiPointCalibrationSteps of the buffer solution being calibrated; it only moves
	 * forward after a point calibrates successfully.
	 */
	private int multiPointCalibrationStep = 0;
	/**
	 * 2 when the two-point calibration was chosen and 0 when calibration was skipped; any value
	 * other than 2 takes the single-value path, which sends value 700 and checks the 550 to 850
	 * range.
	 */
	private int calibrationType = 0;
	/**
	 * Number of sensor reads since the current measuring run began; after 120 reads without a
	 * stable window, measuring stops.
	 */
	private int numberOfReadings;
	/**
	 * Sliding window holding the last 20 raw readings; stability is judged on its spread.
	 */
	private ArrayList<Integer> consecutiveValues;
	/**
	 * Offset reported by the device after a calibrate write; it stays null until the first
	 * DEVICE_WRITTEN and is checked against -100 to 100.
	 */
	private Integer calibrationOffset;
	/**
	 * Created in onResume and set to null in onPause, so delayed sensor reads are only posted
	 * while the activity is in the foreground.
	 */
	private Handler readHandler;

	public String installationGuideURL;
	public String polyConnectSupportURL;

	private ArrayList<MultiPointCalibrationStep> multiPointCalibrationSteps;
	private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

	//============================================================================= STEP BY STEP CLASSES

	//--------------------------------------------------------------------------------------------------
	static class PoolBoxSetupStep {
		//---------------------------------------------------------------------------------constantes
		public enum Type {
			/**
			 * Each constant is one screen of the wizard; transitions between them are coded in the
			 * button listener, handleAnwerClick and onProductEvent, not by constant order.
			 */
			isEquipmentConnected,
			powerOffAndConnectTheEquipment,
			stopFiltering,
			extractPhProbe,
			openThePhSolutionSachet,
			dipTheProbeInThePhSolutionSachet,
			putThePhProbeBackIntoItsHolder,
			keepDeviceCloseToThePoolBox,
			congratulationsCalibrationSucceeded,
			isCloseToModule,
			isTestLora,
			congratulationsTestSucceeded,
		  calibrationChoice,
			putYourFilteringSystemBackIntoOperationEnd,
		}
		//-----------------------------------------------------------------------------------données
		public String	title;
		/**
		 * Drawable resource id; 0 tells updateUI to hide the image view instead of decoding a
		 * bitmap.
		 */
		public int 		image;
		public Type 	type;
		//--------------------------------------------------------------------------------------------------
		PoolBoxSetupStep(Type pType, String pTitle, int pImage) {
			title = pTitle;
			image = pImage;
			type = pType;
		}
	}

	//--------------------------------------------------------------------------------------------------
	static class MultiPointCalibrationStep {
		//-----------------------------------------------------------------------------------données
		public int index;
		/**
		 * Raw target sent as "value" with the calibrate command, and the centre of the PH_MARGIN
		 * acceptance window.
		 */
		public int value;
		/**
		 * Text put into the step titles; comparing it to "7.01" picks the pH 7 or pH 10 sachet
		 * images.
		 */
		public String representation;

		//--------------------------------------------------------------------------------------------------
		MultiPointCalibrationStep(int pIndex, int pValue, String pRepresentation) {
			index = pIndex;
			value = pValue;
			representation = pRepresentation;
		}
	}

	//======================================================================== LIFECYCLE ACTIVITY
	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// The device is resolved from the serial number, read either from the saved state or from
		// the launching intent; without a known device the activity finishes at once.
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.activity_step_by_step_pool_box_setup);
		titleTextView = findViewById(R.id.titleTextView);
		imageView = findViewById(R.id.imageView);
		button = findViewById(R.id.button);
		recyclerView = findViewById(R.id.recyclerView);

		// Saved state wins over the intent, so a recreated activity keeps the calibrationType it
		// had; the intent path leaves calibrationType at 0.
		if (pSavedInstanceState != null) {
			deviceSerialNumber = pSavedInstanceState.getString("deviceSerialNumber");
			if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
				device = DataManager.getInstance().getDevice(deviceSerialNumber);
			} else {
				device = null;
			}
			if (device == null) {
				finish();
				return;
			}
			
			int tempInputIndex = pSavedInstanceState.getInt("inputIndex", -1);
			// The index must address an existing input, since input is used by every reading in
			// the calibration loop.
			if (tempInputIndex < 0 || tempInputIndex >= device.inputsData.mInputs.length) {
				finish();
			} else {
				inputIndex = tempInputIndex;
				input = this.device.inputsData.mInputs[inputIndex];
			}

			fromInstallation = pSavedInstanceState.getBoolean("fromInstallation");

			//-- traitement features

			featureSteps = pSavedInstanceState.getParcelableArrayList("featureSteps");
			calibrationType = pSavedInstanceState.getInt("calibrationType");
		} else if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			deviceSerialNumber = this.getIntent().getStringExtra("deviceSerialNumber");
			if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
				device = DataManager.getInstance().getDevice(deviceSerialNumber);
			} else {
				device = null;
			}
			if (device == null) {
				finish();
				return;
			}
			
			int tempInputIndex = this.getIntent().getIntExtra("inputIndex", -1);
			if (tempInputIndex < 0 || tempInputIndex >= device.inputsData.mInputs.length) {
				finish();
			} else {
				inputIndex = tempInputIndex;
				input = this.device.inputsData.mInputs[inputIndex];
			}

			fromInstallation = this.getIntent().getBooleanExtra("fromInstallation", false);

			//-- traitement features

			featureSteps = this.getIntent().getParcelableArrayListExtra("featureSteps");
		}
		// Rebuilt on every creation rather than saved.
		availableFlowswitchTypes = new ArrayList<>();
		availableFlowswitchTypes.add(Input.SensorType.flowswitch_NO);
		availableFlowswitchTypes.add(Input.SensorType.flowswitch_NC);

		// Calibration points in the order they are done: raw 700 shown as 7.01, then raw 1000
		// shown as 10.01; only the first point has index 0, which decides between erasing and
		// pre-feeding in onClickCalibrate.
		multiPointCalibrationSteps = new ArrayList<>();
		multiPointCalibrationSteps.add(new MultiPointCalibrationStep(0, 700, "7.01"));
		multiPointCalibrationSteps.add(new MultiPointCalibrationStep(1, 1000, "10.01"));

		// Must run before setInputDefault, which edits this clone.
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

		setInputDefault();

		// Fetches the guide URL asynchronously; when it completes, the UI is refreshed only on the
		// step whose Documentation button depends on that URL being non-empty.
		NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, this.device.getPlatformType(), new Runnable() {
			@Override
			public void run() {
				if (currentStep.type == PoolBoxSetupStep.Type.powerOffAndConnectTheEquipment) {
					updateUI();
				}
			}
		}, null);

		// During installation the wizard first asks whether all probes are plugged in; otherwise
		// it goes straight to connecting.
		if (fromInstallation) {
			currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheProbesToYourOAssistIn), R.drawable.lrpb_did_you_plug_all_sensors);
		} else {
			currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.keepDeviceCloseToThePoolBox, getString(R.string.keepYourDeviceCloseToTheOAssistIn), R.drawable.device_close_to_lrpb);
		}

		// The adapter holds a single answers section whose row count follows currentStep, so it
		// must exist before the first updateUI.
		recyclerViewAdapter = new StepByStepPoolBoxSetupRecyclerViewAdapter((StepByStepPoolBoxSetupActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

		button.setOnClickListener(new View.OnClickListener() {
			//----------------------------------------------------------------------------------------------
			@Override
			public void onClick(View v) {
				// Each case replaces currentStep and calls updateUI; the question steps have no
				// case because their button is hidden and their answers arrive through
				// handleAnwerClick.
				switch (currentStep.type) {
					case stopFiltering:
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.extractPhProbe, getString(R.string.extractThePhProbeFromItsHolder), R.drawable.extract_ph_probe);
						updateUI();
						break;
					case extractPhProbe:
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.calibrationChoice, getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0);
						updateUI();
						break;
					// The current multi-point step supplies both the solution text and the image,
					// so the same screens are reused for the 7.01 and 10.01 points.
					case openThePhSolutionSachet:
						currentStep = new PoolBoxSetupStep(
								PoolBoxSetupStep.Type.dipTheProbeInThePhSolutionSachet,
								getString(R.string.dipTheProbeInThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
								multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.put_probe_into_ph7_sachet : R.drawable.put_probe_into_ph10_sachet);
						updateUI();
						break;
					case dipTheProbeInThePhSolutionSachet:
						// Starts the measure-and-calibrate loop; the step itself only changes
						// later, from onProductEvent.
						onClickCalibrate(button);
						break;
					case putThePhProbeBackIntoItsHolder:
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
						updateUI();
						break;
					case powerOffAndConnectTheEquipment:
						// Opens the guide in an external viewer and stays on this step; nothing
						// happens when the URL has not been fetched.
						if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
							Uri webpage = Uri.parse(installationGuideURL);
							Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
							startActivity(intent);
						}
						break;
					case keepDeviceCloseToThePoolBox:
						onClickConnect(button);
						break;
					case congratulationsCalibrationSucceeded:
						// After calibration, installation goes on to the pairing test, while
						// standalone calibration simply closes.
						if (fromInstallation) {
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpb);
							updateUI();
						} else {
							finish();
						}
						break;
					case isCloseToModule:
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrpb_lora_test);
						updateUI();
						break;
					case isTestLora:
						// "success" moves to the congratulations step, and "timeout" re-runs
						// pairing with the busy indicator shown; while testResult is empty the
						// button is hidden, so nothing happens.
						if (testResult.equals("success")) {
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.congratulations);
							updateUI();
						} else if (testResult.equals("timeout")) {
							showBusy(true);
							pairingAndLoraTest();
						}
						break;
					case putYourFilteringSystemBackIntoOperationEnd:
						if (fromInstallation) {
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpb);
						} else {
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations);
						}
						updateUI();
						break;
					case congratulationsTestSucceeded: {
						// Applies default configuration to the clone and copies its fields into
						// the shared cache, so the new input settings take effect only after a
						// successful test.
						localDeviceCacheCopy.setDefaultConfiguration();
						localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

						//-- redémarrage wizard

						BaseActivity context = mThisActivity;
						Intent intent = new Intent(context, StartSetupActivity.class);
						// Clears the task so that the restarted setup wizard becomes the only
						// activity and back cannot return here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
						intent.putExtra("fromInstallation", fromInstallation);
						intent.putExtra("featureSteps", featureSteps);
						startActivity(intent);
						finish();
					}
					break;
				}
			}
		});

		//-----------------------------------------------------------------------------------entete et back button

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		//-----------------------------------------------------------------------------------------curveView Blue
		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		//-----------------------------------------------------------------------------------------entete
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			//----------------------------------------------------------------------------------------------
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Sets the header to the calibration title; updateUI replaces it with the setup title
		// during installation.
		initGUID();

		// Starts the read counter and the reading window empty before any calibration is
		// triggered.
		numberOfReadings = 0;
		consecutiveValues = new ArrayList<>();
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle pSavedInstanceState) {
		// Saves the keys that onCreate restores; currentStep is not saved, so on recreation
		// onCreate rebuilds it from fromInstallation.
		super.onSaveInstanceState(pSavedInstanceState);
		pSavedInstanceState.putBoolean("fromInstallation", fromInstallation);
		pSavedInstanceState.putInt("inputIndex", inputIndex);
		pSavedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
		pSavedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
		pSavedInstanceState.putInt("calibrationType", calibrationType);
	}
	
	//--------------------------------------------------------------------------------------------------
	@Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.calibration));
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// A fresh handler per resume, paired with its disposal in onPause.
		readHandler = new Handler();
		showBusy(false);
		// Refreshing here also restarts pairing if the activity resumes on the test step with no
		// result yet, because of the check at the end of updateUI.
		updateUI();
		ensureBleIsAvailable();
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		// Removes every pending readSensorValue runnable so none fires against a paused activity;
		// events are also ignored while not resumed.
		readHandler.removeCallbacksAndMessages(null);
		readHandler = null;
		super.onPause();
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void updateUI() {
		super.updateUI();

		//-----------------------------------------------------------------------------------------entete

		if (fromInstallation) {
			mEnteteTextView.setText(getString(R.string.setup));
		}

		//-----------------------------------------------------------------------------------------title

		animatedChange(mThisActivity, titleTextView, new Runnable() {
			//----------------------------------------------------------------------------------------------
			@Override
			public void run() {
				// On the test step the title reflects testResult rather than the step's own title.
				if (currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("success")) {
					titleTextView.setText(getString(R.string.testSucceeded));
				} else if (currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("timeout")) {
					titleTextView.setText(getString(R.string.testFailed));
				} else {
					titleTextView.setText(currentStep.title);
				}
			}
		});

    //-----------------------------------------------------------------------------------------image

		animatedChange(mThisActivity, imageView, new Runnable() {
			//----------------------------------------------------------------------------------------------
			@Override
			public void run() {
				if (currentStep.image != 0) {
					// Decodes a bitmap sampled down to the view's current size to limit memory
					// use; a view not yet laid out reports 0 by 0.
					imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(
							getResources(),
							currentStep.image,
							imageView.getWidth(),
							imageView.getHeight()));
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setImageBitmap(null);
					imageView.setVisibility(View.GONE);
				}
			}
		});

		//-----------------------------------------------------------------------------------------recyclerView
		animatedChange(mThisActivity, recyclerView, new Runnable() {
			//----------------------------------------------------------------------------------------------
			@Override
			public void run() {
				// Rebinds the answer rows; AnswersSection returns 2 rows on question steps and 0
				// otherwise.
				recyclerViewAdapter.update();
			}
		});

		//-----------------------------------------------------------------------------------------button
		switch (currentStep.type) {
			// Question steps are answered through the list rows, so the main button is hidden and
			// disabled.
			case isEquipmentConnected:
      case calibrationChoice: {
				enableView(button, false);
				button.setVisibility(View.GONE);
			}
			break;
			case powerOffAndConnectTheEquipment: {
				button.setText(getString(R.string.documentation));
				// The Documentation button only appears once a non-empty guide URL is known; the
				// fetch callback in onCreate refreshes this step when it arrives.
				if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
					enableView(button, true);
					button.setVisibility(View.VISIBLE);
				} else {
					enableView(button, false);
					button.setVisibility(View.GONE);
				}
			}
			break;
			case keepDeviceCloseToThePoolBox: {
				button.setVisibility(View.VISIBLE);
				// Connecting needs a Bluetooth device; BLUETOOTH_SCAN events recompute this same
				// condition while the step is shown.
				enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
				button.setText(R.string.connect);
			}
			break;
			case isTestLora: {
				if (testResult.equals("success")) {
					enableView(button, true);
					button.setText(R.string.next);
					button.setVisibility(View.VISIBLE);
				} else if (testResult.equals("timeout")) {
					enableView(button, true);
					button.setText(R.string.retry);
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
			}
			break;
			// Only the text and visibility are set here; the enabled state carries over from the
			// previous step.
			case dipTheProbeInThePhSolutionSachet: {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.calibrate);
			}
			break;
			default:
				button.setVisibility(View.VISIBLE);
				enableView(button, true);
				button.setText(getString(R.string.next));
				break;
		}

		// Entering the test step with no result starts pairing exactly once; the later updateUI
		// calls come with testResult already set, so pairing is not repeated.
		if (currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("")) {
			showBusy(true);
			pairingAndLoraTest();
		}
	}

	//=========================================================================================== ACTION
	//--------------------------------------------------------------------------------------------------
	public void onClickConnect(View v) {
		showBusy(true);
		// The device answers with a DEVICE_UPDATED event, and on this step onProductEvent then
		// advances to stopFiltering.
		device.setupRead();
	}

	//--------------------------------------------------------------------------------------------------
	public void onClickCalibrate(View v) {
		// Every calibration run starts with an empty window and a zero read count.
		App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
		numberOfReadings = 0;
		consecutiveValues.clear();

		// The first point (index 0), or a skipped calibration, erases the stored calibration
		// first, and DEVICE_RESET then starts pre-feed; the later point (index 1) must keep the
		// first point, so it goes straight to pre-feed.
		if (calibrationType == 2 && multiPointCalibrationSteps.get(multiPointCalibrationStep).index != 0) {
			device.sensorPreFeed(inputIndex, true);
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("inputIndex", inputIndex);
				if (calibrationType == 2) {
					// Two-point runs tell the device how many steps there are and which one this
					// is; here that is 2 steps, with step 0 or step 1.
					params.put("numberOfSteps", multiPointCalibrationSteps.size());
					params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
				}
			} catch (JSONException e) {
				// A JSON failure is only printed, and the command is still sent with whatever
				// params were filled.
				e.printStackTrace();
			}
			device.eraseSensorCalibration(params);
		}
	}

	//--------------------------------------------------------------------------------------------------
	private void pairingAndLoraTest() {
		//-------------------------------------------------------------------------paramètre association

		CommandeAssociation pParametresAssociation = new CommandeAssociation();

		pParametresAssociation.mbAssociation = true;
		// Associates the device with the gateway's serial number; the outcome comes back as
		// DEVICE_UPDATED with a "paired" flag, or as ERROR_COM, which is treated as a timeout.
		pParametresAssociation.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
		device.association(pParametresAssociation);
	}

	//--------------------------------------------------------------------------------------------------
	public void handleAnwerClick(final int index) {
		switch (currentStep.type) {
			case isEquipmentConnected: {
				switch (index) {
					case 0: {
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.keepDeviceCloseToThePoolBox, getString(R.string.keepYourDeviceCloseToTheOAssistIn), R.drawable.device_close_to_lrpb);
						updateUI();
					}
					break;
					case 1: {
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), R.drawable.lrpb_did_you_plug_all_sensors);
						updateUI();
					}
					break;
				}
			}
			break;
			case calibrationChoice: {
				switch (index) {
					case 0: {
						// Selecting two-point calibration starts at the current multi-point step,
						// which is 0 on a fresh run.
						calibrationType = 2;
						currentStep = new PoolBoxSetupStep(
								PoolBoxSetupStep.Type.openThePhSolutionSachet,
								getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
								multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
						updateUI();
					}
					break;
					case 1: {
						// Ignoring calibration skips the measurement entirely and goes straight to
						// putting the probe back.
						calibrationType = 0;
						currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
						updateUI();
					}
					break;
				}
			}
			break;
		}
	}

	//-----------------------------------------------------------------------------------------CLASSES
	static class AnswersSection extends Section {
		//----------------------------------------------------------------------------------------données
		StepByStepPoolBoxSetupActivity activity;
		int index;

		//--------------------------------------------------------------------------------------------------
		public AnswersSection(StepByStepPoolBoxSetupActivity pActivity, int pIndex) {
			// Every row uses the same single-button layout.
			super(R.layout.step_by_step_button_listitem);
			activity = pActivity;
			index = pIndex;
		}

		//--------------------------------------------------------------------------------------------------
		@Override
		public int getContentItemsTotal() {
			// Only the two question steps show rows, two each; every other step leaves the list
			// empty.
			switch (activity.currentStep.type) {
				case isEquipmentConnected:
        case calibrationChoice:
					return 2;
			}
			return 0;
		}

		//--------------------------------------------------------------------------------------------------
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int pViewType) {
			return new AnswersViewHolder(view);
		}

		//--------------------------------------------------------------------------------------------------
		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder pHolder, final int position) {
			// Labels depend on both the current step and the row position; rows with other
			// positions keep the label they had.
			AnswersViewHolder lHolder = (AnswersViewHolder) pHolder;

			switch (activity.currentStep.type) {
				case isEquipmentConnected:
					switch (position) {
						case 0:
							lHolder.tvTitle.setText(R.string.yes);
							break;
						case 1:
							lHolder.tvTitle.setText(R.string.no);
							break;
					}
					break;
				case calibrationChoice:
					switch (position) {
						case 0:
							// The two-point option lists both buffer values in one label.
							lHolder.tvTitle.setText(String.format("%s %s - %s %s", activity.getString(R.string.pH), "7.01", activity.getString(R.string.pH), "10.01"));
							break;
						case 1:
							lHolder.tvTitle.setText(activity.getString(R.string.ignore));
							break;
					}
					break;
			}

			lHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				//----------------------------------------------------------------------------------------------
				@Override
				public void onClick(View v) {
					// The bound position is passed as the answer index, matching the cases in
					// handleAnwerClick.
					activity.handleAnwerClick(position);
				}
			});
		}

		//--------------------------------------------------------------------------------------------------
		@Override
		public int getItemViewTypeForPosition(int position) {
			// A single view type is used for all rows.
			return 0;
		}

		//=====================================================================================CLASSES
		class AnswersViewHolder extends RecyclerView.ViewHolder {
			private Button tvTitle;

			//------------------------------------------------------------------------------------------
			public AnswersViewHolder(View itemView) {
				super(itemView);
				// Row labels are the buttons themselves, so clicking the text is the answer.
				tvTitle = (Button) itemView.findViewById(R.id.button);
			}
			//------------------------------------------------------------------------------------------
		}
	}

	//--------------------------------------------------------------------------------------------------
	private class StepByStepPoolBoxSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		//-----------------------------------------------------------------------------------données
		StepByStepPoolBoxSetupActivity activity;

		//--------------------------------------------------------------------------------------------------
		public StepByStepPoolBoxSetupRecyclerViewAdapter(StepByStepPoolBoxSetupActivity pActivity) {
			super();

			activity = pActivity;
			// A single answers section is registered; its rows appear and disappear through
			// getContentItemsTotal.
			addSection(String.valueOf(1), new AnswersSection(pActivity, 0));
		}

		//==================================================================================FONCTIONS
		//--------------------------------------------------------------------------------------------------
		public void update() {
			// A full refresh is used, since the row count can change from 0 to 2 between steps.
			notifyDataSetChanged();
		}
	}

	//================================================================================== RECEIVE EVENT
	//--------------------------------------------------------------------------------------------------
	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onProductEvent(ProductEvent pProductEvent) {
		// Ignores events while paused and events about other products.
		if (!isResumed || pProductEvent.product == null || !pProductEvent.product.equals(device)) {
			return;
		}

		switch (pProductEvent.type) {
			case ProductEvent.DEVICE_IDENTIFIED:
				onProductIdentification(device);
				break;
			case ProductEvent.ERROR_COM:
				// Plays the failure sound and clears the busy state; the lost-connection message
				// is shown only once, guarded by mWarningTold.
				SoundPlayer.getInstance().playSound(false);
				showBusy(false);
				if (!mWarningTold) {
					App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
					mWarningTold = true;
				}
				// A communication error during the test counts as a timeout, which shows Retry.
				if (currentStep.type == PoolBoxSetupStep.Type.isTestLora) {
					testResult = "timeout";
				}
				updateUI();
				break;
			case ProductEvent.DEVICE_UPDATED:
				switch (currentStep.type) {
					case keepDeviceCloseToThePoolBox: {
						showBusy(false);
						// If the device needs a controller update, the popup is shown first and
						// the wizard advances to stopFiltering only through its callback.
						if (isUpdateAvailable(device)) {
							showControllerUpdateRequiredPopup(device, new Runnable() {
								//----------------------------------------------------------------------------------------------
								@Override
								public void run() {
									currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
									updateUI();
								}
							});
						} else {
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
							updateUI();
						}
					}
					break;
					case isTestLora: {
						// The "paired" flag in the event body decides between success and timeout.
						if (pProductEvent.body.getBoolean("paired")) {
							SoundPlayer.getInstance().playSound(true);
							testResult = "success";
							if (!fromInstallation) {
								// The last radio communication time is recorded only outside
								// installation.
								device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
							}
							showBusy(false);
							currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.lrpb_lora_test);
							updateUI();
						} else {
							SoundPlayer.getInstance().playSound(false);
							testResult = "timeout";
							showBusy(false);
							updateUI();
						}
					}
					break;
					case dipTheProbeInThePhSolutionSachet: {
						// An event without the "sensorPreFeedStarted" key is a sensor value
						// update; one with the key reports pre-feed being turned on or off.
						if (pProductEvent.body == null || !pProductEvent.body.containsKey("sensorPreFeedStarted")) {
							int rawValue = input.getCurrentRawValue();
							Log.e("Value read", String.valueOf(rawValue));
							// Integer.MAX_VALUE as the raw value is treated as a missing probe, so
							// the window is reset, the connection is ended and the unplugged popup
							// is shown.
							if (rawValue == Integer.MAX_VALUE) {
								numberOfReadings = 0;
								consecutiveValues.clear();
								BleManager.getInstance().endConnection();
								showBusy(false);
								showProbeUnpluggedPopup();
								return;
							}
							consecutiveValues.add(rawValue);
							numberOfReadings++;

							// Keeps the last 20 readings, so the 21st reading pushes out the
							// oldest.
							if (consecutiveValues.size() > 20) {
								consecutiveValues.remove(0);
							}

							// Integer.MAX_VALUE works as an "unset" marker for both bounds, so the
							// first value initialises min and max.
							int minimum = Integer.MAX_VALUE, maximum = Integer.MAX_VALUE;
							for (int value : consecutiveValues) {
								if (minimum == Integer.MAX_VALUE || value < minimum) {
									minimum = value;
								}
								if (maximum == Integer.MAX_VALUE || value > maximum) {
									maximum = value;
								}
							}

							// The window is stable when it holds 20 readings spanning at most 5
							// raw units; for example, readings from 698 to 703 give a spread of 5
							// and pass.
							if (consecutiveValues.size() == 20 && Math.abs(maximum - minimum) <= 5f) {
								JSONObject params = new JSONObject();
								try {
									params.put("inputIndex", inputIndex);
									// Single-value calibration always targets 700, while two-point
									// sends the current step's index, the step count and its
									// target.
									if (calibrationType != 2) {
										params.put("value", 700);
									} else {
										params.put("numberOfSteps", multiPointCalibrationSteps.size());
										params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
										params.put("value", multiPointCalibrationSteps.get(multiPointCalibrationStep).value);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Two-point example: target 1000 with PH_MARGIN 150 accepts 850 to
								// 1150, so a last reading of 1160 opens the wrong-solution warning
								// instead of calibrating.
								if (calibrationType == 2 && (rawValue > multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN || rawValue < multiPointCalibrationSteps.get(multiPointCalibrationStep).value - PH_MARGIN)) {
									showBusy(false);
									showWarningCalibrationValue(params);
								} else if (calibrationType != 2 && (rawValue > 850 || rawValue < 550)) {
									showBusy(false);
									showWarningCalibrationValue(params);
								} else {
									// The device acknowledges with DEVICE_WRITTEN, which records
									// the offset and stops pre-feed.
									device.calibrate(params);
								}
							} else if (numberOfReadings < 120) {
								// Polls the next value every 500 ms until the window is stable or
								// 120 reads have been made, which is roughly a minute plus read
								// latency.
								if (readHandler != null) {
									readHandler.postDelayed(new Runnable() {
										//----------------------------------------------------------------------------------------------
										@Override
										public void run() {
											device.readSensorValue(inputIndex);
										}
									}, 500);
								}
							} else {
								// After 120 unstable reads the window is emptied and pre-feed is
								// stopped; the resulting event finds fewer than 20 values and
								// shows the unstable-value popup.
								numberOfReadings = 0;
								consecutiveValues.clear();
								device.sensorPreFeed(inputIndex, false);
							}
						} else {
							if (pProductEvent.body.getBoolean("sensorPreFeedStarted", false)) {
								// Waits the pre-feed delay reported by the device, in seconds and
								// 0 when absent, before the first read.
								if (readHandler != null) {
									readHandler.postDelayed(new Runnable() {
										//----------------------------------------------------------------------------------------------
										@Override
										public void run() {
											device.readSensorValue(inputIndex);
										}
									}, pProductEvent.body.getInt("sensorPreFeedDelay", 0) * 1000);
								}
							} else {
								// A full window when pre-feed stops means a calibrate was sent, so
								// the run is judged; any other count means measuring gave up.
								if (consecutiveValues.size() == 20) {
									BleManager.getInstance().endConnection();
									// An offset outside -100 to 100 marks the probe as faulty and
									// stops the wizard on this step.
									if (calibrationOffset != null && (calibrationOffset < -100 || calibrationOffset > 100)) {
										showBusy(false);
										SoundPlayer.getInstance().playSound(false);
										showFaultyProbePopup();
										return;
									}
									// Two-point runs that are not yet at the last point advance
									// the index and loop back to opening the next solution; for
									// example, point 0 (7.01) leads to point 1 (10.01).
									if (calibrationType == 2 && multiPointCalibrationStep != multiPointCalibrationSteps.size() - 1) {
										multiPointCalibrationStep++;
										App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
											//----------------------------------------------------------------------------------------------
											@Override
											public void run() {
												currentStep = new PoolBoxSetupStep(
														PoolBoxSetupStep.Type.openThePhSolutionSachet,
														getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
														multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
												updateUI();
											}
										});
									} else {
										SoundPlayer.getInstance().playSound(true);
										if (!fromInstallation) {
											// Calibration is reported to the server only outside
											// installation.
											NetworkingModule.INSTANCE.reportInputCalibration(input, null, null);
										}
										App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
											//----------------------------------------------------------------------------------------------
											@Override
											public void run() {
												currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
												updateUI();
											}
										});
									}
								} else {
									BleManager.getInstance().endConnection();
									showBusy(false);
									showUnstableValuePopup();
								}
							}
						}
					}
					break;
				}
				break;
			case ProductEvent.DEVICE_WRITTEN:
				switch (currentStep.type) {
					case dipTheProbeInThePhSolutionSachet: {
						// The offset is stored for the later check, and stopping pre-feed triggers
						// the DEVICE_UPDATED event that evaluates the run.
						calibrationOffset = pProductEvent.body.getInt("calibrationResultOffset");
						device.sensorPreFeed(inputIndex, false);
					}
					break;
				}
				break;
			case ProductEvent.DEVICE_RESET:
				switch (currentStep.type) {
					case dipTheProbeInThePhSolutionSachet: {
						// After the stored calibration is erased, pre-feed starts, and its event
						// schedules the first read.
						device.sensorPreFeed(inputIndex, true);
					}
					break;
				}
				break;
		}
	}

	/**
	 * The retry button returns to opening the current solution without advancing the point, while
	 * the continue button calibrates anyway with the params built from the out-of-range reading.
	 */
	private void showWarningCalibrationValue(final JSONObject pParams) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.warning));
		builder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				showBusy(false);
				currentStep = new PoolBoxSetupStep(
						PoolBoxSetupStep.Type.openThePhSolutionSachet,
						getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
						multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
				updateUI();
			}
		});
		builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				device.calibrate(pParams);
			}
		});
		// Dialog buttons exist only after show, so the colours are set afterwards.
		AlertDialog alert = builder.show();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	/**
	 * Dismissing leaves the wizard on the dip step, so Calibrate can be pressed again to start a
	 * fresh run.
	 */
	private void showUnstableValuePopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
		builder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	/**
	 * Shown after the connection has been ended; the user stays on the dip step and can retry.
	 */
	private void showProbeUnpluggedPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
		builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	/**
	 * Shown instead of the success popup when the calibration offset is out of range; the step
	 * does not advance.
	 */
	private void showFaultyProbePopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));
		builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	//--------------------------------------------------------------------------------------------------
	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onBluetoothEvent(BluetoothEvent pBluetoothEvent) {
		// The base handling runs first, then only events for this device are considered.
		super.onBluetoothEvent(pBluetoothEvent);
		if (!isResumed || !pBluetoothEvent.product.equals(device)) {
			return;
		}
		switch (pBluetoothEvent.type) {
			//----------------------------------------------------------------------------------------------
			case BluetoothEvent.BLUETOOTH_SCAN:
				switch (currentStep.type) {
					case keepDeviceCloseToThePoolBox:
						// Scan results can make the Bluetooth device available, which enables the
						// Connect button without a full updateUI.
						enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
						break;
				}
				break;
		}
	}

	//-------------------------------------------------------------------------------- TRANSITIONS UI

	//--------------------------------------------------------------------------------------------------
	public static void animatedChange(
			Context pContext,
			final View v,
			final Runnable pTransactionToPerformAfterFadeOut) {
		// Fresh animation objects are loaded on each call, so the three calls in updateUI run
		// independently on their own views.
		final Animation animation = AnimationUtils.loadAnimation(pContext, R.anim.fade_out);
		final Animation animation2 = AnimationUtils.loadAnimation(pContext, R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			//--------------------------------------------------------------------------------------------------
			@Override
			public void onAnimationStart(Animation anim) {
			}

			//--------------------------------------------------------------------------------------------------
			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			//--------------------------------------------------------------------------------------------------
			@Override
			public void onAnimationEnd(Animation anim) {
				// The change runs while the view is faded out, and it reads currentStep at that
				// moment, not when animatedChange was called.
				pTransactionToPerformAfterFadeOut.run();
				animation2.setAnimationListener(new Animation.AnimationListener() {
					//--------------------------------------------------------------------------------------------------
					@Override
					public void onAnimationStart(Animation anim) {
					}

					//--------------------------------------------------------------------------------------------------
					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					//--------------------------------------------------------------------------------------------------
					@Override
					public void onAnimationEnd(Animation anim) {
					}
				});
				// The fade-in starts only after the content has been replaced.
				v.startAnimation(animation2);
			}
		});
		v.startAnimation(animation);
	}

	//============================================================================= DEFAUT TO VERIFY

	//--------------------------------------------------------------------------------------------------
	private void setInputDefault() {
		// Requires at least three inputs on the clone: input 0 becomes a temperature probe, input
		// 1 pH and input 2 redox, each read every 15. The function strings map raw values to
		// displayed ones, so raw 725 shows as 7.25 with "x/100.0", and the reverse function maps
		// them back.
		localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
		localDeviceCacheCopy.inputsData.mInputs[0].setInterval(15);
		localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
		localDeviceCacheCopy.inputsData.mInputs[0].setFunction("x/100.0");
		localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction("x*100.0");
		localDeviceCacheCopy.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
		localDeviceCacheCopy.inputsData.mInputs[1].setInterval(15);
		localDeviceCacheCopy.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
		localDeviceCacheCopy.inputsData.mInputs[1].setFunction("x/100.0");
		localDeviceCacheCopy.inputsData.mInputs[1].setReverseFunction("x*100.0");
		localDeviceCacheCopy.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
		localDeviceCacheCopy.inputsData.mInputs[2].setInterval(15);
		localDeviceCacheCopy.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
		localDeviceCacheCopy.inputsData.mInputs[2].setFunction("x");
		localDeviceCacheCopy.inputsData.mInputs[2].setReverseFunction("x");
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from started activities are handled.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case BleDfuActivity.BLE_DFU_ACTIVITY: {
				switch (currentStep.type) {
				}
			}
			break;
		}
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When leaving during installation, the pool sensor is removed from the connected pool
		// after the back navigation.
		if (connectedPool != null && fromInstallation) {
			connectedPool.removeDevice(connectedPool.getPoolSensor());
		}
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public String getInstallationGuideURL() {
		return installationGuideURL;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void setInstallationGuideURL(String pInstallationGuideURL) {
		// Stores the guide URL that updateUI and the Documentation button read.
		installationGuideURL = pInstallationGuideURL;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public String getPolyConnectSupportURL() {
		return polyConnectSupportURL;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void setPolyConnectSupportURL(String pPolyConnectSupportURL) {
		polyConnectSupportURL = pPolyConnectSupportURL;
	}
}
