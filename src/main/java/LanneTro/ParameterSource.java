/*
 * Gives parameter column metadata, and values fetched either by name with a type code or by index.
 */
package LanneTro;

public interface ParameterSource
{
    ProcedureParamInfo[] getParameterColumns();
    Object getValue (String name, int type) throws Exception;
    Object getValueAt (int i) throws Exception;
}
