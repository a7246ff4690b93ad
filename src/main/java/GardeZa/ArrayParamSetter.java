/*
 * Declares a ResultVisitor that can also set a string-array parameter by index.
 */
package GardeZa;

public interface ArrayParamSetter extends ResultVisitor
{
    public void setArray (
        int            parameterIndex,
        String[]        x
    )
    ;

}
