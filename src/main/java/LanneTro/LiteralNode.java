/*
 * Statement node that carries only a text string; accept visits nothing, and clone copies the base
 * statement state and the text into a new node.
 */
package LanneTro;

public class LiteralNode extends AbstractStatement {
	String text;
	public LiteralNode(String t, ParentContext p) {
		super(p);
		text = t;
	}
	public String getText() {
		return text;
	}
	private LiteralNode(ParentContext parent) {
		super(parent);
	}
	public void accept(ElementVisitor v) throws Exception {
	}
	public Object clone() {
		LiteralNode n = new LiteralNode(null);
		n.copyFrom(this);
		return n;

	}
	protected void copyFrom(AbstractStatement st) {
		super.copyFrom(st);
		this.text = ((LiteralNode)st).text;
	}
}
