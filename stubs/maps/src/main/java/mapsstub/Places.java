// Stands in for the geocoding service behind android.location.Geocoder (on a phone, Play services'
// geocoder), which Robolectric's Android lacks: its own shadow keeps a list per Geocoder object,
// and the app makes a new Geocoder for every lookup. A test or the start adds the places it knows;
// a reverse lookup (the address of a point the user long-pressed) answers the nearest of them.
// Started with MapsModule, in the same @Config(shadows = ...).
package mapsstub;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class Places {

    private static final List<Address> KNOWN = new ArrayList<>();

    /** A place the geocoder knows, at the address's latitude and longitude. */
    public static synchronized void add(Address place) {
        KNOWN.add(place);
    }

    /** Up to max known places, nearest first; each a copy, as the app writes into what it gets. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        List<Address> places;
        synchronized (Places.class) {
            places = new ArrayList<>(KNOWN);
        }
        places.sort(Comparator.comparingDouble(a -> distance(a, latitude, longitude)));
        List<Address> found = new ArrayList<>();
        for (Address place : places.subList(0, Math.min(max, places.size()))) {
            Address copy = new Address(place.getLocale());
            for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                copy.setAddressLine(i, place.getAddressLine(i));
            }
            copy.setLatitude(place.getLatitude());
            copy.setLongitude(place.getLongitude());
            found.add(copy);
        }
        return found;
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, metres);
        return metres[0];
    }

    @Resetter
    public static synchronized void reset() {
        KNOWN.clear();
    }
}
