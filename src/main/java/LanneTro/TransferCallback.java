/*
 * Maps procedure metadata between ProcedureInfo objects and six-column rows. COLUMNS fixes the
 * column order, and each spec carries its own index. toList writes the values in that same order
 * and converts the extra-info table through toXml. readValue reads each column by its spec's index
 * and rebuilds the table with loadInfoTable.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

class TransferCallback extends RootInfoCodec
{

      public static AttributeSpec CATALOG_NAME = new AttributeSpec("CatalogName", 0);
      public static AttributeSpec SCHEMA_NAME = new AttributeSpec("SchemaName", 1);
      public static AttributeSpec PROCEDURE_NAME = new AttributeSpec("ProcedureName", 2);
      public static AttributeSpec PROCEDURE_TYPE = new AttributeSpec("ProcedureType", 3);
      public static AttributeSpec DESCRIPTION = new AttributeSpec("Description", 4);
      /**
       * The only spec here that is given a type string and a size.
       */
      public static AttributeSpec EXTRA_INFO = new AttributeSpec("ExtraInfo", 5, "string", 65535);
      public static AttributeSpec[] COLUMNS = new AttributeSpec[]{
            CATALOG_NAME,
            SCHEMA_NAME,
            PROCEDURE_NAME,
            PROCEDURE_TYPE,
            DESCRIPTION,
            EXTRA_INFO
      };

      @Override
      public AttributeSpec[] getSpecs() {
            return COLUMNS;
      }

      @Override
      public Vector toList(Object value) {
            // value must be a ProcedureInfo; any other type fails the cast with a
            // ClassCastException.
            ProcedureInfo info = (ProcedureInfo) value;
            Vector arr = new Vector();
            arr.add(info.getCatalog());
            arr.add(info.getSchema());
            arr.add(info.getName());
            arr.add(info.getType());
            arr.add(info.getDescription());
            arr.add(toXml(info.getExtraInfo()));
            return arr;
      }

      @Override
      public Object readValue(JdbcCommand dr) throws Exception {
            // Each read passes null as its third argument.
            String catalog = readString(dr, CATALOG_NAME.index, null);
            String schema = readString(dr, SCHEMA_NAME.index, null);
            String name = readString(dr, PROCEDURE_NAME.index, null);
            String type = readString(dr, PROCEDURE_TYPE.index, null);
            String desc = readString(dr, DESCRIPTION.index, null);
            Hashtable extra = loadInfoTable(readString(dr, EXTRA_INFO.index, null));
            return new ProcedureInfo(catalog, schema, name, type, desc, extra);
      }

}
