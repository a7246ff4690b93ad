package GardeZa;

/**
 * A listener that runs process only for a non-null runner.
 */
public abstract class DelegatingVisitor<P> implements Listener2<P> {
  Listener2<P> delegate;

  public DelegatingVisitor(Listener2<P> delegate) {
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

  /**
   * Returns the wrapped delegate, not a new copy of this visitor.
   */
  @Override
  public Listener2<P> copy() {
    return this.delegate;
  }
}
