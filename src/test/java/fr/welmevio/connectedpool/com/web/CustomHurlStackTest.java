/*
 * Starts a JDK HttpServer on loopback that records each request's line and headers and answers 200
 * with a small JSON body, then sends one GET built by WebConstants through CustomHurlStack and
 * checks what reached the server. A server is created before each test and stopped after it.
 */
package fr.welmevio.connectedpool.com.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import fr.welmevio.connectedpool.R;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cloud request built by WebConstants, sent through the app's HTTP stack to a loopback server. The
 * app (App) is the application, as the default headers read its name and version.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomHurlStackTest {

    private HttpServer server;
    /**
     * The handler runs on a server thread, so what it captures goes through AtomicReferences that
     * the test thread reads.
     */
    private final AtomicReference<String> requestLine = new AtomicReference<>();
    private final AtomicReference<Headers> requestHeaders = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestLine.set(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            requestHeaders.set(exchange.getRequestHeaders());
            byte[] body = "{\"url\":\"null\"}".getBytes(StandardCharsets.UTF_8);
            // The body length is sent before the body, as a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, with no delay for exchanges still running.
        server.stop(0);
    }

    @Test
    public void getRequestCarriesItsParametersInTheQueryAndTheApiHeaders() throws Exception {
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api/getDocument";
        WebRequest request = WebConstants.createWebRequest(Request.Method.GET, url, response -> { }, error -> { });
        request.addHeaders(Collections.singletonMap("Authorization", "Bearer T"));
        // For a GET the parameters go into the query, in the order they were put, as the
        // request-line check shows.
        request.addParams(new JSONObject().put("documentType", "installation-guide").put("product-type", "pool"));

        // No extra headers are passed to executeRequest, so each header the server sees comes from
        // the request or from the stack.
        HttpResponse response = new CustomHurlStack(new CustomHurlStack.UrlRewriter()).executeRequest(request, Collections.emptyMap());

        assertEquals(200, response.getStatusCode());
        assertEquals("GET /api/getDocument?documentType=installation-guide&product-type=pool", requestLine.get());
        Headers headers = requestHeaders.get();
        assertEquals("Bearer T", headers.getFirst("Authorization"));
        assertEquals("version=2.6", headers.getFirst("Accept"));
        assertEquals("no-cache, no-transform", headers.getFirst("Cache-Control"));
        // The language list starts with the default locale's tag at weight 1.
        assertTrue(headers.getFirst("Accept-Language").startsWith(java.util.Locale.getDefault().toLanguageTag() + ";q=1"));
        String appName = ApplicationProvider.getApplicationContext().getString(R.string.user_agent);
        // The user agent starts with the app name from R.string.user_agent, followed by a slash.
        assertTrue(headers.getFirst("User-agent").startsWith(appName + "/"));
    }
}
