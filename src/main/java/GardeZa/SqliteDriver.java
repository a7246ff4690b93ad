/*
 * Dialect variant that reports the SQLite JDBC driver class name as its product name and creates
 * fresh copies of itself.
 */
package GardeZa;

class SqliteDriver extends SqliteDialect {
    public static final String driverClassName2 = "org.sqlite.JDBC";

    public SqliteDriver() {

    }

    @Override
    public String getProductName() {
        return driverClassName2;
    }

    @Override
    protected DatabaseDialect createInstance() {
        return new SqliteDriver();
    }
}
