package GardeZa;

/**
 * The connection property names of ConnectionPropertyNames, under the names the connection
 * classes use.
 */
public class ConnectionKeys {
    public static final String queryPassthrough = ConnectionPropertyNames.QUERY_PASSTHROUGH;

    public static final String QueryPassthrough = ConnectionPropertyNames.QUERY_PASSTHROUGH;
}
