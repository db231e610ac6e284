/*
 * Shows and edits the settings of one pool robot device: a cleaning program picked from a list,
 * and a cycle length picked with two radio buttons. The settings live in a local SweelerRobotData
 * working copy. onResume fills it from the JSON of the device cache's first output. Each user
 * change encodes it back into that cache and pushes the cache with
 * NetworkingModule.updateIJCModule. The send button writes the cached configuration to the device
 * over Bluetooth. EventBus product and Bluetooth events for the same device, received on the main
 * thread, drive popups, sounds, saving and updateUI refreshes. A legend of tinted LED indicators
 * is built on each resume, and two of them blink.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The device, connectedPool, isResumed, mThisActivity and the BLE timeout hooks come from
 * WFBLActivity. This class decides what the screen shows and when settings are pushed or written.
 */
public class SweelerRobotActivity extends WFBLActivity {

    private FloatingActionButton mSendButton;
    /**
     * Working copy of the robot settings. It starts with default values, is overwritten from the
     * cache JSON in onResume, is changed by radio and row clicks, and is encoded back in
     * updateRemote.
     */
    private SweelerRobotData localSweelerRobotData;
    private CurvesView curvesView;

    private SweelerRobotRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    /**
     * This one final instance is kept so that updateUI can detach exactly this object before it
     * may attach it again. A new listener each time could not be removed.
     */
    private final RecyclerView.OnItemTouchListener limitedAccessTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Empty
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Empty
        }
    };

    /**
     * The array order is the row order of the list. A row's section position indexes straight into
     * this array, and its length (4) is the row count when a device is present.
     */
    private SweelerRobotData.Program[] availablePrograms = new SweelerRobotData.Program[]{
            SweelerRobotData.Program.floor,
            SweelerRobotData.Program.walls,
            SweelerRobotData.Program.floorAndWalls,
            SweelerRobotData.Program.cyclingFloorAndWalls
    };

    private RadioGroup cycleRadioGroup;
    private RadioButton shortCycleButton, longCycleButton;

    private ImageView blueColorImageView;
    private ImageView purpleColorImageView;
    private ImageView flashingYellowColorImageView;
    private ImageView steadyOnYellowColorImageView;
    private ImageView redColorImageView;

    private CardView cycleRadioGroupWrapper;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {

        // The layout and toolbar are set up before the device check, so the screen has content
        // even when it finishes at once.
        super.onCreate(_savedInstanceState);

        setContentView(R.layout.sweeler_robot_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Without a device the activity finishes and returns before any other view or data field
        // is assigned. Android then goes to onDestroy without calling onResume, which dereferences
        // those fields.
        if (device == null) {
            finish();
            return;
        }

        // Holds default values until onResume decodes the cached JSON over it.
        localSweelerRobotData = new SweelerRobotData();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        String head = getString(R.string.sweelerRobot);
        mEnteteTextView.setText(head);

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cycleRadioGroup = findViewById(R.id.cycleRadioGroup);
        shortCycleButton = findViewById(R.id.shortCycleRadioButton);
        longCycleButton = findViewById(R.id.longCycleRadioButton);
        shortCycleButton.setText(getString(R.string.shortCycle1h));
        longCycleButton.setText(getString(R.string.longCycle2h));

        recyclerView = findViewById(R.id.recyclerView);
        // The section needs the concrete activity to read availablePrograms and
        // localSweelerRobotData and to call updateRemote and updateUI from row clicks.
        recyclerViewAdapter = new SweelerRobotRecyclerViewAdapter(((SweelerRobotActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Dividers are added only when the app is not garden-based. Returning true from
        // drawDividerFor puts a divider under every row.
        if (!App.getInstance().isConnectedGardenBased()) {
            recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
                @Override
                public boolean drawDividerFor(View view, RecyclerView rv) {
                    return true;
                }
            });
        }

        cycleRadioGroupWrapper = findViewById(R.id.cycleRadioGroupWrapper);
        blueColorImageView = findViewById(R.id.blueColorImageView);
        purpleColorImageView = findViewById(R.id.purpleColorImageView);
        flashingYellowColorImageView = findViewById(R.id.flashingYellowColorImageView);
        steadyOnYellowColorImageView = findViewById(R.id.steadyOnYellowColorImageView);
        redColorImageView = findViewById(R.id.redColorImageView);
    }

    ///////////////////
    ///// Options /////
    ///////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        Drawable d = menu.findItem(R.id.item_settings).getIcon();
        // mutate() gives the icon its own state, so the toolbar tint does not spread to other
        // users of the same drawable resource.
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_settings) {
            onClickSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A demo pool is replaced by a fresh empty ConnectedPool on leaving. Otherwise every demo
        // device in the DataManager list is removed from the current pool before the normal back
        // navigation.
        if (connectedPool.isDemo()) {
            connectedPool = new ConnectedPool();
        } else {
            for (int i = 0; i < DataManager.getInstance().getDevicesList().size(); i++) {
                if (DataManager.getInstance().getDevicesList().get(i).isDemo()) {
                    connectedPool.removeDevice(DataManager.getInstance().getDevicesList().get(i));
                }
            }
        }
        super.onBackPressed();
    }

    //////////////////////////
    ///// Click Settings /////
    //////////////////////////

    private void onClickSettings() {
        Intent mIntentSettings = new Intent(this, SweelerRobotPoolShapeSettingsActivity.class);
        // The settings screen is started for a result with request code 4041. The slide animations
        // must be set right after starting it to apply to this transition.
        startActivityForResult(mIntentSettings, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /////////////////////////////////////////////////////
    ///// Sauvegarde des données de cette activité /////
    /////////////////////////////////////////////////////

    @Override
    protected void onSaveInstanceState(Bundle _outState) {
        // Only the superclass state is saved. The robot settings are rebuilt from the device cache
        // in onResume, not from this bundle.
        super.onSaveInstanceState(_outState);
    }

    ////////////////////////////////////
    ///// Reprise de cette activité /////
    ////////////////////////////////////

    @Override
    protected void onResume() {

        super.onResume();

        ensureBleIsAvailable();

        // Only output 0 of the device cache carries the robot JSON. When it is null, the local
        // data keeps its current values: the defaults from onCreate, or edits made earlier in this
        // session.
        if (DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON() != null) {
            localSweelerRobotData.jsonDecode(DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON());
        }

        // Each indicator uses the same round drawable with a different tint. Every copy is mutated
        // so one tint does not recolor the others.
        Drawable bmpBlue = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpBlue.mutate();
        bmpBlue.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorBlue), PorterDuff.Mode.SRC_ATOP);
        blueColorImageView.setImageDrawable(bmpBlue);

        Drawable bmpPurpleOff = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpPurpleOff.mutate();
        bmpPurpleOff.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorPurple), PorterDuff.Mode.SRC_ATOP);
        // The off frame is the same tinted circle at alpha 0. With 1000 ms per frame the purple
        // dot shows for one second and hides for one, a 2 s cycle. AnimationDrawable loops by
        // default because it is not one-shot.
        bmpPurpleOff.setAlpha(0);
        AnimationDrawable purpleAnimation = new AnimationDrawable();
        purpleAnimation.addFrame(bmpPurpleOff, 1000);
        Drawable bmpPurpleOn = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpPurpleOn.mutate();
        bmpPurpleOn.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorPurple), PorterDuff.Mode.SRC_ATOP);
        purpleAnimation.addFrame(bmpPurpleOn, 1000);
        purpleColorImageView.setImageDrawable(purpleAnimation);

        Drawable bmpYellowOff = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpYellowOff.mutate();
        bmpYellowOff.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), PorterDuff.Mode.SRC_ATOP);
        // Same pattern as purple: a transparent frame, then a yellow frame, 1000 ms each. This
        // sets flashing yellow apart from the steady yellow built below.
        bmpYellowOff.setAlpha(0);
        AnimationDrawable flashingYellowAnimation = new AnimationDrawable();
        flashingYellowAnimation.addFrame(bmpYellowOff, 1000);
        Drawable bmpYellowOn = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpYellowOn.mutate();
        bmpYellowOn.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), PorterDuff.Mode.SRC_ATOP);
        flashingYellowAnimation.addFrame(bmpYellowOn, 1000);
        flashingYellowColorImageView.setImageDrawable(flashingYellowAnimation);

        Drawable bmpSteadyYellow = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpSteadyYellow.mutate();
        bmpSteadyYellow.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), PorterDuff.Mode.SRC_ATOP);
        steadyOnYellowColorImageView.setImageDrawable(bmpSteadyYellow);

        Drawable bmpRed = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        bmpRed.mutate();
        bmpRed.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorRed), PorterDuff.Mode.SRC_ATOP);
        redColorImageView.setImageDrawable(bmpRed);

        // A latch with count 1 is handed to both Workers and counted down only after both threads
        // have started. Anything waiting on it is released for both at once.
        CountDownLatch startSignal = new CountDownLatch(1);
        new Thread(new Worker(startSignal, new Runnable() {
            @Override
            public void run() {
                // The cast relies on onResume having just put an AnimationDrawable into this view.
                // Any other drawable there would throw ClassCastException on this thread.
                AnimationDrawable purpleAnimation = (AnimationDrawable) purpleColorImageView.getDrawable();
                purpleAnimation.start();
            }
        })).start();
        new Thread(new Worker(startSignal, new Runnable() {
            @Override
            public void run() {
                AnimationDrawable flashingYellowAnimation = (AnimationDrawable) flashingYellowColorImageView.getDrawable();
                flashingYellowAnimation.start();
            }
        })).start();
        startSignal.countDown();

        // Called last so the radio buttons and list reflect the data decoded above.
        updateUI();
    }

    @Override
    protected void updateUI() {

        super.updateUI();


        // The listener is removed before the programmatic setChecked calls. Otherwise checking a
        // button here would fire updateRemote and updateUI again from inside updateUI.
        cycleRadioGroup.setOnCheckedChangeListener(null);

        // 60 checks the short button and 120 the long one. Any other value, for example 90, leaves
        // whatever check state the group already had.
        switch (localSweelerRobotData.duration) {
            case 60:
                shortCycleButton.setChecked(true);
                break;
            case 120:
                longCycleButton.setChecked(true);
                break;
            default: {
                // don't check anything
                break;
            }
        }

        cycleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.shortCycleRadioButton:
                        // The short cycle needs a major software version above 1. Example: version
                        // 1, duration 120, user taps short. The popup shows, duration stays 120,
                        // updateRemote pushes 120 again, and updateUI re-checks the long button.
                        if (device.manufacturerData.getMajorVSoft() > 1) {
                            localSweelerRobotData.duration = 60;
                        } else {
                            showFeatureUnavailablePopup();
                        }
                        break;
                    case R.id.longCycleRadioButton:
                        localSweelerRobotData.duration = 120;
                        break;
                    default: {
                        break;
                    }
                }

                // Every checked change, including a refused one, re-encodes the settings, pushes
                // them, and re-syncs the radio buttons with the data.
                updateRemote();
                updateUI();
            }
        });

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateSendButton();

        // Detaching first means the list takes touches again as soon as access is no longer
        // limited. The radio buttons are only disabled here and are not enabled again in this
        // method.
        recyclerView.removeOnItemTouchListener(limitedAccessTouchListener);
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            shortCycleButton.setEnabled(false);
            longCycleButton.setEnabled(false);

            // Returning true from onInterceptTouchEvent swallows every touch on the list, so
            // program rows cannot be selected under limited access. A single shared listener is
            // attached while access stays limited.
            recyclerView.addOnItemTouchListener(limitedAccessTouchListener);
        }

    }

    /**
     * The OK listener is empty. The button's default dismissal is all that is needed.
     */
    public void showFeatureUnavailablePopup() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.featureUnavailable));
        alertBuilder.setMessage(getString(R.string.yourRobotVersionIsNotCompatibleWithThisFeature));
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alert = alertBuilder.show();

        // getButton only returns the button once the dialog is shown, so the color is set after
        // show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Rebuilds the JSON from scratch out of the whole local data, so output 0 of the cache always
     * holds the full current settings. Both callbacks passed to updateIJCModule only call
     * updateUI, so either outcome just refreshes the screen.
     */
    private void updateRemote() {

        // save the robot settings
        JSONObject ipxDataJSON = new JSONObject();
        localSweelerRobotData.jsonEncode(ipxDataJSON);
        DataManager.getInstance().getDeviceCache(device).outputs.get(0).setIpxDataJSON(ipxDataJSON);

        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device),
                new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                }
        );
    }

    @Override
    protected void handleDeviceUpdate(Product _device) {

        // Acts only while resumed and only for this screen's device. A non-null last device state
        // from DataManager shows the module update popup, otherwise it is hidden, and the screen
        // is refreshed either way.
        if (isResumed && device != null && device.equals(_device)) {
            if (DataManager.getInstance().getLastDevice(_device) != null) {
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            } else {
                App.getInstance().hideModuleUpdatePopup();
            }
            updateUI();
        }
    }

    /**
     * Writes the cached configuration, which includes the JSON stored by updateRemote, to the
     * device. The busy state shown here is cleared in the ERROR_COM branch of onProductEvent.
     */
    protected void configRequest() {
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    ////////////////////////
    ///// Click Button /////
    ////////////////////////

    @Override
    public void onClickTransmit(View _view) {
        // The button is disabled before writing to block repeated writes. The queued status-detect
        // callback is removed so it does not run while the configuration request is in progress.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * The button is visible with a device and enabled only when it talks over Bluetooth and a
     * BluetoothDevice is known. Example: a device reached another way shows a disabled button.
     * Limited access hides it whatever was decided before.
     */
    protected void updateSendButton() {

        int tmpVisibility = (device == null) ? View.INVISIBLE : View.VISIBLE;
        mSendButton.setVisibility(tmpVisibility);

        if (tmpVisibility == View.VISIBLE) {
            if (device != null && device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }

        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            mSendButton.setVisibility(View.INVISIBLE);
        }
    }

    ///////////////////////////////////////
    ///// Réception de notifications /////
    ///////////////////////////////////////

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent _productEvent) {

        // Events are ignored while paused, without a product, or for any other product than this
        // screen's device.
        if (!isResumed || _productEvent.product == null || !_productEvent.product.equals(device)) {
            return;
        }

        switch (_productEvent.type) {
            case ProductEvent.ERROR_COM:
                showBusy(false);
                updateUI();
                // Only a communication error whose body has a timeout key adds the write-timeout
                // popup on top of clearing busy and refreshing.
                if (_productEvent.body.containsKey("timeout")) {
                    showBleWriteTimeoutPopup();
                }
                break;
            case ProductEvent.DEVICE_UPDATED:
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
            // After a successful write the product is saved locally, then the device itself is
            // uploaded, not the cache object that updateRemote sends. The first runnable reports
            // module and program data as sent. The second shows the no-internet popup.
            case ProductEvent.DEVICE_WRITTEN:
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);

                DataManager.getInstance().saveProduct(device);
                NetworkingModule.INSTANCE.updateIJCModule(
                        device,
                        new Runnable() {
                            @Override
                            public void run() {
                                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                                NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                                updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                updateUI();
                            }
                        }
                );

                break;
            default:
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent _bluetoothEvent) {

        // The superclass runs first so its Bluetooth handling happens even for events about other
        // devices, which this method then ignores.
        super.onBluetoothEvent(_bluetoothEvent);

        if (!isResumed || _bluetoothEvent.product == null || !_bluetoothEvent.product.equals(device)) {
            return;
        }

        switch (_bluetoothEvent.type) {
            // Only scan events refresh the screen, which can enable the send button once a
            // BluetoothDevice becomes known.
            case BluetoothEvent.BLUETOOTH_SCAN:
                updateUI();
                break;
            default:
                break;
        }
    }

    /**
     * First BLE timeout prompt. Cancel calls bleTimeoutStop and Continue calls bleTimeoutContinue.
     * It is not cancelable, so the user must choose one. The dialog is kept in
     * mContinueCancelAlertDialog for the base class.
     */
    @Override
    protected void showMsgBleTimeout1() {

        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(getString(R.string.unableToConnectToYourRobotText));
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleTimeoutStop();
            }
        });
        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleTimeoutContinue();
            }
        });
        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Second timeout prompt, with only OK, which stops the timeout handling through
     * bleTimeoutStop.
     */
    @Override
    protected void showMsgBleTimeout2() {

        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.unableToConnectToYourRobotText2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleTimeoutStop();
            }
        });
        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Shown for a communication error carrying a timeout key, with the write-error message. OK
     * stops the timeout handling like the other prompts.
     */
    protected void showBleWriteTimeoutPopup() {
        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(getString(R.string.sweelerRobotWriteError));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleTimeoutStop();
            }
        });
        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * One section, keyed "0", holds all program rows.
     */
    private class SweelerRobotRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public SweelerRobotRecyclerViewAdapter (SweelerRobotActivity _activity) {

            super();

            // Section 1
            addSection(String.valueOf(0), new CleaningProgramsSection(
                    _activity,
                    getString(R.string.cleaningProgram),
                    0));

        }

        /**
         * Goes through the activity field rather than this, which is the same instance once
         * onCreate has assigned it. A full rebind moves the checkmark to the selected program.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Static, so it holds the activity explicitly. Rows read and change that activity's settings
     * and call its updateRemote and updateUI.
     */
    static class CleaningProgramsSection extends Section {

        SweelerRobotActivity activity;
        String title;
        int index;

        public CleaningProgramsSection(SweelerRobotActivity _activity, String _title, int _index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            activity = _activity;
            title = _title;
            index = _index;
        }

        @Override
        public int getContentItemsTotal() {
            // With no device the section has zero rows, so only the header would show.
            if (activity.device != null) {
                return activity.availablePrograms.length;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder _holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) _holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SweelerRobotModeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder _holder, final int _position) {
            SweelerRobotModeViewHolder sweelerRobotModeViewHolder = (SweelerRobotModeViewHolder) _holder;

            // The position is relative to the section, so it indexes availablePrograms directly.
            // Row 0 is the first program in the array.
            sweelerRobotModeViewHolder.tvTitle.setText(activity.availablePrograms[_position].getStringRepresentation());

            sweelerRobotModeViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click stores the program, pushes the settings, then refreshes, and the
                    // refresh rebinds every row.
                    activity.localSweelerRobotData.program = activity.availablePrograms[_position];
                    activity.updateRemote();
                    activity.updateUI();
                }
            });

            // The checkmark shows only on the row whose program is the same reference as the
            // stored one. Every other row hides it, so a recycled view does not keep a stale mark.
            sweelerRobotModeViewHolder.ivAlert.setVisibility((activity.localSweelerRobotData.program == activity.availablePrograms[_position]) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share one view type, so they use one holder and layout.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Reuses the generic programming list row layout. Only the title and the check icon are
         * used, and the other widgets are hidden once when the holder is created.
         */
        class SweelerRobotModeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public SweelerRobotModeViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // The checkmark is tinted with the primary color on a mutated copy, so other uses
                // of the checkmark drawable keep their own color.
                Drawable bmp = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                bmp.mutate();
                bmp.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(bmp);

                // For this one, reset all visible items
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

}
