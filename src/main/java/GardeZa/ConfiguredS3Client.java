package GardeZa;

/**
 * CipherStream4 created with mode 0.
 */
public class ConfiguredS3Client extends CipherStream4
{
  public ConfiguredS3Client (Object p1, Object p2)
    {
    // Mode 0 is passed unchanged to the base.
    super (p1,p2,0);
    return;
    }
  }
