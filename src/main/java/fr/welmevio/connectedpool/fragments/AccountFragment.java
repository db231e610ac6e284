package fr.welmevio.connectedpool.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.canhub.cropper.CropImageView;
import com.pkmmte.view.CircularImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.connectedpool.activities.AvailableDeviceGroupsActivity;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MaintenanceActivity;
import fr.welmevio.connectedpool.activities.NetworkConfigurationUpdatesActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.PreferencesActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The fields mActivity, connectedPool, connectedGarden, device and isResumed, and the methods
 * showBusy and updateUI, are inherited from WFBLFragment. Either connectedPool or connectedGarden
 * may be null, so the drawing and click code below tests them before reading their devices.
 */
public class AccountFragment extends WFBLFragment {
    //Layout
    private TextView badgeTextView;
    /**
     * Shows the logged-in user's avatar fetched by refreshAvatar; the avatar drawable is shown
     * while loading and after a failed load.
     */
    private CircularImageView profileImageView;
    /**
     * Filled in onActivityCreated from a formatted string resource and only then made visible.
     */
    private TextView copyrightTextView;
    /**
     * Gets the app logo drawable in onActivityCreated and is made visible at the same time.
     */
    private ImageView logoImageView;
    /**
     * Hosts every section of the screen; it receives its adapter and a LinearLayoutManager in
     * onActivityCreated, after the views are found in onCreateView.
     */
    private RecyclerView recyclerView;
    /**
     * Stays null from view creation until onActivityCreated; updateUI tests it before use, so a
     * refresh that comes earlier skips the list and still updates the avatar and badge.
     */
    private AccountRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Decorative curve view switched to its blue toolbar style as soon as it is found.
     */
    private CurvesView curvesView;
    /**
     * Coloured band behind the app bar; hidden inside GardenMainActivity, otherwise made taller by
     * the status bar height.
     */
    private View appBarBackground;
    private ConstraintLayout avatarLayout;
    /**
     * Row lists keyed by section type, rebuilt from scratch by configureSection on every resume. A
     * row's index in its list is the position AccountSection binds and passes to the click
     * handlers. The map is null until the first configureSection call, and AccountSection reads it
     * on every bind, so that call must come before the list is redrawn.
     */
    Map<AccountSectionType, ArrayList<RowType>> sections;
    /**
     * Cached fragment handed out by getInstance; clearInstance drops it so the next call builds a
     * new one.
     */
    static private AccountFragment instance;

    /**
     * Creates the shared fragment on the first call and returns that same object on later calls,
     * until clearInstance resets the cache.
     */
    public static AccountFragment getInstance() {
        if (instance == null)
            instance = new AccountFragment();
        return instance;
    }

    /**
     * Only the static reference is cleared and the fragment object itself is not touched, so the
     * next getInstance call returns a brand new fragment.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Parses the logged-in user JSON into a User and checks its agency. The result is true when
     * the user has an agency that does not use single sign-on, and false when the agency uses it
     * or there is no agency. The return type is a boxed Boolean, but each path returns a non-null
     * value.
     */
    public Boolean isExport() {
        User currentUser = new User(App.getInstance().getUserJSON());
        Agency agency = currentUser.getAgency();
        if (agency != null) {
            return !agency.getUseSSO();
        }
        return false;
    }

