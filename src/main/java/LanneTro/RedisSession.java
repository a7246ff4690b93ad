/*
 * Session contract covering catalog and schema names, table renaming, pattern-based fetches of
 * table, view, column, index and key metadata, dialect and type-registry access, property lookup
 * and logging. Its default methods are thin aliases that forward to getProperty, setDatabase or
 * getLogSession.
 */
package LanneTro;

import java.util.List;

public interface RedisSession extends Connection6
{


    String getCatalogName();
    String getSchemaName();
    List<String> listTableNames();
    /**
     * The value of a connection property, under the name the settings views give it.
     */
    default String quoteIdentifier(String id) { return getProperty(id); }
    void renameTable(String oldName,String newName) throws Exception;


    TableInfo3[] fetchTables(String catalog,String schema,String tablePatterns) throws Exception;
    TableInfo3[] fetchViews(String catalog,String schema,String viewPatterns) throws Exception;
    ColumnInfo2[] fetchColumns(String catalog,String schema,String tablePattern) throws Exception;
    ProcedureInfo[] fetchIndexes(String catalog,String schema, String tablePattern) throws Exception;
    ProcedureParamInfo[] fetchKeys(String catalog,String schema,String tablePattern) throws Exception;


    void setDatabase(Database db);
    Database getSequence(String sequenceName) throws Exception;
    Dialect getDialect();


    ResultHandler getTypeRegistry();


    String getProperty(String key);
    void writeLog(String msg, int level);
    Session getLogSession();

    /**
     * getSetting and getOption, like quoteIdentifier, return getProperty's result unchanged, so
     * changing getProperty changes all three.
     */
    default String getSetting(String key) { return getProperty(key); }
    default String getOption(String key) { return getProperty(key); }
    /**
     * Registers a function of the session, as setDatabase does.
     */
    default void register(Database function) { setDatabase(function); }
    /**
     * Returns whatever getLogSession returns.
     */
    default Session getLogger() { return getLogSession(); }

}
