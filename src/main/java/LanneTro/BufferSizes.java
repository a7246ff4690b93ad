package LanneTro;

public class BufferSizes extends KeccakSponge
{
    public BufferSizes()
    {
        maxOutputBits = 512;
        // 136-byte rate leaves a 64-byte (512-bit) capacity in the 200-byte Keccak state.
        rateBytes = 136;
        defaultBits = 256;
    }
}
