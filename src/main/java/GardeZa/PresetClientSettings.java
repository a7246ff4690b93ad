package GardeZa;

/**
 * Fixed client settings preset in the constructor.
 */
public class PresetClientSettings extends SpongeDigest {

  public PresetClientSettings() {
    // SHAKE256: 512 output bits (as the capacity), a 136-byte rate, 256 default bits.
    digestBits = 512;
    rateBytes = 136;
    defaultBits = 256;
  }

}
