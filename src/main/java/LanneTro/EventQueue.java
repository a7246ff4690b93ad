package LanneTro;

/**
 * Holds a single queued event call for ErrorReportingTracer, run later on the tracer's event
 * thread; queuing again overwrites the previous call and its arguments.
 */
class EventQueue {
    private ErrorReportingTracer owner;
    private Object lock;

    /**
     * Code of the pending call, 0 when nothing is pending.
     */
    private int opCode;
    private ComponentException error;
    private String message;
    private byte[] certData;
    private String diagnostic;
    private String certificateHash;
    private String hashAlgorithm;
    private boolean[] accept;
    private Object oldSocket;
    private Object newSocket;

    /**
     * Shares the owner's lock so running a call is serialized with the owner's state.
     */
    EventQueue(ErrorReportingTracer owner) {
        this.owner = owner;
        this.lock = owner.lock;
    }

    void queueTrace(String debugData) {
        opCode = 2;
        this.message = debugData;
    }

    void queueSslServerAuthentication(byte[] certData, String diagnostic, String certificateHash,
            String hashAlgorithm, boolean[] accept) {
        opCode = 3;
        this.certData = certData;
        this.diagnostic = diagnostic;
        this.certificateHash = certificateHash;
        this.hashAlgorithm = hashAlgorithm;
        this.accept = accept;
    }

    void queueConnected(ComponentException ex) {
        opCode = 4;
        this.error = ex;
    }

    void queueDisconnected(ComponentException ex) {
        opCode = 5;
        this.error = ex;
    }

    void queueSslSocketStatus(ComponentException ex, Object oldSocket, Object newSocket) {
        opCode = 6;
        this.error = ex;
        this.oldSocket = oldSocket;
        this.newSocket = newSocket;
    }

    void queueConnectionStatus(String command, ComponentException ex) {
        opCode = 7;
        this.message = command;
        this.error = ex;
    }

    void queueSslStatus(ComponentException ex) {
        opCode = 8;
        this.error = ex;
        this.oldSocket = null;
        this.newSocket = null;
    }

    /**
     * Clears the op code before running the call so isDrained is true once it runs, then wakes
     * every thread waiting on the lock; codes 0 and unknown ones only wake.
     */
    void dispatch() {
        synchronized (lock) {
            int currentOp = this.opCode;
            this.opCode = 0;
            switch (currentOp) {
                case 2:
                    owner.trace(message);
                    break;
                case 3:
                    owner.sslServerAuthentication(certData, diagnostic, certificateHash, hashAlgorithm, accept);
                    break;
                case 4:
                    owner.completeConnect(error);
                    break;
                case 5:
                    owner.completeDisconnect(error);
                    break;
                case 6:
                    // the socket switch itself is done by the thread that queued the call
                    owner.fireSslSocketStatusLocal(error, oldSocket, newSocket);
                    break;
                case 7:
                    owner.reportConnectionStatus(message, error);
                    break;
                case 8:
                    owner.fireSslStatus(error);
                    break;
            }

            ThreadUtils.wakeAll(lock);
        }
    }

    boolean isDrained() {
        return opCode == 0;
    }
}
