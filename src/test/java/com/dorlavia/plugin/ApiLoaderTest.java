/*
 * Tests ApiLoader directly against a JDK HttpServer on a free loopback port, which echoes the
 * received form back as a JSON message and picks the status from the path. The server property
 * sends the fixed addresses the tests use to this server, keeping only their paths. Each listener
 * callback is recorded in Replies as an "HTTP" reply, so each test waits for exactly one per
 * request.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlavia.player.DorlaViaUnityPlayerActivity;
import com.dorlavia.plugin.common.ApiLoader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiLoaderTest {
    private final Replies replies = new Replies();
    private HttpServer server;

    /** Answers 200 on /v1/ok and 400 elsewhere, with the form it received as the message. */
    @Before
    public void setUp() throws Exception {
        // Signs in as user-1 with app-1 and service-1, the identity values the form check later
        // looks for.
        Plugin.init(Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class).setup().get(), "app-1", "service-1", "secret-1", "user-1", null);
        // Port 0 lets the system pick a free port, read back below for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // JSONObject.quote escapes the raw form so it can sit inside the JSON body as a
            // string.
            byte[] body = ("{\"message\":" + JSONObject.quote(form) + "}").getBytes(StandardCharsets.UTF_8);
            // The length is sent up front because the body is already built; only /v1/ok answers
            // 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/v1/ok") ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ApiLoader.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(ApiLoader.SERVER_PROPERTY);
    }

    private void post(String url) {
        Map<String, String> params = new HashMap<>();
        // The null value must be dropped by encode, while ts must arrive next to the identity
        // fields.
        params.put("ic", null);
        params.put("ts", "100");
        new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                replies.onSendMessage("HTTP", "timeout", "");
            }

            @Override
            public void onHttpSuccess(String json) {
                replies.onSendMessage("HTTP", "success", json);
            }

            @Override
            public void onHttpError(String json) {
                replies.onSendMessage("HTTP", "error", json);
            }
        }).requestPost(url, params);
    }

    @Test
    public void okIsSuccessWithTheFormThatEveryCallSends() throws Exception {
        post("https://api.dorlavia.com/v1/ok");
        String reply = replies.next();
        assertTrue(reply, reply.startsWith("HTTP success "));
        for (String field : new String[] {"ts=100", "app_id=app-1", "service_key=service-1", "uuid=user-1"}) {
            assertTrue(reply, reply.contains(field));
        }
        // No ic= appears because its value was null.
        assertFalse(reply, reply.contains("ic="));
    }

    @Test
    public void otherStatusIsAnErrorWithItsBody() throws Exception {
        post("https://api.dorlavia.com/v1/missing");
        // A 400 gives onHttpError with the server's body, not a timeout.
        assertTrue(replies.next().startsWith("HTTP error {\"message\":"));
    }

    @Test
    public void noAnswerIsATimeout() throws Exception {
        // Nothing listens on the closed port, so the connection fails and ApiLoader reports a
        // timeout.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(ApiLoader.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        post("https://api.dorlavia.com/v1/ok");
        // The timeout callback records an empty payload, which leaves a trailing space.
        assertEquals("HTTP timeout ", replies.next());
    }
}
