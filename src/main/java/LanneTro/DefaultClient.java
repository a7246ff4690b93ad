/*
 * An aggregate function built only from the MIN_NAME name.
 */
package LanneTro;

class DefaultClient extends AggregateFunction {

  /**
   * constructor
   */
  public DefaultClient() {
    super(MIN_NAME);
  }
}
