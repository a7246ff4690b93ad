/*
 * Implements DSA key generation, signing and verification with BigInteger arithmetic. The domain
 * parameters p, q and g and the key pair live in fields, and a null generator means none are set.
 * getCredentials generates them on first use, exportParametersGenerating can pick the seed-based
 * generateFipsParameters instead, and importParameters replaces them. sign draws fresh k values
 * until r and s each fill exactly q's byte length, then emits raw r||s or a DER sequence. verify
 * accepts either layout, and reset clears everything so the next export builds new parameters.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 *  DSA
 *  <p>
 *  A digital-signature algorithm class.
 *  </p>
 */
public class DsaSigner extends AbstractCredentialProvider
{
    static private BigInteger two = BigInteger.valueOf( 2 );
    /**
     * Modulus that wraps seed sums to 160 bits in generateFipsParameters, so seed + offset never
     * needs more than 20 bytes.
     */
    static private BigInteger twoTo160 = two.pow( 160 );

    /**
     * Number of p candidates tried with the current seed; generateFipsParameters starts over with
     * a new seed once this reaches 4096.
     */
    private int counter = 0;

    /**
     * Hashes the seeds and seed offsets in generateFipsParameters; reset replaces it with a fresh
     * instance.
     */
    private Digest digest = new Sha1Algorithm( );

    private BigInteger primeP = null;
    private BigInteger primeQ = null;
    /**
     * A null value here means no parameters are set: sign and verify throw, and getCredentials
     * generates a new set.
     */
    private BigInteger generator = null;
    private BigInteger publicKey = null;
    private BigInteger privateKey = null;
    /**
     * Seed from which generateFipsParameters derived the current q and p.
     */
    private BigInteger seed = null;

    /**
     * Read only by importParameters, which then runs checkKeySizes for a p of illegal bit length.
     */
    private boolean validate = false;

    /**
     * 0 gives raw r||s and 1 gives DER; any other value makes sign throw after r and s are
     * computed.
     */
    private int format = 0;

    public DsaSigner( ) {

        this( false );
    }

    public DsaSigner(
        boolean validate ) {

        this.validate = validate;

        // generateParameters checks keySizeValue against the same 512, 4096 and 64 bounds; 1024
        // stays in use until importParameters replaces it.
        legalKeySizes = new Entry [] {
            new Entry( 512, 4096, 64 )
        };
        keySizeValue = 1024;
    }

    /**
     *  Sets the format of the signature.
     *
     *  @param format There are two formats, 0 and 1.
     */
    public void setSignatureFormat(
        int format ) {

        this.format = format;
    }

