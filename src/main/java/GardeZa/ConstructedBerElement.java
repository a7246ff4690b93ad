/*
 * Carries a packet whose data is a run of BER bytes: parse lets the superclass split the packet,
 * keeps every remaining payload byte and splits them into items using the codec context's mode.
 * serialize writes the kept raw bytes back as the data under major version 9.
 */
package GardeZa;

import java.util.Vector;

/**
 * Packet whose payload holds a list of BER encoded items.
 */
class ConstructedBerElement extends PacketHeader
{

    private byte[] rawBytes = null;

    private Vector items = new Vector();

    private CodecContext context = null;

    public Vector getItems()
    {
        return this.items;
    }

    public boolean isConstructed()
    {
        // Set when the minor version has bit value 4, e.g. minor 5 or 6.
        return (this.getMinorVersion() & 4) == 4;
    }

    public ConstructedBerElement(CodecContext context)
    {
        this.context = context;
    }

    @Override
    public byte[] serialize()
    {

        Context3 writer = new Context3();
        writer.writeBytes(this.rawBytes);
        this.setMajorVersion(9);
        this.setData(writer.toArray());
        return super.serialize();
    }

    @Override
    public void parse(byte[] packet)
    {

        super.parse(packet);
        byte[] payload = (new Context3(this.getData())).readRemaining();
        this.rawBytes = payload;
        this.items = BerParser.parse(this.rawBytes, 0, this.getDataLength(), context.getSettings().getMode());
    }

}
