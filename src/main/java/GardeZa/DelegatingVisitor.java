/*
 * Wraps another Visitable and passes non-null runners to the subclass's process, returning the
 * wrapped delegate as its copy.
 */
package GardeZa;

public abstract class DelegatingVisitor<P> implements Visitable<P> {
  Visitable<P> delegate;

  public DelegatingVisitor(Visitable<P> delegate) {
    this.delegate = delegate;
  }

  @Override
  public <R> void accept(ActionRunner<R, P> runner) throws Exception {
    try {
      if (runner != null) {
        this.process(runner);
      }

    } catch (Exception e) {
      throw e;
    }
  }

  protected abstract <R> void process(ActionRunner<R, P> runner) throws Exception;

  @Override
  public Visitable<P> copy() {
    return this.delegate;
  }
}
