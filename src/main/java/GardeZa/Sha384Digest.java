package GardeZa;

/**
 * SHA-384 HMAC; with no secret the base class gets null.
 */
public class Sha384Digest extends HmacBase
{
    public Sha384Digest() throws ValidationException {
        this(null);
    }
    public Sha384Digest( byte[] secret) throws ValidationException {
        super("SHA384", secret);
    }
}
