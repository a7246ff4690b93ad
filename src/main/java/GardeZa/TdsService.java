package GardeZa;

/**
 * The face of the TDS server: its settings, grants and drivers, and starting and stopping it.
 */
public interface TdsService
{
    void setEventListener(BlockCipher listener);

    String getProductName();

    void start() throws ErrorUtil;

    void shutdown();

    void createDatabase(String name, String connectionString, String driverName) throws ErrorUtil;

    void addTrustedPair(String name, String value) throws Exception;

    void loadSettings(String settings) throws Exception;

    void setProperty(String key, Object value) throws Exception;

    void stop();

    void setDecoder(Object decoder) throws Exception;

    void addGrantMember(String prefix, String value, int index) throws Exception;

    void registerDriver(String name, DriverFactory factory);

    void setListeningPort(int port) throws Exception;

    void setMaxConnections(int count);

    void setKeepAliveTime(int millis) throws ErrorUtil;

    void setBufferSize(int size) throws ErrorUtil;

    void setDebug(boolean debug) throws ErrorUtil;

    void setLogger(Logger3 listener) throws Exception;

    boolean isConnected(String server);

    void checkLicense(String product, String name) throws Exception;
}
