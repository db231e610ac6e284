package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SensorActivity extends WFBLActivity {

    public static final int SENSOR_ACTIVITY = 4321;
    protected FloatingActionButton mSendButton;
    protected Section1Adapter mSection1Adapter;

    protected NonScrollableListView mSection1List;

    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;
    private int mLaunched;

    private ImageView mRssiImageView, mAlertImageView,  mDialogTimeImageView;

    protected boolean mBatteryReported;
    private ImageView mBatteryImageView;

    protected SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensors_activity);

        // The connection-lost warning is re-armed each time the activity is created.
        mWarningTold = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // Hidden until updateSendButton runs. From then on it switches between VISIBLE and
        // INVISIBLE, never back to GONE.
        mSendButton.setVisibility(View.GONE);

        mLaunched = LAUNCHED_NONE;

        mBatteryReported = false;


        // Obtain display parameters
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The banner is decoded for the full width and a third of the height to limit bitmap
        // memory. Garden-based apps skip decoding, and INVISIBLE keeps the banner's layout space.
        int height = size.y / 3;

        // Put banner
        ImageView banner = (ImageView) findViewById(R.id.banner);
        if (App.getInstance().isConnectedGardenBased()) {
            banner.setVisibility(View.INVISIBLE);
        } else {
            Bitmap decodedBitmap = Utilitaires.decodeSampledBitmapFromResource(this.getResources(), R.drawable.banner, width, height);
            banner.setImageBitmap(decodedBitmap);
        }

        // Get status images
        mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
        mDialogTimeImageView = (ImageView) findViewById(R.id.dialogTimeImageView);

        mDialogTimeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTimeStatusDetailsPopup();

            }
        });

        // Create adapter for the section1 list view
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // The adapter keeps a reference to device. Rows reflect its current inputs each time
        // notifyDataSetChanged is called.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, device);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });

        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);


        // Get state picture
        initGUID();

        // Get images of battery and level
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);

        // Get state text view
        mStateTextView = (TextView) findViewById(R.id.stateTextView);
        // mEnteteTextView is assigned in initGUID, which must therefore run before this line.
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);

        // Change the menu color
        Drawable menuItem = menu.findItem(R.id.info).getIcon();
        // mutate keeps the tint from spreading to other drawables loaded from the same resource.
        menuItem.mutate();
        int color = ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color);
        menuItem.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.info:
                onClickInfo(null);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * initGUID
     */
    @Override
    protected void initGUID() {

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        // Determine the image to display
        Drawable image = null;
        int typeAppareil = device.manufacturerData.getType();
        // Any type not listed leaves image null, which clears the product picture.
        switch (typeAppareil) {
            case CtesWFBL.MTYPE_LRMS_US:
                image = ContextCompat.getDrawable(this, R.drawable.lr_ms_photo);
                break;
            case CtesWFBL.MTYPE_LRFL_US:
                image = ContextCompat.getDrawable(this, R.drawable.lr_fl_photo);
                break;
            case CtesWFBL.MTYPE_LRMS_EU:
                image = ContextCompat.getDrawable(this, R.drawable.lr_ms_photo);
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
                image = ContextCompat.getDrawable(this, R.drawable.lr_fl_photo);
                break;
        }
        // Draw depending on type
        ImageView productImageView = (ImageView) findViewById(R.id.productImageView);
        productImageView.setImageDrawable(image);
    }

    @Override
    protected void initialChoice(boolean dialog) {
        // If the IJC is directly reachable by the smartphone
        if (device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            {
                requestInfo();
            }
        } else {
            // Update the UI
            updateUI();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Set just before launching the DFU activity. It skips exactly one resume, so returning
        // from that screen does not start a status read or connection.
        if (skipOnResume) {
            skipOnResume = false;
            return;
        }

        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        // Avoid the cancel case
        if (mLaunched != LAUNCHED_NONE) {
            // Verify if need and send an update notification to GARDEN if necessary.
            if (App.getInstance().pushHasBeenReceived == true) {
                handleDeviceUpdate(device);
            }
            // Coming from clickInfo
            if (mLaunched == LAUNCHED_INFO) {
                mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                updateUI();
            } else {    // Coming from handleSection1ListClick()
                updateUI();
            }
            // Reset before checkDifferences so that the next resume without a child screen takes
            // the "previous screen" branch.
            mLaunched = LAUNCHED_NONE;
            checkDifferences();

            // Print current values in the status
            mSection1Adapter.notifyDataSetChanged();


            // With a parent Bluetooth device the status is read now. Otherwise only the 30 s poll
            // picks up the change.
            if (device.communicationData.getParentBluetoothDevice() != null) {
                requestStatus();
            } else {
                // TODO take in account the modified parameters ?
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        } else {    // Not coming from one of the dialogs but from previous screen
            // Order of checks: a device already read only refreshes. A saved last device is used
            // for the status request. With neither, the current backup is dropped before the first
            // contact.
            if (hasBeenRead == true) {
                // Verify if the push has not been 'eaten'
                if (App.getInstance().pushHasBeenReceived == true) {
                    handleDeviceUpdate(device);
                }
                onClickRefresh(null);
            } else if (DataManager.getInstance().getLastDevice(device) != null) {
                // Last read considered the best for status request
                initialChoice(true);
            } else {
                // Exit the status mode and kill the current backup
                DataManager.getInstance().dropCurrent(device);
                initialChoice(false);
            }
        }

    }


    /**
     * checkDifferences
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        // Variable which is true when the IJC needs to be updated on GARDEN.
        // We want to update the IJC each time something different to the last updated is reported.
        boolean isDifferent = false;

        // isDifferent compares the cache against the last saved device when one exists, and
        // against the live device otherwise. Only this decides whether the module is pushed with
        // updateIJCModule.
        if (DataManager.getInstance().getLastDevice(device) != null) {
            if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(DataManager.getInstance().getLastDevice(device))
                    || DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(DataManager.getInstance().getLastDevice(device))) {
                isDifferent = true;
            }
        } else {
            if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)
                    || DataManager.getInstance().getDeviceCache(device).isRemoteConfigurationDifferent(device)) {
                isDifferent = true;
            }
        }

        // Compare with the cache IJC as it allows to verify if the association of sensors is happening
        if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)) {
            // Save as last device to ask for programming later.
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        } else {
            // IJC has the same configuration that the most recent saved in 'save as' mode
            DataManager.getInstance().dropCurrent(device);
        }

        if (isDifferent) {
            // This module has been updated so the IJC Module on GARDEN need to be updated as well.
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);
        }
    }

    /**
     * updateSendButton
     */
    protected void updateSendButton() {
        boolean show = false;

        // Check differences respect to last as is the one that would become if programmed
        if (device.isAsynchronouslyAccessed() == false
            && device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device))) {
            show = true;
        }

        // Set visibility of button.
        mSendButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);    // INVISIBLE to keep the layout

        if (show) {
            // A visible button is enabled only while the device is online. After a failed update
            // in onActivityResult the device is set offline, so the button shows but cannot be
            // pressed.
            if (device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }



    /**
     * enableView
     *
     * @param view
     * @param state
     */
    @Override
    public void enableView(View view, boolean state) {
        view.setEnabled(state);
    }


    /**
     * onActivityResult
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Customize the response depending of the activity launched for result
        switch (requestCode) {
            case BleDfuActivity.BLE_DFU_ACTIVITY: {
                // On success the screen is reset to first-contact state. The next resume then goes
                // through initialChoice, and the next status read repeats the first-status
                // handling.
                if (resultCode == RESULT_OK) {
                    // Reset the device as from scratch
                    mLaunched = LAUNCHED_NONE;
                    hasBeenRead = false;
                    isFirstStatus = true;
                } else {
                    // The update has been required and has been cancelled or hasn't be able to make
                    // go back to setAsPaired to tell back end.
                    SoundPlayer.getInstance().playSound(false);
                    device.communicationData.setOffLine();
                    updateUI();
                }
                break;
            }
            case InfoNGActivity.INFO_ACTIVITY: {
                // Answer from options menu
                if (resultCode == InfoNGActivity.INFO_ACTIVITY_RESULT_DFU) {
                    // Avoid the connect call
                    skipOnResume = true;
                    launchBleDfuActivity(device);
                }
                break;
            }
        }
    }

    /**
     * showValveDefauts
     *
     * @param numStation
     */
    protected void showValveDefauts(String numStation) {
        // The title reads "station", then the station number, then the defect text. The button
        // only dismisses the dialog.
        String text = String.format("%s %s %s", getString(R.string.station), numStation, getString(R.string.endefaut));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(text);
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.show();
        // AlertDialog returns its buttons only once the dialog is shown, so the color is applied
        // after show().
        Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    // Update status string
    protected void updateState() {
        // Set the battery and rssi levels if known
        if (mRssiImageView != null) {
            updateRssiImage(device, mRssiImageView);
        }

        if (mBatteryImageView != null) {
            updateBatteryImage(device, mBatteryImageView); // Update image depending on battery level
        }

        updateValveSensorTimeAlert(device, mAlertImageView);
        updateLoRaStatus(device, mDialogTimeImageView);

        // Get the current status
        String statusString = getString(R.string.synchroOK);
        // Status text priority: busy device, then pending changes, then synchroOK.
        if (device.isAsynchronouslyAccessed()) {
            // Compute status string
            statusString = Utilitaires.statusString(device);
        } else if (device.isConfigurationDifferent(DataManager.getInstance().getDeviceCache(device))) {
            // Prepare content
            statusString = getString(R.string.newProgrammingToSend);
        }

        // Update the status text view. Remove pending requests on update
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
        // Set the get the new status regardless of the origin
        mStateTextView.setText(statusString);

        // If not busy
        if (!device.isAsynchronouslyAccessed()) {
            // Launch the new string to display changes
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 1500);
        }

        // Check battery level if not already reported
        if (device.isBattery())
            checkBattery();

    }

    /**
     * onClickInfo
     *
     * @param v
     */
    public void onClickInfo(View v) {
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    /**
     * onClickTransmit
     *
     * @param v
     */
    @Override
    public void onClickTransmit(View v) {
        enableView(mSendButton, false);
        // Stop request by mistake
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        // Need to send different call if it is by the new method
        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
            // The name changed on the value to send to GARDEN
            if (device.isWifiAndHttpV2() && !device.communicationData.isByBluetooth()) {
                // Update the name and the configuration from the cache as both may have changed
                configRequest();
            } else {
                nameRequest();
            }
        } else {
            configRequest();
        }
    }

    /**
     * handleSection1ListClick
     *
     * @param row
     */
    public void handleSection1ListClick(int row) {
        // Start activity
        Intent i = new Intent(mThisActivity, SensorInputDataCollectionActivity.class);
        i.putExtra("fr.welmevio.connectedpool.input", row);
        mLaunched = LAUNCHED_INPUT;
        startActivity(i);

        // Set transition animation
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickRefresh(View v) {
        // Refresh is ignored while not resumed. The swipe spinner stops at once, not when the read
        // completes, and requestStatus itself does nothing when busy or offline.
        if (!isResumed) {
            return;
        }

        // Stop request by mistake
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        // Information must be requested
        requestStatus();

        // Stop refresh
        swipeLayout.setRefreshing(false);
    }

    /**
     * configRequest
     */
    protected void configRequest() {
        // Like the other requests, this does nothing while the device is being accessed, so a
        // repeated tap is dropped. showBusy is turned on only when a request is really sent.
        if (device.isAsynchronouslyAccessed() == false) {
            showBusy(true);
            // Send the configuration concerned with the treatment
            // Update the programming from the user data supplied.
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    /**
     * requestInfo
     * <p>
     * Obtain basic module Info and notify remote that has been obtained.
     */
    protected void requestInfo() {
        if (device.isAsynchronouslyAccessed() == false) {
            showBusy(true);
            device.identification();
        }

    }

    /**
     * nameRequest
     */
    protected void nameRequest() {
        if (device.isAsynchronouslyAccessed() == false) {
            showBusy(true);
            // Send the name concerned with the treatment
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * requestStatus
     */
    protected void requestStatus() {
        // A status read also requires the device to be online, unlike the other requests.
        if (device.isAsynchronouslyAccessed() == false
            && device.communicationData.isOnline()) {
            // On screen
            showBusy(true);
            // Read information. Means that the status must always be read before.
            device.readState(null);
        }
    }

    protected void requestRead() {
        if (device.isAsynchronouslyAccessed() == false) {
            showBusy(true);
            // Read configuration first
            device.readConfiguration();
        }
    }

    /**
     * updateUI
     */
    @Override
    protected void updateUI() {
        // Perform base class job
        super.updateUI();

        // Update the entete
        mEnteteTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

        // Status list
        mSection1Adapter.notifyDataSetChanged();
        updateSendButton();
        updateState();

    }

    // ***********************
    // Observers
    // ***********************
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Perform base class job
        super.onProductEvent(event);

        // Only act when resumed
        if (!isResumed)
            return;

        // Every event first goes through the base class, even when paused. After that, only events
        // for this activity's own device are handled here. Events with no product or for another
        // product stop at this point.
        if (event.product == null || !event.product.equals(this.device)) {
            return;
        }
        switch (event.type) {
            case ProductEvent.ERROR_COM: // Connection failed
                SoundPlayer.getInstance().playSound(false);
                // Stop busy animation
                showBusy(false);
                // Display message (Add button listener ? Later time)
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                // In case the push has not update the hasBeenRead
                if (App.getInstance().pushHasBeenReceived == true) {
                    handleDeviceUpdate(device);
                }
                // Print new state
                updateUI();
                break;
            case ProductEvent.DEVICE_UPDATED: // Status read
                // Verify if need and send an update notification to GARDEN if necessary.
                // This should be done first in case Garden sends a wrong value that needs to be
                // changed.
                if (isFirstStatus) {
                    checkProductUpdate(device);
                    // This is computed once, before the cache is touched. Both branches below pass
                    // it to IJCSyncAfterRead, including the deferred call inside the backup
                    // callback, which is why it must stay effectively final.
                    boolean lastIsIdentical = (DataManager.getInstance().getLastDevice(device) != null)
                            && (!device.isConfigurationDifferent(DataManager.getInstance().getLastDevice(device)));
                    // A saved last device takes priority over the live one. Its configuration goes
                    // into the cache, while status and IP address still come from the device just
                    // read.
                    if (DataManager.getInstance().getLastDevice(device) != null) {
                        // Restore the last saved configuration in the cache
                        DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        DataManager.getInstance().getDeviceCache(device).communicationData.setIPAddress(device.communicationData.getIPAddress());
                        IJCSyncAfterRead(lastIsIdentical);
                    } else {
                        // Save the original content
                        boolean isModified = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device);
                        // Copy the device to the local device
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        // Copy status: battery, rssi, and time
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        // Check if backup should be performed first. Avoid backup of devices just created as it will be done
                        // by the GARDEN App.
                        if (isModified && !device.generalData.isJustCreated() && !device.hasCellularParent()) {
                            NetworkingModule.INSTANCE.addBackup(device, mThisActivity.getString(R.string.automaticBackup), new Runnable() {
                                @Override
                                public void run() {
                                    // Marking the device as just created means any later pass
                                    // through this branch skips the backup.
                                    device.generalData.setJustCreated(true);
                                    IJCSyncAfterRead(lastIsIdentical);
                                }
                            }, null);
                        } else {
                            IJCSyncAfterRead(lastIsIdentical);
                        }
                    }
                }
                // These flags are set on every status read. The block above runs only while
                // isFirstStatus is true, which onActivityResult sets back to true after a
                // successful 4641 result.
                isFirstStatus = false;
                hasBeenRead = true;
                statusHasBeenDone = true;
                // Print new state
                updateUI();
                // Update overview in Garden.
                // If not done, when the IJC is programmed, a push is sent and
                // wrong battery levels, etc... are used/saved.
                NetworkingModule.INSTANCE.updateIJCModuleStatus(device, null, null);
                // Stop busy animation
                showBusy(false);
                // Each status read schedules the next poll 30 s later. onClickRefresh and
                // onClickTransmit remove any pending poll first, so only one stays queued.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);  // Continue the regular polls
                break;
            case ProductEvent.DEVICE_WRITTEN: // Configuration written
                // Print the new state
                updateUI();
                // Stop busy animation
                showBusy(false);
                // Configuration has been written so it is correct for review for connected devices only
                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                // In case the push has not update the hasBeenRead
                if (App.getInstance().pushHasBeenReceived == true) {
                    handleDeviceUpdate(device);
                }
                // TODO take in account the modified parameters ?
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;
            case ProductEvent.DEVICE_IDENTIFIED: // Identification ready
                onProductIdentification(device);
                break;
            case ProductEvent.KEY_CHANGED: // Key requested
                // event.body must carry an int under "key" for this event type.
                askForKey(event.body.getInt("key"), device);
                break;
            default:
        }

    }

    /**
     * fonctionRunnableStatusDetect
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        // Nothing to do on status detection
    }

    /**
     * Section1Adapter
     */
    protected class Section1Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;
        private int mColor;

        /**
         * Section1Adapter
         *
         * @param context
         * @param layoutResourceId
         * @param product
         */
        public Section1Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;

            // Get the color to apply in all rows
            mColor = ContextCompat.getColor(mThisActivity, R.color.blackcolor);
            mProduct = product;
        }

        public void setProduct(Product product) {
            mProduct = product;
            notifyDataSetChanged();
        }

        /**
         * getCount
         */
        @Override
        public int getCount() {
            // Row count comes from getNbIn, not from the ArrayAdapter's own list, which stays
            // empty. mInputs must have at least that many entries, because getView indexes it by
            // position.
            return mProduct.manufacturerData.getNbIn();
        }


        /**
         * getView
         *
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getView(int position, View convertView, @SuppressWarnings("hiding") ViewGroup parent) {
            View row = convertView;
            Holder holder;


            // No need to inflate the cell if it was already done
            if (convertView == null) {
                //fill the row whith the contents of its XML file
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);

                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                // Remove useless widgets
                holder.ivAlert.setVisibility(View.GONE);

                // TODO The info could help user for understand the measure !
                TextView infoTextView = (TextView) row.findViewById(R.id.infoTextView);
                infoTextView.setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Update the text, the different states
            {
                // The title comes from the input type's toString, so renaming the enum values
                // changes the visible text.
                holder.tvTitle.setText(mProduct.inputsData.mInputs[position].getType().toString());

                // Set color of the title
                holder.tvTitle.setTextColor(mColor);

                // Set the picto
                Drawable image = ContextCompat.getDrawable(mThisActivity, mProduct.inputsData.mInputs[position].getType().getTypePicto());
                // mutate lets each row's picto be tinted without affecting the shared resource
                // drawable.
                image.mutate();

                // filter color
                int color = ContextCompat.getColor(mThisActivity, R.color.primary);
                image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.ivProduct.setImageDrawable(image);
            }

            return row;
        }

        /**
         * Holder
         */
        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;

        }

    }

}
