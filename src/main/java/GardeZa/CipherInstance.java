package GardeZa;

/**
 * The block transform under the name some callers use; its members are those of BlockTransform2.
 */
public interface CipherInstance extends BlockTransform2 {
}
