/*
 * Acts as the process-wide hub of the app: onCreate stores the system-created instance in a static
 * field, starts Firebase, the chart library and a process lifecycle observer, runs a one-time
 * preset erasure and picks the night mode. Session data (user JSON, tokens, current user, pool and
 * garden ids) lives in the SharedPreferences file named after the package, while the theme choice
 * lives in a separate file named "app_theme". The Volley queue, image loader, bitmap cache, info
 * manager and the three global dialogs are created lazily on first use and then cached. The
 * lifecycle observer starts BLE and network discovery when the process comes to the foreground and
 * stops them on background, choosing NSD on Android 12 and later and the WiFi scanner before that.
 * Static helpers map a scanned product to the activity that controls it.
 */
package fr.welmevio.connectedpool.data_model;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.utils.Utils;
import com.google.firebase.FirebaseApp;

import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.GenericSensorActivity;
import fr.welmevio.connectedpool.activities.LightActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.ModuleActivity;
import fr.welmevio.connectedpool.activities.SensorActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.activities.ThemeSelection;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.http.NSD_Scanner;
import fr.welmevio.connectedpool.com.http.WiFi_Scanner;
import fr.welmevio.connectedpool.com.web.CustomHurlStack;
import fr.welmevio.connectedpool.com.web.LruBitmapCache;
import fr.welmevio.connectedpool.custom_views.DeprecatedDialog;
import fr.welmevio.connectedpool.custom_views.ModuleUpdateDialog;
import fr.welmevio.connectedpool.custom_views.SessionExpiredDialog;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be the manifest's application class so that onCreate runs before any activity and sets the
 * static instance that the rest of the code reaches through getInstance.
 */
public class App extends MultiDexApplication {

    /** List of the globals Singletons **/
    private static App app;  // Access to top level objects via App class
    /**
     * Set true in onCreate and on each process ON_START, false on ON_STOP; other code reads the
     * field directly with no accessor.
     */
    public boolean isInForeground;
    /**
     * Created on first call to getInfoManager; showSessionExpiredPopup hides it before showing its
     * dialog.
     */
    private InfoManager mInfoManager;

    /**
     * Each of these three dialog fields caches the object returned by that dialog class's
     * getInstance on first request, so later calls reuse the cached reference.
     */
    private SessionExpiredDialog sessionExpiredDialog;  //** Session expired dialog **/
    private ModuleUpdateDialog moduleUpdateDialog;  //** Module update dialog **/
    private DeprecatedDialog deprecatedDialog; //** Deprecated dialog **/

    /** Volley queue **/
    private RequestQueue mRequestQueue;
    /**
     * Built over mRequestQueue and the bitmap cache; getImageLoader makes sure the queue exists
     * before building it.
     */
    private ImageLoader mImageLoader;
    private LruBitmapCache mLruBitmapCache;
    /***************************************/

    /** Service management **/
    private LifecycleObserver lifecycleListener;
    /************************/

    /** BLE permissions management **/
    public boolean noPermissionForBluetoothScan;
    /********************************/

    /** Android notification status **/
    public boolean mbFromHandleClick;
    /**
     * Both flags are reset to false on every move to the foreground, so each foreground pass
     * starts with no recorded activation request.
     */
    public boolean mJustAskedBTActivation;
    public boolean mJustAskedGPSActivation;
    /**
     * Fetched once in onCreate and stays null before that.
     */
    public LocationManager locationManager;
    public boolean pushHasBeenReceived;
    /********************************/

    /** DFU management **/
    public boolean ongoingDFU;
    /********************/

    /** Global alert dialogues management **/
    public boolean nextpoolAppNoLongerAvailablePopupHasBeenShown;
    /**************************************/

    private String WATERAIR_PRESET_ERASURE_PATCH = "waterPresetErasurePatch";

