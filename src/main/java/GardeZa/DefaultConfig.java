package GardeZa;

/**
 * Adds nothing to BaseConfig.
 */
public class DefaultConfig extends BaseConfig {

}
