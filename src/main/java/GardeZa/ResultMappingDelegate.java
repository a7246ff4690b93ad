/*
 * Forms an expression node with a single argument, a delegate StepCursor. It forwards prepare,
 * text and constant checks to the delegate, and passes the delegate's results through the subclass
 * hooks mapFirstResult and mapSecondResult.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

public abstract class ResultMappingDelegate extends AbstractSingleItem {
  private StepCursor delegate;
  private List<StepCursor> cachedResults;
  
  protected ResultMappingDelegate(String name, JoinKey key) {
    super(name, key);
  }
  
  @Override
  public void replaceArgument(StepCursor query, StepCursor delegate)
      throws Exception {
    // The query argument is ignored. Setting a new delegate drops the cached argument list, so
    // getArguments rebuilds it.
    this.delegate = delegate;
    cachedResults = null;
  }
  
  @Override
  public List<StepCursor> getArguments() {
    // Builds a one-element list once per delegate, and returns null while no delegate is set.
    if (cachedResults != null) {
      return cachedResults;
    }
    
    if (delegate != null) {
      cachedResults = new ArrayList<StepCursor>();
      cachedResults.add(delegate);
    }
    return cachedResults;
  }
  
  @Override
  public boolean isConstant()
  {
    // This and the forwarding methods below need replaceArgument to have set a delegate; without
    // one they throw NullPointerException.
    return delegate.isConstant();
  }
  
  @Override
  public String getText() {
    return delegate.getText();
  }
  
  @Override
  public void prepare(DataSource3 context)
      throws Exception {
    delegate.prepare(context);
  }
  
  @Override
  public ValueResult evaluate(NodeList2 context)
      throws Exception {
    // evaluate uses the delegate's first-result evaluation and evaluateAll uses its second, each
    // mapped by the matching hook.
    return mapFirstResult(delegate.evaluateFirst(context));
  }
  
  @Override
  public ValueResult evaluateAll(NodeList2 context)
      throws Exception {
    return mapSecondResult(delegate.evaluateSecond(context));
  }
  
  protected abstract ValueResult mapFirstResult(ValueResult firstResult);
  
  protected abstract ValueResult mapSecondResult(ValueResult secondResult);
}
