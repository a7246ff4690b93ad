/*
 * Interface that adds nothing to ByteSink2; it only gives that contract a separate type name.
 */
package GardeZa;

interface KeyPacketView extends ByteSink2 
{
}
