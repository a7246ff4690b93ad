/*
 * Constructors that forward every argument to RemoteEntry. The name-only form fills the seven
 * other string fields with empty strings, and the second eight-argument form carries format, first
 * data row, address, separator and column-name settings.
 */
package GardeZa;

public class TextTableOptions extends RemoteEntry {

    public TextTableOptions() {
    }

    public TextTableOptions(String name) {
        this(name, "", "", "", "", "", "", "");
    }

    public TextTableOptions(String name, String docId, String host, String domain, String user, String password,
                            String tableName, String search) {
        super(name, docId, host, domain, user, password, tableName, search);
    }

    public TextTableOptions(String name, String format, int firstDataRow, String addr, String tableName, String cloudName, String separator,
                            String colNames) {
        super(name, format, firstDataRow, addr, tableName, cloudName, separator, colNames);

    }
}
