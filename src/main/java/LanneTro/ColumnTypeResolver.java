package LanneTro;

import java.util.Hashtable;

/**
 * Infers a type for each column from sample values. The DataTypeDetector made for a column on
 * first sight is kept, so later values keep refining that same detector.
 */
public class ColumnTypeResolver {
  private Hashtable<String,DataTypeDetector> columnTypes = new Hashtable<String,DataTypeDetector>();

  public Hashtable<String,DataTypeDetector> getColumnTypes() {
    return this.columnTypes;
  }

  public String inferType(String name, String value) {
    if (columnTypes.containsKey(name)) {
      return columnTypes.get(name).detect(value);
    }

    DataTypeDetector d = new DataTypeDetector(name);
    String type = d.detect(value);
    columnTypes.put(name, d);
    return type;
  }
}
