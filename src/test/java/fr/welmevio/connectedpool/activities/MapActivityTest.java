/*
 * Tests the map screen, reached each time through the app's own navigation after signIn against
 * the test cloud. Each test acts on the StandInMap drawn by the maps module, then checks both the
 * cloud snapshot and what the map shows. The @Before step registers QUAY and MILL with Places so a
 * long press at either one resolves to a two-line address. The tracker test writes to the cloud
 * over HTTP first, using call() with a token from token(), so the app already holds the module and
 * its positions when it signs in. pick() bundles long press, OK and popup dismissal so a location
 * can be picked twice in a row.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import mapsstub.MapsModule;
import mapsstub.Places;
import mapsstub.StandInMap;

/** The map screen, over the maps stand-in: a location picked by long-press, a garden's address, a tracker's trail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapsModule.class, Places.class})
public class MapActivityTest extends CloudTest {

    // Two fixed points that serve both as long-press targets and as expected coordinates;
    // knownPlaces gives each one an address.
    private static final LatLng QUAY = new LatLng(43.6045, 1.4440), MILL = new LatLng(43.6110, 1.4525);

    // Runs before every test, so each map can resolve both points without registering them itself.
    @Before
    public void knownPlaces() {
        // the phone lets the app use its location, as the map screen asks
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The two address lines come back in the assertions joined as street, a comma and a space,
        // then town.
        Places.add(place(QUAY, "3 Quay Street", "31000 Springfield"));
        Places.add(place(MILL, "12 Mill Road", "31000 Springfield"));
    }

    @Test
    public void aControllerLocationIsSetByLongPressAtTwoPlaces() throws Exception {
        Activity main = signIn();
        // a controller on firmware 6 or later keeps its settings in the cloud (Product.isIJCCompatible)
        Product controller = DataManager.getInstance().getDevice("1500A1B2C3D401");
        // The version is set on both the device and its cached copy, so whichever one a screen
        // reads reports 6.1.0.
        controller.manufacturerData.setVSoft("6.1.0");
        DataManager.getInstance().getDeviceCache(controller).manufacturerData.setVSoft("6.1.0");
        Activity deviceScreen = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        ((WFBLActivity) deviceScreen).clickInfo();
        Activity info = StartApp.follow(deviceScreen, 1000);
        ((ListView) info.findViewById(R.id.section1)).performItemClick(null, 1, 1);
        Activity map = StartApp.follow(info, 1000);
        assertEquals(MapActivity.class, map.getClass());

        // Two picks in a row: the second must replace the first in the cloud record and on the
        // map.
        pick(map, QUAY);
        pick(map, MILL);

        // find throws if the module is absent, so a missing record fails with its id rather than a
        // null pointer.
        JsonObject module = find("modules", "m-controller");
        assertEquals("12 Mill Road, 31000 Springfield", module.get("address").getAsString());
        // Coordinates round-trip through JSON doubles, so they are compared with a 1e-9 tolerance.
        assertEquals(MILL.latitude, module.get("latitude").getAsDouble(), 1e-9);
        assertEquals(MILL.longitude, module.get("longitude").getAsDouble(), 1e-9);
        // A list holding only MILL proves the marker from the earlier QUAY pick was removed.
        assertEquals(Arrays.asList(MILL), StandInMap.of(map).markers());
        assertTrue(StartApp.texts(map).contains("12 Mill Road, 31000 Springfield"));
    }

    @Test
    public void theGardenOnboardingMapStepCreatesTheGarden() throws Exception {
        Activity main = signIn();
        // where sign-in sends a garden account that has no garden yet
        Activity onboarding = StartApp.follow(StartApp.open(new Intent(main, ConnectedGardenOnboardingActivity.class)
                .putExtra("fromInstallation", true)), 300);
        onboarding.findViewById(R.id.button).performClick();
        Activity map = StartApp.follow(onboarding, 1000);
        assertEquals(MapActivity.class, map.getClass());

        // Unlike pick(), nothing is dismissed after OK, because this answer's popup closes on its
        // own.
        StandInMap.of(map).longPress(QUAY);
        StartApp.follow(map, 1000);
        map.findViewById(R.id.okButton).performClick();
        // the answer's popup closes by itself, then the next step shows
        Activity next = StartApp.follow(map, 5000);

        // Index 0 is taken to be the new garden, which holds because the account starts with none.
        JsonObject garden = cloud.api().snapshot().getAsJsonArray("gardens").get(0).getAsJsonObject();
        assertEquals("u-demo", garden.get("owner").getAsString());
        assertEquals("3 Quay Street, 31000 Springfield", garden.get("address").getAsString());
        assertEquals(QUAY.latitude, garden.get("latitude").getAsDouble(), 1e-9);
        assertEquals(ConnectedGardenOnboardingActivity.class, next.getClass());
        // the next step: the account's pool, added to the new garden
        assertTrue(StartApp.texts(next).contains(next.getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden)));
    }

    @Test
    public void aTrackerShowsTheTrailItReported() throws Exception {
        // the user added a GPS tracker to the account and it reported two positions since
        String token = token();
        // The module is added before signIn, so the device list the app loads at sign-in already
        // contains it.
        JsonObject added = call("/api/addModuleToUser", "{\"module\":{\"serialNumber\":\"FE00A1B2C3D440\",\"manufacturerType\":\"FE\","
                + "\"ipxType\":\"0\",\"name\":\"Boat tracker\",\"isOnline\":true,\"metadata\":{}}}", token);
        // One updateModule call per point, QUAY then MILL; the trail is expected in that same
        // order below.
        for (LatLng at : Arrays.asList(QUAY, MILL)) {
            // The module id comes from the add answer; coordinates are concatenated straight into
            // the JSON as plain doubles.
            call("/api/updateModule", "{\"module\":{\"id\":\"" + added.get("id").getAsString() + "\",\"latitude\":" + at.latitude
                    + ",\"longitude\":" + at.longitude + "}}", token);
        }
        Activity main = signIn();
        Product tracker = DataManager.getInstance().getDevice("FE00A1B2C3D440");
        // getControllerViewIntent picks the screen for this product; the class check shows that a
        // tracker gets MapActivity.
        Activity map = StartApp.follow(StartApp.open(App.getControllerViewIntent(main, tracker).putExtra("deviceSerialNumber", "FE00A1B2C3D440")), 3000);
        assertEquals(MapActivity.class, map.getClass());

        StandInMap shown = StandInMap.of(map);
        // Exactly one polyline made of both points in reported order, while the markers only need
        // to include both points.
        assertEquals(Arrays.asList(Arrays.asList(QUAY, MILL)), shown.polylines());
        assertTrue(shown.markers().containsAll(Arrays.asList(QUAY, MILL)));
    }

    /** A long press on the map, the address found for it, then OK; the answer's popup is closed. */
    private void pick(Activity map, LatLng at) throws Exception {
        // Waits up to 1000 ms for the address lookup, then presses OK and allows 3000 ms for the
        // save and its popup.
        StandInMap.of(map).longPress(at);
        StartApp.follow(map, 1000);
        map.findViewById(R.id.okButton).performClick();
        StartApp.follow(map, 3000);
        // Closing the popup leaves the map ready for the next long press.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static Address place(LatLng at, String street, String town) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, street);
        a.setAddressLine(1, town);
        a.setLatitude(at.latitude);
        a.setLongitude(at.longitude);
        return a;
    }

    // Linear scan of one array of the cloud snapshot, matched on each element's id.
    private JsonObject find(String kind, String id) {
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + id + " in the cloud's " + kind);
    }

    // A password grant for the seeded account; returns "token_type access_token", the form call()
    // sends as the Authorization header.
    private String token() throws Exception {
        JsonObject t = call("/oauth2/token", "{\"grant_type\":\"password\",\"username\":\"demo@example.com\",\"password\":\"demo-pool-1\"}", null);
        return t.get("token_type").getAsString() + " " + t.get("access_token").getAsString();
    }

    // POSTs a JSON body to the cloud's base URL plus path; token is null only for the token
    // request itself.
    private JsonObject call(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an HTTP error status, so a rejected call fails
        // before the err check is reached.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
            // An answer carrying "err" fails the test and prints the whole answer as the message.
            assertTrue(answer.toString(), !answer.has("err"));
            return answer;
        }
    }
}
