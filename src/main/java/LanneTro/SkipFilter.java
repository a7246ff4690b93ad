/*
 * Statement that does nothing when visited; building it calls getSecondResult on the hasher until
 * isValid reports true.
 */
package LanneTro;

class SkipFilter extends AbstractStatement {

  public SkipFilter (KeyedHasher hasher, ParentContext context) throws Exception {
    super (context);
    // advance until the hasher reports that it is valid.
    while (! hasher.isValid ())
      hasher.getSecondResult ();
  }

  /**
   * Only clone uses this constructor; state then comes through copyFrom.
   */
  private SkipFilter () {
    super (null);
  }

  @Override
  public void accept (ElementVisitor visitor) throws Exception {
    // nothing to process
  }

  @Override
  public Object clone () {
    SkipFilter res = new SkipFilter ();
    res.copyFrom (this);
    return res;
  }

  @Override
  protected void copyFrom (AbstractStatement obj) {
    super.copyFrom (obj);
  }
}
