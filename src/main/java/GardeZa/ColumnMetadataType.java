/*
 * Maps a Column to and from a fixed list of 23 stored fields. Each field is a ColumnDescriptor2
 * with a name and a position index from 0 to 22. getOptions hands the ordered descriptor list to
 * the ConfigParser base. toNodes flattens a Column into a Vector in that index order, and parse
 * reads each field back by its index, with a default when the field is absent, and rebuilds the
 * Column. All three must agree on order, so adding or moving a field means changing the
 * descriptor, ALL_COLUMNS, toNodes and parse together.
 */
package GardeZa;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ColumnMetadataType class describes the format for column descriptor meta data.
 */
class ColumnMetadataType extends ConfigParser {
    /**
     * The second constructor argument is the field's position. parse looks values up by it, and
     * toNodes must add values in the same ascending order so each value lands at its descriptor's
     * index.
     */
    public static ColumnDescriptor2 ORDINAL = new ColumnDescriptor2("Ordinal", 0);

    public static ColumnDescriptor2 ID = new ColumnDescriptor2("Id", 1);

    public static ColumnDescriptor2 CATALOG_NAME = new ColumnDescriptor2("CatalogName", 2);

    public static ColumnDescriptor2 SCHEMA_NAME = new ColumnDescriptor2("SchemaName", 3);

    public static ColumnDescriptor2 TABLE_NAME = new ColumnDescriptor2("TableName", 4);

    public static ColumnDescriptor2 TABLE_ALIAS = new ColumnDescriptor2("TableAlias", 5);

    public static ColumnDescriptor2 COLUMN_NAME = new ColumnDescriptor2("ColumnName", 6);

    public static ColumnDescriptor2 COLUMN_ALIAS = new ColumnDescriptor2("ColumnAlias", 7);

    public static ColumnDescriptor2 DATA_TYPE = new ColumnDescriptor2("DataType", 8);

    public static ColumnDescriptor2 COLUMN_SIZE = new ColumnDescriptor2("ColumnSize", 9);

    public static ColumnDescriptor2 PRECISION = new ColumnDescriptor2("Precision", 10);

    public static ColumnDescriptor2 SCALE = new ColumnDescriptor2("Scale", 11);

    public static ColumnDescriptor2 DATA_TYPE_NAME = new ColumnDescriptor2("DataTypeName", 12);

    public static ColumnDescriptor2 IS_DB_GENERATED = new ColumnDescriptor2("IsDbGenerated", 13);

    public static ColumnDescriptor2 IS_OWNED_BY_DB = new ColumnDescriptor2("IsOwnedByDB", 14);

    public static ColumnDescriptor2 IS_HIDDEN = new ColumnDescriptor2("IsHidden", 15);

    public static ColumnDescriptor2 IS_NULLABLE = new ColumnDescriptor2("IsNullable", 16);

    public static ColumnDescriptor2 IS_READONLY = new ColumnDescriptor2("IsReadonly", 17);

    public static ColumnDescriptor2 IS_KEY = new ColumnDescriptor2("IsKey", 18);

    public static ColumnDescriptor2 IS_AUTO_INCREMENT = new ColumnDescriptor2("IsAutoIncrement", 19);

    public static ColumnDescriptor2 DESCRIPTION = new ColumnDescriptor2("Description", 20);

    public static ColumnDescriptor2 REFERENCE = new ColumnDescriptor2("Reference", 21);

    /**
     * This is the only descriptor built with two more arguments, a type name and a number. Its
     * value is the XML text that toNodes produces with toXml and that parse turns back into a
     * table with loadInfo.
     */
    public static ColumnDescriptor2 EXTRA_INFO = new ColumnDescriptor2("ExtraInfo", 22, "string", 65535);

    /**
     * The array order matches the indices 0 to 22 exactly. getOptions returns this array itself
     * rather than a copy.
     */
    public static ColumnDescriptor2[] ALL_COLUMNS = { ORDINAL, ID, CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_ALIAS,
            COLUMN_NAME, COLUMN_ALIAS, DATA_TYPE, COLUMN_SIZE, PRECISION, SCALE, DATA_TYPE_NAME, IS_DB_GENERATED,
            IS_OWNED_BY_DB, IS_HIDDEN, IS_NULLABLE, IS_READONLY, IS_KEY, IS_AUTO_INCREMENT, DESCRIPTION, REFERENCE,
            EXTRA_INFO };

    /**
     * The method returns the column format used when describing the structure of a table.
     * 
     * @return The list of column options used to define a column meta data entry.
     */
    @Override
    public ColumnDescriptor2[] getOptions() {
        return ALL_COLUMNS;
    }

