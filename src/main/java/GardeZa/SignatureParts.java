package GardeZa;

/** Holds two byte arrays: a header part and a body part. */
class SignatureParts
{
    public byte[] header;
    public byte[] body;
}
