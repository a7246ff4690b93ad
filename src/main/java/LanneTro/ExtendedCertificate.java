package LanneTro;

/**
 * The extended certificate of ExtendedCertificateOrCertificate, the choice tagged [0] (160). Its
 * parts are not read: the element keeps the content bytes it was decoded from and writes them back
 * under the same tag.
 */
class ExtendedCertificate extends BerDecoder
{
    public ExtendedCertificate()
    {
        expectedTag = 160;
    }
}
