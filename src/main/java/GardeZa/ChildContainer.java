package GardeZa;

import java.util.List;

public interface ChildContainer
{
	/**
	 * Returns the size of the container's content.
	 *
	 * @return Content size; children.
	 */
	int getSize();

	/**
	 * Sets the size of the container's content.
	 *
	 * @param size Content size; children.
	 */
	void setSize(int size);

	/**
	 * Adds the tree node to this branch's children list.
	 *
	 * @param node Tree node instance.
	 */
	void addChild(TreeNode node);

	/**
	 * Returns a list of child nodes.
	 *
	 * @return List of tree nodes.
	 */
	List<TreeNode> getChildren();
}
