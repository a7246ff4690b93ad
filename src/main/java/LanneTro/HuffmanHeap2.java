/*
 * Keeps CodeTreeNode2 nodes in an array-based binary min-heap ordered by weight, where the
 * children of index i are at 2i+1 and 2i+2. The constructor wraps each nonzero entry of values
 * together with its index and needs at least two such entries and no more than maxsize. It then
 * heapifies, and extractMin and insert keep the heap order as nodes are removed and added.
 */
package LanneTro;

class HuffmanHeap2 {          // implementation of a min-heap
  public static int sentinel = 50000000;      // must be >= any allowed weight
  CodeTreeNode2 nodes[];
  public int size = 0;

  private void siftDown(int i) {
    // A missing child gets the sentinel weight, so it is never picked over a parent whose weight
    // is within the allowed range.
    int leftWt = 2*i+1 < size ? nodes[2*i+1].weight : sentinel ;
    int rightWt = 2*i+2 < size ? nodes[2*i+2].weight : sentinel ;
    int mindex = i;

    if (leftWt < nodes[i].weight)
      mindex = 2*i+1 ;

    if (rightWt < nodes[mindex].weight)
      mindex = 2*i+2 ;

    if (mindex != i) {
      CodeTreeNode2 temp = nodes[i] ;
      nodes[i] = nodes[mindex] ;
      nodes[mindex] = temp ;
      siftDown(mindex) ;
    }
  }

  public HuffmanHeap2(short values[], int maxsize) throws ExceptionUtil {
    nodes = new CodeTreeNode2[maxsize] ;
    int i ;
    size = 0 ;

    for (i = 0 ; i < values.length ; i++) {
      if (values[i] != 0)
        nodes[size++] = new CodeTreeNode2(values[i], i) ;
    }
    if (size < 2)
      throw new ExceptionUtil(132, "Trivial heap exception.");
    // Bottom-up heapify starts at the last parent. For example, size 5 sifts index 1 and then
    // index 0.
    for (i = size/2 - 1 ; i >= 0 ; i--) {
      siftDown(i) ;
    }
  }

  public CodeTreeNode2 extractMin() throws ExceptionUtil {
    if (size < 1)
      throw new ExceptionUtil(199, "extract attempted of empty heap");
    CodeTreeNode2 answer = nodes[0] ;
    nodes[0] = nodes[size-1] ;
    size-- ;
    siftDown(0) ;

    return answer ;
  }

  public void insert(CodeTreeNode2 node) throws ExceptionUtil {
    int i;

    if (size == nodes.length)
      throw new ExceptionUtil(199, "heap too large");

    size++ ;
    i = size - 1;

    while (i > 0 && nodes[(i-1)/2].weight > node.weight) {
      nodes[i] = nodes[(i-1)/2] ;
      i = (i-1)/2 ;
    }
    nodes[i] = node ;
  }
}
