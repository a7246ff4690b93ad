/*
 * Holds at most one deferred connection call as a state code plus its arguments. Each setter
 * records a code from 2 to 8 and the data for it, replacing anything already pending. dispatch
 * then, under the connection's lock, reads and clears the code, calls the matching ProxySocket
 * method and notifies threads waiting on that lock. isIdle reports whether nothing is pending.
 */
package GardeZa;

/**
 * Holds a deferred call to the connection, which dispatch() carries out later.
 */
class PendingOperation2 {

    private ProxySocket connection;
    /**
     * Taken from connection.lock, so dispatch synchronizes on and notifies the same object the
     * connection uses.
     */
    private Object lock;

    // 0 = nothing pending
    private int state = 0;

    private ApiException error;

    private String operand;

    /**
     * Used only by state 6; failAndClear sets both to null.
     */
    private Object firstArg;
    private Object secondArg;

    private byte[] data;
    private String typeName;
    private String typeSchema;
    private String text;
    private boolean[] nullFlags;

    PendingOperation2(ProxySocket connection) {
        this.connection = connection;
        this.lock = connection.lock;
    }

    void failWith(ApiException error) {
        this.state = 4;
        this.error = error;
    }

    void failWithOperand(String msg, ApiException error) {
        this.state = 7;
        this.operand = msg;
        this.error = error;
    }

    void cancelWith(ApiException error) {
        this.state = 5;
        this.error = error;
    }

    void setResult(byte[] data, String type, String schema, String text, boolean[] nullFlags) {
        this.state = 3;
        this.data = data;
        this.typeName = type;
        this.typeSchema = schema;
        this.text = text;
        this.nullFlags = nullFlags;
    }

    void setText(String text) {
        this.state = 2;
        this.text = text;
    }

    void failWithArgs(ApiException error, Object handshakeToken, Object socket) {
        this.state = 6;
        this.error = error;
        this.firstArg = handshakeToken;
        this.secondArg = socket;
    }

    void failAndClear(ApiException error) {
        this.state = 8;
        this.error = error;
        this.firstArg = null;
        this.secondArg = null;
    }

    void dispatch() {
        synchronized (lock) {
            int s = state;
            // The code is cleared before the call, so an operation the callback records on this
            // object stays pending rather than being wiped.
            state = 0;
            switch (s) {
                case 2:
                    connection.sendMessage(text);
                    break;
                case 3:
                    connection.forwardAuth(data, typeName, typeSchema, text, nullFlags);
                    break;
                case 4:
                    connection.onConnectionResult(error);
                    break;
                case 5:
                    connection.onDisconnectResult(error);
                    break;
                case 6:
                    connection.onSslConnectedAsync(error, firstArg, secondArg);
                    break;
                case 7:
                    connection.fireConnectionStatus(operand, error);
                    break;
                case 8:
                    connection.onSslHandshakeComplete(error);
                    break;
            }
            // Waiters are notified even when the code was 0 and no call was made.
            ThreadUtil.notifyWaiters(lock);
        }
    }

    boolean isIdle() {
        return state == 0;
    }
}
