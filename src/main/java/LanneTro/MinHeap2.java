/*
 * Array-backed binary min-heap of HeapNode entries ordered by key, with the children of slot i at
 * 2i + 1 and 2i + 2. The constructor builds it bottom-up from the nonzero entries of a short
 * array, extractMin moves the last entry to the root and sifts it down, and insert moves parents
 * down until the new node's slot is found.
 */
package LanneTro;

class MinHeap2 {
  /**
   * Key used for a child position past size in siftDown, so only keys below it count as smaller.
   */
  public static int INFINITY = 50000000;

  HeapNode[] nodes;
  public int size = 0;

  private void siftDown(int index) {
    int lvch = (2 * index + 1 < size) ? nodes[2 * index + 1].key : INFINITY;
    int rvch = (2 * index + 2 < size) ? nodes[2 * index + 2].key : INFINITY;
    int i = index;
    if (lvch < nodes[index].key) {
      i = 2 * index + 1;
    }
    if (rvch < nodes[i].key) {
      i = 2 * index + 2;
    }
    if (i != index) {
      HeapNode temp = nodes[index];
      nodes[index] = nodes[i];
      nodes[i] = temp;
      siftDown(i);
    }
  }

  /**
   * Each nonzero k[i] becomes a node with key k[i] and index i; fewer than two such entries raises
   * code 132, and max must cover them all.
   */
  public MinHeap2(short[] k, int max) throws SshException {
    nodes = new HeapNode[max];
    size = 0;
    for (int i = 0; i < k.length; i++) {
      if (k[i] != 0) {
        nodes[size++] = new HeapNode(k[i], i);
      }
    }
    if (size < 2) {
      throw new SshException(132,
                             "Trivial heap exception.");
    }
    // Sifting from the last parent back to the root makes every subtree a heap.
    for (int i = size / 2 - 1; i >= 0; --i) {
      siftDown(i);
    }
  }

  public HeapNode extractMin() throws SshException {
    HeapNode node;

    if (size < 1) {
      throw new SshException(199,
                             "extract attempted of empty heap");
    }
    node = nodes[0];
    nodes[0] = nodes[size - 1];
    size = size - 1;
    siftDown(0);
    return node;

  }

  public void insert(HeapNode node) throws SshException {
    if (size == nodes.length) {
      throw new SshException(199, "heap too large");
    }
    size++;
    int i = size - 1;
    while (i > 0 && nodes[ (i - 1) / 2].key > node.key) {
      nodes[i] = nodes[ (i - 1) / 2];
      i = (i - 1) / 2;

    }
    nodes[i] = node;
  }
}
