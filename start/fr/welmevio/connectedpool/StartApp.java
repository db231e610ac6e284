package fr.welmevio.connectedpool;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.test.core.app.ApplicationProvider;

import com.android.volley.RequestQueue;

import coil.Coil;
import coil.ImageLoader;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import blestub.BleStub;
import cloudstub.CloudStub;
import fr.welmevio.connectedpool.data_model.App;
import mapsstub.MapsModule;
import mapsstub.Places;

/**
 * The program's start here, where Robolectric plays Android: the application is created as Android
 * would create it (App.onCreate first), then the launcher activity of the manifest is started and
 * each activity it starts in turn is followed; the texts of the screen are printed and a PNG of it is
 * written to target/screen.png. The cloud web API is the stand-in of stubs/cloud, started first on
 * the port of the build's cloud.url setting, and the Bluetooth LE devices are those of stubs/ble.
 * Google Play services' maps and geocoder are the stand-ins of stubs/maps. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MapsModule.class, Places.class})
public class StartApp {

    /** The screens opened, the front one first: as on Android, a screen is paused while another covers it. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private static final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    /** Starts the cloud stand-in where R.string.urlProd points, and makes the app trust it. */
    public static CloudStub startCloud() throws Exception {
        String url = System.getProperty("cloud.url", "localhost:8443");
        CloudStub cloud = CloudStub.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
                Paths.get(System.getProperty("cloud.seed", CloudStub.DEFAULT_SEED.toString())));
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.clientContext().getSocketFactory());
        // the images the app shows (Coil, over OkHttp) come from it too: the app's image loader trusts it
        Coil.setImageLoader(new ImageLoader.Builder(ApplicationProvider.getApplicationContext()).okHttpClient(new OkHttpClient.Builder()
                .sslSocketFactory(cloud.clientContext().getSocketFactory(), cloud.trustManager()).build()).build());
        return cloud;
    }

    /**
     * Creates the content providers of the manifest, as Android does when it starts the app's process
     * (before its first screen); Robolectric creates one only when it is first asked for. Among them
     * androidx.startup's InitializationProvider, which attaches the process lifecycle
     * (ProcessLifecycleOwner) to the application: App's listener then hears the app come to the front
     * and leave it. The process lifecycle and androidx.startup keep their state in statics, which an
     * earlier application of this JVM (an earlier test) set: they start anew, as in a new process,
     * holding the listener that this application's App.onCreate registered.
     */
    public static void createProviders() throws Exception {
        Application application = ApplicationProvider.getApplicationContext();
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, process, "startedCounter", 0);
        set(ProcessLifecycleOwner.class, process, "resumedCounter", 0);
        set(ProcessLifecycleOwner.class, process, "pauseSent", true);
        set(ProcessLifecycleOwner.class, process, "stopSent", true);
        set(ProcessLifecycleOwner.class, process, "registry", new LifecycleRegistry(process));
        Field listener = App.class.getDeclaredField("lifecycleListener");
        listener.setAccessible(true);
        process.getLifecycle().addObserver((LifecycleObserver) listener.get(application));
        set(AppInitializer.class, null, "sInstance", null);
        Field dispatcher = LifecycleDispatcher.class.getDeclaredField("initialized");
        dispatcher.setAccessible(true);
        ((AtomicBoolean) dispatcher.get(null)).set(false);

        PackageInfo manifest = application.getPackageManager().getPackageInfo(application.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : manifest.providers == null ? new ProviderInfo[0] : manifest.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void start() throws Exception {
        CloudStub cloud = startCloud();
        // the Bluetooth LE devices of the seed and of stubs/ble/nearby.json, around the phone
        BleStub ble = BleStub.start();
        createProviders();
        try {
            run();
        } finally {
            ble.stop();
            cloud.stop();
        }
    }

    private void run() throws Exception {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        System.out.println("start: application " + context.getClass().getName() + " created");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("start: the manifest declares no launcher activity");
            return;
        }
        Activity activity = open(new Intent().setClassName(context, found.get(0).activityInfo.name));
        activity = follow(activity, 1000);
        // Nobody is signed in: sign in on the entry screen as the seeded user of the cloud stand-in
        if (activity != null && activity.getClass().getSimpleName().equals("LoginActivity")) {
            activity.findViewById(R.id.sign_in_button).performClick();
            activity = follow(activity, 1000);
            ((TextView) activity.findViewById(R.id.email)).setText(System.getProperty("start.email", "demo@example.com"));
            ((TextView) activity.findViewById(R.id.password)).setText(System.getProperty("start.password", "demo-pool-1"));
            System.out.println("start: signing in on " + activity.getClass().getSimpleName());
            activity.findViewById(R.id.sign_in_button).performClick();
            activity = pickPool(follow(activity, 20000));
        }
        if (activity != null) {
            show(activity);
        }
    }

    /** Starts the activity of the intent, or says that its class isn't built. */
    public static Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("start: " + intent.getComponent().getClassName() + " is not built yet (README: files left out)");
            return null;
        }
        // While the app runs here a frame is drawn when the clock reaches it, not at once: an
        // endless animation (a progress wheel) would otherwise keep the main looper busy for ever
        ShadowChoreographer.setPaused(true);
        ActivityController<? extends Activity> front = front();
        if (front != null && stopped.add(front)) {
            // covered or left, the screen in front stops (its animations with it), as on Android
            front.pause().stop();
        }
        // a new task in place of the old one: the screens of the old one end once it shows, as on Android
        List<ActivityController<? extends Activity>> oldTask = new ArrayList<>();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            oldTask.addAll(screens);
            screens.clear();
            stopped.clear();
        }
        // As on a phone, the screen's first frame comes before the answers to the requests it sends
        RequestQueue requests = App.getInstance().getRequestQueue();
        requests.stop();
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(type, intent).setup();
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis() + 1, TimeUnit.MILLISECONDS);
        } finally {
            requests.start();
        }
        screens.push(controller);
        oldTask.forEach(ActivityController::close);
        System.out.println("start: showing " + type.getName());
        drawFrames();
        return controller.get();
    }

    /**
     * Draws the frames the screen asks for, moving the clock on a frame at a time, up to a second
     * and a half of them (an endless animation never stops asking); then frames are drawn at once
     * again, as the tests' own looper calls expect.
     */
    private static void drawFrames() {
        for (int i = 0; i < 100 && ShadowChoreographer.getNextVsyncTimeNanos() != 0; i++) {
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis() + 1, TimeUnit.MILLISECONDS);
        }
        ShadowChoreographer.setPaused(false);
    }

    /** The screen in front; those of an earlier test (another application) are forgotten. */
    private static ActivityController<? extends Activity> front() {
        if (!screens.isEmpty() && screens.peek().get().getApplication() != ApplicationProvider.getApplicationContext()) {
            screens.clear();
            stopped.clear();
        }
        return screens.peek();
    }

    /** The screen in front, the one a user sees. */
    public static Activity frontScreen() {
        return front() == null ? null : front().get();
    }

    /**
     * Where the app asks which of the user's pools to show (after signing in, with several), taps
     * the first one as a user would and returns the screen in front once it is shown.
     */
    public static Activity pickPool(Activity activity) throws InterruptedException {
        if (activity == null || !activity.getClass().getSimpleName().equals("AvailableDeviceGroupsActivity")) {
            return activity;
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.container);
            if (row != null && row.hasOnClickListeners()) {
                row.performClick();
                break;
            }
        }
        follow(activity, 3000);
        return frontScreen();
    }

    /**
     * Runs the main looper (the network answers arrive there), its clock going on about as fast as
     * the real one, a frame at a time, runs the services the app starts (AppServices), and follows
     * each activity that the current one starts; returns
     * the last one once none has started for a while (waitMs before the first start, a second and a
     * half after one).
     */
    public static Activity follow(Activity activity, long waitMs) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + waitMs;
        while (activity != null && System.currentTimeMillis() < quietUntil) {
            ShadowChoreographer.setPaused(true);
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis() + 1, TimeUnit.MILLISECONDS);
            AppServices.run();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity opened = open(next);
                if (opened == null) {
                    break;
                }
                activity = opened;
                quietUntil = System.currentTimeMillis() + 1500;
            } else if (activity.isFinishing() && front() != null && front().get() == activity && screens.size() > 1) {
                // the screen ended (it stops, as on Android): the one under it comes back to the front
                end(screens.pop());
                while (screens.size() > 1 && front().get().isFinishing()) {
                    end(screens.pop());
                }
                if (stopped.remove(front())) {
                    front().restart().resume();
                }
            } else {
                Thread.sleep(20);
            }
        }
        drawFrames();
        return activity;
    }

    /** A screen that ended stops, unless it already has. */
    private static void end(ActivityController<? extends Activity> screen) {
        if (!stopped.remove(screen)) {
            screen.pause().stop();
        }
    }

    /** Prints the texts of the screen, top to bottom, and writes a PNG of it. */
    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    /** The texts a view shows, Compose ones included, a line each. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof RootForTest) {
            collect(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The texts of a Compose screen, from its semantics tree. */
    private static void collect(SemanticsNode node, StringBuilder texts) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) {
            for (AnnotatedString line : text) {
                texts.append("  ").append(line.getText()).append('\n');
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            collect(child, texts);
        }
    }
}
