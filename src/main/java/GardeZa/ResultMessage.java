/*
 * Immutable message carrying a code and argument strings, tagged with the byte 0xAE.
 */
package GardeZa;

public final class ResultMessage extends ByteTagBase
{
    public final int code;
    public final String[] args;

    public ResultMessage(int code, String[] args)
    {
        super((byte) 0xAE);
        this.code = code;
        this.args = args;
    }

}
