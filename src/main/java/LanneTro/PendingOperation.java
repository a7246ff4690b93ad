package LanneTro;

/**
 * Holds a single queued call for SslFirewallClient; queuing again overwrites the previous call and
 * its arguments.
 */
class PendingOperation {
    private SslFirewallClient owner;
    private Object lock;

    private int opCode;
    private ConfigException callback;
    private String key;
    private String type;
    private String label;
    private byte[] payload;
    private boolean[] flags;
    private Object firstArg;
    private Object secondArg;
    private String name;

    /**
     * Shares the owner's stateLock so running a call is serialized with the owner's state.
     */
    PendingOperation(SslFirewallClient factory) {
        this.owner = factory;
        this.lock = owner.stateLock;
    }

    void queueCommit(ConfigException cb) {
        opCode = 4;
        callback = cb;
    }

    void queueRemove(String key, ConfigException cb) {
        opCode = 7;
        this.name = key;
        callback = cb;
    }

    void queueRollback(ConfigException cb) {
        this.opCode = 5;
        this.callback = cb;
    }

    void queueWrite(byte[] payload, String type, String label, String usagePin,
            boolean[] usageFlags) {
        opCode = 3;
        this.payload = payload;
        this.type = type;
        this.label = label;
        this.key = usagePin;
        this.flags = usageFlags;
    }

    void queueSelect(String newKey) {
        opCode = 2;
        this.key = newKey;
    }

    void queueUpdate(ConfigException cb, Object keyProp, Object certProp) {
        opCode = 6;
        this.callback = cb;
        this.firstArg = keyProp;
        this.secondArg = certProp;
    }

    void queueDrop(ConfigException cb) {
        opCode = 8;
        this.callback = cb;
        this.firstArg = null;
        this.secondArg = null;
    }

    /**
     * Clears the op code before dispatching so isIdle is true once the call runs, then wakes every
     * thread waiting on the lock; codes 0 and unknown ones only wake.
     */
    void runPending() {
        synchronized (lock) {
            int currentOp = this.opCode;
            this.opCode = 0;
            switch (currentOp) {
                case 2:
                    owner.traceLine(key);
                    break;
                case 8:
                    owner.onHandshakeDone(callback);
                    break;
                case 3:
                    owner.forwardCertCheck(payload, type, label, key, flags);
                    break;
                case 7:
                    owner.reportStatus(name, callback);
                    break;
                case 4:
                    owner.onConnectionStatus(callback);
                    break;
                case 5:
                    owner.onDisconnected(callback);
                    break;
                case 6:
                    owner.onSslNegotiationFinal(callback,
                            firstArg, secondArg);
                    break;
            }

            ArrayUtil.wakeAll(lock);
        }
    }

    boolean isIdle() {
        return opCode == 0;
    }
}