    // App entry point
    @Override
    public void onCreate() {
        // The framework's setup must run before this instance is used as a Context for system
        // services and preferences below.
        super.onCreate();
        // Storing this before any other step lets getInstance return the system-created instance;
        // getPreferenceBoolean below already goes through App.getInstance().getPackageName().
        app = this;

        // Init Firebase
        FirebaseApp.initializeApp(this);

        // These flags start false on every process start; the foreground/ask flags are later reset
        // again by the lifecycle observer.
        noPermissionForBluetoothScan = false;
        mbFromHandleClick = false;
        mJustAskedBTActivation = false;
        mJustAskedGPSActivation = false;
        pushHasBeenReceived = false;

        // Called only to create the sound player singleton early; the returned instance is
        // discarded.
        SoundPlayer.getInstance();

        // Charts library init
        Utils.init(this);

        // App in foreground by default
        isInForeground = true;

        // DFU in progress (not) by default
        ongoingDFU = false;

        // Nextpool app no longer available popup not shown yet
        nextpoolAppNoLongerAvailablePopupHasBeenShown = false;

        /** Service management **/
        lifecycleListener = new AppLifecycleListener();
        // ProcessLifecycleOwner reports ON_START and ON_STOP for the whole process rather than per
        // activity, so the observer sees one start when the first activity becomes visible and one
        // stop after the last is hidden.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
        /************************/

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // getPreferenceBoolean yields false when the key is absent, so the presets are erased on
        // the first launch after install or after app data is cleared, and never again once the
        // flag is stored.
        if (getPreferenceBoolean(WATERAIR_PRESET_ERASURE_PATCH) == false) {
            // Unpersist the temperature schedule presets once
            DataManager.getInstance().unpersistTemperatureSchedulePresets();
            // Written with commit, so the flag is on disk before onCreate continues.
            setPreferenceBoolean(WATERAIR_PRESET_ERASURE_PATCH, true);
        }

        // v3 : force light mode if dark mode not available
        if (!isFeatureAvailable(App.Feature.darkMode)) {
            // isFeatureAvailable currently returns true for darkMode, so the else branch runs and
            // the stored theme is applied.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            initAppTheme();
        }
    }

