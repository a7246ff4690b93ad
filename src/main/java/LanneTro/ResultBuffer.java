/*
 * Collects rows from visited nodes: visitNode calls copyFields with a node's secondary and default
 * stores, then appends the default store. visitNodes ignores its input.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Vector;

class ResultBuffer implements RecordConsumer2, NodeVisitor {
	private Vector<SettingsStore2> rows = new Vector<SettingsStore2>();

	public Vector<SettingsStore2> getRows() {
		return rows;
	}

	@Override
	public void visitNode(TokenStore node) throws FunctionException {
		SettingsStore2 defaultCtx = node.getDefault();
		FunctionUtil.copyFields(node.getSecondary(), defaultCtx, false);
		rows.add(defaultCtx);
	}

	@Override
	public void visitNodes(ArrayList<SettingsStore2> row) throws FunctionException {
	}

}
