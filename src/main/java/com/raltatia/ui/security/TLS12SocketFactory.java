/*
 * Every socket the wrapped factory creates passes through enableTLS12 before it is returned, while
 * cipher suite queries go straight to the wrapped factory. Only SSL sockets change, and only by
 * adding TLSv1.2 to the protocols already enabled.
 */
package com.raltatia.ui.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that adds TLSv1.2 to the enabled protocols of every socket the
 * wrapped factory creates (older platforms support it but leave it off).
 */
public class TLS12SocketFactory extends SSLSocketFactory {
    private static final String TLS_V12 = "TLSv1.2";

    /**
     * Creates all sockets; this class only adjusts their enabled protocols afterwards.
     */
    private final SSLSocketFactory delegate;

    public TLS12SocketFactory(SSLSocketFactory delegate) {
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
        // Layers TLS over the existing socket s; autoClose is passed through unchanged.
        return enableTLS12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
            // reject add.
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Adding only a supported name keeps setEnabledProtocols from rejecting it, and
            // skipping an enabled one avoids a duplicate. For example, enabled {TLSv1} with
            // supported {TLSv1, TLSv1.1, TLSv1.2} becomes {TLSv1, TLSv1.2}, and TLSv1.1 stays off.
            if (!protocols.contains(TLS_V12)
                    && Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12)) {
                protocols.add(TLS_V12);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        // Non-SSL sockets and already suitable ones come back untouched.
        return socket;
    }
}
