/*
 * Adds no members to ResourceHandleBase and serves as a distinct interface type.
 */
package GardeZa;

public interface ResourceHandle extends ResourceHandleBase
{
}
