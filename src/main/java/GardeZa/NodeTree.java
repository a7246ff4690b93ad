/*
 * Defines a generic tree node that keeps a value, the AbstractFieldNode it came from and a list of
 * child Visitables, with the parent passed on to DelegatingVisitor. process visits the children
 * first and then applies the action to this node and its value. build first registers this node's
 * table condition with the DataSource3 at this node's depth. It then walks NodeTree children
 * depth-first, so each subtree emits before its parent, and finally enables the data source.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a tree node that holds a value and the AbstractFieldNode
 * it is built from.
 *
 * Concrete subclasses will implement <tt>emit(depth, DataSource3)</tt> to specify
 * what each node writes to the data source.
 *
 **/
public abstract class NodeTree<P> extends DelegatingVisitor<P> {

	private List<Visitable<P>> children = new ArrayList<Visitable<P>>();

	private AbstractFieldNode source;

	private P value;

	protected NodeTree(P p, AbstractFieldNode s, Visitable<P> parent) {
		super(parent);

		this.source = s;
		this.value = p;
	}

	private TableRef leafCondition() {
		return toCondition(getSource());
	}

	protected P getValue() {
		return this.value;
	}

	public List<Visitable<P>> getChildren() {
		return this.children;
	}

	public AbstractFieldNode getSource() {
		return source;
	}

	/**
	 * Counts the non-null results of following copy() from this node, so a node whose copy()
	 * returns null has depth 0.
	 */
	protected int depth() {
		int d = 0;

		Visitable<P> b = this.copy();
		while (b != null) {
			b = b.copy();
			d++;
		}

		return d;
	}

	protected void addChild(Visitable<P> child) {
		this.children.add(child);
	}

	protected void clearChildren() {
		// Any exception from clearList, which subclasses may override, is swallowed.
		try {
			this.clearList(this.children);
		} catch (Exception ex) {}
	}

	protected void clearList(List<Visitable<P>> list) {
		list.clear();
	}

	@Override
	protected <R> void process(ActionRunner<R, P> action) throws Exception {
		for (Visitable<P> child : this.getChildren()) {
			child.accept(action);
		}

		action.apply(this, this.getValue());
	}

	public void build(DataSource3 ds) throws Exception {
		collect(ds);
		// buildRecursive counts depth from 0 at this node, separately from the depth() that
		// collect uses.
		buildRecursive(0, ds);
		ds.setEnabled(true);
	}

	public void collect(DataSource3 ds) throws Exception {
		ArrayList<TableRef> conditions = collectConditions(ds, this.getSource());
		ds.setTables(depth(), conditions);
	}

	// children are emitted before their parent
	private void buildRecursive(int depth, DataSource3 ds) throws Exception {
		for (Visitable<P> child : this.getChildren()) {
			if (child instanceof NodeTree) {
				((NodeTree<P>)child).buildRecursive(depth + 1, ds);
			}
		}

		emit(depth, ds);
	}

	protected ArrayList<TableRef> collectConditions(DataSource3 ds, AbstractFieldNode source)
			throws Exception {
		ArrayList<TableRef> conditions = new ArrayList<TableRef>();

		// A null table ref adds nothing, so the returned list can be empty.
		TableRef c = leafCondition();
		if (c != null) {
			conditions.add(c);
		}
		return conditions;
	}

	protected TableRef toCondition(AbstractFieldNode node) {
		return node.getTableRef();
	}

	abstract protected void emit(int depth, DataSource3 ds) throws Exception;
}
