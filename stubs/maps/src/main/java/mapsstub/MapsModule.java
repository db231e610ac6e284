// Stands in for the Google Play services maps module: the code that the maps package
// (com.google.android.gms.maps, play-services-maps 19.0.0, kept as it is) loads at run time from the
// Play services app, which Robolectric's Android doesn't have; without it the map fragment shows
// "won't run without Google Play services" and never hands out a map. This Robolectric shadow of the
// package's module loader (internal.zzcc) hands the package a module of its own instead: the map
// fragment's delegate (StandInMap) and the camera update and bitmap descriptor factories. It is
// started by the tests that need it and by the start runner, with @Config(shadows = {MapsModule.class,
// Places.class}). Only the members that the app's code (MapActivity) and android-maps-utils reach are
// written; any other call fails and names the member.
package mapsstub;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.maps.internal.zzcc", isInAndroidSdk = false)
public class MapsModule {

    /** What a member of a module interface does; args as the package passes them. */
    interface Members {
        Object call(String member, Object[] args) throws Exception;
    }

    /** CameraUpdateFactory: each update says where the camera goes; the map applies it. */
    private static final ICameraUpdateFactoryDelegate CAMERA_UPDATES = proxy(ICameraUpdateFactoryDelegate.class, (member, args) -> {
        switch (member) {
            case "newLatLngZoom": return ObjectWrapper.wrap(new StandInMap.CameraMove((LatLng) args[0], (Float) args[1], null, 0));
            case "newLatLngBounds": return ObjectWrapper.wrap(new StandInMap.CameraMove(null, 0, (LatLngBounds) args[0], (Integer) args[1]));
            default: return unknown("CameraUpdateFactory", member);
        }
    });

    /** BitmapDescriptorFactory: a descriptor holds its bitmap. */
    private static final com.google.android.gms.internal.maps.zzi BITMAP_DESCRIPTORS = proxy(com.google.android.gms.internal.maps.zzi.class, (member, args) -> {
        switch (member) {
            case "zzg": return ObjectWrapper.wrap((Bitmap) args[0]);  // fromBitmap
            default: return unknown("BitmapDescriptorFactory", member);
        }
    });

    /** The module's creator, as the package asks for it (obfuscated names of 19.0.0). */
    private static final zzf CREATOR = proxy(zzf.class, (member, args) -> {
        switch (member) {
            case "zzd": return 2;                                     // renderer it runs: LATEST
            case "zze": return CAMERA_UPDATES;                        // CameraUpdateFactory's delegate
            case "zzj": return BITMAP_DESCRIPTORS;                    // BitmapDescriptorFactory's delegate
            case "zzf": return new StandInMap(ObjectWrapper.unwrap((IObjectWrapper) args[0])).fragment; // a map fragment
            case "zzl": return null;                                  // told which renderer was asked for
            default: return unknown("maps module creator", member);
        }
    });

    /** The module itself, found without asking Play services whether it is installed. */
    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return CREATOR;
    }

    /** An implementation of a module interface that answers the members given, by name. */
    static <T> T proxy(Class<T> type, Members members) {
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return null;
                case "hashCode": if (method.getParameterCount() == 0) return System.identityHashCode(self); break;
                case "equals": if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) return self == args[0]; break;
                case "toString": if (method.getParameterCount() == 0) return type.getSimpleName() + " of the maps stand-in"; break;
            }
            try {
                return members.call(method.getName(), args == null ? new Object[0] : args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return type.cast(instance);
    }

    static Object unknown(String where, String member) {
        throw new UnsupportedOperationException("the maps stand-in has no " + where + " member " + member + " (not called by the app until now)");
    }
}
