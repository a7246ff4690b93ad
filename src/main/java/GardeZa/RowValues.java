package GardeZa;

public interface RowValues {
    public Object getValue(String tablePrefix, int rowIndex) throws Exception;
    public Object getValueAt(int columnIndex) throws Exception;
    ProcedureColumnInfo[] getColumns();

}
