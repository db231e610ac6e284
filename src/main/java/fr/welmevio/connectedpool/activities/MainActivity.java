/*
 * Hosts the app's main screen: a toolbar header, a bottom navigation bar and one content fragment
 * that changes with the selected menu item. The menu depends on whether the app is garden-based,
 * on the ui_v3 feature and on whether the user is a professional. onCreate builds the edge-to-edge
 * layout and the listeners, then initFromUser shows the first screen and registers the messaging
 * token. onResume and the EventBus handlers for pool, garden and user events call updateUI, which
 * shows or hides menu items based on the devices of the current connectedPool and leaves screens
 * whose item has disappeared. List updates can also send the user to setup, onboarding or
 * device-group selection and finish this activity. The connectedPool, connectedGarden, device and
 * isResumed state it reads is inherited.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.OcedisDashboardFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;
import fr.welmevio.connectedpool.fragments.PreconizationOcedisFragment;
import fr.welmevio.connectedpool.fragments.ProtocolFragment;
import fr.welmevio.connectedpool.fragments.clientsfragment.ClientsFragment;
import fr.welmevio.connectedpool.fragments.dashboardfragment.DashboardFragment;
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorsFragment;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {


    private AlertDialog networkNotAvailablePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GardenMainActivity instances stop here after the BaseActivity setup, so this class sets
        // up none of the layout, listeners, static instance or notification permission request
        // below for them.
        if (this instanceof GardenMainActivity){
            return;
        }
        // Clears the current device, the device to replace and the selected pool and garden each
        // time this screen is created, so the menu checks below start from an empty selection.
        device = null;
        deviceToReplace = null;
        connectedPool = null;
        connectedGarden = null;
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        // FLAG_LAYOUT_NO_LIMITS together with the stable, hide-navigation and fullscreen layout
        // flags lets the window draw behind the status and navigation bars. The three insets
        // listeners below give the lost space back to the views as padding.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // The bottom padding is the navigation bar height from Utilitaires rather than a value
        // read from the insets, which keeps the bar's items above the system navigation bar.
        // Returning the insets unchanged leaves them for other views.
        bottomNavigationView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Adjust padding to accommodate the navigation bar height
                view.setPadding(view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        Utilitaires.getNavigationBarHeight(mThisActivity));
                return insets;
            }
        });

        appBarLayout = findViewById(R.id.appBarLayout);
        // The app bar gets the status bar height as top padding so the toolbar is not drawn under
        // the status bar.
        appBarLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Adjust padding to accommodate the status bar height
                view.setPadding(view.getPaddingLeft(),
                        Utilitaires.getStatusBarHeight(mThisActivity),
                        view.getPaddingRight(),
                        view.getPaddingBottom());
                return insets;
            }
        });

        // The fragment container gets the same bottom padding as the navigation view, so the
        // bottom of the content is not hidden behind the system navigation bar.
        findViewById(R.id.fragment_container).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Adjust padding to accommodate the navigation bar height
                view.setPadding(view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        Utilitaires.getNavigationBarHeight(mThisActivity));
                return insets;
            }
        });

        // static in memory
        mainActivityInstance = this;

        // GUI : toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar with no home or up button; the header text
        // view below carries the screen title instead of the action bar title.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        //header TextView
        mEnteteTextView = findViewById(R.id.enteteTextView);

        // Starting title only; setFragment overwrites it with the first fragment's title once
        // initFromUser runs further down.
        mEnteteTextView.setText(R.string.myPool);

        // GUI : bottomNavigationBar
        if (App.getInstance().isConnectedGardenBased()) {
            // Garden-based apps use their own menu. updateUI changes none of its items apart from
            // the badge on the settings item.
            bottomNavigationView.inflateMenu(R.menu.menu_connected_garden_bottom_navigation_view);
        } else {
            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                // Older menu used without ui_v3. connectedPool was cleared earlier in onCreate, so
                // the pool test here takes the hidden branch unless a pool has been set in
                // between; updateUI, called from onResume, evaluates it again.
                bottomNavigationView.inflateMenu(R.menu.menu_ocedis_bottom_navigation_view);
                if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getPoolController() != null) {
                    bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(false);
                }
                // The diagnosis item starts hidden; updateUI shows it once the pool has a pool
                // sensor.
                bottomNavigationView.getMenu().findItem(R.id.item_diagnosis).setVisible(false);
            } else {
                // Show relative tool bar items
                if (new User(App.getInstance().getUserJSON()).isProfessional()) {
                    // Professionals get a different menu. updateUI checks that item_myClients and
                    // item_myPro exist before changing them, because not every menu contains them.
                    bottomNavigationView.inflateMenu(R.menu.menu_mypro_bottom_navigation);
                } else {
                    bottomNavigationView.inflateMenu(R.menu.menu_bottom_navigation_view);
                }
                // INDICATORS (hide or show menu item)
                if (connectedPool != null && connectedPool.getGateway() != null && (connectedPool.getPoolSensor() != null || connectedPool.getPressureAnalyzer() != null || connectedPool.getPoolController() != null || connectedPool.getTwoWirePowerMonitoringController() != null || connectedPool.getCanLevelIndicator() != null || connectedPool.getPolytropicHeatPumpController() != null)) {
                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
                }
                // FILTRATION (hide or show menu item)
                if (connectedPool != null && connectedPool.getPoolController() != null) {
                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
                }
            }
        }

        // Labels are shown on every item whatever the number of items.
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

        // LISTENER
        // menu item listener
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Garden menus lead to garden screens; MyProFragment is reached through its Kotlin
                // companion object.
                if (App.getInstance().isConnectedGardenBased()) {
                    switch (item.getItemId()) {
                        case R.id.item_home:
                            setFragment(ConnectedGardenDashboardFragment.getInstance());
                            break;
                        case R.id.item_watering:
                            setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
                            break;
                        case R.id.item_pool:
                            setFragment(MergedPoolFragment.getInstance());
                            break;
                        case R.id.item_lighting:
                            setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
                            break;
                        case R.id.item_myPro:
                            setFragment(MyProFragment.Companion.getInstance());
                            break;
                        case R.id.item_settings:
                            setFragment(AccountFragment.getInstance());
                            break;
                    }
                } else {
                    switch (item.getItemId()) {
                        // The dashboard choice follows initFromUser: the Ocedis dashboard without
                        // ui_v3, and the one from the dashboardfragment package with it.
                        case R.id.item_myPool:
                            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(OcedisDashboardFragment.getInstance());
                            } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(DashboardFragment.getInstance());
                            } else {
                                setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
                            }
                            break;
                        case R.id.item_indicators:
                            if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(IndicatorsFragment.getInstance());
                            } else {
                                setFragment(fr.welmevio.connectedpool.fragments.IndicatorsFragment.getInstance());
                            }
                            break;
                        case R.id.item_pool:
                            if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(MergedPoolFragment.getInstance());
                            } else if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(MergedPoolFragment.getInstance());
                            } else {
                                setFragment(PoolProgrammingFragment.getInstance());
                            }
                            break;
                        case R.id.item_lighting:
                            // The lighting screen opens only when the pool has lighting products.
                            // Otherwise no fragment is swapped, but the listener still returns
                            // true, so the item is marked selected while the previous fragment
                            // stays on screen.
                            if (connectedPool.getLightingProducts().size() > 0) {
                                setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
                            }
                            break;
                        case R.id.item_filtering:
                            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(MergedPoolFragment.getInstance());
                            } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                setFragment(MergedPoolFragment.getInstance());
                            } else {
                                setFragment(PoolProgrammingFragment.getInstance());
                            }
                            break;
                        case R.id.item_settings:
                            setFragment(AccountFragment.getInstance());
                            break;
                        case R.id.item_maintenance:
                            setFragment(BluetoothNearbyDevicesFragment.getInstance());
                            break;
                        case R.id.item_diagnosis:
                            // The diagnosis fragment is built through initInstance on its
                            // companion object, not getInstance.
                            setFragment(PreconizationOcedisFragment.Companion.initInstance());
                            break;
                        case R.id.item_myClients:
                            // Clients go through setFragmentToClients so that the fragment
                            // receives the switch and edit callbacks and the app bar gets hidden.
                            setFragmentToClients();
                            break;
                        case R.id.item_myPro:
                            setFragment(MyProFragment.Companion.getInstance());
                            break;
                    }
                }
                // Returning true for every id, including ids matched by no case, tells the
                // navigation view to mark the tapped item as selected.
                return true;
            }

        });

        // Runs after the item listener is installed, because initFromUser selects the first menu
        // item and that selection passes through the listener.
        initFromUser();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // From TIRAMISU (API 33) on, posting notifications needs a runtime permission, so it is
        // requested there only when not yet granted. CtesWFBL.NOTIFICATIONS_PERMISSIONS_REQUEST is
        // the request code attached to the result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, CtesWFBL.NOTIFICATIONS_PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen. Menu visibility is refreshed first from the data
        // already held, then platform data is fetched with no success callback and the no-network
        // dialog as the error callback.
        super.onResume();
        // Refresh context
        updateUI();

        // Update platform data always on resume
        retrievePlatformData(null, this::showErrorNetworkNotAvailablePopup);
    }

    // Network connectivity dialog
    public void showErrorNetworkNotAvailablePopup() {
        // Builds a dialog with a single button that retries retrievePlatformData. Each failed
        // retry passes this method again as the error callback, so the dialog keeps coming back
        // until a retry no longer reports an error.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.errorInternetNotAvailable));
        builder.setMessage(getString(R.string.errorInternetNotAvailableMessage));

        builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry is posted to a Handler after the dismiss, so it runs in a later pass
                // of the message loop once the dialog is gone, not inside the click callback.
                dialog.dismiss();
                // Retry once the dialog has been dismissed
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Update platform data again, showing this popup again on error
                        retrievePlatformData(null, new Runnable() {
                            @Override
                            public void run() {
                                showErrorNetworkNotAvailablePopup();
                            }
                        });
                    }
                });
            }
        });

        // There is no negative button and cancel is disabled, so back presses and outside taps do
        // not close the dialog; only the retry button does.
        builder.setCancelable(false);
        // A dialog cannot be shown on an activity that is finishing, so nothing is shown then and
        // the retry loop ends there.
        if (!isFinishing()) {
            AlertDialog alert = builder.show();
            // The button colour is set after show() because getButton returns null until the
            // dialog has been created.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }


    /**
     * Shows the home fragment for the current mode, selects the first menu item and, for a
     * signed-in user, passes the messaging token on. onCreate calls it, and onUserEvent calls it
     * again after login, so the token step runs each time a user signs in.
     */
    public void initFromUser(){
        if (App.getInstance().isConnectedGardenBased()) {
            setFragment(ConnectedGardenDashboardFragment.getInstance());
        } else if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            setFragment(OcedisDashboardFragment.getInstance());
        } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            setFragment(DashboardFragment.getInstance());
        } else {
            setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
        }
        // Selecting the first item of the inflated menu also fires the item listener for that
        // item, which sets that item's fragment.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());

        // The token is requested only for a signed-in user (non-empty user JSON) on a device where
        // Play services are available; otherwise no token is registered on this call.
        if (App.getInstance().getUserJSON().length() != 0 && checkPlayServices()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                @Override
                public void onComplete(Task<String> task) {
                    // A failed token request is dropped silently; the next call to initFromUser
                    // asks again.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    // Check if this token has already been sent to server
                    MyFcmListenerService.checkNewToken(token, mThisActivity);
                }
            });
        }
    }

    /**
     * Header text above the content; setFragment and refreshFragmentTitle write the fragment's
     * title here.
     */
    public TextView mEnteteTextView;

    /**
     * The fragment currently shown, assigned only by setFragment. updateUI and
     * onConnectedPoolEvent read it to decide whether the visible screen has to change.
     */
    public BaseFragment fragment;

    /**
     * Static handle assigned in onCreate after the GardenMainActivity early return, so it refers
     * to the most recently created MainActivity that is not a GardenMainActivity.
     */
    public static MainActivity mainActivityInstance;

    /**
     * Assigned in onCreate before initFromUser runs, which relies on it through setFragment and
     * setSelectedItemId.
     */
    public BottomNavigationView bottomNavigationView;

    public AppBarLayout appBarLayout;


    @Override
    public void onBackPressed() {
        // Clears the Bluetooth and GPS activation request flags in App, then sends the whole task
        // to the background instead of finishing. This activity and its fragments therefore
        // survive the back key.
        App.getInstance().mJustAskedBTActivation = false;
        App.getInstance().mJustAskedGPSActivation = false;
        moveTaskToBack(true);
    }



    //C - Google Play Services
	/*	Check google Play Services for fcm */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only for ConnectionResult.SUCCESS and false for any other result. For a result
     * the user can resolve, Google's error dialog is shown first, with
     * PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    //C - Refresh Context
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUserEvent(UserEvent userEvent) {
        // BaseActivity's handling runs first; this override reacts only to the login and logout
        // types.
        super.onUserEvent(userEvent);

        if (userEvent.type.equals("login") || userEvent.type.equals("logout")) {
            // After login the user JSON is non-empty and the screens are rebuilt for that user.
            // After logout it is empty and the app returns to LoginActivity.
            if (App.getInstance().getUserJSON().length() != 0) {
                initFromUser();
            }
            else {
                Intent i = new Intent(mThisActivity, LoginActivity.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so back
                // cannot return to the signed-out main screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                //C - reset a sort of singletons
                clearFragments();
                //C - launch a new activity
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                //C - destroy the current activity
                finish();
            }
        }
    }

    /**
     * Drops the static fragment instances that can exist for the current mode, so the next session
     * builds new fragments. Garden apps reset their garden screens; without ui_v3 the Ocedis
     * screens are reset; with ui_v3 the dashboard, indicators and pool screens are reset.
     * AccountFragment is reset in every mode.
     */
    private void clearFragments () {
        if (App.getInstance().isConnectedGardenBased()) {
            ConnectedGardenDashboardFragment.clearInstance();
            ConnectedGardenWateringDevicesFragment.clearInstance();
            MergedPoolFragment.clearInstance();
            ConnectedGardenLightingDevicesFragment.clearInstance();
        }
        else {
            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                OcedisDashboardFragment.clearInstance();
                MergedPoolFragment.clearInstance();
                PreconizationOcedisFragment.Companion.clearInstance();
            } else {
                if ((new User(App.getInstance().getUserJSON()).isProfessional())) {
                    ClientsFragment.clearInstance();
                }
                if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    DashboardFragment.clearInstance();
                } else {
                    fr.welmevio.connectedpool.fragments.DashboardFragment.clearInstance();
                }
                if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    IndicatorsFragment.clearInstance();
                } else {
                    fr.welmevio.connectedpool.fragments.IndicatorsFragment.clearInstance();
                }
                if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    MergedPoolFragment.clearInstance();
                } else {
                    PoolProgrammingFragment.clearInstance();
                }
            }
        }
        AccountFragment.clearInstance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // BaseActivity handles the event first. Everything below runs only while isResumed is set,
        // so events that arrive in the background change nothing here; the updateUI call in
        // onResume catches up.
        super.onConnectedPoolEvent(event);
        if (isResumed) {
            switch (event.type) {
                case ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE:
                    // This branch runs when the account has no pools, the app is pool-based and
                    // the user has no maintenance rights. The user is then sent to pool settings
                    // with fromInstallation and a single pool feature step, and this screen is
                    // finished.
                    if (DataManager.getInstance().getConnectedPoolsList().isEmpty() && App.getInstance().isConnectedPoolBased() && !(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())) {
                        connectedPool = null;
                        Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        intent.putExtra("fromInstallation", true);
                        ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                        featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        //C - destroy the current activity
                        finish();
                    } else if (connectedPool != null) {
                        // getConnectedPoolStatus takes two callbacks. The first checks again for
                        // an empty pool and may start setup. The second posts
                        // CONNECTED_POOL_DID_UPDATE, which this handler answers with updateUI and
                        // the update checks.
                        NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                // Setup starts only when multi-device groups are off or there is
                                // exactly one pool, the pool has no products, and the user has
                                // neither maintenance rights nor a professional profile. Example:
                                // one pool with zero products for a standard user leads to
                                // StartSetupActivity, while a professional with the same pool
                                // stays here.
                                if ((!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || DataManager.getInstance().getConnectedPoolsList().size() == 1) && connectedPool.getProducts().isEmpty() && !(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) && !(new User(App.getInstance().getUserJSON()).isProfessional())) {
                                    device = null;
                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    // CLEAR_TASK empties the task for the setup screen, and
                                    // finish() below also ends this activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    //C - destroy the current activity
                                    finish();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE));
                            }
                        });

                    } else if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && App.getInstance().isConnectedPoolBased()) {
                        // With multi-device groups on and no pool selected, professionals and the
                        // clients screen only get a menu refresh. Other users are sent to choose a
                        // device group, and this screen is not finished.
                        if (fragment instanceof ClientsFragment || new User(App.getInstance().getUserJSON()).isProfessional()) {
                            updateUI();
                        } else {
                            startActivity(new Intent(mThisActivity, AvailableDeviceGroupsActivity.class));
                            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    }
                    break;
                case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
                    // Each pool update first refreshes the menu and the badge, then looks for
                    // updates.
                    updateUI();
                    // Check new version
                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && !App.getInstance().getSoftwareUpdatePopupLastAppVersion().equals(App.getAppVersionString())) {
                        checkModuleUpdates();
                    }
                    // Network configuration updates are checked on every pool update, whatever the
                    // flags above say.
                    checkNetworkConfigurationUpdates();
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        super.onConnectedGardenEvent(event);
        // Garden events follow the same pattern as pool events and also act only while resumed.
        if (isResumed) {
            switch (event.type) {
                case ConnectedGardenEvent.CONNECTED_GARDEN_LIST_DID_UPDATE:
                    // An empty garden list, in a garden-based app, for a user without maintenance
                    // rights, starts garden onboarding and finishes this screen.
                    if (DataManager.getInstance().getConnectedGardensList().isEmpty() && App.getInstance().isConnectedGardenBased() && !(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())) {
                        connectedGarden = null;
                        Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
                        intent.putExtra("fromInstallation", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        //C - destroy the current activity
                        finish();
                    } else if (connectedGarden != null) {
                        NetworkingGarden.INSTANCE.getConnectedGardenStatus(connectedGarden, new Runnable() {
                            @Override
                            public void run() {
                                // Onboarding is forced only when the garden has neither products
                                // nor connected pools. It then goes through the pool, watering and
                                // lighting steps in that order.
                                if ((!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || DataManager.getInstance().getConnectedGardensList().size() == 1) && connectedGarden.getProducts().isEmpty() && connectedGarden.getConnectedPools().isEmpty() && !(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())) {
                                    Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.watering);
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.lighting);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    //C - destroy the current activity
                                    finish();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ConnectedGardenEvent(connectedGarden, ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE));
                            }
                        });

                    } else if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && App.getInstance().isConnectedGardenBased()) {
                        // With multi-device groups on and no garden selected, the user is sent to
                        // pick a device group. Unlike the pool case, professionals get no
                        // exception here.
                        startActivity(new Intent(mThisActivity, AvailableDeviceGroupsActivity.class));
                        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
                case ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE:
                    // When a pool is selected, its status is reloaded; the second callback posts a
                    // pool update, and the pool handler then runs the update checks. Without a
                    // pool, the checks run directly in the else branch.
                    if (connectedPool != null) {
                        NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                // The single-group test here counts gardens, not pools. Example: a
                                // garden app with one garden and a pool that has no products
                                // starts pool setup.
                                if ((!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || DataManager.getInstance().getConnectedGardensList().size() == 1) && connectedPool.getProducts().isEmpty() && !(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())) {
                                    device = null;
                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    //C - destroy the current activity
                                    finish();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE));
                            }
                        });

                    } else {
                        // Check new version
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && !App.getInstance().getSoftwareUpdatePopupLastAppVersion().equals(App.getAppVersionString())) {
                            checkModuleUpdates();
                        }
                        checkNetworkConfigurationUpdates();
                    }
                    // Runs after either branch above, so the menu is refreshed in both cases.
                    updateUI();
                    break;
            }
        }
    }

    /**
     * Replaces the content container with the given fragment, shows the app bar and copies the
     * fragment's title into the header. For null it returns false and changes nothing. commit()
     * only schedules the replacement, so the fragment is attached after this method returns.
     */
    public boolean setFragment(BaseFragment fragment) {
        if (fragment != null) {
            this.fragment = fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
            appBarLayout.setVisibility(View.VISIBLE);
            mEnteteTextView.setText(this.fragment.getTitle());
            // The header is set back to fully opaque on every switch, whatever alpha it had
            // before.
            mEnteteTextView.setAlpha(1);
            return true;
        }
        return false;
    }

    /**
     * ClientsFragment receives onSwitchPool and onEditPool as its callbacks.
     */
    public void setFragmentToClients() {
        setFragment(ClientsFragment.Companion.getInstance(this::onSwitchPool, this::onEditPool));
        // Hidden after setFragment, which always makes the app bar visible; doing the two steps in
        // the other order would leave the bar shown.
        appBarLayout.setVisibility(View.GONE);
    }

    /**
     * Makes the pool the app's current pool and its owner the current user, runs the fragment's
     * callback, shows the busy indicator and reloads that pool's status. afterSwitchingPool is
     * passed as both callbacks, so the rest of the switch runs however the status request ends.
     * Returns null as the Unit result.
     */
    Unit onSwitchPool (ConnectedPool pool, Function0<Unit> callback) {
        // Does nothing when no pool is selected on this screen and the app's current pool is
        // already this same object; the comparison is by reference.
        if (mThisActivity.connectedPool == null && App.getInstance().getCurrentConnectedPool() == pool) {
            return null;
        }
        App.getInstance().setCurrentUserId(pool.getOwnerIdentifier());
        App.getInstance().setCurrentConnectedPool(pool);
        callback.invoke();
        mThisActivity.showBusy(true);
        NetworkingPool.INSTANCE.getConnectedPoolStatus(App.getInstance().getCurrentConnectedPool(), this::afterSwitchingPool, this::afterSwitchingPool);
        return null;
    }

    /**
     * Selects the pool and its owner in the same way as onSwitchPool, then opens
     * PoolSettingsActivity instead of reloading the pool's status.
     */
    Unit onEditPool (ConnectedPool pool, Function0<Unit> callback) {
        if (mThisActivity.connectedPool == null && App.getInstance().getCurrentConnectedPool() == pool) {
            return null;
        }
        App.getInstance().setCurrentUserId(pool.getOwnerIdentifier());
        App.getInstance().setCurrentConnectedPool(pool);
        callback.invoke();
        startActivity(new Intent(mThisActivity, PoolSettingsActivity.class));
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        return null;
    }

    /**
     * Reloads platform data for the newly chosen pool. On success it clears the busy indicator and
     * selects the pool item, which fires the item listener for item_myPool; on error the
     * no-network dialog appears.
     */
    private void afterSwitchingPool () {
        retrievePlatformData(() -> {
            showBusy(false);
            bottomNavigationView.setSelectedItemId(R.id.item_myPool);
        }, this::showErrorNetworkNotAvailablePopup);
    }

    /**
     * Requires a fragment to have been set already; rewrites the header from that fragment's
     * current title.
     */
    public void refreshFragmentTitle() {
        mEnteteTextView.setText(fragment.getTitle());
        mEnteteTextView.setAlpha(1);
    }


    /**
     * Recomputes menu visibility from connectedPool, and when the item of the screen being shown
     * has just been hidden, moves back to the dashboard. It then updates the settings badge. The
     * menu part runs only for apps that are not garden-based; the badge part runs for all.
     */
    public void updateUI() {
        if (!App.getInstance().isConnectedGardenBased()) {
            if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                // Without ui_v3, the pool item appears either for a gateway with a pool controller
                // and a sensor that is missing or not wintered, or for any pool with lighting
                // products. Example: gateway and controller with a wintered sensor and no lighting
                // products hides it.
                if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getPoolController() != null && (connectedPool.getPoolSensor() == null || !connectedPool.getPoolSensor().generalData.isWintered())) {
                    bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(true);
                } else if (connectedPool != null && connectedPool.getLightingProducts().size() > 0) {
                    bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(false);
                }
                // The diagnosis item needs only a pool sensor.
                if (connectedPool != null && connectedPool.getPoolSensor() != null) {
                    bottomNavigationView.getMenu().findItem(R.id.item_diagnosis).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_diagnosis).setVisible(false);
                }

            } else {
                // INDICATORS (hide or show menu item)
                if (connectedPool != null && (connectedPool.getPoolSensor() != null && (connectedPool.getPoolSensor().isLoRaWANProduct() || connectedPool.getGateway() != null) && !connectedPool.getPoolSensor().generalData.isWintered() || connectedPool.getPressureAnalyzer() != null && connectedPool.getGateway() != null || connectedPool.getPoolController() != null && connectedPool.getPoolController().manufacturerData.getNbIn() > 0 && connectedPool.getGateway() != null || connectedPool.getWaterLevelRegulator() != null && connectedPool.getGateway() != null || connectedPool.getTwoWirePowerMonitoringController() != null || connectedPool.getPowerMonitoringController() != null || connectedPool.getCanLevelIndicator() != null && connectedPool.getGateway() != null)) {
                    // Reached because && binds tighter than ||, so any one group passes: a sensor
                    // that is LoRaWAN or has a gateway and is not wintered; a pressure analyzer,
                    // water level regulator or can level indicator with a gateway; a pool
                    // controller with getNbIn above zero and a gateway; or either power monitoring
                    // controller, which needs no gateway. Example: a pool with only a power
                    // monitoring controller shows the item.
                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
                    // If the indicators screen from either package is on display when its item
                    // disappears, the dashboard is shown and myPool is selected, so the bar never
                    // points at a hidden item.
                    if (fragment instanceof fr.welmevio.connectedpool.fragments.IndicatorsFragment || fragment instanceof IndicatorsFragment) {
                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            setFragment(OcedisDashboardFragment.getInstance());
                        } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            setFragment(DashboardFragment.getInstance());
                        } else {
                            setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
                        }

                        // Selecting myPool also fires the item listener, which sets the dashboard
                        // fragment again.
                        bottomNavigationView.setSelectedItemId(R.id.item_myPool);
                    }
                }

                // Under ui_v3 the ProtocolFragment is replaced on every refresh, whatever the
                // device state; the selected item is left unchanged here.
                if (fragment instanceof ProtocolFragment) {
                    if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                        setFragment(OcedisDashboardFragment.getInstance());
                    } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                        setFragment(DashboardFragment.getInstance());
                    } else {
                        setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
                    }
                }

                // FILTRATION (hide or show menu item)
                if (connectedPool != null && (connectedPool.getPoolController() != null || connectedPool.getWaterLevelRegulator() != null || connectedPool.getSweelerRobotController() != null || connectedPool.getPoolExtender() != null || connectedPool.getTwoWirePowerMonitoringController() != null || connectedPool.getPolytropicHeatPumpController() != null || connectedPool.getA2eVoltageRegulator() != null || connectedPool.getLightingProducts().size() != 0)) {
                    // Reached when the pool has any of the listed controllers, a pool extender or
                    // a voltage regulator, or at least one lighting product.
                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
                } else {
                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
                    // Both the programming screen and the merged pool screen belong to this item,
                    // so either one is replaced by the dashboard when the item is hidden.
                    if (fragment instanceof PoolProgrammingFragment || fragment instanceof MergedPoolFragment) {
                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            setFragment(OcedisDashboardFragment.getInstance());
                        } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            setFragment(DashboardFragment.getInstance());
                        } else {
                            setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
                        }
                        bottomNavigationView.setSelectedItemId(R.id.item_myPool);
                    }
                }

                // MY PRO (hide or show menu item)
                if (bottomNavigationView.getMenu().findItem(R.id.item_myPro) != null) {
                    // item_myPro exists only in some menus, hence the null check above. Under
                    // ui_v3 it is shown only when the selected pool has a professional attached.
                    if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                        bottomNavigationView.getMenu().findItem(R.id.item_myPro).setVisible(connectedPool != null && connectedPool.getProfessional() != null);
                    } else {
                        bottomNavigationView.getMenu().findItem(R.id.item_myPro).setVisible(false);
                    }
                }


                // Display the relative menu item for professionals
                if (new User(App.getInstance().getUserJSON()).isProfessional()) {

                    // POOL (hide or show menu item)
                    if (connectedPool != null) {
                        // For professionals, the pool item is shown only while a pool is selected.
                        bottomNavigationView.getMenu().findItem(R.id.item_myPool).setVisible(true);
                    } else {
                        bottomNavigationView.getMenu().findItem(R.id.item_myPool).setVisible(false);
                    }

                    // Pool item title depends on whether the current user owns the pool
                    if (connectedPool != null) {
                        // The pool's owner id is compared with the id in the user JSON. A pool
                        // owned by the signed-in user is titled myPool, and a pool owned by
                        // someone else is titled hisPool.
                        if (connectedPool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                            bottomNavigationView.getMenu().findItem(R.id.item_myPool).setTitle(R.string.myPool);
                        } else {
                            bottomNavigationView.getMenu().findItem(R.id.item_myPool).setTitle(R.string.hisPool);
                        }
                    }

                    if (bottomNavigationView.getMenu().findItem(R.id.item_myClients) != null) {
                        // The clients item is made visible for professionals whenever the current
                        // menu has one.
                        bottomNavigationView.getMenu().findItem(R.id.item_myClients).setVisible(true);
                    }

                }
            }
        }

        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)) {
            // The badge counts Bluetooth-updatable products across both the selected pool and the
            // selected garden, using bluetoothUpdatesAvailableList. Example: two updatable
            // products give a red badge reading 2 on the settings item, and none hides it.
            ArrayList<Product> products = new ArrayList<>();
            if (connectedPool != null) {
                products.addAll(connectedPool.getProducts());
            }
            if (connectedGarden != null) {
                products.addAll(connectedGarden.getProducts());
            }
            ArrayList<Product> updatableBTProducts = mThisActivity.bluetoothUpdatesAvailableList(products);
            // getOrCreateBadge creates the badge on first use and returns the same one afterwards,
            // so each refresh only overwrites its colour, number and visibility.
            BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.item_settings);
            if (!updatableBTProducts.isEmpty()) {
                badgeDrawable.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
                badgeDrawable.setNumber(updatableBTProducts.size());
                badgeDrawable.setVisible(true);
            } else {
                badgeDrawable.setVisible(false);
            }
        }
    }
}