    /**
     * Reads the stored theme name and maps it to a night mode; an empty string means nothing is
     * stored yet, and the dark default is then both saved and applied. ThemeSelection.valueOf
     * throws IllegalArgumentException if the stored text is not one of the enum's names.
     */
    private void initAppTheme() {
        String topThemeSelected = getThemePreference();
        if (!topThemeSelected.isEmpty()) {
            ThemeSelection selection = ThemeSelection.valueOf(topThemeSelected);
            if (selection == ThemeSelection.DARK) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (selection == ThemeSelection.LIGHT) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (selection == ThemeSelection.SYSTEM) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                // Any ThemeSelection constant other than DARK, LIGHT and SYSTEM lands here;
                // onThemeSubmitted maps those same other constants to follow-system instead.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        } else {
            // default to dark mode
            setThemePreference(ThemeSelection.DARK);
            // setThemePreference above has already stored DARK and applied MODE_NIGHT_YES through
            // onThemeSubmitted.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    /**
     * Applies a newly chosen theme: DARK gives night mode on, LIGHT gives night mode off, every
     * other constant follows the system setting.
     */
    private void onThemeSubmitted(ThemeSelection selection) {
        switch (selection) {
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

    }

    /**
     * Stores the enum's name(), the same form initAppTheme parses with valueOf, then applies the
     * choice at once.
     */
    public void setThemePreference(ThemeSelection selection) {
        SetPreferenceString(PREFERENCES_APP_THEME, selection.name());
        onThemeSubmitted(selection);
    }

    public String getThemePreference() {
        return GetPreferenceString(PREFERENCES_APP_THEME);
    }

    /**
     * Returns "" when the key is absent, so callers such as initAppTheme and isInDarkMode can
     * compare without a null check.
     */
    private String GetPreferenceString(String key) {
        // The file name comes from getKey, so theme data sits in a file called "app_theme", apart
        // from the package-named file used by the session accessors.
        SharedPreferences sharedPref = getSharedPreferences(getKey(), MODE_PRIVATE);
        String res = "";
        if (sharedPref.contains(key)) {
            res = sharedPref.getString(key, "");
        }
        return res;
    }

    private void SetPreferenceString(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences(getKey(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its boolean success result is
        // ignored.
        editor.commit();
    }

    /**
     * Returns the same constant that serves as the theme key, so the preference file and its key
     * share one name.
     */
    public String getKey() {
        return PREFERENCES_APP_THEME;
    }

    /**
     * Used both as the preference file name through getKey and as the key inside that file.
     */
    private static final String PREFERENCES_APP_THEME = "app_theme";

    /**
     * An explicit DARK gives true and LIGHT gives false; any other value, including "" or SYSTEM,
     * falls back to the current configuration. Example: stored "SYSTEM" with the device in night
     * mode makes uiMode masked by UI_MODE_NIGHT_MASK equal UI_MODE_NIGHT_YES, so the result is
     * true.
     */
    public boolean isInDarkMode() {

        boolean darkThemeSelected = Objects.equals(getThemePreference(), ThemeSelection.DARK.name());
        if (darkThemeSelected) {
            return  true;
        }

        boolean lightThemeSelected = Objects.equals(getThemePreference(), ThemeSelection.LIGHT.name());
        if (lightThemeSelected) {
            return false;
        }

        // Otherwise follow the system night mode
        return (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads from the package-named file and returns false when the key is missing or stored as
     * false.
     */
    private boolean getPreferenceBoolean(String key) {
        SharedPreferences preferences = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        boolean res = false;
        if (preferences.contains(key)) {
            res = preferences.getBoolean(key, false);
        }
        return res;
    }

    /**
     * Written with commit, so the value is on disk when the method returns.
     */
    private void setPreferenceBoolean(String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /** App scope **/
    public static synchronized App getInstance() {
        // Once onCreate has run, app already holds the system instance and this returns it.
        if (app == null) {
            app = new App();
        }
        return app;
    }

    /** App information **/
    public InfoManager getInfoManager() {
        // Lazily created on first request and then reused for the life of the process.
        if (mInfoManager == null) {
            mInfoManager = new InfoManager();
        }
        return mInfoManager;
    }

    //** App client ID **/
    public int getClientID() {
        // Returns a fixed value; nothing in this class changes it.
        return 12;
    }
    /**************************************************************************/


    // Check if device has BLE feature
    public boolean hasBleFeature() {
        // Reports only that the hardware supports Bluetooth LE, not whether Bluetooth is switched
        // on.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Check if device has ON status for BLUETOOTH LE
    public boolean isBluetoothLEStarted() {
        // Yields true only when the device has the BLE feature, the Bluetooth service is
        // available, it returns an adapter and that adapter is enabled; a failure at any step
        // leaves the result false.
        boolean result = false;
        if (getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                result = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            }
        }
        return result;
    }

    /**
     * Session expired dialog
     */
    public SessionExpiredDialog getSessionExpiredDialog() {
        // Fetched from the dialog class once and cached, so every later call returns that first
        // reference.
        if (sessionExpiredDialog == null) {
            sessionExpiredDialog = SessionExpiredDialog.getInstance();
        }
        return sessionExpiredDialog;
    }

    /**
     * Module update dialog
     */
    public ModuleUpdateDialog getModuleUpdateDialog() {
        if (moduleUpdateDialog == null) {
            moduleUpdateDialog = ModuleUpdateDialog.getInstance();
        }
        return moduleUpdateDialog;
    }

    /**
     * Deprecated dialog
     */
    public DeprecatedDialog getDeprecatedDialog() {
        if (deprecatedDialog == null) {
            deprecatedDialog = DeprecatedDialog.getInstance();
        }
        return deprecatedDialog;
    }

    /** Volley queue **/
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Volley.newRequestQueue also starts the queue's dispatchers, so requests added later
            // run without a separate start call; HTTP goes through CustomHurlStack built with a
            // CustomHurlStack.UrlRewriter.
            mRequestQueue = Volley.newRequestQueue(this, new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect alone: it guarantees mRequestQueue is non-null before the
        // field is passed to ImageLoader.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, getImageCache());
        }
        return mImageLoader;
    }

    public LruBitmapCache getImageCache() {
        if (mLruBitmapCache == null) {
            // The cache is built with this application as its Context and reused by the image
            // loader.
            mLruBitmapCache = new LruBitmapCache(this);
        }
        return mLruBitmapCache;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Going through getRequestQueue lets callers add a request without first creating the
        // queue.
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if the queue was never created; otherwise cancels only requests whose tag is
     * non-null and equal to the given tag, so a null tag cancels nothing.
     */
    public void cancelPendingRequests(final Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return (request.getTag() != null && tag != null && request.getTag().equals(tag));
                }
            });
        }
    }

    /** Global popups **/
    public void showDeprecatedPopup(Activity activity) {
        getDeprecatedDialog().show(activity);
    }

    public void showSessionExpiredPopup(Activity activity) {
        // The info manager display is hidden before the session-expired dialog is shown.
        getInfoManager().hide();
        getSessionExpiredDialog().show(activity);
    }

    public void showModuleUpdatePopup(Activity activity) {
        getModuleUpdateDialog().show(activity);
    }

    public void hideModuleUpdatePopup() {
        getModuleUpdateDialog().hide();
    }

    /** Getter and setter of info state **/

    // Read/Write of user JSON
    public JSONObject getUserJSON() {
        // A missing key yields "", which makes the JSONObject constructor throw JSONException, so
        // an empty object comes back; this method never returns null.
        String jsonString = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("user", "");
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }
    /**
     * The object is serialized with toString, so a null argument would throw NullPointerException;
     * commit writes synchronously.
     */
    public void setUserJSON(JSONObject jsonObject) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("user", jsonObject.toString());
        prefsEditor.commit();
    }

    // Read/Write of user token
    public String getUserToken() {
        // The token getters return "" when nothing is stored.
        return getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("token", "");
    }
    public void setUserToken(String token) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("token", token);
        prefsEditor.commit();
    }

    // Read/Write of App token
    public String getAppToken() {
        return getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("appToken", "");
    }
    public void setAppToken(String token) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("appToken", token);
        prefsEditor.commit();
    }

    // Read/Write of FCM token
    public String getFcmToken() {
        return getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("regId", "");
    }
    public void setFcmToken(String token) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("regId", token);
        prefsEditor.commit();
    }

