/*
 * ByteArrayPacket that sets its tag to 160 when constructed.
 */
package GardeZa;

class HeaderCodec extends ByteArrayPacket
{
    public HeaderCodec()
    {
        tag = 160;
    }
}
