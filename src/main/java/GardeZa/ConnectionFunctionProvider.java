package GardeZa;

import java.util.List;

/**
 * Exposes the properties of a connection to scripts as the item "_connection": reads and writes
 * go to the connection's own property table.
 */
class ConnectionFunctionProvider implements FunctionProvider {

    private AbstractCsvConnection connection;

    public ConnectionFunctionProvider(AbstractCsvConnection connection) {
        this.connection = connection;
    }

    @Override
    public String getName() {
        return "_connection";
    }

    @Override
    public String get(String name) throws ApiException2 {
        return connection.getProperty(name);
    }

    @Override
    public void put(String name, String value) throws ApiException2 {
        connection.setProperty(name, value);
    }

    @Override
    public String[] keys() {
        List<String> names = connection.listNames();
        return names.toArray(new String[0]);
    }
}
