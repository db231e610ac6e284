/*
 * Shows and edits the light relay lines of one connected pool device, and sends the changes to the
 * module. Edits go into the copy that DataManager.getDeviceCache(device) returns, while device
 * holds what the module last reported. Each screen update compares the two copies to choose the
 * state text and whether the send button shows. Reads, writes and identification are started here,
 * and their results come back as ProductEvent messages, which copy module data into the cache and
 * refresh the list. Per-line radio choices and the duration dialog reach the activity through two
 * Handlers, and a 30 second delayed runnable is re-posted after each exchange.
 */
package fr.welmevio.connectedpool.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.dialogs.SpanDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LightActivity extends WFBLActivity {

	public static final int LIGHT_ACTIVITY = 4841;

	/**
	 * Set while a SpanDialog is open, so that a second tap cannot stack another one;
	 * mSpanDialogHandler clears it whatever the dialog returns.
	 */
	private boolean                   mDlgShow       = false;
	/**
	 * Index of the line whose parameters are being edited. It stays -1 until onClickParametres
	 * picks a line, and mSpanDialogHandler writes the chosen duration to this index.
	 */
	private int                       mNumWireSelected;
	private FloatingActionButton mSendButton;
	/**
	 * Builds one row per line of the cached lighting data and reports radio changes through
	 * mMsgHandler.
	 */
	private Section1Adapter       mSection1Adapter;
	private NonScrollableListView mSection1List;
	protected SwipeRefreshLayout      swipeLayout;
	private ImageView                 mRssiImageView;
	private ImageView                 mBatteryImageView;
	private ImageView mAlertImageView;

	protected boolean mImmediateStatus = false;
    protected boolean mWithUpdateLineState = true;
	/**
	 * Child-screen markers. mLaunched holds one of them so that onResume can tell a return from a
	 * child screen apart from a fresh start; LAUNCHED_WIRE is also the request code for
	 * WireActivity.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_WIRE = 2;
    private int mLaunched;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mLaunched = LAUNCHED_NONE;
		isResumed = true;
		mSendButton = findViewById(R.id.sendButton);
		mSendButton.setVisibility(View.GONE);

		// The banner bitmap is decoded to at most the screen width and a third of its height. On a
		// 1080x1920 display that is 1080x640, which keeps a large drawable from being decoded at
		// full size.
		Display display   = getWindowManager().getDefaultDisplay();
        Point   size      = new Point();
        display.getSize(size);
        int     maxWidth  = size.x;
        int     maxHeight = size.y / 3;
		// Garden-based builds hide the whole banner wrapper, so no bitmap is decoded for them.
		if (App.getInstance().isConnectedGardenBased())
		{
			findViewById(R.id.bannerWrapper).setVisibility(View.GONE);
		}
		else
		{
			((ImageView) findViewById(R.id.banner)).setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner_light, maxWidth, maxHeight));
		}

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		mSection1List = (NonScrollableListView) findViewById(R.id.section1);

		mSection1Adapter = new Section1Adapter(this, R.layout.light_listitem, mMsgHandler);
		mSection1List.setAdapter(mSection1Adapter);

		swipeLayout = findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
                        onClickRefresh(null);
					}
				});
		swipeLayout.setColorSchemeResources(R.color.primary,
				R.color.primary_dark);

		// No line is selected yet; the index only becomes valid through onClickParametres.
		mNumWireSelected = -1;

		// entête
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		// INIT DU GUID
		initGUID();

		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		// Runs after the RSSI and battery views are found, because updateState only draws those
		// icons when the views are not null.
		updateState();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_info, menu);
        Drawable drawable = menu.findItem(R.id.info).getIcon();
        // mutate gives this menu its own drawable state, so the colour filter does not tint other
        // users of the same icon resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            menu.findItem(R.id.info).setVisible(false);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue;
        // Only the info item is handled here; every other item, including home, goes to the
        // superclass.
        if (item.getItemId() == R.id.info) {
            onClickInfo(null);
            returnValue = true;
        }
        else
        {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
	protected void initGUID() {
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		// Without the ui_v3 feature, both the product photo and the banner are hidden, even when
		// onCreate has already decoded the banner.
		if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			((ImageView) findViewById(R.id.productImageView)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.banner)).setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.productImageView)).setImageDrawable(device.getPhoto(false));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set by onActivityResult just before a DFU screen is launched from the info screen, so
		// that this one resume does nothing.
		if (skipOnResume) {
			skipOnResume = false;
			return;
		}
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

		// on doit choisir une action
		if (mLaunched != LAUNCHED_NONE) {
			mLaunched = LAUNCHED_NONE;
            // Proposition de mise à jour éventuelle
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate(device);
                // With no saved last device after the push update, a fresh status read is forced.
                if (DataManager.getInstance().getLastDevice(device) == null) {
                    mWithUpdateLineState = true;
                    onClickRefresh(null);
                }
            }
            checkDifferences();
            mSection1Adapter.notifyDataSetChanged();
            mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            updateSendButton();
            updateState();
            // Restarts the periodic status check that onClickParametres and onClickRefresh cancel.
            mStatusDetectHandler.
                    postDelayed(mStatusDetectRunnable, 30 * 1000);
            return;
        }

		// avec push, si on a lu le module, on a normalement la bonne info
        // sinon, il a dû ne pas être lu
        if (hasBeenRead) {
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate(device);
            }
            requestStatus();
            return;
        }
        if (DataManager.getInstance().getLastDevice(device) != null) {
            initialChoice(true);
        } else {
            // With no last device saved, the stored current copy is dropped before reading the
            // module.
            DataManager.getInstance().dropCurrent(device);
            initialChoice(false);
        }
	}

    @Override
	protected void checkDifferences() {
        super.checkDifferences();

		// changement is true when the cache differs from the module in name or programming. The
		// cache is then saved as the current copy, and otherwise the stored copy is dropped.
		boolean changement = false;
		if (!DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(
				device.generalData.getName())) { changement = true;	}
		if (DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(
				device.lightingData)) {changement = true;}

		// ijc and top compare the cache with the last saved device when there is one, or with the
		// module data otherwise. They decide whether the module name, the programs, or both are
		// pushed through NetworkingModule and NetworkingProgram.
		boolean top = false;
		boolean ijc = false;
		if (DataManager.getInstance().getLastDevice(device)!=null)
		{
			ijc = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(
					DataManager.getInstance().getLastDevice(device).generalData.getName());
			if (DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(
					DataManager.getInstance().getLastDevice(device).lightingData)) {top = true;}
		}
		else
		{
			ijc = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(
					device.generalData.getName());
			if (DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(
					device.lightingData)) {top = true;}
		}

		if (changement)
		{
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		}
		else
		{
			DataManager.getInstance().dropCurrent(device);
		}

		if (ijc)
			NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);

		if (top)
			NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));

	}
	@Override
	protected void initialChoice(boolean selectLastOK) {

		// Offline, the screen is only redrawn from the data it already has; online, the module is
		// identified again, and its answer arrives later as a ProductEvent.
		if (!device.communicationData.isOnline() ) {
			mSection1Adapter.notifyDataSetChanged();
			updateSendButton();
			updateState();
		} else {
			// on lit, par confort
			showBusy(true);
			requestInfo();
		}
	}


    protected void updateState() {
        if (mRssiImageView != null) {
            updateRssiImage(device, mRssiImageView);
        }
        if (mBatteryImageView != null) {
            updateBatteryImage(device, mBatteryImageView);
        }
        // Starts as the in-sync text. It is replaced by the remote status string for
        // asynchronously accessed devices, or by the pending-changes text when the cached
        // programming or name differs from the module.
        String sState = String.format("%s", getString(R.string.synchroOK));
        if (device.isAsynchronouslyAccessed())
        {
            sState = Utilitaires.statusString(device);
        }
        else
        {
            if (device.lightingData.isProgrammingDifferent(
                    DataManager.getInstance().getDeviceCache(device).lightingData)) {
                sState = getString(R.string.newProgrammingToSend);
            } else {
                if (device.generalData.isNameDifferent(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                    sState = getString(R.string.newProgrammingToSend);
                }
            }
        }
        // The pending status runnable is removed before the text is set and posted again 1500 ms
        // later, so repeated calls keep only one pending update.
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        mStateTextView.setText(sState);
        updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);
        if (device.isBattery()) {
            checkBattery();
        }
    }

	public void onClickRefresh(View v) {
		// Ignored while the activity is not resumed. The swipe indicator is still not cleared in
		// that case, because the method returns before the last line.
		if (!isResumed) return;
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		mImmediateStatus = true;
		// Offline, the refresh only stops the periodic check and hides the swipe spinner.
		if (device.communicationData.isOnline()) {
			requestStatus();
		}
		swipeLayout.setRefreshing(false);
	}

	public void onClickParametres(int numLine, int id) {
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		mNumWireSelected = numLine;
		// The On choice opens the duration dialog, seeded with the line's cached ON time; any
		// other checked choice opens WireActivity for that line and waits for its result under
		// LAUNCHED_WIRE.
		if (id == R.id.onRadioButton) {
			int t = DataManager.getInstance().getDeviceCache(device).lightingStatusData.getONTime(mNumWireSelected);
			if (!mDlgShow) {
				mDlgShow = true;
				new SpanDialog(this, mSpanDialogHandler, t, true).show();
			}
		} else {
			Intent intent = new Intent(this, WireActivity.class);
			intent.putExtra("fr.welmevio.connectedpool.numWire", mNumWireSelected);
            // Set before startActivityForResult so that the request code matches the LAUNCHED_WIRE
            // case in onActivityResult, and so that onResume sees a return from a child screen.
            mLaunched = LAUNCHED_WIRE;
			startActivityForResult(intent, mLaunched);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	public void onClickParametres(View v) {

		RadioGroup rg;
		// The button sits two levels below the row view that holds offOnAutoRadioGroup. The row's
		// radio state and list position are read from there; if either parent is null, the click
		// is ignored.
		View       parent = (View) v.getParent();
		if (parent != null) {
			View rl = (View) parent.getParent();
			if (rl != null && (rg = (RadioGroup) rl.findViewById(R.id.offOnAutoRadioGroup)) != null) {
				int numLine = mSection1List.getPositionForView(v);
				int id     = rg.getCheckedRadioButtonId();
				onClickParametres(numLine, id);
			}
		}
	}

	@Override
	public void onClickTransmit(View v) {

		// Disabled first to block double sends. The error path calls updateUI from the dialog
		// button or on cancel, which enables it again.
		enableView(mSendButton, false);

		// An empty string means the cached relay programming passed the check; any other text is
		// shown as the error message.
		String error = Utilitaires.checkConsistencyRelay(DataManager.getInstance().getDeviceCache(device));
		if (error.length() == 0) {
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			// transmet le nom d'abord si change
			if (!device.generalData.getName().equals(
					DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                if (device.isWifiAndHttpV2() &&
                        !device.communicationData.isByBluetooth()) {
                    configRequest();
                } else {
                    nameRequest();
                }
			} else {
				configRequest();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(error);
			builder.setTitle(R.string.erreurspgm);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            updateUI();
						}
					});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            updateUI();
						}
					});
			AlertDialog alertDialog = builder.show();
			// The positive button only exists once the dialog is shown, so its colour is set after
			// builder.show().
			Button      btn         = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
		}
	}

	public void onClickInfo(View v) {
		// Marks the info screen as launched, so that the next onResume takes the return-from-child
		// path.
		mLaunched = LAUNCHED_INFO;
        clickInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android delivers this result before onResume. Flags set here, such as skipOnResume or
		// mLaunched, therefore steer the resume that follows.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case LAUNCHED_WIRE:
			if (resultCode == Activity.RESULT_OK) {
				mSection1Adapter.notifyDataSetChanged();
				updateSendButton();
				updateState();
			}
			break;
		case BleDfuActivity.BLE_DFU_ACTIVITY:
			// After a successful DFU the read state is reset. hasBeenRead false and mLaunched none
			// make the next onResume call initialChoice and identify the updated module again.
			if (resultCode == Activity.RESULT_OK) {
                mLaunched = LAUNCHED_NONE;
                hasBeenRead = false;
                isFirstStatus = true;
            }
            else {
                SoundPlayer.getInstance().playSound(false);
                device.communicationData.setOffLine();
                updateState();
                updateSendButton();
            }
			break;
		case InfoNGActivity.INFO_ACTIVITY:
			if (resultCode == InfoNGActivity.INFO_ACTIVITY_RESULT_DFU) {
				// The DFU activity starts straight from here, and the resume that follows this
				// result is skipped.
				skipOnResume = true;
				launchBleDfuActivity(device);
			}
			break;
		default:
			break;
		}

		// The periodic status check is only restarted for online devices that are not Bluetooth.
		if (device.communicationData.isOnline() &&
                !device.isBluetooth()) {
			mStatusDetectHandler.
					postDelayed(mStatusDetectRunnable, 30 * 1000);
		}
	}

	protected void updateSendButton() {
		int     vis;
        // Asynchronously accessed devices never show the button. Others show it when programming,
        // line status program or name differ between module and cache.
        if (device.isAsynchronouslyAccessed())
        {
            vis = View.INVISIBLE;
        }
        else
        {
            if ((device.lightingData.isProgrammingDifferent(
                    DataManager.getInstance().getDeviceCache(device).lightingData)
                    || device.lightingStatusData.isProgramDifferent(
                    DataManager.getInstance().getDeviceCache(device).lightingStatusData)
                    || device.generalData.isNameDifferent(
                    DataManager.getInstance().getDeviceCache(device).generalData.getName()))) {
                vis = View.VISIBLE;
            } else {
                vis = View.INVISIBLE;
            }
        }

        mSendButton.setVisibility(vis);
        // The enabled state is only changed while the button is visible: enabled when online,
        // disabled when offline.
        if (vis == View.VISIBLE) {
            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {
		super.onProductEvent(event);

		// it might be about another product
		if (!isResumed || event.product == null || !event.product.equals(device)) return;
		switch (event.type) {
		case ProductEvent.DEVICE_UPDATED: {
            // statut des lignes reçu
            manageUpdateLineState();
            // The first status after a read decides what the cache becomes. If a last device was
            // saved, its fields are copied into the cache with the module's status and IP address.
            // If not, the module's own data is copied in.
            if (isFirstStatus) {
                checkProductUpdate(device);

                // updated is true only when a saved last device exists, its name matches the
                // module, and the module programming matches the cache. It is handed to
                // IJCSyncAfterRead.
                boolean updated = false;
                if (DataManager.getInstance().getLastDevice(device) != null) {
                    if (!device.generalData.isNameDifferent(
                            DataManager.getInstance().getLastDevice(device).generalData.getName())
                            && !device.lightingData.isProgrammingDifferent(
                            DataManager.getInstance().getDeviceCache(device).lightingData)) {
                        updated = true;
                    }
                }
                if (DataManager.getInstance().getLastDevice(device) != null) {
                    DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                    IJCSyncAfterRead(updated);
                } else {
                    // modified has to be computed before copyFieldsTo overwrites the cache,
                    // because afterwards cache and module would always match.
                    boolean modified = !DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(
                            device.generalData.getName()) ||
                            DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(
                                    device.lightingData);
                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    // A changed module that is neither just created nor under a cellular parent is
                    // first saved as an automatic backup. Only the backup's success callback marks
                    // both data sets as just created and runs the sync.
                    if (modified &&
                            !device.generalData.isJustCreated() &&
                            !device.lightingData.isJustCreated() &&
                            !device.hasCellularParent()) {
                        final boolean lastIsIdentical = updated;
                        NetworkingModule.INSTANCE.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                            @Override
                            public void run() {
                                device.generalData.setJustCreated(true);
                                device.lightingData.setJustCreated(true);
                                IJCSyncAfterRead(lastIsIdentical);
                            }
                        }, null);
                    } else {
                        IJCSyncAfterRead(updated);
                    }
                }
            }

            // Any later DEVICE_UPDATED only refreshes line states, and onResume can now use a
            // plain status read.
            isFirstStatus = false;
            hasBeenRead = true;
            updateUI();

            NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);
            showBusy(false);

            mStatusDetectHandler.
                    postDelayed(mStatusDetectRunnable, 30 * 1000);

        }
		break;
		case ProductEvent.DEVICE_IDENTIFIED:{
            onProductIdentification(device);
        }
		break;
		// A finished write reports the sent module and program data to the remote services, then
		// restarts the periodic check.
		case ProductEvent.DEVICE_WRITTEN: {
            // transmission terminée
             updateUI();

			showBusy(false);
			NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
			NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
            if (App.getInstance().pushHasBeenReceived) {
                handleDeviceUpdate(device);
            }
			mStatusDetectHandler.
					postDelayed(mStatusDetectRunnable, 30 * 1000);
		}
		break;

			case ProductEvent.KEY_CHANGED : {
				// The serial number comes from the event body under the "key" entry.
				int numSerie = event.body.getInt("key");
				askForKey(numSerie, device);

			}
			break;
                case ProductEvent.ERROR_COM : {
                // connexion perdue
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);

                // mWarningTold keeps the lost-connection message to one showing, while the sound
                // and UI refresh happen on every error.
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                if (App.getInstance().pushHasBeenReceived) {
                    handleDeviceUpdate(device);
                }
                updateUI();
            }
            break;
		}

	}

    private void manageUpdateLineState() {
        // A snapshot of the cached line status is taken before copyStatusTo overwrites it with the
        // module's status.
        LightingStatusData initialStatus = new LightingStatusData();
        DataManager.getInstance().getDeviceCache(device).lightingStatusData.copyFieldsTo(initialStatus);
        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
        // The loop covers a fixed four lines. After the first status, each cached line state is
        // restored from the snapshot, so choices made on screen but not yet sent survive a
        // periodic read.
        for (int i = 0; i < 4; i++) {
            if (!isFirstStatus) {
                DataManager.getInstance().getDeviceCache(device).lightingStatusData.mLineState[i] = initialStatus.mLineState[i];
            }
            int tl = device.lightingStatusData.getTimeLeft(i);
            if (tl != 0) {
                device.lightingStatusData.setONTime(i, tl);
                DataManager.getInstance().getDeviceCache(device).lightingStatusData.setONTime(i, tl);
            }
        }
    }

    private void statusRefresh() {
		requestStatus();
	}

	@Override
	protected void fonctionRunnableStatusDetect() {
		requestStatus();
	}

	/*
	 * Envoie et requetes au module
	 */

	@Override
	public void enableView(View v, boolean afficher) {
		v.setEnabled(afficher);
	}

	/*
	 * Envoie de la configuration au module
	 */
	protected void configRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
	}

	/*
	 * Demande d'identification du module
	 */
	protected void requestInfo() {

        // Direct links identify the module. Asynchronously accessed devices fetch it over the
        // network instead, through asynchronousRead.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.identification();
        }
        else {
            asynchronousRead();
        }
    }

	/*
	 * Envoie du nom au module
	 */
	protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
	}

	/*
	 * Demande d'état du module
	 */
	protected void requestStatus() {
        // Offline direct devices get no read at all, and the busy indicator is left as it was.
        if (!device.isAsynchronouslyAccessed()) {
            if (device.communicationData.isOnline()) {
                showBusy(true);
                device.readState(null);
            }
        }
        else {
		    asynchronousRead();
        }
    }

    private void asynchronousRead() {
        showBusy(true);
        // The first Runnable runs when the module fetch succeeds, and the second when it fails;
        // the failure path shows a popup and refreshes the screen.
        NetworkingModule.INSTANCE.getModule(device, new Runnable() {
            @Override
            public void run() {
                updateUI();
                showBusy(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();
            }
        }, false);
    }

    /*
	 * Demande de lecture du module
	 */
	protected void requestRead() {
		showBusy(true);
		device.readConfiguration();
	}

	@Override
	protected void updateUI() {
		// Redraws the list, heading, send button and state text from the current module and cache
		// data.
		super.updateUI();
		mSection1Adapter.notifyDataSetChanged();
		mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
		updateSendButton();
		updateState();
	}

    private class Section1Adapter extends ArrayAdapter<String> {
        /**
         * Value of Message.what that mMsgHandler reads as a line state change sent from a row.
         */
        static final int           MSG_UPDATE_TRANSMIT_BUTTON = 769;
        private      Context       mContext;
        private      int           mLayoutResourceId;
        private      Handler       mParentHandler;
        /**
         * Switches row text to light grey instead of the normal black.
         */
        private      boolean       mGrayed                    = false;

        public Section1Adapter(Context context, int layoutResourceId, Handler parentHandler) {
            super(context, layoutResourceId);
            this.mContext = context;
            this.mLayoutResourceId = layoutResourceId;
            mParentHandler = parentHandler;
        }

        @Override
        public int getCount() {
            // One row per line in the cached lighting data, so the row count follows that array's
            // length.
            return DataManager.getInstance().getDeviceCache(device).lightingData.mLines.length;
        }

        /**
         * Caches the row's views, so that recycled rows skip findViewById.
         */
        class Holder {
            TextView     tvNum;
            TextView     etNom;
            TextView     tvDuree;
            Button       btProgram;
            ImageView    ivProduct;
            RadioGroup rgOffOnAuto;
            RadioButton  rbOn;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder v;
            int    c;
            if (mGrayed) {
                c = Color.LTGRAY;
            } else {
                c = ContextCompat.getColor(mThisActivity, R.color.blackcolor);
            }

            // Only new rows are inflated and set up. The program button is tinted, and the line
            // number is hidden in favour of the product icon.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                convertView = inflater.inflate(mLayoutResourceId, parent, false);
                v = new Holder();
                v.tvNum = (TextView) convertView.findViewById(R.id.numLigneTextView);
                v.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
                v.etNom = (TextView) convertView.findViewById(R.id.nomLigneTextView);
                v.tvDuree = (TextView) convertView.findViewById(R.id.dureeLigneTextView);
                v.rgOffOnAuto = (RadioGroup) convertView.findViewById(R.id.offOnAutoRadioGroup);
                v.btProgram = (Button) convertView.findViewById(R.id.programButton);
                v.btProgram.setTag(v.rgOffOnAuto.getId());
                v.rbOn = (RadioButton) convertView.findViewById(R.id.onRadioButton);
                final Drawable drawable = v.btProgram.getBackground();
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                v.tvNum.setVisibility(View.GONE);
                v.ivProduct.setVisibility(View.VISIBLE);
                convertView.setTag(v);
            }

            final int finalPosition = position;
            final int finalCouleur = c;

            v = (Holder) convertView.getTag();

            v.tvNum.setTextColor(finalCouleur);
            v.etNom.setTextColor(finalCouleur);
            v.tvDuree.setTextColor(finalCouleur);
            v.btProgram.setTextColor(finalCouleur);
            v.rgOffOnAuto.setTag(finalPosition);
            // The listener is removed before check() sets the radio state from data. Otherwise the
            // recycled listener would fire for a programmatic change and send a false state
            // message.
            v.rgOffOnAuto.setOnCheckedChangeListener(null);
            v.tvNum.setText(String.format(Locale.FRANCE, "%d.", position + 1));
            int t = DataManager.getInstance().getDevice(device).lightingStatusData.getTimeLeft(position);
            if (t == 0) {
                v.tvDuree.setVisibility(View.INVISIBLE);
            } else {
                v.tvDuree.setVisibility(View.VISIBLE);
            }

            // The value is split into two-digit quotient and remainder by 60, so 125 shows as
            // "02:05". The field is hidden when the value is zero.
            v.tvDuree.setText(String.format(Locale.FRANCE, "%02d:%02d", t / 60 , t % 60));
            // états de ligne : 0 = off, 1 = on, 2 = auto
            if (device.isLightingV2Product()) {
                if (DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(position) == 1) {
                    v.rgOffOnAuto.check(R.id.onRadioButton);
                } else {
                    if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getMode() == RelayLine.LightingMode.auto) {
                        v.rgOffOnAuto.check(R.id.autoRadioButton);
                    } else {
                        v.rgOffOnAuto.check(R.id.offRadioButton);
                    }
                }
                v.btProgram.setEnabled(((DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getMode() == RelayLine.LightingMode.auto) || (DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(position) == 1)));
            } else {
                if (DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(position) == 0) {
                    v.rgOffOnAuto.check(R.id.offRadioButton);
                } else {
                    if (DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(position) == 1) {
                        v.rgOffOnAuto.check(R.id.onRadioButton);
                    } else {
                        v.rgOffOnAuto.check(R.id.autoRadioButton);
                    }
                }
                v.btProgram.setEnabled(DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(position) != 0);
            }
            // Without ui_v3, every control is made visible first, because recycled rows may carry
            // hiding from an earlier position. Treatment and pump lines lose the On choice, and
            // undefined lines lose the program button and radio group.
            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                v.rgOffOnAuto.setVisibility(View.VISIBLE);
                v.btProgram.setVisibility(View.VISIBLE);
                v.rbOn.setVisibility(View.VISIBLE);
                v.ivProduct.setImageDrawable(ContextCompat.getDrawable(mContext, DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType().getPicto()));
                v.ivProduct.getDrawable().mutate();
                v.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                // Typed lines show their type's default name; only generic auxiliary lines show
                // their stored name.
                if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType() != PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    v.etNom.setText(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType().getDefaultName());
                } else {
                    v.etNom.setText(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getName());
                }
                if ((DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType() != PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)&&(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType() != PoolProgramming.PoolProgram.PoolProgramType.poolPump)) {
                    if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType() == PoolProgramming.PoolProgram.PoolProgramType.undefined)
                    {
                        v.btProgram.setVisibility(View.GONE);
                        v.rgOffOnAuto.setVisibility(View.INVISIBLE);
                    }
                } else {
                    v.rbOn.setVisibility(View.GONE);
                }
            } else {
                v.ivProduct.setImageDrawable(ContextCompat.getDrawable(mContext, DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getPoolAuxiliaryType().getPicto()));
                v.ivProduct.getDrawable().mutate();
                v.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                v.etNom.setText(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getName());
            }
            v.rgOffOnAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The position comes from the group's tag, which each bind resets, so a
                    // recycled row reports the line it currently shows.
                    Integer pos = (Integer) group.getTag();
                    Button  b   = ((View) group.getParent()).findViewById(R.id.programButton);
                    b.setEnabled(checkedId != R.id.offRadioButton);
                    int l, n;

                    l = DataManager.getInstance().getDeviceCache(device).lightingStatusData.getState(pos);

                    if (checkedId == R.id.offRadioButton) {
                        n = 0;
                    } else if (checkedId == R.id.onRadioButton) {
                        n = 1;
                    } else {
                        n = 2;
                    }

                    // A message is only sent when the chosen state differs from the cached one, so
                    // a click on the already-checked choice does nothing.
                    if (n != l) {
                        Message msg = Message.obtain(mParentHandler);
                        msg.what = MSG_UPDATE_TRANSMIT_BUTTON;

                        {
                            Bundle b2 = new Bundle(1);
                            b2.putInt("numWire", pos.intValue());
                            b2.putInt("state", n);
                            msg.setData(b2);
                            msg.sendToTarget();
                        }
                    }
                }
            });
            return convertView;

        }
    }

	protected Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {

			// The busy indicator is cleared even when the activity is no longer resumed and the
			// message is dropped.
			showBusy(false);
			if (!isResumed) return;

			switch (m.what) {
			case Section1Adapter.MSG_UPDATE_TRANSMIT_BUTTON: {
				int numLine = m.getData().getInt("numWire");
				int state   = m.getData().getInt("state");
                // State 1 stores On in the cache. A line without an ON time opens the duration
                // dialog and stops early; the send button and state are then updated when the
                // dialog returns.
                if (state == 1) {
                    DataManager.getInstance().getDeviceCache(device).lightingStatusData.setState(numLine, state, 0, device.lightingStatusData.getTimeLeft(numLine));
                    if (DataManager.getInstance().getDeviceCache(device).lightingStatusData.getONTime(numLine) == 0) {
                        onClickParametres(numLine, R.id.onRadioButton);
                        break;
                    }
                } else if (state == 2) {
                    if (device.isLightingV2Product()) {
                        DataManager.getInstance().getDeviceCache(device).lightingData.mLines[numLine].setMode(RelayLine.LightingMode.auto);
                        NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
                    }
                    DataManager.getInstance().getDeviceCache(device).lightingStatusData.setState(numLine, state, 0, device.lightingStatusData.getTimeLeft(numLine));
                    int[] h = new int[1];
                    int[] m1 = new int[1];
                    DataManager.getInstance().getDeviceCache(device).lightingData.mLines[numLine].mSlots[0].getTime(h, m1);
                    if (h[0] == 24 * 60) {
                        onClickParametres(numLine, R.id.autoRadioButton);
                        break;
                    }
                } else {
                    if (device.isLightingV2Product()) {
                        DataManager.getInstance().getDeviceCache(device).lightingData.mLines[numLine].setMode(RelayLine.LightingMode.off);
                        NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
                    }
                    DataManager.getInstance().getDeviceCache(device).lightingStatusData.setState(numLine, state, 0, device.lightingStatusData.getTimeLeft(numLine));
                }
                updateSendButton();
                updateState();
			}
			break;
			}
		}
	};

	protected Handler mSpanDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Cleared first, so that the dialog can be opened again whether it was confirmed or
			// cancelled.
			mDlgShow = false;

			if (m.what == SpanDialog.SPAN_OK) {
				Bundle b = m.getData();

                // The confirmed duration goes into the cached ON time of the line chosen in
                // onClickParametres.
                DataManager.getInstance().getDeviceCache(device).lightingStatusData.setONTime(mNumWireSelected, b.getInt("span_result"));
                mSection1Adapter.notifyDataSetChanged();

				updateSendButton();
				updateState();

			}

			// onClickParametres cancelled the periodic status check, so it is restarted here for
			// online devices that are not Bluetooth.
			if (device.communicationData.isOnline() &&
                    !device.isBluetooth()) {
				mStatusDetectHandler.
						postDelayed(mStatusDetectRunnable, 30 * 1000);
			}

		}
	};
}
