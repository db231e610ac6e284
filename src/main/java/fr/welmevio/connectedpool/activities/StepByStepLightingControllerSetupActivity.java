/*
 * Runs a step-by-step setup wizard for one device, found by the serial number passed in the intent
 * or restored from saved state. The wizard asks whether the equipment is wired, then connects over
 * Bluetooth. It then asks which auxiliary type sits on each of four outputs, followed by optional
 * phase-detection and sensor questions. If a gateway is known, it runs a pairing test against that
 * gateway before handing off to StartSetupActivity. The single currentStep value drives three
 * things: the main button's action, the answer rows built by AnswersSection, and what updateUI
 * shows. Every answer is written into a cloned device cache, which is copied back to the shared
 * cache only when the wizard hands off.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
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
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Classe StepByStepLightingControllerSetupActivity
 */

public class StepByStepLightingControllerSetupActivity extends WFBLActivity implements InstallationGuideURL {

	/**
	 * Zero-based index of the output being asked about. It is shown to the user as index + 1 (for
	 * example "AUX 1" or "R 1"), goes up by one after each answer, and ends the auxiliary
	 * questions when it reaches 4.
	 */
	private int currentAuxiliaryIndex = 0;
	/**
	 * Empty means the pairing test has not produced a result yet. Product events set it to
	 * "success" or "timeout", and updateUI starts the test whenever the isTestLora step is shown
	 * with this value empty.
	 */
	private String testResult = "";
	/**
	 * The auxiliary types the device offers, one answer row each. An undefined entry is shown as
	 * "none".
	 */
	private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
	/**
	 * Sticky flag: setProgramType sets it to true and nothing in this class resets it. After the
	 * last output, it decides whether the phaseDetection step is shown.
	 */
	private boolean hasFilteringDependantAuxiliaries = false;
	/**
	 * Sensor choices paired with the equipment type stored on the input. When the list is empty,
	 * the sensorType step is never entered.
	 */
	private ArrayList<Pair<Input.SensorType, InputMetaData.EquipmentType>> availableSensorTypes = new ArrayList<>();

	/**
	 * Not read by the wizard itself; it is forwarded to StartSetupActivity and kept across
	 * recreation.
	 */
	private Boolean fromInstallation = false;

	/**
	 * Carried through unchanged to StartSetupActivity and kept across recreation.
	 */
	private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
	private String deviceSerialNumber;

