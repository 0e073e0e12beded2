/*
 * Blocking HTTP helpers that open a connection with a fixed connect timeout and a caller-given
 * read timeout, write a body for POST or PUT, and turn either the result or an exception into a
 * NetworkResponse. sendRequest uses a plain HttpURLConnection and returns the status, body bytes
 * and headers. downloadIntoFile goes through openHttpsConnection, which passes the connection to
 * GluTLS12SocketFactory.fixTLSPre21 first, and streams a 2xx body into a file. Both catch
 * Exception and report it as status -1, and both close the stream and disconnect in finally.
 */
package csdk.starlightmetrics.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Network utility functions.
 */
public class NetworkUtils {
    /**
     * Connect timeout for every connection: 3000 ms, or 3 s. The read timeout comes from the
     * caller.
     */
    private static final int REQUEST_TIME_OUT_MS = 3000;


    /**
     * Swallows IOException so that cleanup in a finally block cannot replace the result being
     * returned.
     */
    private static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ex) {
        }
    }

    /**
     * @param inputStream  the input stream to copy from
     * @param outputStream the output stream to copy to
     * @throws IOException From the input.
     */
    public static void copyData(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException {
        int r;
        // Uses a 16 KiB buffer, and the loop ends when read returns -1. Neither stream is closed
        // here; closing belongs to the caller.
        byte[] buf = new byte[16384];

        while ((r = inputStream.read(buf)) >= 0) {
            outputStream.write(buf, 0, r);
        }
    }

    /**
     * @param inputStream - the input stream to copy into the file
     * @param file the file to copy the stream into
     * @throws IOException from the input stream
     */
    public static void copyIntoFile(@NonNull InputStream inputStream, @NonNull File file) throws IOException {
        // Creates or truncates the file. The output stream is closed even if the copy fails, which
        // can leave a partial file; the input stream is left open for the caller.
        OutputStream outputStream = new FileOutputStream(file);

        try {
            copyData(inputStream, outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Download contents of an HTTPS URL into a file.
     *
     * @param url      URL to download.
     * @param file     Destination file to create or overwrite.
     * @param timeOutMs  the timeout in Milliseconds
     * @return Network response.
     */
    public static NetworkResponse downloadIntoFile(URL url, File file, long timeOutMs) {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            // Passes an empty header map and no content, since a GET writes no body.
            urlConnection = openHttpsConnection("GET", url, Collections.<String, String>emptyMap(), null, timeOutMs);

            final int httpStatusCode = urlConnection.getResponseCode();

            // Only 200–299 count as success. A status such as 304 returns before the file is
            // opened, so an existing file is left untouched.
            if (httpStatusCode < HttpURLConnection.HTTP_OK ||
                    httpStatusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return new NetworkResponse(httpStatusCode, null, null, null);
            }

            inputStream = urlConnection.getInputStream();
            copyIntoFile(inputStream, file);

            // On success the response carries only the status; the body went to the file.
            return new NetworkResponse(httpStatusCode, null, null, null);
        } catch (Exception ex) {
            // -1 marks a failure with no HTTP status, and the exception is carried in the
            // response.
            return new NetworkResponse(-1, null, null, ex);
        } finally {
            close(inputStream);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Only POST and PUT write a body, and TextUtils.equals tolerates a null method. If content is
     * null for those methods, write throws NullPointerException, which sendRequest turns into a -1
     * response.
     */
    private static HttpURLConnection openHttpConnection(String method, URL url, Map<String, String> headers, byte[] content, long timeOutMs) throws IOException {
        boolean hasContent = false;

        if (TextUtils.equals(method, "POST") || TextUtils.equals(method, "PUT")) {
            hasContent = true;
        }

        // A URL whose connection is not an HttpURLConnection throws ClassCastException here.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setRequestMethod(method);

        for (Map.Entry<String, String> h : headers.entrySet()) {
            httpUrlConnection.setRequestProperty(h.getKey(), h.getValue());
        }

        httpUrlConnection.setAllowUserInteraction(false);
        httpUrlConnection.setConnectTimeout(REQUEST_TIME_OUT_MS);
        // The long timeout is narrowed to int. For example, 3,000,000,000 wraps to -1,294,967,296,
        // and setReadTimeout rejects a negative value with IllegalArgumentException.
        httpUrlConnection.setReadTimeout((int) timeOutMs);
        httpUrlConnection.setUseCaches(false);

        if (hasContent) {
            // setDoOutput has to be set before connect, or getOutputStream cannot be used.
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.connect();

            OutputStream os = httpUrlConnection.getOutputStream();

            try {
                // The body is fully written and its stream closed before the caller asks for the
                // response code.
                os.write(content);
            } finally {
                os.close();
            }
        } else {
            httpUrlConnection.connect();
        }

        return httpUrlConnection;
    }

    /**
     * Same steps as openHttpConnection, but the URL must give an HttpsURLConnection, and the body
     * is a String encoded as UTF-8.
     */
    private static HttpsURLConnection openHttpsConnection(String method, URL url, Map<String, String> headers, String content, long timeOutMs) throws IOException {
        boolean hasContent = false;

        if (TextUtils.equals(method, "POST") || TextUtils.equals(method, "PUT")) {
            hasContent = true;
        }
        HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
        // The connection goes to the socket factory hook before the method, headers or timeouts
        // are set.
        GluTLS12SocketFactory.fixTLSPre21(httpsUrlConnection);
        httpsUrlConnection.setRequestMethod(method);

        for (Map.Entry<String, String> h : headers.entrySet()) {
            httpsUrlConnection.setRequestProperty(h.getKey(), h.getValue());
        }

        httpsUrlConnection.setAllowUserInteraction(false);
        httpsUrlConnection.setConnectTimeout(REQUEST_TIME_OUT_MS);
        httpsUrlConnection.setReadTimeout((int) timeOutMs);
        httpsUrlConnection.setUseCaches(false);

        if (hasContent) {
            httpsUrlConnection.setDoOutput(true);

            httpsUrlConnection.connect();

            OutputStream os = httpsUrlConnection.getOutputStream();

            try {
                os.write(content.getBytes("UTF-8"));
            } finally {
                os.close();
            }
        } else {
            httpsUrlConnection.connect();
        }
        return httpsUrlConnection;
    }

    /**
     * Buffers the whole response in memory. The input stream itself is closed later by
     * sendRequest's finally block.
     */
    private static byte[] readAsByteArrayAndClose(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            copyData(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            byteArrayOutputStream.close();
        }
    }

    /**
     * send a request
     *
     * @param method      (GET/POST)
     * @param url         the url
     * @param headers     headers map
     * @param content     the request body
     * @param timeOutMs   the read timeout in Milliseconds
     * @return NetworkResponse the network response
     */
    public static NetworkResponse sendRequest(String method, URL url, Map<String, String> headers, byte[] content, long timeOutMs) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            urlConnection = openHttpConnection(method, url, headers, content, timeOutMs);
            // Blocks until the status line arrives, bounded by the connect and read timeouts.
            int httpStatusCode = urlConnection.getResponseCode();

            // Status 400 and above is read from the error stream. That stream is null when the
            // server sent no body, which gives an empty body.
            if (httpStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Status 400 and above is read from the error stream, so error bodies are still
                // returned.
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }

            // Every response that has an HTTP status therefore carries a non-null body, possibly
            // empty.
            byte[] responseBody = inputStream == null ? new byte[0] : readAsByteArrayAndClose(inputStream);
            Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();

            return new NetworkResponse(httpStatusCode, responseBody, responseHeaders, null);
        } catch (SSLHandshakeException ex) {
            // Handle SSLHandshakeException specifically
            System.out.println("SSLHandshakeException occurred: " + ex.getMessage());

            // Log the cause of the exception, if any
            Throwable cause = ex.getCause();
            // The cause can be null, so its message is printed only when there is one.
            if (cause != null) {
                System.out.println("Cause: " + cause.getMessage());
            }

            ex.printStackTrace();

            // A handshake failure returns the same -1 shape as any other exception; only the
            // console output differs.
            return new NetworkResponse(-1, null, null, ex);
        } catch (Exception ex) {
            // Handle any other types of exceptions
            System.out.println("Exception type: " + ex.getClass());
            // Any other exception, including a ClassCastException from a non-HTTP URL, also ends
            // up as status -1.
            return new NetworkResponse(-1, null, null, ex);
        } finally {
            // Runs on every path; the null checks cover failures that happen before the stream or
            // connection exists.
            close(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
