package GardeZa;

/**
 * Definition of one column in CREATE TABLE, ALTER TABLE and the schema statements: its name, type,
 * size and flags as the statement gives them.
 */
public class QueryNode
{
    public String name;
    public String type;
    public String dataType;
    public String typeName;
    public String size;
    public String length;
    public String scale;
    public boolean nullable = true;
    public boolean primaryKey;
    public boolean unique;
    public boolean autoIncrement;
    public String extra;
    public String defaultValue;
    // The identity clause of a generated key column, such as PRIMARY KEY AUTOINCREMENT.
    public String identity;

    // Where the value of the column is found in the source, and under which alias.
    public String path;
    public String position;
    public String aliasName;
    public boolean includeAll;

    /**
     * The system type name ("string", "int", "datetime", ...) of the column's data type.
     */
    public String getSystemType() throws Exception
    {
        return NameNormalizer.javaTypeNameFor(NameNormalizer.toSqlType(dataType));
    }
}
