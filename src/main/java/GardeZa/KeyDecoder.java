package GardeZa;

import java.math.BigInteger;

/**
 * Decodes an RSA key from its encoded bytes.
 */
class KeyDecoder extends RsaKeyHolder {

    public KeyDecoder(byte[] pemBytes, String pwdString){
        try{
            PacketBuffer reader = new PacketBuffer(pemBytes);

            // skip the version
            reader.readInt32();

            // build modulus exponent...
            this.publicExponent = new BigInteger(1, reader.readBits());
            this.privateExponent = new BigInteger(1, reader.readBits());
            this.modulus = new BigInteger(1, reader.readBits());
            this.crtCoefficient = new BigInteger(1, reader.readBits());
            this.primeQ = new BigInteger(1, reader.readBits());
            this.primeP = new BigInteger(1, reader.readBits());
        } catch(Exception ex){
            // undecodable key data is reported as a wrong password
            throw new ApiException(280, "Error decoding key: password was incorrect.");
        }

        // Runs only after all fields decode, since the catch above always throws.
        buildKeys(pwdString);
    }
}
