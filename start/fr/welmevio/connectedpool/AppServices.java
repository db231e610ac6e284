package fr.welmevio.connectedpool;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the services the app starts, as Android would: Robolectric only records a started service,
 * so each one started is created, unless it runs already, and given its start command here, and
 * each one stopped (by the app, or by itself once its work is done) is destroyed. Called by the
 * start runner and the tests as they run the main looper (StartApp.follow).
 */
public final class AppServices {

    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private static Application application;
    private static int startId;

    private AppServices() {
    }

    /** Starts what was started, stops what was stopped since the last call. */
    public static void run() {
        Application app = ApplicationProvider.getApplicationContext();
        if (app != application) {
            // another test, another application: the services of the earlier one are gone
            running.clear();
            application = app;
        }
        ShadowApplication shadow = Shadows.shadowOf(app);
        for (Intent stopped = shadow.getNextStoppedService(); stopped != null; stopped = shadow.getNextStoppedService()) {
            for (Iterator<ServiceController<? extends Service>> i = running.iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> service = i.next();
                if (stopped.getComponent() != null && service.get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    service.destroy();
                    i.remove();
                }
            }
        }
        for (Iterator<ServiceController<? extends Service>> i = running.iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                i.remove();
            }
        }
        for (Intent started = shadow.getNextStartedService(); started != null; started = shadow.getNextStartedService()) {
            Class<? extends Service> type = serviceOf(started);
            if (type != null) {
                ServiceController<? extends Service> service = null;
                for (ServiceController<? extends Service> r : running) {
                    if (r.get().getClass() == type) {
                        service = r;
                    }
                }
                if (service != null) {
                    service.withIntent(started).startCommand(0, ++startId);
                } else {
                    service = Robolectric.buildService(type, started).create();
                    running.add(service);
                    service.startCommand(0, ++startId);
                }
            }
        }
    }

    /** The app's service class the intent names, or null. */
    private static Class<? extends Service> serviceOf(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