    /**
     *  Signs the specified message using DSA private key embedded in the class.
     *
     *  @param dataToBeSigned The message (typically a hash of some data) to be signed.
     *
     *  @return digital signature bytes
     *
     *  @throws   CryptoException2 If no parameters or private key are set, or the signature format is unknown.
     */
    public byte [] sign(
        byte [] dataToBeSigned )
        throws
            CryptoException2
    {
        if ( dataToBeSigned == null ) {

            throw(
                new NullArgumentException3( "rgbHash" )
            );
        }
        else
        if ( generator == null ) {

            throw(
                new CryptoException2( "DSA parameters not set." )
            );
        }
        else
        if ( privateKey == null ) {

            throw(
                new CryptoException2( "Cannot sign without a private key." )
            );
        }
        // Length in bytes of q, and so of k, r and s: a 160-bit q gives 20, 224 bits give 28 and
        // 256 bits give 32.
        int byteSize = primeQ.bitLength( ) / 8;
        while ( true ) {

            // Each pass draws a new k; a k of zero or one not below q is discarded and the loop
            // draws again.
            byte [] kBytes = CryptoUtils3.randomBytes( byteSize );

            BigInteger k = new BigInteger( 1, kBytes );

            if  (
                    !k.equals( BigInteger.ZERO ) &&
                    k.compareTo( primeQ ) < 0
                ) {
                // Keeps only the leftmost q-length bits of the hash. A 32-byte hash with a 160-bit
                // q is shifted right by 256 - 160 = 96 bits, and a hash no longer than q is used
                // whole.
                BigInteger m = new BigInteger( 1, dataToBeSigned ).shiftRight( Math.max( 0, dataToBeSigned.length * 8 - primeQ.bitLength( ) ) );
                // r = (g^k mod p) mod q and s = k^-1 (m + x r) mod q, where x is the private key.
                BigInteger r = generator.modPow( k, primeP ).mod( primeQ );
                BigInteger s = k.modInverse( primeQ ).multiply( ( m.add( privateKey.multiply( r ) ) ) ).mod( primeQ );
                byte []    rBytes =  CryptoUtils3.toUnsignedBytes( r );
                byte []    sBytes =  CryptoUtils3.toUnsignedBytes( s );

                // A leading zero byte makes r or s shorter than byteSize, and the fixed-width raw
                // layout cannot hold that. Such a k is therefore dropped and another drawn,
                // whichever format is chosen.
                if  (
                        rBytes.length == byteSize &&
                        sBytes.length == byteSize
                    ) {
                    byte [] derSig = null;
                    if ( format == 0 ) {
                        // Raw layout: r then s, each byteSize bytes long, for example 40 bytes for
                        // a 160-bit q; verify splits it back at q's byte length.
                        derSig = new byte [ rBytes.length + sBytes.length ];
                        System.arraycopy( rBytes, 0, derSig, 0, rBytes.length );
                        System.arraycopy( sBytes, 0, derSig, rBytes.length, sBytes.length );
                    }
                    else
                    if ( format == 1 ) {
                        int index = 0;
                        // Format 1 is a DER SEQUENCE of two INTEGERs. Each length fits in one
                        // byte, e.g. 20 + 20 + 4 = 44, and a leading zero is added where the top
                        // bit is set.
                        rBytes = r.toByteArray( );
                        sBytes = s.toByteArray( );
                        // Two bytes for the sequence header and two for each INTEGER header, plus
                        // the signed contents.
                        derSig = new byte [ 2 + 2 + 2 + rBytes.length + sBytes.length ];
                        derSig[ index++ ] = 0x30;
                        derSig[ index++ ] = (byte) ( ( ( rBytes.length + sBytes.length + 4 ) ) & 0xFF );
                        derSig[ index++ ] = 0x02;
                        derSig[ index++ ] = (byte) ( rBytes.length & 0xFF );
                        System.arraycopy( rBytes, 0, derSig, index, rBytes.length );
                        index += rBytes.length;
                        derSig[ index++ ] = 0x02;
                        derSig[ index++ ] = (byte) ( sBytes.length & 0xFF );
                        System.arraycopy( sBytes, 0, derSig, index, sBytes.length );
                    }
                    else {
                        throw(
                            new CryptoException2( "Unknown signature format" )
                        );
                    }
                    return derSig;
                }
            }
        }
    }

    
    /**
     *  Generates new domain parameters and a new public / private key pair.
     */
    private void generateParameters( )
        throws
            CryptoException2
    {
        int bitSize = 0;

        Random rnd = new SecureRandom( );

        // If keySizeValue is outside the legal range, bitSize stays 0.
        if ( keySizeValue >= 512 && keySizeValue <= 4096 && keySizeValue % 64 == 0 ) {

            // q's bit length follows the size of p: 1024 gives 160, 2048 gives 224, and 3072 or
            // more gives 256.
            if ( keySizeValue < 2048 ) {

                bitSize = 160;
            }
            else
            if ( keySizeValue < 3072 ) {

                bitSize = 224;
            }
            else {

                bitSize = 256;
            }
        }
        // q is sought among bitSize-bit values and p among keySizeValue-bit values, for example
        // 2^159 to 2^160 - 1 for q.
        BigInteger minValue_Q = two.pow( bitSize - 1 );
        BigInteger maxValue_Q = two.pow( bitSize ).subtract( BigInteger.ONE );

        BigInteger minValue_P = two.pow( keySizeValue - 1 );
        BigInteger maxValue_P = two.pow( keySizeValue ).subtract( BigInteger.ONE );

        // When the second search returns null, this q is discarded and both values are sought
        // again; the loop ends only with a non-null p.
        while ( true ) {

            primeQ = CryptoUtils3.findRandomRoot( minValue_Q, maxValue_Q, BigInteger.ZERO, BigInteger.ONE, rnd );
            primeP = CryptoUtils3.findRandomRoot( minValue_P, maxValue_P, BigInteger.ONE, primeQ, rnd );

            if ( primeP != null ) {

                break;
            }
        }
        // Tries h = 2, 3, ... and keeps the first g = h^((p - 1) / q) mod p that is above 1;
        // generateFipsParameters runs the same search.
        BigInteger candidate = two;
        BigInteger expNum = ( primeP.subtract( BigInteger.ONE ).divide( primeQ ) );
        while ( candidate.compareTo( primeP.subtract( BigInteger.ONE ) ) < 0 ) {

            generator = candidate.modPow( expNum, primeP );
            if ( generator.compareTo( BigInteger.ONE ) > 0 ) {

                break;
            }
            candidate = candidate.add( BigInteger.ONE );
        }
        // x is redrawn until 0 < x < q, so a draw of zero, or one at or above q, never becomes the
        // key.
        privateKey = new BigInteger( bitSize, rnd );

        while ( privateKey.compareTo( BigInteger.ZERO ) <= 0 || privateKey.compareTo( primeQ ) >= 0 ) {

            privateKey = new BigInteger( bitSize, rnd );
        }
        // y = g^x mod p, computed from the x just drawn.
        publicKey = generator.modPow( privateKey, primeP );
    }

