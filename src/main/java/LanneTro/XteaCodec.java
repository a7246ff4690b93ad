/*
 * Implements XXTEA over a byte array in place. The data is treated as big-endian 32-bit words, and
 * the 128-bit key is held as the four ints filled by loadKey. encryptBlocks adds the constant
 * delta to a running sum each round and mixes every word with its neighbours. decryptBlocks starts
 * the sum at delta times the round count and undoes the steps in reverse order until the sum
 * reaches zero. Both write the result back over the input.
 */
package LanneTro;

/**
 * XXTEA block encryption and decryption.
 *
 */

public class XteaCodec extends XteaBase
{

    // From 4 bytes to int, big-endian
    private static int readInt( byte[] c, int offset )
    {

        // Each shifted byte is masked so that sign extension of a negative byte cannot spill into
        // higher bits; bytes 0x12 0x34 0x56 0x78 give 0x12345678.
        return c[offset] << 24 & 0xFF000000 | c[offset + 1] << 16 & 0xFF0000 | c[offset + 2] << 8 & 0xFF00 | c[offset + 3] & 0xFF;
    }

    // From int to 4 bytes, big-endian
    private static void writeInt( int value, byte[] out, int offset )
    {

        out[offset + 0] = (byte) ( 0xFF & value >>> 24 );
        out[offset + 1] = (byte) ( 0xFF & value >>> 16 );
        out[offset + 2] = (byte) ( 0xFF & value >>> 8 );
        out[offset + 3] = (byte) ( 0xFF & value );
    }

    // Loads a 16 byte key as four ints
    static void loadKey( byte[] key, int[] keys )
    {

        // The key array needs at least 16 bytes and keys at least four slots.
        for( int i = 0; i < 4; i++ )
        {

            keys[i] = readInt( key, i * 4 );

        }

    }

    // Encrypts data
    static void encryptBlocks( byte[] data, int[] key )
    {

        // Number of 32-bit words
        int length = data.length >>> 2;
        // Only encryption checks for a minimum of two words, which is 8 bytes.
        if (length < 2) {
            throw new IllegalArgumentException("XXTEA needs at least 8 bytes of data");
        }

        // Shorter data gets more rounds: 8 bytes is 2 words, giving 52 / 2 + 6 = 32 rounds, and 16
        // bytes is 4 words, giving 19 rounds.
        int rounds = 52 / length + 6;

        int delta = 0x9E3779B9;

        int sum = 0;

        // Copy data as int values
        int values[] = new int[length];

        // Bytes beyond the last multiple of four are neither read nor written, so they pass
        // through unchanged.
        for( int i = 0; i < values.length; i++ )
        {

            values[i] = readInt( data, i * 4 );

        }

        int z = values[length - 1];

        int n;

        int p;

        int e;

        while( rounds > 0 )
        {

            sum += delta;

            // e selects the key int for each word through p & 3 ^ e.
            e = sum >>> 2 & 3;

            for( p = 0; p < length - 1; p++ )
            {

                n = values[p + 1];

                values[p] += ( z >>> 5 ^ n << 2 ) + ( n >>> 3 ^ z << 4 ) ^ ( sum ^ n ) + ( key[p & 3 ^ e] ^ z );

                z = values[p];
            }

            n = values[0];
            // After the inner loop p equals length - 1, so the last word uses key index (length -
            // 1) & 3 ^ e.
            values[length - 1] += ( z >>> 5 ^ n << 2 ) + ( n >>> 3 ^ z << 4 ) ^ ( sum ^ n ) + ( key[p & 3 ^ e] ^ z );

            z = values[length - 1];

            rounds--;
        }

        for( int i = 0; i < length; i++ )
        {

            writeInt( values[i], data, i * 4 );

        }

    }

    // Decrypts data
    static void decryptBlocks( byte[] data, int[] key )
    {

        // Number of 32-bit words
        final int length = data.length >>> 2;

        // With fewer than 4 bytes, length is 0 and this division throws ArithmeticException.
        int rounds = 52 / length + 6;
        int delta = 0x9E3779B9;
        // Int overflow wraps modulo 2^32, giving the sum that encryption reached after its last
        // round. Because delta is odd, the sum first returns to zero after exactly that many
        // subtractions.
        int sum = delta * rounds;
        int n, z;
        int p, e;

        // Copy data as int values.
        int values[] = new int[length];

        for( p = 0; p < values.length; p++ )
        {

            values[p] = readInt( data, p * 4 );

        }

        n = values[0];

        while( sum != 0 )
        {

            e = sum >>> 2 & 3;

            for( p = length - 1; p > 0; p-- )
            {

                z = values[p - 1];
                values[p] -= ( z >>> 5 ^ n << 2 ) + ( n >>> 3 ^ z << 4 ) ^ ( sum ^ n ) + ( key[p & 3 ^ e] ^ z );

                n = values[p];
            }

            // After the loop p is 0, so the first word uses key index e.
            z = values[length - 1];
            values[0] -= ( z >>> 5 ^ n << 2 ) + ( n >>> 3 ^ z << 4 ) ^ ( sum ^ n ) + ( key[p & 3 ^ e] ^ z );

            n = values[0];
            sum -= delta;

        }

        for( p = 0; p < length; p++ )
        {

            writeInt( values[p], data, p * 4 );

        }
    }

}
