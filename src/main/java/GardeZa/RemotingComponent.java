package GardeZa;

/**
 * The face of the MySQL remoting server: its listener, users, databases and endpoints, its
 * settings, starting it, and the licence check of the feature.
 */
public interface RemotingComponent
{
    void setListener(BlockCipher listener);

    String getProtocolName();

    void start2();

    void open() throws ErrorUtil;

    void setUserCredentials(String driver, DriverFactory info);

    void setAuthProvider(Logger3 provider) throws Exception;

    boolean isVariableEnabled(String name);

    void initialize(String scriptName) throws Exception;

    void addEndpoint(String name, String url);

    void createDatabase(String name, String resource, String description);

    void addDatabaseItem(String parentName, String child, int resourceType);

    void setSslCert(Object cert) throws Exception;

    void setListeningPort(int port) throws Exception;

    void setProperty(String name, Object value) throws Exception;

    void checkLicense(String license, String edition) throws Exception;
}
