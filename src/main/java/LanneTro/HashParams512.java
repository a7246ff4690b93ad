package LanneTro;

/**
 * Fixed parameters: a 512-bit output, a 136-byte rate and 256 in securityBits.
 */
public class HashParams512 extends ShakeDigest {

    public HashParams512() {
        digestLength = 512;
        rateBits = 136;
        securityBits = 256;
    }
}
