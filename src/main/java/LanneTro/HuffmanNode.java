/*
 * Builds a binary tree of weighted symbols. A merged node weighs the sum of its two children and
 * has symbol -1, and each leaf's depth becomes its code length.
 */
package LanneTro;

class HuffmanNode {

	public int weight;

	public int symbol;

	public HuffmanNode left;

	public HuffmanNode right;

	public HuffmanNode(int weight, int symbol) {
		this.weight = weight;
		this.symbol = symbol;
		left = null;
		right = null;
	}

	public HuffmanNode(HuffmanNode left, HuffmanNode right) {
		this.left = left;
		this.right = right;
		weight = left.weight + right.weight;
		symbol = -1;
	}

	public void assignLengths(byte[] codeLengths, int depth) {
		// A node counts as a leaf when left is null. The merging constructor reads both children's
		// weights, so every merged node has two children.
		if (left == null)
			codeLengths[symbol] = (byte) depth;
		else {
			left.assignLengths(codeLengths, depth + 1);
			right.assignLengths(codeLengths, depth + 1);
		}
	}
}
