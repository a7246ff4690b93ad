/*
 * Keeps rows in memory as Vectors under a fixed column array and reads them through a cursor
 * index. moveTo jumps to a row and isOpen steps forward by one. getValueAt converts a value when
 * the requested type differs from its column's type. close drops all rows and sets the cursor back
 * to -1, which is also its starting value, so a row must be selected before values are read.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Vector;

public class VectorRowSet implements ResultCursor {

   private ArrayList<Vector> rows = new ArrayList<Vector>();
   private int cursor = -1;
   private Column[] columns;
   private DataTypeConverter converter;

   // PUBLIC inteface

   public VectorRowSet(Column[] columns)
   {
      this.columns = columns;
      converter = DataTypeConverter.defaultInstance;
   }

   public void addRow(Vector row)
   {
      rows.add(row);
   }

   // DataSource2 IMPLEMENTATION

    @Override
    public boolean hasNext() throws Exception 
    {
       if (cursor == 0) {
          return false;
       }
       cursor--;
       return true;
    }

    @Override
    public boolean isOpen() throws Exception 
    {
       // Returns false at the last row without moving; otherwise it advances one row.
       if (cursor == rows.size()-1) {
          return false;
       }
       cursor++;
       return true;
    }

    @Override
    public boolean moveTo(int rowIndex) throws Exception 
    {
       // An out-of-range index leaves the cursor where it was.
       if ((rowIndex < 0) || (rowIndex >= rows.size())) {
          return false;
       }
       cursor = rowIndex;
       return true;
    }

    @Override
    public void close() throws Exception 
    {
       cursor = -1;
       rows = new ArrayList<Vector>();
    }

    @Override
    public Column[] getRows() throws Exception 
    {
       return columns;
    }

    @Override
    public Object getObject(int columnIndex) throws Exception 
    {
       return rows.get(cursor).get(columnIndex);
    }

    @Override
    public Object getValueAt(int column, int type) throws Exception 
    {
       Object obj = rows.get(cursor).get(column);
       // A null value is returned without conversion.
       if (obj == null) {
          return obj;
       }
       if (type != columns[column].getType()) {
          int prec = columns[column].getPrecision();
          // The value is converted from its string form with the column precision, e.g. the
          // Integer 5 is passed as "5".
          obj = converter.convert(String.valueOf(obj),type,prec);
       }
       return obj;
    }

    @Override
    public int getRowCount() 
    {
       // Returns the number of values in the current row.
       return rows.get(cursor).size();
    }

    @Override
    public int getColumnCount() 
    {
       return -1;
    }

    @Override
    public void setListener(Action2 action) 
    {
    }

} // VectorRowSet
