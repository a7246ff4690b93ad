/*
 * Keeps nested scopes of namespace declarations. A pushed scope gets a list only when its first
 * item arrives, and until then depth counts the pushed scopes that are still empty. Null entries
 * in scopes stand for empty levels below a real one. findItem searches from the innermost scope
 * outward.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class TokenScopeStack { 
    
  private List<List<NamespaceDecl>> scopes = new ArrayList<List<NamespaceDecl>>(); 

  private List<NamespaceDecl> currentScope; 

  private int depth = 0; 

  
  public List<NamespaceDecl> getCurrentScope() {
    return currentScope;
  }

  
  public TokenScopeStack() {
  }

  
  public void clear() {
    scopes.clear();
    currentScope = null;
    depth = 0;
  }

  
  public void addItem(NamespaceDecl newItem) {
    if (currentScope == null) {
      // A null placeholder on top of the stack stands for the scope now current.
      boolean reuse = depth == 0 && !scopes.isEmpty() && scopes.get(scopes.size() - 1) == null;
      // Example: three pushes then addItem(x) leave [null, null, [x]]; after popScope, addItem(y)
      // reuses the top null, giving [null, [y]].
      if (depth > 0) {
        for (int i = 0; i < depth - 1; i++) {
          scopes.add(null);
        }
        depth = 0;
      }
      currentScope = new ArrayList<NamespaceDecl>();
      if (reuse) {
        scopes.set(scopes.size() - 1, currentScope);
      } else {
        scopes.add(currentScope);
      }
    }
    currentScope.add(newItem);
  }

  
  public void pushScope() {
    currentScope = null;
    depth++;
  }

  
  public void popScope() {
    boolean preScope = false;
    if (depth > 0){
      depth--;
      // Popping a scope that never got a list removes nothing, and only the pop that brings depth
      // back to 0 restores currentScope.
      if (depth == 0){
        preScope = true;
      }else{
        return;
      }
    }
      
    int n = scopes.size();
    if (!preScope && n > 0){
      scopes.remove(--n);
    }

      
    currentScope = (n > 0) ? scopes.get(n - 1) : null;
  }

  
  public NamespaceDecl findItem(String name) {
    if (name == null) {
      name = "";
    }

    for (int i = scopes.size() - 1; i >= 0; i--) {
      List scope = (List) scopes.get(i);
      if (scope != null) {
        for (int j = 0; j < scope.size(); j++) {
          NamespaceDecl item = (NamespaceDecl) scope.get(j);
          if (name.equals(item.getName())) {
            return item;
          }
        }
      }
    }

    return null;
  }
}
