/*
 * Opens the first camera facing the chosen way, shows its preview on a surface and feeds the
 * preview images to a detector on a processing thread of its own. Builder writes its settings
 * straight into one CameraSource and build attaches the FrameProcessingRunnable. start calls
 * createCamera, which sets the preview size, frame rate, format, rotation and focus and flash
 * modes and registers the preview callback with its buffers, then starts the preview and the
 * thread. Each image the camera delivers goes through CameraPreviewCallback to setNextFrame and is
 * picked up by run under the runnable's mLock. stop ends the thread before releasing the camera,
 * and release also releases the detector.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import fr.welmevio.connectedpool.data_model.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera, shows its images on a surface and hands them to a detector (e.g. a barcode
 * detector), one at a time on a thread of its own: images that come while the detector is busy
 * replace the waiting one. Built with CameraSource.Builder; the focus and flash modes are those of
 * android.hardware.Camera.Parameters.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private Context mContext;
    /**
     * Guards mCamera and mProcessingThread, so start, stop, release and setFlashMode never
     * overlap.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private int mFacing = CAMERA_FACING_BACK;
    /**
     * Quarter turns from 0 to 3, set by setRotation and stamped on every Frame.
     */
    private int mRotation;
    /**
     * Stays null when the camera lists no preview sizes; then createCamera registers no callback
     * and no buffers, so no image reaches the detector.
     */
    private Size mPreviewSize;
    private float mRequestedFps = 30.0f;
    /**
     * Only a target: closestSize picks the nearest size the camera supports.
     */
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    /**
     * Null keeps the camera's default mode. After createCamera both fields hold the modes the
     * camera actually uses.
     */
    private String mFocusMode = null;
    private String mFlashMode = null;
    private Detector<?> mDetector;
    private Thread mProcessingThread;
    private FrameProcessingRunnable mFrameProcessor;

    public static class Builder {
        private final Detector<?> mDetector;
        /**
         * build returns this same instance, so the setters above change the object the caller
         * receives.
         */
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null)
                throw new IllegalArgumentException("No context supplied.");
            if (detector == null)
                throw new IllegalArgumentException("No detector supplied.");
            mDetector = detector;
            mCameraSource.mContext = context;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0)
                throw new IllegalArgumentException("Invalid fps: " + fps);
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
                throw new IllegalArgumentException("Invalid camera: " + facing);
            mCameraSource.mFacing = facing;
            return this;
        }

        public CameraSource build() {
            mCameraSource.mDetector = mDetector;
            // FrameProcessingRunnable is an inner class, so it is created on the CameraSource
            // whose preview size and rotation it reads.
            mCameraSource.mFrameProcessor = mCameraSource.new FrameProcessingRunnable(mDetector);
            return mCameraSource;
        }
    }

    private CameraSource() {
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (mCameraLock) {
            // stop runs first so the processing thread has ended before the detector is released.
            // After that, run skips the null detector.
            stop();
            mFrameProcessor.release();
        }
    }

    /**
     * Opens the camera and starts showing its images on surfaceHolder and detecting in them.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while the camera is open does nothing.
            if (mCamera != null)
                return this;
            // A null camera means no camera has the requested facing.
            mCamera = createCamera();
            if (mCamera == null)
                throw new IOException("Could not open the camera");
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            // A Thread cannot be restarted, so every start creates a new one. setActive(true)
            // comes before start, after an earlier stop left it false, so run does not return at
            // once.
            mProcessingThread = new Thread(mFrameProcessor);
            mFrameProcessor.setActive(true);
            mProcessingThread.start();
        }
        return this;
    }

    public void stop() {
        synchronized (mCameraLock) {
            // Clearing the flag wakes a waiting run so it returns. join then waits out any
            // receiveFrame in progress, whose buffer is handed back to this camera, before the
            // camera is released.
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on release.");
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                // Removing the callback stops further calls to setNextFrame.
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                mCamera.release();
                mCamera = null;
                // A buffer still pending belonged to the released camera, so it is dropped rather
                // than given back.
                synchronized (mFrameProcessor.mLock) {
                    mFrameProcessor.mPendingData = null;
                    mFrameProcessor.mPendingCamera = null;
                }
            }
        }
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /**
     * Sets the flash mode of the running camera; false when the camera does not offer it.
     */
    public boolean setFlashMode(String mode) {
        synchronized (mCameraLock) {
            // Returns false before start or after stop, and for a mode the camera does not list.
            if (mCamera != null && mode != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);
                    mFlashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    private Camera createCamera() {
        // Stays -1 when no camera matches mFacing, and then start throws IOException.
        int requestedCameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                requestedCameraId = i;
                break;
            }
        }
        if (requestedCameraId == -1)
            return null;
        Camera camera = Camera.open(requestedCameraId);
        Camera.Parameters parameters = camera.getParameters();

        // Example: for 1024x768, 1280x720 scores 256+48=304 and 800x600 scores 224+168=392, so
        // 1280x720 is chosen.
        Camera.Size previewSize = closestSize(parameters.getSupportedPreviewSizes(), mRequestedPreviewWidth, mRequestedPreviewHeight);
        if (previewSize != null) {
            mPreviewSize = new Size(previewSize.width, previewSize.height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        // Example: 30 fps gives a target of 30000; range [15000,30000] scores 15000 and
        // [30000,30000] scores 0, so the fixed range wins.
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange(), mRequestedFps);
        if (fpsRange != null)
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(camera, parameters, requestedCameraId);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode))
            parameters.setFocusMode(mFocusMode);
        // Read back so the field holds the mode in use even when the requested one was
        // unsupported.
        mFocusMode = parameters.getFocusMode();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode))
            parameters.setFlashMode(mFlashMode);
        mFlashMode = parameters.getFlashMode();
        camera.setParameters(parameters);

        if (mPreviewSize != null) {
            camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
            // With setPreviewCallbackWithBuffer the camera only delivers into buffers it was
            // given. Four buffers cover one pending, one being detected and two for the camera to
            // fill.
            for (int i = 0; i < 4; i++)
                camera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
        }
        return camera;
    }

    /**
     * The supported size nearest the requested one.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes == null)
            return null;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            // The comparison is strict, so on a tie the size listed first is kept.
            if (diff < minDiff) {
                best = size;
                minDiff = diff;
            }
        }
        return best;
    }

    /**
     * The supported range nearest the requested rate (ranges are in frames per 1000 s).
     */
    private static int[] closestFpsRange(List<int[]> ranges, float fps) {
        if (ranges == null)
            return null;
        int target = (int) (fps * 1000.0f);
        int[] best = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                best = range;
                minDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview with the screen; mRotation is the Frame rotation of the images.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Without a window manager the screen is taken as unrotated.
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        // Example: a front camera with orientation 270 on a screen at 90 degrees gives angle
        // (270+90)%360=0 and display angle 0. A back camera with orientation 90 on an unrotated
        // screen gives angle 90 and display angle 90, so mRotation is 1.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // angle is a multiple of 90 here, so dividing gives the quarter-turn count a Frame
        // expects.
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private static byte[] createPreviewBuffer(Size previewSize) {
        // NV21 has 12 bits per pixel. For 1280x720 that is 11,059,200 bits, or 1,382,400 bytes,
        // plus one extra byte.
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = (long) previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel;
        return new byte[(int) Math.ceil(sizeInBits / 8.0d) + 1];
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Runs on the thread where the camera delivers its callbacks, not on the processing
            // thread.
            mFrameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Hands the latest image to the detector; the buffer goes back to the camera afterwards.
     */
    private class FrameProcessingRunnable implements Runnable {
        private Detector<?> mDetector;
        /**
         * Timestamps count from when this runnable was created, so they keep rising across stop
         * and start.
         */
        private final long mStartTimeMillis = android.os.SystemClock.elapsedRealtime();
        private final Object mLock = new Object();
        private boolean mActive = true;
        private long mPendingTimeMillis;
        private int mPendingFrameId = 0;
        private byte[] mPendingData;
        private Camera mPendingCamera;

        FrameProcessingRunnable(Detector<?> detector) {
            mDetector = detector;
        }

        void release() {
            if (mDetector != null) {
                mDetector.release();
                mDetector = null;
            }
        }

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                // The older image was never detected, so its buffer goes back to the camera.
                // Without this, buffers would leak and the camera would stop delivering once all
                // four were held.
                if (mPendingData != null && mPendingCamera != null)
                    mPendingCamera.addCallbackBuffer(mPendingData);
                mPendingTimeMillis = android.os.SystemClock.elapsedRealtime() - mStartTimeMillis;
                // Counts every delivered image, including replaced ones, so the detector sees gaps
                // in the ids where images were skipped.
                mPendingFrameId++;
                mPendingData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    // The loop rechecks after each wake, because notifyAll comes both for new data
                    // and for deactivation.
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Any pending buffer is left in place here; stop clears it.
                    if (!mActive)
                        return;
                    data = mPendingData;
                    camera = mPendingCamera;
                    // Built under the lock so the id, time and data all belong to the same image.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.NV21)
                            .setId(mPendingFrameId)
                            .setTimestampMillis(mPendingTimeMillis)
                            .setRotation(mRotation)
                            .build();
                    // Cleared so setNextFrame cannot give this buffer back to the camera while the
                    // detector is still reading it.
                    mPendingData = null;
                    mPendingCamera = null;
                }
                try {
                    // Called outside the lock so camera callbacks can keep replacing the pending
                    // image while detection runs.
                    if (mDetector != null)
                        mDetector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from receiver: " + e);
                } finally {
                    // The buffer goes back even when the detector throws; otherwise the camera
                    // would run out of buffers.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