    /**
     * Only inflates the layout and keeps view references; anything that needs the host activity or
     * the adapter is set up later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.account_fragment, container, false);
        profileImageView = (CircularImageView) view.findViewById(R.id.profileImageView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        curvesView = (CurvesView) view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        appBarBackground = view.findViewById(R.id.appBarBackground);
        badgeTextView = view.findViewById(R.id.badgeTextView);
        logoImageView = view.findViewById(R.id.logo_imageView);
        copyrightTextView = view.findViewById(R.id.copyrightTextView);
        avatarLayout = view.findViewById(R.id.avatarLayout);
        TextView versionTextView1 = view.findViewById(R.id.versionTextView1);

        try {
            // Reads this app's own package info with no extra flags, only to get its versionName.
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            // Only the part before the first hyphen is shown: a versionName of the form X-Y
            // displays as "V. X", and a name with no hyphen is shown whole because split returns
            // it as element 0.
            versionTextView1.setText("V. " + pInfo.versionName.split("-")[0]);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails the version label is removed from the layout rather
            // than left with its default text.
            versionTextView1.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The band is not shown in the garden main screen. Elsewhere its height grows by the
        // status bar height: a 56 px band with a 24 px status bar becomes 80 px.
        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
            layoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
            // The modified params object is set back so that the view is laid out again with its
            // new height.
            appBarBackground.setLayoutParams(layoutParams);
        }

        // The adapter constructor decides once which sections exist, from the feature flags, the
        // user and the current pool at this moment. Later resumes only change the rows inside
        // those sections and the visibility of two of them.
        recyclerViewAdapter = new AccountRecyclerViewAdapter(this);

        recyclerView.setAdapter(recyclerViewAdapter);
        // LinearLayoutManager with its default orientation stacks the sections in one vertical
        // column.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // Loading through ContextCompat resolves the logo against the host activity's context and
        // theme.
        Drawable logo = ContextCompat.getDrawable(mActivity, R.drawable.logo_app);
        logoImageView.setImageDrawable(logo);
        logoImageView.setVisibility(View.VISIBLE);

        copyrightTextView.setText(String.format(getString(R.string.copyright), "WELMEVIO", "2021"));
        copyrightTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhotoPickerActivity.ACTIVITY_REQUEST_CODE) {
            // handle result of CropImageActivity
            CropImageView.CropResult result = null;
            if (data != null) {
                // The crop result arrives as a parcelable extra under a fixed key; with no data
                // Intent it stays null and nothing is uploaded.
                result = data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
            }
            // A crop result and RESULT_OK are both needed; when either is missing, only the result
            // code check below can still show a message.
            if (result != null && resultCode == Activity.RESULT_OK) {
                // The busy indicator is raised on the main thread before the background work
                // starts.
                showBusy(true);
                final Uri resultUri = result.getUriContent();
                // MediaStore getBitmap opens and decodes the whole image through the content
                // resolver, which is blocking I/O, so it runs on a new thread instead of the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), resultUri);
                            // The upload takes the current connectedPool plus two callbacks: the
                            // first confirms with a check popup and redraws the screen, the second
                            // reports a connectivity error.
                            NetworkingPool.INSTANCE.sendConnectedPoolCustomPhoto(connectedPool, bitmap,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCheck(mActivity, getString(R.string.photoSent));
                                            updateUI();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        } catch (IOException e) {
                            // A failure to read or decode the cropped file is reported with the
                            // same connectivity message as a failed upload.
                            App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    }
                }).start();
            } else if (resultCode == 204) {
                App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configureSection();
        updateUI();
    }

    /**
     * Requests the logged-in user's avatar from the address built by WebConstants and puts it into
     * the round image view, with the avatar drawable as placeholder and as error image.
     */
    public void refreshAvatar() {
        String userId = "";
        // A missing id, or any other failure while reading it, leaves userId empty; then no
        // request is made and the current image stays.
        try {
            userId = App.getInstance().getUserJSON().getString("id");
        } catch (Exception ignored) {
        }
        if (!userId.isEmpty()) {
            App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, userId), ImageLoader.getImageListener(profileImageView, R.drawable.avatar, R.drawable.avatar));
        }
    }

    /**
     * Opens the screen behind a row of the user's own account card; row types from other sections
     * fall to default and do nothing.
     */
    private void handleSectionAccountInformationListClick(RowType row) {

        switch (row) {
            case PersonalInformation: {
                Intent intent = new Intent(mActivity, PersonalActivity.class);
                // Hands over the whole logged-in user JSON as text with request type 20; the
                // customer rows pass the same two extras but use getCurrentUserJSON and add
                // readOnly.
                intent.putExtra("personal", App.getInstance().getUserJSON().toString());
                intent.putExtra("requestType", 20);
                startActivity(intent);
                // The slide animation is set right after startActivity so that it applies to the
                // transition just started; every screen opened from this fragment is followed by
                // the same pair.
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case Pool: {
                Intent intent;
                intent = new Intent(mActivity, PoolSettingsActivity.class);
                // With no pool selected, the settings screen opens in installation mode with a
                // single onboarding step, pool.
                if (connectedPool == null) {
                    intent.putExtra("fromInstallation", true);
                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                    intent.putExtra("featureSteps", featureSteps);
                }

                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case Equipment: {
                Intent intent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            // configureSection puts only PersonalInformation, Pool and Equipment into this card,
            // so default covers row types that belong to other sections.
            default:
                break;
        }
    }

    /**
     * Opens the device page or the pairing flow behind a tapped pool equipment row. The switch
     * keys on row position, not RowType: with the list Relay, OAssistIn, OAssist, OPilot from
     * configureSection, positions 0 to 3 reach cases 0 to 3, whose non-ui_v3 branches look at the
     * same devices those rows draw (the OAssistIn row and case 1 both compare sensor and
     * controller IdIJC). Cases 4 to 6 need a list longer than four rows. Pairing screens are
     * started for a result with a list of device type codes.
     */
    private void handleSectionPoolEquipmentListClick(int position) {
        ArrayList<Integer> types = new ArrayList<>();
        // Clears the inherited device selection before any screen is opened from this row.
        device = null;
        // Every branch below dereferences connectedPool. This handler is only reached from the
        // pool equipment section, which is also built for a user without maintenance rights and
        // no pool; a tap there then does nothing.
        if (connectedPool == null) {
            return;
        }

        switch (position) {
            case 0: { //Relay
                // Relay: a known gateway opens its information page by serial number. Without a
                // gateway, pairing starts with one relay type, or with three relay types when
                // ui_v3 is on.
                if (connectedPool.getGateway() != null) {
                    Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                    bleIntent.putExtra("deviceSerialNumber", connectedPool.getGateway().manufacturerData.getSN());
                    startActivity(bleIntent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                    if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                        types.add(CtesWFBL.MTYPE_LRMB_10_EU);
                    } else {
                        types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU));
                    }
                    // Every pairing start in this method passes its codes under this extra key and
                    // uses HELP_BL_ACTIVITY as request code; the result comes back to this
                    // fragment's onActivityResult, which acts only on the photo code.
                    bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }

            // Without ui_v3, a sensor counts only when a controller also exists and both report
            // the same IdIJC; then the sensor's page opens, otherwise pairing starts with the
            // single LRPB_LT_EU type. With ui_v3, any pool sensor is enough.
            case 1: { //Analyzer
                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    if (connectedPool.getPoolSensor() != null
                            && connectedPool.getPoolController() != null
                            && connectedPool.getPoolController().manufacturerData.getIdIJC().equals(connectedPool.getPoolSensor().manufacturerData.getIdIJC())) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                        types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPB_LT_EU));
                        bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                } else {
                    if (connectedPool.getPoolSensor() != null) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        // The candidate list holds the literal code 148 and the two LRPG types.
                        // Each is kept only if the pool can add a device of that type: if just
                        // MTYPE_LRPG_EU is addable, the list has one entry, and if none is,
                        // pairing still starts with an empty list.
                        Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                        ArrayList<Integer> oAssistTypes = new ArrayList<>();
                        oAssistTypes.add(148);
                        oAssistTypes.add(CtesWFBL.MTYPE_LRPG_EU);
                        oAssistTypes.add(CtesWFBL.MTYPE_LRPG2_EU);

                        for (Integer type : oAssistTypes) {
                            if (connectedPool.canAddDeviceOfType(type)) {
                                types.add(type);
                            }
                        }

                        bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
                break;
            }

            // Without ui_v3, this position opens the pool sensor, or pairs the literal type 148
            // when there is no sensor; 148 is also the type the OAssist row tests for its add
            // state.
            case 2: { //Pool Controller
                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    if (connectedPool.getPoolSensor() != null) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                        types.addAll(Arrays.asList(148));
                        bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                } else {
                    // With ui_v3, a controller counts only if its type is one of seven listed
                    // codes; a controller of any other type, or none, leads to pairing. The
                    // pairing list holds five types, so LRMPC_EU and LRPH are accepted as present
                    // here but are not offered for pairing.
                    if (connectedPool.getPoolController() != null
                            && (connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US
                            || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPH
                    )
                    ) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPC_EU));
                        } else {
                            types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPC_EU,
                                    CtesWFBL.MTYPE_LRPC_VS_EU,
                                    CtesWFBL.MTYPE_LRPC_VS2_EU,
                                    CtesWFBL.MTYPE_LR_POOL_EXTENDER,
                                    CtesWFBL.MTYPE_LR_POOL_EXTENDER_US
                            ));
                        }
                        bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
                break;
            }

            // Without ui_v3, the first lighting product in list order opens; without any, pairing
            // offers the EU and US LROL types.
            case 3: { //Lighting module
                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                    if (connectedPool.getLightingProducts().size() > 0) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getLightingProducts().get(0).manufacturerData.getSN());
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                        types.addAll(Arrays.asList(CtesWFBL.MTYPE_LROL_EU, CtesWFBL.MTYPE_LROL_US));
                        bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                } else {
                    // With ui_v3, the first IPX module serial of the controller opens, but only
                    // when DataManager already knows a device with that serial. Otherwise the
                    // barcode capture screen starts for a result, seeded with the controller's
                    // serial number.
                    if (connectedPool.getPoolController() != null
                            && connectedPool.getPoolController().ipxData.getIpxModules().size() > 0
                            && DataManager.getInstance().getDevice(connectedPool.getPoolController().ipxData.getIpxModules().get(0)) != null) {
                        Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                        startActivity(bleIntent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        Intent bleIntent = new Intent(mActivity, BarcodeCaptureActivity.class);
                        bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                        startActivityForResult(bleIntent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
                break;
            }

            // A known pressure analyzer opens; otherwise pairing offers the EU and US LRPR types.
            case 4: { //Pressure Regulator
                if (connectedPool.getPressureAnalyzer() != null) {
                    Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                    bleIntent.putExtra("deviceSerialNumber", connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                    startActivity(bleIntent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US));
                    bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }

            // Here a sensor counts only by its type, LRPB_LT_EU or LRPB_VS_EU, with no IdIJC
            // comparison as in case 1; a sensor of another type leads to pairing for those two
            // types.
            case 5: { //O'Assist In
                if (connectedPool.getPoolSensor() != null
                        && (connectedPool.getPoolSensor().manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU
                        || connectedPool.getPoolSensor().manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU)) {
                    Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                    bleIntent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                    startActivity(bleIntent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPB_LT_EU, CtesWFBL.MTYPE_LRPB_VS_EU));
                    bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }

            // A known water level regulator opens; otherwise pairing offers the four LRNIV types,
            // the EU and US ones and their two DIN variants.
            case 6: { //Water Level Regulator
                if (connectedPool.getWaterLevelRegulator() != null) {
                    Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
                    bleIntent.putExtra("deviceSerialNumber", connectedPool.getWaterLevelRegulator().manufacturerData.getSN());
                    startActivity(bleIntent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRNIV_EU, CtesWFBL.MTYPE_LRNIV_US,
                            CtesWFBL.MTYPE_LRNIV_DIN, CtesWFBL.MTYPE_LRNIV_DIN_US));
                    bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }

            default:
                break;
        }
    }

    private void showPlugInEcoRPopup() {
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);

        adb.setTitle(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
        adb.setMessage(getString(R.string.doYouHaveAPlugInRcoR));

        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                ArrayList<Integer> types = new ArrayList<>();
                types.addAll(Arrays.asList(CtesWFBL.MTYPE_IPX));
                ArrayList<Integer> ipxTypes = new ArrayList<>(Arrays.asList(CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR));

                bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.ipxTypes", ipxTypes);
                startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
                ArrayList<Integer> types = new ArrayList<>();
                types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US));
                bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        AlertDialog alert = adb.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    private void handleSection3ListClick(int position) {
        ArrayList<Integer> types = new ArrayList<>();
        if (position < connectedPool.getLightingProducts().size()) {
            Product product = DataManager.getInstance().getDeviceCache(connectedPool.getLightingProducts().get(position));
            Intent bleIntent = new Intent(mActivity, ControllerInformationActivity.class);
            bleIntent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
            mActivity.startActivity(bleIntent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            Intent bleIntent = new Intent(mActivity, HelpBlActivity.class);
            types.addAll(Product.getLightingTypes());
            bleIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
            mActivity.startActivityForResult(bleIntent, HelpBlActivity.HELP_BL_ACTIVITY);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Only position 0 is handled; UpdateAvailableSection has a single row, so 0 is the only
     * position it passes.
     */
    private void handleAvailableUpdatesSectionListClick(int position) {
        switch (position) {
            case 0:
                Intent availableUpdatesIntent = new Intent(getActivity(), AvailableDeviceFirmwareUpdatesActivity.class);
                startActivity(availableUpdatesIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    /**
     * Same single-row rule, opening the network configuration update list from
     * NetworkConfigurationSection's row.
     */
    private void handleNetworkConfigurationUpdatesSectionListClick(int position) {
        switch (position) {
            case 0:
                Intent availableUpdatesIntent = new Intent(getActivity(), NetworkConfigurationUpdatesActivity.class);
                startActivity(availableUpdatesIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    /**
     * Reached from DisplaySettingSection's single row.
     */
    private void handleSettingsListClick() {
        Intent intent = new Intent(mActivity, PreferencesActivity.class);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Reached from DeviceGroupChangeSection, which the adapter adds only when there is more than
     * one pool or garden to choose from.
     */
    private void handleSwitchDeviceGroup() {
        Intent intent = new Intent(getActivity(), AvailableDeviceGroupsActivity.class);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Reached from MaintenanceSection, which the adapter adds only for users with maintenance
     * rights.
     */
    private void onClickMaintenance() {
        Intent maintenanceActivity = new Intent(mActivity, MaintenanceActivity.class);
        startActivity(maintenanceActivity);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Keeps, in input order, each product whose network configuration should be updated; an empty
     * input gives an empty list and duplicates stay duplicated. The input must not be null, since
     * the loop iterates it directly.
     */
    public ArrayList<Product> networkConfigurationUpdatesAvailableList(ArrayList<Product> products) {
        ArrayList<Product> result = new ArrayList<>();

        for (Product product : products) {
            if (product.networkConfigurationShouldBeUpdated()) {
                result.add(product);
            }
        }

        return result;
    }

    /**
     * True when at least one product needs a network configuration update; update() uses it to
     * show or hide the matching section.
     */
    public boolean networkConfigurationUpdatesAreAvailable(ArrayList<Product> products) {

        return !networkConfigurationUpdatesAvailableList(products).isEmpty();
    }

    /**
     * Parses a fresh User from the logged-in user JSON on each call and returns its professional
     * flag.
     */
    boolean isUserPro() {
        User use = new User(App.getInstance().getUserJSON());
        return use.isProfessional();
    }

    /**
     * True only when a pool is selected and its owner identifier equals the logged-in user's "id";
     * with no pool the JSON is not read at all.
     */
    boolean isCurrentPoolMine() {
        return connectedPool != null && connectedPool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"));
    }

    /**
     * Builds a new map on every call, so rows that no longer apply since the last call disappear;
     * AccountSection reads the new map on its next bind.
     */
    void configureSection() {
        sections = new HashMap<>();
        ArrayList<RowType> accountInformation = new ArrayList<>();

        accountInformation.add(RowType.PersonalInformation);

        // The pool row appears for a non-professional user, or for a professional user whose own
        // pool is selected; a professional user viewing a customer's pool gets only the account
        // row here.
        if (!new User(App.getInstance().getUserJSON()).isProfessional() || (isUserPro() && isCurrentPoolMine())) {
            accountInformation.add(RowType.Pool);
        }

        // The equipment row follows the same user rule as the pool row and also needs ui_v3; the
        // order of additions to this list is the order of the rows on screen.
        if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3) && (!new User(App.getInstance().getUserJSON()).isProfessional() || (isUserPro() && isCurrentPoolMine()))) {
            accountInformation.add(RowType.Equipment);
        }

        sections.put(AccountSectionType.AccountInformation, accountInformation);

        // Customer rows are a fixed list of three, added only under multi device groups; the
        // adapter draws the customer card with CustomerAccountSection, which has its own three
        // positions.
        if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
            ArrayList<RowType> customerAccountInformation = new ArrayList<>(Arrays.asList(RowType.CustomerInformation, RowType.CustomerPool, RowType.CustomerEquipment));
            sections.put(AccountSectionType.CustomerAccountInformation, customerAccountInformation);
        }

        //Pool Equipment List
        if (App.getInstance().isConnectedPoolBased() &&
                (!new User(App.getInstance().getUserJSON()).getHasMaintenanceRights() || connectedPool != null) &&
                !App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            // The pool equipment list needs a pool-based app without ui_v3, and either no
            // maintenance rights or a selected pool; a maintenance user with no pool gets no list.
            // The adapter constructor uses the same test to decide whether the section exists, so
            // the two must change together. The order here sets the positions
            // handleSectionPoolEquipmentListClick switches on.
            ArrayList<RowType> poolEquipmentList = new ArrayList<>(Arrays.asList(RowType.Relay, RowType.OAssistIn, RowType.OAssist, RowType.OPilot));

            sections.put(AccountSectionType.PoolEquipmentList, poolEquipmentList);
        }
    }

    /**
     * Asks for confirmation, then deletes the pool's custom photo: on success a check popup is
     * shown and the screen redrawn, on failure a connectivity error is shown.
     */
    private void showDeletePhotoPopup() {
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        adb.setTitle(R.string.supprimer);
        connectedPool.getCustomPhotoUrl();
        String message = getString(R.string.areYouSure);

        adb.setMessage(message);
        adb.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The busy indicator goes up after the dialog is dismissed and before the request
                // starts.
                showBusy(true);
                NetworkingPool.INSTANCE.deleteConnectedPoolCustomPhoto(connectedPool,
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mActivity, mActivity.getString(R.string.photoDeleted));
                                updateUI();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
            }
        });

        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Button colours are set after show() because the dialog's buttons exist only once it is
        // shown; the destructive action is red and cancel uses the primary colour.
        AlertDialog alert = adb.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * EventBus delivers this on the main thread. The base handler runs first; the screen then
     * redraws only for a pool update while resumed, since a paused fragment is refreshed by
     * onResume anyway.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);
        if (isResumed && event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
            updateUI();
        }
    }

    /**
     * Same rule for garden updates: base handler first, then a redraw only while resumed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        super.onConnectedGardenEvent(event);
        if (isResumed && event.type == ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE) {
            updateUI();
        }
    }

    /**
     * Redraws on a Bluetooth scan event only while resumed, and only when the event's product
     * belongs to the current pool or garden. Membership uses contains on the product lists, so it
     * relies on Product equality. Unlike the two handlers above, this one does not call the base
     * handler.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        if (isResumed && event.product != null && ((connectedPool != null && connectedPool.getProducts().contains(event.product)) ||
                (connectedGarden != null && connectedGarden.getProducts().contains(event.product)))) {
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                updateUI();
            }
        }
    }

    /**
     * Runs the base refresh, then lets the adapter toggle its sections and redraw, reloads the
     * avatar, and shows the Pro badge for professional users.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
        // The avatar is requested again on every refresh, so a resume or an update event reloads
        // it.
        refreshAvatar();

        // The professional flag comes from a fresh User parsed from the logged-in user JSON, the
        // same source isUserPro reads.
        if (new User(App.getInstance().getUserJSON()).isProfessional()) {
            badgeTextView.setText("Pro");
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The tab title depends on ui_v3: the configure string without it, the settings string with
     * it.
     */
    @Override
    public String getTitle() {
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            return App.getInstance().getString(R.string.configure);
        }

        return App.getInstance().getString(R.string.settings);
    }

    @Override
    public int getPositionInActivity() {
        return 4;
    }

    //Classes Interface

    enum AccountSectionType {
        /**
         * Keys of the sections map; configureSection fills lists for AccountInformation,
         * CustomerAccountInformation and PoolEquipmentList.
         */
        AccountInformation,
        CustomerAccountInformation,
        PoolEquipmentList,
        Website
    }

    /**
     * Row kinds grouped by the card that draws them. The pool equipment list built in
     * configureSection uses Relay, OAssistIn, OAssist and OPilot; AccountSection also knows how to
     * draw the other equipment kinds when a list contains them.
     */
    enum RowType {
        PersonalInformation,
        Pool,
        Equipment,

        CustomerInformation,
        CustomerPool,
        CustomerEquipment,

        Relay,
        Analyser,
        PoolController,
        PressureAnalyser,
        WaterLevelRegulator,
        PlugIn,
        OPilot,
        OAssistIn,
        OAssist,
        Website
    }

    /**
     * Inner, non-static class, so besides its fragment field it reads the outer fragment's
     * sections, connectedPool, connectedGarden and mActivity directly. The adapter passes in that
     * same fragment, so both routes reach the same state. One class draws several card kinds,
     * chosen by type.
     */
    class AccountSection extends Section {
        AccountFragment fragment;
        String title;
        AccountSectionType type;

        /**
         * custom_header is handed to Section as the header layout and account_custom_listitem as
         * the row layout.
         */
        public AccountSection(AccountFragment fragment, String title, AccountSectionType type) {
            super(R.layout.custom_header, R.layout.account_custom_listitem);
            this.fragment = fragment;
            this.title = title;
            this.type = type;
        }

        /**
         * Returns 1 whenever a current user id is set; otherwise the size of this type's list in
         * sections, or 0 when the map has no list for this type. The sections map must already be
         * built when this runs.
         */
        @Override
        public int getContentItemsTotal() {
            if(App.getInstance().getCurrentUserId() != null) {
                return 1;
            } else {
                if (sections.get(type) != null) {
                    return sections.get(type).size();
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AccountViewHolder(view);
        }

        /**
         * Binds one row according to the section type. Holders are recycled between rows, so each
         * branch resets what another row may have changed: the alert icon, and for equipment rows
         * the title layout, the enabled state and the alpha.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AccountViewHolder itemHolder = (AccountViewHolder) holder;

            // Reset first; only the rows that test for available updates turn it back on.
            itemHolder.ivAlert.setVisibility(View.GONE);

            switch (type) {
                case AccountInformation:
                    // The row type at this position in the current list decides icon and title;
                    // the position must be below that list's size.
                    switch (sections.get(type).get(position)) {
                        case PersonalInformation:
                            itemHolder.ivProduct.setImageResource(R.drawable.account);
                            // mutate() gives this view its own drawable state before tinting, so
                            // the primary colour filter does not spread to other views using the
                            // same resource.
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(R.string.myAccount);
                            break;
                        case Pool:
                            itemHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            // With no pool selected, the title invites the user to configure one
                            // instead of naming their pool.
                            if(fragment.connectedPool == null) {
                                itemHolder.tvTitle.setText(R.string.configureAConnectedPool);
                            } else {
                                itemHolder.tvTitle.setText(R.string.myPool);
                            }
                            break;
                        case Equipment:
                            itemHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(R.string.myEquipment);

                            // The alert covers the products of both the pool and the garden. It
                            // shows only when the feature flag is on and the host activity reports
                            // a Bluetooth update for at least one of them.
                            ArrayList<Product> bluetoothProducts = new ArrayList<>();
                            if (connectedPool != null) {
                                bluetoothProducts.addAll(connectedPool.getProducts());
                            }
                            if (connectedGarden != null) {
                                bluetoothProducts.addAll(connectedGarden.getProducts());
                            }

                            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                    && mActivity.bluetoothUpdatesAreAvailable(bluetoothProducts)) {
                                itemHolder.ivAlert.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.ivAlert.setVisibility(View.GONE);
                            }

                            break;
                    }

                    // The click reads the row type from sections again at click time, so if
                    // configureSection has rebuilt the list since binding, the new list decides
                    // which screen opens.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.handleSectionAccountInformationListClick(sections.get(type).get(position));
                        }
                    });

                    break;
                // Customer rows set their own click listeners inline, each reading
                // getCurrentUserJSON or the shared pool state instead of the logged-in user JSON.
                case CustomerAccountInformation:
                    switch (sections.get(type).get(position)) {
                        case CustomerInformation:
                            itemHolder.ivProduct.setImageResource(R.drawable.account);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(R.string.hisAccount);

                            itemHolder.itemView.setOnClickListener(view -> {
                                Intent intent = new Intent(mActivity, PersonalActivity.class);
                                // The customer's data is passed with readOnly set, while
                                // requestType stays the same as for the user's own account.
                                intent.putExtra("personal", App.getInstance().getCurrentUserJSON().toString());
                                intent.putExtra("requestType", 20);
                                intent.putExtra("readOnly", true);
                                startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            });
                            break;
                        case CustomerPool:
                            itemHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(R.string.hisPool);

                            itemHolder.itemView.setOnClickListener(view -> {
                                Intent intent;
                                intent = new Intent(mActivity, PoolSettingsActivity.class);
                                // Same installation-mode start as the user's own pool row when no
                                // pool is selected.
                                if (connectedPool == null) {
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                                    featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", featureSteps);
                                }

                                startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            });
                            break;
                        case CustomerEquipment:
                            itemHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(R.string.hisEquipments);

                            // Same update-alert rule as the user's own equipment row, over both
                            // pool and garden products.
                            ArrayList<Product> bluetoothProducts = new ArrayList<>();
                            if (connectedPool != null) {
                                bluetoothProducts.addAll(connectedPool.getProducts());
                            }
                            if (connectedGarden != null) {
                                bluetoothProducts.addAll(connectedGarden.getProducts());
                            }

                            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                    && mActivity.bluetoothUpdatesAreAvailable(bluetoothProducts)) {
                                itemHolder.ivAlert.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.ivAlert.setVisibility(View.GONE);
                            }

                            itemHolder.itemView.setOnClickListener(view -> {
                                Intent intent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
                                startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            });
                            break;
                    }
                    // continues into the shared equipment row handling below
                case PoolEquipmentList:
                    // Equipment rows start from full width, enabled and fully opaque, because add
                    // rows change the enabled state and holders are reused across rows.
                    itemHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    itemHolder.itemView.setEnabled(true);
                    itemHolder.tvTitle.setAlpha(1F);

                    // Each equipment kind has two looks. An existing device shows its icon, a
                    // black left-aligned title and, when available, the update alert. A missing
                    // one hides the icon and shows a centred add title, primary-coloured when a
                    // device can be added and grey otherwise, with the row enabled to match. With
                    // no pool, neither look is applied.
                    switch (sections.get(type).get(position)) {
                        // The relay add row is never greyed out, whatever the pool can add.
                        case Relay:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getGateway() != null) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myRelay);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    break;
                                } else {
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addARelay);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        case Analyser:
                            // A sensor counts as an analyzer when its type is one of three codes,
                            // the literal 148 or either LRPG type; the same list decides whether
                            // the add row is enabled.
                            ArrayList<Integer> types = new ArrayList<>(Arrays.asList(148, CtesWFBL.MTYPE_LRPG_EU, CtesWFBL.MTYPE_LRPG2_EU));

                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getPoolSensor() != null &&
                                        (types.contains(fragment.connectedPool.getPoolSensor().manufacturerData.getType()))) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myAnalyzer);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getPoolSensor(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    // The add row is enabled when canAddDeviceOfTypes accepts the
                                    // list, and the same call picks the primary or grey title
                                    // colour.
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(types));
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addAnAnalyzer);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(types) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        // The controller row counts a controller as present only if its type is
                        // one of the six codes tested below.
                        case PoolController:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getPoolController() != null
                                        && (fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU
                                        || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU
                                        || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                                        || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU
                                        || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_BLPC
                                        || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPH)
                                ) {
                                    // A controller flagged as a distribution board gets the
                                    // distribution board name and icon; otherwise the generic
                                    // controller name, with the VS icon for the two VS types and
                                    // the standard icon for the rest.
                                    if (fragment.connectedPool.getPoolController().metadata.isDistributionBoard()) {
                                        itemHolder.tvTitle.setText(getString(R.string.myX, Product.ProductCategory.distributionBoard.getDisplayName()));
                                        itemHolder.ivProduct.setImageResource(R.drawable.picto_distribution_board);
                                    } else {
                                        itemHolder.tvTitle.setText(getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
                                        if (fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                                                || fragment.connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) {
                                            itemHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
                                        } else {
                                            itemHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                                        }
                                    }


                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getPoolController(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    // The add state is enabled when canAddDeviceOfTypes accepts
                                    // the four controller types listed; the same call is repeated
                                    // for the title colour.
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPC_EU, CtesWFBL.MTYPE_LRMPC_EU, CtesWFBL.MTYPE_LRPC_VS_EU, CtesWFBL.MTYPE_LRPC_VS2_EU))));
                                    itemHolder.tvTitle.setText(R.string.addAPoolCommand);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPC_EU, CtesWFBL.MTYPE_LRMPC_EU, CtesWFBL.MTYPE_LRPC_VS_EU, CtesWFBL.MTYPE_LRPC_VS2_EU))) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        case PressureAnalyser:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getPressureAnalyzer() != null) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myPressureAnalyzer);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getPressureAnalyzer(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    // The pressure analyzer add row tests the EU and US LRPR types
                                    // for both its enabled state and its colour.
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US))));
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addPressureAnalyzer);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US))) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        case WaterLevelRegulator:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myWaterLevelRegulator);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getWaterLevelRegulator(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    // The water level add row tests the four LRNIV types, the EU
                                    // and US ones and their DIN variants.
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRNIV_EU, CtesWFBL.MTYPE_LRNIV_US, CtesWFBL.MTYPE_LRNIV_DIN, CtesWFBL.MTYPE_LRNIV_DIN_US))));
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addAWaterLevelRegulator);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRNIV_EU, CtesWFBL.MTYPE_LRNIV_US, CtesWFBL.MTYPE_LRNIV_DIN, CtesWFBL.MTYPE_LRNIV_DIN_US))) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        // The voltage regulator row puts the category's display name into the my
                        // and add strings instead of using a fixed title.
                        case PlugIn:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getA2eVoltageRegulator() != null) {
                                    itemHolder.tvTitle.setText(getString(R.string.myX, Product.ProductCategory.a2eVoltageRegulator.getDisplayName()));
                                    itemHolder.ivProduct.setImageResource(R.drawable.voltage_variator);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getA2eVoltageRegulator(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }
                                    break;
                                } else {
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    // Unlike the other add rows, this one is enabled and
                                    // primary-coloured with no capacity check.
                                    itemHolder.itemView.setEnabled(true);
                                    itemHolder.tvTitle.setText(getString(R.string.addAX, Product.ProductCategory.a2eVoltageRegulator.getDisplayName()));
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }

                            }
                            break;
                        // Counts as O'Assist In when both a sensor and a controller exist and
                        // report the same IdIJC; the add row is tested against LRPB_LT_EU alone.
                        case OAssistIn:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getPoolSensor() != null &&
                                        fragment.connectedPool.getPoolController() != null &&
                                        fragment.connectedPool.getPoolSensor().manufacturerData.getIdIJC().equals(fragment.connectedPool.getPoolController().manufacturerData.getIdIJC())) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myOAssistIn);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getPoolSensor(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPB_LT_EU))));
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPB_LT_EU))) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addAOAssistIn);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        // Counts as O'Assist when a sensor exists without any controller. A sensor
                        // and a controller with different IdIJC values match neither this row nor
                        // O'Assist In, so both rows show their add look.
                        case OAssist:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getPoolSensor() != null &&
                                        fragment.connectedPool.getPoolController() == null) {
                                    itemHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setText(R.string.myOAssist);
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getPoolSensor(), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }
                                    break;
                                } else {
                                    // The O'Assist add row is tested against the literal type 148
                                    // alone.
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148))));
                                    itemHolder.ivProduct.setImageDrawable(null);
                                    itemHolder.tvTitle.setText(R.string.addAOAssist);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148))) ? ContextCompat.getColor(fragment.mActivity, R.color.primary) : ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        // Any lighting product makes the row show the first one and its update
                        // alert. Without one, the add row is enabled only when the pool has a
                        // gateway, and grey without it.
                        case OPilot:
                            if (fragment.connectedPool != null) {
                                if (fragment.connectedPool.getLightingProducts().size() > 0) {
                                    itemHolder.tvTitle.setText(R.string.myOPilot);
                                    itemHolder.ivProduct.setImageResource(R.drawable.icon_lrol);
                                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
                                    itemHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                            && VersionManager.isBleUpdateAvailable(mActivity, fragment.connectedPool.getLightingProducts().get(0), App.getInstance().getPackageName())) {
                                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.ivAlert.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    itemHolder.itemView.setEnabled(fragment.connectedPool.getGateway() == null ? false : true);
                                    itemHolder.tvTitle.setText(R.string.addAOPilot);
                                    itemHolder.ivProduct.setVisibility(View.GONE);
                                    itemHolder.tvTitle.setTextColor(fragment.connectedPool.getGateway() == null ? ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray) : ContextCompat.getColor(fragment.mActivity, R.color.primary));
                                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Each equipment row, existing or add, opens through the position-based
                    // handler; a disabled row does not report clicks, so greyed add rows stay
                    // inert.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.handleSectionPoolEquipmentListClick(position);
                        }
                    });

                    break;

                // The website row's title and link both come from the websiteURL string resource.
                case Website:
                    // Read once per bind and captured by the click lambda below.
                    String website = getString(R.string.websiteURL);
                    switch (sections.get(type).get(position)) {
                        case Website:
                            itemHolder.ivProduct.setImageResource(R.drawable.picto_web);
                            itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemHolder.tvTitle.setText(website);
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                            break;
                    }
                    itemHolder.itemView.setOnClickListener(view -> {
                                Uri webPage = Uri.parse(website);
                                if (webPage.getScheme() == null || webPage.getScheme().isEmpty()) {
                                    webPage = Uri.parse("https://" + website);
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                                startActivity(intent);
                            }
                    );
                    break;
                default:
                    break;
            }
        }

        /**
         * Each section here uses a single row view type, so any holder of the section can bind any
         * of its rows.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Hides the header text when the section title is empty, as it is for every AccountSection
         * the adapter adds; a non-empty title gets 8 dp of top padding converted to pixels.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                if (title.isEmpty()) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setPadding(0, (int) Utilitaires.convertDpToPixel(8, mActivity), 0, 0);
                }
            }
        }

        /**
         * Finds the row views once per holder. The alert icon is a white arrow on a blue-tinted
         * background and starts hidden until a bind turns it on.
         */
        class AccountViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public AccountViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                ivAlert.setImageResource(R.drawable.update_arrow_down);
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(mActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Customer card of three fixed rows, account, pool and equipment, each opening a screen for
     * the current customer instead of the logged-in user.
     */
    class CustomerAccountSection extends Section {
        AccountFragment fragment;
        String title;
        int index;

        public CustomerAccountSection(AccountFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.account_custom_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        /**
         * Always three rows, at positions 0 to 2 in the order handled below.
         */
        @Override
        public int getContentItemsTotal() {
            return 3;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AccountViewHolder itemHolder = (AccountViewHolder) holder;
            // Reset on each bind because holders are reused; only the equipment row may turn it
            // back on.
            itemHolder.ivAlert.setVisibility(View.GONE);

            switch (position) {
                case 0:
                    itemHolder.ivProduct.setImageResource(R.drawable.account);
                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.tvTitle.setText(R.string.hisAccount);

                    // Opens the customer's personal data read-only, taken from getCurrentUserJSON.
                    itemHolder.itemView.setOnClickListener(view -> {
                        Intent intent = new Intent(mActivity, PersonalActivity.class);
                        intent.putExtra("personal", App.getInstance().getCurrentUserJSON().toString());
                        intent.putExtra("requestType", 20);
                        intent.putExtra("readOnly", true);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    });
                    break;
                case 1:
                    itemHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    // Falls back to the configure title when no pool is selected; the click then
                    // opens the settings screen in installation mode.
                    if(fragment.connectedPool == null) {
                        itemHolder.tvTitle.setText(R.string.configureAConnectedPool);
                    } else {
                        itemHolder.tvTitle.setText(R.string.hisPool);
                    }

                    itemHolder.itemView.setOnClickListener(view -> {
                        Intent intent;
                        intent = new Intent(mActivity, PoolSettingsActivity.class);
                        if (connectedPool == null) {
                            intent.putExtra("fromInstallation", true);
                            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                            featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                            intent.putExtra("featureSteps", featureSteps);
                        }

                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    });
                    break;
                case 2:
                    itemHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                    itemHolder.ivProduct.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.tvTitle.setText(R.string.hisEquipments);

                    // Update alert over pool and garden products, as in the user's own equipment
                    // row.
                    ArrayList<Product> bluetoothProducts = new ArrayList<>();
                    if (connectedPool != null) {
                        bluetoothProducts.addAll(connectedPool.getProducts());
                    }
                    if (connectedGarden != null) {
                        bluetoothProducts.addAll(connectedGarden.getProducts());
                    }

                    if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                            && mActivity.bluetoothUpdatesAreAvailable(bluetoothProducts)) {
                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.ivAlert.setVisibility(View.GONE);
                    }

                    itemHolder.itemView.setOnClickListener(view -> {
                        Intent intent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                if (title.isEmpty()) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setPadding(0, (int) Utilitaires.convertDpToPixel(8, mActivity), 0, 0);
                }
            }
        }

        class AccountViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public AccountViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                ivAlert.setImageResource(R.drawable.update_arrow_down);
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(mActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static nested class, so it reaches the fragment only through its fragment field. It draws
     * one centred row that opens the device group picker, with switch text chosen by garden or
     * pool mode.
     */
    static class DeviceGroupChangeSection extends Section {
        int index;
        AccountFragment fragment;
        String title;


        public DeviceGroupChangeSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;

            // Only index 0 has content, and the adapter creates this section with 0; any other
            // index would leave the row unbound and without a click listener.
            if (index == 0) {
                switch (position) {
                    case 0:
                        if (App.getInstance().isConnectedGardenBased()) {
                            itemHolder.tvTitle.setText(R.string.switchGarden);
                        } else {
                            itemHolder.tvTitle.setText(R.string.switchPool);
                        }

                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        break;
                }

                itemHolder.itemView.setOnClickListener(view -> fragment.handleSwitchDeviceGroup());
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Unlike AccountSection's header holder, this one does not hide an empty title.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Its alert icon is hidden when the holder is built, and this section's binding does not
         * turn it on.
         */
        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Inner class, so it calls the fragment's handleSettingsListClick and getString directly. The
     * adapter adds it only with the dark mode feature; its single row opens the preferences
     * screen.
     */
    class DisplaySettingSection extends Section {

        int index;
        AccountFragment fragment;
        String title;

        public DisplaySettingSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AppearanceViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppearanceViewHolder itemHolder = (AppearanceViewHolder) holder;

            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(getString(R.string.display_preferences));

                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        break;
                }

                // The listener is set on every bind, so a reused holder always points at the
                // preferences screen.
                itemHolder.itemView.setOnClickListener(view -> handleSettingsListClick());
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class AppearanceViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public AppearanceViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    //Classes

    static class DisconnectSection extends Section {
        /**
         * Selects the row set to draw; only 0 has content, and that is what the adapter passes.
         */
        int index;
        AccountFragment fragment;
        String title;


        /**
         * Uses small_section_header and home_listitem, like the other single-row sections in this
         * fragment.
         */
        public DisconnectSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;

            // One red, centred logout row with its icon hidden.
            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(R.string.disconnect);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        break;
                }

                // Requests queued under the "default" tag are cancelled first, so their responses
                // are not handled after logout has started.
                itemHolder.itemView.setOnClickListener(view -> {
                    App.getInstance().cancelPendingRequests("default");
                    NetworkingAuthentification.INSTANCE.logout();
                });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Single-row section opening the firmware update list; the adapter adds it only when Bluetooth
     * update alerts are enabled.
     */
    static class UpdateAvailableSection extends Section {
        int index;
        AccountFragment fragment;
        String title;


        public UpdateAvailableSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;

            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.tvTitle.setText(R.string.updatesAvailable);
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        break;
                }

                // The bound position is 0 here, the only position
                // handleAvailableUpdatesSectionListClick acts on.
                itemHolder.itemView.setOnClickListener(view -> fragment.handleAvailableUpdatesSectionListClick(position));
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Single-row section opening the maintenance screen, added by the adapter only for users with
     * maintenance rights.
     */
    static class MaintenanceSection extends Section {
        int index;
        AccountFragment fragment;
        String title;


        public MaintenanceSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new MaintenanceViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MaintenanceViewHolder itemHolder = (MaintenanceViewHolder) holder;

            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(R.string.maintenance);

                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        break;
                }

                itemHolder.itemView.setOnClickListener(view -> fragment.onClickMaintenance());
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class MaintenanceViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public MaintenanceViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Single-row section that opens a support page in a browser, switching to a signed login link
     * when the user JSON carries the data needed.
     */
    static class HelpSection extends Section {

        int index;
        AccountFragment fragment;
        String title;

        public HelpSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new HelpViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            HelpViewHolder itemHolder = (HelpViewHolder) holder;

            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(R.string.getHelp);

                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        break;
                }

                itemHolder.itemView.setOnClickListener(view -> {
                    // An empty user JSON skips all lookups and keeps the plain support address.
                    JSONObject userJson = App.getInstance().getUserJSON();
                    String url = "https://account.vendor.example/support";
                    if (userJson.length() > 0) {
                        String email = userJson.optString("email", "");
                        // Nested object under a fixed key; when it is absent, the plain address
                        // stays.
                        JSONObject waterairData = userJson.optJSONObject("waterair");
                        if (waterairData != null) {
                            String sig = waterairData.optString("token", "");
                            // The signed link is used only when both the email and the token are
                            // non-empty. Otherwise the plain support page is kept. The values are
                            // URL-encoded into the query.
                            if (!email.isEmpty() && !sig.isEmpty()) {
                                url = "https://login.vendor.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(sig) + "&followUrl=https://account.vendor.example/support";
                            }
                        }
                    }
                    if (url != null && !url.isEmpty()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        fragment.startActivity(browserIntent);
                    }
                });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class HelpViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public HelpViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Single-row section opening the network configuration update list; the adapter always adds
     * it, and update() hides it when no product needs an update.
     */
    static class NetworkConfigurationSection extends Section {
        int index;
        AccountFragment fragment;
        String title;


        public NetworkConfigurationSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;

            if (index == 0) {
                switch (position) {
                    case 0:
                        itemHolder.tvTitle.setText(R.string.networkConfigurationUpdates);
                        itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        break;
                }

                // The bound position is 0, the only case the handler acts on.
                itemHolder.itemView.setOnClickListener(view -> fragment.handleNetworkConfigurationUpdatesSectionListClick(position));
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Single-row section whose text depends on whether the selected pool already has a custom
     * photo; a tap goes to handlePhotoSectionListClick.
     */
    static class PhotoSection extends Section {
        AccountFragment fragment;
        String title;

        public PhotoSection(AccountFragment fragment, String title) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PhotoViewHolder itemHolder = (PhotoViewHolder) holder;

            // The edit title needs both a pool and a custom photo address; in every other case the
            // row offers an upload.
            if (fragment.connectedPool != null && fragment.connectedPool.getCustomPhotoUrl() != null) {
                itemHolder.tvTitle.setText(R.string.editPhoto);
            } else {
                itemHolder.tvTitle.setText(R.string.uploadAPhoto);
            }

            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
            itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);


            itemHolder.itemView.setOnClickListener(v -> fragment.handlePhotoSectionListClick());
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Both the icon and the alert are hidden when the holder is built, since the photo row
         * shows text only.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public PhotoViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
                ivProduct.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Inner adapter that adds its sections once, in the order below, which is their order on
     * screen; the names given to addSection are the keys update() uses to find sections again.
     */
    private class AccountRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public AccountRecyclerViewAdapter(AccountFragment fragment) {
            // The user's own account card comes first and is added whatever the flags.
            addSection("accountInformation", new AccountSection(fragment, "", AccountSectionType.AccountInformation));

            // Must match configureSection's pool equipment test, so that the section exists
            // exactly when its row list does. The test reads connectedPool at construction time,
            // and the adapter is built only in onActivityCreated.
            if (App.getInstance().isConnectedPoolBased() &&
                    (!new User(App.getInstance().getUserJSON()).getHasMaintenanceRights() || connectedPool != null) &&
                    !App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                addSection("poolEquipmentList", new AccountSection(fragment, "", AccountSectionType.PoolEquipmentList));
            }

            // The customer card is added only under multi device groups and is shown or hidden by
            // update(); the switch row joins it when there is more than one device group to choose
            // from.
            if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                addSection("customerInformation", new CustomerAccountSection(fragment, getString(R.string.customer), 0));

                // The switch row needs a pool-based app with more than one pool and a
                // non-professional user, or a garden-based app with more than one garden. A
                // professional user with three pools gets no switch row, while the same user with
                // two gardens in garden mode does.
                if ((App.getInstance().isConnectedPoolBased()
                        && DataManager.getInstance().getConnectedPoolsList().size() > 1
                        && !new User(App.getInstance().getUserJSON()).isProfessional())
                        || (App.getInstance().isConnectedGardenBased()
                        && DataManager.getInstance().getConnectedGardensList().size() > 1)) {
                    addSection("switchDeviceGroup", new DeviceGroupChangeSection(fragment, "", 0));
                }
            }

            // Added unconditionally; update() decides whether it shows.
            addSection("networkConfigurationUpdates", new NetworkConfigurationSection(fragment, "", 0));

            // The firmware update row exists only with Bluetooth update alerts enabled.
            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)) {
                addSection("availableUpdates", new UpdateAvailableSection(fragment, "", 0));
            }

            if (new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
                addSection("maintenance", new MaintenanceSection(fragment, "", 0));
            }

            // The display preferences row exists only with the dark mode feature.
            if (App.getInstance().isFeatureAvailable(App.Feature.darkMode)) {
                addSection("userPreferences", new DisplaySettingSection(fragment, "", 0));
            }

            // The logout row is added last, so it sits at the bottom of the list.
            addSection("disconnect", new DisconnectSection(fragment, "", 0));
        }

        /**
         * Called by updateUI before each redraw; only the customer card and the network
         * configuration section change visibility here.
         */
        public void update() {
            // The customer card exists only under multi device groups, hence the null check; it
            // shows when a current user id is set.
            if (getSection("customerInformation") != null) {
                boolean visible = App.getInstance().getCurrentUserId() != null;
                getSection("customerInformation").setVisible(visible);
            }

            ArrayList<Product> products = new ArrayList<>();
            // With neither pool nor garden mode, every device DataManager lists is checked;
            // otherwise the products of the selected pool and garden, either of which may be
            // missing. In garden mode with no pool and a garden of two products, one needing a new
            // configuration, the section becomes visible.
            if (!App.getInstance().isConnectedPoolBased() && !App.getInstance().isConnectedGardenBased()) {
                products.addAll(DataManager.getInstance().getDevicesList());
            } else {
                if (connectedPool != null) {
                    products.addAll(connectedPool.getProducts());
                }
                if (connectedGarden != null) {
                    products.addAll(connectedGarden.getProducts());
                }
            }

            // This section is added unconditionally in the constructor, so it can be looked up
            // here without a null check.
            getSection("networkConfigurationUpdates").setVisible(networkConfigurationUpdatesAreAvailable(products));
            // recyclerViewAdapter is this same adapter, since update() runs only after updateUI
            // has found that field set; the full redraw rebinds every row with the current state.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Without a pool or without a custom photo, the picker opens at once; otherwise a dialog
     * offers upload and delete.
     */
    private void handlePhotoSectionListClick() {
        if (connectedPool == null || connectedPool.getCustomPhotoUrl() == null) {
            startPhotoPickerIntent();
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setTitle(R.string.editPhoto);
            String photoUrl = connectedPool.getCustomPhotoUrl();
            // The item order sets the which values below: 0 uploads a new photo, 1 asks to delete
            // the current one.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.uploadAPhoto));
            if (photoUrl != null) {
                items.add(getString(R.string.supprimer));
            }

            adb.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            startPhotoPickerIntent();
                        }
                        break;
                        case 1: {
                            showDeletePhotoPopup();
                        }
                        break;
                    }
                }
            });

            // Cancel sits in the positive button slot and only dismisses the dialog.
            adb.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = adb.show();
            // Coloured after show() because the button exists only once the dialog is shown.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        }
    }

    /**
     * Opens the photo picker; its result comes back to onActivityResult under
     * PhotoPickerActivity.ACTIVITY_REQUEST_CODE.
     */
    private void startPhotoPickerIntent() {
        Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
        // Started on the fragment rather than the activity, so the result is routed to this
        // fragment's onActivityResult.
        startActivityForResult(intent, PhotoPickerActivity.ACTIVITY_REQUEST_CODE);
    }

}
