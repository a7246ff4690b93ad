package LanneTro;

/**
 * INTEGER (tag 2) of any size, such as a serial number: the content bytes as read.
 */
class SequenceComponent extends Asn1Type {
    public SequenceComponent() {
        tag = 2;
    }
}
