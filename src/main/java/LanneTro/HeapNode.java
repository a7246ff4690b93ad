package LanneTro;

/**
 * A node of a Huffman tree: a leaf holds a symbol and its weight, an inner node joins two nodes
 * and weighs their sum. The key is the weight the heap orders by.
 */
class HeapNode {
  int key;
  int symbol = -1;
  private HeapNode left;
  private HeapNode right;

  HeapNode(short weight, int symbol) {
    this.key = weight;
    this.symbol = symbol;
  }

  HeapNode(HeapNode left, HeapNode right) {
    this.left = left;
    this.right = right;
    this.key = left.key + right.key;
  }

  /**
   * Stores the depth of every leaf below this node, at the given depth, as the code length of its
   * symbol.
   */
  void assignDepths(byte[] lengths, int depth) {
    if (left == null) {
      lengths[symbol] = (byte) depth;
      return;
    }
    left.assignDepths(lengths, depth + 1);
    right.assignDepths(lengths, depth + 1);
  }
}
