/*
 * Sets fixed parameters: hashSize 256, blockSize 168, securityBits 128.
 */
package LanneTro;

public class HashParams256 extends SpongeOutput {

    public HashParams256() {
        hashSize = 256;
        blockSize = 168;
        securityBits = 128;
    }
}
