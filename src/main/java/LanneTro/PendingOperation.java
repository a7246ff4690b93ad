/*
 * Holds at most one queued call to an `SslFirewallClient`. Each queue method stores an operation
 * code and its arguments, and queueing again overwrites whatever was pending. `runPending` runs
 * under the owner's lock: it takes the code, resets it to 0, calls the matching owner method and
 * then calls `ArrayUtil.wakeAll` on the lock. Fields set by earlier queue calls stay as they are
 * unless overwritten, and only `queueDrop` clears the two object arguments.
 */
package LanneTro;

class PendingOperation {
    private SslFirewallClient owner;
    private Object lock;

    /**
     * 0 means nothing is pending. Codes 2 through 8 each select one owner method in `runPending`.
     */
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
     * Shares the owner's lock so running a call is serialized with the owner's state.
     */
    PendingOperation(SslFirewallClient factory) {
        this.owner = factory;
        this.lock = owner.lock;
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
        // Leaves `callback` unchanged, because the owner method for code 3 does not take a
        // callback.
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
     * The code is cleared before the owner is called, so a queued operation runs at most once even
     * if `runPending` is called again.
     */
    void runPending() {
        synchronized (lock) {
            int currentOp = this.opCode;
            this.opCode = 0;
            switch (currentOp) {
                case 2:
                    owner.onLog(key);
                    break;
                case 8:
                    owner.onSslStatus(callback);
                    break;
                case 3:
                    owner.onCertificate(payload, type, label, key, flags);
                    break;
                case 7:
                    owner.logStatus(name, callback);
                    break;
                case 4:
                    owner.handleConnected(callback);
                    break;
                case 5:
                    owner.handleDisconnected(callback);
                    break;
                case 6:
                    owner.handleSslEvent(callback,
                            firstArg, secondArg);
                    break;
            }

            // This is called after every run, including when nothing was pending.
            ArrayUtil.wakeAll(lock);
        }
    }

    /**
     * True when no operation is queued, either because none was set or because `runPending`
     * already took it.
     */
    boolean isIdle() {
        return opCode == 0;
    }

    void queueLog(String message) { queueSelect(message); }

    /**
     * Arguments are passed by position: `hostName` becomes `type`, `alias` becomes `label`, and
     * `kind` is stored in the `key` field.
     */
    void queueCertificate(byte[] cert, String hostName, String alias, String kind, boolean[] accept) { queueWrite(cert, hostName, alias, kind, accept); }

    void queueSslStatus(ConfigException cb) { queueDrop(cb); }

    void queueSslEvent(ConfigException cb, Object first, Object second) { queueUpdate(cb, first, second); }

    void queueStatus(String message, ConfigException cb) { queueRemove(message, cb); }

    void queueConnected(ConfigException cb) { queueCommit(cb); }

    void queueDisconnected(ConfigException cb) { queueRollback(cb); }

    void dispatch() { runPending(); }

    boolean isDone() { return isIdle(); }
}
