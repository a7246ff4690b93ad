/*
 * Thin DerBytesEncoder subtype whose constructors only forward to the base.
 */
package LanneTro;

class TransactionRequest extends DerBytesEncoder {
    public TransactionRequest() {
    }

    public TransactionRequest(byte[] data) {
        super(data);
    }
}
