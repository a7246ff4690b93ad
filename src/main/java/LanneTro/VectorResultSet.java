/*
 * Presents vectors as a ValueSource. rows holds one MetadataRow per column, and columnsMeta holds
 * one Vector of values per data row. hasMore must be called before getValue, because it moves
 * rowIndex onto the row that getValue reads. getAttributes turns the metadata into Column3 objects
 * once and then reuses them, and toMetadata builds a MetadataRow with the same keys from a
 * Column3.
 */
package LanneTro;

import java.util.Vector;

class VectorResultSet implements ValueSource {
   private Vector rows;
   private Vector columnsMeta;
   private int rowIndex;
   private Column3[] columnCache;

   public VectorResultSet(Vector aRows, Vector aColumns) throws ProtocolException {
      this.rows = aRows;
      this.columnsMeta = aColumns;
      // Starting at -1 makes the first hasMore call land on row 0.
      this.rowIndex = -1;
   }

   @Override
   public boolean hasMore() throws ProtocolException {
      // The index grows even when false is returned, so calls after the end keep moving past the
      // last row. A null data vector means no rows at all.
      ++this.rowIndex;
      return this.columnsMeta != null && this.rowIndex < this.columnsMeta.size();
   }

   @Override
   public Object getValue(int column) throws ProtocolException {
      try {
         return ((Vector)this.columnsMeta.get(this.rowIndex)).get(column);
      } catch (Exception ex) {
         // Every failure, such as an index out of range or an element that is not a Vector, is
         // reported as a ProtocolException with code 20.
         throw new ProtocolException(20, ServiceException.messageOf(ex));
      }
   }

   @Override
   public SqlIdentifier getHeader() throws ProtocolException {
      return null;
   }

   @Override
   public Column3[] getAttributes() throws ProtocolException {
      // The cache is built on the first call. Later changes to the metadata vector are not seen.
      if (this.columnCache != null) {
         return this.columnCache;
      } else {
         int size = this.rows.size();
         this.columnCache = new Column3[size];

         for(int index = 0; index < size; ++index) {
            Column3 column = new Column3();
            MetadataRow meta = (MetadataRow)this.rows.get(index);

            try {
               column.name = meta.getStringProperty("COLUMN_NAME");
               // Missing values take defaults: type -25, size 2000, precision equal to that size,
               // scale 0, nullable true, and read-only and key false.
               column.type = StringUtil.toByte(meta.getStringProperty("TDS_TYPE"), (byte)-25);
               column.length = StringUtil.toInt(meta.getStringProperty("COLUMN_SIZE"), 2000);
               column.precision = StringUtil.toInt(meta.getStringProperty("NUMERICPRECISION"), column.length);
               column.scale = StringUtil.toInt(meta.getStringProperty("NUMERICSCALE"), 0);
               column.nullable = StringUtil.toBoolean(meta.getStringProperty("NULLABLE"), true);
               column.readOnly = StringUtil.toBoolean(meta.getStringProperty("ISREADONLY"), false);
               column.key = StringUtil.toBoolean(meta.getStringProperty("ISKEY"), false);
               this.columnCache[index] = column;
            } catch (FunctionException ex) {
               throw new ProtocolException(20, ServiceException.messageOf(ex));
            }
         }

         return this.columnCache;
      }
   }

   public static MetadataRow toMetadata(Column3 attribute) throws ProtocolException {
      MetadataRow meta = new InMemoryDataItem();

      try {
         // These are the eight keys getAttributes reads, each written as text, so a Column3 can be
         // turned into metadata and read back.
         meta.addProperty("COLUMN_NAME", attribute.name);
         meta.addProperty("TDS_TYPE", attribute.type + "");
         meta.addProperty("COLUMN_SIZE", attribute.length + "");
         meta.addProperty("NUMERICPRECISION", attribute.precision + "");
         meta.addProperty("NUMERICSCALE", attribute.scale + "");
         meta.addProperty("NULLABLE", attribute.nullable + "");
         meta.addProperty("ISREADONLY", attribute.readOnly + "");
         meta.addProperty("ISKEY", attribute.key + "");
         return meta;
      } catch (FunctionException ex) {
         throw new ProtocolException(20, ServiceException.messageOf(ex));
      }
   }
}