    // Read/Write of current user's id
    public String getCurrentUserId() {
        // Unlike the token getters, this returns null when no id is stored.
        return App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("currentUserId", null);
    }
    /**
     * Reads the owner's id from the stored user JSON; if it is missing the exception is printed
     * and the owner id stays "". An id equal to the owner's is turned into null and the
     * current-user JSON is removed; any other non-null id is looked up in the customer list.
     * Example: owner "42" with argument "42" clears both, while argument "7" with a customer whose
     * id is "7" stores that customer's JSON and saves "7". A null argument touches no JSON.
     */
    public void setCurrentUserId(String currentUserId) {
        String ownerId = "";
        try {
            ownerId = App.getInstance().getUserJSON().getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (currentUserId != null && currentUserId.equals(ownerId)){
            currentUserId = null;
            setCurrentUserJSON(null);
        } else if (currentUserId != null) {
            // A customer's id: his account is his entry in the customer list.
            for (User customer : DataManager.getInstance().getCustomerList()) {
                // The loop does not stop at a match, so with duplicate ids the last matching
                // customer's JSON is the one kept; with no match the previous current-user JSON
                // stays as it was.
                if (currentUserId.equals(customer.getId())) {
                    setCurrentUserJSON(customer.getJsonRepresentation());
                }
            }
        }
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        // Storing a null value through putString acts like remove, so the owner's id or a null
        // argument clears the key.
        prefsEditor.putString("currentUserId", currentUserId);
        // apply writes asynchronously, unlike the commit used by setCurrentUserJSON just above.
        prefsEditor.apply();
    }

    // Read/Write of current user's JSON
    public JSONObject getCurrentUserJSON() {
        // Same fallback as getUserJSON: a missing or unparsable value gives an empty object, never
        // null.
        String jsonString = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("currentUser", "");
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }
    /**
     * A null argument removes the stored current-user JSON instead of writing anything.
     */
    public void setCurrentUserJSON(JSONObject jsonObject) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        if (jsonObject != null) {
            prefsEditor.putString("currentUser", jsonObject.toString());
        } else {
            prefsEditor.remove("currentUser");
        }
        prefsEditor.commit();
    }

