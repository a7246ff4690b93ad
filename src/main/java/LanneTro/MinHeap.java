package LanneTro;

/**
 * Min-heap of code tree nodes ordered by weight.
 *
 */
class MinHeap {

    /** A very large number. */
    public static int INFINITY = 50000000;

    // code trees.
    CodeTreeNode[] nodes;


    /**
     * Number of nodes in the heap.
     */
    public int size = 0;

    private void siftDown(int offset) {
	int dataLength = this.size;
	int leftWeight, rightWeight;

	// A missing child counts as INFINITY, so a leaf never swaps downward. All weights must stay
	// below INFINITY.
	leftWeight = ((2 * offset +1) < dataLength) ?
	    nodes[2 * offset + 1].weight : INFINITY;
	rightWeight = ((2 * offset +2) < dataLength) ?
	    nodes[2 * offset + 2].weight : INFINITY;

	int minIdx = offset;
	if (leftWeight < nodes[offset].weight) {
	    minIdx = 2 * offset + 1;
	}
	    
	if (rightWeight < nodes[minIdx].weight) {
	    minIdx = 2 * offset + 2;
	}

	if (minIdx != offset) {
	    CodeTreeNode swapCache = nodes[offset];
	    nodes[offset] = nodes[minIdx];
	    nodes[minIdx] = swapCache;
       
	    siftDown(minIdx);
	} 
    }
    
    /**
     * Loads the heap with a node for each non-zero entry of the frequency table.
     *
     * @param freqTable frequency of each code.
     * @param maxCodes capacity of the heap.
     *
     * @throws PgpException if fewer than two frequencies are non-zero.
     */
    
    public MinHeap(short[] freqTable, int maxCodes) throws PgpException {

	int htLength = maxCodes;

	// The capacity must be at least the number of non-zero frequencies, or the array store below
	// fails.
	nodes = new CodeTreeNode[htLength];

	size = 0;
	for (int idx = 0; idx < freqTable.length; idx++) {
	    if (freqTable[idx] != 0) {
		nodes[size++] = new CodeTreeNode(freqTable[idx], idx);
	    }
	}
	
	// A Huffman-style tree needs at least two symbols, so a table with zero or one non-zero entry
	// is rejected.
	if (size < 2) {
	    throw new PgpException(132, "Trivial heap exception.");
	}

	// Builds the heap bottom-up, starting from the last node that has children.
	for (int i = (size / 2) - 1; i >=0; i--) {
	    siftDown(i);
	}
    }

    /**
     * Removes the node with the smallest weight and restores the heap.
     *
     * @return the removed node.
     */
    
      public CodeTreeNode extractMin() throws PgpException {
	  if (size < 1) {
	      throw new PgpException(199,
				     "extract attempted of empty heap");
	  }
	  CodeTreeNode minimum = nodes[0];
	  // The last node moves to the root and sinks down. The vacated slot keeps a stale reference
	  // but lies outside size.
	  nodes[0] = nodes[size-1];
	  size--;

	  siftDown(0);

	  return minimum;
      }

    /**
     * Inserts a node into the heap.
     *
     * @param node node to insert.
     *
     * @throws PgpException if the heap is full.
     */
    public void insert(CodeTreeNode node) throws PgpException {
	if (size == nodes.length) {
	    throw new PgpException(199 , "heap too large");
	}
	size++;

	int idx = size-1;
	int pdx = (idx-1) / 2;

	// Parents heavier than the new node shift down. A node of equal weight stops the climb.
	while ((idx > 0) && (nodes[pdx].weight > node.weight)) {
	    nodes[idx] = nodes[pdx];
	    idx = pdx;
	    pdx = (idx-1) / 2;
	}

	nodes[idx] = node;
    }
}
