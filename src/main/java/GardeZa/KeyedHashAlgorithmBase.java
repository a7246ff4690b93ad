/*
 * Base for keyed digests that stores a key, cloning the array on both set and get so the caller
 * and the instance never hold the same array. getInstance rejects every name, so getDefault always
 * throws ValidationException.
 */
package GardeZa;

abstract class KeyedHashAlgorithmBase extends Digest2 {
    protected byte[] key = new byte[0];

    public static Digest2 getDefault() throws ValidationException {
        return getInstance("KeyedHashAlgorithm");
    }

    /**
     * Throws for every name, including the one getDefault passes.
     */
    public static Digest2
           getInstance(String _algName) throws ValidationException {
        throw new ValidationException("Keyed hash algorithm " + _algName +
                                              " is not supported.");
    }

    public byte[] getKey() {
        return (byte[]) key.clone();
    }

    public void setKey(byte[] value) throws ValidationException {
        key = (byte[]) value.clone();
    }

}