	/**
	 * Resolved from the serial number. If it cannot be found, the activity finishes before any
	 * wizard state is built.
	 */
	public Product device;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_step_by_step_lighting_controller_setup);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		imageView = (ImageView) findViewById(R.id.imageView);
		button = (Button) findViewById(R.id.button);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		// Saved state takes priority over the intent, so a recreated activity reopens the same
		// device.
		if (savedInstanceState != null)
		{
			deviceSerialNumber        = savedInstanceState.getString("deviceSerialNumber");
			fromInstallation          = savedInstanceState.getBoolean("fromInstallation", false);
			featureSteps              = savedInstanceState.getParcelableArrayList("featureSteps");
		}
		else if (getIntent() != null)
		{
			deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
			fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
			featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
		}
		if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
			device = DataManager.getInstance().getDevice(deviceSerialNumber); // find Product from deviceSerialNumber

		// Everything after this line dereferences device, so returning early here is what keeps
		// onCreate from failing on an unknown serial.
		if (device == null) {
			finish();   // if the device is not found, just return.
			return;
		}

		// The garden relay product is preferred over the pool gateway. If neither exists, gateway
		// stays null, and isCloseToModule then goes straight to StartSetupActivity without a
		// pairing test.
		if (connectedGarden != null && connectedGarden.getRelayProduct() != null)
			gateway = connectedGarden.getRelayProduct();
		else
		if ( connectedPool.getGateway() != null)
			gateway = connectedPool.getGateway();

		availableAuxiliaryTypes = device.getAvailablePoolAuxiliaryTypes();

		// The sensor choices are only filled for these feature and product types. Otherwise the
		// sensorType step is skipped. The trailing undefined entry is rendered as
		// "none".
		if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			// For example, a lighting device of either region gets two rows, motion sensor and
			// "none". A pool extender gets electrical switch and "none".
			if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US) {
				availableSensorTypes.add(new Pair<>(Input.SensorType.switch_NO, InputMetaData.EquipmentType.motionSensor));
				availableSensorTypes.add(new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
			}
			else
			if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER || device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
				availableSensorTypes.add(new Pair<>(Input.SensorType.genericTor_NO, InputMetaData.EquipmentType.electricalSwitch));
				availableSensorTypes.add(new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
			}
		}

		// The button's action depends on the current step. For steps not handled here, updateUI
		// hides the button, so clicks on them do nothing.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(currentStep.type)
				{
					case powerOffAndConnectTheEquipment:
						// The guide opens in an external viewer, and only once the asynchronous
						// URL fetch has filled the field.
						if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
							startActivity(i);
						}
						break;
					case keepDeviceCloseToTheLightingController:
						// Only starts a read. The wizard moves on when a DEVICE_UPDATED event for
						// this device arrives.
						onClickConnect(button);
						break;
					case isCloseToModule:
						// With no gateway there is nothing to pair with. The edits are committed
						// to the shared cache first so that StartSetupActivity sees them.
						if (gateway == null) {
							localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							Intent intent = new Intent(mThisActivity, fr.welmevio.connectedpool.activities.StartSetupActivity.class);
							// Clearing the task means pressing back from the next screen cannot
							// return into this half-finished wizard.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
							intent.putExtra("fromInstallation", fromInstallation);
							intent.putExtra("featureSteps", featureSteps);
							startActivity(intent);
							finish();
						}
						else {
							// Entering isTestLora with testResult still empty makes the following
							// updateUI call start the pairing test automatically.
							if (device.isLRPoolExtender())
								currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrext_lora_test);
							else
								currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrol_lora_test);
							updateUI();

						}
						break;
					case isTestLora:
						// The same commit-and-hand-off as the no-gateway path above, reached only
						// after the device reported that pairing succeeded.
						if (testResult.equals("success")) {
							localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							Intent intent = new Intent(mThisActivity, fr.welmevio.connectedpool.activities.StartSetupActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
							intent.putExtra("fromInstallation", fromInstallation);
							intent.putExtra("featureSteps", featureSteps);
							startActivity(intent);
							finish();
						}
						else
						if (testResult.equals("timeout")) {
							showBusy(true);
							pairingAndLoraTest();   // Retry Test
						}
						break;
					case phaseDetection:
						// The same rule that follows the last auxiliary answer: the sensor
						// question appears only if the device reports at least one input and
						// sensor choices exist.
						if (device.manufacturerData.getNbIn() > 0 && !availableSensorTypes.isEmpty()) {
							if (device.isLRPoolExtender())
								currentStep = new SetupStep(SetupStep.Type.sensorType,getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
							else
								currentStep = new SetupStep(SetupStep.Type.sensorType,getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
						}
						else
							currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);
						updateUI();
						break;
				}
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(fr.welmevio.connectedpool.custom_views.CurvesView.CurvesType.toolbar_blue_reversed);

		mEnteteTextView = findViewById(R.id.enteteTextView);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		initGUID();

		// All wizard edits go to this clone. The shared cache changes only through copyFieldsTo at
		// hand-off, so leaving the wizard any other way discards the answers.
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

		// The URL arrives asynchronously. The callback refreshes the screen only while the
		// documentation step is shown, because that is the only step whose button depends on the
		// URL.
		NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(), new Runnable() {
			public void run() {
				if (((StepByStepLightingControllerSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment)
					StepByStepLightingControllerSetupActivity.this.updateUI();
			}
		}, null);
		// A new or recreated activity always starts from the first question. The current step,
		// answers and test result are not saved, only the serial number, the flag and
		// featureSteps.
		currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourOPilot), 0);

		recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepLightingControllerSetupActivity) mThisActivity);

		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

		if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
			showBusy(true);
			pairingAndLoraTest();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only what onCreate needs to find the device and continue the hand-off is saved. Answers
		// already given are lost on recreation.
		outState.putBoolean("fromInstallation",fromInstallation);
		outState.putString("deviceSerialNumber", deviceSerialNumber);
		outState.putParcelableArrayList("featureSteps", featureSteps);
	}

	/**
	 * A single list section whose row count and labels are re-derived from the activity's current
	 * step every time the adapter is notified.
	 */
	static class AnswersSection extends Section {

		StepByStepLightingControllerSetupActivity activity;
		int index;

		public AnswersSection(StepByStepLightingControllerSetupActivity activity, int index) {
			super(R.layout.step_by_step_button_listitem);

			this.activity = activity;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			// For example, an auxiliaryType step with five available types shows five rows. Steps
			// that use the main button instead of answers show no rows.
			switch (activity.currentStep.type) {
				case isEquipmentConnected:
					return 2;
				case auxiliaryType:
					return activity.availableAuxiliaryTypes.size();
				case sensorType:
					return activity.availableSensorTypes.size();
				case isCloseToModule:
				case isTestLora:
				case keepDeviceCloseToTheLightingController:
				case powerOffAndConnectTheEquipment:
				default:
					return 0;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int i) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
			return new AnswersSection.AnswersViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			final AnswersSection.AnswersViewHolder answersViewHolder = (AnswersSection.AnswersViewHolder) viewHolder;
			switch (activity.currentStep.type) {
				case isEquipmentConnected:
					switch(position) {
						case 0:
							answersViewHolder.tvTitle.setText(activity.getString(R.string.yes));
							break;
						case 1:
							answersViewHolder.tvTitle.setText(activity.getString(R.string.no));
							break;
					}
					break;
				case auxiliaryType:
					// Undefined is shown as the "none" string; any other type shows its default
					// name.
					if(activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined)
						answersViewHolder.tvTitle.setText(activity.getString(R.string.none));
					else
						answersViewHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
					break;
				case sensorType:
					// The label comes from the equipment type, the second member of the pair, not
					// from the sensor type.
					if(activity.availableSensorTypes.get(position).first == Input.SensorType.undefined)
						answersViewHolder.tvTitle.setText(activity.getString(R.string.none));
					else
						answersViewHolder.tvTitle.setText(activity.getString(activity.availableSensorTypes.get(position).second.getLabel()));
					break;
				case isCloseToModule:
				case isTestLora:
				case keepDeviceCloseToTheLightingController:
				case powerOffAndConnectTheEquipment:
					break;
			}
			// Only the row position is passed along. handleAnswerClick interprets it against
			// whichever step is current at the moment of the click.
			answersViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.handleAnswerClick(position);
				}
			});
		}

		private class AnswersViewHolder extends RecyclerView.ViewHolder {
			private Button tvTitle;

			public AnswersViewHolder(View view) {
				super(view);
				tvTitle = (Button) view.findViewById(R.id.button);
			}
		}
	}

	/**
	 * Holds the one AnswersSection under the key "1".
	 */
	private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		StepByStepLightingControllerSetupActivity activity;

		public StepByStepRecyclerViewAdapter(StepByStepLightingControllerSetupActivity activity) {
			super();

			this.activity = activity;

			this.addSection(String.valueOf(1), new AnswersSection(activity, 0));
		}

		/**
		 * A full rebind is needed because the number of rows changes with every step.
		 */
		public void update() {
			notifyDataSetChanged();
		}
	}

	/**
	 * One wizard screen: a title, a drawable resource where 0 means no image, and a type that
	 * selects behaviour everywhere else.
	 */
	static class SetupStep {
		public enum Type{
			isEquipmentConnected,
			powerOffAndConnectTheEquipment,
			keepDeviceCloseToTheLightingController,
			auxiliaryType,
			sensorType,
			isCloseToModule,
			isTestLora,
			phaseDetection
		}

		public String title;
		public int image;
		public Type type;

		SetupStep(Type type, String title, int image) {
			this.title = title;
			this.image = image;
			this.type = type;
		}
	}
	private SetupStep currentStep;
	private TextView titleTextView;
	private ImageView imageView;
	private Button button;
	private RecyclerView recyclerView;
	private StepByStepRecyclerViewAdapter recyclerViewAdapter;
	private Product gateway;
	private CurvesView curvesView;
	/**
	 * Clone of the device cache that receives every answer. It is created in onCreate and
	 * committed only when handing off to StartSetupActivity.
	 */
	private Product localDeviceCacheCopy;
	public String installationGuideURL;
	public String polyConnectSupportURL;


	/**
	 * The header text set here is replaced by the "setup" string the first time updateUI runs.
	 */
	@Override
	protected void initGUID() {

		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.calibrate));

	}

	/**
	 * Every resume refreshes the whole screen. If the wizard is on isTestLora with no result yet,
	 * this also starts the test.
	 */
	public void onResume()
	{
		super.onResume();

		updateUI();

		ensureBleIsAvailable();

	}

	/**
	 * Redraws the title, image and answer list through fade animations, then configures the main
	 * button for the current step. It may also launch the pairing test.
	 */
	protected void updateUI()
	{
		super.updateUI();

		mEnteteTextView.setText(getString(R.string.setup));

		// On the test step the title reflects the outcome: succeeded, failed, or the in-progress
		// text while testResult is empty.
		animatedChange(mThisActivity, titleTextView, new Runnable() {
			@Override
			public void run() {
				if (currentStep.type == SetupStep.Type.isTestLora) {
					if (testResult.equals("success"))
						titleTextView.setText(R.string.testSucceeded);
					else if (testResult.equals("timeout"))
						titleTextView.setText(R.string.testFailed);
					else
						titleTextView.setText(currentStep.title);
				}
				else
					titleTextView.setText(currentStep.title);
			}
		});

		animatedChange(mThisActivity, imageView, new Runnable() {
			@Override
			public void run() {
				// The bitmap is decoded at the view's current size to limit memory use. An image
				// id of 0 clears the view.
				if (currentStep.image != 0)
					imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
				else
					imageView.setImageBitmap(null);
			}
		});

		animatedChange(mThisActivity, recyclerView, new Runnable() {
			@Override
			public void run() {
				recyclerViewAdapter.update();
			}
		});

		// Steps that expect an answer from the list fall to the default case, which hides the
		// button.
		switch(currentStep.type)
		{
			case powerOffAndConnectTheEquipment:
				button.setText(getString(R.string.documentation));
				if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
					enableView(button, true);
					button.setVisibility(View.VISIBLE);
				}
				else {
					enableView(button, false);
					button.setVisibility(View.GONE);
				}
				break;
			case keepDeviceCloseToTheLightingController:
				button.setText(getString(R.string.connect));
				// Connecting is allowed only once the device is reachable over Bluetooth with a
				// known Bluetooth device. BLUETOOTH_SCAN events re-check this condition.
				enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
				button.setVisibility(View.VISIBLE);
				break;
			case isCloseToModule:
			case phaseDetection:
				button.setVisibility(View.VISIBLE);
				enableView(button, true);
				button.setText(R.string.next);
				break;
			case isTestLora:
				if (testResult.equals("success")) {
					enableView(button, true);
					button.setText(R.string.next);
					button.setVisibility(View.VISIBLE);
				}
				else
				if (testResult.equals("timeout")) {
					enableView(button, true);
					button.setText(R.string.retry);
					button.setVisibility(View.VISIBLE);
				}
				else
					button.setVisibility(View.GONE);
				break;
			default:
				button.setVisibility(View.GONE);
				break;
		}

		// testResult is never cleared back to empty in this class. This automatic start therefore
		// fires only for the first attempt, and later attempts go through the retry button.
		if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
			showBusy(true);
			pairingAndLoraTest();
		}
	}

	/**
	 * Fades the view out, runs the runnable when the fade-out ends so the content changes while
	 * the view is hidden, then fades the view back in.
	 */
	public static void animatedChange(final Context context, final View view, final Runnable runnable)
	{
		final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		final Animation anim_in  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		anim_out.setAnimationListener(new android.view.animation.Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(android.view.animation.Animation animation) {}
			@Override
			public void onAnimationRepeat(android.view.animation.Animation animation) {}
			@Override
			public void onAnimationEnd(android.view.animation.Animation animation)
			{
				runnable.run();
				anim_in.setAnimationListener(new android.view.animation.Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {}
					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {}
					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {}
				});
				view.startAnimation(anim_in);
			}
		});
		view.startAnimation(anim_out);
	}

	/**
	 * Only successful results are handled. A successful BLE DFU result on the connect step skips
	 * straight to the first auxiliary question.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode != RESULT_OK)
			return;
		switch(requestCode)
		{
			case BleDfuActivity.BLE_DFU_ACTIVITY:
				switch(currentStep.type) {
					case keepDeviceCloseToTheLightingController:
						if (device.isLRPoolExtender())
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
						else
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
						updateUI();
						break;
				}
				break;
		}
	}

	/**
	 * Shows the busy state until a DEVICE_UPDATED or ERROR_COM event for this device clears it.
	 */
	public void onClickConnect(View view)
	{
		showBusy(true);
		device.setupRead();
	}

	/**
	 * Asks the device to associate with the gateway's serial number. This is reached only from the
	 * isTestLora step, which is entered only when gateway is non-null. The outcome arrives as a
	 * DEVICE_UPDATED event whose body carries "paired".
	 */
	private void pairingAndLoraTest() {

		CommandeAssociation com = new CommandeAssociation();

		com.mbAssociation = true;

		com.mTblAssocieDissocie.add(gateway.manufacturerData.getSN());

		device.association(com);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {
		// Events are ignored while the activity is not resumed and when they concern a different
		// product.
		if(!isResumed)
			return;
		if(event.product == null || !(event.product.equals(device)))
			return;
		switch(event.type)
		{
			case ProductEvent.DEVICE_IDENTIFIED:
				onProductIdentification(device);
				break;
			case ProductEvent.DEVICE_UPDATED:
				switch (currentStep.type) {
					case keepDeviceCloseToTheLightingController: {
						showBusy(false);
						// Both branches end on the auxiliary question for the current index, which
						// is 0 on the first pass. When an update is available, the move waits
						// until the popup calls the runnable.
						if (isUpdateAvailable(device)){
							showControllerUpdateRequiredPopup(device, new Runnable() {
								@Override
								public void run() {
									if (device.isLRPoolExtender())
										currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
									else
										currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
									updateUI();
								}
							});
						}
						else{
							if (device.isLRPoolExtender())
								currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
							else
								currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
							updateUI();
						}
						break;
					}
					case isTestLora: {
						// The "paired" flag in the event body alone decides the result. A sound is
						// played for either outcome.
						if(!event.body.getBoolean("paired"))
						{
							SoundPlayer.getInstance().playSound(false);
							testResult = "timeout";
							showBusy(false);
							updateUI();
						}
						else {
							SoundPlayer.getInstance().playSound(true);
							testResult = "success";
							showBusy(false);
							updateUI();
						}
						break;
					}
				}
				break;
			// Only on the test step does a communication error count as a timeout, which makes the
			// retry button appear. On other steps it just hides the busy state and refreshes.
			case ProductEvent.ERROR_COM:
				SoundPlayer.getInstance().playSound(false);
				showBusy(false);
				if (currentStep.type == SetupStep.Type.isTestLora)
					testResult = "timeout";
				updateUI();
				break;
		}

	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
		super.onBluetoothEvent(event);
		if(!isResumed)
			return;
		if(event.product == null || !(event.product.equals(device)))
			return;
		switch(event.type)
		{
			// A scan can make the device reachable after the connect step was drawn, so the
			// button's enabled state is re-evaluated here.
			case BluetoothEvent.BLUETOOTH_SCAN:
				switch(currentStep.type) {
					case keepDeviceCloseToTheLightingController:
						enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
						break;
				}
				break;
		}
	}

	/**
	 * Moves the wizard forward based on the clicked row and the current step, writing each answer
	 * into the cloned cache before changing step.
	 */
	public void handleAnswerClick(final int position)
	{
		switch(currentStep.type)
		{
			case isEquipmentConnected:
				switch(position)
				{
					case 0:  // YES
						currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToTheLightingController, getString(R.string.keepYourDeviceCloseToTheOPilot), R.drawable.device_close_to_lrol);
						updateUI();
						break;
					case 1: //NO
						currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
						updateUI();
						break;
				}
				break;
			case auxiliaryType:
				// A generic auxiliary needs a name first. The dialog's OK handler advances the
				// wizard, while Cancel leaves the same question on screen.
				if (availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
					askNameForOutput(currentAuxiliaryIndex);
				}
				else {
					setProgramType(currentAuxiliaryIndex, availableAuxiliaryTypes.get(position));
					currentAuxiliaryIndex++;
					// For example, after answering for index 3 the index becomes 4. The wizard
					// then goes to phase detection if a filtering-dependent type was chosen and
					// the device supports it, otherwise to the sensor question, otherwise to the
					// module step.
					if (currentAuxiliaryIndex < 4) {
						if (device.isLRPoolExtender())
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
						else
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
					}
					else
					if (hasFilteringDependantAuxiliaries && device.typeHasPhaseDetect())
						currentStep = new SetupStep(SetupStep.Type.phaseDetection, getString(R.string.rememberToConnectThePowerSupplyOfYourFiltrationToTheInputX, "DETECT"), 0);
					else if (device.manufacturerData.getNbIn() > 0 && !availableSensorTypes.isEmpty()) {
						if (device.isLRPoolExtender())
							currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
						else
							currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
					}
					else
						currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);

					updateUI();
				}
				break;
			case sensorType:
				// On a pool extender, the chosen sensor goes on input 0 and input 1 is fixed as
				// phase detection. On other devices, input 0 is cleared and the choice goes on
				// input 1.
				if(device.isLRPoolExtender()) {
					setInputType(0, availableSensorTypes.get(position));
					setInputType(1, new Pair<>(Input.SensorType.genericTor_NO, InputMetaData.EquipmentType.phaseDetection));
				}
				else {
					setInputType(0, new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
					setInputType(1, availableSensorTypes.get(position));
				}
				currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);
				updateUI();
				break;
		}

	}

	/**
	 * Maps the output index to its image. Indexes 0 to 2 get their own drawable, and any higher
	 * index gets the fourth.
	 */
	private int getDrawableForCurrentAuxiliaryIndex() {
		int id;
		if (currentAuxiliaryIndex == 0)
			id = R.drawable.r1_lrol;
		else if (currentAuxiliaryIndex == 1)
			id = R.drawable.r2_lrol;
		else if (currentAuxiliaryIndex == 2)
			id = R.drawable.r3_lrol;
		else
			id = R.drawable.r4_lrol;
		return id;
	}

	/**
	 * Shows a name dialog for a generic auxiliary. OK stores the type and name on that output and
	 * advances exactly as handleAnswerClick does for other types.
	 */
	private void askNameForOutput(final int auxiliary_index)
	{
		View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout( mThisActivity ), false);

		final EditText nomEditText = (EditText) view.findViewById(R.id.editText);

		nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		nomEditText.setFocusable(true);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.name);
		alert.setMessage(R.string.enterThisAuxiliaryName);

		nomEditText.setText("");
		nomEditText.setSelection(nomEditText.length());

		alert.setView(view);

		// The length limit is set before mNameInputFilter is attached; both fields are inherited
		// from the base activity.
		mMaxLenghtInputFilter = 31;
		nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}
		});

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Any text is accepted, including an empty name.
				String naming = nomEditText.getText().toString();
				setProgramType(auxiliary_index, PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
				// setProgramType runs first so that default programs are applied before the name
				// is stored on the same line.
				localDeviceCacheCopy.lightingData.mLines[auxiliary_index].setName(naming);
				currentAuxiliaryIndex++;
				if (currentAuxiliaryIndex < 4)
					if (device.isLRPoolExtender())
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
					else
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
				else if (hasFilteringDependantAuxiliaries && device.typeHasPhaseDetect())
					currentStep = new SetupStep(SetupStep.Type.phaseDetection, getString(R.string.rememberToConnectThePowerSupplyOfYourFiltrationToTheInputX, "DETECT"), 0);
				else if (device.manufacturerData.getNbIn() > 0 && !availableSensorTypes.isEmpty()) {
					if (device.isLRPoolExtender())
						currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
					else
						currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
				}
				else
					currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);
				updateUI();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}
		});

		AlertDialog dialog = alert.show();

		// The soft keyboard is forced visible so the user can type the name immediately.
		if(dialog.getWindow() != null)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
		dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
	}

	/**
	 * Records the type on the output line of the clone, raises the filtering-dependent flag if
	 * needed, and applies that type's default program.
	 */
	private void setProgramType(int index, PoolProgramming.PoolProgram.PoolProgramType pType)
	{
		if (pType.isFilteringDependant())
			hasFilteringDependantAuxiliaries = true;
		localDeviceCacheCopy.lightingData.mLines[index].setPoolAuxiliaryType(pType);
		setDefaultProgram(index);
	}

	/**
	 * Writes the sensor type, an interval of 0 and the equipment type to one input of the clone.
	 * An undefined type additionally calls resetAll after those writes.
	 */
	private void setInputType(int index, Pair<Input.SensorType, InputMetaData.EquipmentType> type)
	{
		localDeviceCacheCopy.inputsData.mInputs[index].setType(type.first);
		localDeviceCacheCopy.inputsData.mInputs[index].setInterval(0);
		localDeviceCacheCopy.inputsData.mInputs[index].metadata.equipmentType = type.second;
		if (type.first == Input.SensorType.undefined)
			localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
	}

	/**
	 * Only lighting, heat pump, pool pump and pool treatment get slot 0 defaults; other types
	 * leave their slots untouched.
	 */
	private void setDefaultProgram(int line_index) {
		RelayLine line = localDeviceCacheCopy.lightingData.mLines[line_index];
		switch (line.poolAuxiliaryType) {
			case lighting:
				line.mSlots[0].setTime(1260, 1380);
				line.mSlots[0].setDays(127);
				break;
			case heatPump:
				line.mSlots[0].setTime(840, 900);
				line.mSlots[0].setDays(127);
				break;
			case poolPump:
			case poolTreatment:
				line.mSlots[0].setTime(0, 0);
				line.mSlots[0].setDays(127);
				break;
		}
		// On a pool extender, input 1 holds phase detection, as set by setInputType. A
		// filtering-dependent output is therefore tied to it: raw value 0 inhibits the output, raw
		// value 1 releases it, and no alert is raised.
		if(localDeviceCacheCopy.isLRPoolExtender() && line.poolAuxiliaryType.isFilteringDependant())
		{
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(line_index).outputLowRawValueAction = InputOutputSettings.AlertActionType.inhibitTheOutputWithoutAlert;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(line_index).outputHighRawValueAction = InputOutputSettings.AlertActionType.desinhibitTheOutputWithoutAlert;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(line_index).outputLowRawValue = 0;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(line_index).outputHighRawValue = 1;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(line_index).alert = false;
		}
	}

	/**
	 * The URL fetched in onCreate is read and written through this interface pair.
	 */
	@Override
	public String getInstallationGuideURL() {
		return installationGuideURL;
	}

	@Override
	public void setInstallationGuideURL(String installationGuideURLString) {
		installationGuideURL = installationGuideURLString;

	}

	@Override
	public String getPolyConnectSupportURL() {
		return polyConnectSupportURL;
	}


	@Override
	public void setPolyConnectSupportURL(String polyConnectSupportURL) {
		this.polyConnectSupportURL = polyConnectSupportURL;

	}

}
