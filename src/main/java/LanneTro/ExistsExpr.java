package LanneTro;

/**
 * Holds at most one pending operation for the owner. Each schedule call overwrites the code and
 * its arguments, so a second call before runPending replaces the first.
 */
class ExistsExpr {

    private ErrorReportingTracer owner;
    private Object lock;

    /**
     * Code of the pending operation, 0 when nothing is pending.
     */
    private int opCode;
    private SshException target;
    private String name;
    private Object firstArg;
    private Object secondArg;
    private byte[] data;
    private String title;
    private String description;
    private String key;
    private boolean[] flags;

    ExistsExpr(ErrorReportingTracer owner)
    {
        this.owner = owner;
        // Shares the owner's lock, so runPending is serialised with everything else synchronised
        // on it.
        this.lock = owner.lock;
    }

    /**
     * Queues a render of the given target.
     *
     * @param target The target of the operation.
     */
    void scheduleRender(SshException target)
    {
        this.opCode = 4;
        this.target = target;
    }

    /**
     * Queues a named operation on the given target.
     *
     * @param name         The name passed to the owner.
     * @param registration The target of the operation.
     */
    void scheduleNamed(String name, SshException registration)
    {
        this.opCode = 7;
        this.name = name;
        this.target = registration;
    }

    /**
     * Queues a close of the given target.
     *
     * @param target The target of the operation.
     */
    void scheduleClose(SshException target)
    {
        this.opCode = 5;
        this.target = target;
    }

    /**
     * Queues a write operation.
     *
     * @param data        The data passed to the owner.
     * @param title       The title passed to the owner.
     * @param description The description passed to the owner.
     * @param contextArg  The key passed to the owner.
     * @param flags       The flags passed to the owner.
     */
    void scheduleWrite(byte[] data, String title, String description, String contextArg, boolean[] flags)
    {
        this.opCode = 3;
        this.data = data;
        this.title = title;
        this.description = description;
        this.key = contextArg;
        this.flags = flags;
    }

    /**
     * Queues an operation that only takes a key.
     *
     * @param contextArg The key passed to the owner.
     */
    void scheduleKey(String contextArg)
    {
        this.opCode = 2;
        this.key = contextArg;
    }

    /**
     * Queues an operation on the given target with two arguments.
     *
     * @param target    The target of the operation.
     * @param firstArg  The first argument.
     * @param secondArg The second argument.
     */
    void scheduleWithArgs(SshException target, Object firstArg, Object secondArg)
    {
        this.opCode = 6;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Queues a reset of the given target.
     *
     * @param target The target of the operation.
     */
    void scheduleReset(SshException target)
    {
        this.opCode = 8;
        this.target = target;
        // Clears the arguments so no references are kept from an earlier scheduleWithArgs.
        this.firstArg = null;
        this.secondArg = null;
    }

    /**
     * Performs the pending operation and clears it.
     */
    void runPending()
    {
        synchronized (lock) {
            // Read and clear first, so the operation runs only once even if the owner call throws.
            int opcode = opCode;
            opCode = 0;
            // Code 0 or any unknown code does nothing, but waiters are still notified.
            switch (opcode) {
                case 2:
                    owner.applyKey(key);
                    break;

                case 3:
                    owner.write(data, title, description, key, flags);
                    break;

                case 4:
                    owner.render(target);
                    break;

                case 5:
                    owner.close(target);
                    break;

                case 6:
                    owner.invoke(target, firstArg, secondArg);
                    break;

                case 7:
                    owner.handleNamed(name, target);
                    break;

                case 8:
                    owner.reset(target);
                    break;
            }

            // Wake up threads waiting on the lock
            SystemHelper.notifyWaiters(lock);
        }
    }

    boolean isIdle()
    {
        // Reads the code without taking the lock.
        return opCode == 0;
    }
}
