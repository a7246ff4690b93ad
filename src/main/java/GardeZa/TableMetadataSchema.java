/*
 * Converts table metadata between RowSet objects and an eight-column row layout. toNodes flattens
 * a RowSet into values in column order, writing the extra-info table through toXml. parse reads
 * the same columns back from a DbSession by each descriptor's index and rebuilds extra info with
 * loadInfo. The indexes 0 to 7 tie both directions together, so a new column needs a descriptor,
 * an entry in columns and matching steps in both methods.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

class TableMetadataSchema
   extends ConfigParser
{
   public static ColumnDescriptor2 catalogNameColumn = new ColumnDescriptor2("CatalogName", 0);
   public static ColumnDescriptor2 schemaNameColumn = new ColumnDescriptor2("SchemaName", 1);
   public static ColumnDescriptor2 tableNameColumn = new ColumnDescriptor2("TableName", 2);
   public static ColumnDescriptor2 tableTypeColumn = new ColumnDescriptor2("TableType", 3);
   public static ColumnDescriptor2 propertiesColumn = new ColumnDescriptor2("Properties", 4);
   public static ColumnDescriptor2 remarkColumn = new ColumnDescriptor2("Remark", 5);
   public static ColumnDescriptor2 isHiddenColumn = new ColumnDescriptor2("IsHidden", 6);
   /**
    * Only ExtraInfo gets an explicit type and size, "string" of 65535, to hold the serialized
    * table.
    */
   public static ColumnDescriptor2 extraInfoColumn = new ColumnDescriptor2("ExtraInfo", 7, "string", 65535);

   public static ColumnDescriptor2[] columns = new ColumnDescriptor2[]{
      catalogNameColumn,
      schemaNameColumn,
      tableNameColumn,
      tableTypeColumn,
      propertiesColumn,
      remarkColumn,
      isHiddenColumn,
      extraInfoColumn
   };

   @Override
   public ColumnDescriptor2[] getOptions()
   {
      return columns;
   }

   @Override
   public Vector toNodes(Object value)
   {
      final RowSet ti = (RowSet) value;
      final Vector nodes = new Vector();
      nodes.add(ti.getCatalogName());
      nodes.add(ti.getSchemaName());
      nodes.add(ti.getTableName());
      nodes.add(ti.getTableType());
      nodes.add(ti.getProperties());
      nodes.add(ti.getRemark());
      // The flag is boxed with Boolean.valueOf so the Vector can hold it in the position of column
      // 6.
      nodes.add(Boolean.valueOf(ti.isHidden()));
      nodes.add(toXml(ti.getExtraInfo()));
      return nodes;
   }

   @Override
   public Object parse(DbSession session)
      throws Exception
   {
      final String catalogName = getStringValue(session, catalogNameColumn.index, null);
      final String schemaName = getStringValue(session, schemaNameColumn.index, null);
      final String tableName = getStringValue(session, tableNameColumn.index, null);
      final String tableType = getStringValue(session, tableTypeColumn.index, null);
      final String properties = getStringValue(session, propertiesColumn.index, null);
      final String remark = getStringValue(session, remarkColumn.index, null);
      // Absent values become null for the text columns and false for the hidden flag.
      final boolean isHidden = getBooleanValue(session, isHiddenColumn.index, false);
      final Hashtable extraInfo = loadInfo(getStringValue(session, extraInfoColumn.index, null));

      return new RowSet(catalogName, schemaName, tableName, tableType, properties, remark, isHidden, extraInfo);
   }

}
