package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used for tracking elements within a stack of scopes.
 */
class ScopedElementStack {
	private List<List<XmlNamespace>> scopes = new ArrayList<List<XmlNamespace>>();
	private List<XmlNamespace> currentScope;
	/**
	 * Count of scopes that were opened but have received no element yet; no list is kept for them
	 * until add is called.
	 */
	private int             pendingScopes = 0;

	/**
	 * Gets the current scope.
	 */
	public List<XmlNamespace> getCurrentScope() {
		return this.currentScope;
	}
	
	/**
	 * Clears any elements or scopes defined in the stack.
	 *
	 */
	public void clear() {
		scopes.clear();
		currentScope  = null;
		pendingScopes = 0;
	}

	/**
	 * Adds the specified element to the current scope.
	 *
	 * @param elt The element to add.
	 */
	public void add(XmlNamespace elt) {
		// Create a real scope, if necessary.
		if (currentScope == null) {
			// A null placeholder on top of the stack stands for the scope now current.
			boolean reuse = pendingScopes == 0 && !scopes.isEmpty() && scopes.get(scopes.size() - 1) == null;
			// Handle any scope that may be pending.
			// That is, a no-op scope which will be
			// used to "idle" the real scopes now on 
			// the end of the stack.
			if (pendingScopes > 0) {
				// One fewer null than the pending count is pushed, because the real scope created
				// below takes the last place.
				for (int i = 0; i < pendingScopes - 1; i++) {
					scopes.add(null);
				}
				pendingScopes = 0;
			}

			currentScope = new ArrayList<XmlNamespace>();
			if (reuse) {
				scopes.set(scopes.size() - 1, currentScope);
			} else {
				scopes.add(currentScope);
			}
		}

		// Add the new element.
		currentScope.add(elt);
	}

	/**
	 * Begins a new scope.
	 *
	 */
	public void beginScope() {
		this.currentScope = null;
		this.pendingScopes++;
	}

	/**
	 * Ends the current scope.
	 *
	 */
	public void endScope() {
		// Closing the last pending scope removes no real scope
		// from the stack.
		boolean ignore = false;

		if (pendingScopes > 0) {
			pendingScopes--;
			// While other empty scopes are still open, closing one leaves the stack unchanged.
			if (pendingScopes != 0) return;

			// The last pending scope was never pushed, so nothing is removed; the previous scope
			// becomes current again.
			ignore = true;
		}

		int  count = scopes.size();
		if (!ignore && count > 0) {
			scopes.remove(--count);
		}

		currentScope = count > 0 ? scopes.get(count - 1) : null;
	}

	/**
	 * Finds an element with the specified name in any scope.
	 *
	 * @param name The name of the element to search for.
	 */
	public XmlNamespace findByName(String name) {
		// A null name is searched as "".
		if (name == null) name = "";

		// Innermost scopes are searched first, so inner names hide outer ones; null placeholders
		// are skipped.
		for (int i = scopes.size() - 1; i >= 0; i--) {
			List<XmlNamespace> scope = scopes.get(i);

			if (scope == null) continue;

			for (int j = 0; j < scope.size(); j++) {
				XmlNamespace elt = scope.get(j);
				if (name.equals(elt.getPrefix()))
					return elt;
			}
		}
		return null;
	}
}
