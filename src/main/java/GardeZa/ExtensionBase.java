/*
 * Adds no members to ByteArrayPacket and only gives it another type name.
 */
package GardeZa;

class ExtensionBase extends ByteArrayPacket
{
}
