// Stands in for the phone's back camera (android.hardware.Camera), which Robolectric's Android has
// no image source for: a Robolectric shadow over its own ShadowCamera. The phone has one camera, at
// the back, turned 90 degrees as a phone's sensor is, with the preview sizes a phone offers. Once the
// app starts its preview, the camera films at the preview rate: each image is one of the buffers the
// app handed back, given to its preview callback on the thread that opened the camera. What is in
// front of the lens is the code a test holds up (holdUp): each image carries it, as the
// bytes of its first rows (a 4-byte length, then the text in UTF-8), for the barcode detector's
// stand-in (CodeReader) to read. Taken with @Config(shadows = {BackCamera.class, CodeReader.class,
// PreviewSurface.class, PlayServices.class}).
package camerastub;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class BackCamera extends ShadowCamera {

    private static volatile String inView = "";
    /** The application the code was held up to: a code held up in an earlier test is not in front of this one's camera. */
    private static volatile Object heldFor;

    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Handler frames;
    private long period;

    /** Holds a code up in front of the camera (null or "": nothing); it stays there until another is held up. */
    public static void holdUp(String code) {
        inView = code == null ? "" : code;
        heldFor = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId != 0) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!"1280x720,640x480".equals(parameters.get("preview-size-values"))) {
            parameters.set("preview-size-values", "1280x720,640x480");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        int[] fps = new int[2];
        getParameters().getPreviewFpsRange(fps);
        period = Math.max(1, 1000000L / Math.max(1, fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        frames = new Handler(looper);
        frames.postDelayed(this::film, period);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (frames != null) {
            frames.removeCallbacksAndMessages(null);
        }
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /** One image: into the oldest buffer handed back, to the preview callback; then the next one. */
    private void film() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        byte[] image;
        synchronized (buffers) {
            image = buffers.poll();
        }
        if (image != null) {
            Arrays.fill(image, (byte) 0);
            byte[] code = (heldFor == RuntimeEnvironment.getApplication() ? inView : "").getBytes(StandardCharsets.UTF_8);
            if (code.length + 4 <= image.length) {
                image[0] = (byte) (code.length >>> 24);
                image[1] = (byte) (code.length >>> 16);
                image[2] = (byte) (code.length >>> 8);
                image[3] = (byte) code.length;
                System.arraycopy(code, 0, image, 4, code.length);
            }
            invokePreviewCallback(image);
        }
        frames.postDelayed(this::film, period);
    }

}
