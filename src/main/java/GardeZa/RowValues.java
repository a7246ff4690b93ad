/*
 * Access to row values, a typed return value and procedure column descriptions.
 */
package GardeZa;

public interface RowValues {
    public Object getValue(String tablePrefix, int rowIndex) throws Exception;
    public Object getReturnValue(int targetType) throws Exception;
    ProcedureColumnInfo[] getColumns();

}
