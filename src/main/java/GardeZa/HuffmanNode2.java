/*
 * Node of a Huffman tree. Leaves hold a symbol in code, while internal nodes sum their children's
 * weights and use -1. assignCodes writes each leaf's depth into codeLengths at that leaf's symbol.
 */
package GardeZa;

class HuffmanNode2 {

  public int weight;
  public int code;
  public HuffmanNode2 left, right;

  public HuffmanNode2(int weight, int value) {
    this.weight = weight;
    this.code = value;
    this.left = null;
    this.right = null;
  }

  public HuffmanNode2(HuffmanNode2 left, HuffmanNode2 right) {
    this.left = left;
    this.right = right;
    this.weight = left.weight + right.weight;
    this.code = -1;
  }

  /**
   * A node with no left child counts as a leaf. Called on the root with level 0, a root holding
   * two leaves gives each leaf length 1.
   */
  public void assignCodes(byte[] codeLengths, int level) {
    if (this.left == null) {
      codeLengths[this.code] = (byte) level;
    } else {
      left.assignCodes(codeLengths, level + 1);
      right.assignCodes(codeLengths, level + 1);
    }
  }
}
