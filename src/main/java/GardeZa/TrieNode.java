/*
 * Binary tree node with parent, left and right links plus a symbol, which starts as the zero char
 * because the constructor leaves it unset.
 */
package GardeZa;

class TrieNode
{
    public TrieNode left; // left child
    public TrieNode right; // right child
    public TrieNode parent;
    public char symbol;

    TrieNode(TrieNode parent, TrieNode left, TrieNode right)
    {
        this.left = left;
        this.right = right;
        this.parent = parent;
    }
}
