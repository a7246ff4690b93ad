/*
 * Implements ENDSWITH, which returns 1 when the first argument's text ends with the second's,
 * ignoring case, and 0 otherwise.
 */
package GardeZa;

public class EndsWithFunction3 extends FunctionBase
{
    public EndsWithFunction3()
    {
        super( "ENDSWITH", 4, 2, 2 );
    }

    @Override
    public Object evaluate( Object[] ajMembers ) throws Exception
    {
        checkArgs( ajMembers );

        Object oMatch = ajMembers[ 0 ];
        
        // A null subject gives 0, as the normal result is an Integer 1 or 0.
        if ( oMatch == null )
        {
            return 0;
        }
        
        Object oEndMatch =  ajMembers[ 1 ];
        
        if ( oEndMatch == null )
        {
            throw ErrorMessages.newException( "Function", ErrorMessages.getText( "The parameter is not a valid value." ), new Object[0] );        
        }

        // Both texts are upper-cased first, so "Report.TXT" with "txt" gives 1.
        return Convert.toText( oMatch, "" ).toUpperCase().endsWith( Convert.toText( oEndMatch, "" ).toUpperCase() ) ? 1 : 0;
    }
}
