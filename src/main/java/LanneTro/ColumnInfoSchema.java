/*
 * Maps ColumnInfo2 metadata records to and from a 23-field row layout described by AttributeSpec
 * entries. Each spec carries a name and an index from 0 to 22, and ALL_COLUMNS lists them in index
 * order. toList emits values in that same order and readValue reads each field by its spec's
 * index, so the specs, the array and both methods must stay aligned. The ExtraInfo hashtable
 * travels as a single string, written through toXml and read back through loadInfoTable.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

class ColumnInfoSchema extends RootInfoCodec {
	/**
	 * Each index doubles as the position in ALL_COLUMNS and in the toList output, so a new field
	 * has to be added here, in ALL_COLUMNS, in toList and in readValue together.
	 */
	public static AttributeSpec ordinalColumn = 
		new AttributeSpec("Ordinal", 0);
	public static AttributeSpec idColumn = 
		new AttributeSpec("Id", 1);
	public static AttributeSpec catalogNameColumn = 
		new AttributeSpec("CatalogName", 2);
	public static AttributeSpec schemaNameColumn = 
		new AttributeSpec("SchemaName", 3);
	public static AttributeSpec tableNameColumn = 
		new AttributeSpec("TableName", 4);
	public static AttributeSpec tableAliasColumn = 
		new AttributeSpec("TableAlias", 5);
	public static AttributeSpec columnNameColumn = 
		new AttributeSpec("ColumnName", 6);
	public static AttributeSpec columnAliasColumn = 
		new AttributeSpec("ColumnAlias", 7);
	public static AttributeSpec dataTypeColumn = 
		new AttributeSpec("DataType", 8);	
	public static AttributeSpec columnSizeColumn = 
		new AttributeSpec("ColumnSize", 9);
	public static AttributeSpec precisionColumn = 
		new AttributeSpec("Precision", 10);
	public static AttributeSpec scaleColumn = 
		new AttributeSpec("Scale", 11);
	public static AttributeSpec dataTypeNameColumn = 
		new AttributeSpec("DataTypeName", 12);
	public static AttributeSpec isDbGeneratedColumn = 
		new AttributeSpec("IsDbGenerated", 13);
	public static AttributeSpec isOwnedByDbColumn = 
		new AttributeSpec("IsOwnedByDB", 14);
	public static AttributeSpec isHiddenColumn = 
		new AttributeSpec("IsHidden", 15);
	public static AttributeSpec isNullableColumn = 
		new AttributeSpec("IsNullable", 16);
	public static AttributeSpec isReadonlyColumn = 
		new AttributeSpec("IsReadonly", 17);
	public static AttributeSpec isKeyColumn = 
		new AttributeSpec("IsKey", 18);
	public static AttributeSpec isAutoIncrementColumn = 
		new AttributeSpec("IsAutoIncrement", 19);
	public static AttributeSpec descriptionColumn = 
		new AttributeSpec("Description", 20);
	public static AttributeSpec referenceColumn = 
		new AttributeSpec("Reference", 21);
	/**
	 * ExtraInfo is the only spec given an explicit type string and size 65535; all others use the
	 * two-argument form.
	 */
	public static AttributeSpec extraInfoColumn = 
		new AttributeSpec("ExtraInfo", 22, "string", 65535);
	
	/**
	 * getSpecs returns this same array instance rather than a copy, so its order is the order
	 * every caller sees.
	 */
	public static AttributeSpec[] ALL_COLUMNS = new AttributeSpec[]{ 
		ColumnInfoSchema.ordinalColumn,
		ColumnInfoSchema.idColumn,
		ColumnInfoSchema.catalogNameColumn,
		ColumnInfoSchema.schemaNameColumn,
		ColumnInfoSchema.tableNameColumn,
		ColumnInfoSchema.tableAliasColumn,
		ColumnInfoSchema.columnNameColumn,
		ColumnInfoSchema.columnAliasColumn,
		ColumnInfoSchema.dataTypeColumn,
		ColumnInfoSchema.columnSizeColumn,
		ColumnInfoSchema.precisionColumn,
		ColumnInfoSchema.scaleColumn,
		ColumnInfoSchema.dataTypeNameColumn,
		ColumnInfoSchema.isDbGeneratedColumn,
		ColumnInfoSchema.isOwnedByDbColumn,
		ColumnInfoSchema.isHiddenColumn,
		ColumnInfoSchema.isNullableColumn,
		ColumnInfoSchema.isReadonlyColumn,
		ColumnInfoSchema.isKeyColumn,
		ColumnInfoSchema.isAutoIncrementColumn,
		ColumnInfoSchema.descriptionColumn,
		ColumnInfoSchema.referenceColumn,
		ColumnInfoSchema.extraInfoColumn
	};

	@Override
	public AttributeSpec[] getSpecs() {
		return ColumnInfoSchema.ALL_COLUMNS;
	}
	
	/**
	 * Casts objValue to ColumnInfo2, so any other type throws ClassCastException; int and boolean
	 * fields are boxed before being added.
	 */
	@Override
	public Vector toList(Object objValue) {
		ColumnInfo2 columnInfo = (ColumnInfo2) objValue;
		Vector list = new Vector();
		list.add(Integer.valueOf(columnInfo.getOrdinal()));
		list.add(columnInfo.getId());
		list.add(columnInfo.getCatalogName());
		list.add(columnInfo.getSchemaName());
		list.add(columnInfo.getTableName());
		list.add(columnInfo.getTableAlias());
		list.add(columnInfo.getColumnName());
		list.add(columnInfo.getColumnAlias());
		list.add(Integer.valueOf(columnInfo.getDataType()));
		list.add(Integer.valueOf(columnInfo.getColumnSize()));
		list.add(Integer.valueOf(columnInfo.getPrecision()));
		list.add(Integer.valueOf(columnInfo.getScale()));
		list.add(columnInfo.getDataTypeName());
		list.add(Boolean.valueOf(columnInfo.isDbGenerated()));
		list.add(Boolean.valueOf(columnInfo.isOwnedByDb()));
		list.add(Boolean.valueOf(columnInfo.isHidden()));
		list.add(Boolean.valueOf(columnInfo.isNullable()));
		list.add(Boolean.valueOf(columnInfo.isReadonly()));
		list.add(Boolean.valueOf(columnInfo.isKey()));
		list.add(Boolean.valueOf(columnInfo.isAutoIncrement()));
		list.add(columnInfo.getDescription());
		list.add(columnInfo.getReference());
		// ExtraInfo is turned into a string with toXml so the hashtable fits the string column
		// that readValue reads back.
		list.add(toXml(columnInfo.getExtraInfo()));
		return list;
	}
	
	/**
	 * Reads each field by its spec index with a fallback value: ints fall back to 0 except
	 * dataType to 12 and columnSize and precision to 255, booleans to false except isNullable to
	 * true, and strings to null.
	 */
	@Override
	public Object readValue(JdbcCommand di) throws Exception {
		int ordinal = readInt(di, ColumnInfoSchema.ordinalColumn.index, 0);
		String id = readString(di, idColumn.index, null);
		String catalogName = readString(di, catalogNameColumn.index, null);
		String schemaName = readString(di, schemaNameColumn.index, null);
		String tableName = readString(di, tableNameColumn.index, null);
		String tableAlias = readString(di, tableAliasColumn.index, null);
		String columnName = readString(di, columnNameColumn.index, null);
		String columnAlias = readString(di, columnAliasColumn.index, null);
		int dataType = readInt(di, dataTypeColumn.index, 12);
		int columnSize = readInt(di, columnSizeColumn.index, 255);
		int precision = readInt(di, precisionColumn.index, 255);
		int scale = readInt(di, scaleColumn.index, 0);
		String dataTypeName = readString(di, dataTypeNameColumn.index, null);
		boolean isDbGenerated = readBoolean(di, isDbGeneratedColumn.index, false);
		boolean isOwnedByDb = readBoolean(di, isOwnedByDbColumn.index, false);
		boolean isHidden = readBoolean(di, isHiddenColumn.index, false);
		boolean isNullable = readBoolean(di, isNullableColumn.index, true);
		boolean isReadonly = readBoolean(di, isReadonlyColumn.index, false);
		boolean isKey = readBoolean(di, ColumnInfoSchema.isKeyColumn.index, false);
		boolean isAutoIncrement = readBoolean(di, isAutoIncrementColumn.index, false);
		String description = readString(di, descriptionColumn.index, null);
		String reference = readString(di, referenceColumn.index, null);
		// The ExtraInfo string is parsed back into a Hashtable by loadInfoTable.
		Hashtable extraInfo = loadInfoTable(readString(di, extraInfoColumn.index, null));
		// Constructor arguments follow the spec index order, ending with the parsed ExtraInfo
		// table.
		return new ColumnInfo2(ordinal, id, catalogName,
			schemaName, tableName, tableAlias, columnName, columnAlias,
			dataType, columnSize, precision, scale, dataTypeName, 
			isDbGenerated, isOwnedByDb, isHidden, 
			isNullable, isReadonly, isKey, 
			isAutoIncrement, description, reference, extraInfo);
	}
}
