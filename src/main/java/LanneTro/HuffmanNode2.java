package LanneTro;

/**
 * Huffman tree node. Leaves carry a symbol; inner nodes have symbol -1 and the summed weight of
 * their children.
 */
class HuffmanNode2
{
    // the weight
    public int weight;

    // the symbol
    public int symbol;

    // the left branch
    public HuffmanNode2 left;

    // the right branch
    public HuffmanNode2 right;

    /**
       Creates a new leaf node
       @param weight the weight of the node
       @param symbol the symbol for the node
    */
    public HuffmanNode2(int weight, int symbol)
    {
        this.weight = weight;
        this.symbol = symbol;
        this.left = null;
        this.right = null;
    }

    /**
       Creates a new node with children.
       @param left the left node
       @param right the right node
    */
    public HuffmanNode2(HuffmanNode2 left, HuffmanNode2 right)
    {
        // set the children and the weight of this node
        // accordingly
        this.left = left;
        this.right = right;
        // Both children must be non-null.
        this.weight = left.weight + right.weight;
        this.symbol = -1;
    }

    /**
       Recursively move through the tree to generate a code for
       a symbol.
       @param codes the codes to generate
       @param length the current length of the code
    */
    public void writeCode(byte[] codes, int length)
    {
        // if this is a leaf then write the length
        if (left == null)
            codes[symbol] = (byte)length;
        else
        {
            // go deeper into the tree
            left.writeCode(codes, length+1);
            right.writeCode(codes, length+1);
        }
    }
}
