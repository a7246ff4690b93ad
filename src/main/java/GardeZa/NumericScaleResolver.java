/*
 * Transform that reads the "DataType" and "NumericScale" columns from a ResultCursor and returns a
 * scale string chosen by the type code. getEncoding and getParameters both return null.
 */
package GardeZa;

class NumericScaleResolver
  implements EncodedTransform
{
  @Override
  public FunctionSymbol getEncoding()
  {
    return null;
  }
  
  @Override
  public ScalarFunction getParameters()
  {
    return null;
  }
  
  @Override
  public Object transform(Object input)
    throws Exception
  {
    int type = -1;
    int scale = -1;
    if (input instanceof ResultCursor)
    {
      ColumnMetaDataList columns = new ColumnMetaDataList(((ResultCursor)input).getRows());
      int index = columns.indexOfColumn("DataType", null);
      if (index > -1) {
        // The cell at the found index and position 4 must hold an Integer for this cast to
        // succeed.
        type = ((Integer)((ResultCursor)input).getValueAt(index, 4)).intValue();
      }
      int index1 = columns.indexOfColumn("NumericScale", null);
      if (index1 > -1) {
        // Text that is missing or not a number falls back to -1, which later leads to a null
        // result.
        scale = StringUtil.toInt((String)((ResultCursor)input).getValueAt(index1, 12), -1);
      }
    }
    // Input that is not a ResultCursor, or that has no usable scale, keeps scale at -1 and returns
    // null. Example: type 3 with scale "2" returns "2", type 4 with any scale returns "0", and
    // type 12 returns null.
    if (scale > -1) {
      switch (type)
      {
      case 2: 
      case 3: 
      case 6: 
      case 8: 
        return scale + "";
      case -6: 
      case -5: 
      case 4: 
      case 5: 
        return "0";
      }
    }
    return null;
  }
}
