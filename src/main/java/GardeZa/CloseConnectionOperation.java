package GardeZa;

/**
 * The close connection operation of the operation table: ConnectionCloser under the name the
 * table registers.
 */
public class CloseConnectionOperation extends ConnectionCloser {
}
