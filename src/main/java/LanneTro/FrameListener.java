/*
 * Callbacks for frame events: data and header payloads given as byte ranges with priority values,
 * whole header blocks, errors, and end, flush and close notices.
 */
package LanneTro;

interface FrameListener
    {
    public abstract int onData(byte[] data, int offset, int length) throws ConfigException;
    public abstract void onHeaders(byte[] data, int offset, int length, int weight, int streamDependency) throws ConfigException;
    public abstract void onHeaderBlock(byte[] data);
    public abstract void onError(ConfigException err);
    public abstract void onEnd();
    public abstract void onFlush(boolean version);
    public abstract void onClose();
    }
