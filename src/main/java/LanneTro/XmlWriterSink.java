/*
 * Declares operations for setting up and running a server: sessions and drivers, users, databases
 * and per-user grants, a certificate, properties, logging, and socket options such as connection
 * limits, keep-alive and no-delay, plus connect, startDocument and close.
 */
package LanneTro;

/**
 * The native server of the remoting daemon: its users, databases and grants, its listener and socket settings.
 */
public interface XmlWriterSink
{
	/**
	 * hasSession, getCurrentName, registerDriver, startDocument, setListener and close declare no
	 * checked exception; every other method may throw any Exception.
	 */
	public boolean hasSession(String name);

	public String getCurrentName();

	public void registerDriver(String text, DataSourceFactory fragment);

	public void addUser(String user, String password) throws Exception;

	public void writeStartElement(String name) throws Exception;

	public void addDatabase(String database, String connectionString, String driver) throws Exception;

	public void addGrant(String database, String user, int flags) throws Exception;

	public void writeXmlNamespace(String path, String contents) throws Exception;

	public void connect() throws Exception;

	public void setSslCertificate(Object certificate) throws Exception;

	public void setProperty(String name, Object value) throws Exception;

	public void setLogger(Logger3 source) throws Exception;

	public void setLevel(int port) throws Exception;

	public void setMaxConnections(int count) throws Exception;

	/**
	 * setKeepAliveInterval and setKeepAliveTime both take milliseconds.
	 */
	public void setKeepAliveInterval(int millis) throws Exception;

	public void setKeepAlive(boolean value) throws Exception;

	public void setNoDelay(boolean value) throws Exception;

	public void startDocument();

	public void setListener(LogListener2 listener);

	public void setKeepAliveTime(int millis) throws Exception;

	public void close();
}
