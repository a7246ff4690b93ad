package LanneTro;

/**
 * Generates bytes from three running keys that are updated with each processed byte.
 */
class PseudoRandomGenerator {
    public PseudoRandomGenerator() {
        register = 0;
        accumulator = 0;
        checksum = 0;
    }

    public byte nextByte() {
        int i = checksum;

        // Setting bit 1 makes i at least 2, so the product below is never zero.
        i &= 65535;
        i |= 2;

        i = i * (i ^ 1);

        // Returns bits 8 to 15 of the product.
        return (byte) (i >> 8);
    }

    public void update(byte b) {
        register = ByteMixer.mix(register, b);

        // Combines the low byte of register and a fixed multiplier, plus 1, into the accumulator;
        // the arithmetic wraps silently on int overflow.
        accumulator += (register & 255);
        accumulator = (accumulator * 134775813 + 1);

        // Only the top byte of the accumulator feeds the checksum that nextByte reads.
        checksum = ByteMixer.mix(checksum, (byte) (accumulator >> 24));
    }

    private int register;
    private int accumulator;
    private int checksum;
}
