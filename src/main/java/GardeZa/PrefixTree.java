/*
 * Binary trie for decoding bit codes. Each code from BitTableCodec is a byte array in which 1
 * steps right and any other value steps left. The symbol is stored at the node where the code
 * ends.
 */
package GardeZa;

class PrefixTree
{
    private TrieNode root;
    
    PrefixTree() {
        this.root = new TrieNode(null, null, null);
        this.buildTable();
    }
    
    private void buildTable() {
        for (int i = 0; i < BitTableCodec.getCodeCount(); ++i) {
            this.insertCode(BitTableCodec.getCode(i), BitTableCodec.getSymbol(i));
        }
    }
    
    private void insertCode(final byte[] array, final char symbol) {
        TrieNode node = this.root;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 1) {
                if (node.left == null) {
                    node.left = new TrieNode(node, null, null);
                }
                node = node.left;
            }
            else {
                if (node.right == null) {
                    node.right = new TrieNode(node, null, null);
                }
                node = node.right;
            }
        }
        node.symbol = symbol;
    }
    
    public boolean tryDecode(final byte[] array, final StringBuffer stringBuffer) {
        TrieNode trieNode = this.root;
        for (int i = 0; i < array.length; ++i) {
            trieNode = ((array[i] == 1) ? trieNode.right : trieNode.left);
        }
        // Only a node with no children counts as a complete code; ending on an inner node means
        // the bits are a prefix of a longer code, so nothing is appended.
        if (trieNode.left == null && trieNode.right == null) {
            stringBuffer.append(trieNode.symbol);
            return true;
        }
        return false;
    }
}
