/*
 * Declares no members of its own, so it behaves exactly as ByteArrayPacket.
 */
package GardeZa;

class BodyCodec extends ByteArrayPacket {

     

}
