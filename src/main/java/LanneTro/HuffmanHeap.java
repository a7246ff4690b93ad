package LanneTro;

/**
 * Array-based binary min-heap of Huffman nodes ordered by weight.
 */
class HuffmanHeap
{
  public static int INFINITY = 50000000;
  HuffmanNode[] nodes;
  public int size = 0;

  private void siftDown(int paramInt)
  {
    // Missing children count as INFINITY, so real weights must be below it.
    int i = 2 * paramInt + 1 < this.size ? this.nodes[(2 * paramInt + 1)].weight : INFINITY;
    int j = 2 * paramInt + 2 < this.size ? this.nodes[(2 * paramInt + 2)].weight : INFINITY;
    int k = paramInt;
    if (i < this.nodes[paramInt].weight)
      k = 2 * paramInt + 1;
    if (j < this.nodes[k].weight)
      k = 2 * paramInt + 2;
    if (k != paramInt)
    {
      HuffmanNode localHuffmanNode = this.nodes[paramInt];
      this.nodes[paramInt] = this.nodes[k];
      this.nodes[k] = localHuffmanNode;
      siftDown(k);
    }
  }

  public HuffmanHeap(short[] paramArrayOfShort, int paramInt)
    throws ConfigException
  {
    // paramInt is the capacity and must cover every non-zero count. Symbol i takes weight
    // count[i].
    this.nodes = new HuffmanNode[paramInt];
    this.size = 0;
    for (int i = 0; i < paramArrayOfShort.length; i++)
      if (paramArrayOfShort[i] != 0)
        this.nodes[(this.size++)] = new HuffmanNode(paramArrayOfShort[i], i);
    // Fewer than two used symbols cannot form a tree, so the heap is rejected.
    if (this.size < 2)
      throw new ConfigException(132, "Trivial heap exception.");
    // Builds the heap bottom-up, starting from the last parent. For example, with size 5 it starts
    // at index 1.
    for (int i = this.size / 2 - 1; i >= 0; i--)
      siftDown(i);
  }

  public HuffmanNode extractMin()
    throws ConfigException
  {
    if (this.size < 1)
      throw new ConfigException(199, "extract attempted of empty heap");
    HuffmanNode localHuffmanNode = this.nodes[0];
    this.nodes[0] = this.nodes[(this.size - 1)];
    this.size -= 1;
    siftDown(0);
    return localHuffmanNode;
  }

  public void insert(HuffmanNode paramHuffmanNode)
    throws ConfigException
  {
    if (this.size == this.nodes.length)
      throw new ConfigException(199, "heap too large");
    this.size += 1;
    int i = this.size - 1;
    // Moves parents down until the new weight is no longer smaller. Equal weights stay below their
    // parent.
    while ((i > 0) && (this.nodes[((i - 1) / 2)].weight > paramHuffmanNode.weight))
    {
      this.nodes[i] = this.nodes[((i - 1) / 2)];
      i = (i - 1) / 2;
    }
    this.nodes[i] = paramHuffmanNode;
  }
}
