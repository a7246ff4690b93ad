/*
 * Turns a data-source argument into an array of MetadataRow. Inline XML or JSON text is parsed
 * into rows, and a table name carrying a "#temp" marker is queried from the supplied
 * BulkRowsTable. dropTempTable cleans the argument the same way and drops such a table.
 */
package LanneTro;

import java.util.Vector;

public class DataSourceLoader {
   /**
    * Returns null for empty input. Otherwise the cleaned text picks one branch, and XML is checked
    * before JSON and JSON before "#temp". Input that is XML but disallowed, or JSON but
    * disallowed, falls through to the error.
    */
   public static MetadataRow[] loadRows(BulkRowsTable table, String input, String name, String rootElement, boolean allowXml, boolean allowJson) throws Exception {
      boolean isTemp = false;
      input = StringUtil.trim(input);
      input = StringUtil.unquote(input);
      boolean isXml = false;
      boolean isJson = false;
      if (!StringUtil.isEmpty(input)) {
         if (input.startsWith("<") && input.endsWith(">")) {
            isXml = true;
         } else if (input.startsWith("{") && input.endsWith("}") || input.startsWith("[") && input.endsWith("]")) {
            isJson = true;
         } else if (input.toLowerCase().indexOf("#temp") > 0) {
            input = input.substring(0, input.toLowerCase().indexOf("#temp"));
            isTemp = true;
         }

         if (isXml && allowXml) {
            TokenStore config = (new RedisDataProvider()).getContext();
            XmlRecordReader reader = new XmlRecordReader(config);
            ResultBuffer buffer = new ResultBuffer();
            reader.setConsumer(buffer);
            reader.setKeepOrder(false);
            // For example, rootElement "Data" gives "/Data/Row", and an empty rootElement gives
            // "/Row".
            reader.parse(input, (!StringUtil.isEmpty(rootElement) ? "/" + rootElement : "") + "/Row");
            Vector rows = buffer.getRows();
            MetadataRow[] result = new MetadataRow[rows.size()];

            for(int i = 0; i < rows.size(); ++i) {
               result[i] = (MetadataRow)rows.elementAt(i);
            }

            return result;
         }

         if (isJson && allowJson) {
            TokenStore config = (new RedisDataProvider()).getContext();
            JsonRecordReader reader = new JsonRecordReader(config);
            ResultBuffer buffer = new ResultBuffer();
            reader.setConsumer(buffer);
            reader.setKeepOrder(false);
            reader.parse(input, "/json");
            Vector rows = buffer.getRows();
            MetadataRow[] result = new MetadataRow[rows.size()];

            for(int i = 0; i < rows.size(); ++i) {
               result[i] = (MetadataRow)rows.elementAt(i);
            }

            return result;
         }

         // Reached for a plain name without the marker, for disallowed XML or JSON, or when no
         // table was supplied.
         if (!isTemp || table == null) {
            throw Messages2.createError("500", "The input for [{0}] was not recognized as a valid table name or aggregate.", new Object[]{name});
         }

         return table.queryRows(input);
      } else {
         return null;
      }
   }

   public static void dropTempTable(BulkRowsTable table, String input) throws Exception {
      input = StringUtil.trim(input);
      input = StringUtil.unquote(input);
      // Unlike loadRows, the name is passed on with its "#temp" part intact.
      if (input.toLowerCase().indexOf("#temp") > 0 && table != null) {
         table.dropTable(input);
      }

   }
}
