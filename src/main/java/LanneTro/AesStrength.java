/*
 * Maps strength code 1, 2 or 3 to a key length of 16, 24 or 32 bytes, keeps half that length too,
 * and rejects any other code with an IOException.
 */
package LanneTro;

import java.io.IOException;

class AesStrength
{
	private int keyBytes = 0; // number of bytes in a key
    private int halfKeyBytes = 0; // number of bytes in a half key


    public int getKeyBytes() {
        return keyBytes;
    }

    public int getHalfKeyBytes() {
        return halfKeyBytes;
    }

    public AesStrength(int keySize) throws IOException
    {
        if (keySize == 3) {
            this.keyBytes = 32;
        } else if (keySize == 2) {
            this.keyBytes = 24;
        } else if (keySize == 1) {
            this.keyBytes = 16;
        } else {
            throw new IOException("Unknown level of AES encryption strength.");
        }

        // Every accepted length is even, so halving is exact; for example, 24 gives 12.
        this.halfKeyBytes = this.keyBytes / 2;
    }
}
