/*
 * Holds a named byte payload and a flag saying whether it is encoded. The constructor stores the
 * given array reference directly, whereas setData passes the value through ByteUtil2.copyOf before
 * storing it.
 */
package GardeZa;

public class BinaryValue2 extends MimeBodyBase
{
    // Methods
    public BinaryValue2(String name, byte[] content, boolean encoded)
    {
        this.name = name;
        this.data = content;
        this.encoded = encoded;
    }

    public String getName()
    {
        return this.name;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public boolean isEncoded()
    {
        return this.encoded;
    }

    public void setData(byte[] value)
    {
        this.data = ByteUtil2.copyOf(value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    // Fields
    private String name = "";
    /**
     * The constructor overwrites all three defaults, so a null content argument leaves data null.
     */
    private byte[] data = new byte[0];
    private boolean encoded = false;

}
