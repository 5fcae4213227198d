/*
 * Decorates another SSLSocketFactory. Cipher-suite queries pass straight through to it, and each
 * createSocket overload builds its socket with the delegate and then runs it through enableTls12
 * before returning it. enableTls12 adds TLSv1.2 to the socket's enabled protocols and keeps every
 * protocol that was already enabled.
 */
package at.ondot.plugin.syncplugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and enables TLSv1.2 on every socket it creates, which older Android
 * versions support but leave disabled. Everything else is delegated.
 */
public class Tls12EnablerFactory extends SSLSocketFactory {
    private static final String TLS_V12 = "TLSv1.2";

    /**
     * Factory that does the real socket creation; this class only adjusts the sockets it returns.
     */
    private final SSLSocketFactory delegate;

    public Tls12EnablerFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls12(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The LinkedHashSet keeps the existing protocols in their order and makes the add a
            // no-op when TLSv1.2 is already enabled, so no duplicate entry reaches
            // setEnabledProtocols.
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            protocols.add(TLS_V12);
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
