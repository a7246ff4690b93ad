/*
 * Package-private interface for a stream endpoint: reading and writing byte ranges, writing blocks
 * with an op code, writing lines and text, exposing a handle and result, and setters for the
 * request, listener, data, limit, options, callback and several boolean flags, plus flush.
 */
package LanneTro;

interface StreamHandler
{
    public abstract boolean isOpen();
    
    public abstract int readBytes(byte[] buffer, int offset, int length);
    
    public abstract void writeBytes(byte[] buffer, int offset, int length)
            throws ServiceException;

    public abstract void writeBlock(byte[] buffer, int offset, int length, int opCode)
            throws ServiceException;

    public abstract Object getHandle();
    
    public abstract Object getResult();
    
    public abstract void setRequest(AppDataHandler request) throws ServiceException;
    
    public abstract void writeLine(String line);
    
    public abstract void writeText(String text);

    public abstract void setEnabled(boolean flag);

    public void setListener(KeyCertificate2 observer);

    public void setData(Object data);

    public void setLimit(int lim);

    public void setOptions(ByteKeyCache options);

    public void setVerbose(boolean v);

    public abstract void setDebug(boolean flag);

    public abstract void setCallback(KeyCallback fws);

    public abstract void flush();

    public void setStrict(boolean flag);
}
