// Stands in for Play services' barcode detection module, which play-services-vision's BarcodeDetector
// loads from the Play services app on a phone and which is absent here: a Robolectric shadow of
// BarcodeDetector. It is operational at once, and detect(Frame) reads the code an image shows (the
// camera's stand-in, BackCamera, writes the code held up into the image's first rows) and answers it
// as the module would: a QR code with its raw and display value, its value format (a URL or text) and
// the corner points of a square in the middle of the image; an image without a code answers nothing.
// The detector's own Detector.receiveFrame hands the result to the app's processor.
package camerastub;

import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeDetector.class)
public class CodeReader {

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer image = frame.getGrayscaleImageData();
        if (image == null || image.capacity() < 4) {
            return found;
        }
        int length = image.getInt(0);
        if (length <= 0 || length > image.capacity() - 4) {
            return found;
        }
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            text[i] = image.get(4 + i);
        }
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = new String(text, StandardCharsets.UTF_8);
        code.displayValue = code.rawValue;
        code.valueFormat = code.rawValue.startsWith("http://") || code.rawValue.startsWith("https://") ? Barcode.URL : Barcode.TEXT;
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        int half = Math.min(width, height) / 4;
        int x = width / 2;
        int y = height / 2;
        code.cornerPoints = new Point[] {new Point(x - half, y - half), new Point(x + half, y - half),
                new Point(x + half, y + half), new Point(x - half, y + half)};
        // the same code seen again is the same item to the app's tracker
        found.put(code.rawValue.hashCode() & 0x7fffffff, code);
        return found;
    }

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void release() {
    }
}
