package GardeZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The namespace declarations in scope while an XML document is parsed: each element opens a
 * group, and the declarations made on it go when the element ends.
 */
class NodeStack {
    private final ArrayList<NamespaceDecl> declarations = new ArrayList<NamespaceDecl>();
    private final Stack<Integer> groupStarts = new Stack<Integer>();

    public void reset() {
        declarations.clear();
        groupStarts.clear();
    }

    public void beginGroup() {
        groupStarts.push(Integer.valueOf(declarations.size()));
    }

    public void add(NamespaceDecl decl) {
        declarations.add(decl);
    }

    /**
     * The declarations of the innermost group, or null when no group is open.
     */
    public List getCurrent() {
        if (groupStarts.isEmpty())
            return null;
        return new ArrayList<NamespaceDecl>(declarations.subList(groupStarts.peek().intValue(), declarations.size()));
    }

    public void endGroup() {
        if (groupStarts.isEmpty())
            return;
        int start = groupStarts.pop().intValue();
        while (declarations.size() > start)
            declarations.remove(declarations.size() - 1);
    }

    /**
     * The innermost declaration of the prefix, or null when it is not declared.
     */
    public NamespaceDecl findByName(String prefix) {
        for (int i = declarations.size() - 1; i >= 0; i--) {
            NamespaceDecl decl = declarations.get(i);
            if (decl.getPrefix().equals(prefix))
                return decl;
        }
        return null;
    }
}
