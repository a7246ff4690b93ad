package GardeZa;

import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Description of one parameter or result column of a stored procedure, as the JDBC metadata
 * lists it.
 */
public class ProcedureColumnInfo
{
    private int ordinal;
    private String catalog;
    private String schema;
    private String procedureName;
    private String columnName;
    private int columnType;
    private int dataType;
    private String typeName;
    private int precision;
    private int length;
    private int scale;
    private int radix;
    private int nullable;
    private String remarks;
    private String defaultValue;
    private Hashtable extraInfo;
    /** The parameter's id in the metadata cache, when it was read from there. */
    private String id;

    private ProcedureColumnInfo(int ordinal, String catalog, String schema, String procedureName,
            String columnName, int columnType, int dataType, String typeName, int precision, int length,
            int scale, int radix, int nullable, String remarks, String defaultValue, Hashtable extraInfo)
    {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.procedureName = procedureName;
        this.columnName = columnName;
        this.columnType = columnType;
        this.dataType = dataType;
        this.typeName = typeName;
        this.precision = precision;
        this.length = length;
        this.scale = scale;
        this.radix = radix;
        this.nullable = nullable;
        this.remarks = remarks;
        this.defaultValue = defaultValue;
        this.extraInfo = extraInfo;
    }

    /**
     * A parameter read from the source's metadata; the radix is 10.
     */
    public ProcedureColumnInfo(int ordinal, String id, String catalog, String schema, String procedureName,
            String columnName, int columnType, int dataType, int length, int precision, int scale,
            boolean nullable, String typeName, String remarks, Hashtable extraInfo)
    {
        this(ordinal, catalog, schema, procedureName, columnName, columnType, dataType, typeName, precision,
                length, scale, 10, nullable ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls,
                remarks, null, extraInfo);
        this.id = id;
    }

    public ProcedureColumnInfo(int ordinal, int dataType, String catalog, String schema, String procedureName,
            String columnName, int columnType, String typeName, int precision, int length, int scale, int radix,
            int nullable, String remarks, String defaultValue)
    {
        this(ordinal, catalog, schema, procedureName, columnName, columnType, dataType, typeName, precision,
                length, scale, radix, nullable, remarks, defaultValue, null);
    }

    public ProcedureColumnInfo(String procedureName, String columnName, String catalog, String schema,
            int columnType, int dataType, String typeName, int precision, int length, int scale, int radix,
            int nullable, String remarks, String defaultValue, int ordinal)
    {
        this(ordinal, dataType, catalog, schema, procedureName, columnName, columnType, typeName, precision,
                length, scale, radix, nullable, remarks, defaultValue);
    }

    /**
     * A copy with its own table of extra information.
     */
    @Override
    public ProcedureColumnInfo clone()
    {
        return new ProcedureColumnInfo(ordinal, catalog, schema, procedureName, columnName, columnType, dataType,
                typeName, precision, length, scale, radix, nullable, remarks, defaultValue,
                extraInfo == null ? null : (Hashtable) extraInfo.clone());
    }

    public int getOrdinal() { return ordinal; }

    public int getOrdinalPosition() { return getOrdinal(); }

    public int getIndex() { return getOrdinal(); }

    public String getCatalog() { return catalog; }

    public String getCatalogName() { return getCatalog(); }

    public String getSchema() { return schema; }

    public String getSchemaName() { return getSchema(); }

    public String getProcedureName() { return procedureName; }

    public String getColumnName() { return columnName; }

    public String getName() { return getColumnName(); }

    /**
     * The kind of column: DatabaseMetaData.procedureColumnIn, procedureColumnInOut and the like.
     */
    public int getColumnType() { return columnType; }

    public int getParameterType() { return getColumnType(); }

    public int getDirection() { return getColumnType(); }

    public int getDataType() { return dataType; }

    public int getSqlType() { return getDataType(); }

    public String getTypeName() { return typeName; }

    public String getDataTypeName() { return getTypeName(); }

    public int getPrecision() { return precision; }

    public int getLength() { return length; }

    public int getScale() { return scale; }

    public int getRadix() { return radix; }

    public int getNullable() { return nullable; }

    public boolean isNullable() { return nullable == DatabaseMetaData.procedureNullable; }

    public String getRemarks() { return remarks; }

    public String getDescription() { return getRemarks(); }

    public String getDefaultValue() { return defaultValue; }

    public String getColumnDefault() { return getDefaultValue(); }

    public String getId() { return id; }

    public Hashtable getExtraInfo() { return extraInfo; }

    public String getExtraInfo(String key)
    {
        if (extraInfo == null || key == null)
            return null;
        Object value = extraInfo.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The names of the extra information.
     */
    public String[] getExtraInfoArray()
    {
        if (extraInfo == null)
            return new String[0];
        String[] names = new String[extraInfo.size()];
        int i = 0;
        for (Enumeration e = extraInfo.keys(); e.hasMoreElements() && i < names.length;)
            names[i++] = e.nextElement().toString();
        return names;
    }
}
