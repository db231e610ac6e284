/*
 * Starts the camera from whichever event comes last: start() sets a request flag, surfaceCreated
 * sets an availability flag, and onLayout retries as well, so each of the three paths calls
 * startIfReady. A start that throws leaves the request pending, and the next surface creation or
 * layout tries again; failures on those two paths are logged, while start() passes them to its
 * caller. The overlay gets the preview size swapped to match the screen orientation, and layout
 * sizes the single SurfaceView child from the same swapped size.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import fr.welmevio.connectedpool.data_model.Log;

import java.io.IOException;

/**
 * Shows the images of a CameraSource in a SurfaceView, scaled to fill the view, and tells the
 * GraphicOverlay above it the image size. The camera starts once both start() was called and the
 * surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Cleared only after a successful camera start, so later layouts do not start the camera
     * again.
     */
    private boolean mStartRequested = false;
    /**
     * True between surfaceCreated and surfaceDestroyed of the child's holder.
     */
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        mOverlay = overlay;
        // A null source stops the previous one before the field is overwritten; it is stopped, not
        // released.
        if (cameraSource == null)
            stop();
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            // Without a surface yet this does nothing, and the pending request is picked up by
            // surfaceCreated or onLayout.
            startIfReady();
        }
    }

    /**
     * The source is kept, so start() can be called again with it; only release() drops it.
     */
    public void stop() {
        if (mCameraSource != null)
            mCameraSource.stop();
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException, SecurityException {
        if (mStartRequested && mSurfaceAvailable) {
            // If this throws, mStartRequested stays true because the flag is cleared only below,
            // so a later trigger retries.
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                if (size != null) {
                    // Example: a 1280x720 preview gives min 720 and max 1280, so a portrait screen
                    // tells the overlay 720 wide by 1280 high.
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    // in portrait the camera's long side is the view's height
                    if (isPortraitMode())
                        mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                    else
                        mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
                // Removes graphics placed for the previous preview size.
                mOverlay.clear();
            }
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                Log.e(TAG, "Do not have permission to start the camera: " + se);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source: " + e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes; as mStartRequested was cleared at the last start, a new
            // surface restarts the camera only after another start() call.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Until a source with a preview size exists, the child simply fills the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        int width = layoutWidth;
        int height = layoutHeight;
        if (mCameraSource != null && mCameraSource.getPreviewSize() != null) {
            Size size = mCameraSource.getPreviewSize();
            int previewWidth = isPortraitMode() ? size.getHeight() : size.getWidth();
            int previewHeight = isPortraitMode() ? size.getWidth() : size.getHeight();
            // fill the view, keeping the image's proportions (the overflow is cut)
            float scale = Math.max((float) layoutWidth / previewWidth, (float) layoutHeight / previewHeight);
            width = Math.round(previewWidth * scale);
            height = Math.round(previewHeight * scale);
        }
        // Negative offsets share the overflow between both edges: in the example above dx = (1080
        // - 1215) / 2 = -67 and dy = 0.
        int dx = (layoutWidth - width) / 2;
        int dy = (layoutHeight - height) / 2;
        // Every child gets the same box.
        for (int i = 0; i < getChildCount(); ++i)
            getChildAt(i).layout(dx, dy, dx + width, dy + height);
        // Layout is another start trigger; errors are logged because onLayout cannot throw checked
        // exceptions.
        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e(TAG, "Do not have permission to start the camera: " + se);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source: " + e);
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
