/*
 * Fills a binary trie from the BitTableCodec code table when constructed, with a byte of 1 going
 * to right and any other byte to left. tryDecode follows an entire codeword and appends the stored
 * symbol only when the path stops on a leaf.
 */
package GardeZa;

class CharCodeTrie
{
  private TreeNode2 root = new TreeNode2(null, null, null);
  
  CharCodeTrie()
  {
    buildTable();
  }
  
  private void buildTable()
  {
    for (int i = 0; i < BitTableCodec.getCodeCount(); i++)
    {
      insertCode(BitTableCodec.getCode(i), BitTableCodec.getSymbol(i));
    }
  }
  
  /**
   * Nodes are created only along the path the code needs and shared between codes with a common
   * prefix. A code that duplicates another replaces its symbol.
   */
  private void insertCode(byte[] code, char character)
  {
    TreeNode2 current = this.root;
    for (int i = 0; i < code.length; i++) {
      if (code[i] == 1)
      {
        if (current.right == null) {
          current.right = new TreeNode2(current, null, null);
        }
        current = current.right;
      }
      else
      {
        if (current.left == null) {
          current.left = new TreeNode2(current, null, null);
        }
        current = current.left;
      }
    }
    current.symbol = character;
  }
  
  public boolean tryDecode(byte[] codeword, StringBuffer decoded)
  {
    boolean found = false;
    
    TreeNode2 current = this.root;
    for (int i = 0; i < codeword.length; i++)
    {
      // For example, the codeword {1, 0} goes right and then left. Bytes such as 2 go left just as
      // 0 does.
      current = codeword[i] == 1 ? current.right : current.left;
    }
    // only a leaf holds a complete code
    if ((current.left == null) && (current.right == null))
    {
      decoded.append(current.symbol);
      found = true;
    }
    return found;
  }
}
