/*
 * Keeps a binary min-heap of Huffman nodes ordered by weight, stored in an array where node i has
 * children 2i+1 and 2i+2. The constructor makes one node per non-zero weight and heapifies
 * bottom-up; extractMin and insert keep the heap order after each removal or addition.
 */
package LanneTro;

class HuffmanHeap
{
  /**
   * Stands in for a missing child's weight, so a real child wins the comparison while weights stay
   * below it; constructor weights are shorts, far smaller.
   */
  public static int INFINITY = 50000000;
  HuffmanNode[] nodes;
  public int size = 0;

  private void siftDown(int index)
  {
    int i = 2 * index + 1 < this.size ? this.nodes[(2 * index + 1)].weight : INFINITY;
    int j = 2 * index + 2 < this.size ? this.nodes[(2 * index + 2)].weight : INFINITY;
    int k = index;
    // k ends at the lightest of parent and children; ties keep the parent in place, which ends the
    // recursion.
    if (i < this.nodes[index].weight)
      k = 2 * index + 1;
    if (j < this.nodes[k].weight)
      k = 2 * index + 2;
    if (k != index)
    {
      HuffmanNode node = this.nodes[index];
      this.nodes[index] = this.nodes[k];
      this.nodes[k] = node;
      siftDown(k);
    }
  }

  public HuffmanHeap(short[] weights, int capacity)
    throws ConfigException
  {
    // The capacity must cover every non-zero count. Symbol i takes weight
    // weights[i].
    this.nodes = new HuffmanNode[capacity];
    this.size = 0;
    for (int i = 0; i < weights.length; i++)
      if (weights[i] != 0)
        this.nodes[(this.size++)] = new HuffmanNode(weights[i], i);
    // Fewer than two non-zero weights throws code 132; for example, weights {0, 5, 0} give size 1.
    if (this.size < 2)
      throw new ConfigException(132, "Trivial heap exception.");
    // Heapify starts at the last node with a child: size 5 visits indices 1 then 0.
    for (int i = this.size / 2 - 1; i >= 0; i--)
      siftDown(i);
  }

  public HuffmanNode extractMin()
    throws ConfigException
  {
    if (this.size < 1)
      throw new ConfigException(199, "extract attempted of empty heap");
    HuffmanNode node = this.nodes[0];
    // The last node moves to the root and sinks; its old slot stays in the array but is no longer
    // counted.
    this.nodes[0] = this.nodes[(this.size - 1)];
    this.size -= 1;
    siftDown(0);
    return node;
  }

  public void insert(HuffmanNode node)
    throws ConfigException
  {
    if (this.size == this.nodes.length)
      throw new ConfigException(199, "heap too large");
    this.size += 1;
    int i = this.size - 1;
    // Heavier parents shift down into the hole until the new node's slot is found; an equal weight
    // stops the climb.
    while ((i > 0) && (this.nodes[((i - 1) / 2)].weight > node.weight))
    {
      this.nodes[i] = this.nodes[((i - 1) / 2)];
      i = (i - 1) / 2;
    }
    this.nodes[i] = node;
  }
}
