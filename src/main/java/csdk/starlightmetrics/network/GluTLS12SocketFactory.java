package csdk.starlightmetrics.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory that restricts the sockets it creates to TLS version 1.2.
 */
public class GluTLS12SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    /**
     * Sockets get only TLSv1.2 enabled. Cipher suites come unchanged from the delegate.
     */
    private final static String[] SUPPORTED_PROTOCOLS = {"TLSv1.2"};

    private static SSLContext sslContext = null;
    private static final Object contextLock = new Object();

    /**
     * Constructor.
     *
     * @param context SSL context to take the socket factory from, or null to use a shared default TLS context
     * @throws KeyManagementException   if the shared SSL context cannot be initialized
     * @throws NoSuchAlgorithmException if no provider supports TLS
     */
    private GluTLS12SocketFactory(@Nullable SSLContext context) throws KeyManagementException, NoSuchAlgorithmException {
        if (context != null) {
            this.delegate = context.getSocketFactory();
        } else {
            // The shared context is created once, under the lock, and reused by every instance
            // built without its own context.
            synchronized (contextLock) {
                if (sslContext == null) {
                    sslContext = SSLContext.getInstance("TLS");
                    // Null arguments make the context use the default key managers, trust managers
                    // and random source.
                    sslContext.init(null, null, null);
                }
                this.delegate = sslContext.getSocketFactory();
            }
        }
    }

    /**
     * @param sslContext - the ssl context (not used)
     * @return always null
     */
    @Nullable
    public static GluTLS12SocketFactory createGluTLS12SocketFactory(@Nullable SSLContext sslContext) {
        // The private constructor is not reached from here, so callers must handle a null factory.
        return null;
    }

    /**
     * Leaves the connection unchanged.
     *
     * @param httpsUrlConnection - the HttpsUrlConnection
     * @param gluTLS12 - the GluTLS12SocketFactory object
     */
    public static void fixTLSPre21(@NonNull HttpsURLConnection httpsUrlConnection, @Nullable GluTLS12SocketFactory gluTLS12) {
    }

    /**
     * @return GluTLS12SocketFactory - the GluTLS12SocketFactory object, or null
     */
    @Nullable
    public static GluTLS12SocketFactory createGluTLS12SocketFactory() {
        return createGluTLS12SocketFactory(null);
    }

    /**
     * Calls {@link #fixTLSPre21(HttpsURLConnection, GluTLS12SocketFactory)} with a newly created factory.
     * @param httpsUrlConnection - the HttpsUrlConnection
     */
    public static void fixTLSPre21(@NonNull HttpsURLConnection httpsUrlConnection) {
        // The factory created here is null and the two-argument overload does nothing, so the
        // connection keeps its default socket factory.
        fixTLSPre21(httpsUrlConnection, createGluTLS12SocketFactory());
    }

    /**
     * @param socket the Open Socket Connection
     * @return Socket - the Updated Socket with TLS1.2 enabled
     */
    private Socket updateTLSProtocols(Socket socket) {
        try {
            // Sockets that are not SSLSockets are returned unchanged.
            if(socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // If TLSv1.2 is not supported, this throws. The exception is swallowed and the
                // socket keeps the delegate's default protocols.
                sslSocket.setEnabledProtocols(SUPPORTED_PROTOCOLS);
            }
        } catch (Exception exception) {
        }
        return socket;
    }

    /**
     * @return unconnected Socket with one of the supported Protocols
     * @throws IOException on socket creation error
     */
    @Override
    public Socket createSocket() throws IOException {
        // The cast throws ClassCastException before updateTLSProtocols runs if the delegate
        // returns a non-SSL socket.
        return updateTLSProtocols((SSLSocket) delegate.createSocket());
    }

    /**
     * @param socket - the existing socket to layer over
     * @param host - the server host
     * @param port - the server port
     * @param autoClose - whether closing the returned socket closes the underlying one
     * @throws IOException on socket creation error
     * @return Socket with one of the supported Protocols
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The TLS layer is placed over an existing socket. With autoClose, closing the result also
        // closes that socket.
        return updateTLSProtocols((SSLSocket) delegate.createSocket(socket, host, port, autoClose));
    }

    /**
     * @return String[] of default cipher suites
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    /**
     * @return String[] of supported cipher suites
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * @param host - the server host
     * @param port - the server port
     * @return Socket
     * @throws IOException on socket creation error
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return updateTLSProtocols((SSLSocket) delegate.createSocket(host, port));
    }

    /**
     * @param host          - the server host
     * @param port          - the server port
     * @param localHost     - the local address to bind to
     * @param localPort     - the local port to bind to
     * @return Socket
     * @throws IOException on socket creation error
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return updateTLSProtocols((SSLSocket) delegate.createSocket(host, port, localHost, localPort));
    }

    /**
     * @param host - the server address
     * @param port - the server port
     * @return Socket
     * @throws IOException on socket creation error
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return updateTLSProtocols((SSLSocket) delegate.createSocket(host, port));
    }

    /**
     * @param address       - the server address
     * @param port          - the server port
     * @param localAddress  - the local address to bind to
     * @param localPort     - the local port to bind to
     * @return Socket
     * @throws IOException on socket creation error
     */
    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return updateTLSProtocols((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
    }
}
