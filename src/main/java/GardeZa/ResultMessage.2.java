/*
 * Tag byte -82 message carrying a result code and its argument strings.
 */
package GardeZa;

/*
 * Result Message PDU
 */
public final class ResultMessage extends ByteTagBase {

    public final int code;
    public final String[] args;

    public ResultMessage(int code, String[] args) {
        super((byte) -82);

        this.code = code;
        this.args = args;
    }
}
