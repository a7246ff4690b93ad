/*
 * Builds a binary trie from the BitTableCodec code table when constructed, then decodes whole
 * codewords against it. In each code a byte of 1 steps to hi and any other value steps to lo. The
 * symbol is stored on the node where its code ends.
 */
package GardeZa;

class BitCodeTrie
{
  private TstNode root = new TstNode(null, null, null);
  
  BitCodeTrie()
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
   * A code that is a prefix of another code ends on an inner node, so its symbol is stored but
   * tryDecode never reports it. A repeated code overwrites the earlier symbol.
   */
  private void insertCode(byte[] code, char character)
  {
    TstNode current = this.root;
    for (int i = 0; i < code.length; i++) {
      if (code[i] == 1)
      {
        if (current.hi == null) {
          current.hi = new TstNode(current, null, null);
        }
        current = current.hi;
      }
      else
      {
        if (current.lo == null) {
          current.lo = new TstNode(current, null, null);
        }
        current = current.lo;
      }
    }
    current.character = character;
  }
  
  /**
   * The whole codeword is consumed before anything is checked, so the result says whether that
   * exact sequence ends on a leaf.
   */
  public boolean tryDecode(byte[] codeword, StringBuffer decoded)
  {
    boolean found = false;
    
    TstNode current = this.root;
    for (int i = 0; i < codeword.length; i++)
    {
      current = codeword[i] == 1 ? current.hi : current.lo;
    }
    // only a leaf holds a complete code
    if ((current.lo == null) && (current.hi == null))
    {
      decoded.append(current.character);
      found = true;
    }
    return found;
  }
}
