/*
 * Resolver that returns null for every context and request.
 */
package GardeZa;

class NullResolver implements ElementResolver
{
    @Override
    public RsbItem resolve(RequestContext cxt, RequestInfo req)
            throws ApiException2
    {
        return null;
    }
}
