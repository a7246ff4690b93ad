package LanneTro;

/**
 * The extendedCertificate [0] alternative of ExtendedCertificateOrCertificate. Its content is kept
 * as it is read and written back the same way; no part of it is read out.
 */
class ChainedCodec3 extends Asn1Type
{
    public ChainedCodec3()
    {
        tag = 0xA0;
    }
}
