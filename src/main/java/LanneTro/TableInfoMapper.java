package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps TableInfo3 to and from rows of the table cache; each AttributeSpec index is its position in
 * the row.
 */
class TableInfoMapper extends RootInfoCodec
{
      public static AttributeSpec CATALOG_NAME = new AttributeSpec("CatalogName", 0);
      public static AttributeSpec SCHEMA_NAME = new AttributeSpec("SchemaName", 1);
      public static AttributeSpec TABLE_NAME = new AttributeSpec("TableName", 2);
      public static AttributeSpec TABLE_TYPE = new AttributeSpec("TableType", 3);
      public static AttributeSpec PROPERTIES = new AttributeSpec("Properties", 4);
      public static AttributeSpec DESCRIPTION = new AttributeSpec("Description", 5);
      public static AttributeSpec IS_HIDDEN = new AttributeSpec("IsHidden", 6);
      /**
       * Extra info is a string column sized 65535.
       */
      public static AttributeSpec EXTRA_INFO = new AttributeSpec("ExtraInfo", 7, "string", 65535);
      /**
       * The order must match toList and the index in each spec.
       */
      public static AttributeSpec[] COLUMNS = new AttributeSpec[]{
            CATALOG_NAME,
            SCHEMA_NAME,
            TABLE_NAME,
            TABLE_TYPE,
            PROPERTIES,
            DESCRIPTION,
            IS_HIDDEN,
            EXTRA_INFO
      };

      @Override
      public AttributeSpec[] getSpecs() {
            return COLUMNS;
      }

      @Override
      public Vector toList(Object value) {
            TableInfo3 info = (TableInfo3) value;
            Vector arr = new Vector();
            arr.add(info.getCatalogName());
            arr.add(info.getSchemaName());
            arr.add(info.getTableName());
            arr.add(info.getTableType());
            arr.add(info.getSourceText());
            arr.add(info.getDescription());
            arr.add(Boolean.valueOf(info.isHidden()));
            arr.add(toXml(info.getDefinition()));
            return arr;
      }

      @Override
      public Object readValue(JdbcCommand dr) throws Exception {
            // A missing IsHidden value gives false; other columns give null.
            String catalog = readString(dr, CATALOG_NAME.index, null);
            String schema = readString(dr, SCHEMA_NAME.index, null);
            String name = readString(dr, TABLE_NAME.index, null);
            String type = readString(dr, TABLE_TYPE.index, null);
            String properties = readString(dr, PROPERTIES.index, null);
            String desc = readString(dr, DESCRIPTION.index, null);
            boolean hidden = readBoolean(dr, IS_HIDDEN.index, false);
            Hashtable extra = loadInfoTable(readString(dr, EXTRA_INFO.index, null));
            return new TableInfo3(catalog, schema, name, type, properties, desc, hidden, extra);
      }

}
