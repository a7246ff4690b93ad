package GardeZa;

public class MediumBlockSettings extends SpongeDigest
{

    /**
     * 256 + 168 × 8 = 1600 bits of state.
     */
    public MediumBlockSettings()
    {
        // capacity and output in bits, rate in bytes
        capacityBits = 256;
        rateBytes = 168;
        outputBits = 128;
    }
}
