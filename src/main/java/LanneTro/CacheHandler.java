package LanneTro;

class CacheHandler extends AggregateFunction {
  public CacheHandler() {
    // The MAX aggregate.
    super(MAX_NAME);
  }
}
