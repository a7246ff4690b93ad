/*
 * Node of a Huffman-style code tree: leaves carry a symbol, internal nodes sum their children's
 * weights, and assignCodeLengths records each leaf's depth in codeLens as that symbol's code
 * length.
 */
package LanneTro;

class CodeTreeNode
{
  public int weight;
  public int symbol;
  public CodeTreeNode left;
  public CodeTreeNode right;

  public CodeTreeNode(int w, int sym)
  {
    this.weight = w; this.symbol = sym; this.left = (this.right = null);
  }
  public CodeTreeNode(CodeTreeNode c0, CodeTreeNode c1) {
    this.left = c0; this.right = c1; this.weight = (c0.weight + c1.weight); this.symbol = -1;
  }
  public void assignCodeLengths(byte[] codeLens, int len) {
    if (this.left == null) codeLens[this.symbol] = ((byte)len); else {
      this.left.assignCodeLengths(codeLens, len + 1);
      this.right.assignCodeLengths(codeLens, len + 1);
    }
  }
}
