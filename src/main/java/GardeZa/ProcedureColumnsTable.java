/*
 * Converts procedure-parameter rows to and from ProcedureColumnInfo objects using fifteen fixed
 * column positions. toNodes flattens an object into a Vector whose element order follows the
 * column indexes. parse reads each column back from a DbSession row by index, supplying a default
 * when a value is missing. The extra-info map is stored as text: toXml writes it and loadInfo
 * reads it back. Both directions therefore depend on the descriptor indexes and the append order
 * staying in step.
 */
package GardeZa;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps the columns of a procedure-parameter table to and from ProcedureColumnInfo objects.
 */
class ProcedureColumnsTable extends ConfigParser {
  /**
   * Each descriptor pairs a column name with a position. Positions 0 to 14 are the slots that
   * parse reads and match the order in which toNodes appends values.
   */
  public static ColumnDescriptor2 ordinalColumn = new ColumnDescriptor2("Ordinal" , 0);
  public static ColumnDescriptor2 idColumn = new ColumnDescriptor2("Id" , 1);
  public static ColumnDescriptor2 catalogNameColumn = new ColumnDescriptor2("CatalogName" , 2);
  public static ColumnDescriptor2 schemaNameColumn = new ColumnDescriptor2("SchemaName" , 3);
  public static ColumnDescriptor2 procedureNameColumn = new ColumnDescriptor2("ProcedureName" , 4);
  public static ColumnDescriptor2 parameterNameColumn = new ColumnDescriptor2("ParameterName" , 5);
  public static ColumnDescriptor2 paramTypeColumn = new ColumnDescriptor2("ParamType" , 6);
  public static ColumnDescriptor2 dataTypeColumn = new ColumnDescriptor2("DataType" , 7);
  public static ColumnDescriptor2 columnSizeColumn = new ColumnDescriptor2("ColumnSize" , 8);
  public static ColumnDescriptor2 precisionColumn = new ColumnDescriptor2("Precision" , 9);
  public static ColumnDescriptor2 scaleColumn = new ColumnDescriptor2("Scale" , 10);
  public static ColumnDescriptor2 isNullableColumn = new ColumnDescriptor2("IsNullable" , 11);
  public static ColumnDescriptor2 dataTypeNameColumn = new ColumnDescriptor2("DataTypeName" , 12);
  public static ColumnDescriptor2 descriptionColumn = new ColumnDescriptor2("Description" , 13);
  /**
   * Only this column is given two extra arguments, a type name and 65535. It holds the extra-info
   * map in text form.
   */
  public static ColumnDescriptor2 extraInfoColumn = new ColumnDescriptor2("ExtraInfo" , 14, "string", 65535);

  /**
   * The array is listed in index order. getOptions hands out this same static array, so any change
   * a caller makes to it is seen by every instance.
   */
  public static ColumnDescriptor2[] columns = new ColumnDescriptor2[]
      {
      ordinalColumn,
      idColumn,
      catalogNameColumn,
      schemaNameColumn,
      procedureNameColumn,
      parameterNameColumn,
      paramTypeColumn,
      dataTypeColumn,
      columnSizeColumn,
      precisionColumn,
      scaleColumn,
      isNullableColumn,
      dataTypeNameColumn,
      descriptionColumn,
      extraInfoColumn
      };


  @Override
  public ColumnDescriptor2[] getOptions()
  {
      return columns;
  }

  @Override
  public Vector toNodes(Object o) {
      // Throws ClassCastException if the object isn't a ProcedureColumnInfo.
      ProcedureColumnInfo p = (ProcedureColumnInfo) o;
      // Values are appended in index order, so element n belongs to the column whose index is n.
      // Adding or removing a value out of turn shifts every later column.
      Vector v = (new Vector());
      v.add(Integer.valueOf(p.getOrdinal()));
      v.add(p.getId());
      v.add(p.getCatalogName());
      v.add(p.getSchemaName());
      v.add(p.getProcedureName());
      // The parameter name slot is filled from getColumnName.
      v.add(p.getColumnName());
      v.add(Integer.valueOf(p.getParameterType()));
      v.add(Integer.valueOf(p.getDataType()));
      v.add(Integer.valueOf(p.getLength()));
      v.add(Integer.valueOf(p.getPrecision()));
      v.add(Integer.valueOf(p.getScale()));
      v.add(Boolean.valueOf(p.isNullable()));
      v.add(p.getDataTypeName());
      v.add(p.getDescription());
      // The map is stored as its toXml text, and parse turns that text back into a Hashtable with
      // loadInfo.
      v.add(toXml(p.getExtraInfo()));
      return v;
    }

  @Override
  public Object parse(DbSession node) throws Exception {
    // Each field is read by its column index, with a fallback used when the row has no value. The
    // ordinal falls back to 0 and the strings to null.
    int nOrdinal = getIntValue(node,
                               ordinalColumn.index,0);
    String aId = getStringValue(node,
                                idColumn.index , null);

    String aCatalogName = getStringValue(node,
                                   catalogNameColumn.index , null);
    String aSchemaName = getStringValue(node,
                                   schemaNameColumn.index , null);
    String aProcedureName = getStringValue(node,
                                   procedureNameColumn.index , null);

    String aParameterName = getStringValue(node,
                                           parameterNameColumn.index , null);
    int aParamType = getIntValue(node,
                                 paramTypeColumn.index , 0);
    // A missing data type becomes Types.VARCHAR, and a missing size and precision become 255. A
    // sparse row therefore yields a nullable, 255-wide varchar parameter with scale 0.
    int aDataType = getIntValue(node,
                                            dataTypeColumn.index , Types.VARCHAR);
    int aColumnSize =  getIntValue(node,
                                   columnSizeColumn.index,255);
    int aPrecision =  getIntValue(node,
                          precisionColumn.index,255);
    int aScale = getIntValue(node,
                          scaleColumn.index , 0);
    boolean aIsNullable = getBooleanValue(node,
                                   isNullableColumn.index , true);
    String aDataTypeName = getStringValue(node,
                                   dataTypeNameColumn.index , null);
    String aDescription = getStringValue(node,
                                 descriptionColumn.index , null);

    String extraInfo = getStringValue(node,
                               extraInfoColumn.index , null);
    java.util.Hashtable extra = loadInfo(extraInfo);
    // Values are passed in column order, with the map from loadInfo last.
    return new ProcedureColumnInfo(
                            nOrdinal , aId , aCatalogName ,
                            aSchemaName , aProcedureName , aParameterName ,
                            aParamType , aDataType , aColumnSize , aPrecision ,
                            aScale, aIsNullable, aDataTypeName, aDescription, extra);
  }


}
