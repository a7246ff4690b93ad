package GardeZa;

/**
 * A node used in building a Huffman tree.
 */
class HuffmanNode3 {
    
    /** The weight of the Huffman node.*/
    public int weight;

    /** symbol associated with the node.*/
    public int symbol;

    /** Left child in the Huffman tree.*/
    public HuffmanNode3 left;

    /** Right child in the Huffman tree.*/
    public HuffmanNode3 right;
    
    /**
     * Constructs a node with a weight and a symbol. The left and right children
     * of this node are set to "null". This node is viewed as a leaf in the Huffman tree.
     * 
     * @param weight   weight of the node
     * @param symbol   character represented by the node.   
     */    
    public HuffmanNode3(int weight, int symbol) {
        this.weight = weight;
        this.symbol = symbol;
        this.left   = null;
        this.right  = null;
    }
    
    /**
     * Constructs a node using two nodes and their weight is set
     * as the sum of weights of the two nodes.
     * 
     * @param left Left child of the new node.   
     * @param right Right child of the new node.
     */
    public HuffmanNode3(HuffmanNode3 left, HuffmanNode3 right) {
        this.left   = left;
        this.right  = right;
        this.weight = left.weight + right.weight;
        // A symbol of -1 marks an internal node; only leaves carry a symbol.
        this.symbol = -1;
    }
    
    /**
     * Takes a byte array and populates it with the code lengths
     * depending on the depth of the leaves in the Huffman Tree.
     * 
     * @param codeLengths Byte array to be filled with the code 
     * lengths, indexed by symbol.
     * 
     * @param depth Depth of a leaf in the tree which is also equal
     * to the code length of the character represented by that leaf.
     */
    public void fillCodeLengths(byte[] codeLengths, int depth) {

        // A node with no left child is a leaf; internal nodes always have both children.
        if (this.left == null) { // leaf
            // The symbol must be a valid index into codeLengths; depth is cast to a byte, so only
            // depths up to 127 keep their value.
            codeLengths[this.symbol] = (byte) depth;

        } else { // not leaf
            this.left.fillCodeLengths(codeLengths, depth + 1);
            this.right.fillCodeLengths(codeLengths, depth + 1);
        }
    }
}
