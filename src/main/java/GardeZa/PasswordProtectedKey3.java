package GardeZa;

import java.math.BigInteger;

/**
 * Builds an EC key from two buffers. The curve name and then the encoded public point come from
 * the parameter buffer, and the private scalar comes from the key buffer. After that,
 * applyPassword runs with the password.
 */
class PasswordProtectedKey3 extends AbstractEcKey
{
    public PasswordProtectedKey3(final Context3 paramBuffer, final Context3 keyBuffer, final String password) {
        try {
            final String curveName = this.normalizeCurveName(paramBuffer.readString());
            this.curve = this.lookupCurve(curveName);
            this.publicKey = this.decodePublicKey(paramBuffer.readLengthPrefixed(), curveName);
            this.privateKey = new BigInteger(1, keyBuffer.readLengthPrefixed());
        }
        catch (Exception ex) {
            // Any read, curve lookup or point decoding failure becomes error 280 with a
            // wrong-password message.
            throw new BerException(280, "Error decoding key: password was incorrect.");
        }
        this.applyPassword(password);
    }
}
