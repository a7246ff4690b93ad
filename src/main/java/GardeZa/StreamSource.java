/*
 * Path resolver that can also open its content as a StreamWrapper.
 */
package GardeZa;

interface StreamSource extends PathResolver
{

    public abstract StreamWrapper openStream() throws ApiException2;
}
