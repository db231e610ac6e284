// Stands in for one map of the Google Play services maps module (see MapsModule): the map fragment's
// delegate, which shows a plain view and hands the maps package's GoogleMap its delegate when the
// app asks for the map (getMapAsync), and that map's delegate, which keeps the markers, polylines,
// listeners and camera the app sets and answers from them. A long press at a position given by a
// test or the start reaches the app's long-click listener as a finger's would. Camera positions
// follow the Web Mercator projection of the real maps, with 256 dp tiles.
package mapsstub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInMap {

    /** Where a camera update takes the camera: a target and zoom, or bounds to fit with padding. */
    static final class CameraMove {
        final LatLng target;
        final float zoom;
        final LatLngBounds bounds;
        final int padding;

        CameraMove(LatLng target, float zoom, LatLngBounds bounds, int padding) {
            this.target = target;
            this.zoom = zoom;
            this.bounds = bounds;
            this.padding = padding;
        }
    }

    /** A marker on the map. */
    private final class Placed {
        final com.google.android.gms.internal.maps.zzah delegate;
        final String id = "m" + nextMarker++;
        LatLng position;
        boolean visible;

        Placed(MarkerOptions options) {
            position = options.getPosition();
            visible = options.isVisible();
            delegate = MapsModule.proxy(com.google.android.gms.internal.maps.zzah.class, (member, args) -> {
                switch (member) {
                    case "zzj": return position;                                  // getPosition
                    case "zzw": position = (LatLng) args[0]; return null;         // setPosition
                    case "zzo": markers.remove(this); return null;                // remove
                    case "zzk": return id;                                        // getId
                    case "zzg": return id.hashCode();                             // hashCode
                    case "zzE": return args[0] == Placed.this.delegate;                       // equals
                    case "zzB": visible = (Boolean) args[0]; return null;         // setVisible
                    default: return MapsModule.unknown("Marker", member);
                }
            });
        }
    }

    private static final float TILE_DP = 256f;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Placed> markers = new ArrayList<>();
    private final List<List<LatLng>> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private View view;
    private int nextMarker;
    private com.google.android.gms.maps.internal.zzar longClickListener;
    private com.google.android.gms.maps.internal.zzp cameraIdleListener;

    /** The map fragment's delegate, as SupportMapFragment drives it. */
    final IMapFragmentDelegate fragment;
    /** The map's delegate, which GoogleMap wraps. */
    final IGoogleMapDelegate map;

    StandInMap(Context context) {
        this.context = context;
        fragment = MapsModule.proxy(IMapFragmentDelegate.class, (member, args) -> {
            switch (member) {
                case "onInflate": case "onCreate": case "onStart": case "onResume": case "onPause": case "onStop":
                case "onDestroyView": case "onDestroy": case "onSaveInstanceState": case "onLowMemory":
                    return null;
                case "onCreateView":
                    LayoutInflater inflater = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    view = new MapView(inflater.getContext(), this);
                    return ObjectWrapper.wrap(view);
                case "getMapAsync":
                    com.google.android.gms.maps.internal.zzat callback = (com.google.android.gms.maps.internal.zzat) args[0];
                    main.post(() -> {
                        try {
                            callback.zzb(StandInMap.this.map);                                 // onMapReady(new GoogleMap(map))
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                default: return MapsModule.unknown("map fragment", member);
            }
        });
        map = MapsModule.proxy(IGoogleMapDelegate.class, (member, args) -> {
            switch (member) {
                case "clear":
                    markers.clear();
                    polylines.clear();
                    return null;
                case "addMarker":
                    Placed placed = new Placed((MarkerOptions) args[0]);
                    markers.add(placed);
                    return placed.delegate;
                case "addPolyline":
                    polylines.add(new ArrayList<>(((PolylineOptions) args[0]).getPoints()));
                    return MapsModule.proxy(com.google.android.gms.internal.maps.zzap.class,
                            (m, a) -> MapsModule.unknown("Polyline", m));
                case "animateCamera":
                    move(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                case "animateCameraWithDurationAndCallback":
                    if (args[2] != null) {
                        MapsModule.unknown("map", member + " with a callback");
                    }
                    move(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                case "getCameraPosition": return camera;
                case "getProjection": return projection();
                case "setOnMapLongClickListener":
                    longClickListener = (com.google.android.gms.maps.internal.zzar) args[0];
                    return null;
                case "setOnCameraIdleListener":
                    cameraIdleListener = (com.google.android.gms.maps.internal.zzp) args[0];
                    return null;
                // kept for a position fix, a my-location button, marker taps and info windows:
                // nothing here makes any of them happen
                case "setMapType": case "setMyLocationEnabled": case "setOnMyLocationChangeListener":
                case "setOnMyLocationButtonClickListener": case "setOnMarkerClickListener":
                case "setOnInfoWindowClickListener": case "setOnInfoWindowLongClickListener":
                case "setOnMarkerDragListener": case "setInfoWindowAdapter":
                    return null;
                default: return MapsModule.unknown("map", member);
            }
        });
    }

    /** The view the map fragment shows; it knows its map. */
    private static final class MapView extends FrameLayout {
        final StandInMap map;

        MapView(Context context, StandInMap map) {
            super(context);
            this.map = map;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // for a test or the start
    // ---------------------------------------------------------------------------------------------

    /** The map shown by a map fragment of the activity. */
    public static StandInMap of(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            StandInMap found = f.getView() == null ? null : find(f.getView());
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException(activity.getClass().getSimpleName() + " shows no map");
    }

    private static StandInMap find(View v) {
        if (v instanceof MapView) {
            return ((MapView) v).map;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                StandInMap found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger held down on the map at this position; like a real map, nothing happens unless the app listens. */
    public void longPress(LatLng point) throws android.os.RemoteException {
        if (longClickListener != null) {
            longClickListener.zzb(point);
        }
    }

    /** The positions of the markers shown, in the order they were added. */
    public List<LatLng> markers() {
        List<LatLng> shown = new ArrayList<>();
        for (Placed p : markers) {
            if (p.visible) {
                shown.add(p.position);
            }
        }
        return shown;
    }

    /** The points of each polyline drawn. */
    public List<List<LatLng>> polylines() {
        return Collections.unmodifiableList(polylines);
    }

    public CameraPosition camera() {
        return camera;
    }

    // ---------------------------------------------------------------------------------------------
    // camera
    // ---------------------------------------------------------------------------------------------

    /** Takes the camera where the update says, then tells the idle listener, as when an animation ends. */
    private void move(CameraMove move) {
        if (move.bounds == null) {
            camera = new CameraPosition(move.target, clamp(move.zoom), 0, 0);
        } else {
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                // what the real map says when asked to fit bounds before its view is laid out
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
            }
            double west = x(move.bounds.southwest.longitude), east = x(move.bounds.northeast.longitude);
            double width = east >= west ? east - west : east + 1 - west;
            double north = y(move.bounds.northeast.latitude), south = y(move.bounds.southwest.latitude);
            double tile = TILE_DP * context.getResources().getDisplayMetrics().density;
            double zoomX = Math.log((view.getWidth() - 2.0 * move.padding) / (width * tile)) / Math.log(2);
            double zoomY = Math.log((view.getHeight() - 2.0 * move.padding) / ((south - north) * tile)) / Math.log(2);
            camera = new CameraPosition(latLng(west + width / 2, (north + south) / 2), clamp((float) Math.min(zoomX, zoomY)), 0, 0);
        }
        if (cameraIdleListener != null) {
            main.post(() -> {
                try {
                    cameraIdleListener.zzb();
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Within the zooms the maps offer; a view smaller than its padding shows the whole world. */
    private static float clamp(float zoom) {
        return Float.isNaN(zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** What part of the world the view shows, from the camera. */
    private IProjectionDelegate projection() {
        return MapsModule.proxy(IProjectionDelegate.class, (member, args) -> {
            switch (member) {
                case "getVisibleRegion":
                    double tile = TILE_DP * context.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
                    double cx = x(camera.target.longitude), cy = y(camera.target.latitude);
                    double halfW = view.getWidth() / tile / 2, halfH = view.getHeight() / tile / 2;
                    LatLng nearLeft = latLng(cx - halfW, cy + halfH), nearRight = latLng(cx + halfW, cy + halfH);
                    LatLng farLeft = latLng(cx - halfW, cy - halfH), farRight = latLng(cx + halfW, cy - halfH);
                    return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
                default: return MapsModule.unknown("Projection", member);
            }
        });
    }

    /** Web Mercator, the world as a unit square: x from the west, y from the north. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
