package LanneTro;

import java.sql.DatabaseMetaData;
import java.util.Hashtable;

/**
 * Description of one parameter or result column of a stored procedure, as the JDBC metadata
 * lists it.
 */
public class ProcedureParamInfo
{
    private int ordinal;
    private String id;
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

    private ProcedureParamInfo(int ordinal, String id, String catalog, String schema, String procedureName,
            String columnName, int columnType, int dataType, String typeName, int precision, int length,
            int scale, int radix, int nullable, String remarks, String defaultValue, Hashtable extraInfo)
    {
        this.ordinal = ordinal;
        this.id = id;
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
    public ProcedureParamInfo(int ordinal, String id, String catalog, String schema, String procedureName,
            String columnName, int columnType, int dataType, int length, int precision, int scale,
            boolean nullable, String typeName, String remarks, Hashtable extraInfo)
    {
        this(ordinal, id, catalog, schema, procedureName, columnName, columnType, dataType, typeName, precision,
                length, scale, 10, nullable ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls,
                remarks, null, extraInfo);
    }

    public ProcedureParamInfo(int ordinal, int dataType, String catalog, String schema, String procedureName,
            String columnName, int columnType, String typeName, int precision, int length, int scale, int radix,
            int nullable, String remarks, String defaultValue)
    {
        this(ordinal, null, catalog, schema, procedureName, columnName, columnType, dataType, typeName, precision,
                length, scale, radix, nullable, remarks, defaultValue, null);
    }

    public int getOrdinal() { return ordinal; }

    public int getIndex() { return getOrdinal(); }

    public String getId() { return id; }

    public String getCatalog() { return catalog; }

    public String getCatalogName() { return getCatalog(); }

    public String getSchema() { return schema; }

    public String getSchemaName() { return getSchema(); }

    public String getProcedureName() { return procedureName; }

    public String getProcedure() { return getProcedureName(); }

    public String getColumnName() { return columnName; }

    public String getName() { return getColumnName(); }

    public String getColumn() { return getColumnName(); }

    public String getParameterName() { return getColumnName(); }

    /**
     * The kind of column: DatabaseMetaData.procedureColumnIn, procedureColumnInOut and the like.
     */
    public int getColumnType() { return columnType; }

    public int getDirection() { return getColumnType(); }

    public int getParamType() { return getColumnType(); }

    public int getDataType() { return dataType; }

    public int getSqlType() { return getDataType(); }

    public int getTypeCode() { return getDataType(); }

    public String getTypeName() { return typeName; }

    public String getDataTypeName() { return getTypeName(); }

    public int getPrecision() { return precision; }

    public int getLength() { return length; }

    public int getColumnSize() { return getLength(); }

    public int getSize() { return getLength(); }

    public int getScale() { return scale; }

    public int getRadix() { return radix; }

    public int getNullable() { return nullable; }

    public boolean isNullable() { return nullable == DatabaseMetaData.procedureNullable; }

    public String getRemarks() { return remarks; }

    public String getDescription() { return getRemarks(); }

    public String getDefault() { return defaultValue; }

    public Hashtable getExtraInfo() { return extraInfo; }

    /**
     * A copy of the parameter; the extra information table is shared.
     */
    @Override
    public ProcedureParamInfo clone()
    {
        return new ProcedureParamInfo(ordinal, id, catalog, schema, procedureName, columnName, columnType, dataType,
                typeName, precision, length, scale, radix, nullable, remarks, defaultValue, extraInfo);
    }
}