    /**
     *  Generates DSA domain parameters from a random 160-bit seed and a SHA-1 digest,
     *  then a new public / private key pair.
     */
    private void generateFipsParameters( )
        throws
            CryptoException2
    {
        Random rnd = new SecureRandom( );
        // A new 20-byte seed is drawn for each round; the outer loop starts a new round whenever
        // 4096 p candidates fail.
        byte [] seedBytes = new byte [ 160 / 8 ];
        boolean found = false;
        while ( !found ) {

            do {

                rnd.nextBytes( seedBytes );

                seed = new BigInteger( 1, seedBytes );

                // Through the twoTo160 modulus, seed + 1 wraps to 0 past 2^160 - 1 before it is
                // hashed.
                byte [] SeedPlusOneBytes = CryptoUtils3.toUnsignedBytes( ( seed.add( BigInteger.ONE ) ).mod( twoTo160 ) );

                byte [] U1 = digest.computeHash( seedBytes );
                byte [] U2 = digest.computeHash( SeedPlusOneBytes );
                // U = H(seed) XOR H(seed + 1) over 20 bytes, the digest length this loop relies
                // on.
                byte [] U = new byte [ 20 ];
                for ( int i = 0; i < U.length; i++ ) {

                    U[ i ] = (byte) ( U1[ i ] ^ U2[ i ] );
                }
                // Setting the top bit makes q exactly 160 bits long and setting the lowest bit
                // makes it odd. The probable-prime test with certainty 20 then decides whether a
                // new seed is needed.
                U[  0 ] |= (byte) 0x80;
                U[ 19 ] |= (byte) 0x01;

                primeQ = new BigInteger( 1, U );
            }
            while ( !primeQ.isProbablePrime( 20 ) );

            int offset = 2;
            // p is built from n + 1 hashes, with the last cut to b bits: for keySizeValue 1024, n
            // = 6 and b = 63.
            int n = ( keySizeValue - 1 ) / 160;
            int b = ( keySizeValue - 1 ) % 160;
            BigInteger V = null;
            counter = 0;
            // Each try hashes seed + offset + i; offset starts at 2, so these inputs never repeat
            // the seed and seed + 1 that were hashed for q.
            while ( counter < 4096 ) {
                for ( int i = 0; i <= n; i++ ) {
                    byte [] SeedPlusNPlusOneBytes = CryptoUtils3.toUnsignedBytes( ( seed.add( BigInteger.valueOf( offset ) ).add( BigInteger.valueOf( i ) ).mod( twoTo160 ) ) );
                    BigInteger W = new BigInteger( 1, digest.computeHash( SeedPlusNPlusOneBytes ) );
                    if ( i == 0 ) {

                        V = W;
                    }
                    else
                    if ( i == n ) {

                        // The last hash adds only its low b bits, so for 1024 bits V stays below
                        // 2^(960 + 63) = 2^1023.
                        V = V.add( W.mod( two.pow( b ) ).multiply( two.pow( i * 160 ) ) );
                    }
                    else {

                        V = V.add( W.multiply( two.pow( i * 160 ) ) );
                    }
                }

                // Adding 2^(keySizeValue - 1) sets the top bit, which puts X in [2^1023, 2^1024)
                // for 1024 bits.
                BigInteger X = V.add( two.pow( keySizeValue - 1 ) );
                // Subtracting (X mod 2q) - 1 makes p congruent to 1 mod 2q, so q divides p - 1
                // exactly for the generator exponent. The result can drop below 2^(L - 1), and the
                // next check rejects that case.
                primeP = X.subtract( X.mod( two.multiply( primeQ ) ).subtract( BigInteger.ONE ) );

                if  (
                        primeP.compareTo( two.pow( keySizeValue - 1 ) ) >= 0 &&
                        primeP.isProbablePrime( 10 )
                    ) {
                    found = true;
                    break;
                }
                // A failed candidate moves offset past the n + 1 inputs just hashed, so the next
                // try hashes new ones.
                offset = offset + n + 1;
                counter++;
            }
        }
        BigInteger candidate = two;
        BigInteger expNum = ( primeP.subtract( BigInteger.ONE ).divide( primeQ ) );
        while ( candidate.compareTo( primeP.subtract( BigInteger.ONE ) ) < 0 ) {

            generator = candidate.modPow( expNum, primeP );
            if ( generator.compareTo( BigInteger.ONE ) > 0 ) {

                break;
            }
            candidate = candidate.add( BigInteger.ONE );
        }
        // A 160-bit x is drawn regardless of keySizeValue, which matches the 160-bit q built here.
        privateKey = new BigInteger( 160, rnd );

        while ( privateKey.compareTo( BigInteger.ZERO ) <= 0 || privateKey.compareTo( primeQ ) >= 0 ) {

            privateKey = new BigInteger( 160, rnd );
        }
        publicKey = generator.modPow( privateKey, primeP );
    }

