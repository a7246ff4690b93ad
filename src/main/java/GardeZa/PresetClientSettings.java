package GardeZa;

/**
 * Fixed client settings preset in the constructor.
 */
public class PresetClientSettings extends SpongeDigest {

  public PresetClientSettings() {
    bufferSize = 512;
    flags = 136;
    blockSize = 256;
  }

}
