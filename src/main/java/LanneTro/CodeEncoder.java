package LanneTro;

/**
 * ASN.1 INTEGER of any size (tag 2), such as an RSA modulus or a DSA key value. The value stays
 * as its content bytes, big-endian two's complement, and is written back as it was read.
 */
class CodeEncoder extends CodecBase {
    public CodeEncoder() {
        tag = 2;
    }
}
