/*
 * Declares the settings a connection exposes as getter and setter pairs, plus queries for closed
 * and read-only state.
 */
package GardeZa;

/**
 * Java connection exposure interface
 */
interface SessionControl
{
	public void setCatalog(String catalog) throws ErrorUtil;
	public String getCatalog() throws ErrorUtil;
	public void setFetchSize(int fetchSize) throws ErrorUtil;
	public int getFetchSize() throws ErrorUtil;
	public void setMaxRows(int maxRows) throws ErrorUtil;
	public int getMaxRows() throws ErrorUtil;
	public void setQueryTimeout(int seconds) throws ErrorUtil;
	public int getQueryTimeout() throws ErrorUtil;
	public void setEscaping(boolean on) throws ErrorUtil;
	public boolean isEscaping() throws ErrorUtil;
	/**
	 * These two state queries declare no ErrorUtil, so callers need not handle it when they check
	 * state.
	 */
	public boolean isClosed();
	public boolean isReadOnly();
	public void setWarningChain(SecurityParams chain) throws ErrorUtil;
	public SecurityParams getWarningChain();
}