    @Override
    public DsaKey3 getCredentials( boolean privateMaterial )
        throws
            CryptoException2 {

        // When no parameters exist, the range-based generateParameters builds them here;
        // exportParametersGenerating runs generateFipsParameters first when asked.
        if ( generator == null ) {

            generateParameters( );
        }

        DsaKey3 params = new DsaKey3( );
        params.p = CryptoUtils3.toUnsignedBytes( primeP );
        params.q = CryptoUtils3.toUnsignedBytes( primeQ );
        params.g = CryptoUtils3.toUnsignedBytes( generator );
        // publicValue is left unset when there is no public key.
        if ( publicKey != null ) {

            params.publicValue = CryptoUtils3.toUnsignedBytes( publicKey );
        }
        // The private value is exported only on request, so a default export carries p, q, g and
        // y.
        if ( privateMaterial ) {

            params.privateValue = CryptoUtils3.toUnsignedBytes( privateKey );
        }
        return params;
    }

    public DsaKey3 exportParametersGenerating(
        boolean includePrivateParameters,
        boolean generateNewOnFail )
        throws
            CryptoException2 {

        // With generateNewOnFail false and no parameters, getCredentials still generates them, but
        // through generateParameters.
        if ( generator == null && generateNewOnFail ) {

            generateFipsParameters( );
        }
        return getCredentials( includePrivateParameters );
    }

