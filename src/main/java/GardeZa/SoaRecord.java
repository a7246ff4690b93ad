package GardeZa;

/**
 * The listener a connection registers with its native connection, made for the connection it
 * reports to.
 */
public class SoaRecord {

    /** the connection this listener belongs to */
    private final AbstractConnection connection;

    public SoaRecord(AbstractConnection connection) {
        this.connection = connection;
    }
}