    /**
     * This method converts a column object to a Vector of its values.
     * 
     * @param obj
     *            The column object to convert to a vector representation.
     * @return A vector containing the objects state.
     */
    @Override
    public Vector toNodes(Object obj) {
        // The cast throws ClassCastException if obj is not a Column.
        Column c = (Column) obj;
        Vector v = new Vector();
        // Primitive ints and booleans are boxed because a Vector holds objects. The 23 adds follow
        // descriptor index order, so element n is the value for the descriptor with index n.
        v.add(Integer.valueOf(c.getOrdinal()));
        v.add(c.getId());
        v.add(c.getCatalogName());
        v.add(c.getSchemaName());
        v.add(c.getTableName());
        v.add(c.getTableAlias());
        v.add(c.getColumnName());
        v.add(c.getColumnAlias());
        v.add(Integer.valueOf(c.getDataType()));
        v.add(Integer.valueOf(c.getColumnSize()));
        v.add(Integer.valueOf(c.getPrecision()));
        v.add(Integer.valueOf(c.getScale()));
        v.add(c.getDataTypeName());
        v.add(Boolean.valueOf(c.isDbGenerated()));
        v.add(Boolean.valueOf(c.isOwnedByDb()));
        v.add(Boolean.valueOf(c.isHidden()));
        v.add(Boolean.valueOf(c.isNullable()));
        v.add(Boolean.valueOf(c.isReadonly()));
        v.add(Boolean.valueOf(c.isKey()));
        v.add(Boolean.valueOf(c.isAutoIncrement()));
        v.add(c.getDescription());
        v.add(c.getReference());
        // The extra-info table is stored as XML text, which parse later reads back through
        // loadInfo.
        v.add(toXml(c.getExtraInfo()));
        return v;
    }

    /**
     * This method converts the stored data representation into a column object.
     * 
     * @param parentSetting
     *            The DbSession that contains the object data.
     * @return The column object.
     */
    @Override
    public Object parse(DbSession parentSetting) throws Exception {
        // A missing field falls back to the third argument: ordinal 0, strings null, data type
        // Types.VARCHAR, size and precision 255, scale 0, and flags false. For example, a stored
        // entry holding only ColumnName parses to a nullable VARCHAR column of size 255 and
        // precision 255 whose other names are null.
        int ordinal = getIntValue(parentSetting, ORDINAL.index, 0);
        String id = getStringValue(parentSetting, ID.index, null);
        String catalogName = getStringValue(parentSetting, CATALOG_NAME.index, null);
        String schema = getStringValue(parentSetting, SCHEMA_NAME.index, null);
        String tableName = getStringValue(parentSetting, TABLE_NAME.index, null);
        String tableAlias = getStringValue(parentSetting, TABLE_ALIAS.index, null);
        String columnName = getStringValue(parentSetting, COLUMN_NAME.index, null);
        String columnAlias = getStringValue(parentSetting, COLUMN_ALIAS.index, null);
        int datatype = getIntValue(parentSetting, DATA_TYPE.index, Types.VARCHAR);
        int columnSize = getIntValue(parentSetting, COLUMN_SIZE.index, 255);
        int precision = getIntValue(parentSetting, PRECISION.index, 255);
        int scale = getIntValue(parentSetting, SCALE.index, 0);
        String datatypeName = getStringValue(parentSetting, DATA_TYPE_NAME.index, null);
        boolean isDBGenerated = getBooleanValue(parentSetting, IS_DB_GENERATED.index, false);
        boolean isOwnedBy = getBooleanValue(parentSetting, IS_OWNED_BY_DB.index, false);
        boolean isHidden = getBooleanValue(parentSetting, IS_HIDDEN.index, false);
        // IS_NULLABLE is the only flag that defaults to true, so a column is nullable unless the
        // stored data says otherwise.
        boolean isNullable = getBooleanValue(parentSetting, IS_NULLABLE.index, true);
        boolean isReadonly = getBooleanValue(parentSetting, IS_READONLY.index, false);
        boolean isKey = getBooleanValue(parentSetting, IS_KEY.index, false);
        boolean isAutoIncrement = getBooleanValue(parentSetting, IS_AUTO_INCREMENT.index, false);
        String description = getStringValue(parentSetting, DESCRIPTION.index, null);
        String reference = getStringValue(parentSetting, REFERENCE.index, null);
        String extraInfo = getStringValue(parentSetting, EXTRA_INFO.index, null);

        // The extra-info XML string is turned back into a Hashtable before the Column is built.
        Hashtable extraInfoTable = loadInfo(extraInfo);

        // The arguments follow the Column constructor's parameter order, which here matches
        // descriptor index order. A swap between two same-typed values, such as two Strings, would
        // compile but store them in the wrong fields.
        return new Column(ordinal, id, catalogName, schema, tableName, tableAlias, columnName, columnAlias, datatype,
                columnSize, precision, scale, datatypeName, isDBGenerated, isOwnedBy, isHidden, isNullable, isReadonly,
                isKey, isAutoIncrement, description, reference, extraInfoTable);
    }
}