    public void importParameters(
        DsaKey3 parameters )
        throws
            CryptoException2 {
        BigInteger p = null;
        BigInteger q = null;
        // Rejects a missing p, q or g, a p or q whose low 32 bits (intValue) are zero, and input
        // with neither a public nor a private value. p and q are parsed inside the test so the
        // later steps can reuse them.
        if (
            parameters.p == null ||
            ( p = new BigInteger( 1, parameters.p ) ).intValue( ) == 0 ||
            parameters.q == null ||
            ( q = new BigInteger( 1, parameters.q ) ).intValue( ) == 0 ||
            parameters.g == null || 
            ( parameters.publicValue == null &&
                parameters.privateValue == null
            )
        ) {
            throw(
                new CryptoException2( "Specified DSA parameters are invalid." )
            );
        }
        // For an illegal size, validation only calls checkKeySizes, and keySizeValue is still taken
        // from p afterwards.
        if ( validate && !CryptoUtils3.isValidSize( legalKeySizes, p.bitLength( ) ) ) {

            CryptoUtils3.checkKeySizes( legalKeySizes );
        }
        // The key size always follows p's bit length; for example, a 2048-bit p sets 2048.
        keySizeValue = p.bitLength( );

        primeP = p;
        primeQ = q;

        generator = new BigInteger( 1, parameters.g );

        if ( parameters.publicValue != null ) {

            publicKey = new BigInteger( 1, parameters.publicValue );
        }
        else {

            // Without a public value, y is derived as g^x mod p from the private value, which the
            // check above guarantees is present.
            publicKey = generator.modPow( new BigInteger( 1, parameters.privateValue ), primeP );
        }

        if ( parameters.privateValue != null ) {

            privateKey = new BigInteger( 1, parameters.privateValue );
        }
        else {

            // Importing only a public key clears any earlier private key, so a later sign throws.
            privateKey = null;
        }
    }

