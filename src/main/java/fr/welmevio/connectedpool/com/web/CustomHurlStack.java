package fr.welmevio.connectedpool.com.web;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HurlStack sends no body with GET and DELETE requests, while WebRequest gives them their
 * parameters as a JSON body. The request being executed is kept for the UrlRewriter, which moves
 * those parameters into the query string.
 */
public class CustomHurlStack extends HurlStack {

    private static final ThreadLocal<Request<?>> currentRequest = new ThreadLocal<>();

    public CustomHurlStack(UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        currentRequest.set(request);
        try {
            return super.executeRequest(request, additionalHeaders);
        } finally {
            currentRequest.remove();
        }
    }

    /**
     * Example: a GET to ".../api/getDocument" with the body {"documentType":"installation-guide"}
     * goes to ".../api/getDocument?documentType=installation-guide". Objects and arrays are sent
     * as their JSON text. Other methods and bodiless requests keep their URL.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {

        @Override
        public String rewriteUrl(String originalUrl) {
            Request<?> request = currentRequest.get();
            if (request == null || (request.getMethod() != Request.Method.GET && request.getMethod() != Request.Method.DELETE)) {
                return originalUrl;
            }
            try {
                byte[] body = request.getBody();
                if (body == null) {
                    return originalUrl;
                }
                JSONObject params = new JSONObject(new String(body, StandardCharsets.UTF_8));
                Uri.Builder builder = Uri.parse(originalUrl).buildUpon();
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    builder.appendQueryParameter(key, String.valueOf(params.get(key)));
                }
                return builder.build().toString();
            } catch (AuthFailureError | JSONException e) {
                return originalUrl;
            }
        }
    }
}
