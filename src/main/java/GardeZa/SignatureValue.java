package GardeZa;

/**
 * The signature of a CMS SignerInfo: an OCTET STRING (tag 4) kept whole.
 */
class SignatureValue extends ScheduledTask
{
    public SignatureValue()
    {
        tag = 4;
    }
}
