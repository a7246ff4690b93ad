package LanneTro;

/**
 * ENDSWITH function
 * Returns 1 when the first argument ends with the second argument, ignoring
 * case, and 0 otherwise. A null first argument gives 0.
 *
 */
public class EndsWithFunction2 extends AbstractFunction
{

    /**
     * ENDSWITH
     */
    public EndsWithFunction2()
    {
        super( "ENDSWITH", 4, 2, 2 );
    }

    @Override
    public Object evaluate( Object[] args ) throws Exception
    {

        checkArgCount( args );

        // A null text is checked before the suffix, so a null suffix with a null text still gives
        // 0.
        if( args[0] == null )
        {
            return 0;
        }

        if( args[1] == null )
        {
            throw ErrorMessages.createError( "Function", ErrorMessages.localize( "The parameter is not a valid value." ), new Object[0] );
        }

        // Both sides are upper-cased, so "abc" ends with "BC" gives 1.
        String string = sharedRegistry.toText( args[0], "" ).toUpperCase();
        String subString = sharedRegistry.toText( args[1], "" ).toUpperCase();

        // An empty suffix always matches and gives 1.
        if( string.endsWith( subString ) )
        {
            return 1;
        }

        return 0;
    }
}
