package GardeZa;

/**
 * Reads the name and value pairs of a connection string: ScriptParser under the name the export
 * query uses.
 */
public class ConnectionStringReader extends ScriptParser {

    public ConnectionStringReader(String text) throws ApiException2 {
        super(text);
    }
}
