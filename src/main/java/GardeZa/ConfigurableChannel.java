/*
 * Passes 8 to CipherStream4 and sets a key size of 192.
 */
package GardeZa;

public class ConfigurableChannel extends CipherStream4 {

    public ConfigurableChannel(Object pvType, Object pvBucket) {

        super(pvType, pvBucket, 8);
        setKeySize(192);

    }

}
