package GardeZa;

/**
 * XTEA key schedule and block steps for the block cipher filters; the rounds live in XteaCipher2.
 */
class OperationKind {

    static void loadKey(byte[] keyBytes, int[] key) {
        XteaCipher2.loadKey(keyBytes, key);
    }

    static void expandKey(byte[] keyBytes, int[] key) { loadKey(keyBytes, key); }

    static void encrypt(byte[] block, int[] key, int rounds, int mode) {
        XteaCipher2.encipher(block, key, rounds, mode);
    }

    static void decrypt(byte[] block, int[] key, int rounds, int mode) {
        XteaCipher2.decipher(block, key, rounds, mode);
    }
}
