/*
 * Maps a procedure parameter descriptor (ProcedureParamInfo) to a row of fifteen values and back.
 * Each AttributeSpec pairs a column name with an index from 0 to 14. COLUMNS lists the specs in
 * index order, which is also the order in which toList appends values. readValue goes the other
 * way: it pulls each field from a JdbcCommand by that same index, with a fallback for each field,
 * and rebuilds the descriptor. The extra-info table is the only field that is transformed, written
 * as text by toXml and parsed back by loadInfoTable, both inherited from RootInfoCodec.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps procedure parameter descriptors to and from a columnar form.
 */
class ColumnDescriptorMapper extends RootInfoCodec
{
    /**
     * The second argument is the column position; it must equal this spec's place in COLUMNS and
     * in the toList output, since readValue reads by this index.
     */
    public static AttributeSpec ORDINAL = new AttributeSpec (
        "Ordinal", 0);

    public static AttributeSpec ID = new AttributeSpec(
        "Id", 1);

    public static AttributeSpec CATALOG_NAME = new AttributeSpec(
        "CatalogName", 2);

    public static AttributeSpec SCHEMA_NAME = new AttributeSpec(
        "SchemaName", 3);

    public static AttributeSpec PROCEDURE_NAME = new AttributeSpec(
        "ProcedureName", 4);

    public static AttributeSpec PARAMETER_NAME = new AttributeSpec(
        "ParameterName", 5);

    public static AttributeSpec PARAM_TYPE = new AttributeSpec(
        "ParamType", 6);

    public static AttributeSpec DATA_TYPE = new AttributeSpec(
        "DataType", 7);

    public static AttributeSpec COLUMN_SIZE = new AttributeSpec(
        "ColumnSize", 8);

    public static AttributeSpec PRECISION = new AttributeSpec(
        "Precision", 9);

    public static AttributeSpec SCALE = new AttributeSpec(
        "Scale", 10);

    public static AttributeSpec IS_NULLABLE = new AttributeSpec(
        "IsNullable", 11);

    public static AttributeSpec DATA_TYPE_NAME = new AttributeSpec(
        "DataTypeName", 12);

    public static AttributeSpec DESCRIPTION = new AttributeSpec(
        "Description", 13);

    /**
     * Only this spec uses the four-argument constructor, which also takes a type name and a size.
     */
    public static AttributeSpec EXTRA_INFO = new AttributeSpec(
        "ExtraInfo", 14, "string", 65535);

    // The columns implemented by this codec.
    public static AttributeSpec COLUMNS[] = {
        ColumnDescriptorMapper.ORDINAL, ColumnDescriptorMapper.ID,
        ColumnDescriptorMapper.CATALOG_NAME, ColumnDescriptorMapper.SCHEMA_NAME,
        ColumnDescriptorMapper.PROCEDURE_NAME, ColumnDescriptorMapper.PARAMETER_NAME,
        ColumnDescriptorMapper.PARAM_TYPE, ColumnDescriptorMapper.DATA_TYPE,
        ColumnDescriptorMapper.COLUMN_SIZE, ColumnDescriptorMapper.PRECISION,
        ColumnDescriptorMapper.SCALE, ColumnDescriptorMapper.IS_NULLABLE,
        ColumnDescriptorMapper.DATA_TYPE_NAME, ColumnDescriptorMapper.DESCRIPTION,
        ColumnDescriptorMapper.EXTRA_INFO};

    /**
     * Get the columns for this codec.
     *
     * @return the columns for this codec.
     */
    @Override
    public AttributeSpec[] getSpecs()
    {
        // The static array itself is returned, not a copy, so writing into the result changes
        // COLUMNS for every caller.
        return COLUMNS;
    }

    /**
     * Convert an object to a list.
     *
     * @param item the object to convert to a list.
     *
     * @return a list representing the object.
     */
    @Override
    public Vector toList(Object item)
    {
        // A null item fails at the first getter call, and any other type fails this cast with
        // ClassCastException.
        ProcedureParamInfo descriptor = (ProcedureParamInfo)item;
        Vector vector = new Vector();

        // Primitive fields are boxed because a Vector holds only objects; entries are appended in
        // index order 0 to 14.
        vector.add(Integer.valueOf(descriptor.getOrdinal()));
        vector.add(descriptor.getId());
        vector.add(descriptor.getCatalogName());
        vector.add(descriptor.getSchemaName());
        vector.add(descriptor.getProcedureName());
        vector.add(descriptor.getParameterName());
        vector.add(Integer.valueOf(descriptor.getParamType()));
        vector.add(Integer.valueOf(descriptor.getDataType()));
        vector.add(Integer.valueOf(descriptor.getColumnSize()));
        vector.add(Integer.valueOf(descriptor.getPrecision()));
        vector.add(Integer.valueOf(descriptor.getScale()));
        vector.add(Boolean.valueOf(descriptor.isNullable()));
        vector.add(descriptor.getDataTypeName());
        vector.add(descriptor.getDescription());
        // The extra-info table is stored as text; readValue turns it back into a Hashtable with
        // loadInfoTable.
        vector.add(toXml(descriptor.getExtraInfo()));

        return vector;
    }

    /**
     * Read a value from a command.
     *
     * @param xmlCommand the command.
     *
     * @return the value read from the command.
     *
     * @exception Exception if there is an error reading the value.
     */
    @Override
    public Object readValue(JdbcCommand xmlCommand)
        throws Exception
    {
        // Each read names its column by index and gives a fallback: ordinal, paramType and scale
        // fall back to 0, dataType to 12, columnSize and precision to 255, isNullable to true, and
        // every string field to null.
        int ordinal = readInt(xmlCommand, ORDINAL.index, 0);
        String id = readString(xmlCommand, ID.index, null);
        String catalogName = readString(xmlCommand,
            CATALOG_NAME.index, null);
        String schemaName = readString(xmlCommand,
            SCHEMA_NAME.index, null);
        String procedureName = readString(xmlCommand,
            PROCEDURE_NAME.index, null);
        String parameterName = readString(xmlCommand,
            PARAMETER_NAME.index, null);
        int paramType = readInt (xmlCommand,
            PARAM_TYPE.index, 0);
        int dataType = readInt(xmlCommand,
            DATA_TYPE.index, 12);
        int columnSize = readInt(xmlCommand,
            COLUMN_SIZE.index, 255);
        int precision = readInt(xmlCommand, PRECISION.index,
            255);
        int scale = readInt(xmlCommand, SCALE.index, 0);
        boolean isNullable = readBoolean(xmlCommand,
            IS_NULLABLE.index, true);
        String dataTypeName = readString(xmlCommand, DATA_TYPE_NAME.index, null);
        String description = readString(xmlCommand,
            DESCRIPTION.index, null);
        // The extra info string is parsed back into a table, the reverse of toXml.
        Hashtable extraInfo = loadInfoTable(readString(
            xmlCommand, EXTRA_INFO.index, null));

        // Arguments follow the constructor's order, which matches COLUMNS; swapping two fields of
        // the same type would still compile but would mix up the values.
        return new ProcedureParamInfo(
            ordinal, id, catalogName, schemaName, procedureName, parameterName,
            paramType, dataType, columnSize, precision, scale, isNullable,
            dataTypeName, description, extraInfo);
    }
}
