package GardeZa;

/**
 * The COLMETADATA token (0x81) of a TDS token stream: the definitions of the columns of the rows
 * that follow, in column order.
 */
public final class ColumnMetadataToken extends ByteTagBase {
   public final IndexDefinition[] columns;

   public ColumnMetadataToken(IndexDefinition[] columns) {
      super((byte)0x81);
      this.columns = columns;
   }
}
