package LanneTro;

/**
 * Names one schema of a data source; a registered copy is taken with clone.
 */
public class DataSource implements Cloneable {
    public String name;
    public String schema;

    @Override
    public DataSource clone() {
        try {
            return (DataSource) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // Cloneable is implemented, so this cannot happen.
            throw new InternalError(ex.toString());
        }
    }
}
