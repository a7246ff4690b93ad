/*
 * Performs an elliptic-curve Diffie-Hellman exchange. setCurve or setCurveId first stores a curve
 * id in the peer-key record. generateKeyPair then creates a local key pair on that curve,
 * setPublicKey decodes the peer's encoded point into the same record, and computeSecret combines
 * the local private value with that point. Every step reads the peer record, which only setCurveId
 * creates, so setCurveId must run before generateKeyPair, setPublicKey, getCurveId or
 * computeSecret. Static tables translate between the internal curve ids and the protocol's curve
 * numbers.
 */
package LanneTro;

import java.math.BigInteger;

class EcdhKeyAgreement extends KeyExchange3 {
    /**
     * Local key pair from generateKeyPair or setPrivateKey. Its B and C parts are the point sent
     * to the peer, and keyA feeds the secret.
     */
    private CryptoParams2 privateKey = null;
    /**
     * Peer's point, plus the internal curve id kept in its length field; created lazily by
     * setCurveId.
     */
    private CryptoParams2 publicKey = null;

    @Override
    public byte[] encodeKey() {
        // Needs generateKeyPair or setPrivateKey to have run first, since it reads the local
        // point.
        return EcCryptoKey.encodePoint(false, this.privateKey.keyB, this.privateKey.keyC);
    }

    @Override
    public byte[] getEncodedKey() {
        return encodeKey();
    }

    @Override
    public void setPublicValue(BigInteger publicValue) {
    }

    @Override
    public void setPrivateValue(BigInteger value) {
    }

    @Override
    public void clearKeys() {
    }

    @Override
    public void initialize(int bitLength) throws ProcessingException {
        generateKeyPair();
    }

    @Override
    public byte[] computeSecret() throws ProcessingException {
        if (this.privateKey == null) {
            throw new ProcessingException("Private key is missing. Should not happen.");
        }
        // Both records keep the curve id in length, so a mismatch means the local pair and the
        // peer point were set up for different curves.
        if (this.privateKey.length != this.publicKey.length) {
            throw new ProcessingException("Not on the same curve. Should not happen.");
        }
        return EcCryptoKey.computeSharedSecret(this.privateKey.keyA, this.publicKey, false);
    }

    @Override
    public byte[] getSharedSecret() throws ProcessingException {
        return computeSecret();
    }

    public void generateKeyPair() throws ProcessingException {
        // The engine is kept off CNG and given the peer record's curve id before exporting, so the
        // new pair lies on the curve chosen for the peer.
        EcCryptoKey eccKey = (EcCryptoKey) CryptoUtils.getAsymmetricEngine("ecdh");
        eccKey.setUseCng(false);
        eccKey.setCurveId(this.publicKey.length);
        this.privateKey = eccKey.exportParameters(true);
    }

    public void setPrivateKey(CryptoParams2 privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public void setPublicKey(byte[] clientKey) {
        // Everything after the first byte is split evenly, so a 65-byte input yields two 32-byte
        // halves for decodePoint to fill.
        int pubKeyLength = (clientKey.length - 1) / 2;
        byte[] keyB = new byte[pubKeyLength];
        byte[] keyC = new byte[pubKeyLength];
        EcCryptoKey.decodePoint(clientKey, keyB, keyC);
        setPublicPoint(keyB, keyC);
    }

    public void setPublicPoint(byte[] keyB, byte[] keyC) {
        this.publicKey.keyB = keyB;
        this.publicKey.keyC = keyC;
        // keySize follows the coordinate length, and is 0 when no point is given.
        this.keySize = keyB == null ? 0 : keyB.length;
    }

    public void setCurveId(int curveId) {
        if (this.publicKey == null) {
            this.publicKey = new CryptoParams2();
        }
        this.publicKey.length = curveId;
    }

    public void setCurve(int curve, boolean setAsServer) {
        // The protocol number is translated first. Only when acting as server is the untranslated
        // number also kept in namedCurve.
        setCurveId(fromTlsCurveId(curve));
        if (setAsServer) {
            this.namedCurve = curve;
        }
    }

    public int getCurveId() {
        return toTlsCurveId(this.publicKey.length);
    }

    /**
     * Maps internal ids to protocol curve numbers, e.g. 0 gives 23 and 19 gives 1; any id not
     * listed throws EncodingException2.
     */
    public static int toTlsCurveId(int curve) {
        switch (curve) {
            case 0:
                return 23;
            case 1:
                return 24;
            case 2:
                return 25;
            case 7:
                return 15;
            case 8:
                return 16;
            case 9:
                return 17;
            case 10:
                return 18;
            case 11:
                return 19;
            case 12:
                return 20;
            case 13:
                return 21;
            case 14:
                return 22;
            case 19:
                return 1;
            case 20:
                return 2;
            case 21:
                return 3;
            case 22:
                return 4;
            case 23:
                return 5;
            case 24:
                return 6;
            case 25:
                return 7;
            case 26:
                return 8;
            case 27:
                return 9;
            case 28:
                return 10;
            case 29:
                return 11;
            case 30:
                return 12;
            case 31:
                return 13;
            case 32:
                return 14;
            case 80:
                return 65281;
            default:
                throw new EncodingException2("Unknown ECC curve id.");
        }
    }

    /**
     * Inverse of toTlsCurveId, except that both 65281 and 65282 map to 80, so a round trip turns
     * 65282 into 65281.
     */
    public static int fromTlsCurveId(int curve) {
        switch (curve) {
            case 1:
                return 19;
            case 2:
                return 20;
            case 3:
                return 21;
            case 4:
                return 22;
            case 5:
                return 23;
            case 6:
                return 24;
            case 7:
                return 25;
            case 8:
                return 26;
            case 9:
                return 27;
            case 10:
                return 28;
            case 11:
                return 29;
            case 12:
                return 30;
            case 13:
                return 31;
            case 14:
                return 32;
            case 15:
                return 7;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
                return 10;
            case 19:
                return 11;
            case 20:
                return 12;
            case 21:
                return 13;
            case 22:
                return 14;
            case 23:
                return 0;
            case 24:
                return 1;
            case 25:
                return 2;
            case 65281:
                return 80;
            case 65282:
                return 80;
            default:
                throw new EncodingException2("Unknown TLS ECC curve id.");
        }
    }
}
