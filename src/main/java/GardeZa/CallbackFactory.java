/*
 * Builds an SslContextHolder by wrapping a ProxySocket in an anonymous SslConnection whose
 * callbacks forward to that socket. create calls createPrimary, and calls createFallback only when
 * that returns null. Each builder catches any Throwable thrown while constructing and returns
 * null, so create itself returns null when both attempts fail and its callers must handle that.
 */
package GardeZa;

class CallbackFactory {
    // Tries the primary implementation first and falls back when it cannot be created.
    public static SslContextHolder create(ProxySocket socket, Object owner) {
        SslContextHolder context = createPrimary(socket, owner);
        if (context == null) {
            context = createFallback(socket, owner);
        }
        return context;
    }

    private static SslContextHolder createFallback(ProxySocket socket, Object owner) {
        try {
            // Both server and client authentication challenges go to the same socket method,
            // onAuthenticationChallenge, with the data, strings and flags array passed through
            // unchanged.
            return new SslConnection(socket, owner) {

                @Override
                public void onServerAuthentication(byte[] data, String first, String second, String third, boolean[] flags) {
                    socket.onAuthenticationChallenge(data, first, second, third, flags);
                }

                @Override
                public void onClientAuthentication(byte[] data, String first, String second, String third, boolean[] flags) {
                    socket.onAuthenticationChallenge(data, first, second, third, flags);
                }

                @Override
                public void onMessage(String message) {
                    socket.sendToListener(message);
                }

                @Override
                public void onError(ApiException error, Object first, Object second) {
                    socket.onSslError(error, first, second);
                }
            };
        } catch (Throwable e) {
            // A null here is the failure signal create checks for, so construction errors never
            // reach the caller as exceptions.
            return null;
        }
    }

    private static SslContextHolder createPrimary(ProxySocket socket, Object owner) {
        try {
            // Routing matches the fallback: messages go to sendToListener and errors, with both
            // extra objects, to onSslError.
            return new SslConnection(socket, owner) {

                @Override
                public void onServerAuthentication(byte[] data, String first, String second, String third, boolean[] flags) {
                    socket.onAuthenticationChallenge(data, first, second, third, flags);
                }

                @Override
                public void onClientAuthentication(byte[] data, String first, String second, String third, boolean[] flags) {
                    socket.onAuthenticationChallenge(data, first, second, third, flags);
                }

                @Override
                public void onMessage(String message) {
                    socket.sendToListener(message);
                }

                @Override
                public void onError(ApiException error, Object first, Object second) {
                    socket.onSslError(error, first, second);
                }
            };
        } catch (Throwable e) {
            return null;
        }
    }
}
