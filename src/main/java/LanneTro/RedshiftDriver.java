package LanneTro;

/**
 * The PostgreSQL dialect under the name of the Amazon Redshift JDBC driver.
 */
class RedshiftDriver extends PostgresqlDialect {
    public static final String DRIVER_CLASS_NAME = "com.amazon.redshift.jdbc.Driver";

    @Override
    public String defaultDriverName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    protected Dialect2 createDialect() {
        return new RedshiftDriver();
    }
}
