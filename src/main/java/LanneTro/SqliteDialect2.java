/*
 * The SQLite dialect; its type registry starts from a clone of the default types, and clone
 * returns a new instance.
 */
package LanneTro;

class SqliteDialect2 extends SqlBuilder {

    public SqliteDialect2() {
        super(null);
        typeRegistry.addAll(DbConnection.defaultTypes.clone());
    }

    @Override
    public String getName() {
        return "Sqlite";
    }

    @Override
    public SqlBuilder clone() {
        return new SqliteDialect2();
    }
}
