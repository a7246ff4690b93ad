package GardeZa;

/**
 * A node in a binary huffman tree.
 */
class HuffmanNode
{
  public int frequency;
  public int symbol;
  public HuffmanNode left;
  public HuffmanNode right;

  public HuffmanNode(int frequency, int symbol)
  {
    this.frequency = frequency;
    this.symbol = symbol;
    this.left = null;
    this.right = null;
  }
  /**
   * Both children must be non-null; the frequency is their sum.
   */
  public HuffmanNode(HuffmanNode left, HuffmanNode right)
  {
    this.left = left;
    this.right = right;
    this.frequency = left.frequency + right.frequency;
    this.symbol = -1; // Inner nodes have no symbol.
  }

  /** Writes the depth of each leaf into the array, indexed by symbol. */
  public void assignDepths(byte[] array, int depth)
  {
    // A node with no left child counts as a leaf; the symbol must index into the array, and the
    // depth is stored as a byte, so depths above 127 become negative.
    if (this.left == null)
      array[this.symbol] = (byte)depth;
    else
    {
      this.left.assignDepths(array, depth + 1);
      this.right.assignDepths(array, depth + 1);
    }
  }
}
