package GardeZa;

public class UnicodeFunction extends FunctionBase
{
    public UnicodeFunction()
    {
        super( "UNICODE", 4, 1, 1 );
    }
    
    @Override
    public Object evaluate( Object[] ajMembers ) throws Exception
    {
        checkArgs( ajMembers );

        Object oUnicode = ajMembers[ 0 ];

        // A null argument gives 0.
        if ( oUnicode == null )
        {
            return 0;
        }

        String string = Convert.toText( oUnicode, (String)null );

        // Returns the UTF-16 code of the first character only; an empty string gives 0.
        return string.length() == 0 ? 0 : (int) string.charAt( 0 );   
    }    
}
