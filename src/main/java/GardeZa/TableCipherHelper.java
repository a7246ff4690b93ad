package GardeZa;

/**
 * Blowfish under the name the default provider uses: the settings of BlockCipherConfig64 (keys of
 * 1 to 448 bits, 64-bit blocks).
 */
public class TableCipherHelper extends BlockCipherConfig64
{
}
