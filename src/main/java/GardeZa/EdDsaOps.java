package GardeZa;

/**
 * EdDSA Operations
 */
class EdDsaOps {

    private static final byte[] DOM_PREFIX_ED25519 = {'S', 'i', 'g', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i', 'o', 'n', 's', 0};
    private static final byte[] DOM_PREFIX_ED25519_PH = {'S', 'i', 'g', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i', 'o', 'n', 's', 1};

    private static final byte[] DOM_PREFIX_ED448 = {'S', 'i', 'g', 'E', 'd', '4', '4', '8', '\u0000'};
    private static final byte[] DOM_PREFIX_ED448_PH = {'S', 'i', 'g', 'E', 'd', '4', '4', '8', '\u0001'};

    private static final byte[] DERIVE_TAG = {'d', 'e', 'r', 'i', 'v', 'e', 'p', 'k'};
    private static final byte[] SIGN_TAG = {'s', 'i', 'g', 'n', 'o', 'n', 'c', 'e'};


    public static void signEd25519(byte[] message, int messageOffset, int messageLen, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if(privateKey.length != 32 || publicKey.length != 32){
            throw new CryptoException3("Bad key parameter length");
        }

        if(signature.length < 64){
            throw new CryptoException3("Bad signature parameter length");
        }

        EdPoint pubKey = new EdPoint();
        byte[] nonceInput;
        byte[] nonce;
        byte[] scalar;

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        // Hash and clamp the private key
        scalar = dig.digest(privateKey, 0, privateKey.length);
        scalar[0] &= (byte) 0xf8;
        scalar[31] &= ~((byte) 0x80);
        scalar[31] |= 0x40;

        // Construct nonce
        dig.reset();
        dig.updateTo(scalar, 32, 32, scalar, 32);
        dig.update(message, messageOffset, messageLen);
        nonceInput = CryptoFactory.doFinal(dig);
        EdCurveOps.reduceScalar(nonceInput);
        EdCurveOps.scalarMultBase(pubKey, nonceInput);
        EdCurveOps.encodePoint(signature, pubKey);

        dig.reset();
        dig.updateTo(signature, 0, 32, signature, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(message, messageOffset, messageLen);
        nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.mulAdd(signature, 32, nonce, scalar, nonceInput);
    }

    public static void signEd25519Ctx(byte[] message, int message_offset, int message_len, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if(privateKey.length != 32 || publicKey.length != 32){
            throw new CryptoException3("Bad key parameter length");
        }

        if(context.length == 0 || context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        if(signature.length < 64){
            throw new CryptoException3("Bad signature parameter length");
        }

        EdPoint pubKey = new EdPoint();
        byte[] nonceInput;
        byte[] nonce;
        byte[] scalar;

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        scalar = dig.digest(privateKey);
        scalar[0] &= (byte) 0xf8;
        scalar[31] &= ~((byte) 0x80);
        scalar[31] |= 0x40;

        /* Construct nonce */
        dig.reset();
        dig.updateTo(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(scalar, 32, 32, scalar, 32);
        dig.update(message, message_offset, message_len);
        nonceInput = CryptoFactory.doFinal(dig);
        EdCurveOps.reduceScalar(nonceInput);
        EdCurveOps.scalarMultBase(pubKey, nonceInput);
        EdCurveOps.encodePoint(signature, pubKey);

        dig.reset();
        dig.updateTo(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(signature, 0, 32, signature, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(message, message_offset, message_len);
        nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.mulAdd(signature, 32, nonce, scalar, nonceInput);
    }


    public static void signEd25519Ext(byte[] message, int messageOffset, int messageLen, Boolean phflag, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if(privateKey.length != 32 || publicKey.length != 32){
            throw new CryptoException3("Bad key parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        if(signature.length < 64){
            throw new CryptoException3("Bad signature parameter length");
        }

        EdPoint pubKey = new EdPoint();
        byte[] nonceInput;
        byte[] nonce;
        byte[] scalar;

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        byte[] msgHash;
        if(phflag){
            if(messageLen != 64){
                throw new CryptoException3("Bad message hash length");
            }

            msgHash = new byte[messageLen];
            System.arraycopy(message, messageOffset, msgHash, 0 , messageLen);
        } else {
            //hash
            msgHash = dig.digest(message, messageOffset, messageLen);
            dig.reset();
        }

        // Hash and clamp the private key
        scalar = dig.digest(privateKey, 0, privateKey.length);
        scalar[0] &= (byte) 0xf8;
        scalar[31] &= ~((byte) 0x80);
        scalar[31] |= 0x40;

        // Construct nonce
        dig.reset();
        dig.updateTo(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(scalar, 32, 32, scalar, 32);
        dig.update(msgHash, 0, msgHash.length);
        nonceInput = CryptoFactory.doFinal(dig);
        EdCurveOps.reduceScalar(nonceInput);
        EdCurveOps.scalarMultBase(pubKey, nonceInput);
        EdCurveOps.encodePoint(signature, pubKey);

        dig.reset();
        dig.updateTo(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(signature, 0, 32, signature, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(msgHash, 0, msgHash.length);
        nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.mulAdd(signature, 32, nonce, scalar, nonceInput);
    }


    public static Boolean verifyEd25519(byte[] message, int messageOffset, int messageLen, byte[] publicKey, byte[] signature) throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        EdPoint pubKey = new EdPoint();
        EdPointResult res = new EdPointResult();
        byte[] scalar = new byte[32];

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        /* Check for out-of-bounds s */
        if ((signature[63] & (byte) 0xe0) != 0) {
            return false;
        }

        if (!EdCurveOps.decodePoint(pubKey, publicKey)) {
            return false;
        }

        System.arraycopy(signature, 32, scalar, 0, 32);

        dig.updateTo(signature, 0, 32, signature, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(message, messageOffset, messageLen);
        byte[] nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.doubleScalarMult(res, nonce, pubKey, scalar);

        byte[] pb = new byte[32];

        EdCurveOps.encodePoint(pb, res);

        for (int i = 0; i < 32; i++) {
            if (pb[i] != signature[i]) {
                return false;
            }
        }

        return true;
    }

    public static Boolean verifyEd25519Ctx(byte[] message, int message_offset, int message_len, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if(context.length == 0 || context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        EdPoint pubKey = new EdPoint();
        EdPointResult res = new EdPointResult();
        byte[] scalar = new byte[32];

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        /* Check for out-of-bounds s */
        if ((signature[63] & (byte) 0xe0) != 0) {
            return false;
        }

        if (!EdCurveOps.decodePoint(pubKey, publicKey)) {
            return false;
        }

        System.arraycopy(signature, 32, scalar, 0, 32);

        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(signature, 0, 32, signature, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(message, message_offset, message_len);
        byte[] nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.doubleScalarMult(res, nonce, pubKey, scalar);

        byte[] pb = new byte[32];

        EdCurveOps.encodePoint(pb, res);

        for (int i = 0; i < 32; i++) {
            if (pb[i] != signature[i]) {
                return false;
            }
        }

        return true;
    }

    public static Boolean verifyEd25519Ext(byte[] message, int messageOffset, int messageLen, Boolean phflag, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (sig.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        EdPoint pubKey = new EdPoint();
        EdPointResult res = new EdPointResult();

        /* Check for out-of-bounds s */
        if ((sig[63] & (byte) 0xe0) != 0) {
            return false;
        }

        if (!EdCurveOps.decodePoint(pubKey, publicKey)) {
            return false;
        }

        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        byte[] msgHash;

        if(phflag){
            if(messageLen != 64){
                throw new CryptoException3("Bad message hash length");
            }

            msgHash = new byte[messageLen];
            System.arraycopy(message, messageOffset, msgHash, 0 , messageLen);
        } else {
            //hash
            msgHash = dig.digest(message, messageOffset, messageLen);
            dig.reset();
        }

        byte[] scalar = new byte[32];
        System.arraycopy(sig, 32, scalar, 0, 32);

        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(sig, 0, 32, sig, 0);
        dig.updateTo(publicKey, 0, 32, publicKey, 0);
        dig.update(msgHash, 0, msgHash.length);
        byte[] nonce = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(nonce);
        EdCurveOps.doubleScalarMult(res, nonce, pubKey, scalar);

        byte[] pb = new byte[32];

        EdCurveOps.encodePoint(pb, res);

        for (int i = 0; i < 32; i++) {
            if (pb[i] != sig[i]) {
                return false;
            }
        }

        return true;
    }

    /** Derive public key */
    public static void derivePublicKeyEd25519(byte[] privateKey, byte[] publicKey) throws CryptoException3 {

        if(privateKey.length != 32 || publicKey.length != 32){
            throw new CryptoException3("Bad key parameter length");
        }

        byte[] scalar;

        EdPoint pubKey = new EdPoint();
        HashAlgorithm dig = CryptoFactory.getDigest("SHA512");

        // Hash and clamp the private key
        scalar = dig.digest(privateKey, 0, privateKey.length);
        scalar[0] &= (byte) 0xf8;
        scalar[31] &= ~((byte) 0x80);
        scalar[31] |= 0x40;

        EdCurveOps.scalarMultBase(pubKey, scalar);
        EdCurveOps.encodePoint(publicKey, pubKey);
    }

    /**  Generate key pair */
    public static void generateKeyPairEd25519(byte[] publicKey, byte[] privateKey)  throws CryptoException3 {

        if(privateKey.length != 32 || publicKey.length != 32){
            throw new CryptoException3("Bad key parameter length");
        }

        CryptoFactory.getRandom("RNG").nextBytes(privateKey);

        derivePublicKeyEd25519(privateKey, publicKey);
    }


    public static void signEd448Ext(byte[] message, int messageOffset, int messageLen, Boolean phflag, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if(privateKey.length != 57 || publicKey.length != 57){
            throw new CryptoException3("Bad key parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        if(signature.length != 114){
            throw new CryptoException3("Bad signature parameter length");
        }

        Field448Element pubKey = new Field448Element();
        byte[] nonceInput;
        byte[] nonce;
        byte[] scalar;
        int[] s = new int[14];
        int[] k = new int[14];

        SpongeDigest dig = new SpongeDigest();

        byte[] msgHash;
        if(phflag){
            if(messageLen != 64){
                throw new CryptoException3("Bad message hash length");
            }

            msgHash = new byte[messageLen];
            System.arraycopy(message, messageOffset, msgHash, 0 , messageLen);
        } else {
            //hash
            dig.setBitLength(512);
            msgHash = dig.digestSlice(message, messageOffset, messageLen);
        }

        // Hash and clamp the private key
        dig.reset();
        dig.setBitLength(912);
        scalar = dig.digestSlice(privateKey, 0, 57);
        scalar[0] &= (byte) 0xfc;
        scalar[55] |= (byte) 0x80;

        EdCurveOps.decodeScalar(s, scalar);

        /* Compute extended message and nonce */
        dig.reset();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(scalar, 57, 57, scalar, 57);
        dig.update(msgHash, 0, msgHash.length);
        nonceInput = CryptoFactory.doFinal(dig);

        EdCurveOps.reduceScalar(k, nonceInput, nonceInput.length);

        /* Compute R */
        EdCurveOps.scalarMultBase(pubKey, k);
        EdCurveOps.encodePoint(signature, pubKey);

        /* Compute eddsa nonce */
        dig.reset();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(signature, 0, 57, signature, 0);
        dig.updateTo(publicKey, 0, 57, publicKey, 0);
        dig.update(msgHash, 0, msgHash.length);
        nonce = CryptoFactory.doFinal(dig);


        int[] c_nonce = new int[14];
        EdCurveOps.reduceScalar(c_nonce, nonce, nonce.length);

        // S = k*s + r.
        EdCurveOps.mulAdd(k, 14, c_nonce, 14, s, 14, ~0);
        byte[] part = new byte[56];
        EdCurveOps.encodeScalar(part, k, 56);

        System.arraycopy(part, 0, signature, 57, 56);
        signature[113] = 0;
    }

    public static void signEd448Ctx(byte[] message, int messageOffset, int messageLen, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if(privateKey.length != 57 || publicKey.length != 57){
            throw new CryptoException3("Bad key parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        if(signature.length != 114){
            throw new CryptoException3("Bad signature parameter length");
        }

        Field448Element pubKey = new Field448Element();
        byte[] scalar;
        int[] s = new int[14];
        int[] k = new int[14];

        SpongeDigest dig = new SpongeDigest();

        // Hash and clamp the private key
        dig.setBitLength(912);
        scalar = dig.digestSlice(privateKey, 0, 57);
        scalar[0] &= (byte) 0xfc;
        scalar[55] |= (byte) 0x80;

        EdCurveOps.decodeScalar(s, scalar);

        /* Compute extended message and nonce */
        dig.reset();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(scalar, 57, 57, scalar, 57);
        dig.update(message, messageOffset, messageLen);
        byte[] nonceInput = CryptoFactory.doFinal(dig);

        int[] nonce_limbs = new int[14];
        EdCurveOps.reduceScalar(nonce_limbs, nonceInput, nonceInput.length);

        /* ed448 nonce w/ context */
        EdCurveOps.scalarMultBase(pubKey, nonce_limbs);
        EdCurveOps.encodePoint(signature, pubKey);

        /* Compute eddsa nonce */
        dig.reset();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(signature, 0, 57, signature, 0);
        dig.updateTo(publicKey, 0, 57, publicKey, 0);
        dig.update(message, messageOffset, messageLen);
        nonceInput = CryptoFactory.doFinal(dig);
        EdCurveOps.reduceScalar(k, nonceInput, nonceInput.length);

        // S = k*s + r.
        EdCurveOps.mulAdd(nonce_limbs, 14, k, 14, s, 14, ~0);
        byte[] part = new byte[56];
        EdCurveOps.encodeScalar(part, nonce_limbs, 56);

        System.arraycopy(part, 0, signature, 57, 56);
        signature[113] = 0;
    }

    public static Boolean verifyEd448(byte[] message, int messageOffset, int messageLen, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 57) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (sig.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }


        Field448Wide r = new Field448Wide();
        Field448Wide a = new Field448Wide();
        Field448Wide b = new Field448Wide();
        Holder c0 = new Holder();

        Field448Element pk_point = new Field448Element();
        Field448Element r_point = new Field448Element();

        if (sig[113] != 0 || !EdCurveOps.decodePoint(pk_point, publicKey) || !EdCurveOps.decodePoint(r_point, sig)) {
            return false;
        }

        byte[] sig_scalar = new byte[57];
        int[] s = new int[14];

        System.arraycopy(sig, 57, sig_scalar, 0, sig_scalar.length);
        if (EdCurveOps.decodeScalar(s, sig_scalar) == 0) {
            return false;
        }

        /* Compute challenge hash */
        SpongeDigest dig = new SpongeDigest();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(sig, 0, 57, sig, 0);
        dig.updateTo(publicKey, 0, 57, publicKey, 0);
        dig.update(message, messageOffset, messageLen);
        byte[] hash = CryptoFactory.doFinal(dig);

        /* Compute k */
        int[] k_hash = new int[14];
        EdCurveOps.reduceScalar(k_hash, hash, hash.length);
        int[] k = new int[14];

        EdCurveOps.decodeScalar(k, sig);
        /* Compute both sides of the verification equation */
        EdCurveOps.scalarMultBase(a, s, 448);
        EdCurveOps.toExtended(b, pk_point);
        EdCurveOps.scalarMult(b, k_hash);
        EdCurveOps.toExtended(r, r_point);
        EdCurveOps.prepareAddend(c0, r);
        EdCurveOps.add(b, c0);
        EdCurveOps.normalize(a);
        EdCurveOps.normalize(b);

        return EdCurveOps.pointsEqual(b, a);
    }

    public static Boolean verifyEd448Ext(byte[] message, int messageOffset, int messageLen, Boolean phflag, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {

        if (publicKey.length != 57) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (sig.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if(context.length > 255){
            throw new CryptoException3("Bad context parameter length");
        }

        Field448Wide r = new Field448Wide();
        Field448Wide a = new Field448Wide();
        Field448Wide b = new Field448Wide();
        Holder c0 = new Holder();

        Field448Element pk_point = new Field448Element();
        Field448Element r_point = new Field448Element();

        if (sig[113] != 0 || !EdCurveOps.decodePoint(pk_point, publicKey) || !EdCurveOps.decodePoint(r_point, sig)) {
            return false;
        }

        byte[] sig_scalar = new byte[57];
        int[] s = new int[14];

        System.arraycopy(sig, 57, sig_scalar, 0, sig_scalar.length);
        if (EdCurveOps.decodeScalar(s, sig_scalar) == 0) {
            return false;
        }


        SpongeDigest dig = new SpongeDigest();

        byte[] msgHash;
        if(phflag){
            if(messageLen != 64){
                throw new CryptoException3("Bad message hash length");
            }

            msgHash = new byte[messageLen];
            System.arraycopy(message, messageOffset, msgHash, 0 , messageLen);
        } else {
            //hash
            dig.setBitLength(512);
            msgHash = dig.digestSlice(message, messageOffset, messageLen);
        }

        /* Compute challenge hash */
        dig.reset();
        dig.setBitLength(912);
        dig.updateTo(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        byte[] contextSize =  ValueConverter.encodeLength(context.length);
        dig.updateTo(contextSize, 0, contextSize.length, contextSize, 0);
        dig.updateTo(context, 0, context.length, context, 0);
        dig.updateTo(sig, 0, 57, sig, 0);
        dig.updateTo(publicKey, 0, 57, publicKey, 0);
        dig.update(msgHash, 0, msgHash.length);
        byte[] hash = CryptoFactory.doFinal(dig);

        /* Compute k */
        int[] k_hash = new int[14];
        int[] k = new int[14];
        EdCurveOps.reduceScalar(k_hash, hash, hash.length);
        EdCurveOps.decodeScalar(k, sig);

        /* Compute both sides of the verification equation */
        EdCurveOps.scalarMultBase(a, s, 448);
        EdCurveOps.toExtended(b, pk_point);
        EdCurveOps.scalarMult(b, k_hash);
        EdCurveOps.toExtended(r, r_point);
        EdCurveOps.prepareAddend(c0, r);
        EdCurveOps.add(b, c0);
        EdCurveOps.normalize(a);
        EdCurveOps.normalize(b);

        return EdCurveOps.pointsEqual(b, a);
    }

    /** derive public key */
    public static void derivePublicKeyEd448(byte[] privateKey, byte[] publicKey) throws CryptoException3 {

        if(privateKey.length != 57 || publicKey.length != 57){
            throw new CryptoException3("Bad key parameter length");
        }

        Field448Element pubKey = new Field448Element();
        int[] secret_scalar = new int[14];
        SpongeDigest dig = new SpongeDigest();

        dig.setBitLength(912);
        byte[] secret_k = dig.digestSlice(privateKey, 0, 57);
        secret_k[0] &= ~3;
        secret_k[55] |= (byte) 0x80;

        EdCurveOps.decodeScalar(secret_scalar, secret_k);
        EdCurveOps.scalarMultBase(pubKey, secret_scalar);
        EdCurveOps.encodePoint(publicKey, pubKey);
    }

    /**  Generate key pair */
    public static void generateKeyPairEd448(byte[] publicKey, byte[] privateKey)  throws CryptoException3 {

        if(privateKey.length != 57 || publicKey.length != 57){
            throw new CryptoException3("Bad key parameter length");
        }

        CryptoFactory.getRandom("RNG").nextBytes(privateKey);

        derivePublicKeyEd448(privateKey, publicKey);
    }


    public static boolean matchesKeyPair(byte[] publicKey, byte[] privateKey, boolean validate) throws CryptoException3 {
        Boolean hasPub = false;
        Boolean hasPri = false;

        Boolean valid = false;

        if (publicKey != null && publicKey.length > 0) {
            hasPub = true;
        }

        if (privateKey != null && privateKey.length > 0) {
            hasPri = true;
        }

        //at least one can be null, but not both
        if (hasPub || hasPri) {
            valid = true;
        }

        //check public key
        if (hasPub) {
            valid = valid && (publicKey.length == 32 || publicKey.length == 57);
        }
        //check private key
        if(hasPri){
            valid = valid && (privateKey.length == 32 ||  privateKey.length == 57);
            if(hasPub){
                valid = valid && (privateKey.length == publicKey.length);
            }
        }

        //key matching
        if (valid && validate) {
            if (hasPub && hasPri) {
                if (publicKey.length == 32) {
                    byte[] key = new byte[32];
                    derivePublicKeyEd25519(privateKey, key);
                    valid = ValueConverter.bytesEqual(publicKey, key);
                } else if (publicKey.length == 57) {
                    byte[] key = new byte[57];
                    derivePublicKeyEd448(privateKey, key);
                    valid = ValueConverter.bytesEqual(publicKey, key);
                } else {
                    valid = false;
                }

            }
        }
        return valid;
    }

    public static byte[] derivePublicKey(byte[] privateKey) throws CryptoException3 {
        byte[] returns;
        if(privateKey.length == 32){
            returns = new byte[32];
            derivePublicKeyEd25519(privateKey, returns);
        } else {
            returns = new byte[57];
            derivePublicKeyEd448(privateKey, returns);
        }

        return returns;

    }
}
