package LanneTro;

/**
 * Node of the binary code trie: the branches for a 0 and a 1 bit, and the symbol of a leaf.
 */
class TrieNode
    {
    TrieNode parent;
    TrieNode zero;
    TrieNode one;
    char symbol;

    TrieNode(TrieNode parent, TrieNode zero, TrieNode one)
         {
         this.parent = parent;
         this.zero = zero;
         this.one = one;
         }
    }
