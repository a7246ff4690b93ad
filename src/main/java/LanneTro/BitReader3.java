package LanneTro;

/**
 * The bit input of the Huffman decoder; BitReader does the reading.
 */
public class BitReader3 extends BitReader {
}
