/*
 * Lets the user view and set the geographic location of one product: whichever of the inherited
 * device, connectedPool or connectedGarden is non-null, checked in that order. A position can come
 * from the product's saved location, a typed address resolved by the platform Geocoder, a long
 * press on the map, or the phone's own location fix. Reverse geocoding runs in AsyncTasks that
 * write the resulting Address into shared fields, after which updateSelectedLocation refreshes the
 * header text and the OK button. Pressing OK writes the candidate to the product, then saves it
 * through DataManager, pushes it to the server or finishes garden setup, depending on product kind
 * and setup mode. A device of type MTYPE_TAGGY is read-only instead: search and OK are hidden, and
 * onResume loads a 14-day position history that is drawn as a colored, clustered track.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready, long-press, location-change and location-button listener, so
 * initMap can register this one instance for every map callback. The product being edited and the
 * helpers mThisActivity, showBusy and mEnteteTextView are inherited rather than declared here.
 */
public class MapActivity extends WFBLActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Request code for the system location settings screen; onActivityResult compares against it
     * to know that it should call initMap once that screen closes.
     */
    static final int GPS_REQ = 5555;
    /**
     * Geocoder suggestions for the search box. The list object is shared with CustomArrayAdapter,
     * which reads it directly, so GetLocations refills it in place rather than replacing it.
     */
    private ArrayList<Address> adresses;
    /**
     * Positions from the server history, in response order. It is only created for MTYPE_TAGGY
     * devices and is only read in branches taken for that type.
     */
    private ArrayList<LatLng> moduleLocationHistory;

    private Button okButton;
    private GoogleMap mMap;
    private View mapView;
    /**
     * Reverse-geocoded address of the phone's current fix. GetLocationFromMap sets it for the
     * "geo" type, and OK uses it as a fallback when nothing was picked.
     */
    private Address myLocation;
    /**
     * Address picked from a suggestion or by a long press. It takes priority over myLocation both
     * when OK is pressed and in the header.
     */
    private Address selectedLocation;
    /**
     * Reverse-geocoded address of a Taggy device's stored coordinates; updateUI shows its first
     * line under the last-location title.
     */
    private Address lastLocation;
    /**
     * While non-null, updateSelectedLocation treats the saved location as current and keeps OK
     * hidden. Picking a new point sets it back to null so that OK can reappear.
     */
    private Address productLocation; //location currently saved for the product
    private TextView locationTitle;
    private TextView locationInfo;
    private Marker marker;
    private AutoCompleteTextView address;
    private LinearLayout searchLayout;
    private CustomArrayAdapter mAdapter;
    /**
     * The three running task references are kept only so that a newer request can cancel the older
     * one before starting.
     */
    private GetLocations mGetLocations;
    private GetLocationFromMap mGetLocationFromMap;
    private GetLastLocation mGetLastLocation;
    /**
     * True when the screen is reached during first-time setup. A pool then skips the server
     * update, and a garden runs handleGardenSetupCompletion instead.
     */
    private boolean fromInstallation;
    /**
     * Remaining onboarding steps, passed on to ConnectedGardenOnboardingActivity after its first
     * entry is removed in gardenCreationSuccess.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init ui
        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.location);

        // A saved state is preferred over the launching intent, so values restored by
        // onSaveInstanceState win after the activity is recreated.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");

        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        initRunnableStatusDetect();

        adresses = new ArrayList<>();

        locationTitle = (TextView) findViewById(R.id.locationTitle);
        locationInfo = (TextView) findViewById(R.id.locationInfo);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        okButton = (Button) findViewById(R.id.okButton);
        // Only one product kind gets an OK handler, chosen in the order device, pool, garden. That
        // matches the order used by updateUI and updateSelectedLocation.
        if (device != null) {
            // Taggy devices cannot be relocated by hand, so the search box and OK are hidden. Only
            // these devices get the history list that onResume fills.
            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY) {
                searchLayout.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                moduleLocationHistory = new ArrayList<>();
            }
            else {
                adresses = new ArrayList<>();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK is hidden straight away to prevent a second press while the update runs.
                    // On the failure path only a popup is shown, so the button stays hidden until
                    // updateSelectedLocation runs again.
                    okButton.setEnabled(false);
                    okButton.setVisibility(View.GONE);
                    // The explicitly picked place wins over the current-position fallback. If both
                    // are null the press does nothing beyond hiding the button.
                    if (selectedLocation != null) {
                        device.generalData.setLocation(selectedLocation);
                        // The local save happens before, and regardless of, the network call
                        // below, so the new location is kept on the product even if the server
                        // update fails.
                        DataManager.getInstance().saveProduct(device);

                        // The server is only updated for IJC-compatible devices when a user token
                        // exists. Otherwise the branch below just redraws from the saved values.
                        if(device.isIJCCompatible() && !App.getInstance().getUserToken().isEmpty()) {
                            showBusy(true);
                            NetworkingModule.INSTANCE.updateIJCLocation(device, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    // productLocation is rebuilt from what the product now stores,
                                    // not from the picked Address. The marker and header therefore
                                    // show the saved label and coordinates.
                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                                    productLocation.setLatitude(device.generalData.getLatitude());
                                    productLocation.setLongitude(device.generalData.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    // Since productLocation is non-null again, this shows the
                                    // product name and hides OK.
                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                        else{
                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                            productLocation.setLatitude(device.generalData.getLatitude());
                            productLocation.setLongitude(device.generalData.getLongitude());
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                            updateSelectedLocation();
                        }
                    } else if (myLocation != null) {
                        device.generalData.setLocation(myLocation);
                        DataManager.getInstance().saveProduct(device);

                        if(device.isIJCCompatible() && !App.getInstance().getUserToken().isEmpty()) {
                            showBusy(true);
                            NetworkingModule.INSTANCE.updateIJCLocation(device, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                                    productLocation.setLatitude(device.generalData.getLatitude());
                                    productLocation.setLongitude(device.generalData.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                        else{
                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                            productLocation.setLatitude(device.generalData.getLatitude());
                            productLocation.setLongitude(device.generalData.getLongitude());
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                            updateSelectedLocation();
                        }
                    }
                }
            });
        } else if (connectedPool != null) {
            // Unlike the device case, a pool is never saved through DataManager here. During
            // installation only the local object is updated, and otherwise NetworkingPool sends it
            // to the server.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButton.setEnabled(false);
                    okButton.setVisibility(View.GONE);
                    if (selectedLocation != null) {
                        connectedPool.setLocation(selectedLocation);

                        // During installation no server call is made and the success popup is
                        // shown immediately.
                        if(fromInstallation){
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                            productLocation.setLatitude(connectedPool.getLatitude());
                            productLocation.setLongitude(connectedPool.getLongitude());
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                            updateSelectedLocation();
                        }
                        else{
                            showBusy(true);
                            NetworkingPool.INSTANCE.updateIJCLocation(connectedPool, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                                    productLocation.setLatitude(connectedPool.getLatitude());
                                    productLocation.setLongitude(connectedPool.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    } else if (myLocation != null) {
                        connectedPool.setLocation(myLocation);

                        if(fromInstallation){
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                            productLocation = new Address(Locale.getDefault());
                            productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                            productLocation.setLatitude(connectedPool.getLatitude());
                            productLocation.setLongitude(connectedPool.getLongitude());
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                            updateSelectedLocation();
                        }
                        else{
                            showBusy(true);
                            NetworkingPool.INSTANCE.updateIJCLocation(connectedPool, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                                    productLocation.setLatitude(connectedPool.getLatitude());
                                    productLocation.setLongitude(connectedPool.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    }
                }
            });
        }
        else if (connectedGarden != null) {
            // A garden during installation ends the location step through
            // handleGardenSetupCompletion, which registers the garden and moves to onboarding
            // instead of redrawing the map.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButton.setEnabled(false);
                    okButton.setVisibility(View.GONE);
                    if (selectedLocation != null) {
                        connectedGarden.setLocation(selectedLocation);

                        if(fromInstallation){
                            handleGardenSetupCompletion();
                        }
                        else{
                            showBusy(true);
                            NetworkingGarden.INSTANCE.updateIJCLocation(connectedGarden, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, connectedGarden.getLocationLabel());
                                    productLocation.setLatitude(connectedGarden.getLatitude());
                                    productLocation.setLongitude(connectedGarden.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    } else if (myLocation != null) {
                        connectedGarden.setLocation(myLocation);

                        if(fromInstallation){
                            handleGardenSetupCompletion();
                        }
                        else{
                            showBusy(true);
                            NetworkingGarden.INSTANCE.updateIJCLocation(connectedGarden, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                    productLocation = new Address(Locale.getDefault());
                                    productLocation.setAddressLine(0, connectedGarden.getLocationLabel());
                                    productLocation.setLatitude(connectedGarden.getLatitude());
                                    productLocation.setLongitude(connectedGarden.getLongitude());
                                    mMap.clear();
                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);

                                    updateSelectedLocation();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    }
                }
            });
        }

        address = (AutoCompleteTextView) findViewById(R.id.address);

        // Keeps the keyboard hidden when the screen opens, so the map is visible until the user
        // taps the search box.
        mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke cancels the previous lookup and starts a new one, so only the
                // latest query's results are published. A cancelled AsyncTask does not run
                // onPostExecute.
                if (mGetLocations != null) {
                    mGetLocations.cancel(true);
                    mGetLocations = null;
                }
                mGetLocations = new GetLocations();
                // myLocation is passed along with the query, but GetLocations only uses the query
                // string.
                mGetLocations.execute(address.getText().toString(), myLocation);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText fires the TextWatcher above, so a new search for the chosen line starts
                // as a side effect of picking a suggestion.
                address.setText(adresses.get(position).getAddressLine(0));
                selectedLocation = adresses.get(position);
                // Clearing productLocation makes updateSelectedLocation show the picked place and
                // enable OK, even when a saved location exists.
                productLocation = null;
                mMap.clear();
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude())).draggable(false));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), 15f), 1500, null);
                updateSelectedLocation();
                //hide keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden so that the map and the re-centred marker are not
                // covered.
                inputManager.hideSoftInputFromWindow(
                        address.getWindowToken(),
                        0);
            }
        });

        // The saved location is loaded into productLocation before the map exists, so the header
        // is correct at once. initMap draws the marker later.
        if (device != null && device.generalData.isLocationSet()) {
            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, device.generalData.getLocationLabel());
            productLocation.setLatitude(device.generalData.getLatitude());
            productLocation.setLongitude(device.generalData.getLongitude());
            updateSelectedLocation();
        } else if (connectedPool != null && connectedPool.isLocationSet()) {
            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, connectedPool.getLocationLabel());
            productLocation.setLatitude(connectedPool.getLatitude());
            productLocation.setLongitude(connectedPool.getLongitude());
            updateSelectedLocation();
        } else if (connectedGarden != null && connectedGarden.isLocationSet()) {
            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, connectedGarden.getLocationLabel());
            productLocation.setLatitude(connectedGarden.getLatitude());
            productLocation.setLongitude(connectedGarden.getLongitude());
            updateSelectedLocation();
        }

        // The adapter gets the same list object that GetLocations refills, so notifyDataSetChanged
        // is enough to show new results.
        mAdapter = new CustomArrayAdapter(mThisActivity, R.layout.dropdown_item_2lines, adresses);
        address.setAdapter(mAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The fragment's root view is kept so that onMapReady can look up and move the built-in
        // location button.
        mapView = mapFragment.getView();
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // updateUI re-syncs the header and marker with the product each time the screen returns,
        // for example after the product changed elsewhere.
        updateUI();

        // For Taggy devices, each resume starts a fresh history request. It also starts a reverse
        // lookup of the stored coordinates, which GetLastLocation turns into lastLocation before
        // calling updateUI again.
        if (device != null && device.manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY) {
            getModuleLocationHistory();

            Double latitude = device.generalData.getLatitude();
            Double longitude = device.generalData.getLongitude();
            // Double.MAX_VALUE is used as the "no coordinate" marker. If either value equals it,
            // no lookup is started and the header keeps showing that no location is available.
            if (latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {
                mGetLastLocation = new GetLastLocation();
                Location startLocation = new Location("");
                startLocation.setLatitude(latitude);
                startLocation.setLongitude(longitude);
                mGetLastLocation.execute(startLocation);
            }
        }
    }

    private void getModuleLocationHistory() {
        // Requests the Taggy position history from the server. The listener rebuilds
        // moduleLocationHistory and redraws through updateUI, while any Volley error only shows
        // the connection popup.
        WebRequest request = WebConstants.createWebRequest(WebConstants.typeGetModuleLocationHistory, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A response carrying an "err" key is treated as a failure, and the existing
                // history and map are left untouched.
                if(response.opt("err") != null) {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    return;
                }

                // The list is cleared before parsing, so a response without a usable "values"
                // array leaves it empty. updateUI then skips the track drawing and does not clear
                // the map.
                moduleLocationHistory.clear();
                try {
                    JSONObject data = new JSONObject(response.toString());

                    JSONArray values = data.optJSONArray("values");
                    if (values != null && values.length() > 0) {
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject value = values.optJSONObject(i);
                            if (value != null) {
                                // optDouble returns the Double.MAX_VALUE default when a key is
                                // missing or not numeric, and such entries are skipped. For
                                // example, an entry with only "latitude": 48.8 adds nothing.
                                Double latitude = value.optDouble("latitude", Double.MAX_VALUE);
                                Double longitude = value.optDouble("longitude", Double.MAX_VALUE);
                                if (latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {
                                    LatLng latLng = new LatLng(latitude, longitude);
                                    moduleLocationHistory.add(latLng);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        // The user token is sent as the Authorization header, and the device is identified by its
        // IJC id in the params.
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("id", device.manufacturerData.getIdIJC());

            //date range: last 14 days
            Calendar now = Calendar.getInstance();
            long endDate = now.getTimeInMillis();
            // Calendar.add with DAY_OF_YEAR carries across month and year limits. For example, a
            // request made on 5 January covers from 22 December of the year before.
            now.add(Calendar.DAY_OF_YEAR, -14);
            long startDate = now.getTimeInMillis();

            params.put("startDate", WFBLUtils.getTimeRepresentation(startDate));
            params.put("endDate", WFBLUtils.getTimeRepresentation(endDate));
        } catch (JSONException ignored) {
        }
        request.addParams(params);

        // The request is queued asynchronously, so the listener runs later; updateUI may draw
        // before any history has arrived.
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Convenience overload that renders the drawable at its intrinsic pixel size.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        return this.getMarkerIconFromDrawable(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Rasterises any drawable into an ARGB_8888 bitmap of exactly width by height pixels, because
     * map markers need a BitmapDescriptor rather than a Drawable. setBounds stretches the drawable
     * to fill the bitmap.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int width, int height) {

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (device != null) {
            // For Taggy devices the header always shows the last-location title, with the
            // reverse-geocoded address or a placeholder until GetLastLocation has finished.
            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY) {
                locationTitle.setText(getString(R.string.lastLocation));
                if (lastLocation != null) {
                    locationInfo.setText(lastLocation.getAddressLine(0));
                } else {
                    locationInfo.setText(getString(R.string.noLocationAvailable));
                }

                // The track is only redrawn when both the map and at least one history point
                // exist. mMap.clear removes any earlier track before the new one is drawn.
                if (mMap != null && ! moduleLocationHistory.isEmpty()) {
                    mMap.clear();

                    // A new ClusterManager is built on every redraw, and it replaces the previous
                    // camera-idle and marker-click listeners. Markers that lie close together are
                    // grouped when the camera stops moving.
                    ClusterManager<MyItem> mClusterManager = new ClusterManager<>(mThisActivity, mMap);
                    mClusterManager.setRenderer(new MyClusterRenderer(mThisActivity, mMap, mClusterManager));
                    mMap.setOnCameraIdleListener(mClusterManager);
                    mMap.setOnMarkerClickListener(mClusterManager);
                    // One polyline joins all history points in list order, in the primary color, 5
                    // px wide with rounded joints.
                    mMap.addPolyline(new PolylineOptions().addAll(moduleLocationHistory).color(ContextCompat.getColor(mThisActivity, R.color.primary)).clickable(false).width(5).jointType(JointType.ROUND));

                    for (int i = 0; i < moduleLocationHistory.size(); i++) {
                        LatLng latLng = moduleLocationHistory.get(i);

                        Drawable colorDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
                        // mutate gives this drawable its own state, so the color filter set below
                        // does not change other uses of the same resource.
                        colorDrawable.mutate();
                        // The color fades from red to blue along the list. For 4 points: i=0 gives
                        // (255,0,0), i=1 gives (191,0,63), i=2 gives (127,0,127) and i=3 gives
                        // (63,0,191). The int casts truncate.
                        int redComponent = (int) (255F - i * 255F / moduleLocationHistory.size());
                        int greenComponent = 0;
                        int blueComponent = (int) (i * 255F / moduleLocationHistory.size());
                        colorDrawable.setColorFilter(Color.rgb(redComponent, greenComponent, blueComponent), PorterDuff.Mode.SRC_ATOP);

                        MarkerOptions marker = new MarkerOptions().position(latLng);

                        // Ordinary points are 40 px dots. The first point in the list uses the
                        // taggy_small icon at 80 px instead, and the tint computed above is
                        // dropped for it.
                        int size = 40;
                        if(i == 0) {
                            colorDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.taggy_small);
                            size = 80;
                        }
                        marker.icon(getMarkerIconFromDrawable(colorDrawable, size, size));
                        marker.anchor(0.5f, 0.5f);
                        // The z index rises with position in the list, from 0 up to just below 1
                        // (0, 0.25, 0.5, 0.75 for 4 points), so later points are drawn on top of
                        // earlier ones.
                        marker.zIndex(i / (float) moduleLocationHistory.size());
                        MyItem item = new MyItem(marker);
                        mClusterManager.addItem(item);
                    }

                    // The camera is fitted to a box around every history point, with 200 px of
                    // padding on each side.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latLng : moduleLocationHistory) {
                        builder.include(latLng);
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                }
            } else {
                if (device.generalData.isLocationSet()) {
                    // The product's saved location is compared field by field with
                    // productLocation. The marker is only redrawn and the camera only moved when
                    // the label or a coordinate actually changed, so an unchanged product keeps
                    // the user's current view.
                    if (productLocation == null || !device.generalData.getLocationLabel().equals(productLocation.getAddressLine(0))
                            || !device.generalData.getLatitude().equals(productLocation.getLatitude())
                            || !device.generalData.getLongitude().equals(productLocation.getLongitude())) {
                        productLocation = new Address(Locale.getDefault());
                        productLocation.setAddressLine(0, device.generalData.getLocationLabel());
                        productLocation.setLatitude(device.generalData.getLatitude());
                        productLocation.setLongitude(device.generalData.getLongitude());
                        if (mMap != null) {
                            mMap.clear();
                            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);
                        }
                    }
                }
                // Refreshes the header and OK button for non-Taggy devices, whether or not a
                // location is saved.
                updateSelectedLocation();
            }
        } else if (connectedPool != null) {
            // Same change check as for devices, applied to the pool's own location fields.
            if (connectedPool.isLocationSet() && (productLocation == null
                                                || !connectedPool.getLocationLabel().equals(productLocation.getAddressLine(0))
                                                || connectedPool.getLatitude() != productLocation.getLatitude()
                                                || connectedPool.getLongitude() != productLocation.getLongitude())) {
                productLocation = new Address(Locale.getDefault());
                productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                productLocation.setLatitude(connectedPool.getLatitude());
                productLocation.setLongitude(connectedPool.getLongitude());
                if (mMap != null) {
                    mMap.clear();
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);
                }
            }
        }
        else if (connectedGarden != null) {
            if (connectedGarden.isLocationSet() && (productLocation == null
                    || !connectedGarden.getLocationLabel().equals(productLocation.getAddressLine(0))
                    || connectedGarden.getLatitude() != productLocation.getLatitude()
                    || connectedGarden.getLongitude() != productLocation.getLongitude())) {
                productLocation = new Address(Locale.getDefault());
                productLocation.setAddressLine(0, connectedGarden.getLocationLabel());
                productLocation.setLatitude(connectedGarden.getLatitude());
                productLocation.setLongitude(connectedGarden.getLongitude());
                if (mMap != null) {
                    mMap.clear();
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);
                }
            }
        }
        // Taggy devices are excluded because the header for them was set above, and
        // updateSelectedLocation would overwrite it.
        if (device == null || device.manufacturerData.getType() != CtesWFBL.MTYPE_TAGGY) {
            updateSelectedLocation();
        }
    }

    /**
     * Chooses what the header shows, in priority order: saved productLocation, then the picked
     * selectedLocation, then the current myLocation, and otherwise blank text. OK is shown and
     * enabled only in the two middle cases, when there is an unsaved candidate to save.
     */
    private void updateSelectedLocation() {
        if (productLocation != null) {
            if (device != null) {
                locationTitle.setText(device.generalData.getName());
                locationInfo.setText(device.generalData.getLocationLabel());
            } else if (connectedPool != null) {
                locationTitle.setText(getString(R.string.myPool));
                locationInfo.setText(connectedPool.getLocationLabel());
            } else if (connectedGarden != null) {
                locationTitle.setText(getString(R.string.myGarden));
                locationInfo.setText(connectedGarden.getLocationLabel());
            }

            // When a saved location is on display there is nothing to confirm, so OK is hidden
            // even if an older candidate is still stored.
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else if (selectedLocation != null) {
            locationTitle.setText(getString(R.string.selectedLocation));
            locationInfo.setText(GeneralData.getLocationString(selectedLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else if (myLocation != null) {
            locationTitle.setText(getString(R.string.myLocation));
            locationInfo.setText(GeneralData.getLocationString(myLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else {
            locationTitle.setText("");
            locationInfo.setText("");
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point once the map is ready. It moves the location button and then, depending on
     * permission and on whether the GPS provider is on, asks the user for access or calls initMap.
     * initMap assumes mMap is set, and every path to it starts here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Both lookups must succeed before the layout params are changed. If the first view is not
        // found, the default button placement is kept.
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // Removing the top rule and adding the bottom rule moves the button to the lower edge,
            // with 30 px margins on the right and bottom.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
        }

        if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.
                ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Even with permission granted, a disabled GPS provider triggers a prompt. "Yes" opens
            // the system location settings and initMap runs when they return, while "no" calls
            // initMap directly.
            if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder popup = new AlertDialog.Builder(mThisActivity);
                popup.setMessage(getResources().getString(R.string.locationRequest));
                popup.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initMap();
                    }
                });
                popup.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(intent, GPS_REQ);
                    }
                });
                AlertDialog popupDisplayed = popup.show();
                // The dialog cannot be dismissed without choosing, so one of the two paths that
                // call initMap is always taken.
                popupDisplayed.setCancelable(false);
                popupDisplayed.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                popupDisplayed.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
            } else {
                initMap();
            }
        } else {
            // When the system says an explanation is due, a dialog explains why before the
            // permission request. Otherwise the request is made directly. Both results arrive in
            // onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
                alertDialogBuilder
                        .setMessage(R.string.geolocationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This is the request code that onRequestPermissionsResult checks
                                // for.
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.LOCATION_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Repeats the GPS-provider check from onMapReady once permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CtesWFBL.LOCATION_PERMISSIONS_REQUEST) {
            if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.
                    ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder popup = new AlertDialog.Builder(mThisActivity);
                    popup.setMessage(getResources().getString(R.string.locationRequest));
                    popup.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initMap();
                        }
                    });
                    popup.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mThisActivity.startActivityForResult(intent, GPS_REQ);
                        }
                    });
                    AlertDialog popupDisplayed = popup.show();
                    popupDisplayed.setCancelable(false);
                    popupDisplayed.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    popupDisplayed.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                } else {
                    initMap();
                }
            } else {
                // A denied permission still calls initMap, which then skips the location layer but
                // still sets up the map and draws any saved marker.
                initMap();
            }
        }
    }

    /**
     * Returning from the location settings screen calls initMap whatever the user changed there.
     * initMap checks the permission again itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQ) {
            initMap();
        }
    }

    /**
     * Enables the location layer when permission exists. Only non-Taggy products also listen for
     * fixes and button taps, so for Taggy devices myLocation is never filled.
     */
    private void initMap() {
        if (device != null && device.manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY) {

            if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.
                    ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setOnMapLongClickListener(MapActivity.this);
        } else {
            if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.
                    ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationChangeListener(this);
                mMap.setOnMyLocationButtonClickListener(this);
            }
        }

        // These two calls apply to every product type. onMapLongClick itself ignores presses on
        // Taggy devices.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMapLongClickListener(MapActivity.this);

        // Draws the saved location loaded in onCreate, which could not be drawn earlier because
        // the map did not exist yet.
        if (productLocation != null) {
            mMap.clear();
            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15f), 1500, null);
        }
    }

    /**
     * Handles each new location fix. It is ignored for Taggy devices and while the user has picked
     * a place, so the fix never overrides a choice.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if ((device == null || device.manufacturerData.getType() != CtesWFBL.MTYPE_TAGGY) && selectedLocation == null) {
            // The camera jumps to the fix only while nothing else is shown, meaning there is
            // neither a known current address nor a saved location.
            if (myLocation == null && productLocation == null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f), 1500, null);
            }
            // The "geo" type tells GetLocationFromMap to store the result in myLocation rather
            // than selectedLocation.
            String type = "geo";
            if (mGetLocationFromMap != null) {
                mGetLocationFromMap.cancel(true);
                mGetLocationFromMap = null;
            }
            mGetLocationFromMap = new GetLocationFromMap();
            mGetLocationFromMap.execute(location, type);
        }
    }

    /**
     * Resets the screen to the current position by dropping the picked place and the
     * saved-location view, which makes myLocation the candidate for OK.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (myLocation != null) {
            // Setting empty text fires the TextWatcher, and GetLocations then empties the
            // suggestion list.
            address.setText("");
            mMap.clear();
            marker = null;
            selectedLocation = null;
            productLocation = null;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15f), 1500, null);
            updateSelectedLocation();
        }
        // Returning true consumes the tap, so the map skips its own camera move and only the 1500
        // ms animation above runs. It does so even when myLocation is still null.
        return true;
    }

    /**
     * A long press selects that exact point. Marker and camera update at once, while the address
     * arrives later from reverse geocoding into selectedLocation.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        if (device == null || device.manufacturerData.getType() != CtesWFBL.MTYPE_TAGGY) {
            mMap.clear();
            address.setText("");
            productLocation = null;
            marker = mMap.addMarker(new MarkerOptions().position(point));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15f), 1500, null);
            Location location = new Location("");
            location.setLatitude(point.latitude);
            location.setLongitude(point.longitude);
            // Any type other than "geo" makes GetLocationFromMap write selectedLocation.
            String type = "";
            if (mGetLocationFromMap != null) {
                mGetLocationFromMap.cancel(true);
                mGetLocationFromMap = null;
            }
            mGetLocationFromMap = new GetLocationFromMap();
            mGetLocationFromMap.execute(location, type);
        }
    }

    /**
     * Stores the two launch values under the same keys onCreate reads first, so they survive
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }


    /**
     * Ends garden setup with two steps that must run in order: attach the garden to the user
     * account, and only on success import account data. Either failure shows the connection popup.
     */
    protected void handleGardenSetupCompletion() {
        showBusy(true);
        NetworkingGarden.INSTANCE.addConnectedGardenToUser(connectedGarden, new Runnable() {
            @Override
            public void run() {
                connectedGarden.importAccountData(new Runnable() {
                    @Override
                    public void run() {
                        gardenCreationSuccess();

                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Once the success popup's callback runs, this continues to garden onboarding in a fresh task.
     * Clearing the task removes this screen and everything before it from the back stack.
     */
    private void gardenCreationSuccess(){
        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fromInstallation", true);
                // The list is changed in place: its first step is removed before the remainder is
                // handed to the next screen.
                featureSteps.remove(0);
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
    }

    /**
     * Forward-geocodes the typed text into at most 5 addresses off the UI thread, then replaces
     * the suggestion list.
     */
    private class GetLocations extends AsyncTask<Object, Void, Void> {
        List<Address> addressList = new ArrayList<>();

        @Override
        protected Void doInBackground(Object... args) {
            String query = (String) args[0];
            Address myLocation = (Address) args[1];

            // An empty query skips the Geocoder and leaves addressList empty, so the suggestion
            // list is cleared.
            if (!query.isEmpty()) {
                Geocoder geocoder = new Geocoder(mThisActivity);

                try {
                    // An IOException, for example with no network, leaves the empty default list,
                    // which is published as no suggestions.
                    addressList = geocoder.getFromLocationName(query, 5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adresses.clear();
                    for (Address address : addressList) {
                        if (address.getMaxAddressLineIndex() >= 0) {
                            adresses.add(address);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Reverse-geocodes one Location. The first result that has at least one address line goes into
     * myLocation for type "geo" and into selectedLocation for any other type.
     */
    private class GetLocationFromMap extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... args) {
            Location location = (Location) args[0];
            String only = (String) args[1];
            // The second argument is compared with equals, so it must be a non-null String.
            boolean onlyGeo = only.equals("geo");
            List<Address> addresses = new ArrayList<>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 5);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!addresses.isEmpty()) {
                for (Address address : addresses) {
                    if (address.getMaxAddressLineIndex() >= 0) {
                        // The geocoder's own coordinates are replaced by the queried point, so the
                        // stored address sits exactly where the marker or fix was.
                        address.setLatitude(location.getLatitude());
                        address.setLongitude(location.getLongitude());
                        if (onlyGeo) {
                            myLocation = address;
                        } else {
                            selectedLocation = address;
                        }
                        break;
                    }
                }
            } else {
                // With no results, including after an IOException, the matching field is cleared.
                // When results exist but none has a line, the field keeps its old value.
                if (onlyGeo) {
                    myLocation = null;
                } else {
                    selectedLocation = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateSelectedLocation();
        }
    }

    /**
     * Reverse-geocodes the Taggy device's stored coordinates into lastLocation, asking for a
     * single result.
     */
    private class GetLastLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... args) {
            Location location = (Location) args[0];
            List<Address> addresses = new ArrayList<>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!addresses.isEmpty()) {
                for (Address address : addresses) {
                    if (address.getMaxAddressLineIndex() >= 0) {
                        address.setLatitude(location.getLatitude());
                        address.setLongitude(location.getLongitude());

                        // Only the first result with an address line is used, and its coordinates
                        // are reset to the stored ones.
                        lastLocation = address;
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Redraws the whole screen through updateUI, which shows lastLocation in the Taggy
            // header.
            updateUI();
        }
    }

    /**
     * Adapter over the shared suggestion list. The base class gets no list of its own, so the
     * overrides read the shared list.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Address> {
        private ArrayList<Address> mLocations;
        private int layoutResourceId;

        CustomArrayAdapter(Context context, int layoutResourceId, ArrayList<Address> locations) {
            // The two-argument super constructor leaves the base class's own storage empty. All
            // counts and items therefore come from mLocations.
            super(context, layoutResourceId);

            mLocations = locations;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public Address getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Standard view-holder pattern. A recycled row keeps its Holder as the tag, so
         * findViewById only runs when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = mThisActivity.getLayoutInflater().inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.tvTitle.setText(mLocations.get(position).getAddressLine(0));
            // The title shows the first address line and the second line shows the remaining
            // parts, formatted by GeneralData.
            holder.tvInfo.setText(GeneralData.getLocationStringWithoutFirst(mLocations.get(position)));

            return convertView;
        }

        /**
         * The filter returns empty results and publishes nothing. The rows shown are therefore
         * exactly those in the shared list, which only GetLocations changes.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return new FilterResults();
                }
            };
        }

        private class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Cluster item wrapping prebuilt MarkerOptions, so the icon, position and z index chosen in
     * updateUI travel with the item to the renderer.
     */
    public class MyItem implements ClusterItem {
        private final MarkerOptions mMarkerOptions;

        public MyItem(MarkerOptions markerOptions) {
            this.mMarkerOptions = markerOptions;
        }

        @Override
        public LatLng getPosition() {
            return mMarkerOptions.getPosition();
        }

        /**
         * Exposes the marker's z index, so later history points stay above earlier ones once
         * rendered.
         */
        @Override
        public Float getZIndex(){
            return mMarkerOptions.getZIndex();
        }

        public MarkerOptions getMarker() {
            return mMarkerOptions;
        }

        /**
         * No title or snippet is given, so rendered items carry no info-window text.
         */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Renders single items with their own prebuilt icons. Groups of items still use the default
     * cluster look.
     */
    public class MyClusterRenderer extends DefaultClusterRenderer<MyItem> {

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Copies the item's icon and centre anchor onto the options the library uses for the real
         * marker, so a dot is centred on its position as in updateUI. The call to super comes
         * after the copy.
         */
        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            markerOptions.icon(item.getMarker().getIcon());
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.zIndex(markerOptions.getZIndex());
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }
}
