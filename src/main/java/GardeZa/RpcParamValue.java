package GardeZa;

/**
 * The RETURNVALUE token (0xAC) of a TDS token stream: the name, ordinal and status of an output
 * parameter, its user type, flags and type, its encryption metadata (null before version 7.4)
 * and its value.
 */
public final class RpcParamValue extends ByteTagBase {
   public final String name;
   public final int ordinal;
   public final byte status;
   public final long userType;
   public final short flags;
   public final ColumnValue2 type;
   public final RpcMeta cryptoMetadata;
   public final Object value;

   public RpcParamValue(String name, int ordinal, byte status, long userType, short flags, ColumnValue2 type, RpcMeta cryptoMetadata, Object value) {
      super((byte)0xAC);
      this.name = name;
      this.ordinal = ordinal;
      this.status = status;
      this.userType = userType;
      this.flags = flags;
      this.type = type;
      this.cryptoMetadata = cryptoMetadata;
      this.value = value;
   }
}
