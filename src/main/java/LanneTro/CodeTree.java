/*
 * Builds a binary tree from the BitStringCodec code table once, at construction, and decodes one
 * complete bit sequence to its symbol. insert and decode follow the same path rule, so a sequence
 * reaches the node its code created. decode succeeds only when that node has no children.
 */
package LanneTro;

/**
 * Binary prefix tree built from the BitStringCodec table: a 1 bit goes right, any other value left.
 */
class CodeTree
{
      private TreeNode2 root = new TreeNode2(null, null, null);

      CodeTree() {
            buildTree();
      }

      private void buildTree() {
            for (int n = 0; n < BitStringCodec.getCodeCount(); n++) {
                  insert(BitStringCodec.getCode(n), BitStringCodec.getSymbol(n));
            }
      }

      /**
       * Creates missing nodes along the path, so codes that share a prefix share nodes; a later
       * duplicate code overwrites the earlier symbol.
       */
      private void insert(byte[] d, char v) {
            TreeNode2 node = root;
            for (int i = 0; i < d.length; i++) {
                  if (d[i] == 1) {
                        if (node.right == null) {
                              node.right = new TreeNode2(node, null, null);
                        }
                        node = node.right;
                  } else {
                        if (node.left == null) {
                              node.left = new TreeNode2(node, null, null);
                        }
                        node = node.left;
                  }
            }
            node.value = v;
      }

      /**
       * Expects one whole code per call; a prefix of a longer code ends on an inner node and
       * returns false without appending.
       */
      public boolean decode(byte[] data, StringBuffer sb) {
            TreeNode2 node = root;
            for (int i = 0; i < data.length; i++) {
                  if (data[i] == 1) {
                        node = node.right;
                  } else {
                        node = node.left;
                  }
            }
            if (node.left == null && node.right == null) {
                  sb.append(node.value);
                  return true;
            } else {
                  return false;
            }
      }
}
