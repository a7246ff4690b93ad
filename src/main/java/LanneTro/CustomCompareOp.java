package LanneTro;

public class CustomCompareOp extends ParentContext
{
    /**
     * Returns the entry of the SQLDialectCustomCompareOp setting that equals the
     * request's token, or null if there is none.
     *
     * @return The matching custom compare operation, or null
     * @throws Exception
     */
    @Override
    public String findCustomCompareOp(
        Request request )
        throws
            Exception
    {
        // A null setting means there is no match at all. Only the token's equals against each
        // string decides a match, and the first equal entry is returned.
        String [] customOperations = ClassCache.instance.getStringArray( ConfigKey.SQLDialectCustomCompareOp );

        if ( customOperations != null ) {

            SqlToken token = request.getFirstResult( );

            for ( String customOp : customOperations ) {

                if ( token.equals( customOp ) ) {

                    return customOp;
                }
            }
        }
        return null;
    }
}
