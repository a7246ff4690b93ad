/*
 * Binary tree node for building code lengths. A leaf holds a weight and a slot index. An internal
 * node joins two subtrees, sums their weights and takes index -1. writeCode walks down from the
 * root and stores each leaf's depth in codes at that leaf's index.
 */
package LanneTro;

class CodeTreeNode2
{
        public int weight;
        public int index;
        public CodeTreeNode2 left;
        public CodeTreeNode2 right;

        public CodeTreeNode2(int data, int position)
        {
            weight = data;
            index = position;
            left = null;
            right = null;
        }

        public CodeTreeNode2(CodeTreeNode2 lhs, CodeTreeNode2 rhs)
        {
            left = lhs;
            right = rhs;
            weight = left.weight + right.weight;
            index = -1;
        }

    public void writeCode(byte[] codes, int bits)
    {
        // Only leaves have a null left child, since the joining constructor always sets both
        // children. Example: a root with two leaves writes 1 into both of their slots.
        if (left == null) {
            codes[index] =(byte) bits;
        }
        else {
            left.writeCode(codes, bits + 1);
            right.writeCode(codes, bits + 1);
        }
    }
}
