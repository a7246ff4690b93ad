package GardeZa;

/**
 * Names of connection properties that the engine reads by name.
 */
public class ConnectionPropertyNames {
    public static final String QUERY_PASSTHROUGH = "QueryPassthrough";
}
