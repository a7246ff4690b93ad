/*
 * Sets the inherited sponge fields to fixed output, rate and default sizes.
 */
package LanneTro;

public class BufferSizes extends KeccakSponge
{
    public BufferSizes()
    {
        outputBits = 512;
        rate = 136;
        defaultBits = 256;
    }
}
