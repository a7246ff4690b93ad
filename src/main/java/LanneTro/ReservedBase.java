/*
 * Adds no members to SignedIntegerPacket; it only provides another type name.
 */
package LanneTro;

class ReservedBase extends SignedIntegerPacket {
}
