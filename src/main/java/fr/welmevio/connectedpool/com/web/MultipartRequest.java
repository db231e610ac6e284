/*
 * Builds a one-file multipart body for a WebRequest. setFile must be called before the request is
 * sent. getBody writes the part between delimiters using the boundary that getBodyContentType
 * announces.
 */
package fr.welmevio.connectedpool.com.web;

import android.graphics.Bitmap;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A WebRequest whose body is multipart/form-data with one file part. Replies are read as in
 * WebRequest.
 */
public class MultipartRequest extends WebRequest {

    /**
     * Fixed once per instance, so the header and the body always use the same boundary.
     */
    private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();

    private String fileName;
    private Bitmap fileBitmap;
    private String fileMimeType;

    public MultipartRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * The bitmap is sent compressed as JPEG under the part name. A null bitmap sends no part.
     */
    public void setFile(String name, Bitmap bitmap, String mimeType) {
        this.fileName = name;
        this.fileBitmap = bitmap;
        this.fileMimeType = mimeType;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // With no bitmap, the body is only the closing delimiter.
            if (fileBitmap != null) {
                body.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + ".jpg\"\r\n"
                        + "Content-Type: " + fileMimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The pixels are written as JPEG at quality 100, right after the part headers and
                // whatever mimeType says.
                fileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, body);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The trailing "--" marks the last delimiter of the body.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure yields a null body.
            return null;
        }
        return body.toByteArray();
    }
}
