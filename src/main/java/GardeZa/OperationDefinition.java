package GardeZa;

/**
 * The Rijndael cipher, as AES runs it: a 128-bit block with keys of 128 to 256 bits.
 */
public class OperationDefinition extends AesCipher {
}
