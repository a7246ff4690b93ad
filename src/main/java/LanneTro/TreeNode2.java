/*
 * Binary tree node with child and parent links and a char value that starts at zero.
 */
package LanneTro;

class TreeNode2 {
        TreeNode2(TreeNode2 parent, TreeNode2 left, TreeNode2 right) {
            this.left = left;
            this.right = right;
            this.parent = parent;
        }

        public TreeNode2 left;
        public TreeNode2 right;
        public TreeNode2 parent;
        public char value;
    }
