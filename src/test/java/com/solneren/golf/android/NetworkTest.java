/*
 * Exercises the engine's HTTP bridge methods on PDNativeMethods against a MockWebServer that
 * speaks TLS on loopback. Before each test a new self-signed certificate is generated and served,
 * then written to a temporary PKCS12 trust store that the JVM's trust store properties are pointed
 * at. After each test the server stops and those properties are put back. Each test enqueues
 * canned responses in the order its calls consume them, because MockWebServer hands them out first
 * in, first out. The tests then check return values, copied bytes and the requests the server
 * recorded.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solneren.android.core.PDNativeMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The engine's server calls, against an HTTPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and no queued
     * response or recorded request carries over.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The trust store path set before this test, or null if there was none, so stopServer can
     * restore it.
     */
    private String trustStore;

    /** The shell rewrites http to https, so the loopback server speaks TLS with a certificate this JVM trusts. */
    @Before
    public void startServer() throws Exception {
        // The certificate names localhost, matching the host in url(), so host name checks pass
        // for the rewritten https address.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The false argument turns off proxy tunnelling, so the client speaks TLS to the server
        // directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        // Loading with a null stream creates an empty store in memory, which then holds this
        // single certificate as a trusted entry.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setCertificateEntry("loopback", certificate.certificate());
        File file = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            keys.store(out, "secret".toCharArray());
        }
        // Saved before it is overwritten.
        trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // clearProperty is needed for the null case because System.setProperty rejects a null
        // value.
        if (trustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        // The password is always cleared, whatever it held before the test.
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private String url(String path) {
        // getPort is valid only after server.start has run in startServer.
        return "http://localhost:" + server.getPort() + path;
    }

    @Test
    public void getToBufferCopiesTextAndBinaryBodiesAndReportsProgress() throws Exception {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        // Read before any request, so the later comparison sees only progress reported during this
        // test's downloads.
        int progress = Launch.count("ANDSetDownloaded");
        // Non-ASCII text checks that the copy is made as UTF-8 bytes: the 5 characters encode to 7
        // bytes.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody("grüße"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10})));

        byte[] buffer = new byte[64];
        byte[] text = "grüße".getBytes(StandardCharsets.UTF_8);
        // The return is the number of bytes copied, here 7, which fits in the 64-byte buffer.
        assertEquals(text.length, nm.JAVA_ServerGetURLToBuffer(url("/text"), buffer, buffer.length, 1, 5, 5));
        assertArrayEquals(text, Arrays.copyOf(buffer, text.length));
        RecordedRequest request = server.takeRequest();
        assertEquals("/text", request.getPath());
        // The request must advertise gzip in Accept-Encoding.
        assertEquals("gzip", request.getHeader("Accept-Encoding"));

        // A body larger than the engine's buffer is cropped to it.
        byte[] small = new byte[8];
        // A 10-byte body meets an 8-byte buffer, so the call returns 8 rather than 10, and only
        // the first eight bytes are stored.
        assertEquals(8, nm.JAVA_ServerGetURLToBuffer(url("/bin"), small, small.length, 1, 5, 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, small);
        // At least one progress report must have come in during the two downloads.
        assertTrue(Launch.count("ANDSetDownloaded") > progress);
    }

    @Test
    public void getToBufferErrorsComeBackAsTheEngineCodes() throws Exception {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        // The headers are held back 3 seconds while the last two arguments drop from 5 to 1, so
        // this response arrives too late for the call.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("slow").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody("png"));
        byte[] buffer = new byte[64];
        // The responses are taken in queue order: the slow one gives -12, the 404 gives -7, and
        // the image/png body gives -1.
        assertEquals(-12, nm.JAVA_ServerGetURLToBuffer(url("/slow"), buffer, buffer.length, 1, 1, 1));
        assertEquals(-7, nm.JAVA_ServerGetURLToBuffer(url("/missing"), buffer, buffer.length, 1, 1, 1));
        // text/plain and application/octet-stream were accepted above, but an image content type
        // is rejected.
        assertEquals(-1, nm.JAVA_ServerGetURLToBuffer(url("/image"), buffer, buffer.length, 1, 1, 1));
        // The port is read before shutdown, so the last request goes to the same address with
        // nothing listening.
        int port = server.getPort();
        server.shutdown();
        // A refused connection comes back as the same -12 as the late response.
        assertEquals(-12, nm.JAVA_ServerGetURLToBuffer("http://localhost:" + port + "/gone", buffer, buffer.length, 1, 1, 1));
    }

    @Test
    public void getToFileWritesTheBodyUnderTheFilesDir() throws Exception {
        Golf golf = Launch.app().get();
        server.enqueue(new MockResponse().setBody("file body"));
        // 9 is the byte length of "file body", and the file name is resolved under getFilesDir.
        assertEquals(9, golf.getNativeMethods().JAVA_ServerGetURLToFile(url("/f"), "level1.dat", 5, 5));
        assertEquals("file body", new String(Files.readAllBytes(new File(golf.getFilesDir(), "level1.dat").toPath()), StandardCharsets.UTF_8));

        // An error page is not saved as the file.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        // A 404 returns -1 and writes no file, even though the response has a body.
        assertEquals(-1, golf.getNativeMethods().JAVA_ServerGetURLToFile(url("/gone"), "level2.dat", 5, 5));
        assertFalse(new File(golf.getFilesDir(), "level2.dat").exists());
    }

    @Test
    public void postSendsTheMessageAndReturnsTheReplyOrNull() throws Exception {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        server.enqueue(new MockResponse().setBody("reply"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("quick"));
        byte[] message = "score=10".getBytes(StandardCharsets.UTF_8);

        // The reply body comes back as a byte array.
        assertArrayEquals("reply".getBytes(StandardCharsets.UTF_8), nm.JAVA_ServerPostMessage(url("/post"), message, 1024, 5, 5));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("score=10", post.getBody().readUtf8());
        // startsWith allows a charset to follow text/plain.
        assertTrue(post.getHeader("Content-Type").startsWith("text/plain"));
        // A 404 gives null rather than an empty array.
        assertNull(nm.JAVA_ServerPostMessage(url("/missing"), message, 1024, 5, 5));
        // Drains the 404 request from the server's record, so the next takeRequest sees /quick.
        server.takeRequest();

        // The quick post returns nothing to check; the bounded takeRequest fails the test after 5
        // seconds instead of blocking if no request arrives.
        nm.JAVA_ServerPostQuickMessage(url("/quick"), message, 1024, 5, 5);
        assertEquals("/quick", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void reachabilityAndWifiFollowTheActiveNetwork() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        ConnectivityManager connectivity = (ConnectivityManager) golf.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set as well as the type constant, so the network reads as WIFI whether
        // it is checked by number or by name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Reachability follows the active network info: connected wifi gives 1, and no active
        // network gives 0.
        assertEquals(1, nm.JAVA_GetNetworkReachable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, nm.JAVA_GetNetworkReachable());

        // The active info is still null here, so the 1 after addNetwork shows that the wifi check
        // reads the registered networks rather than the active info.
        shadowOf(connectivity).clearAllNetworks();
        assertEquals(0, nm.JAVA_NetworkIsWifi());
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        assertEquals(1, nm.JAVA_NetworkIsWifi());
    }
}
