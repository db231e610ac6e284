// Stands in for the window system's side of a SurfaceView (the surface the camera preview is drawn
// on), which Robolectric's ShadowSurfaceView never creates: a Robolectric shadow over it. When the
// view is attached to its window, its surface is created and sized to the view, and its holder's
// callbacks are told so on the main thread, as on a phone. Taken with BackCamera and CodeReader.
package camerastub;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PreviewSurface extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private boolean created;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (created || !view.isAttachedToWindow()) {
                return;
            }
            created = true;
            SurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        });
    }
}
