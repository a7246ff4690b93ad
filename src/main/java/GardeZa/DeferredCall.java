/*
 * Holds at most one pending operation for a Target: each defer method records a kind code plus the
 * arguments that operation needs, and run later performs it while holding the target's lock,
 * dispatching on the code to the matching Target method. A kind of 0 means nothing is pending,
 * which isIdle reports.
 */
package GardeZa;

/**
 * A deferred call.
 */
class DeferredCall {
    private Target target;
    /**
     * Taken from the target at construction, so run synchronizes on the same monitor as other
     * users of target.lock.
     */
    private Object lock;
    /**
     * Operation code: 0 idle, 2 command, 3 blob write, 4 statement, 5 close, 6 parameters, 7 named
     * statement, 8 update; a later defer call overwrites an earlier one that has not yet run.
     */
    private int kind;
    private ProtocolException statement;
    private String name;
    private Object firstParam;
    private Object secondParam;
    private byte[] data;
    private String fileName;
    private String contentType;
    private String argument;
    private boolean[] flags;

    DeferredCall(Target target) {
        this.target = target;
        this.lock = target.lock;
    }

    void deferStatement(ProtocolException statement) {
        kind = 4;
        this.statement = statement;
    }

    void deferNamedStatement(String name, ProtocolException statement) {
        kind = 7;
        this.name = name;
        this.statement = statement;
    }


    void deferClose(ProtocolException statement) {
        kind = 5;
        this.statement = statement;
    }

    void deferBlobWrite(byte[] data, String fileName,
                        String contentType, String command, boolean[] flags) {
        kind = 3;
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
        this.argument = command;
        this.flags = flags;
    }

    void deferCommand(String command) {
        kind = 2;
        this.argument = command;
    }

    void deferParams(ProtocolException statement, Object position, Object list) {
        kind = 6;
        this.statement = statement;
        this.firstParam = position;
        this.secondParam = list;
    }

    void deferUpdate(ProtocolException statement) {
        kind = 8;
        this.statement = statement;
        this.firstParam = null;
        this.secondParam = null;
    }

    void run() {
        synchronized (lock) {
            final int type = this.kind;
            // Cleared before dispatch, so isIdle turns true even if the target call throws; in
            // that case the notifyAll call below is skipped because it sits outside any finally.
            this.kind = 0;
            switch (type) {
                case 2:
                    target.executeCommand(argument);
                    break;
                case 3:
                    target.writeBlob(data, fileName, contentType, argument, flags);
                    break;
                case 4:
                    target.executeStatement(statement);
                    break;
                case 5:
                    target.closeStatement(statement);
                    break;
                case 6:
                    target.setParams(statement, firstParam, secondParam);
                    break;
                case 7:
                    target.executeNamedStatement(name, statement);
                    break;
                case 8:
                    target.updateStatement(statement);
                    break;
            }
            NetUtils.notifyAll(lock);
        }
    }

    boolean isIdle() {
        return kind == 0;
    }
}