    /**
     *  Signs the hash value.
     *
     *  @param algorithm The name or OID of the hash algorithm.
     *  @param dataToBeSigned The data that has been hashed using the algorithm specified by `algorithm`.
     *  @return A digital signature for the hash value.
     *
     * @throws   CryptoException2 If `algorithm` is not a supported hash algorithm.
     */
    public byte [] signWithAlgorithm(
        byte [] dataToBeSigned,
        String algorithm )
        throws
            CryptoException2
    {
        if ( dataToBeSigned == null ) {

            throw(
                new NullArgumentException3( "rgbHash" )
            );
        }
        else
        if  (
                algorithm == null ||
                (   
                    !algorithm.equals( "SHA1" )         &&
                    !algorithm.equals( "1.3.14.3.2.26" )&&
                    !algorithm.equals( "SHA256" )       &&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.1" )&&
                    !algorithm.equals( "SHA384" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.2" )&&
                    !algorithm.equals( "SHA512" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.3" )&&
                    !algorithm.equals( "SHA224" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.4" )&&
                    !algorithm.equals( "RIPEMD160" )
                )
            )
        {

            throw(
                new CryptoException2( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." )
            );
        }
        else {

            // The name only gates the call; the hash is signed as given, and sign truncates it to
            // q's bit length.
            return sign( dataToBeSigned );
        }
    }

    /**
     *  Verifies a digital signature for the given hash value with the public key.
     *
     *  @param signedData      The hash value, computed with the algorithm specified by `algorithm`.
     *  @param algorithm       The name or OID of the hash algorithm.
     *  @param dataToBeSigned  The signature to verify.
     *
     *  @return true if the signature for the hash value is valid; otherwise, false.
     *
     * @throws   CryptoException2  An invalid hash algorithm name is passed to
     * `algorithm`.
     */
    public boolean verifyWithAlgorithm(
        byte [] signedData,
        String algorithm,
        byte [] dataToBeSigned )
        throws
            CryptoException2
    {
        if ( signedData == null ) {

            throw(
                new NullArgumentException3( "rgbHash" )
            );
        }
        else
        if  (
                algorithm == null ||
                (   
                    !algorithm.equals( "SHA1" )         &&
                    !algorithm.equals( "1.3.14.3.2.26" )&&
                    !algorithm.equals( "SHA256" )       &&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.1" )&&
                    !algorithm.equals( "SHA384" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.2" )&&
                    !algorithm.equals( "SHA512" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.3" )&&
                    !algorithm.equals( "SHA224" )&&
                    !algorithm.equals( "2.16.840.1.101.3.4.2.4" )&&
                    !algorithm.equals( "RIPEMD160" )
                )
            )
        {

            throw(
                new CryptoException2( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." )
            );
        }
        else {

            // As in signWithAlgorithm, the name only gates the call, and verify reads the hash the
            // same way sign does.
            return verify( signedData, dataToBeSigned );
        }
    }

    /**
     *  Verifies a digital signature for the given hash value with the public key.
     *
     *  @param signedData      The hash value that has been signed.
     *  @param dataToBeSigned  The signature to verify
     *
     *  @return true if the signature for the hash value is valid; otherwise, false.
     *
     *  @throws   CryptoException2 If the DSA parameters are not set.
     */
    public boolean verify(
        byte [] signedData,
        byte [] dataToBeSigned )
        throws
            CryptoException2
    {
        if ( signedData == null ) {

            throw(
                new NullArgumentException3( "rgbHash" )
            );
        }
        else
        if ( dataToBeSigned == null ) {

            throw(
                new NullArgumentException3( "rgbSignature" )
            );
        }
        else
        if ( generator == null ) {

            throw(
                new CryptoException2( "DSA parameters not set." )
            );
        }
        else
        if ( !isDerEncoded( dataToBeSigned ) && dataToBeSigned.length < primeQ.bitLength( ) / 8 ) {

            // A raw signature shorter than q's byte length cannot hold r, so it fails at once.
            return false;
        }
        byte [] rSig = null;
        byte [] sSig = null;
        int blockLen;

        // A DER-looking signature is parsed as a sequence; anything else is split, with the first
        // q-length bytes as r and the rest as s.
        if ( isDerEncoded( dataToBeSigned ) ) {
            // Sequence length, which is compared with the parsed lengths at the end.
            byte totalLen = dataToBeSigned[ 1 ];
            // Index 2 holds the INTEGER tag that isDerEncoded already checked, so r's length is
            // read from index 3.
            int offset = 3;

            // A length byte of 128 or more reads as negative and fails the rLen <= 0 test.
            int rLen = dataToBeSigned[ offset++ ];
            // The + 2 keeps room for s's tag and length bytes after r.
            if ( rLen <= 0 || offset + rLen + 2 > dataToBeSigned.length ) {

                return false;
            }
            rSig = new byte [ rLen ];
            System.arraycopy( dataToBeSigned, offset, rSig, 0, rSig.length );
            // Skips r and s's INTEGER tag, landing on s's length byte.
            offset += rSig.length + 1;
            if ( ( blockLen = dataToBeSigned[ offset++ ] ) <= 0 || offset + blockLen > dataToBeSigned.length ) {

                return false;
            }
            sSig = new byte [ blockLen ];
            System.arraycopy( dataToBeSigned, offset, sSig, 0, sSig.length );
            // The header must count both contents plus four tag and length bytes: an r of 20 bytes
            // and an s of 21 bytes need 45.
            if ( totalLen != rSig.length + sSig.length + 4 ) {

                return false;
            }
        }
        else {

            // In the raw layout, r must be exactly as long as q.
            int qLen = primeQ.bitLength( ) / 8;
            rSig = new byte [ qLen ];
            System.arraycopy( dataToBeSigned, 0, rSig, 0, qLen );
            // s takes every byte after r, so a 40-byte signature with a 160-bit q splits into 20
            // and 20; if no byte is left for s, the signature is invalid.
            if ( ( blockLen = dataToBeSigned.length - qLen ) <= 0 ) {

                return false;
            }
            sSig = new byte [ blockLen ];
            System.arraycopy( dataToBeSigned, qLen, sSig, 0, dataToBeSigned.length - qLen );
        }
        BigInteger r = new BigInteger( 1, rSig );
        BigInteger s = new BigInteger( 1, sSig );
        // r and s outside 1..q-1 are rejected before any inverse is taken, so modInverse never
        // sees zero.
        if  (
                BigInteger.ZERO.compareTo( r ) < 0 &&
                primeQ.compareTo( r ) > 0
            ) {

            if  (
                    BigInteger.ZERO.compareTo( s ) < 0 &&
                    primeQ.compareTo( s ) > 0
                ) {
                // Truncates the hash exactly as sign does, so both sides use the same m.
                BigInteger m = new BigInteger( 1, signedData ).shiftRight( Math.max( 0, signedData.length * 8 - primeQ.bitLength( ) ) );
                // w = s^-1, u1 = m w mod q and u2 = r w mod q; v = (g^u1 y^u2 mod p) mod q must
                // equal r for the signature to hold.
                BigInteger w = s.modInverse( primeQ );
                BigInteger u1 = m.multiply( w ).mod( primeQ );
                BigInteger u2 = r.multiply( w ).mod( primeQ );
                BigInteger v = ( generator.modPow( u1, primeP ).multiply( publicKey.modPow( u2, primeP ) ) ).mod( primeP ).mod( primeQ );
                return v.equals( r );
            }
        }
        return false;
    }

    /**
     *  Clears any parameters/settings.
     */
    public void reset( ) {
        // validate, format and keySizeValue are kept; clearing generator makes the next
        // getCredentials or export generate again.
        counter = 0;
        digest = new Sha1Algorithm( );
        primeP = null;
        primeQ = null;
        generator = null;
        publicKey = null;
        privateKey = null;
        seed = null;
    }

    /**
     * Walks the layout 0x30 len 0x02 rLen r 0x02 sLen s, needing at least 6 bytes and never
     * reading the contents. For the 46 bytes 30 2C 02 14 [20] 02 14 [20]: 2 + 44 fits, r is
     * skipped to index 24, the 0x02 there moves to 25, and adding 20 gives 45, which is below 46,
     * so it returns true.
     */
    private static boolean isDerEncoded(
        byte [] bytes ) {

        boolean result = false;
        if ( !( result = ( bytes != null && bytes.length >= 2 + 2 + 1 + 1 ) ) ) {

            return false;
        }
        int index = 0;
        if ( !( result = bytes[ index++ ] == 0x30 ) ) {

            return false;
        }
        else
        if ( index + ( bytes[ index++ ] & 0xFF ) > bytes.length ) {

            return false;
        }
        else
        if ( ( result = bytes[ index++ ] == 0x02 ) ) {

            // Adds the length byte plus r's contents, leaving index on the second INTEGER tag.
            index += ( bytes[ index ] & 0xFF ) + 1;
        }
        else {

            return false;
        }
        if ( ( result = ( index + 1 < bytes.length ) ) ) {

            if ( ( result = bytes[ index++ ] == 0x02 ) ) {

                // Index ends on s's last byte, which must lie inside the array.
                index += ( bytes[ index ] & 0xFF );
            }
            else {

                return false;
            }
        }
        else {

            return false;
        }
        return ( result = ( index < bytes.length ) );
    }
}
