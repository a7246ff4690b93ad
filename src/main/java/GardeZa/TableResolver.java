package GardeZa;

import java.util.Vector;

public class TableResolver {

  /**
   * <p>Resolve a string object to transfer rows.</p>
   * @param adapter the rows manager
   * @param value the string object
   * @param name the name of current property
   * @param rowTag the row tag if there are multiple rows in an xml document
   * @param isXmlSupported true if you want to handle xml input
   * @param isJsonSupported true if you want to handle json input
   * @return the array of rows
   * @throws Exception if an error has occurred.
   */
  public static ConnectionSettings4[] resolveRows(
      BulkRowsManager adapter,
      String value, String name, String rowTag,
      boolean isXmlSupported, boolean isJsonSupported) throws Exception {
    ConnectionSettings4[] props = null;
    // Null or empty input returns null rather than an empty array.
    value = StringUtil.trimInput(StringUtil.normalizeInput(value));
    boolean isTempTable = false;
    if (!StringUtil.isNullOrEmpty(value)) {
      boolean isXml = false;
      boolean isJson = false;

      int tempTableIndex = -1;
      // The format is guessed from the first and last characters only. XML is checked first, then
      // a JSON object or array.
      if (value.startsWith("<") && value.endsWith(">")) {
        isXml = true;
      }
      else if ( (value.startsWith("{") && value.endsWith("}")) ||
               (value.startsWith("[") && value.endsWith("]"))) {
        isJson = true;
      }
      else if (value.toLowerCase().indexOf("#temp") > 0) {
        value = value.substring(0, value.toLowerCase().indexOf("#temp"));
        isTempTable = true;
      }

      if (isXml && isXmlSupported) {
        TableAccessor setting = new CsvProvider().getContext();
        XmlRecordReader parser = new XmlRecordReader(setting);
        ResultCollector receiver = new ResultCollector();
        parser.setListener(receiver);
        parser.setRecordOrder(false);
        parser.parse(value,
                                (!StringUtil.isNullOrEmpty(rowTag) ? ("/" + rowTag) : "") +
                                "/Row");
        Vector rows = receiver.getResults();
        props = new ConnectionSettings4[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
          props[i] = (ConnectionSettings4) rows.elementAt(i);
        }
      }
      else if (isJson && isJsonSupported) {
        TableAccessor setting = new CsvProvider().getContext();
        PagedResultReader parser = new PagedResultReader(setting);
        ResultCollector receiver = new ResultCollector();
        parser.setListener(receiver);
        parser.setRecordOrder(false);
        parser.parse(value, "/json");
        Vector rows = receiver.getResults();
        props = new ConnectionSettings4[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
          props[i] = (ConnectionSettings4) rows.elementAt(i);
        }
      }
      else if (isTempTable && adapter != null) {
        props = adapter.queryRows(value);
      }
      else {
        // This is also reached when the detected format's support flag is false, or when a temp
        // table is found but there is no adapter.
        throw ErrorFactory2.create("500",
            "The input for [{0}] was not recognized as a valid table name or aggregate.",
            new Object[] {name});
      }
    }
    return props;
  }

  public static void dropTempTableIfNeeded(BulkRowsManager adapter, String value) throws Exception {
    value = StringUtil.trimInput(StringUtil.normalizeInput(value));

    // The same rule as in resolveRows applies here, but the full value, including the marker, is
    // passed to dropTable.
    if (value.toLowerCase().indexOf("#temp") > 0) {
      if (adapter != null) {
        adapter.dropTable(value);
      }
    }
  }
}
