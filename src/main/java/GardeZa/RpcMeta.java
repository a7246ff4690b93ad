package GardeZa;

/**
 * The encryption metadata of a returned parameter: its user type, base type, the encryption
 * algorithm and its name, the encryption type and the normalization version.
 */
public final class RpcMeta {
   public final long userType;
   public final ColumnValue2 baseType;
   public final byte algorithm;
   public final String algorithmName;
   public final byte encryptionType;
   public final byte normalizationVersion;

   public RpcMeta(long userType, ColumnValue2 baseType, byte algorithm, String algorithmName, byte encryptionType, byte normalizationVersion) {
      this.userType = userType;
      this.baseType = baseType;
      this.algorithm = algorithm;
      this.algorithmName = algorithmName;
      this.encryptionType = encryptionType;
      this.normalizationVersion = normalizationVersion;
   }
}
