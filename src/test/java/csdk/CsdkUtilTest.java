/*
 * Tests the csdk JSON and config helpers, the HTTP helpers against a local MockWebServer,
 * StringStore with no central store set, and the TLS 1.2 socket factory. JsonUtil parses the text
 * that ConfigUtil then reads with dotted keys. NetworkUtils results come back as NetworkResponse
 * objects carrying code, body, headers and error.
 */
package csdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;
import csdk.starlightmetrics.network.GluTLS12SocketFactory;
import csdk.starlightmetrics.network.NetworkResponse;
import csdk.starlightmetrics.network.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The csdk util and network classes. */
@RunWith(RobolectricTestRunner.class)
public class CsdkUtilTest {
    @Test
    public void configLookupsFollowDottedKeysOverParsedJson() throws Exception {
        // Whole numbers parse as Long (1 becomes 1L, 42 becomes 42L), decimals as Double, and a
        // JSON null stays a null list element.
        Map<String, Object> config = JsonUtil.parseJsonObject("{\"a\":{\"b\":[1,2.5,true,null,\"x\"],\"on\":true},\"n\":42,\"s\":\"text\",\"m\":\"12\"}");
        // "a.b" walks into the nested object "a" and then takes its key "b".
        assertEquals(Arrays.asList(1L, 2.5, true, null, "x"), ConfigUtil.getList(config, "a.b"));
        assertTrue(ConfigUtil.getBoolean(config, "a.on"));
        assertEquals(42L, ConfigUtil.getLong(config, "n"));
        assertEquals("text", ConfigUtil.getString(config, "s"));
        assertEquals("fallback", ConfigUtil.getString(config, "a.missing", "fallback"));
        // getLong also accepts a numeric string: "12" gives 12L.
        assertEquals(12L, ConfigUtil.getLong(config, "m"));
        assertEquals(7L, ConfigUtil.getLong(config, "missing", 7L));
    }

    @Test
    public void jsonRoundTripsMapsListsAndScalars() throws Exception {
        String json = "{\"a\":{\"b\":[1,2.5,true,null,\"x\"]},\"n\":42}";
        Map<String, Object> map = JsonUtil.parseJsonObject(json);
        // Compares the parsed maps rather than the JSON text, so key order and number formatting
        // do not affect the result.
        assertEquals(map, JsonUtil.parseJsonObject(JsonUtil.toJson(map)));
        assertEquals(Arrays.asList(1L, "y"), JsonUtil.parseJsonList("[1,\"y\"]"));
        // Api1 gives Integer 1 where parseJsonList gives Long 1L.
        assertEquals(Arrays.asList(1, "y"), JsonUtil.Api1.parseJsonArray("[1,\"y\"]"));
    }

    @Test
    public void sendRequestReturnsStatusBodyAndHeadersFromLoopbackServer() throws Exception {
        // MockWebServer answers requests in the order the responses were queued, whatever the
        // path: the first request gets 200 "hello", then 404 "gone", then a bodyless 503.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello").addHeader("X-Test", "1"));
            server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
            server.enqueue(new MockResponse().setResponseCode(503));
            server.start();

            NetworkResponse ok = NetworkUtils.sendRequest("POST", server.url("/a").url(),
                    Collections.singletonMap("Content-Type", "text/plain"), "ping".getBytes(StandardCharsets.UTF_8), 5000);
            assertEquals(200, ok.code);
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), ok.body);
            // Headers map each name to a list of its values.
            assertEquals(Collections.singletonList("1"), ok.headers.get("X-Test"));
            // Gives the first request the server recorded, which is the POST to /a.
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("ping", request.getBody().readUtf8());

            NetworkResponse missing = NetworkUtils.sendRequest("GET", server.url("/b").url(), Collections.<String, String>emptyMap(), null, 5000);
            assertEquals(404, missing.code);
            // An error status still has its body read.
            assertArrayEquals("gone".getBytes(StandardCharsets.UTF_8), missing.body);
            // An error status with no body keeps its code.
            assertEquals(503, NetworkUtils.sendRequest("GET", server.url("/c").url(), Collections.<String, String>emptyMap(), null, 5000).code);
        }
    }

    @Test
    public void failuresComeBackAsMinusOneWithTheError() throws Exception {
        // The server is started only to get a free port and shut down again, so the connection is
        // refused.
        MockWebServer server = new MockWebServer();
        server.start();
        URL url = server.url("/closed").url();
        server.shutdown();
        NetworkResponse refused = NetworkUtils.sendRequest("GET", url, Collections.<String, String>emptyMap(), null, 2000);
        assertEquals(-1, refused.code);
        // Failures do not throw: the code is -1 and the exception is kept in error.
        assertTrue(refused.error instanceof java.io.IOException);

        // downloadIntoFile speaks HTTPS only: a plain http URL fails before any file is written.
        File file = File.createTempFile("download", ".bin");
        // Deleted first, so that the file's absence afterwards shows nothing was written.
        file.delete();
        NetworkResponse http = NetworkUtils.downloadIntoFile(new URL("http://127.0.0.1:1/x"), file, 2000);
        assertEquals(-1, http.code);
        assertTrue(!file.exists());
    }

    @Test
    public void stringStoreWithoutCentralStoreReadsNullAndDefaults() {
        StringStore.set(StringStore.Key.ANALYTICS_ID, "id");
        // Without a central store, set has no effect that get can read back: get gives null, and
        // getOrDefault gives the default.
        assertNull(StringStore.get(StringStore.Key.ANALYTICS_ID));
        assertEquals("none", StringStore.getOrDefault(StringStore.Key.ANALYTICS_ID, "none"));
    }

    @Test
    public void tls12FactoryIsNotOfferedAndConnectionsKeepTheirFactory() throws Exception {
        assertNull(GluTLS12SocketFactory.createGluTLS12SocketFactory());
        // openConnection does not connect, so no server is needed to read the socket factory.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1/").openConnection();
        javax.net.ssl.SSLSocketFactory before = connection.getSSLSocketFactory();
        GluTLS12SocketFactory.fixTLSPre21(connection);
        // fixTLSPre21 leaves the connection's existing socket factory in place.
        assertEquals(before, connection.getSSLSocketFactory());
    }
}
