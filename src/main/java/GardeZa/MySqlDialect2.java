/*
 * Builds a MySQL dialect on MySqlSyntax with MySQL identifier quoting; clone builds a fresh
 * instance instead of copying this one's state.
 */
package GardeZa;

/**
 * Dialect for MySQL.
 */
class MySqlDialect2 extends DialectFactory {
    public MySqlDialect2() {
        super(new MySqlSyntax());
        settings.apply(IdentifierQuoting.MYSQL
                .clone());
    }

    @Override
    public String getName() {
        return "MySQL";
    }

    @Override
    public DialectFactory clone() {
        return new MySqlDialect2();
    }
}
