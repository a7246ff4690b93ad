/*
 * Function registered as "MAX" whose invoke returns the first argument, or null when none are
 * given.
 */
package LanneTro;

class MaxFunction2 extends CountedFunction {
  public MaxFunction2() {
    super("MAX", -99);
  }
  
  @Override
  public Object invoke(Object[] args) throws Exception {
    return (args != null && args.length > 0 ? args[0] : null);
  }
  
  @Override
  public boolean isDeterministic() {
    return false;
  }
}
