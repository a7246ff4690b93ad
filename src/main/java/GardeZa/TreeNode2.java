/*
 * Binary tree node with a char symbol and links to its children and parent; the constructor leaves
 * symbol at its default.
 */
package GardeZa;

class TreeNode2 {
   public char symbol;
   public TreeNode2 left;
   public TreeNode2 right;
   public TreeNode2 parent;

   TreeNode2(TreeNode2 parent, TreeNode2 left, TreeNode2 right) {
      this.left = left;
      this.right = right;
      this.parent = parent;
   }
}
