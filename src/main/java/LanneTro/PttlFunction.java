/*
 * Single-value codec whose command type is fixed to PTTL.
 */
package LanneTro;

class PttlFunction extends SingleValueCodec {
    public PttlFunction(String[] args) {
        super(args);
        this.commandType = CommandType.PTTL;
    }
}
