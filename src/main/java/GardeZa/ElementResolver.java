package GardeZa;

/**
 * Resolves an element reference to a bundle within a request context.
 */
interface ElementResolver
{

    /**
     * Resolves the referenced element.
     *
     * @param context the current request context
     * @param element the reference to resolve
     * @return the resolved element
     * @throws ApiException2 if an error occurs while resolving the element
     */
    RsbItem resolve(RequestContext context, RequestInfo element)
        throws ApiException2;
}
