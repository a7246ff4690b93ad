/*
 * Declares getter and setter pairs for a statement-like object's text, timeout in seconds, row
 * limit, fetch size, escape processing and handler, plus closed and poolable checks. All of these
 * can throw ServiceException except the two checks and getHandler.
 */
package LanneTro;

interface PropertyAccessor
{
    public void setText(String text) throws ServiceException;
    public String getText() throws ServiceException;

    public void setTimeout(int seconds) throws ServiceException;
    public int getTimeout() throws ServiceException;

    public void setMaxRows(int max) throws ServiceException;
    public int getMaxRows() throws ServiceException;

    public void setFetchSize(int size) throws ServiceException;
    public int getFetchSize() throws ServiceException;

    public void setEscapeProcessing(boolean escape) throws ServiceException;
    public boolean isEscapeProcessing() throws ServiceException;

    public boolean isClosed();
    public boolean isPoolable();

    public void setHandler(KeyCertificate2 c) throws ServiceException;
    public KeyCertificate2 getHandler();
}