    // Read/Write of current garden
    public ConnectedGarden getCurrentGarden() {
        // A missing id is passed on as "" to the DataManager lookup.
        String gardenId = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("currentGarden", "");
        return DataManager.getInstance().getConnectedGarden(gardenId);
    }
    public void setCurrentGarden(ConnectedGarden garden) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        if (garden != null) {
            // Only the garden's remote identifier is stored; getCurrentGarden resolves it back
            // through DataManager.
            prefsEditor.putString("currentGarden", garden.getRemoteIdentifier());
        } else {
            prefsEditor.remove("currentGarden");
        }
        prefsEditor.commit();
        // The event is posted after the commit and also when the garden is null, so subscribers
        // hear about both a new selection and a cleared one.
        EventBus.getDefault().post(new ConnectedGardenEvent(garden, ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE));
    }

    // Read/Write of current pool
    public ConnectedPool getCurrentConnectedPool() {
        String poolId = getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("currentPool", "");
        return DataManager.getInstance().getConnectedPool(poolId);
    }
    public void setCurrentConnectedPool(ConnectedPool connectedPool) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        if (connectedPool != null) {
            // Only the pool's remote identifier is stored; getCurrentConnectedPool resolves it
            // back through DataManager.
            prefsEditor.putString("currentPool", connectedPool.getRemoteIdentifier());
        } else {
            prefsEditor.remove("currentPool");
        }
        prefsEditor.commit();
        // Posted after the commit even for a null pool, mirroring setCurrentGarden.
        EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE));
    }

    // Clean the currents
    public void clearCurrents() {
        // Removes the three current-selection keys but leaves the "currentUser" JSON in place, and
        // posts no garden or pool event, unlike the individual setters.
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.remove("currentGarden");
        prefsEditor.remove("currentPool");
        prefsEditor.remove("currentUserId");
        // apply persists asynchronously; reads from the same SharedPreferences instance see the
        // removals at once.
        prefsEditor.apply();
    }

    // App platform definition
    public boolean isPlatformAvailable() {
        // Fixed to true; no state affects it.
        return true;
    }

    // App mode definition
    public boolean isConnectedGardenBased() {
        // Fixed to false, so isConnectedPoolBased is true and the mode-dependent helpers below
        // always pick the pool-based classes.
        return false;
    }

    // App mode definition
    public boolean isConnectedPoolBased() {
        return !isConnectedGardenBased();
    }

    /**
     * Feature declaration
     */
    public enum Feature {
        undefined,
        dataUsageConsent,
        availableBluetoothUpdatesAlerts,
        darkMode,
        usesMultiDeviceGroup,
        ui_v3,
        backwashReminder,
        oldLightingUI,
        automaticBackwash,
        bypassFillingTimeRangeLimit;

        /**
         * Matches on toString, which is the constant's name because Feature does not override it;
         * an unknown name or null yields undefined instead of throwing the way valueOf would.
         */
        public static Feature fromStringValue(String name) {
            for (Feature feature : Feature.values()) {
                if (feature.toString().equals(name)) {
                    return feature;
                }
            }
            return Feature.undefined;
        }
    }

    /**
     * Return true if feature is available for the app
     */
    public boolean isFeatureAvailable(Feature feature) {
        // Every constant has an explicit case and the trailing return only satisfies the compiler;
        // a null argument throws NullPointerException at the switch. Example: darkMode returns
        // true, which makes onCreate call initAppTheme.
        switch (feature) {
            case dataUsageConsent: return false;
            case availableBluetoothUpdatesAlerts: return true;
            case darkMode: return true;
            case usesMultiDeviceGroup: return true;
            case ui_v3: return true;
            case backwashReminder: return true;
            case oldLightingUI: return false;
            case automaticBackwash: return false;
            case bypassFillingTimeRangeLimit: return false;
            case undefined: return false;
        }
        return false;
    }

    /**
     * Written with commit to the package-named file; the getter returns "" when nothing has been
     * stored yet.
     */
    public void setSoftwareUpdatePopupLastAppVersion(String appVersion) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("softwareUpdatePopupLastAppVersion", appVersion);
        prefsEditor.commit();
    }

    public String getSoftwareUpdatePopupLastAppVersion() {
        return getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("softwareUpdatePopupLastAppVersion", "");
    }

    /**
     * Determine the running version in string of the app.
     */
    public static String getAppVersionString() {
        // Reads versionName for this package with no extra flags; if the package cannot be found
        // the result is null, so callers must accept null.
        String version;
        try {
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version;
    }

    /** Get intents methods **/
    public static Intent getControllerViewIntent(Context context, Product product) {
        // Tests the manufacturer type against each branch in order and the first match picks the
        // activity; only when no manufacturer type matches is the IPX type checked, and if nothing
        // matches the result is null. product and its manufacturerData must be non-null, and
        // ipxData must be non-null whenever the IPX checks are reached.
        Intent intent = null;
        if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_US) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
            intent = new Intent(context, SensorActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US) {
            intent = new Intent(context, GenericSensorActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY) {
            intent = new Intent(context, MapActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US
                || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
            intent = new Intent(context, LightActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_WFIS) {
            intent = new Intent(context, ModuleActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_BLPC) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == 148) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US) {
            intent = new Intent(context, LightActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) {
            intent = new Intent(context, SweelerRobotActivity.class);
        } else if (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_2WIRE_LOWI) {
            intent = new Intent(context, DemoFragmentActivity.class);
        } else if (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP) {
            intent = new Intent(context, DemoFragmentActivity.class);
        }

        return intent;
    }

    // Return the main activity for the app
    public static Intent getMainViewIntent(Context context) {
        // isConnectedGardenBased returns false, so this always yields a MainActivity intent.
        if (App.getInstance().isConnectedGardenBased()) {
            return new Intent(context, GardenMainActivity.class);
        } else {
            return new Intent(context, MainActivity.class);
        }
    }

    // Return the main activity instance for the app - For the purpose of communication
    public static MainActivity getMainActivityInstance() {
        // Returns the static field of the class chosen by the app mode, which here is always
        // MainActivity's.
        if (App.getInstance().isConnectedGardenBased()) {
            return GardenMainActivity.mainActivityInstance;
        } else {
            return MainActivity.mainActivityInstance;
        }
    }

    /** Service management **/
    class AppLifecycleListener implements LifecycleObserver {

        /**
         * Runs on each process-level ON_START: marks the app as foreground, resets the activation
         * and popup flags so they apply afresh to this foreground pass, starts BLE scanning,
         * starts network discovery and clears notifications.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            // App moved to foreground
            isInForeground = true;
            mJustAskedBTActivation = false;
            mJustAskedGPSActivation = false;
            nextpoolAppNoLongerAvailablePopupHasBeenShown = false;

            BLE_Scanner.getInstance().startBLEScanDevices();

            // VERSION_CODES.S is API 31; onMoveToBackground uses the same test, so the scanner
            // started here is the one it stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                NSD_Scanner.getInstance().startScanDevices();
            } else {
                WiFi_Scanner.getInstance().startWiFiScanDevices();
            }

            // Cancel all the notifications
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // NotificationManager.cancelAll removes only the notifications posted by this app.
            notificationManager.cancelAll();

        }

        /**
         * Runs on each process-level ON_STOP: marks the app as background, stops BLE scanning and
         * network discovery, empties the nearby Bluetooth device list and resets the programming
         * fragment's status flags.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            // App moved to background
            isInForeground = false;

            BLE_Scanner.getInstance().stopBLEScanDevices();

            // The network discovery started on the foreground pass stops too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                NSD_Scanner.getInstance().stopScanDevices();
            } else {
                WiFi_Scanner.getInstance().stopWiFiScanDevices();
            }

            // Emptied so the list starts empty when scanning resumes at the next ON_START.
            DataManager.getInstance().getNearbyBluetoothDevicesList().clear();

            // Resetting both flags makes the fragment treat the next status it receives as the
            // first one.
            PoolProgrammingFragment.getInstance().isFirstStatus = true;
            PoolProgrammingFragment.getInstance().statusHasBeenDone = false;

        }
    }
    /************************/

}
