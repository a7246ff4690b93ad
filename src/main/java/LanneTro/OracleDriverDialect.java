package LanneTro;

/**
 * The Oracle dialect under the name of the older Oracle JDBC driver class.
 */
class OracleDriverDialect extends DelimitedDialect {
    public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

    public OracleDriverDialect() {
        super(DRIVER_CLASS_NAME);
    }

    @Override
    protected Dialect2 createDialect() {
        return new OracleDriverDialect();
    }
}
