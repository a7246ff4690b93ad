package GardeZa;

public class LargeBlockSettings extends SpongeDigest
{

    /**
     * 512 + 136 × 8 = 1600 bits of state.
     */
    public LargeBlockSettings()
    {
        // capacity and output in bits, rate in bytes
        capacityBits = 512;
        rateBytes = 136;
        outputBits = 256;
    }
}
