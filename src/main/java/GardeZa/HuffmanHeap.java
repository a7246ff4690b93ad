package GardeZa;

/**
 * Array-based binary min-heap of Huffman nodes ordered by weight.
 */
class HuffmanHeap
{
  public static int INFINITY = 50000000;
  HuffmanNode3[] nodes;
  public int count = 0;

  private void siftDown(int index)
  {
    // Missing children count as INFINITY, so real weights must be below it.
    int left = 2 * index + 1 < count ? nodes[2 * index + 1].weight : INFINITY;
    int right = 2 * index + 2 < count ? nodes[2 * index + 2].weight : INFINITY;
    int smallest = index;
    if (left < nodes[index].weight)
      smallest = 2 * index + 1;
    if (right < nodes[smallest].weight)
      smallest = 2 * index + 2;
    if (smallest != index)
    {
      HuffmanNode3 node = nodes[index];
      nodes[index] = nodes[smallest];
      nodes[smallest] = node;
      siftDown(smallest);
    }
  }

  /**
   * Puts a leaf in the heap for each symbol of non-zero weight; capacity must cover them all.
   * Fewer than two such symbols make no tree: code 132.
   */
  public HuffmanHeap(short[] weights, int capacity) throws ProtocolException
  {
    nodes = new HuffmanNode3[capacity];
    count = 0;
    for (int i = 0; i < weights.length; i++)
      if (weights[i] != 0)
        nodes[count++] = new HuffmanNode3(weights[i], i);
    if (count < 2)
      throw new ProtocolException(132, "Trivial heap exception.");
    for (int i = count / 2 - 1; i >= 0; i--)
      siftDown(i);
  }

  public HuffmanNode3 removeMin() throws ProtocolException
  {
    if (count < 1)
      throw new ProtocolException(199, "extract attempted of empty heap");
    HuffmanNode3 node = nodes[0];
    nodes[0] = nodes[count - 1];
    count--;
    siftDown(0);
    return node;
  }

  public void insert(HuffmanNode3 node) throws ProtocolException
  {
    if (count == nodes.length)
      throw new ProtocolException(199, "heap too large");
    count++;
    int i = count - 1;
    // Moves parents down until the new weight is no longer smaller.
    while (i > 0 && nodes[(i - 1) / 2].weight > node.weight)
    {
      nodes[i] = nodes[(i - 1) / 2];
      i = (i - 1) / 2;
    }
    nodes[i] = node;
  }
}
