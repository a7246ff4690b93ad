/*
 * Oracle SQL builder: it pairs OracleSyntax with a copy of the default connection options, and
 * clone returns a freshly built instance.
 */
package LanneTro;

class OracleDialect extends SqlBuilder {
    /**
     * Konstruktor.
     */
    public OracleDialect() {
        super(new OracleSyntax());

        options.addAll(DbConnection.defaultOptions.clone());
    }

    /**
     * Liefert den Namen des Datenbanktyps.
     *
     * @return Datenbanktyp
     */
    @Override
    public String getName() {
        return ("Oracle");
    }

    @Override
    public SqlBuilder clone() {
        return (new OracleDialect());
    }
}
