package GardeZa;

/**
 * The JDBC driver that opened a connection.
 */
public interface DataDriver {
}
