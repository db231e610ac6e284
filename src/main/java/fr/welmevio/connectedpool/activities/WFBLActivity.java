/*
 * Shared screen logic for subclasses that show one connected product (device) or a whole pool
 * (connectedPool). It keeps an animated status line, reacts to Bluetooth and product events,
 * prompts for a changed Bluetooth key and warns once about battery state. After a product is read,
 * it pushes module and program data to the remote service through the networking singletons, then
 * clears the just-created flags and saves through DataManager. Incoming device updates are
 * compared with the DataManager cache to decide whether the module-update popup is shown. Delayed
 * work runs on three handlers tied to the main thread, and onPause cancels all of it. Pool setup
 * completion registers every product on its own thread and uses two latches to run the final step.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.ble.BleIPXManager;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WFBLActivity extends BaseActivity
{

	/**
	 * Title shown by askForKey; while mbluetoothKeyError is true it keeps its current value, so a
	 * retry after a wrong key shows the error title rather than the default one.
	 */
	protected String mAlertDlgTitle;
	protected TextView mStateTextView;
	/**
	 * Must be true before checkBattery shows any battery dialog.
	 */
	protected boolean hasBeenRead = false;
	/**
	 * Set once a battery dialog has been shown and never reset here, so checkBattery warns at most
	 * once for the life of this activity.
	 */
	private boolean mBatteryReported;
	protected boolean mWarningTold;
	protected boolean mFirstConnect;
	protected boolean isFirstStatus;
	protected AlertDialog mRecupDialog;
	protected Animation animFadein;
	protected Animation animFadeout;
	protected Handler communicationHandler;
	/**
	 * Delay in milliseconds (30 s) before status detection is reposted after the
	 * communication-details popup closes.
	 */
	static final int STATUS_DELAY = 30000;
	protected Handler mStatusDetectHandler;
	protected Runnable mStatusDetectRunnable;
	protected Handler updateStatusStringHandler;
	protected Runnable updateStatusStringRunnable;
	/**
	 * Cleared only when the user enters the matching key; while it is true, askForKey reuses the
	 * existing dialog title.
	 */
	protected Boolean mbluetoothKeyError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mRecupDialog = null;
		isFirstStatus = true;
		animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
		animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);

		// Both handlers post to the main looper so their runnables can touch views; they are kept
		// as fields so onPause can cancel anything still pending.
		updateStatusStringHandler = new Handler(App.getInstance().getMainLooper());
		communicationHandler = new Handler(App.getInstance().getMainLooper());

		updateStatusStringRunnable = new Runnable() {
			@Override
			public void run()
			{
				// The status string is rebuilt from the current device on every run, so reposting
				// the runnable picks up the latest state.
				final String statusString = Utilitaires.statusString(device);
				// The fade sequence starts only when the text would change, so a repost with an
				// unchanged status does not flicker.
				if (mStateTextView != null && !mStateTextView.getText().equals(statusString))
				{
					animFadeout.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation)
						{

						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							mStateTextView.setText(statusString);
							// The listener is cleared because animFadeout is shared; otherwise a
							// later fade-out would swap in this stale status string again.
							animFadeout.setAnimationListener(null);
							mStateTextView.startAnimation(animFadein);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{

						}
					});
					mStateTextView.startAnimation(animFadeout);
				}
			}
		};
		initRunnableStatusDetect();
	}


	protected void initGUID()
	{
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
	}

	protected void updateUI()
	{
		//implémenter dans les héritants
	}

	protected void initRunnableStatusDetect()
	{
		// The no-argument Handler binds to the looper of the calling thread, which for onCreate is
		// the main thread.
		mStatusDetectHandler = new Handler();
		mStatusDetectRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Delegates to the overridable hook, so subclasses change status detection by
				// overriding fonctionRunnableStatusDetect, not by replacing the runnable.
				fonctionRunnableStatusDetect();
			}
		};
	}

	protected void fonctionRunnableStatusDetect()
	{
		//implémenter dans les héritants
	}


	@Override
	protected void onPause()
	{
		// Pending status, status-text and emulated-communication callbacks are dropped so none run
		// while paused. The recovery dialog is dismissed and forgotten.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		communicationHandler.removeCallbacksAndMessages(null);
		if (mRecupDialog != null)
		{
			mRecupDialog.dismiss();
			mRecupDialog = null;
		}
		super.onPause();
	}


	protected void initialChoice(boolean control)
	{
		//implémenter dans les héritants
	}

	public void clickInfo()
	{
		Intent intent = new Intent(this, InfoNGActivity.class);
		// The result comes back through onActivityResult with request code
		// InfoNGActivity.INFO_ACTIVITY.
		startActivityForResult(intent, InfoNGActivity.INFO_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}


	public void onClickTransmit(View view)
	{
		//implémenter dans les héritants
	}


	@Override
	public void bleTimeoutStop()
	{
		showBusy(false);
		BleManager.getInstance().endConnection();
		SoundPlayer.getInstance().playSound(false);
		// The offline switch and its message happen only if the device was online, so repeated
		// timeouts while offline only end the connection and refresh the UI. The cached copy is
		// marked too, so both copies agree.
		if (device.communicationData.isOnline())
		{
			device.communicationData.setOffLine();
			DataManager.getInstance().getDeviceCache(device).communicationData.setOffLine();
			App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
		}
		updateUI();
	}

	protected void checkDifferences()
	{
		//implémenter dans les héritants
	}

	protected void showDialogTimeStatusDetailsPopup()
	{
		// Status detection stays paused while the popup is open and restarts STATUS_DELAY after
		// dismissal, however the popup was closed.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		String name = DataManager.getInstance().getDeviceCache(device).generalData.getName();
		builder.setTitle(name);
		long timestamp = WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication());
		// A zero timestamp is treated as no recorded radio communication and selects the
		// never-communicated message.
		if (timestamp != 0)
		{
			builder.setMessage(getString(R.string.lastCommunicationDetails, WFBLUtils.getRepresentation(timestamp)));
		}
		else
		{
			builder.setMessage(getString(R.string.yourDeviceNeverCommunicatedWithItsRelay));
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	@Override
	protected void deviceDidUpdate(String deviceSN)
	{
		super.deviceDidUpdate(deviceSN);
		// Matching is by IJC id. If the screen's device matches, only it is handled; otherwise
		// every pool product with that id is handled.
		if (device != null && device.manufacturerData.getIdIJC().equals(deviceSN))
		{
			handleDeviceUpdate(device);
		}
		else if (connectedPool != null)
		{
			// The loop variable shadows the device field, so handleDeviceUpdate receives the pool
			// product, not the screen's device.
			for (Product device: connectedPool.getProducts())
			{
				if (device.manufacturerData.getIdIJC().equals(deviceSN))
				{
					handleDeviceUpdate(device);
				}
			}
		}
	}

	protected void handleDeviceUpdate(Product device)
	{
		// Updates that arrive while the activity is not resumed are dropped, including the reset
		// of pushHasBeenReceived below.
		if (isResumed)
		{
			// Updates for a requester in its configuration phase are ignored entirely: no popup
			// change and no UI refresh.
			if (device.getRequester() != null && device.getRequester().getPhase() == Requester.PHASE_CONFIG)
			{
				return;
			}
			boolean updateNeeded = false;

			// Each check compares the cached product with the incoming one. Any single difference
			// shows the module-update popup; no difference hides it.
			if (!DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName()))
			{
				updateNeeded = true;
			}

			if (DataManager.getInstance().getDeviceCache(device).irrigationData != null)
			{
				// A CtesWFBL.MTYPE_BLNR product that is misting is compared on misting data
				// instead of its irrigation program, e.g. a changed irrigation program with
				// unchanged misting leaves updateNeeded false.
				if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR && device.mistingData.isMisting())
				{
					if (DataManager.getInstance().getDeviceCache(device).mistingData.isDifferent(device.mistingData))
					{
						updateNeeded = true;
					}
				} else  if (DataManager.getInstance().getDeviceCache(device).irrigationData.isProgramDifferent(device.irrigationData))
				{
					updateNeeded = true;
				}
			}
			if (DataManager.getInstance().getDeviceCache(device).lightingData != null)
			{
				if (DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(device.lightingData))
				{
					updateNeeded = true;
				}
			}
			if (DataManager.getInstance().getDeviceCache(device).inputsData != null)
			{
				if (DataManager.getInstance().getDeviceCache(device).inputsData.isConfigurationDifferent(device.inputsData, device))
				{
					updateNeeded = true;
				}
			}

			if (updateNeeded)
			{
				App.getInstance().showModuleUpdatePopup(mThisActivity);
			}
			else
			{
				App.getInstance().hideModuleUpdatePopup();
			}

			//On réinitialise pushHasBeenReceived
			App.getInstance().pushHasBeenReceived = false;

			updateUI();
		}
	}

	protected void initUiAfterRead()
	{
		updateUI();
	}

	protected void updateAndReportDataSent()
	{
		updateAndReportModuleDataSent();
		updateAndReportProgramsDataSent();
	}

	protected void updateAndReportModuleDataSent()
	{
		updateAndReportModuleDataSent(null, null);
	}

	/**
	 * Two-step chain: the report call runs only after the module update succeeds. Either runnable
	 * may be null; successRunnable runs only when both steps succeed, errorRunnable when either
	 * fails.
	 */
	protected void updateAndReportModuleDataSent(final Runnable successRunnable, final Runnable errorRunnable)
	{
		NetworkingModule.INSTANCE.updateIJCModule(device, new Runnable() {
			@Override
			public void run()
			{
				device.generalData.setJustCreated(false);
				DataManager.getInstance().saveProduct(device);
				NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, new Runnable() {
					@Override
					public void run()
					{
						if (successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Runnable() {
					@Override
					public void run()
					{
						if (errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run()
			{
				// Even when the update fails, the just-created flag is cleared and sentAt is
				// stamped with the current time before saving.
				device.generalData.setJustCreated(false);
				String now = WFBLUtils.getTimeRepresentation();
				device.generalData.setSentAt(now);
				DataManager.getInstance().saveProduct(device);
				if (errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});
	}

	protected void updateAndReportProgramsDataSent()
	{
		// On success only one program block is touched, irrigation if present, otherwise lighting.
		// The report call gets no callbacks.
		NetworkingProgram.INSTANCE.updateIJCPrograms(device, new Runnable() {
			@Override
			public void run()
			{
				if (device.irrigationData != null)
				{
					device.irrigationData.setJustCreated(false);
					DataManager.getInstance().saveProduct(device);
				}
				else if (device.lightingData != null)
				{
					device.lightingData.setJustCreated(false);
					DataManager.getInstance().saveProduct(device);
				}
				NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
			}
		}, new Runnable() {
			@Override
			public void run()
			{
				// The failure timestamp goes on the device, and on the cached copy when its serial
				// number matches; saveProduct is called only inside the irrigation or lighting
				// branch below.
				String now = WFBLUtils.getTimeRepresentation();
				device.generalData.setProgrammingSentAt(now);
				if (DataManager.getInstance().getDeviceCache(device) != null)
				{
					if (DataManager.getInstance().getDeviceCache(device).manufacturerData.getSN().equals(device.manufacturerData.getSN()))
					{
						DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingSentAt(now);
					}
				}
				if (device.irrigationData != null)
				{
					device.irrigationData.setJustCreated(false);
					DataManager.getInstance().saveProduct(device);
				}
				else if (device.lightingData != null)
				{
					device.lightingData.setJustCreated(false);
					DataManager.getInstance().saveProduct(device);
				}
			}
		});
	}

	/**
	 * lastIsIdentical decides whether each successful push is followed by a data-sent report,
	 * whether an unchanged product still sends that report, and whether the current reference is
	 * dropped at the end.
	 */
	protected void IJCSyncAfterRead(final boolean lastIsIdentical)
	{
		// Products with a cellular parent skip all remote sync here; only the final dropCurrent
		// can still apply.
		if (!device.hasCellularParent())
		{
			final Product lastDevice = DataManager.getInstance().getLastDevice(device);
			// With a previous copy, the cached product is pushed, and success only clears the flag
			// and saves; the error callback is null, so a failure does nothing. Without a previous
			// copy, the full update-and-report chain runs.
			if (device.generalData.isJustCreated())
			{
				if (lastDevice != null)
				{
					NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
						@Override
						public void run()
						{
							device.generalData.setJustCreated(false);
							DataManager.getInstance().saveProduct(device);
							if (lastIsIdentical)
							{
								NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
							}
						}
					}, null);
				}
				else
				{
					updateAndReportModuleDataSent();
				}
			}
			else if (lastIsIdentical)
			{
				NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
			}

			// Irrigation and lighting follow the module pattern independently, so a product
			// carrying both can start two program updates and two reports.
			if (device.irrigationData != null && device.irrigationData.isJustCreated())
			{
				if (lastDevice != null)
				{
					NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
						@Override
						public void run()
						{
							device.irrigationData.setJustCreated(false);
							DataManager.getInstance().saveProduct(device);
							if (lastIsIdentical)
							{
								NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
							}
						}
					}, null);
				}
				else
				{
					updateAndReportProgramsDataSent();
				}
			}
			else if (device.irrigationData != null && lastIsIdentical)
			{
				NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
			}
			if (device.lightingData != null && device.lightingData.isJustCreated())
			{
				if (lastDevice != null)
				{
					NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
						@Override
						public void run()
						{
							device.lightingData.setJustCreated(false);
							DataManager.getInstance().saveProduct(device);
							if (lastIsIdentical)
							{
								NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
							}
						}
					}, null);
				}
				else
				{
					updateAndReportProgramsDataSent();
				}
			}
			else if (device.lightingData != null && lastIsIdentical)
			{
				NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
			}
		}
		if (lastIsIdentical)
		{
			//On supprime la référence
			DataManager.getInstance().dropCurrent(device);
		}
	}

	/**
	 * Busy stays on for time milliseconds, then the callback runs before busy is cleared and the
	 * UI refreshed; e.g. time 2000 shows busy for about two seconds. onPause removes the posted
	 * runnable, so a pause cancels it.
	 */
	protected void emulateCommunication(int time, final Runnable callback)
	{
		showBusy(true);
		communicationHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (callback != null)
				{
					callback.run();
				}
				showBusy(false);
				updateUI();
			}
		}, time);
	}

	protected void checkBattery()
	{
		// All four conditions must hold before either dialog can be shown.
		if (device.isBattery() && !mBatteryReported && hasBeenRead && device.communicationData.isOnline())
		{
			// The alert case takes priority. A battery product in alert that is not a watering
			// product falls through to the empty-level check, which only fires at level 0.
			if (device.isBatteryAlert() && device.isWateringProduct())
			{
				mBatteryReported = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString ( R.string.batteriealertemessage ));
				builder.setTitle(getString(R.string.batteriealerte));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				});
				AlertDialog dg = builder.show();
				dg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
			}
			else if (device.getBatteryLevel() == 0)
			{
				mBatteryReported = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage( R.string.batterievidemessage );
				builder.setTitle(R.string.batterievide);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				});
				AlertDialog dg = builder.show();
				dg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onBluetoothEvent(BluetoothEvent event)
	{
		// Events are ignored while the activity is not resumed.
		if (isResumed)
		{
			switch (event.type)
			{
				// The three connected cases share one rule: if the manager now reports connected
				// and the continue/cancel dialog is visible, hide it and show busy. A connected
				// event while the manager reports not connected does nothing.
				case BleManager.BLE_MANAGER_CONNECTED:
					if (BleManager.getInstance().isConnected())
					{
						if (mContinueCancelAlertDialog.isShowing())
						{
							mContinueCancelAlertDialog.hide();
							showBusy(true);
						}
					}
					break;
				case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
					showMsgBleTimeout1();
					break;
				case BleManager.BLE_MANAGER_CONNECT_TIMEOUT_2:
					showMsgBleTimeout2();
					break;
				case BleIPXManager.BLE_IPX_MANAGER_CONNECTED:
					if (BleIPXManager.getInstance().isConnected())
					{
						if (mContinueCancelAlertDialog.isShowing())
						{
							mContinueCancelAlertDialog.hide();
							showBusy(true);
						}
					}
					break;
				case BleSweelerRobotManager.BLE_SWEELER_ROBOT_MANAGER_CONNECTED:
					if (BleSweelerRobotManager.getInstance().isConnected())
					{
						if (mContinueCancelAlertDialog.isShowing())
						{
							mContinueCancelAlertDialog.hide();
							showBusy(true);
						}
					}
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onProductEvent(ProductEvent event)
	{
		super.onProductEvent(event);
		if (isResumed)
		{
			//On s'assure que l'event correspond bien à notre produit
			if (event.product != null && event.product.equals(device))
			{
				if (event.type == ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED)
				{
					// Keys outside 0..9999999 become 0, e.g. -5 or 12345678. A zero key is stored
					// and acknowledged to the requester without a prompt; any other value opens
					// the key prompt.
					int mKeyCode = event.body.getInt("key");
					if (mKeyCode < 0 || mKeyCode > 9999999)
					{
						mKeyCode = 0;
					}
					if (mKeyCode == 0)
					{
						device.generalData.setBluetoothKey(mKeyCode);
						device.getRequester().bluetoothKeyHasBeenHandled();
					}
					else
					{
						// askForKey overwrites this title with the default one unless
						// mbluetoothKeyError is already true.
						mAlertDlgTitle = device.generalData.getName();
						askForKey(mKeyCode, device);
					}
				}
			}
		}
	}


	public void askForKey(final int mKeyCode, final Product device)
	{
		// Trace: first prompt with flag false uses the default title and sets the flag. A wrong
		// key sets the error title, and the retry keeps it because the flag is still true. A right
		// key clears the flag.
		mAlertDlgTitle = mbluetoothKeyError ? mAlertDlgTitle : getString(R.string.clefchangeetitre);
		mbluetoothKeyError = true;
		// Status detection is stopped while prompting; nothing in this method reposts it.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		showBusy(false);
		LayoutInflater inflater = getLayoutInflater();
		// A throwaway LinearLayout parent with attachToRoot false lets the inflated view get
		// layout params without being attached to anything.
		View commentDialog = inflater.inflate(R.layout.simple_edittext_layout,new LinearLayout(mThisActivity), false);
		final EditText keyEditText = (EditText) commentDialog.findViewById(R.id.editText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mAlertDlgTitle);
		builder.setMessage(getString(R.string.clefsecuritesaisir));
		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(commentDialog);
		// Une clé de 4 digits pour les produits de type 178, 7 sinon
		keyEditText.setFilters(new InputFilter[] {new KeyInputFilter(device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO ? 4 : 7)});
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel is the only way out other than a correct key, because the dialog is made
				// non-cancelable below, and it closes the whole activity.
				finish();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				String keyString = keyEditText.getText().toString();
				// The typed key is compared as a number, so leading zeros still match: for
				// mKeyCode 42, "0042" is accepted. An empty entry counts as wrong.
				if (keyString.length() != 0 && mKeyCode == Integer.parseInt(keyString))
				{
					mbluetoothKeyError = false;
					device.generalData.setBluetoothKey(mKeyCode);
					showBusy(true);
					device.getRequester().bluetoothKeyHasBeenHandled();
				}
				else
				{
					//message mauvaise clé, on relance la demande de clé
					mAlertDlgTitle = getString(R.string.cleferronee);
					// The retry is posted instead of called directly, so the new dialog opens
					// after the current click handling and dismissal finish.
					new Handler().post(new Runnable() {
						@Override
						public void run()
						{
							askForKey(mKeyCode, device);
						}
					});
				}
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setCancelable(false);
		if (dialog.getWindow() != null)
		{
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Picks the first request after identification. A relay reads its security code over
	 * Bluetooth, otherwise goes straight to inventory. Other products read the code only on a
	 * direct Bluetooth link (no parent Bluetooth device); all other cases read the configuration.
	 */
	protected void onProductIdentification(Product product)
	{
		if (product.isRelayProduct())
		{
			if (product.communicationData.isByBluetooth()) {
				product.readSecurityCode();
			} else {
				//Hors Bluetooth on peut directement faire l'inventaire
				product.inventory();
			}
		}
		else
		{
			if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() == null)
			{
				product.readSecurityCode();
			}
			else
			{
				product.readConfiguration();
			}
		}
	}

	protected void handlePoolSetupCompletion()
	{
		showBusy(true);
		// Starts at one and is released only after the loop below has started every product
		// thread.
		CountDownLatch productLatch = new CountDownLatch( 1 );
		final ArrayList<Product> allProducts = connectedPool.getProducts();
		// Le worker final attend que chaque produit ait été traité
		final CountDownLatch doneCntDnLatch = new CountDownLatch( allProducts.size() );
		new Thread( new Worker( doneCntDnLatch, new Runnable() {
			@Override
			public void run()
			{
				// A pool without a remote identifier is registered to the user first. Success
				// clears busy, opens the main view on a cleared task and finishes this screen;
				// failure shows a connection error.
				if (connectedPool.getRemoteIdentifier().isEmpty())
				{
					NetworkingPool.INSTANCE.addConnectedPoolToUser(connectedPool, new Runnable() {
						@Override
						public void run()
						{
							showBusy(false);
							//On va sur la vue générale.
							Intent intent = App.getMainViewIntent(mThisActivity);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					}, new Runnable() {
						@Override
						public void run()
						{
							showBusy(false);
							App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
						}
					});
				}
				else
				{
					showBusy(false);
					//On va sur la vue générale.
					Intent intent = App.getMainViewIntent(mThisActivity);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		})).start();
		for (final Product device : allProducts)
		{
			new Thread( new Worker(productLatch, new Runnable() {
				@Override
				public void run()
				{
					// A product with no IJC id is registered to the user first. It is added to the
					// pool only when the pool already has a remote identifier; otherwise that step
					// is skipped.
					if (device.manufacturerData.getIdIJC().isEmpty())
					{
						//On va enregistrer le module puis l'ajouter à la piscine
						NetworkingModule.INSTANCE.addModuleToUser(device, new Runnable() {
							@Override
							public void run()
							{
								if (!connectedPool.getRemoteIdentifier().isEmpty())
								{
									//il existe déjà un id IJC pour la piscine (ajout d'un capteur)
									NetworkingPool.INSTANCE.addModuleToPool(device, connectedPool, new Runnable() {
										@Override
										public void run() {
											// For a sensor product, the first pH input found has
											// its calibration reported before counting down. A
											// sensor with no pH input, or any other product,
											// counts down at once.
											if (device.isSensorProduct()) {
												Input phSensor = null;
												for (Input input : device.inputsData.mInputs) {
													if (input.getType() == Input.SensorType.pHSensor) {
														phSensor = input;
														break;
													}
												}
												if (phSensor != null) {
													NetworkingModule.INSTANCE.reportInputCalibration(phSensor, new Runnable() {
														@Override
														public void run() {
															doneCntDnLatch.countDown();
														}
													}, new Runnable() {
														@Override
														public void run() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	showBusy(false);
																	App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
																}
															});
														}
													});
												} else {
													doneCntDnLatch.countDown();
												}
											} else {
												doneCntDnLatch.countDown();
											}
										}
									}, new Runnable() {
										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showBusy(false);
													App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
												}
											});
										}
									});
								}
								else
								{
									if (device.isSensorProduct())
									{
										Input phSensor = null;
										for (Input input: device.inputsData.mInputs)
										{
											if (input.getType() == Input.SensorType.pHSensor)
											{
												phSensor = input;
												break;
											}
										}
										if (phSensor != null)
										{
											NetworkingModule.INSTANCE.reportInputCalibration(phSensor, new Runnable() {
												@Override
												public void run()
												{
													doneCntDnLatch.countDown();
												}
											}, new Runnable() {
												@Override
												public void run()
												{
													runOnUiThread(new Runnable() {
														@Override
														public void run()
														{
															showBusy(false);
															App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
														}
													});
												}
											});
										}
										else
										{
											doneCntDnLatch.countDown();
										}
									}
									else
									{
										doneCntDnLatch.countDown();
									}
								}
							}
						}, new Runnable() {
							@Override
							public void run()
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										showBusy(false);
										App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
									}
								});
							}
						});
					}
					else
					{
						// An already registered product is added to the pool when the pool has a
						// remote identifier; otherwise it counts down directly.
						if (!connectedPool.getRemoteIdentifier().isEmpty())
						{
							NetworkingPool.INSTANCE.addModuleToPool(device, connectedPool, new Runnable() {
								@Override
								public void run()
								{
									doneCntDnLatch.countDown();
								}
							}, new Runnable() {
								@Override
								public void run()
								{
									runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											showBusy(false);
											App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
										}
									});
								}
							});
						}
						else
						{
							doneCntDnLatch.countDown();
						}
					}
				}
			} ) ).start();
		}
		// Released only after every product thread has been started, paired with the one-count
		// latch created above.
		productLatch.countDown();
	}

	protected void handlePoolSensorBackIntoOperation()
	{
		showBusy(true);
		//On cesse le mode hivernage
		NetworkingModule.INSTANCE.setModuleWinteringState(device, false, null, new Runnable() {
			@Override
			public void run() {
				showBusy(false);
				finish();
			}
		}, new Runnable() {
			@Override
			public void run() {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
			}
		});
	}

	public void showAccountConnexionRequiredPopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.loginRequired));
		// The trailing space separates the hint. Radio products get the relay hint; others whose
		// web service value is not 1 get the device hint; non-radio products with value 1 get no
		// hint.
		String message = getString(R.string.accountRequiredToUseThisFeature) + " ";
		if (device.isRadioProduct())
		{
			message += getString(R.string.makeSureTheInternetAccessOfYourDevicesRelayIsEnabled);
		}
		else if (device.generalData.getWebSrv() != 1)
		{
			message += getString(R.string.makeSureYourDeviceInternetAccessIsEnabled);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{

			}
		});
		AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}
}
