/*
 * Sets and reads ALPN protocol names on TLS sockets through reflected
 * SSLParameters.setApplicationProtocols and SSLSocket.getApplicationProtocol. buildIfAvailable
 * looks both methods up once and returns null if either is absent, so an instance exists only when
 * both resolved. e writes the protocol names into the socket's parameters; i reads back the chosen
 * one.
 */
package net.galtanor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import net.galtanor.e_2;
import th.v_2;

/**
 * A platform that uses newer APIs that may not be available on old platform builds.
 */
final class AlpnReflectionPlatform extends e_2 {
    final Method setProtocolsMethod;
    final Method getProtocolMethod;

    public AlpnReflectionPlatform(
            Method setProtocolsMethod, Method getProtocolMethod) {
        this.setProtocolsMethod = setProtocolsMethod;
        this.getProtocolMethod = getProtocolMethod;
    }

    /**
     * Returns the platform if the ALPN methods are available, otherwise null.
     */
    public static AlpnReflectionPlatform buildIfAvailable() {
        try {
            Class<?> sslParametersClass = SSLParameters.class;
            // Both lookups sit in one try, so a missing setter or getter alike ends in null.
            Method setProtocolsMethod = sslParametersClass.getMethod("setApplicationProtocols", String[].class);

            Class<?> sslSocketClass = SSLSocket.class;
            Method getProtocolMethod = sslSocketClass.getMethod("getApplicationProtocol");

            return new AlpnReflectionPlatform(setProtocolsMethod, getProtocolMethod);
        } catch (NoSuchMethodException e) {
        }

        return null;
    }

    /**
     * Sets client protocols.
     */
    @Override
    public void e(SSLSocket socket, String hostname, List<v_2> protocols) {
        try {
            SSLParameters parameters = socket.getSSLParameters();
            List<String> names = e_2.b(protocols);
            // The array is wrapped in Object[] so invoke passes it as the single String[] argument
            // instead of spreading its elements as separate arguments.
            setProtocolsMethod.invoke(parameters, new Object[] { names.toArray(new String[names.size()]) });
            // Edits to the parameters object apply only once it is written back to the socket.
            socket.setSSLParameters(parameters);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError();
        }
    }

    /**
     * Returns the selected protocol.
     */
    @Override
    public String i(SSLSocket socket) {
        try {
            String protocol = (String) getProtocolMethod.invoke(socket);
            // A null or empty result both come back as null.
            if (protocol == null || protocol.equals("")) return null;
            return protocol;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError();
        }
    }
}
